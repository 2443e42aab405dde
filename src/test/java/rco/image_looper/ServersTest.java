/*
 * Starts one local HttpServer for the whole class and points the JVM's HTTP proxy at it, so the
 * RCO's requests all reach a single handler. The handler records each request's path and decoded
 * parameters in requests. It answers /rt.do with grayscale bytes that frame computes from the
 * width, height and pos asked for, and any other path with "stored". Tests compare the recorded
 * requests, and the bytes held in origImages, with what they expect. requests is emptied before
 * each test, windows and timers are closed after it, and the proxy properties are cleared once the
 * class is done.
 */
package rco.image_looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static rco.image_looper.AnimationFixture.click;
import static rco.image_looper.AnimationFixture.config;
import static rco.image_looper.AnimationFixture.find;
import static rco.image_looper.AnimationFixture.images;
import static rco.image_looper.AnimationFixture.mouse;
import static rco.image_looper.AnimationFixture.onEdt;
import static rco.image_looper.AnimationFixture.solid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import rco.util.Evaluation;
import rco.util.JAnimatedImage;
import rco.util.JLatLonPanel;
import rco.util.SoseUtil;

/**
 * The parts that call the servers: realtime frames, basemap clicks, Reload, remote evaluation and
 * Save. The fixed URLs reach this test's own server through the JVM's proxy setting.
 */
public class ServersTest
{
   /**
    * Bound to port 0 so the system picks a free port, which is read back for the proxy property.
    */
   static HttpServer server;
   /** Each request as its path and parameters, e.g. {path=/reo, rco=Satellite VCR, ...}. */
   static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

   /**
    * Two realtime images: the first asks for magnification 2 at position -1, the second for
    * position 0 with no magnification; both are centred on the same point.
    */
   static final String REALTIME = "<Image FileName=\"a\"><realtime magnification=\"2\"/><center_lat>45.0</center_lat>"
      + "<center_lon>-84.0</center_lon><position>-1</position></Image>"
      + "<Image FileName=\"b\"><realtime/><center_lat>45.0</center_lat><center_lon>-84.0</center_lon><position>0</position></Image>";

   /** The grayscale bytes the imagery servlet sends, which differ by position. */
   static byte[] frame(int width, int height, int pos)
   {
      byte[] b = new byte[width * height];
      for (int i = 0; i < b.length; i++)
      {
         // The byte cast keeps the low 8 bits, so values wrap modulo 256; for example i = 1 at pos
         // -1 gives 7 - 50 = -43, stored as unsigned 213. pos shifts every byte by 50, so frames
         // at different positions differ throughout.
         b[i] = (byte)(i * 7 + pos * 50);
      }
      return b;
   }

