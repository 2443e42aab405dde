package rco;

import javax.swing.JPanel;

import rco.util.Evaluation;

/**
 * The top-level abstract RCO class for all RCOs.
 */
public abstract class RCO extends JPanel {

  Evaluation reo = null;
  
  /* Turns on Remote Evaluation functionality for the this RCO. It only 
     requires the instance name against which the user results would
     be logged. The instance name is a descriptive name given to this 
     RCO. For example, "Quiz Set 1". This method should be called 
     immediately after the constructor. */
  public void enableEvaluation(String instanceName){
    // Evaluation hooks only the children this panel holds now, so this must run after all
    // REO-named components have been added.
    reo = new Evaluation (this);
    reo.setInstanceName(instanceName);
  }
}
