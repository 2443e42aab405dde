package rco.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rco.quiz_image.JQuizImageRCO;

/**
 * Reports user actions on components whose names begin with "REO: " by posting them to the
 * evaluation server.
 */
public class Evaluation implements ActionListener, MouseListener {

  String instanceName = null;
  
  /* Constructor for the Evaluation class. Sets the required hooks in to
     the RCO for REO and processes all of the children of that RCO */
  public Evaluation (JPanel rco) {
    /* The JQuizImageRCO is a special case for REO, since clicks on the
       RCO itself are observed. */
    if (rco.getName() != null  && rco.getName().startsWith("REO: ") && rco instanceof JQuizImageRCO) {
      rco.addMouseListener(this);
    }
    processChildren(rco);
  }

  /* Adds the appropriate listeners to any children whose names mark them
     for REO. Recursively checks all children of the container passed as
     the parameter */
  public void processChildren (Container c) {
    Component components[] = c.getComponents();
    if (components != null) {
      for (int i = 0; i < components.length; i++) {
        /* Skip any components that are not meant to be remotely observed */
        if (components[i].getName() != null && components[i].getName().startsWith("REO: ")) {
          if (components[i] instanceof JButton) {
            ((JButton)components[i]).addActionListener(this);
          }
          if (components[i] instanceof JCheckBox) {
            ((JCheckBox)components[i]).addActionListener(this);
          }
          if (components[i] instanceof JComboBox) {
            ((JComboBox)components[i]).addActionListener(this);
          }
          if (components[i] instanceof JImagePanel) {
            components[i].addMouseListener(this);
          }
          if (components[i] instanceof JTextField) {
            ((JTextField)components[i]).addActionListener(this);
          }
        }

        /* Having handled this component, check all of its children */
        processChildren ((Container)components[i]);
      }
    }
  }

  /* Code to fire when we receive an action event. This knows how to deal
     with JButton, JCheckBox, JComboBox, and JTextField components. */
  public void actionPerformed(ActionEvent ae) {
    Object o = ae.getSource();
    String componentName = "(Name unknown)";
    if (o instanceof JButton) {
      componentName = ((JButton)o).getName();
    }
    if (o instanceof JCheckBox) {
      componentName = ((JCheckBox)o).getName();
    }
    if (o instanceof JComboBox) {
      componentName = ((JComboBox)o).getName();
    }
    if (o instanceof JTextField) {
      componentName = ((JTextField)o).getName();
    }
    
    System.err.println("Got action event in Evaluation class from " + componentName);

    URL servletURL;
    try {
      servletURL = new URL("http://evaluation-server.example/reo");
      ServletInvoker si = new ServletInvoker (servletURL);
      // Properties rejects null values, so name is added only when an instance name was set.
      Properties p = new Properties();

      /* I want the Component property that's in String form, not the abstract Component */
      p.put ("component", componentName.substring (componentName.lastIndexOf(":") + 2, componentName.length() ));
      if (instanceName != null) {
        p.put("name", instanceName);
      }
      // The rco value runs from two characters past the first colon up to the first comma, so the
      // name needs a comma after that colon.
      p.put("rco", componentName.substring (componentName.indexOf(":") + 2, componentName.indexOf(",")));  

      if (o instanceof JButton) {
        p.put("value", "clicked" );
      }
      if (o instanceof JCheckBox) {
        p.put("value", ((JCheckBox)o).isSelected() ? "checked" : "unchecked" );
      }
      if (o instanceof JComboBox) {
        p.put("value", ((JComboBox)o).getSelectedItem() );
      }
      if (o instanceof JTextField) {
        p.put("value", ((JTextField)o).getText() );
      }
      // One POST is made per event, on the thread that delivered it.
      si.performPost (p);
    } catch (MalformedURLException murle) {
      murle.printStackTrace();
    }
  }

  public void mouseClicked(MouseEvent me) {
  }
  
  public void mouseEntered(MouseEvent me) {
  }
 
  public void mouseExited(MouseEvent me) {
  }
  
  /* Code to fire when we receive a mouse event. This knows how to deal
     with JImagePanel and JQuizImageRCO components. */
  public void mousePressed(MouseEvent me) {
    Object o = me.getSource();
    if (o instanceof JImagePanel || o instanceof JQuizImageRCO) {
      String componentName = ((JPanel)o).getName();
      int x = me.getX();
      int y = me.getY();
      System.err.println("Got mouse event in Evaluation class from " + componentName);
      URL servletURL;
      try {
        servletURL = new URL("http://evaluation-server.example/reo");
        ServletInvoker si = new ServletInvoker (servletURL);
        Properties p = new Properties();
        
        /* I want the Component property that's in String form, not the abstract Component */
        p.put ("component", componentName.substring (componentName.lastIndexOf(":") + 2, componentName.length() ));
        if (instanceName != null) {
          p.put("name", instanceName);
        }
        p.put("rco", componentName.substring (componentName.indexOf(":") + 2, componentName.indexOf(",")));
        if (o instanceof JImagePanel || o instanceof JQuizImageRCO) {
          // Coordinates are relative to the pressed panel, sent as e.g. "X: 12, Y: 40".
          p.put("value", "X: " + x + ", Y: " + y );
        }
        si.performPost (p);
      } catch (MalformedURLException murle) {
        murle.printStackTrace();
      }
    }
  }

  public void mouseReleased (MouseEvent me) {
  }
  
  /**
   * Stored value is sent as "name" with every later report; null omits it.
   */
  public void setInstanceName (String name) {
    instanceName = name;
  }
}
