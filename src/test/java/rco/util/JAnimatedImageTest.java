package rco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rco.image_looper.AnimationFixture.click;
import static rco.image_looper.AnimationFixture.config;
import static rco.image_looper.AnimationFixture.find;
import static rco.image_looper.AnimationFixture.images;
import static rco.image_looper.AnimationFixture.mouse;
import static rco.image_looper.AnimationFixture.named;
import static rco.image_looper.AnimationFixture.onEdt;
import static rco.image_looper.AnimationFixture.paint;
import static rco.image_looper.AnimationFixture.solid;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import rco.image_looper.AnimationFixture;

/**
 * JAnimatedImage's overlays: audio markers, hot spots, time stamps and speed tracking.
 */
public class JAnimatedImageTest
{
	static JAnimatedImage panel(int numImages)
	{
		JAnimatedImage p = new JAnimatedImage(solid(100, 100, Color.white), numImages, 1.0F, 1.0F, "hour", "km", false);
		p.setSize(100, 100);
		return p;
	}

	static boolean red(int rgb)
	{
		return (rgb & 0xffffff) == 0xff0000;
	}

	@After
	public void close() throws Exception
	{
		AnimationFixture.closeAll();
	}

	@Test
	public void circleMarkerIsDrawnAndClearMarkerIsDropped() throws Exception
	{
		JAnimatedImage p = panel(1);
		p.setAudioMarker(new AudioGraphicEvent(2, 50, 50, 20, 0));
		BufferedImage bi = paint(p);
		assertTrue(red(bi.getRGB(60, 50)));
		assertTrue(red(bi.getRGB(50, 40)));
		assertEquals(0xffffff, bi.getRGB(50, 50) & 0xffffff);

		p.setAudioMarker(new AudioGraphicEvent(3, 50, 50, 20, 20));
		bi = paint(p);
		assertEquals(0xffffff, bi.getRGB(60, 50) & 0xffffff);
		assertNull(p.audioMarker);
	}

	@Test
	public void hotSpotIsActiveOnlyWhileTheCursorIsInside() throws Exception
	{
		final JAnimatedImage p = panel(1);
		final JFrame frame = new JFrame();
		onEdt(new Runnable()
			{
				public void run()
				{
					frame.getContentPane().add(p);
					frame.pack();
					frame.setVisible(true);
				}
			});
		p.addHotSpot(new Rectangle(10, 10, 20, 20), "Eye of the storm");
		mouse(p, MouseEvent.MOUSE_MOVED, 15, 15);
		assertEquals(Boolean.TRUE, p.hotBoxActive.get(0));
		mouse(p, MouseEvent.MOUSE_MOVED, 80, 80);
		assertEquals(Boolean.FALSE, p.hotBoxActive.get(0));
		frame.dispose();
	}

	@Test
	public void annotationPaintsTheFrameTime() throws Exception
	{
		JAnimatedImage p = panel(1);
		p.setImageTime(0, 1780311600000L);
		assertEquals(0xffffff, paint(p).getRGB(10, 92) & 0xffffff);
		p.enableAnnotation();
		BufferedImage bi = paint(p);
		// the black box sits 10 pixels in from the left and 6 up from the bottom, with yellow text
		assertEquals(0, bi.getRGB(10, 92) & 0xffffff);
		boolean yellow = false;
		for (int x = 12; x < 100; x++)
		{
			for (int y = 70; y < 94; y++)
			{
				yellow |= (bi.getRGB(x, y) & 0xffffff) == 0xffff00;
			}
		}
		assertTrue(yellow);

		// an image whose time was never set is shown without a time stamp
		p = panel(2);
		p.setImageTime(0, 1780311600000L);
		p.setImage(solid(100, 100, Color.white), 1);
		p.enableAnnotation();
		assertEquals(0xffffff, paint(p).getRGB(10, 92) & 0xffffff);
	}

	@Test
	public void speedTrackingUsesResolutionAndTheFrameTimes() throws Exception
	{
		// frames at 11:00, 12:00 and 13:00, 0.5 km a pixel
		Container rco = AnimationFixture.start(860, 560, "",
			config("<Previous>true</Previous><Next>true</Next><Tracking>speed</Tracking>", images(3), ""),
			solid(100, 80, Color.gray), solid(100, 80, Color.gray), solid(100, 80, Color.gray));
		JAnimatedImage p = (JAnimatedImage)find(rco, JAnimatedImage.class);
		click((JButton)named(rco, "Speed tracking button"));
		mouse(p, MouseEvent.MOUSE_CLICKED, 20, 50);
		click((JButton)named(rco, "Next button"));
		click((JButton)named(rco, "Next button"));
		mouse(p, MouseEvent.MOUSE_CLICKED, 120, 50);
		paint(p);
		// 100 pixels at 0.5 km a pixel in the two hours since the last marked frame
		assertEquals(25.0F, p.speedArray[2], 0.001F);
		assertEquals(new Point(-100, 0), p.bearingMarkers[2]);

		click((JButton)named(rco, "Previous button"));
		mouse(p, MouseEvent.MOUSE_CLICKED, 120, 50);
		paint(p);
		// 100 pixels at 0.5 km a pixel in one hour
		assertEquals(50.0F, p.speedArray[1], 0.001F);
		assertEquals(new Point(-100, 0), p.bearingMarkers[1]);
		// the same in kilometres a day
		p.setTimeUnits("day");
		paint(p);
		assertEquals(1200.0F, p.speedArray[1], 0.001F);
	}
}
