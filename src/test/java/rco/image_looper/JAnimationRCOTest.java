/*
 * Builds a JAnimationRCO through AnimationFixture from three grey frames and a data file whose
 * Control element changes from test to test. Each test then checks what the user would see, either
 * by painting the image panel and reading one pixel or by reading the timer, frame index and
 * number label. Clicks and mouse events go through the fixture on the event thread, so each
 * assertion sees the state after the handler has returned. close runs after every test, so no
 * window or looping timer carries over into the next one.
 */
package rco.image_looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rco.image_looper.AnimationFixture.click;
import static rco.image_looper.AnimationFixture.config;
import static rco.image_looper.AnimationFixture.find;
import static rco.image_looper.AnimationFixture.images;
import static rco.image_looper.AnimationFixture.mouse;
import static rco.image_looper.AnimationFixture.onEdt;
import static rco.image_looper.AnimationFixture.paint;
import static rco.image_looper.AnimationFixture.solid;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/**
 * The animation controls, each through the applet as AnimationViewer makes it.
 */
public class JAnimationRCOTest
{
   /**
    * Turns on the four stepping buttons and the "n of m" label, which most tests read to find the
    * current frame.
    */
   static final String STEPPING = "<First>true</First><Previous>true</Previous><Next>true</Next><Last>true</Last>"
      + "<ImageNumberLabel>true</ImageNumberLabel>";

   /** Three 100 x 80 frames of grey 40, 80 and 120. */
   static BufferedImage[] frames()
   {
      BufferedImage[] frames = new BufferedImage[3];
      for (int i = 0; i < 3; i++)
      {
         // Grey levels 40, 80 and 120 are 0x28, 0x50 and 0x78, so the pixel values 0x282828,
         // 0x505050 and 0x787878 checked below identify frames one, two and three.
         frames[i] = solid(100, 80, new Color(40 * (i + 1), 40 * (i + 1), 40 * (i + 1)));
      }
      return frames;
   }

   static JAnimationRCO start(String controls, String extra) throws Exception
   {
      // An 860 x 560 applet leaves room for the 300 x 200 image panel set by config; the error
      // test shrinks it to get the size messages.
      return (JAnimationRCO)AnimationFixture.start(860, 560, "", config(controls, images(3), extra), frames());
   }

   static int shown(JAnimationRCO rco) throws Exception
   {
      // Masking with 0xffffff drops the alpha byte that getRGB returns, leaving a plain 0xRRGGBB
      // value to compare with the grey constants.
      return paint(rco.imagePanel).getRGB(1, 1) & 0xffffff;
   }

   @After
   public void close() throws Exception
   {
      // closeAll also stops each RCO's timer, which disposing the window alone would leave
      // running.
      AnimationFixture.closeAll();
   }

   @Test
   public void startLoadsTheFramesAndShowsTheFirst() throws Exception
   {
      JAnimationRCO rco = start(STEPPING, "");
      assertEquals(3, rco.origImages.size());
      assertEquals("1 of 3", rco.inl.getText());
      assertEquals(0x282828, shown(rco));
      assertTrue(rco.imagePanel.isShowing());
   }

   @Test
   public void loopingRunsTheTimerAndStopStartTogglesIt() throws Exception
   {
      JAnimationRCO rco = start("<LoopingInitiallyOn/><StopStartControl>true</StopStartControl>", "");
      assertTrue(rco.timer.isRunning());
      // Polls every 50 ms for up to five seconds until the timer has left frame 0; the check for
      // exactly 1 expects the poll to see the first step before a second one.
      long end = System.currentTimeMillis() + 5000;
      while (rco.curImageIndex == 0 && System.currentTimeMillis() < end)
      {
         Thread.sleep(50);
      }
      assertEquals(1, rco.curImageIndex);
      click(rco.stopStartButton);
      // Stopping also clears the button's selected state, so the button shows whether looping is
      // on.
      assertFalse(rco.timer.isRunning());
      assertFalse(rco.stopStartButton.isSelected());
      click(rco.stopStartButton);
      assertTrue(rco.timer.isRunning());
   }

   @Test
   public void steppingWrapsAndLabelsTheFrame() throws Exception
   {
      JAnimationRCO rco = start(STEPPING, "");
      // Back from the first frame wraps round to the last: label "3 of 3" and grey 120.
      click(rco.back);
      assertEquals("3 of 3", rco.inl.getText());
      assertEquals(0x787878, shown(rco));
      // Forward from the last frame wraps round to the first.
      click(rco.forward);
      assertEquals("1 of 3", rco.inl.getText());
      click(rco.forward);
      assertEquals("2 of 3", rco.inl.getText());
      assertEquals(0x505050, shown(rco));
      click(rco.last);
      // The index is zero-based, so the third frame is 2 while the label counts from 1.
      assertEquals(2, rco.curImageIndex);
      click(rco.first);
      assertEquals("1 of 3", rco.inl.getText());
      assertEquals(0x282828, shown(rco));
      assertEquals(KeyEvent.VK_A, rco.forward.getMnemonic());
      assertEquals(KeyEvent.VK_B, rco.back.getMnemonic());
   }

   @Test
   public void sliderSetsTheFrameRate() throws Exception
   {
      final JAnimationRCO rco = start("<AnimationRateControl/>", "");
      // The delay is 1000 divided by the slider value, so the slider counts frames a second: at 4
      // that gives 250 ms.
      assertEquals(rco.timer.getDelay(), 1000 / rco.slider.getValue());
      onEdt(new Runnable()
         {
            public void run()
            {
               rco.slider.setValue(4);
            }
         });
      assertEquals(250, rco.timer.getDelay());
   }

