/*
 * Builds a Swing panel that plays a sequence of images as a looping animation, set up from an XML
 * file read once in the constructor. The constructor walks the parsed tree several times. It
 * counts Image and enhancement elements to size the per-frame and per-enhancement arrays, then
 * reads display options, frame metadata and color lookup ranges. It then loads each frame from a
 * URL or, for realtime frames, through loadImage, and finally lays out the controls. Frames sit in
 * the parallel lists origImages and enhdImages, indexed by curImageIndex; whenever enhancements
 * exist the enhanced list is the one shown. The Swing timer drives actionPerformed, which steps
 * one frame after ruling out every button command, while advanceFrame, previousFrame, update and
 * the Reload command change the frames directly.
 */
package rco.image_looper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLEntityResolver;

import rco.RCO;
import rco.util.Evaluation;
import rco.util.JAnimatedImage;
import rco.util.JLatLonPanel;
import rco.util.ServletInvoker;
import rco.util.SoseUtil;

/** 
* RCO which cycles through a set of images.
*/
public class JAnimationRCO extends RCO implements ActionListener, ChangeListener
{
   /**
    * Used for the image panel unless the Display element gives ImagePanelHeight or
    * ImagePanelWidth; the same sizes are what realtime frames are requested at.
    */
   private static final int DEFAULT_IMAGE_PANEL_HEIGHT = 480;
   private static final int DEFAULT_IMAGE_PANEL_WIDTH = 640;
   
   /**
    * Passed to SoseUtil.setREOComponentName together with a label for every button that gets a
    * component name.
    */
   static final String RCO_NAME = "Satellite VCR";
   /**
    * Fires actionPerformed with itself as the source; its delay is 1000 ms until the frame-rate
    * slider changes it in stateChanged.
    */
   Timer timer = null;
   /**
    * Created only at the very end of the constructor from the first frame, so it stays null if the
    * constructor returns early with an error label.
    */
   JAnimatedImage imagePanel = null;

   // images
   ArrayList origImages = new ArrayList();
   /**
    * Filled only when numEnhancements is above zero, one TYPE_INT_RGB buffer per frame at the same
    * index as origImages; the combo box handler rewrites these buffers in place.
    */
   ArrayList enhdImages = new ArrayList();
   /**
    * Frame times in milliseconds since the epoch, parsed as GMT; a frame with no time element
    * keeps 0. Each value goes to imagePanel.setImageTime.
    */
   long[] imageTimes = null;
   /**
    * Unchanged copy of the answer image, set only when the Answer control names a FileName; it is
    * the source whenever an enhancement is applied to the answer.
    */
   BufferedImage aio = null;
   /**
    * Copy of the answer image that receives the selected enhancement and is what the Answer button
    * displays.
    */
   BufferedImage aie = null;

   /**
    * Names of the enhancement elements in document order; the combo box lists them after its
    * "Original Image(s)" entry, so combo index k maps to entry k - 1.
    */
   String[] enhancementNames = null;
   /**
    * One LookupOp per enhancement element, in the same order as enhancementNames; stays null when
    * the file has no enhancement elements.
    */
   LookupOp[] enhancements = null;

   /**
    * Image file names relative to pathtoimages, one per Image element in document order; the same
    * index is used by every per-frame array below.
    */
   String[] filenames = null;
   /**
    * True for frames whose Image element has a realtime child; those frames are fetched through
    * loadImage instead of from their file name.
    */
   boolean[] rtFlags = null;
   /**
    * Set as soon as any frame is realtime. It triggers the lat/lon grid read, the basemap
    * selection panel and the spinner and Reload row.
    */
   boolean usesRealTimeData = false;
   /**
    * Raw strings from center_lat, center_lon and position, passed to loadImage unchanged; null
    * where the element is absent.
    */
   String[] rtCenterLat = null;
   String[] rtCenterLon = null;
   String[] rtPosition = null;
   /**
    * Counted from the Image elements in the constructor; Reload sets it to the spinner value and
    * update sets it to 1, so it can differ from the array lengths afterwards.
    */
   int numImages = 0;
   /**
    * Index of the frame on screen, kept in 0..numImages-1 by wrapping in the stepping code.
    */
   int curImageIndex = 0;

   /**
    * Each button stays null unless the matching Control flag or Answer label created it, which is
    * why the handlers check for null before touching them.
    */
   JButton stopStartButton = null;
   JButton back = null;
   JButton forward = null;
   JButton first = null;
   JButton last = null;
   JButton filter = null;
   JButton traceButton = null;
   JButton eraseButton = null;
   JButton answerButton = null;
   JButton saveButton = null;
   /**
    * Taken from the FileName attribute of the Answer control and resolved against pathtoimages
    * like the frame files.
    */
   String answerFilename = null;
   JButton trackButton = null;
   JButton distanceButton = null;
   JButton speedButton = null;

   /**
    * These flags are set only when the matching Control child has the exact content "true"; each
    * one decides whether a button is built and added.
    */
   boolean stopStartControl = false;
   boolean prevControl = false;
   boolean nextControl = false;
   boolean firstControl = false;
   boolean lastControl = false;
   boolean saveControl = false;
   JLabel inl = null;
   /**
    * Set by an ImageNumberLabel control of "true"; then inl shows the one-based frame number, such
    * as "3 of 12".
    */
   boolean imageNumberLabel = false;
   boolean rateControl = false;

   boolean filterFunction = false;
   boolean trace = false;
   boolean track = false;
   /**
    * Set from the Tracking control: content "distance" sets trackDistance and "speed" sets
    * trackSpeed, and each one adds its own button.
    */
   boolean trackDistance = false;
   boolean trackSpeed = false;
   boolean showDistance = false;
   boolean showSpeed = false;
   
   /**
    * Built only when AnimationRateControl is present; its value is frames per second, turned into
    * the timer delay in stateChanged.
    */
   JSlider slider = null;
   boolean frameRateSlider = false;
   
   LookupOp lop = null;
   AffineTransformOp atop = null;

   /**
    * Current panel size, read from the Display element; the constructor checks the images and the
    * controls against these values.
    */
   int imagePanelHeight = DEFAULT_IMAGE_PANEL_HEIGHT;
   int imagePanelWidth = DEFAULT_IMAGE_PANEL_WIDTH;

   /**
    * Allowed range for the realtime magnification attribute. A value outside -4..4, such as 6, is
    * replaced by 0 and a message is logged.
    */
   static final int REAL_TIME_MAG_MIN = -4;
   static final int REAL_TIME_MAG_MAX = 4;
   static final int REAL_TIME_MAG_DEFAULT = 0;
   /**
    * Shared by all realtime frames in the constructor, so the magnification read last is the one
    * every realtime request uses.
    */
   int rtMag = REAL_TIME_MAG_DEFAULT;

   /**
    * Passed to JAnimatedImage when it is created; they keep "unknown" unless the Data element
    * supplies DistanceUnits or TimeUnits.
    */
   String distanceUnits = "unknown";
   String timeUnits = "unknown";

   JComboBox dataList = null;
   /**
    * Spinners for the number of realtime images (1 to 4) and the zoom factor (1 to 3); only the
    * Reload command reads them, and update resets them to their minimums.
    */
   JSpinner jsni = null;
   JSpinner jszo = null;

   /**
    * True only once the enhancement combo box has been added; it decides whether the bottom
    * control panel is placed at all.
    */
   boolean botControlPanelNotEmpty = false;
   /**
    * Count of enhancement elements from the second pass; above zero it means enhdImages exists for
    * every frame and is the list shown.
    */
   int numEnhancements = 0;

   /**
    * Basemap panel built only for realtime data; update turns its clicking back on after each
    * load.
    */
   JLatLonPanel selectionPanel = null;
   /**
    * Last grid cell handed to update; prevX decides whether update writes its log lines.
    */
   int prevX = 0;
   int prevY = 0;
   /**
    * Lookup grids of 720 columns by 360 rows, indexed [x][y] as passed to update, holding values
    * in hundredths that update divides by 100.
    */
   int[][] latArray = new int[720][360];
   int[][] lonArray = new int[720][360];
   /**
    * Formats latitudes and longitudes with two decimals for the servlet request, so 45.5 is sent
    * as "45.50".
    */
   static final DecimalFormat DF2 = new DecimalFormat("0.00");
   /**
    * Center used by Reload; it starts at 45.0 and -84.0 until update replaces it with a clicked
    * grid position.
    */
   float curLat = 45.0f;
   float curLon = -84.0f;

   Evaluation reo = null;

   boolean altDown = false;

   /**
    * Bound to the Next and Previous buttons, so those buttons call advanceFrame and previousFrame
    * instead of going through actionPerformed.
    */
   Action nextAction = null;
   Action prevAction = null;

