package rco.image_looper;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Runs AnimationWrapper in a window, doing the part that a browser's Java plug-in did: it answers
 * the applet's parameters, code base and images, sizes it and calls init and start.
 *
 * Arguments: the codebase folder, the applet's width and height, then the applet's parameters as
 * name=value, e.g. web 860 560 rconame=Animation configfile=animation.xml pathtoimages=frames/
 */
public class AnimationViewer {

  /**
   * Every argument from the fourth on must hold '='. The first '=' splits name from value, so a
   * value may itself contain '='.
   */
  public static void main(String[] args) throws Exception {
    Properties parameters = new Properties();
    for (int i = 3; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    // The codebase folder becomes a file: URL, which serves as both code base and document base.
    AnimationWrapper applet = createApplet(new File(args[0]).toURI().toURL(),
        Integer.parseInt(args[1]), Integer.parseInt(args[2]), parameters);

    JFrame frame = new JFrame(JAnimationRCO.RCO_NAME);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(applet);
    frame.pack();
    frame.setVisible(true);

    // The plug-in called these off the event thread, one after the other.
    applet.init();
    applet.start();
    // lays out the content pane that init set
    frame.validate();
  }

  /* Makes the applet as the plug-in did: sized before init, since createGUI reads its size */
  static AnimationWrapper createApplet(final URL codeBase, int width, int height, final Properties parameters) {
    AnimationWrapper applet = new AnimationWrapper() {
        public String getParameter(String name) {
          return parameters.getProperty(name);
        }

        public URL getCodeBase() {
          return codeBase;
        }

        public URL getDocumentBase() {
          return codeBase;
        }

        public Image getImage(URL url) {
          return Toolkit.getDefaultToolkit().getImage(url);
        }
      };
    applet.setSize(width, height);
    // pack sizes the frame from this preferred size, so the window fits the applet exactly.
    applet.setPreferredSize(new Dimension(width, height));
    return applet;
  }
}