   @Test
   public void enhancementRecoloursTheShownFrame() throws Exception
   {
      JAnimationRCO rco = start(STEPPING, "<enhancement><name>Red to green</name><range>0-255,0-255,255-0,0-0</range></enhancement>");
      // find returns the first combo box in the tree; index 1 is the first enhancement in the data
      // file.
      final JComboBox box = (JComboBox)find(rco, JComboBox.class);
      onEdt(new Runnable()
         {
            public void run()
            {
               box.setSelectedIndex(1);
            }
         });
      // grey 40 becomes red 40, green 255 - 40, blue 0
      assertEquals(0x28d700, shown(rco));
      click(rco.forward);
      // Frame two, grey 80, gives red 0x50, green 255 - 80 = 175 = 0xaf and blue 0.
      assertEquals(0x50af00, shown(rco));
      onEdt(new Runnable()
         {
            public void run()
            {
               box.setSelectedIndex(0);
            }
         });
      // Index 0 shows the frame unenhanced again, and stepping while enhanced kept frame two.
      assertEquals(0x505050, shown(rco));
   }

   @Test
   public void answerShowsTheAnswerImageAndStops() throws Exception
   {
      JAnimationRCO rco = start("<LoopingInitiallyOn/><Answer FileName=\"answer.png\"><Label>Show answer</Label></Answer>", "");
      // The fixture writes answer.png as solid magenta at the first frame's size, so 0xff00ff
      // proves the answer image is shown and not a frame.
      click(rco.answerButton);
      assertFalse(rco.timer.isRunning());
      assertEquals(0xff00ff, shown(rco));
   }

   @Test
   public void traceDrawsADragAndEraseClearsIt() throws Exception
   {
      JAnimationRCO rco = start("<Trace>true</Trace>", "");
      click(rco.traceButton);
      // A press, two drags and a release draw a horizontal stroke from x 20 to 60, so the point
      // (40, 20) lies on it.
      mouse(rco.imagePanel, MouseEvent.MOUSE_PRESSED, 20, 20);
      mouse(rco.imagePanel, MouseEvent.MOUSE_DRAGGED, 20, 20);
      mouse(rco.imagePanel, MouseEvent.MOUSE_DRAGGED, 60, 20);
      mouse(rco.imagePanel, MouseEvent.MOUSE_RELEASED, 60, 20);
      assertEquals(Color.orange.getRGB() & 0xffffff, paint(rco.imagePanel).getRGB(40, 20) & 0xffffff);
      click(rco.eraseButton);
      // After erasing, the same point shows frame one's grey again.
      assertEquals(0x282828, paint(rco.imagePanel).getRGB(40, 20) & 0xffffff);
   }

   @Test
   public void distanceSegmentIsLabelledInDistanceUnits() throws Exception
   {
      JAnimationRCO rco = start("<Tracking>distance</Tracking>", "");
      click(rco.distanceButton);
      mouse(rco.imagePanel, MouseEvent.MOUSE_CLICKED, 20, 50);
      mouse(rco.imagePanel, MouseEvent.MOUSE_CLICKED, 120, 50);
      BufferedImage bi = paint(rco.imagePanel);
      // 100 pixels at 0.5 km a pixel; the label's black box starts 8 pixels right of and below
      // the second vertex, 4 pixels wider than its text
      Graphics2D g = bi.createGraphics();
      // The text is measured with this image's own font render context, so it matches what paint
      // drew; 100 pixels times 0.5 km is shown with two decimals.
      int expected = (int)rco.imagePanel.getFont().getStringBounds("50.00 km", g.getFontRenderContext()).getWidth() + 4;
      g.dispose();
      int width = 0;
      // Counts the black pixels along row 58 from x 128, which is the second click at (120, 50)
      // moved 8 pixels right and down.
      while ((bi.getRGB(128 + width, 58) & 0xffffff) == 0)
      {
         width++;
      }
      assertEquals(expected, width);
   }

   @Test
   public void errorPathsShowARedLabel() throws Exception
   {
      Container c = AnimationFixture.start(860, 560, "", config(STEPPING, images(2), ""), solid(100, 80, Color.gray),
         solid(120, 80, Color.gray));
      // When construction fails, the content pane is a panel holding a red HTML JLabel; here the
      // second frame is 120 wide and the first 100.
      assertTrue(((JLabel)find(c, JLabel.class)).getText().contains("<font size=+2 color=red>RCO cannot initialize: <br> source images differ in size"));

      c = AnimationFixture.start(120, 560, "", config(STEPPING, images(3), ""), frames());
      // A 120-pixel-wide applet cannot hold the controls and the 300-pixel panel.
      assertTrue(((JLabel)find(c, JLabel.class)).getText().contains("applet width not great enough"));

      c = AnimationFixture.start(860, 220, "", config(STEPPING, images(3), ""), frames());
      assertTrue(((JLabel)find(c, JLabel.class)).getText().contains("applet height not great enough"));

      c = AnimationFixture.start(860, 560, "", config(STEPPING, images(1), ""), solid(400, 80, Color.gray));
      // A 400-pixel frame in the 300-pixel panel exceeds it by 400 - 300 = 100.
      assertTrue(((JLabel)find(c, JLabel.class)).getText().contains("images too big for display panel. Size exceeded by 100 pixels in width"));
   }
}