   /**
    * Construct the image animation RCO.
    * 
    * @param parent applet this RCO should be placed into
    * @param pathtoimages base URL of the image files
    * @param dataFile URL of the XML data file
    * @param parentWidth width available in the parent
    * @param parentHeight height available in the parent
    */
   public JAnimationRCO(JApplet parent, 
                        String pathtoimages,
                        String dataFile,
                        int parentWidth,
                        int parentHeight)
   {
      // -1 means no file frame has been measured yet; the first frame fixes the size, and every
      // later frame and the answer image must match it.
      int imageSetWidth = -1;
      int imageSetHeight = -1;
      // Distance per pixel handed to JAnimatedImage, 1.0 unless Data gives a parseable Resolution;
      // timeDelta is always 1.0.
      float resolution = 1.0f;
      float timeDelta = 1.0f;
      // Cleared by the mere presence of a LoopingInitiallyOn control, whatever its content; it
      // then starts the timer and pre-selects the stop/start button.
      boolean loopingInitiallyOff = true;

      setOpaque(true);
      setBackground(Color.white);
      setLayout(new BorderLayout());

      // The 1000 ms delay gives one frame per second, which matches the slider's starting value of
      // 1.
      timer = new Timer(1000, this);
      timer.setInitialDelay(1000);
      // With coalescing off, ticks that queue up while the event thread is busy are each
      // delivered, so each one still advances a frame.
      timer.setCoalesce(false);

      // HH is the 24-hour field, 00 to 23. Times are read as GMT, whatever the local zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

      URL url = null;
      InputStream is = null;
      try
      {
         // dataFile must be a complete URL; on failure only a message is printed and url stays
         // null.
         url = new URL(dataFile);
      }
      catch (MalformedURLException mue)
      {
         System.err.println("Unable to create URL from: " + dataFile);
         mue.printStackTrace();
      }

      BufferedReader br = null;
      try
      {
         is = url.openStream();
         // The reader is handed to the XML parser below, which reads the whole document from it.
         br = new BufferedReader(new InputStreamReader(is));
      }
      catch (IOException ioe)
      {
         System.err.println("Unable to open input stream from: " + url);
         ioe.printStackTrace();
      }

      IXMLParser parser = null;
      try
      {
         // Builds a non-validating NanoXML parser that produces an element tree through
         // StdXMLBuilder.
         parser = new StdXMLParser();
         IXMLReader reader = new StdXMLReader(br);
         parser.setReader(reader);
         parser.setBuilder(new StdXMLBuilder());
         parser.setResolver(new XMLEntityResolver());
         parser.setValidator(new NonValidator());
      }
      catch (Exception e) 
      {
         System.err.println("Unable to create XML parser");
         e.printStackTrace();
      }

      IXMLElement root = null;
      try
      {
         // Parses the entire file into memory, after which the reader is closed; everything below
         // works on this tree.
         root = (IXMLElement)parser.parse();
         br.close();
      }
      catch (Exception e)
      {
         System.err.println("Unable to parse file: " + dataFile);
         e.printStackTrace();
      }

      // Top-level elements of the document; the loops below pass over this list three times.
      Vector rootVector = root.getChildren();

      // count the images so the per-image arrays can be sized
      for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++)
      {
         XMLElement e = (XMLElement)rootVector.elementAt(rootIdx);
         // Image elements are counted under every Data element, so several Data elements add their
         // images together.
         if (e.getName().equals("Data"))
         {
            Vector dataChildren = e.getChildren();
            for (int dataIdx = 0; dataIdx < dataChildren.size(); dataIdx++)
            {
               XMLElement dataChild = (XMLElement)dataChildren.elementAt(dataIdx);
               if (dataChild.getName().equals("Image"))
               {
                  numImages++;
               }
            }
         }
      }

      // All per-frame arrays share the one index assigned in document order in the third pass.
      filenames = new String[ numImages];
      rtFlags = new boolean[ numImages];
      rtCenterLat = new String[ numImages];
      rtCenterLon = new String[ numImages];
      rtPosition = new String[ numImages];
      imageTimes = new long[ numImages];

      // Incremented before use, so the first Image element gets index 0 and the last gets
      // numImages - 1, matching the count above.
      int tmpImageIndex = -1;
      numEnhancements = 0;
      int enhancementIndex = -1;

