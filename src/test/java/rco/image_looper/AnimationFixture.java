package rco.image_looper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import rco.util.SoseUtil;

/**
 * Builds the applet through AnimationViewer's own code from a codebase folder that it writes: the
 * icons of web/images, the frames, an answer image and the data file.
 */
public class AnimationFixture
{
   /**
    * Holds each frame that start opens. closeAll expects component 0 of each content pane to be an
    * AnimationWrapper.
    */
   static final ArrayList windows = new ArrayList();

   /** Solid image of one colour. */
   public static BufferedImage solid(int w, int h, Color c)
   {
      BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();
      g.setColor(c);
      g.fillRect(0, 0, w, h);
      g.dispose();
      return bi;
   }

   /** Image elements for frame0.png, frame1.png, ..., an hour apart from 11:00. */
   public static String images(int n)
   {
      String s = "";
      for (int i = 0; i < n; i++)
      {
         // The hour is 11 + i, so the times stay within one day only for n up to 13.
         s += "<Image FileName=\"frame" + i + ".png\"><image_time>2026-06-01 " + (11 + i) + ":00:00</image_time></Image>";
      }
      return s;
   }

   /** A data file with a 300 x 200 image panel, 0.5 km a pixel and hours. */
   public static String config(String controls, String images, String extra)
   {
      // The image panel is 300 x 200. The tests' pixel and distance numbers rest on these sizes
      // and on the 0.5 resolution.
      return "<Animation><Display><ImagePanelHeight>200</ImagePanelHeight><ImagePanelWidth>300</ImagePanelWidth>"
         + "<Control>" + controls + "</Control></Display><Data><Resolution>0.5</Resolution>"
         + "<DistanceUnits>km</DistanceUnits><TimeUnits>hour</TimeUnits>" + images + "</Data>" + extra + "</Animation>";
   }

   /**
    * Writes the codebase folder, makes the applet as AnimationViewer does, shows it and calls init
    * and start. parameters are extra applet parameters as "name=value;name=value". Returns the
    * applet's content pane: the RCO, or the panel left there when construction failed.
    */
   public static Container start(int width, int height, String parameters, String config, BufferedImage... frames)
      throws Exception
   {
      File base = Files.createTempDirectory("codebase").toFile();
      new File(base, "images").mkdir();
      // web/images is read relative to the working folder, so the tests must run from the project
      // folder.
      for (File icon : new File("web/images").listFiles())
      {
         Files.copy(icon.toPath(), new File(base, "images/" + icon.getName()).toPath());
      }
      for (int i = 0; i < frames.length; i++)
      {
         ImageIO.write(frames[i], "png", new File(base, "frame" + i + ".png"));
      }
      // answer.png is written only when there are frames. It is magenta and the size of frame 0.
      if (frames.length > 0)
      {
         ImageIO.write(solid(frames[0].getWidth(), frames[0].getHeight(), Color.magenta), "png", new File(base, "answer.png"));
      }
      Files.write(new File(base, "data.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));

      Properties p = new Properties();
      p.setProperty("rconame", "Animation");
      p.setProperty("configfile", "data.xml");
      // Empty, so the frames must sit at the codebase root, where the file names in data.xml
      // point.
      p.setProperty("pathtoimages", "");
      // "".split(";") yields one empty string, and a pair with no name or no '=' is skipped by the
      // test below.
      for (String pair : parameters.split(";"))
      {
         if (pair.indexOf('=') > 0)
         {
            p.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
         }
      }
      final AnimationWrapper applet = AnimationViewer.createApplet(base.toURI().toURL(), width, height, p);
      final JFrame frame = new JFrame();
      windows.add(frame);
      // The frame is shown on the event thread. init and start below run on the calling thread, as
      // the plug-in ran them.
      onEdt(new Runnable()
         {
            public void run()
            {
               frame.getContentPane().add(applet);
               frame.pack();
               frame.setVisible(true);
            }
         });
      applet.init();
      applet.start();
      onEdt(new Runnable()
         {
            public void run()
            {
               frame.validate();
            }
         });
      // This is the RCO itself only when construction succeeded. Otherwise it is the error panel.
      return applet.getContentPane();
   }

   /** Stops the RCOs' timers and closes every window that a test opened. */
   public static void closeAll() throws Exception
   {
      onEdt(new Runnable()
         {
            public void run()
            {
               // Dialogs a test left open are disposed too.
               for (Window w : Window.getWindows())
               {
                  w.dispose();
               }
               for (int i = 0; i < windows.size(); i++)
               {
                  // Each timer is stopped here so it can't keep stepping an animation while later
                  // tests run.
                  Component c = ((JFrame)windows.get(i)).getContentPane().getComponent(0);
                  Container pane = ((AnimationWrapper)c).getContentPane();
                  // A failed construction leaves a plain panel, which has no timer.
                  if (pane instanceof JAnimationRCO)
                  {
                     ((JAnimationRCO)pane).timer.stop();
                  }
               }
               windows.clear();
            }
         });
   }

   public static void onEdt(Runnable r) throws Exception
   {
      // invokeAndWait throws when called on the event thread, so these helpers are meant for the
      // test thread.
      SwingUtilities.invokeAndWait(r);
   }

   /** The component named for Remote Evaluation as this component of the Satellite VCR. */
   public static Component named(Container c, String component)
   {
      return find(c, Component.class, SoseUtil.setREOComponentName(JAnimationRCO.RCO_NAME, component));
   }

   /** The first component of this class in the tree. */
   public static Component find(Container c, Class type)
   {
      return find(c, type, null);
   }

   /** The first component in the tree of this class and, unless it is null, this name. */
   static Component find(Container c, Class type, String name)
   {
      // The search is depth first, in component order. The first match wins, even if a later one
      // is nearer the top.
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child) && (name == null || name.equals(child.getName())))
         {
            return child;
         }
         if (child instanceof Container)
         {
            Component found = find((Container)child, type, name);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }

   /** Clicks the button on the event thread. */
   public static void click(final AbstractButton b) throws Exception
   {
      onEdt(new Runnable()
         {
            public void run()
            {
               b.doClick();
            }
         });
   }

   /** Dispatches a mouse event with the first button to the component, on the event thread. */
   public static void mouse(final Component c, final int id, final int x, final int y) throws Exception
   {
      onEdt(new Runnable()
         {
            public void run()
            {
               // The event carries a click count of 1 and is not a popup trigger.
               c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1,
                  false, MouseEvent.BUTTON1));
            }
         });
   }

   /** What the component shows, painted into an image of its size. */
   public static BufferedImage paint(final JComponent c) throws Exception
   {
      // The component must already have a size. A zero width or height makes the BufferedImage
      // constructor throw.
      final BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      onEdt(new Runnable()
         {
            public void run()
            {
               Graphics2D g = bi.createGraphics();
               c.paint(g);
               g.dispose();
            }
         });
      return bi;
   }
}
