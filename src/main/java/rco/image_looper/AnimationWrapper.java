package rco.image_looper;

import java.awt.Color;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Animation wrapper gets used when running inside of an applet.
 */
public class AnimationWrapper extends JApplet {
  
  // These get read from the applet's parameters
  String rconame = null;
  String configfile = null;
  String pathtoimages = "";
  String doEvaluation = null;
  String instancename = null;

  public void init() {
    // Must run first, because createGUI reads the fields filled here.
    loadParameters();
    
    try {
      // Builds the panel on the event dispatch thread, and init waits for it to finish before
      // returning.
      SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            createGUI();
          }
        });
    } catch (Exception e) {
      System.err.println("createGUI didn't successfully complete");
      e.printStackTrace();
    }
  }


  private void createGUI() {
    // Nothing is built unless rconame is exactly "Animation"; any other or missing value leaves
    // the content pane as it was.
    if (rconame != null && rconame.equals("Animation")) {
      System.err.println("Applet size as specified in HTML, width: " + this.getWidth() + ", height: " + this.getHeight());
      System.err.println("Code base: " + this.getCodeBase());
      System.err.println("Doc  base: " + this.getDocumentBase());
      JAnimationRCO rco = null;
      try {
        rco = new JAnimationRCO(this, (this.getCodeBase() + pathtoimages), this.getCodeBase() + configfile, this.getWidth(), this.getHeight());
        setContentPane(rco);
        /* If Evaluation is turned on (by setting the evaluation flag to true in the
           applet parameters), enable REO for this RCO */
        if ( doEvaluation != null && doEvaluation.equals("true") ) {
          rco.enableEvaluation (instancename);
        }
      } catch (OutOfMemoryError oome) {
        JPanel errorPanel = new JPanel();
        errorPanel.setBackground(Color.white);
        JLabel errorMessage = new JLabel("<html><font color=red>Insufficient memory to run the RCO in your browser.<br> A likely cause is attempting to load too many images.</font></html>");
        errorPanel.add(errorMessage);
        setContentPane(errorPanel);
      }
    }
  }
    
  private void loadParameters() {
    // getParameter returns null for any parameter missing from the page, which replaces the field
    // defaults, except that a missing image path keeps its default of "".
    rconame = getParameter("rconame"); 
    configfile = getParameter("configfile"); 
    if (getParameter("pathtoimages") != null) {
      pathtoimages = getParameter("pathtoimages");
    }
    doEvaluation = getParameter ("evaluation");
    instancename = getParameter ("instancename");
  }
    
}