      // Find the number of enhancements
      for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++)
      {
         XMLElement e = (XMLElement)rootVector.elementAt(rootIdx);
         // Only top-level enhancement elements are counted; the third pass assigns them indexes in
         // the same order.
         if (e.getName().equals("enhancement"))
         {
            numEnhancements++;
         }
      }

      // arrays for enhancement colors
      short[][] red = null;
      short[][] green = null;
      short[][] blue = null;

      // With no enhancements these arrays stay null and the combo box is never built, so the null
      // enhancements array is never indexed.
      if (numEnhancements > 0)
      {
         enhancements = new LookupOp[ numEnhancements];
         enhancementNames = new String[ numEnhancements];
         // 256 entries per channel cover every 8-bit sample value; entries outside every range of
         // an enhancement keep 0.
         red = new short[ numEnhancements][ 256];
         green = new short[ numEnhancements][ 256];
         blue = new short[ numEnhancements][ 256];
      }

      // Third pass, in document order: Display sets sizes and controls, Data sets units and frame
      // metadata, and each enhancement builds one lookup table.
      for (int rootIdx = 0; rootIdx < rootVector.size(); rootIdx++)
      {
         XMLElement e = (XMLElement)rootVector.elementAt(rootIdx);
               
         if (e.getName().equals("Display"))
         {
            Vector displayChildren = e.getChildren();
            for (int displayIdx = 0; displayIdx < displayChildren.size(); displayIdx++)
            {
               XMLElement displayChild = (XMLElement)displayChildren.elementAt(displayIdx);
               if (displayChild.getName().equals("ImagePanelHeight"))
               {
                  // A missing or non-numeric ImagePanelHeight leaves the default of 480; a width
                  // is handled the same way below.
                  String s = displayChild.getContent();
                  if (s != null)
                  {
                     try
                     {
                        this.imagePanelHeight = Integer.parseInt(s);
                     }
                     catch (NumberFormatException e1) {}
                  }
               }
               else if (displayChild.getName().equals("ImagePanelWidth"))
               {
                  String s = displayChild.getContent();
                  if (s != null)
                  {
                     try
                     {
                        this.imagePanelWidth = Integer.parseInt(s);
                     }
                     catch (NumberFormatException e1) {}
                  }
               }
               else if (displayChild.getName().equals("Control"))
               {
                  Vector controlChildren = displayChild.getChildren();
                  for (int controlIdx = 0; controlIdx < controlChildren.size(); controlIdx++)
                  {
                     XMLElement controlChild = (XMLElement)controlChildren.elementAt(controlIdx);
                     // Only the presence of this element matters; its content is not read.
                     if (controlChild.getName().equals("LoopingInitiallyOn"))
                     {
                        loopingInitiallyOff = false;
                     }
                     else if (controlChild.getName().equals("Save"))
                     {
                        String s = controlChild.getContent();
                        // Each of these controls turns on only for the exact content "true"; any
                        // other text, including "TRUE", leaves the flag false.
                        if ((s != null) && (s.equals("true")))
                        {
                           saveControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("Next"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           nextControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("Previous"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           prevControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("First"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           firstControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("Last"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           lastControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("Trace"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           trace = true;
                        }
                     }
                     else if (controlChild.getName().equals("ImageNumberLabel"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           imageNumberLabel = true;
                        }
                     }
                     else if (controlChild.getName().equals("StopStartControl"))
                     {
                        String s = controlChild.getContent();
                        if ((s != null) && (s.equals("true")))
                        {
                           stopStartControl = true;
                        }
                     }
                     else if (controlChild.getName().equals("AnimationRateControl"))
                     {
                        // Like LoopingInitiallyOn, the slider is enabled by the element's presence
                        // alone.
                        this.frameRateSlider = true;
                     }
                     else if (controlChild.getName().equals("Tracking"))
                     {
                        String s = controlChild.getContent();
                        // Exactly one mode can come from a single Tracking element; content other
                        // than "speed" or "distance" turns on neither.
                        if ((s != null) && (s.equals("speed")))
                        {
                           this.trackSpeed = true;
                        }
                        if ((s != null) && (s.equals("distance")))
                        {
                           this.trackDistance = true;
                        }
                     } // end of if speed test
                     else if (controlChild.getName().equals("Answer"))
                     {
                        Vector answerChildren = controlChild.getChildren();
                        // FileName is read from the Answer element itself, and the button text
                        // comes from its Label child.
                        answerFilename = controlChild.getAttribute("FileName", null);
                        for (int ansIdx = 0; ansIdx < answerChildren.size(); ansIdx++)
                        {
                           XMLElement child = (XMLElement)answerChildren.elementAt(ansIdx);
                           if (child.getName().equals("Label"))
                           {
                              // The label text is also the action command, and actionPerformed
                              // finds this button by comparing the command to the button's text.
                              // If several Label children exist, the last one wins.
                              answerButton = new JButton(child.getContent());
                              answerButton.addActionListener(this);
                              answerButton.setActionCommand(child.getContent());
                              answerButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Answer button"));
                           } // end of if label test
                        } // end of for
                     } // end of if answer test

                  } // end of for

               } // end if Control

            }

         }

         //
         // handle Data
         //
         if (e.getName().equals("Data"))
         {
            Vector dataChildren = e.getChildren();
            for (int dataIdx = 0; dataIdx < dataChildren.size(); dataIdx++)
            {
               XMLElement dataChild = (XMLElement)dataChildren.elementAt(dataIdx);
               if (dataChild.getName().equals("Resolution"))
               {
                  String s = dataChild.getContent();
                  if (s != null)
                  {
                     try
                     {
                        // An unparseable Resolution falls back to 1.0, and an absent one leaves
                        // the value unchanged.
                        resolution = Float.valueOf(s);
                     }
                     catch (NumberFormatException nfe)
                     {
                        resolution = 1.0f;
                     }
                  }
               }
               else if (dataChild.getName().equals("DistanceUnits"))
               {
                  String s = dataChild.getContent();
                  if (s != null)
                  {
                     // DistanceUnits and TimeUnits are kept only when the element has content.
                     distanceUnits = s;
                  }
               }
               else if (dataChild.getName().equals("TimeUnits"))
               {
                  String s = dataChild.getContent();
                  if (s != null)
                  {
                     timeUnits = s;
                  }
               }
               else if (dataChild.getName().equals("Image"))
               {
                  // Advances the shared frame index, which tracks the count taken in the first
                  // pass.
                  tmpImageIndex++;
                  String sDate = null;
                  String sTime = null;
         
                  rtFlags[ tmpImageIndex] = false;
                  // "default" is the fallback for a missing attribute, so a frame without FileName
                  // stops the constructor here with no controls or image panel built.
                  filenames[ tmpImageIndex] = dataChild.getAttribute( "FileName", "default");

                  if (filenames[ tmpImageIndex].equals( "default"))
                  {
                     System.err.println( "Error: filename missing for image");
                     return;
                  }

                  Vector imageChildren = dataChild.getChildren();
                  for (int childIdx = 0; childIdx < imageChildren.size(); childIdx++)
                  {
                     XMLElement child = (XMLElement)imageChildren.elementAt(childIdx);
                     if (child.getName().equals("realtime"))
                     {
                        // Marks the frame realtime and flips the class-wide flag that later
                        // triggers the lat/lon grid load and the realtime controls.
                        rtFlags[tmpImageIndex] = true;
                        usesRealTimeData = true;

                        // With no magnification attribute the getAttribute fallback keeps rtMag as
                        // it is; an unparseable value is logged and also leaves it unchanged.
                        String attStr = child.getAttribute("magnification", "default");
                        if ((attStr != null) && (!attStr.equals("default")))
                        {
                           try
                           {
                              rtMag = Integer.parseInt(attStr);
                              if ((rtMag < REAL_TIME_MAG_MIN) || (rtMag > REAL_TIME_MAG_MAX))
                              {
                                 rtMag = REAL_TIME_MAG_DEFAULT;
                                 System.err.println("Magnification exceeds allowed range of:"
                                    + REAL_TIME_MAG_MIN + " to " + REAL_TIME_MAG_MAX);
                              }
                           }
                           catch (NumberFormatException nfe)
                           {
                              System.err.println( "Invalid magnification given, left at default value");
                           }
                        }
                     }

                     if (child.getName().equals("center_lat"))
                     {
                        // Stored as text and sent to the servlet unchanged; no numeric check is
                        // done here.
                        rtCenterLat[tmpImageIndex] = child.getContent();
                     }

                     if (child.getName().equals("center_lon"))
                     {
                        rtCenterLon[tmpImageIndex] = child.getContent();
                     }

                     if (child.getName().equals("position"))
                     {
                        rtPosition[tmpImageIndex] = child.getContent();
                     }

                     if (child.getName().equals("image_time"))
                     {
                        // image_time carries date and time in one "yyyy-MM-dd HH:mm:ss" string; a
                        // parse failure stops the constructor.
                        String s = child.getContent();
                        if (s != null)
                        {
                           try
                           {
                              Date d = sdf.parse(s);
                              imageTimes[tmpImageIndex] = d.getTime();
                           }
                           catch (ParseException pe)
                           {
                              System.err.println("Error: invalid date/time format: " + s);
                              return;
                           }
                        } 
                     }

                     // ImageDate and ImageTime are collected separately and combined once both
                     // have been seen, so their order inside the Image element does not matter.
                     if (child.getName().equals("ImageDate"))
                     {
                        sDate = child.getContent();
                     }

                     if (child.getName().equals("ImageTime"))
                     {
                        sTime = child.getContent();
                     }

                     // Once both parts are set, the combined string is parsed again at every later
                     // child, which just writes the same value.
                     if ((sDate != null) && (sTime != null))
                     {
                        String s = sDate + " " + sTime;
                        try
                        {
                           Date d = sdf.parse( s);
                           imageTimes[ tmpImageIndex] = d.getTime();
                        }
                        catch (ParseException pe)
                        {
                           System.err.println("Error: invalid date/time format: " + s);
                           return;
                        }
                     }
                  }
               } // end else if image
            } // end for dataIdx
         } // end if Data

         // code segment for enhancements below
         if (e.getName().equals("enhancement"))
         {
            // Index of this enhancement, matching the order in which the second pass counted them.
            enhancementIndex++;
            // Every bound defaults to 0, so a slot that is missing or skipped in the range string
            // acts as 0.
            int loVal = 0;
            int hiVal = 0;
            int loR = 0;
            int hiR = 0;
            int loG = 0;
            int hiG = 0;
            int loB = 0;
            int hiB = 0;

            Vector enhChildren = e.getChildren();
            for (int childIdx = 0; childIdx < enhChildren.size(); childIdx++)
            {
               XMLElement child = (XMLElement)enhChildren.elementAt(childIdx);
               if (child.getName().equals("name"))
               {
                  enhancementNames[ enhancementIndex] = child.getContent();
               }

               // Several range children may appear; each one fills only its own span of the
               // tables, and a later overlapping span overwrites an earlier one.
               if (child.getName().equals("range"))
               {
                  String s = child.getContent();
                  if (s != null)
                  {
                     StringTokenizer stOuter = new StringTokenizer(s,",");
                     int numTokens = stOuter.countTokens();
                     // The range string must hold four comma-separated pairs: the input value
                     // span, then the red, green and blue output spans, as in
                     // "100-200,0-255,0-0,255-0".
                     if (numTokens != 4)
                     {
                        System.err.println("Error: must be four sets of values per enhancement range");
                        return;
                     }

                     int innerIndex = 0;
                     while (stOuter.hasMoreTokens())
                     {
                        String range = stOuter.nextToken();
                        // The dash is the separator, so a descending span such as "255-0" gives lo
                        // 255 and hi 0; negative numbers cannot be written.
                        StringTokenizer stInner = new StringTokenizer(range,"-");
                        int numInnerTokens = stInner.countTokens();
                        // A part that does not split into exactly two tokens is skipped without
                        // advancing innerIndex, so the next pair fills that slot instead.
                        if (numInnerTokens == 2)
                        {
                           try
                           {
                              if (innerIndex == 0)
                              {
                                 loVal = Integer.valueOf(stInner.nextToken()).intValue();
                                 hiVal = Integer.valueOf(stInner.nextToken()).intValue();
                              } // end if
                              else if (innerIndex == 1)
                              {
                                 loR = Integer.valueOf(stInner.nextToken()).intValue();
                                 hiR = Integer.valueOf(stInner.nextToken()).intValue();
                              }
                              else if (innerIndex == 2)
                              {
                                 loG = Integer.valueOf(stInner.nextToken()).intValue();
                                 hiG = Integer.valueOf(stInner.nextToken()).intValue();
                              }
                              else if (innerIndex == 3)
                              {
                                 loB = Integer.valueOf(stInner.nextToken()).intValue();
                                 hiB = Integer.valueOf(stInner.nextToken()).intValue();
                              }
                           } // end try
                           catch (NumberFormatException nfe)
                           {
                              System.err.println("Error: must be a low and high value per enhancement range");
                              return;
                           }

                           innerIndex++;
                        }
                     }

                     // Linear interpolation from lo to hi across the input span. For
                     // "100-200,0-255,0-0,255-0", deltaR is 255 / 100 = 2.55, so at i = 150 red is
                     // 127 and blue is 255 - 127.5, which the cast truncates to 127.
                     float deltaR = (float)(hiR - loR)/(float)(hiVal - loVal);
                     float deltaG = (float)(hiG - loG)/(float)(hiVal - loVal);
                     float deltaB = (float)(hiB - loB)/(float)(hiVal - loVal);
                     // loVal and hiVal index the 256-entry tables, so both must lie in 0..255.
                     for (int i = loVal; i <= hiVal; i++)
                     {
                        red[enhancementIndex][i] = (short)(loR + (deltaR*(i - loVal)));
                        green[enhancementIndex][i] = (short)(loG + (deltaG*(i - loVal)));
                        blue[enhancementIndex][i] = (short)(loB + (deltaB*(i - loVal)));
                     }
                  }
               }
            }

            // Create a new ShortLookupTable with the array
            // to be used for this enhancement,
            // then creating a new LookupOp for each enhancement
            short[][] shortArray = {red[enhancementIndex],
                                    green[enhancementIndex],
                                    blue[enhancementIndex]};
            // Offset 0 means sample value v reads entry v; the three arrays are applied to bands
            // 0, 1 and 2, which are red, green and blue of the TYPE_INT_RGB buffers.
            LookupTable lt = new ShortLookupTable(0, shortArray);
            enhancements[enhancementIndex] = new LookupOp(lt, null);
         } // end if enhancement element found
      }

      // load lat and lon data if any frame is realtime
      if ( usesRealTimeData)
      {
         // The lat/lon grids are needed only to turn basemap clicks into centers for realtime
         // requests.
         System.err.println("Test read of lat/lon data...");
         int latVal = 0;
         int lonVal = 0;
         // Both resources are looked up through the applet's class, so the data files must be on
         // the classpath at /data.
         InputStream inLat = parent.getClass().getResourceAsStream("/data/bbm.LAT");
         DataInputStream disLat = new DataInputStream(inLat);
         InputStream inLon = parent.getClass().getResourceAsStream("/data/bbm.LON");
         DataInputStream disLon = new DataInputStream(inLon);

         try
         {
            // The files are stored row by row, 360 rows of 720 values, and written into the [x][y]
            // grids column-first.
            for (int yIdx = 0; yIdx < 360; yIdx++)
            {
               for (int xIdx = 0; xIdx < 720; xIdx++)
               {
                  // two-byte values are stored low byte first
                  latVal = disLat.readUnsignedByte();
                  // The high byte is signed. Low 200 with high 17 gives 200 + 17 * 256 = 4552,
                  // which update later shows as 45.52, while low 56 with high -1 gives 56 - 256 =
                  // -200.
                  latVal += (disLat.readByte() * 256);
                  latArray[xIdx][yIdx] = latVal;
                  lonVal = disLon.readUnsignedByte();
                  lonVal += (disLon.readByte() * 256);
                  // Longitudes are negated as they are stored, so a file value of 8400 becomes
                  // -8400 and update later uses -84.00.
                  lonVal = -(lonVal);
                  lonArray[xIdx][yIdx] = lonVal;
               }
            }

            disLat.close();
            disLon.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Builds one original buffer per frame, plus an enhanced RGB copy when enhancements exist,
      // appending both so that list index equals frame index.
      for (int i = 0; i < numImages; i++)
      {
         try
         {
            // call out for garbage collection
            System.gc();

            Image image = null;
            Raster r = null;

            if ( rtFlags[ i])
            {
               r = loadImage( imagePanelWidth, imagePanelHeight, rtCenterLat[ i], 
                  rtCenterLon[ i], rtPosition[ i], rtMag);
            }
            else
            {
               // ImageIcon waits for the image to finish loading, so its width and height are
               // known just below.
               image = new ImageIcon(new URL(pathtoimages + filenames[ i])).getImage();
            }

            int iw;
            int ih;
            // File frames only: the first one fixes the set size. A 640x480 first frame followed
            // by a 600x480 frame replaces the panel with an error label and stops.
            if (r == null)
            {
               iw = image.getWidth(this);
               ih = image.getHeight(this);
               if (((imageSetWidth > 0) && (iw != imageSetWidth)) || ((imageSetHeight > 0) && (ih != imageSetHeight)))
               {
                  System.err.println("iw: " + iw + ", ih: " + ih);
                  System.err.println("imageSetWidth: " + imageSetWidth + ", imageSetHeight: " + imageSetHeight);
                  System.err.println("RCO cannot initialize: source images differ in size");
                  JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: <br> source images differ in size</font></html>");
                  errorLabel.setBounds(0, 0, parentWidth, parentHeight);
                  add(errorLabel);
                  timer.stop();
                  return;
               }
               imageSetWidth = iw;
               imageSetHeight = ih;

               // The image is drawn into a fresh TYPE_INT_RGB buffer so that every file frame has
               // three bands for the lookup tables, whatever the source format.
               origImages.add( new BufferedImage( iw, ih, BufferedImage.TYPE_INT_RGB));
               if (numEnhancements > 0)
               {
                  enhdImages.add( new BufferedImage( iw, ih, BufferedImage.TYPE_INT_RGB));
                  Graphics2D big = ((BufferedImage)(enhdImages.get(i))).createGraphics();
                  big.drawImage(image, 0, 0, this);
                  big.dispose();
               }

               Graphics2D oig = ((BufferedImage)(origImages.get(i))).createGraphics();
               oig.drawImage(image, 0, 0, this);
               oig.dispose();
            } // end if not real-time
            else
            {
               // The raster from loadImage is always the panel size, so realtime frames are not
               // checked against imageSetWidth and imageSetHeight.
               iw = r.getWidth();
               ih = r.getHeight();
               BufferedImage rtoi = new BufferedImage( iw, ih, BufferedImage.TYPE_BYTE_GRAY);
               // setData copies the single gray band into the new buffer, which is what is shown
               // when there are no enhancements.
               rtoi.setData( r);
               if (numEnhancements > 0)    
               {
                  // Realtime frames are single-band grayscale, unlike file frames, which are RGB.
                  // Their enhanced copies are RGB, as the three-band tables need.
                  BufferedImage rtei = new BufferedImage( iw, ih, BufferedImage.TYPE_INT_RGB);
                  Graphics2D big = rtei.createGraphics();
                  big.drawImage( rtoi, 0, 0, this);
                  big.dispose();
                  enhdImages.add( rtei);
               }

               origImages.add( rtoi);

            } // end else if realtime

            // Without an Answer FileName the rest of the iteration is skipped.
            if ( answerFilename == null)
            {
               continue;
            } // end if

            // Toolkit.getImage loads in the background, so the MediaTracker wait below is needed
            // before width and height are valid.
            Image ans = Toolkit.getDefaultToolkit().getImage(new URL(pathtoimages + answerFilename));
            try
            {
               MediaTracker mt = new MediaTracker(this);
               mt.addImage(ans,0);
               mt.waitForID(0);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            iw = ans.getWidth(this);
            ih = ans.getHeight(this);
            // The answer must match the frame size taken from the file frames; a mismatch ends
            // construction with the same error label.
            if (((imageSetWidth > 0) && (iw != imageSetWidth)) || ((imageSetHeight > 0) && (ih != imageSetHeight)))
            {
               System.err.println("iw: " + iw + ", ih: " + ih);
               System.err.println("imageSetWidth: " + imageSetWidth + ", imageSetHeight: " + imageSetHeight);
               System.err.println("RCO cannot initialize: source images differ in size");
               JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: source images differ in size</font></html>");
               errorLabel.setBounds(0, 0, parentWidth, parentHeight);
               add(errorLabel);
               timer.stop();
               return;
            }
            // Two copies of the answer: aio stays untouched as the source for each enhancement,
            // and aie is what the Answer button shows.
            aio = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
            aie = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
            Graphics2D aigo = aio.createGraphics();
            aigo.drawImage(ans, 0, 0, this);
            aigo.dispose();
            Graphics2D aige = aie.createGraphics();
            aige.drawImage(ans, 0, 0, this);
            aige.dispose();
         }
         catch (MalformedURLException mue)
         {
            // A malformed frame URL is logged and the loop goes on with the next frame.
            System.err.println("Error loading image number " + (i + 1));
            mue.printStackTrace();
         }
      }

      // The timer starts before the image panel exists; its first tick comes one second later,
      // when construction has normally finished.
      if ( !loopingInitiallyOff)
      {
         timer.start();
      }

      // code segment for GUI below
      JPanel sliderPanel = null;
      if (frameRateSlider)
      {
         JLabel sliderLabel = new JLabel( "Frames Per Second", SwingConstants.CENTER);
         sliderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
         // Range is 1 to 8 frames per second, starting at the timer's rate of 1.
         slider = new JSlider(SwingConstants.HORIZONTAL, 1, 8, 1);
         slider.setBackground( Color.white);
         slider.addChangeListener(this);
         sliderPanel = new JPanel();
         sliderPanel.setBackground( Color.white);
         sliderPanel.setLayout( new BorderLayout());
         sliderPanel.add( sliderLabel, BorderLayout.NORTH);
         slider.setMajorTickSpacing(1);
         slider.setPaintTicks(true);
         slider.setPaintLabels(true);
         slider.setSnapToTicks(true);
         sliderPanel.add( slider, BorderLayout.SOUTH);
      } // end if slider
      
      if (track || trackDistance || trackSpeed)
      {
         ImageIcon eraseIcon = null;
         // The eraser icon is fetched relative to the applet's code base, like every other button
         // icon below.
         Image eraseImg = parent.getImage(parent.getCodeBase(), "images/eraser.gif");
         eraseIcon = new ImageIcon(eraseImg);
         // A constructed ImageIcon is never null, so this test picks the icon button.
         if (eraseIcon != null)
         {
            eraseButton = new JButton(eraseIcon);

            eraseButton.setMaximumSize(new Dimension(eraseIcon.getIconWidth(), eraseIcon.getIconHeight()));
            eraseButton.setPreferredSize(new Dimension(eraseIcon.getIconWidth(), eraseIcon.getIconHeight()));
         }
         else
         {
            eraseButton = new JButton("Erase");
         }

         eraseButton.setToolTipText("Remove all tracing");
         eraseButton.addActionListener(this);
         eraseButton.setActionCommand("Erase");
         eraseButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Erase button"));
      }

      // Trace mode has its own erase button; when tracking is also on, this one replaces the
      // button made above, and only one erase button is added to the panel.
      if (trace)
      {
         ImageIcon traceIcon = null;
         ImageIcon eraseIcon = null;
         Image traceImg = parent.getImage(parent.getCodeBase(), "images/tracer.gif");
         Image eraseImg = parent.getImage(parent.getCodeBase(), "images/eraser.gif");
         traceIcon = new ImageIcon(traceImg);
         eraseIcon = new ImageIcon(eraseImg);

         ImageIcon traceActiveIcon = null;
         Image traceActiveImg = parent.getImage(parent.getCodeBase(), "images/tracer_active.gif");
         traceActiveIcon = new ImageIcon(traceActiveImg);

         if (traceIcon != null)
         {
            traceButton = new JButton(traceIcon);
            traceButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            traceButton.setMaximumSize(new Dimension(traceIcon.getIconWidth(), traceIcon.getIconHeight()));
            traceButton.setPreferredSize(new Dimension(traceIcon.getIconWidth(), traceIcon.getIconHeight()));
         }
         else
         {
            traceButton = new JButton("Trace");
         }
         traceButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Trace button"));

         if (traceActiveIcon != null)
         {
            // The active icon marks the selected state, which actionPerformed uses to tell whether
            // drawing is on.
            traceButton.setPressedIcon(traceActiveIcon);
            traceButton.setSelectedIcon(traceActiveIcon);
         }
         traceButton.setToolTipText("Enable tracing on image by mouse click-and-drag");

         traceButton.addActionListener(this);
         traceButton.setActionCommand("Trace");

         if (eraseIcon != null)
         {
            eraseButton = new JButton(eraseIcon);

            eraseButton.setMaximumSize(new Dimension(eraseIcon.getIconWidth(), eraseIcon.getIconHeight()));
            eraseButton.setPreferredSize(new Dimension(eraseIcon.getIconWidth(), eraseIcon.getIconHeight()));
         }
         else
         {
            eraseButton = new JButton("Erase");
         }

         eraseButton.setToolTipText("Remove all tracing");
         eraseButton.addActionListener(this);
         eraseButton.setActionCommand("Erase");
         eraseButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Erase button"));
      }

      // Main control panel
      JPanel controlPanel = new JPanel();
      // No horizontal gap in the flow layout; the 4-pixel rigid areas after each control give the
      // spacing.
      controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 4));
      controlPanel.setBackground( Color.white);
      controlPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

      if (firstControl)
      {
         ImageIcon firstIcon = null;
         Image firstImg = parent.getImage(parent.getCodeBase(), "images/first.gif");
         firstIcon = new ImageIcon(firstImg);
         if (firstIcon != null)
         {
            first = new JButton(firstIcon);
            first.setMaximumSize(new Dimension(firstIcon.getIconWidth(), firstIcon.getIconHeight()));
            first.setPreferredSize(new Dimension(firstIcon.getIconWidth(), firstIcon.getIconHeight()));
         }
         else
         {
            first = new JButton("<<");
         }
         first.setToolTipText("First image");
         first.addActionListener(this);
         // The "<<" action command is what actionPerformed checks to jump to the first frame.
         first.setActionCommand("<<");
         first.setName(SoseUtil.setREOComponentName(RCO_NAME, "First button"));
         controlPanel.add(first);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (prevControl)
      {
         ImageIcon prevIcon = null;
         Image prevImg = parent.getImage(parent.getCodeBase(), "images/previous.gif");
         prevIcon = new ImageIcon(prevImg);
         if (prevIcon != null)
         {
            // Built from an Action, so the button takes its icon, tooltip and the B mnemonic from
            // it, and a click calls previousFrame.
            prevAction = new PrevAction("", prevIcon, "Previous image", new Integer( KeyEvent.VK_B));
            back = new JButton( prevAction);

            back.setMaximumSize(new Dimension(prevIcon.getIconWidth(), prevIcon.getIconHeight()));
            back.setPreferredSize(new Dimension(prevIcon.getIconWidth(), prevIcon.getIconHeight()));
         }
         else
         {
            back = new JButton("<");
         }
         back.setToolTipText("Previous image");
         back.setName(SoseUtil.setREOComponentName(RCO_NAME, "Previous button"));
         controlPanel.add(back);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (stopStartControl)
      {
         ImageIcon startIcon = null;
         Image startImage = parent.getImage(parent.getCodeBase(), "images/play.gif");
         startIcon = new ImageIcon(startImage);
         if (startIcon != null)
         {
            // The play icon shows while stopped; the pressed and selected icons below show stop
            // while the animation runs, because the handler keeps the selection in step with the
            // timer.
            stopStartButton = new JButton(startIcon);

            stopStartButton.setMaximumSize(new Dimension(startIcon.getIconWidth(), startIcon.getIconHeight()));
            stopStartButton.setPreferredSize(new Dimension(startIcon.getIconWidth(), startIcon.getIconHeight()));
         }
         else
         {
            stopStartButton = new JButton("Stop/Start");
         }

         ImageIcon stopIcon = null;
         Image stopImg = parent.getImage(parent.getCodeBase(), "images/stop.gif");
         stopIcon = new ImageIcon(stopImg);

         if (stopIcon != null)
         {
            stopStartButton.setPressedIcon(stopIcon);
            stopStartButton.setSelectedIcon(stopIcon);
            stopStartButton.setRolloverSelectedIcon(stopIcon);
         }
         stopStartButton.setToolTipText("Start or Stop image animation");
         stopStartButton.addActionListener(this);
         stopStartButton.setActionCommand("Stop/Start");
         stopStartButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Stop/Start button"));

         // Matches the timer that was started for LoopingInitiallyOn, so the first click stops the
         // animation.
         if ( !loopingInitiallyOff)
         {
             stopStartButton.setSelected(true);
         }

         controlPanel.add(stopStartButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (imageNumberLabel)
      {
         // Sized from a "99 of 99" sample label so the text width does not make the layout jump as
         // the numbers change.
         inl = new JLabel((curImageIndex + 1) + " of " + numImages);
         JLabel tmpLabel = new JLabel("99 of 99");
         inl.setMaximumSize(new Dimension(tmpLabel.getPreferredSize()));
         inl.setPreferredSize(new Dimension(tmpLabel.getPreferredSize()));
         controlPanel.add(inl);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      // data save button
      if (saveControl)
      {
         ImageIcon saveIcon = null;
         Image saveImg = parent.getImage(parent.getCodeBase(), "images/save.gif");
         saveIcon = new ImageIcon(saveImg);

         if (saveIcon != null)
         {
            saveButton = new JButton(saveIcon);

            saveButton.setMaximumSize(new Dimension(saveIcon.getIconWidth(), saveIcon.getIconHeight()));
            saveButton.setPreferredSize(new Dimension(saveIcon.getIconWidth(), saveIcon.getIconHeight()));
         }
         else
         {
            saveButton = new JButton("S");
         }
         // Cleared so the button shows only its icon.
         saveButton.setText("");
         saveButton.setToolTipText("Save data");
         saveButton.addActionListener(this);
         // The "Save" command prompts for a user name in actionPerformed.
         saveButton.setActionCommand("Save");
         saveButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Save button"));
         controlPanel.add(saveButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (nextControl)
      {
         ImageIcon nextIcon = null;
         Image nextImg = parent.getImage(parent.getCodeBase(), "images/next.gif");
         nextIcon = new ImageIcon(nextImg);
         if (nextIcon != null)
         {
            // Same Action pattern as the Previous button, with the A mnemonic, and a click calls
            // advanceFrame.
            nextAction = new NextAction("", nextIcon, "Next image", new Integer( KeyEvent.VK_A));
            forward = new JButton( nextAction);
            forward.setMaximumSize(new Dimension(nextIcon.getIconWidth(), nextIcon.getIconHeight()));
            forward.setPreferredSize(new Dimension(nextIcon.getIconWidth(), nextIcon.getIconHeight()));
         }
         else
         {
            forward = new JButton(">");
         }
         // Clears any text the Action put on the button so that only its icon shows.
         forward.setText("");
         forward.setToolTipText("Next image");
         forward.setName(SoseUtil.setREOComponentName(RCO_NAME, "Next button"));
         controlPanel.add(forward);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (lastControl)
      {
         ImageIcon lastIcon = null;
         Image lastImg = parent.getImage(parent.getCodeBase(), "images/last.gif");
         lastIcon = new ImageIcon(lastImg);
         if (lastIcon != null)
         {
             last = new JButton(lastIcon);
             last.setMaximumSize(new Dimension(lastIcon.getIconWidth(), lastIcon.getIconHeight()));
             last.setPreferredSize(new Dimension(lastIcon.getIconWidth(), lastIcon.getIconHeight()));
         }
         else
         {
            last = new JButton(">>");
         }
         last.setToolTipText("Last image");
         last.addActionListener(this);
         last.setActionCommand(">>");
         last.setName(SoseUtil.setREOComponentName(RCO_NAME, "Last button"));
         controlPanel.add(last);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));

      // The realtime row: a basemap for picking a center, spinners for the frame count and zoom,
      // and a Reload button whose command loads new frames.
      if (usesRealTimeData)
      {
         Image basemapImg = parent.getImage(parent.getCodeBase(), "images/bluemarb.jpg");
         ImageIcon basemapIcon = new ImageIcon( basemapImg);
         // A constructed ImageIcon is never null, so this branch is not reached.
         if (basemapIcon == null)
         {
            System.err.println( "Basemap load failed.");
         }
         // The panel receives this object; update turns its clicking back on after each load.
         selectionPanel = new JLatLonPanel(this, basemapImg, null);
         selectionPanel.setBackground( Color.white);

         JPanel rtp = new JPanel();
         rtp.setLayout( new BoxLayout( rtp, BoxLayout.X_AXIS));
         rtp.setBackground( Color.white);
         rtp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder( Color.black, 1),
                 BorderFactory.createEmptyBorder(4, 4, 4, 4)));

         JLabel jl = new JLabel( "Number of images: ");
         rtp.add( jl);       
         // Model with start 1, minimum 1, maximum 4 and step 1; Reload uses the value as the
         // number of frames.
         jsni = new JSpinner( new SpinnerNumberModel( 1, 1, 4, 1));
         // null comes back for a custom editor, in which case the text field keeps its default
         // setup.
         JFormattedTextField ftf = getTextField( jsni);
         if (ftf != null)
         {
             ftf.setColumns(1);
             // The text cannot be typed into, so values come only from the spinner arrows and stay
             // inside the model bounds.
             ftf.setEditable(false);
         }
         jl.setLabelFor( jsni);
         // Pinned to the minimum size so the box layout does not stretch the spinner.
         jsni.setPreferredSize(jsni.getMinimumSize());
         jsni.setMaximumSize(jsni.getMinimumSize());
         rtp.add( jsni);
         rtp.add( Box.createRigidArea( new Dimension( 4, 0)));

         JLabel jl2 = new JLabel( "Zoom factor: ");
         rtp.add( jl2);       
         // Zoom from 1 to 3; Reload maps it to a servlet magnification.
         jszo = new JSpinner( new SpinnerNumberModel( 1, 1, 3, 1));
         JFormattedTextField ftf2 = getTextField( jszo);
         if (ftf2 != null)
         {
             ftf2.setColumns(1);
             ftf2.setEditable(false);
         }
         jl2.setLabelFor( jszo);
         jszo.setPreferredSize(jszo.getMinimumSize());
         jszo.setMaximumSize(jszo.getMinimumSize());
         rtp.add( jszo);
         rtp.add( Box.createRigidArea( new Dimension( 4, 0)));

         JButton reload = new JButton("Reload");
         reload.setToolTipText( "Reload imagery");
         reload.addActionListener(this);
         // Handled in actionPerformed, which fetches new frames at the current center.
         reload.setActionCommand( "Reload");
         rtp.add( reload);
         rtp.add( Box.createRigidArea( new Dimension( 4, 0)));

         controlPanel.add( rtp);
      } // end if usesRealTimeData
      
      if (trace)
      {
         controlPanel.add(traceButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (track)
      {
         controlPanel.add(trackButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (trackDistance)
      {
         ImageIcon distanceIcon = null;
         Image distanceImage = parent.getImage(parent.getCodeBase(), "images/ruler.gif");
         distanceIcon = new ImageIcon(distanceImage);
         if (distanceIcon != null)
         {
            distanceButton = new JButton(distanceIcon);

            distanceButton.setMaximumSize(new Dimension(distanceIcon.getIconWidth(), distanceIcon.getIconHeight()));
            distanceButton.setPreferredSize(new Dimension(distanceIcon.getIconWidth(), distanceIcon.getIconHeight()));
         }
         else
         {
            distanceButton = new JButton("Track Distance");
         }

         ImageIcon distanceActiveIcon = null;
         Image distanceActiveImg = parent.getImage(parent.getCodeBase(), "images/ruler_active.gif");
         distanceActiveIcon = new ImageIcon(distanceActiveImg);

         if (distanceActiveIcon != null)
         {
            distanceButton.setPressedIcon(distanceActiveIcon);
            distanceButton.setSelectedIcon(distanceActiveIcon);
         }

         distanceButton.setToolTipText("Track distance of an image feature");
         distanceButton.addActionListener(this);
         distanceButton.setActionCommand("Track Distance");
         distanceButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Distance tracking button"));
         controlPanel.add(distanceButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if (trackSpeed)
      {
         ImageIcon trackIcon = null;
         Image trackImg = parent.getImage(parent.getCodeBase(), "images/speed.gif");
         trackIcon = new ImageIcon(trackImg);
         if (trackIcon != null)
         {
            speedButton = new JButton(trackIcon);

            speedButton.setMaximumSize(new Dimension(trackIcon.getIconWidth(), trackIcon.getIconHeight()));
            speedButton.setPreferredSize(new Dimension(trackIcon.getIconWidth(), trackIcon.getIconHeight()));
         }
         else
         {
            speedButton = new JButton("Track Speed");
         }

         ImageIcon speedActiveIcon = null;
         Image speedActiveImg = parent.getImage(parent.getCodeBase(), "images/speed_active.gif");
         speedActiveIcon = new ImageIcon(speedActiveImg);

         if (speedActiveIcon != null)
         {
            speedButton.setPressedIcon(speedActiveIcon);
            speedButton.setSelectedIcon(speedActiveIcon);
         }

         speedButton.setToolTipText("Track speed of an image feature");
         speedButton.addActionListener(this);
         speedButton.setActionCommand("Track Speed");
         speedButton.setName(SoseUtil.setREOComponentName(RCO_NAME, "Speed tracking button"));
         controlPanel.add(speedButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      // The erase button built in the trace or tracking block is added once here, after the mode
      // buttons.
      if (track || trackDistance || trackSpeed || trace)
      {
         controlPanel.add(eraseButton);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      if ( answerButton != null)
      {
         controlPanel.add( answerButton);
         controlPanel.add( Box.createRigidArea( new Dimension( 4, 0)));
      } // end if
      
      // Holds only the enhancement selector; it is added to the layout only when that selector
      // exists.
      JPanel botControlPanel = new JPanel();
      botControlPanel.setLayout(new FlowLayout());
      botControlPanel.setBackground( Color.white);

      // add stuff to controlPanel
      if (frameRateSlider)
      {
         controlPanel.add( sliderPanel);
         controlPanel.add(Box.createRigidArea(new Dimension(4, 0)));
      }

      // Combo box to apply enhancements
      if (numEnhancements > 0)
      {
         // Entry 0 restores the originals and entry i + 1 applies enhancement i, so
         // actionPerformed subtracts one.
         JComboBox enhSelect = new JComboBox();
         enhSelect.addItem( "Original Image(s)");
         for (int i = 0; i < enhancementNames.length; i++)
         {
            enhSelect.addItem(enhancementNames[ i]);
         }
         enhSelect.setBackground( Color.white);
         enhSelect.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, getBackground()));
         // A selection arrives as an action event whose source is this combo box.
         enhSelect.addActionListener(this);
         botControlPanel.add(enhSelect);
         botControlPanel.add(Box.createRigidArea(new Dimension(4, 0)));

         botControlPanelNotEmpty = true;
      }

      // check that the controls and images fit into the parent
      Dimension controlSize = controlPanel.getPreferredSize();
      // Logs the preferred sizes that the fit checks below compare against the parent.
      System.err.println("Control panel preferred size, height: " + (int)controlSize.getHeight() + ", width: "
         + (int)controlSize.getWidth());
      System.err.println("Control panel preferred width: " + controlPanel.getPreferredSize().getWidth());
      System.err.println("Control panel minimum width: " + controlPanel.getMinimumSize().getWidth());
      Dimension botControlSize = botControlPanel.getPreferredSize();
      System.err.println("Bottom control panel preferred size, height: " + (int)botControlSize.getHeight()
         + ", width: " + (int)botControlSize.getWidth());

      // The controls need one row as wide as the parent: a 700-pixel control panel in a 640-pixel
      // parent reports 60 more pixels needed and shows only the error label.
      if (controlSize.getWidth() > parentWidth)
      {
         int needed = (int)controlSize.getWidth() - parentWidth;
         System.err.println("RCO cannot initialize: applet width not great enough");
         System.err.println("  Parent width: " + parentWidth + ", control panel width: " + controlSize.getWidth());
         System.err.println("  Additional width needed: " + needed);
         JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: applet width not great enough  Additional width needed: "
            + needed + "</font></html>");
         errorLabel.setBounds(0, 0, parentWidth, parentHeight);
         add(errorLabel);
         timer.stop();
         return;
      }

      // The two control rows must fit in the height left over after the image panel. With parent
      // 600 and panel 480, rows of 80 and 50 need 130 - 120 = 10 more pixels.
      if (controlSize.getHeight() + botControlSize.getHeight() > parentHeight - imagePanelHeight)
      {
         int needed = (int)controlSize.getHeight() + (int)botControlSize.getHeight()
            - (parentHeight - imagePanelHeight);
         System.err.println("RCO cannot initialize: applet height not great enough");
         System.err.println("  Additional height needed: " + needed);
         JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: applet height not great enough  Additional height needed: "
            + needed + "</font></html>");
         errorLabel.setBounds(0, 0, parentWidth, parentHeight);
         add(errorLabel);
         timer.stop();
         return;
      }

      // Frames larger than the panel stop construction; imageSetHeight stays -1 when every frame
      // is realtime, so then the check passes.
      if (imageSetHeight > imagePanelHeight)
      {
         int diff = imageSetHeight - imagePanelHeight;
         System.err.println("RCO cannot initialize: images too big for display panel");
         System.err.println("  Height difference: " + diff);
         JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: images too big for display panel. Size exceeded by "
            + diff + " pixels in height.</font></html>");
         errorLabel.setBounds(0, 0, parentWidth, parentHeight);
         add(errorLabel);
         timer.stop();
         return;
      }

      if (imageSetWidth > imagePanelWidth)
      {
         int diff = imageSetWidth - imagePanelWidth;
         System.err.println("RCO cannot initialize: images too big for display panel");
         System.err.println("  Width difference: " + diff);
         JLabel errorLabel = new JLabel("<html><font size=+2 color=red>RCO cannot initialize: images too big for display panel. Size exceeded by "
            + diff + " pixels in width.</font></html>");
         errorLabel.setBounds(0, 0, parentWidth, parentHeight);
         add(errorLabel);
         timer.stop();
         return;
      }

      System.err.println("creating image panel, h: " + imagePanelHeight + ", w: " + imagePanelWidth);
      // Throws if no image was loaded, because the first frame seeds the panel. It is the enhanced
      // copy when enhancements exist, as for every later frame shown.
      imagePanel = new JAnimatedImage((BufferedImage)(numEnhancements > 0 ? enhdImages : origImages).get(0), numImages,
         resolution, timeDelta, timeUnits, distanceUnits, showDistance);
      // Hands every frame time to the panel, with 0 for frames that gave none.
      for (int i = 0; i < numImages; i++)
      {
         imagePanel.setImageTime(i, imageTimes[i]);
      }

      JPanel topPanel = new JPanel();
      topPanel.setBackground( Color.white);
      topPanel.setLayout( new BoxLayout( topPanel, BoxLayout.Y_AXIS));
      // The basemap selection panel sits above the animation in the vertical box.
      if (usesRealTimeData)
      {
         topPanel.add( selectionPanel);
      }
      topPanel.add( imagePanel);
      add( topPanel, BorderLayout.CENTER);

      JPanel bottomPanel = new JPanel( new FlowLayout());
      bottomPanel.setBackground( Color.white);
      bottomPanel.add( controlPanel);
      if (botControlPanelNotEmpty)
      {
         bottomPanel.add( botControlPanel);
      }
      add( bottomPanel, BorderLayout.SOUTH);
   } // end JAnimationRCO constructor

   /**
    * Handle the events for the various controls and the animation timer.
    * 
    * @param ae
    */
   @Override
   public void actionPerformed(ActionEvent ae)
   {
      // The source tells the combo box apart from the buttons; the timer is also a source and
      // reaches the frame step at the end.
      Object o = ae.getSource();

      // The only combo box that registers this listener is the enhancement selector.
      if (o instanceof JComboBox)
      {
         // code segment for "enhancements" begin
         int index = ((JComboBox)o).getSelectedIndex();
         if (index == 0)
         {
            // Restoring draws the original pixels back into the enhanced buffers. From now on the
            // enhanced buffers are what is displayed.
            for (int i = 0; i < numImages; i++)
            {
               // Redraws each original into its enhanced buffer, which undoes any lookup applied
               // earlier.
               Graphics2D eig = ((BufferedImage)enhdImages.get(i)).createGraphics();
               eig.drawImage((BufferedImage)origImages.get(i), 0, 0, this);
               eig.dispose();
            }
            if (aio != null)
            {
               // Copies the answer pixels back from the untouched copy, restoring aie when an
               // answer exists.
               aie.setData( aio.getData());
            }
         }
         else
         {
            // The original is drawn into the RGB enhanced buffer and filtered there, so grayscale
            // realtime frames get the three-band tables too.
            for (int i = 0; i < numImages; i++)
            {
               // Drawing the original first means enhancements never stack: choosing one and then
               // another applies the second to the original pixels.
               Graphics2D eig = ((BufferedImage)enhdImages.get(i)).createGraphics();
               eig.drawImage((BufferedImage)origImages.get(i), 0, 0, this);
               eig.dispose();
               // The enhanced buffer is both source and destination, so the buffer the panel
               // already holds changes in place.
               enhancements[index - 1].filter( (BufferedImage)(enhdImages.get(i)), (BufferedImage)(enhdImages.get(i)));
            }
            if (aio != null)
            {
                // The answer is always filtered from the untouched aio, so aie never builds on an
                // earlier enhancement.
                enhancements[index - 1].filter( aio, aie);
            }
         }
         // The buffers were changed in place, so repainting is enough.
         repaint();
         return;
         // code segment for enhancements end
      }
      
      // The trace command and erase are checked first whenever trace mode is on.
      if (trace)
      {
         if ("Trace".equals(ae.getActionCommand()))
         {
            // The button's selected state records whether drawing is on, so each click flips both
            // together.
            if (traceButton.isSelected())
            {
               imagePanel.disableDrawing();
               traceButton.setSelected(false);
            }
            else
            {
               imagePanel.enableDrawing();
               traceButton.setSelected(true);
            }
            return;
         }
         if ("Erase".equals(ae.getActionCommand()))
         {
            // Erase here also stops the event, so the tracking block below does not see it.
            imagePanel.reset();
            return;
         }
      }
      
      if (track || trackDistance || trackSpeed)
      {
         if ("Track".equals(ae.getActionCommand()))
         {
            imagePanel.enableTracking();
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
         }
         // Distance and speed tracking exclude each other: picking one deselects the other button
         // and resets the panel.
         if ("Track Distance".equals(ae.getActionCommand()))
         {
            imagePanel.enableTracking();
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            distanceButton.setSelected(true);
            if (speedButton != null)
            {
               speedButton.setSelected(false);
            }
            imagePanel.setShowDistance();
            imagePanel.reset();
            return;
         }
         // speedButton is not null here because this command is only set on that button.
         if ("Track Speed".equals(ae.getActionCommand()))
         {
            imagePanel.enableTracking();
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            speedButton.setSelected(true);
            if (distanceButton != null)
            {
               distanceButton.setSelected(false);
            }
            imagePanel.setShowSpeed();
            imagePanel.reset();
            return;
         }
         if ("Erase".equals(ae.getActionCommand()))
         {
            imagePanel.reset();
            return;
         }
      }

      // Matched by text because the answer command is its label. Showing the answer stops the
      // animation and clears the play state.
      if ((answerButton != null) && (answerButton.getText().equals(ae.getActionCommand())))
      {
         timer.stop();
         imagePanel.setImage(aie, curImageIndex);
         if (stopStartButton != null)
         {
            stopStartButton.setSelected(false);
         }
         return;
      }

      // The speed markers are logged under the name the user gives. A cancelled dialog sends
      // nothing.
      if ("Save".equals(ae.getActionCommand()))
      {
         String username = JOptionPane.showInputDialog(this, "User name:");
         if (username != null)
         {
            imagePanel.logData(username);
         }
         return;
      }

      // code segment for real-time control panel below
      if ("Reload".equals(ae.getActionCommand()))
      {
         // Frames are fetched on the event thread, so the wait cursor is set on the parent until
         // the load finishes.
         getParent().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));

         origImages.clear();
         enhdImages.clear();

         // Number of frames from the spinner, 1 to 4.
         numImages = ((Integer)jsni.getValue()).intValue();

         // a higher zoom factor means a smaller servlet magnification value
         int zoom = ((Integer)jszo.getValue()).intValue();
         // Zoom 1 maps to magnification 3, zoom 2 to 2 and zoom 3 to 1.
         int magFactor = 3;
         if (zoom == 2)
         {
             magFactor = 2;
         }
         if (zoom == 3)
         {
             magFactor = 1;
         }

         // Clearing the panel and giving it the new count happens before the frames are fetched.
         imagePanel.reset();
         imagePanel.setNumImages(numImages);

         for (int i = 0; i < numImages; i++)
         {  
            // Positions count up to 0 for the last frame; with three frames they are -2, -1 and 0.
            // The center goes out as float text, such as "45.0".
            Raster r = loadImage( imagePanelWidth, imagePanelHeight, curLat + "", curLon + "", 
               (i - numImages + 1) + "", magFactor);
            // The buffer uses the panel size, the size of the raster from loadImage.
            BufferedImage rtoi = new BufferedImage( imagePanelWidth, imagePanelHeight, BufferedImage.TYPE_BYTE_GRAY);
            rtoi.setData(r);
            origImages.add(rtoi);
            if (numEnhancements > 0)
            {
               BufferedImage rtei = new BufferedImage( imagePanelWidth, imagePanelHeight, BufferedImage.TYPE_INT_RGB);
               Graphics2D big = rtei.createGraphics();
               big.drawImage( rtoi, 0, 0, this);
               big.dispose();
               enhdImages.add( rtei);
            }
         }

         if (numEnhancements > 0)
         {
            // The first frame is shown from the enhanced list when one exists, like every other
            // frame step.
            imagePanel.setImage( (BufferedImage)enhdImages.get( 0), 0);
         }
         else
         {
            imagePanel.setImage( (BufferedImage)origImages.get( 0), 0);
         }
         // Reload always starts again at the first frame.
         curImageIndex = 0;
         if (inl != null)
         {
            inl.setText( (curImageIndex + 1) + " of " + numImages);
         }

         getParent().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
         return;
      } // end if reload

      if ("Stop/Start".equals(ae.getActionCommand()))
      {
         // The source is the stop/start button itself, and its selection tracks whether the timer
         // runs.
         if (( (JButton)ae.getSource()).isSelected())
         {
            ((JButton)ae.getSource()).setSelected( false);
            timer.stop();
         }
         else
         {
            ((JButton)ae.getSource()).setSelected( true);
            timer.start();
         }

         return;
      }
      
      if ("<<".equals(ae.getActionCommand()))
      {
         // Jumping to the first frame stops the animation, though the stop/start button keeps its
         // selection.
         timer.stop();
         curImageIndex = 0;
         
         if (numEnhancements > 0)
         {
            imagePanel.setImage( (BufferedImage)enhdImages.get( curImageIndex), curImageIndex);
         } 
         else
         {
            imagePanel.setImage( (BufferedImage)origImages.get( curImageIndex), curImageIndex);
         }

         if (inl != null)
         {
            inl.setText( ( curImageIndex + 1) + " of " + numImages);
         }
         
         return;
      }
      
      if (">>".equals(ae.getActionCommand()))
      {
         timer.stop();
         // Jumps to the last frame by index, numImages - 1.
         curImageIndex = numImages - 1;
         
         if (numEnhancements > 0)
         {
            imagePanel.setImage( (BufferedImage)enhdImages.get( curImageIndex), curImageIndex);
         }
         else
         {
            imagePanel.setImage( (BufferedImage)origImages.get( curImageIndex), curImageIndex);
         }

         if (inl != null)
         {
            inl.setText((curImageIndex + 1) + " of " + numImages);
         }

         return;
      }

      // timer event: show the next frame
      curImageIndex++;
      // Wraps around: with 4 frames, index 3 steps to 4 and is reset to 0.
      if (curImageIndex == numImages)
      {
         curImageIndex = 0;
      }

      // Shows the enhanced copy whenever enhancements exist, or the original otherwise.
      if ((numEnhancements > 0) && (enhdImages.get(curImageIndex) != null))
      {
         imagePanel.setImage((BufferedImage)(enhdImages.get(curImageIndex)), curImageIndex);
      }
      else
      {
         imagePanel.setImage((BufferedImage)(origImages.get(curImageIndex)), curImageIndex);
      }

      if (inl != null)
      {
         inl.setText((curImageIndex + 1) + " of " + numImages);
      }
   }

   /**
    * Advance to the next frame.
    */
   public void advanceFrame()
   {
      // Stepping by key or button stops the animation first, so the step sticks.
      timer.stop();

      curImageIndex++;
      // Wraps from the last frame back to 0, as the timer step does.
      if (curImageIndex == numImages)
      {
         curImageIndex = 0;
      }

      if (numEnhancements > 0)
      {
         imagePanel.setImage((BufferedImage)(enhdImages.get(curImageIndex)), curImageIndex);
      }
      else
      {
         imagePanel.setImage((BufferedImage)(origImages.get(curImageIndex)), curImageIndex);
      }

      if (inl != null)
      {
         inl.setText((curImageIndex + 1) + " of " + numImages);
      }
   }

   /**
    * Go back to the previous frame.
    */
   public void previousFrame()
   {
      // Stops the animation, then steps back one frame.
      timer.stop();

      curImageIndex--;
      // Wraps backwards: from frame 0 the index goes to numImages - 1.
      if (curImageIndex < 0)
      {
         curImageIndex = numImages - 1;
      }

      if (numEnhancements > 0)
      {
         imagePanel.setImage((BufferedImage)(enhdImages.get(curImageIndex)), curImageIndex);
      }
      else
      {
         imagePanel.setImage((BufferedImage)(origImages.get(curImageIndex)), curImageIndex);
      }

      if (inl != null)
      {
         inl.setText((curImageIndex + 1) + " of " + numImages);
      }
   }
   
   /**
    * Handle responding to the slider.
    */
   @Override
   public void stateChanged( ChangeEvent ce)
   {
      int value = slider.getValue();
      // Integer division turns frames per second into a delay: 3 gives 333 ms and 8 gives 125 ms.
      // The slider minimum of 1 keeps the divisor above zero.
      timer.setDelay(1000/value);
   }
   
   public JFormattedTextField getTextField(JSpinner spinner) 
   {
       // Only the default spinner editors expose a formatted text field; other editors give null.
       JComponent editor = spinner.getEditor();
       if (editor instanceof JSpinner.DefaultEditor) 
       {
           return ((JSpinner.DefaultEditor)editor).getTextField();
       } 
       else 
       {
           System.err.println("Unexpected editor type: " + spinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");
           return null;
       }
   }
   
   /**
    * Request a real-time image from the servlet, which returns one grayscale byte per pixel.
    */
   protected Raster loadImage( int width, int height, String centerLat, String centerLon, String position, int mag)
   {
      try
      {
      URL servletURL = new URL("http://servlet.example/rt.do");
      
      System.err.println("Calling servlet at address: " + servletURL);
      // The center, position, size and magnification go to the servlet as the six request
      // parameters below.
      ServletInvoker si = new ServletInvoker(servletURL);
      
      Properties p = new Properties();
      p.put("lat", centerLat);
      p.put("lon", centerLon);
      p.put("pos", position);
      p.put("width", String.valueOf(width));
      p.put("height", String.valueOf(height));
      p.put("mag", String.valueOf(mag));
   
      InputStream is = si.performGet( p);
      
      DataInputStream dis = new DataInputStream( is);

      // One byte per pixel, row by row, so a 640x480 request expects 307200 bytes.
      byte[] bbuffer = new byte[ height * width];

      int i = 0;

      // A short response stops the loop at the first failed read, and the unread tail of the
      // buffer stays 0, which draws as black.
      while (i < bbuffer.length)
      {
         try
         {
            bbuffer[ i] = dis.readByte();
            i++;
         }
         catch (Exception e)
         {
            System.err.println("exiting read loop at offset: " + i);
            e.printStackTrace();
            break;
         }
      }
      if (is != null)
      {
         is.close();
      }

      // Single-band byte raster of the requested size.
      WritableRaster r = Raster.createInterleavedRaster( DataBuffer.TYPE_BYTE, width, height, 1, null);
      
      // Fills the whole raster row by row from the byte buffer.
      r.setDataElements( 0, 0, width, height, bbuffer);

      return r;
      }
      catch (Exception e)
      {
         System.err.println( "Exception in loadImage");
         e.printStackTrace();
         // Any other failure gives a black frame of the requested size, as a request that answers
         // nothing does, so callers always have a raster for setData.
         return Raster.createInterleavedRaster( DataBuffer.TYPE_BYTE, width, height, 1, null);
      } // end catch
   }

   /**
    * Load a new real-time image centered on the selected basemap position.
    */
   public void update( int x, int y)
   {
      // A click off the 720 by 360 grid, where the panel is wider or taller than the basemap,
      // loads nothing and turns clicks back on. The log lines are written only when x changes.
      if ((x >= 720) || (y >= 360))
      {
         selectionPanel.enableClicking();
         return;
      }
      // The log lines appear only when the column differs from the last call.
      if (x != prevX)
      {
          System.err.println("new X: " + x + ", new Y: " + y);
          System.err.println("New coordinates: Lat: " + latArray[ x][ y] + ", Lon: " + lonArray[ x][ y]);
          System.err.println("Lat string: " + DF2.format( latArray[ x][ y] / 100.0f) + ", Lon string: "
             + DF2.format( lonArray[ x][ y] / 100.0f));
      }
      prevX = x;
      prevY = y;
      // Grid values are hundredths: 4552 gives a center latitude of 45.52.
      curLat = latArray[ x][ y] / 100.0f;
      curLon = lonArray[ x][ y] / 100.0f;
      
      getParent().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
      
      origImages.clear();
      enhdImages.clear();
            
      numImages = 1;
         
      // Magnification 3 is what Reload uses for zoom 1, which matches the spinner reset just
      // below.
      int defaultMag = 3;
      // Both spinners go back to their minimums, so the controls show one image at zoom 1,
      // matching this single-frame load.
      jsni.setValue(((SpinnerNumberModel)(jsni.getModel())).getMinimum());
      jszo.setValue(((SpinnerNumberModel)(jszo.getModel())).getMinimum());
      imagePanel.reset();
      imagePanel.setNumImages( 1);
      // The new single frame is at index 0.
      curImageIndex = 0;
                  
      // The request asks for the panel size, the size of the buffer it fills.
      Raster r = loadImage( imagePanelWidth, imagePanelHeight, DF2.format( latArray[ x][ y] / 100.0f), 
            DF2.format( lonArray[ x][ y] / 100.0f), "0", defaultMag);
                    
      // The buffer matches the panel size, the size of the raster that was requested.
      BufferedImage rtoi = new BufferedImage( imagePanelWidth, imagePanelHeight, BufferedImage.TYPE_BYTE_GRAY);
      rtoi.setData( r);
      origImages.add(rtoi);
      if (numEnhancements > 0)
      {
         BufferedImage rtei = new BufferedImage( imagePanelWidth, imagePanelHeight, BufferedImage.TYPE_INT_RGB);
         Graphics2D big = rtei.createGraphics();
         big.drawImage( rtoi, 0, 0, this);
         big.dispose();
         enhdImages.add( rtei);
      }
      // Shows the grayscale original of the new frame.
      imagePanel.setImage( (BufferedImage)(origImages.get( 0)), 0);
      if (inl != null)
      {
          inl.setText( (curImageIndex + 1) + " of " + numImages);
      }
      getParent().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));

      System.err.println("Re-enabling mouse events");
      // Clicking on the selection panel is turned back on once the new frame is in place.
      selectionPanel.enableClicking();
   }
    
   /**
    * Convenience class to handle navigating images.
    */
   public class NextAction extends AbstractAction
   {
      /**
       * Constructs an <code>AbstractAction</code> with the specified
       * description, <code>Icon</code> and mnemonic.
       * 
       * @param name the name (<code>Action.NAME</code>) of the action
       * @param icon the small icon (<code>Action.SMALL_ICON</code>) for the action
       * @param desc the short description (<code>Action.SHORT_DESCRIPTION</code>) of the action
       * @param mnemonic the mnemonic (<code>Action.MNEMONIC_KEY</code>) for the action
       */
      public NextAction(String name, ImageIcon icon, String desc, Integer mnemonic)
      {
          // The superclass sets the Action name and small icon; the short description and mnemonic
          // are added as Action values.
          super(name, icon);
          putValue(SHORT_DESCRIPTION, desc);
          putValue(MNEMONIC_KEY, mnemonic);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
          // Runs advanceFrame on the enclosing animation object, which stops the timer and shows
          // the next frame.
          advanceFrame();
      }
   } // end NextAction()
   
   /**
    * Convenience class to handle navigating images.
    */
   public class PrevAction extends AbstractAction
   {
      /**
       * Constructs an <code>AbstractAction</code> with the specified
       * description, <code>Icon</code> and mnemonic.
       * 
       * @param name the name (<code>Action.NAME</code>) of the action
       * @param icon the small icon (<code>Action.SMALL_ICON</code>) for the action
       * @param desc the short description (<code>Action.SHORT_DESCRIPTION</code>) of the action
       * @param mnemonic the mnemonic (<code>Action.MNEMONIC_KEY</code>) for the action
       */
      public PrevAction(String name, ImageIcon icon, String desc, Integer mnemonic)
      {
          // Same setup as NextAction: name and icon through the superclass, then the tooltip text
          // and mnemonic.
          super(name, icon);
          putValue(SHORT_DESCRIPTION, desc);
          putValue(MNEMONIC_KEY, mnemonic);
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
          // Runs previousFrame on the enclosing animation object, wrapping from the first frame to
          // the last.
          previousFrame();
      }
   } // end PrevAction()
} // end JAnimationRCO