   @BeforeClass
   public static void startServer() throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", new HttpHandler()
         {
            public void handle(HttpExchange ex) throws IOException
            {
               InputStream in = ex.getRequestBody();
               String body = "";
               // Reads the body byte by byte, one char per byte, which is enough for ASCII form
               // data.
               for (int c = in.read(); c >= 0; c = in.read())
               {
                  body += (char)c;
               }
               // GET carries its parameters in the raw query and POST in the body; either way they
               // are split on & and = and URL-decoded.
               String query = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : body;
               // A TreeMap sorts the keys, so toString gives the stable alphabetical form that the
               // tests compare whole.
               Map<String, String> r = new TreeMap<String, String>();
               r.put("path", ex.getRequestURI().getPath());
               for (String pair : query.split("&"))
               {
                  String[] kv = pair.split("=", 2);
                  r.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
               }
               requests.add(r);
               byte[] answer = "stored\n".getBytes("US-ASCII");
               if ("/rt.do".equals(r.get("path")))
               {
                  // One byte per pixel, width times height of them, e.g. 300 x 200 = 60000.
                  answer = frame(Integer.parseInt(r.get("width")), Integer.parseInt(r.get("height")), Integer.parseInt(r.get("pos")));
               }
               ex.sendResponseHeaders(200, answer.length);
               OutputStream out = ex.getResponseBody();
               out.write(answer);
               out.close();
            }
         });
      server.start();
      // HttpURLConnection reads these system properties when it connects, so plain http requests
      // to any host come here.
      System.setProperty("http.proxyHost", "localhost");
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
   }

   @AfterClass
   public static void stopServer()
   {
      // Cleared so that later test classes in the same JVM connect directly.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
   }

   @Before
   public void clear()
   {
      // Emptied before each test so that index 0 is that test's first request.
      requests.clear();
   }

   @After
   public void close() throws Exception
   {
      AnimationFixture.closeAll();
   }

   static JAnimationRCO startRealtime(String images, String extra, BufferedImage... frames) throws Exception
   {
      return (JAnimationRCO)AnimationFixture.start(860, 560, "", config("<ImageNumberLabel>true</ImageNumberLabel>", images, extra),
         frames);
   }

   static byte[] bytes(JAnimationRCO rco, int index)
   {
      // Used only on realtime frames, whose image is backed by a DataBufferByte of grayscale
      // bytes; the cast would fail on other images.
      return ((DataBufferByte)((BufferedImage)rco.origImages.get(index)).getRaster().getDataBuffer()).getData();
   }

   @Test
   public void realtimeFramesHoldTheServletBytes() throws Exception
   {
      JAnimationRCO rco = startRealtime(REALTIME, "<enhancement><name>Red to green</name><range>0-255,0-255,255-0,0-0</range></enhancement>");
      // Start issues one /rt.do request per realtime image, in document order, with the 300 x 200
      // panel size as width and height.
      assertEquals(2, requests.size());
      assertEquals("{height=200, lat=45.0, lon=-84.0, mag=2, path=/rt.do, pos=-1, width=300}", requests.get(0).toString());
      assertEquals("0", requests.get(1).get("pos"));
      // Each frame holds exactly the bytes the server returned for its pos.
      assertArrayEquals(frame(300, 200, -1), bytes(rco, 0));
      assertArrayEquals(frame(300, 200, 0), bytes(rco, 1));

      // the enhancement colours the grayscale frames: grey v becomes red v, green 255 - v, blue 0
      final JComboBox box = (JComboBox)find(rco, JComboBox.class);
      onEdt(new Runnable()
         {
            public void run()
            {
               box.setSelectedIndex(1);
            }
         });
      // Byte 301 is pixel (1, 1) in a 300-wide row-major frame: 1 * 300 + 1.
      int v = bytes(rco, 0)[301] & 0xff;
      assertEquals((v << 16) | ((255 - v) << 8), AnimationFixture.paint(rco.imagePanel).getRGB(1, 1) & 0xffffff);
      onEdt(new Runnable()
         {
            public void run()
            {
               box.setSelectedIndex(0);
            }
         });
      // v * 0x10101 repeats v in red, green and blue, the plain grey.
      assertEquals(v * 0x10101, AnimationFixture.paint(rco.imagePanel).getRGB(1, 1) & 0xffffff);

      // a frame that can't be asked for, here one with no position, is black
      rco = startRealtime(REALTIME.replace("<position>0</position>", ""), "");
      assertEquals(2, rco.origImages.size());
      // The black frame is 60000 zero bytes, matching the panel size.
      assertArrayEquals(new byte[300 * 200], bytes(rco, 1));
   }

   @Test
   public void basemapClickLoadsAFrameCentredOnTheCell() throws Exception
   {
      final JAnimationRCO rco = startRealtime(REALTIME, "");
      requests.clear();
      mouse(find(rco, JLatLonPanel.class), MouseEvent.MOUSE_CLICKED, 360, 100);
      // The click sends magnification 3 with position 0 for the clicked cell, whatever the loop's
      // own magnification was.
      assertEquals("{height=200, lat=39.75, lon=0.25, mag=3, path=/rt.do, pos=0, width=300}", requests.get(0).toString());
      // The loaded frame replaces the whole loop, so the label reads "1 of 1".
      assertEquals("1 of 1", rco.inl.getText());
      assertArrayEquals(frame(300, 200, 0), bytes(rco, 0));
      BufferedImage shown = AnimationFixture.paint(rco.imagePanel);
      BufferedImage expected = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
      expected.createGraphics().drawImage((BufferedImage)rco.origImages.get(0), 0, 0, null);
      // Matching at the far corner (299, 199) and near the origin shows the frame is drawn
      // unscaled at the origin, filling the panel.
      assertEquals(expected.getRGB(299, 199), shown.getRGB(299, 199));
      assertEquals(expected.getRGB(5, 0), shown.getRGB(5, 0));

      // a click right of the grid loads nothing, and the next click on it still loads a frame
      requests.clear();
      mouse(find(rco, JLatLonPanel.class), MouseEvent.MOUSE_CLICKED, 740, 100);
      assertEquals(0, requests.size());
      mouse(find(rco, JLatLonPanel.class), MouseEvent.MOUSE_CLICKED, 360, 120);
      // Only the request count is checked here; the earlier click left the grid working.
      assertEquals(1, requests.size());

      // the grid is there too when a file frame comes first
      JAnimationRCO mixed = startRealtime(images(1) + REALTIME, "", solid(100, 80, Color.gray));
      requests.clear();
      mouse(find(mixed, JLatLonPanel.class), MouseEvent.MOUSE_CLICKED, 360, 100);
      // The click gives the same latitude as in the all-realtime loop.
      assertEquals("39.75", requests.get(0).get("lat"));
   }

   @Test
   public void reloadFetchesTheChosenNumberOfFramesAtTheChosenZoom() throws Exception
   {
      final JAnimationRCO rco = startRealtime(REALTIME, "");
      requests.clear();
      JButton reload = null;
      // Reload is taken as a JButton among the spinner's siblings; the loop keeps the last one
      // found.
      for (Component c : rco.jsni.getParent().getComponents())
      {
         if (c instanceof JButton)
         {
            reload = (JButton)c;
         }
      }
      onEdt(new Runnable()
         {
            public void run()
            {
               rco.jsni.setValue(3);
               // jsni is set to 3 and jszo to 2, which the test's name reads as frame count and
               // zoom.
               rco.jszo.setValue(2);
            }
         });
      click(reload);
      assertEquals(3, requests.size());
      for (int i = 0; i < 3; i++)
      {
         // The three requests ask for positions -2, -1 and 0 in that order, each at magnification
         // 2 and the loop's centre.
         assertEquals(String.valueOf(i - 2), requests.get(i).get("pos"));
         assertEquals("2", requests.get(i).get("mag"));
         assertEquals("45.0", requests.get(i).get("lat"));
      }
      assertEquals("1 of 3", rco.inl.getText());
      // Index 1 holds the bytes for pos -1, so frames are stored in request order, oldest position
      // first.
      assertArrayEquals(frame(300, 200, -1), bytes(rco, 1));
   }

   @Test
   public void evaluationReportsNamedControlsOnly() throws Exception
   {
      // evaluation=true turns on reporting and instancename is sent as the name parameter.
      JAnimationRCO rco = (JAnimationRCO)AnimationFixture.start(860, 560, "evaluation=true;instancename=Quiz 1",
         config("<Next>true</Next>", images(2), "<enhancement><name>Warm</name><range>0-255,0-255,0-255,0-0</range></enhancement>"),
         solid(100, 80, Color.gray), solid(100, 80, Color.gray));
      click(rco.forward);
      assertEquals(1, requests.size());
      // A click sends one /reo request naming the RCO, the component and the instance, with the
      // value "clicked".
      assertEquals("{component=Next button, name=Quiz 1, path=/reo, rco=Satellite VCR, value=clicked}", requests.get(0).toString());
      final JComboBox box = (JComboBox)find(rco, JComboBox.class);
      onEdt(new Runnable()
         {
            public void run()
            {
               box.setSelectedIndex(1);
            }
         });
      // Changing the enhancement sends no report, so the count stays at 1.
      assertEquals(1, requests.size());

      // a named check box reports whether it is checked
      JPanel panel = new JPanel();
      JCheckBox grid = new JCheckBox("Grid");
      grid.setName(SoseUtil.setREOComponentName(JAnimationRCO.RCO_NAME, "Grid box"));
      panel.add(grid);
      // The reports that follow show that Evaluation, built on the panel, reports the named check
      // box.
      new Evaluation(panel);
      requests.clear();
      click(grid);
      click(grid);
      assertEquals("checked", requests.get(0).get("value"));
      assertEquals("unchecked", requests.get(1).get("value"));
   }

   /** Clicks Save and answers its dialog with this name, or cancels it for null. */
   static void save(final JAnimationRCO rco, final String name) throws Exception
   {
      // invokeLater, so that this thread stays free to find and answer the dialog while the click
      // is still running on the event thread.
      SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               rco.saveButton.doClick();
            }
         });
      JOptionPane pane = null;
      long end = System.currentTimeMillis() + 5000;
      // Polls every 50 ms for up to five seconds for a showing JDialog that holds a JOptionPane.
      while (pane == null && System.currentTimeMillis() < end)
      {
         Thread.sleep(50);
         for (Window w : Window.getWindows())
         {
            if (w instanceof JDialog && w.isShowing())
            {
               pane = (JOptionPane)find((JDialog)w, JOptionPane.class);
            }
         }
      }
      assertNotNull("no name dialog", pane);
      final JOptionPane dialog = pane;
      onEdt(new Runnable()
         {
            public void run()
            {
               if (name != null)
               {
                  // The input value is set before the value, because setting the value closes the
                  // dialog and the name must already be there when it is read.
                  dialog.setInputValue(name);
               }
               dialog.setValue(name != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
            }
         });
      // waits for the click to finish
      onEdt(new Runnable()
         {
            public void run()
            {
            }
         });
   }

   @Test
   public void saveLogsTheSpeedMarkersUnderTheGivenName() throws Exception
   {
      final JAnimationRCO rco = (JAnimationRCO)AnimationFixture.start(860, 560, "",
         config("<Next>true</Next><Save>true</Save><Tracking>speed</Tracking>", images(2), ""),
         solid(100, 80, Color.gray), solid(100, 80, Color.gray));
      // Marks one point at (20, 50) on frame one and a second at (120, 50) on frame two.
      click(rco.speedButton);
      mouse(rco.imagePanel, MouseEvent.MOUSE_CLICKED, 20, 50);
      click(rco.forward);
      mouse(rco.imagePanel, MouseEvent.MOUSE_CLICKED, 120, 50);
      save(rco, null);
      // Cancelling sends nothing and leaves the RCO on frame two.
      assertEquals(0, requests.size());
      assertEquals(1, rco.curImageIndex);

      save(rco, "Ada");
      // One /venus request per marker, each carrying the given name.
      assertEquals(2, requests.size());
      assertEquals("/venus", requests.get(0).get("path"));
      assertEquals("Ada", requests.get(0).get("username"));
      assertEquals("20.0", requests.get(0).get("x"));
      assertEquals("Ada", requests.get(1).get("username"));
      assertEquals("120.0", requests.get(1).get("x"));
      // The second marker's x bearing is 20 - 120 = -100; the speed units join the distance and
      // time units as "km/hour".
      assertEquals("-100.0", requests.get(1).get("xbearing"));
      assertEquals("km/hour", requests.get(1).get("speedunits"));
      assertEquals(1, rco.curImageIndex);

      // a marked image whose time was never set is logged without one
      JAnimatedImage untimed = new JAnimatedImage(null, 1, 1.0F, 1.0F, "hour", "km", false);
      untimed.enableTracking();
      mouse(untimed, MouseEvent.MOUSE_CLICKED, 5, 5);
      requests.clear();
      // logData returns 0 on success; a lone marker is logged with speed and bearings of 0.0 and
      // no time key.
      assertEquals(0, untimed.logData("Ada"));
      assertEquals("{path=/venus, speed=0.0, speedunits=km/hour, username=Ada, x=5.0, xbearing=0.0, y=5.0, ybearing=0.0}",
         requests.get(0).toString());

      // with the logger unreachable, logging fails
      System.setProperty("http.proxyPort", "1");
      try
      {
         assertEquals(-1, untimed.logData("Ada"));
      }
      finally
      {
         System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
      }
   }
}
