package rco.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.JPanel;

/** JPanel which displays image as background and provides drawing overlay.
 *
 * Can be used to animate a series of images in conjunction with a GUI timer.
 *
 */
public class JAnimatedImage extends JPanel implements MouseListener, MouseMotionListener
{
	// image which is background for this panel
	BufferedImage bi = null;
	// current cursor coordinates
	int curX = 0;
	int curY = 0;
	// temporary track coordinates
	int oldX = 0;
	int oldY = 0;
	// list of all drawn paths that makeup overlay
	ArrayList gpList = new ArrayList();
	// list of rectangles representing active areas on panel
	ArrayList hotBoxLoc = new ArrayList();
	ArrayList hotBoxTxt = new ArrayList();
	ArrayList hotBoxActive = new ArrayList();
	// current general path in progress
	GeneralPath gp = null;
	// path holding distance tracking vertices
	GeneralPath distanceTrackGP = new GeneralPath();
	// path holding speed tracking vertices
	GeneralPath speedTrackGP = new GeneralPath();
	// flag indicating whether or not graphic overlay is enabled
	boolean drawingEnabled = false;
	// flag indicating whether or not mouse feature tracking is enabled
	boolean trackingEnabled = false;
	// index of current overlay image within list of images
	int curImageIndex = 0;
	// list of distance marker coordinates
	ArrayList distanceMarkers = new ArrayList();
	// array of speed marker coordinates
	Point2D[] speedMarkers = null;
	// array of speed values
	float[] speedArray = null;
	Point2D[] bearingMarkers = null;
	// current audio annotation
	AudioGraphicEvent audioMarker = null;
	// array of image times
	long[] imageTimes = null;
	// array of image time text strings
	String[] imageTimeStrings = null;
	int distanceCurrentSegment = 0;
	// speed of current user within current image time delta
	float speedCurrentSegment = 0;
	// conversion value for unit of measure per pixels in image
	float resolution = -1.0F;
	// time delta between consecutive images
	float timeDelta = 1.0F;
	// location of last marker on panel
	Point2D prevSpeedMarker = null;
	// flag indicating whether or not to show distance (vs. speed)
	boolean showDistance = false;
	// string representing time units for speed calculations
	String timeUnits = "unknown";
	// string representing distance units for speed calculations
	String distanceUnits = "unknown";
	/**
	 * This formatter is shared by every instance, and each constructor resets it to exactly two
	 * fraction digits.
	 */
	static final NumberFormat nf = NumberFormat.getInstance();
	// # of milliseconds in year, day and hour
	long YEAR_IN_MILLISECONDS = 365L * 24 * 60 * 60 * 1000;
	long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	long HOUR_IN_MILLISECONDS = 60 * 60 * 1000;
	// divisor applied to time deltas to achieve specified time units
	long timeDivisor = HOUR_IN_MILLISECONDS;
	// flag indicating whether or not image time stamp should be drawn
	private boolean annotationEnabled = false;
	// dimensions of buffered image
	private int bufImageWidth = -1;
	private int bufImageHeight = -1;

	/**
	 * Image panel constructor.
	 * 
	 * @param backgroundImage
	 * image to display on panel (may be null)
	 * @param numImages
	 * number of images being animated
	 * @param resolution
	 * unit of measure per pixels in image, for example
	 * 5 miles per 110 pixels
	 * @param timeDelta
	 * time between consecutive image updates within animation
	 * @param timeUnits
	 * string describe the temporal units associated with the
	 * timeDelta argument, for example "day" or "hour" or "year"
	 * @param distanceUnits
	 * string describing the measurement units associated with the 
	 * resolution argument, for example "miles" or "kilometers"
	 * @param showDistance
	 * flag indicating whether or not distance traveled should be
	 * displayed for each image or the running average speed
	 */ 
	public JAnimatedImage(BufferedImage backgroundImage, int numImages, float resolution, float timeDelta, String timeUnits, String distanceUnits, boolean showDistance)
	{
		this.resolution = resolution;
		this.timeDelta = timeDelta;
		this.showDistance = showDistance;
		this.timeUnits = timeUnits;
		// Any value other than "day" or "year" keeps the default hour divisor, including "hour" or
		// misspellings. A null timeUnits throws here.
		if(timeUnits.equals("day")) timeDivisor = DAY_IN_MILLISECONDS;
		if(timeUnits.equals("year")) timeDivisor = YEAR_IN_MILLISECONDS;
		this.distanceUnits = distanceUnits;

		setBackground(Color.white);

		// initialize image
		if(backgroundImage != null) bi = backgroundImage;

		// All per-image arrays share the length numImages and are indexed by curImageIndex.
		// setImage does not check the index against this length.
		speedMarkers = new Point2D[numImages];
		bearingMarkers = new Point2D[numImages];
		speedArray = new float[numImages];
		imageTimes = new long[numImages];
		imageTimeStrings = new String[numImages];

		setOpaque(true);
		addMouseMotionListener(this);
		addMouseListener(this);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
	}
	/**
	 * The three hot-spot lists are parallel and stay index-aligned only because entries are added
	 * together here and cleared together in reset().
	 */
	public void addHotSpot(Rectangle r, String s)
	{
		if((r != null) && (s != null))
		{
			hotBoxLoc.add(r);
			hotBoxTxt.add(s);
			hotBoxActive.add(Boolean.FALSE);
		}
	}
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g.create();
		// draw the background image
		if(bi != null) g2d.drawImage(bi, null, this);
		// draw tracks
		if(drawingEnabled)
		{
			g2d.setColor(Color.orange);
			g2d.setStroke(new BasicStroke(3.0F));
			for(int i=0; i<gpList.size(); i++)
			{
				g2d.draw((GeneralPath)gpList.get(i));
			}
		}
		if(trackingEnabled)
		{
			g2d.setColor(Color.red);
			g2d.setStroke(new BasicStroke(2.0F));
			g2d.draw(distanceTrackGP);
			g2d.draw(speedTrackGP);
			updateTrackMarkers(g2d);
		}
		// An image whose time was never set has no time stamp to draw.
		if(annotationEnabled && (imageTimeStrings[curImageIndex] != null))
		{
			// draw overlay of image time stamp
			Rectangle2D r2d = g2d.getFont().getStringBounds(imageTimeStrings[curImageIndex], 
					g2d.getFontRenderContext());
			int xLoc = 10;
			// The box is placed 10 px from the left and bottom edges. The text baseline is set one
			// text height below yLoc plus 2 px padding.
			int yLoc = getHeight() - (int) r2d.getHeight() - 10;
			g2d.setColor(Color.black);
			// box to hold text
			g2d.fillRect(xLoc, yLoc, 
					(int) r2d.getWidth() + 4, 
					(int) r2d.getHeight() + 4);
			g2d.setColor(Color.yellow);
			// draw string
			g2d.drawString(imageTimeStrings[curImageIndex],
					xLoc + 2, 
					yLoc + 2 + (int) r2d.getHeight());
		}
		updateAudioMarker(g2d);
		g2d.dispose();
	}
	public void enableAnnotation()
	{
		annotationEnabled = true;
	}
	public void disableAnnotation()
	{
		annotationEnabled = false;
	}
	public void enableDrawing()
	{
		drawingEnabled = true;
	}
	public void disableDrawing()
	{
		drawingEnabled = false;
	}
	public void enableTracking()
	{
		trackingEnabled = true;
	}
	public void disableTracking()
	{
		trackingEnabled = false;
	}
	public void mouseClicked(MouseEvent me)
	{
		if(drawingEnabled)
		{
			oldX = 0;
			oldY = 0;
			gp = null;
		} // end of drawing
		if(trackingEnabled)
		{

			// In distance mode each click appends a new vertex. In speed mode a click replaces the
			// single marker for the current image.
			if(showDistance)
			{
				distanceMarkers.add(new Point2D.Float(me.getX(), me.getY()));
			}
			else
			{
				speedMarkers[curImageIndex] = new Point2D.Float(me.getX(), me.getY());
				updateBearingMarkers();
			}
			updateFeatureData();
			repaint();
		} // end of tracking
	} // end of method
	private void updateBearingMarkers()
	{
		Point2D pPrv = null;
		Point2D pCur = null;
		for(int i=0; i<speedMarkers.length; i++)
		{
			pCur = speedMarkers[i];
			if(pCur != null)
			{
				// update bearing marker
				if(pPrv != null)
				{
					// The bearing points from the current marker back toward the previous one
					// (previous minus current), truncated to whole pixels. The first marked image
					// never receives a bearing.
					Point2D bearing = new Point(
							(int) (pPrv.getX() - pCur.getX()), 
							(int) (pPrv.getY() - pCur.getY()));
					// set bearing array value at current index
					bearingMarkers[i] = bearing;
					System.err.println("new bearing: " + bearing);
				}
			}
			// Null entries are skipped, so each bearing pairs a marker with the nearest earlier
			// non-null marker.
			if(pCur != null) pPrv = pCur;
		} // end of for loop
	}
	public boolean hasSpeedTrackingData()
	{
		if(speedMarkers != null)
		{
			// This is true whenever there are two or more slots, even if no marker has been placed
			// yet.
			if(speedMarkers.length >= 2) return true;
			else return false;
		}
		else return false;
	}
	public void mouseDragged(MouseEvent me)
	{
		if(drawingEnabled)
		{
			updateShape(me);
		} // end of drawing
	} // end of method
	public void mouseEntered(MouseEvent me)
	{
	} // end of method
	public void mouseExited(MouseEvent me)
	{
	} // end of method
	public void mouseMoved(MouseEvent me)
	{
		// handle hot box popups
		if(hotBoxLoc.isEmpty() == false) // were any hot boxes defined?
		{
			for(int i=0; i<hotBoxLoc.size(); i++)
			{
				Rectangle r = (Rectangle)hotBoxLoc.get(i);
				Boolean b = (Boolean)hotBoxActive.get(i);
				if(r.contains(me.getX(), me.getY()))
				{
					if(!b)
					{
						// The popup is painted directly on screen and is not part of
						// paintComponent. Any repaint erases it while hotBoxActive still reads
						// TRUE, so it is not redrawn until the cursor leaves and re-enters the
						// box.
						Graphics2D g2d = (Graphics2D)getGraphics();
						String s = (String)hotBoxTxt.get(i);
						Rectangle2D r2d = g2d.getFont().getStringBounds(s, 
								g2d.getFontRenderContext());
						g2d.setColor(Color.black);
						g2d.fillRect((int) r.getX() + (int) r.getWidth(), (int) r.getY() + (int) r.getHeight(), 
								(int) r2d.getWidth() + 4, (int) r2d.getHeight() + 4);
						g2d.setColor(Color.yellow);
						g2d.drawString(s, 
								(int) r.getX() + (int) r.getWidth() + 2, 
								(int) r.getY() + (int) r.getHeight() + (int) r2d.getHeight() - 2);
						g2d.dispose();
						hotBoxActive.set(i, Boolean.TRUE);
					}
				}
				else
				{
					// Leaving a box clears its flag and repaints to erase the popup drawn outside
					// the normal paint cycle.
					if(b)
					{
						hotBoxActive.set(i, Boolean.FALSE);
						this.repaint();
					}
				}
			}
		}
	} // end of method
	public void mousePressed(MouseEvent me)
	{
		oldX = 0;
		oldY = 0;
		gp = null;
	} // end of method
	public void mouseReleased(MouseEvent me)
	{
		if(drawingEnabled)
		{
			updateShape(me);
			oldX = 0;
			oldY = 0;
			gp = null;
		} // end of drawing
	} // end of method
	public void reset()
	{
		oldX = 0;
		oldY = 0;
		gp = null;
		gpList.clear();
		distanceTrackGP.reset();
		speedTrackGP.reset();
		// This iterates over speedMarkers' length and assumes bearingMarkers and speedArray have
		// the same length, which setNumImages and the constructor maintain.
		for(int i=0; i<speedMarkers.length; i++)
		{
			speedMarkers[i] = null;
			bearingMarkers[i] = null;
			speedArray[i] = 0;
		}
		distanceMarkers.clear();
		audioMarker = null;
		hotBoxLoc.clear();
		hotBoxTxt.clear();
		hotBoxActive.clear();
		repaint();
	}
	public void setAudioMarker(AudioGraphicEvent age)
	{
		audioMarker = age;
		repaint();
	}
	public void setDistanceUnits(String newUnits)
	{
		if(newUnits != null) distanceUnits = newUnits;
	}
	public void setImage(BufferedImage newImage, int newIndex)
	{
		bi = newImage;
		curImageIndex = newIndex;
		repaint();
	}
	public void setImage(Image newImage, int newIndex)
	{
		bi = new BufferedImage(
				newImage.getWidth(null),
				newImage.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bi.createGraphics();
		// The image is copied into an RGB buffer so paintComponent can draw it as a BufferedImage.
		// If newImage has not finished loading, its width or height may be -1 and buffer creation
		// fails.
		g2d.drawImage(newImage, 0, 0, this);
		g2d.dispose();
		curImageIndex = newIndex;
		repaint();
	}
	public void setImageTime(int index, long newTime)
	{
		// Non-positive times are ignored, so the entry keeps its earlier value, or 0, which makes
		// speed deltas against it very large.
		if(newTime > 0)
		{
			imageTimes[index] = newTime;
			Date d = new Date(newTime);
			imageTimeStrings[index] = d.toString();
		}
	}
	public void setImageTimeString(int index, String s)
	{
		if(s != null)
		{
			imageTimeStrings[index] = s;
			System.err.println("Image time string set to: " + s);
		}
	}
	public void setNumImages(int count)
	{
		if(count > 0)
		{
			// The new arrays are empty and sized to count. Existing markers, times and speeds are
			// discarded, and curImageIndex is not clamped to the new length.
			speedMarkers = null;
			bearingMarkers = null;
			imageTimes = null;
			imageTimeStrings = null;
			speedArray = null;
			speedMarkers = new Point2D[count];
			bearingMarkers = new Point2D[count];
			imageTimes = new long[count];
			imageTimeStrings = new String[count];
			speedArray = new float[count];
		}
	}
	public void setResolution(float newRes)
	{
		if(newRes > 0)
		{
			resolution = newRes;
		}
	}
	public void setShowDistance()
	{
		showDistance = true;
	}
	public void setShowSpeed()
	{
		showDistance = false;
	}
	public void setTimeDelta(float newDelta)
	{
		if(newDelta > 0)
		{
			timeDelta = newDelta;
		}
	}
	public void setTimeUnits(String newUnits)
	{
		if(newUnits != null)
		{
			timeUnits = newUnits;
			// The divisor follows the units, as in the constructor.
			timeDivisor = HOUR_IN_MILLISECONDS;
			if(timeUnits.equals("day")) timeDivisor = DAY_IN_MILLISECONDS;
			if(timeUnits.equals("year")) timeDivisor = YEAR_IN_MILLISECONDS;
		}
	}
	/* updates markers for audio capture event on buffered graphics context */
	void updateAudioMarker(Graphics2D g2d)
	{
		if(audioMarker != null)
		{
			g2d.setColor(Color.red);
			g2d.setStroke(new BasicStroke(2.0F));
			switch(audioMarker.getType())
			{
				case 0: // cursor
				{
					System.err.println("Updating cursor...");
					int[] x = new int[3];
					int[] y = new int[3];
					x[0] = audioMarker.getX();
					x[1] = audioMarker.getX() + audioMarker.getD() / 2;
					x[2] = audioMarker.getX() + audioMarker.getD();
					y[0] = audioMarker.getY();
					y[1] = audioMarker.getY() + audioMarker.getD();
					y[2] = audioMarker.getY() + audioMarker.getD() / 2;
					Polygon p = new Polygon(x, y, 3);
					g2d.fill(p);
					break;
				}
				case 1: // square
				{
					System.err.println("Updating square...");
					// The square uses getW, while the cursor and circle use getD.
					int offset = audioMarker.getW() / 2;
					g2d.drawLine(
							audioMarker.getX() - offset, 
							audioMarker.getY() - offset, 
							audioMarker.getX() - offset, 
							audioMarker.getY() + offset);
					g2d.drawLine(
							audioMarker.getX() - offset, 
							audioMarker.getY() - offset, 
							audioMarker.getX() + offset, 
							audioMarker.getY() - offset);
					g2d.drawLine(
							audioMarker.getX() + offset, 
							audioMarker.getY() - offset, 
							audioMarker.getX() + offset, 
							audioMarker.getY() + offset);
					g2d.drawLine(
							audioMarker.getX() - offset, 
							audioMarker.getY() + offset, 
							audioMarker.getX() + offset, 
							audioMarker.getY() + offset);
					break;
				}
				case 2: // circle
				{
					System.err.println("Updating circle...");
					int radius = audioMarker.getD() / 2;
					g2d.drawOval(
							audioMarker.getX() - radius,
							audioMarker.getY() - radius,
							audioMarker.getD(),
							audioMarker.getD());
					break;
				}
				case 3: // clear
				{
					System.err.println("Updating with a clear...");
					// A "clear" event removes itself during painting, so it draws nothing and
					// later paints skip it.
					audioMarker = null;
					break;
				}
			}
		}
	}
	/* creates default graphical representation of feature tracking data */
	void updateFeatureData()
	{
		int lastIndex = -1;
		// reset distance tracking path
		distanceTrackGP.reset();
		// reset speed tracking path
		speedTrackGP.reset();
		// update overlay of distance markers
		if(distanceMarkers.isEmpty() == false)
		{
			for(int i=0; i<distanceMarkers.size(); i++)
			{
				Point2D p2d = (Point2D)distanceMarkers.get(i);
				if(lastIndex >= 0)
				{
					distanceTrackGP.lineTo((float) p2d.getX(), (float) p2d.getY());
				}
				else
				{
					distanceTrackGP.moveTo((float) p2d.getX(), (float) p2d.getY());
				}
				lastIndex = i;
			}
		}
		lastIndex = -1;
		// update overlay of speed markers
		for(int i=0; i<speedMarkers.length; i++)
		{
			if(speedMarkers[i] != null)
			{
				if(lastIndex >= 0)
				{
					speedTrackGP.lineTo((float) speedMarkers[i].getX(), (float) speedMarkers[i].getY());
				}
				else
				{
					speedTrackGP.moveTo((float) speedMarkers[i].getX(), (float) speedMarkers[i].getY());
				}
				lastIndex = i;
			}
		}
	}
	/* updates freehand drawing */
	void updateShape(MouseEvent me)
	{
		curX = me.getX();
		curY = me.getY();
		// This draws straight onto the screen graphics for immediate feedback. The stored path in
		// gpList is what survives the next repaint.
		Graphics2D g2d = (Graphics2D)getGraphics();
		g2d.setColor(Color.orange);
		// A null path means "no previous point": press, release, click and reset clear it, so the
		// next point starts a new path.
		if(gp != null)
		{
			g2d.setStroke(new BasicStroke(3.0F));
			g2d.drawLine(oldX, oldY, curX, curY);
			gp.lineTo(curX, curY);
		}
		else
		{
			// The path is added to gpList before any points are added, so paintComponent may draw
			// it while it still holds only a moveTo.
			gp = new GeneralPath();
			gpList.add(gp);
			gp.moveTo(curX, curY);
		}
		g2d.dispose();
		oldX = curX;
		oldY = curY;
	} // end of drawing
	void updateTrackMarkers(Graphics2D g2d)
	{
		// draw previous location on this image
		prevSpeedMarker = null;
		int prevSpeedIndex = 0;
		// This scans every earlier image and keeps the last non-null marker and its image, so a
		// gap in clicks still links back to the most recent marked image.
		for(int i=0; i<curImageIndex; i++)
		{
			if(speedMarkers[i] != null)
			{
				prevSpeedMarker = speedMarkers[i];
				prevSpeedIndex = i;
			}
		}
		if(prevSpeedMarker != null)
		{
			g2d.setColor(Color.yellow);
			g2d.drawLine(
					(int) prevSpeedMarker.getX(), 
					(int) prevSpeedMarker.getY() - 5, 
					(int) prevSpeedMarker.getX(), 
					(int) prevSpeedMarker.getY() + 5);
			g2d.drawLine(
					(int) prevSpeedMarker.getX() - 5, 
					(int) prevSpeedMarker.getY(), 
					(int) prevSpeedMarker.getX() + 5, 
					(int) prevSpeedMarker.getY());
		}
		// update overlay of start of each distance segment 
		if(!distanceMarkers.isEmpty()) {
			Point2D p2d = (Point2D) distanceMarkers.get(0);
			g2d.setColor(Color.yellow);
			g2d.setStroke(new BasicStroke(2.0F));
			g2d.drawLine((int) p2d.getX(), (int) p2d.getY() - 5, (int) p2d.getX(), (int) p2d.getY() + 5);
			g2d.drawLine((int) p2d.getX() - 5, (int) p2d.getY(), (int) p2d.getX() + 5, (int) p2d.getY());
		}
		// update overlay of end of each distance segment
		for(int i=1; i<distanceMarkers.size(); i++)
		{
			g2d.setColor(Color.yellow);
			g2d.setStroke(new BasicStroke(2.0F));
			Point2D p2d = (Point2D) distanceMarkers.get(i);
			g2d.drawLine((int) p2d.getX(), (int) p2d.getY() - 5, (int) p2d.getX(), (int) p2d.getY() + 5);
			g2d.drawLine((int) p2d.getX() - 5, (int) p2d.getY(), (int) p2d.getX() + 5, (int) p2d.getY());
			Point2D pp2d = (Point2D) distanceMarkers.get(i-1);
			// The pixel distance is truncated to int, then shown in distanceUnits through resolution,
			// as the speed is.
			distanceCurrentSegment = (int) p2d.distance(pp2d);
			// draw string
			String s = nf.format(distanceCurrentSegment * resolution) + " " + distanceUnits;
			Rectangle2D r2d = g2d.getFont().getStringBounds(s, g2d.getFontRenderContext());
			g2d.setColor(Color.black);
			// box to hold text
			g2d.fillRect((int) p2d.getX() + 10 - 2, 
					(int) p2d.getY() + 10 - 2, 
					(int) r2d.getWidth() + 4, 
					(int) r2d.getHeight() + 4);
			g2d.setColor(Color.yellow);
			// draw text
			g2d.drawString(s, 
					(int) p2d.getX() + 10, 
					(int) p2d.getY() + 10 + 
					(int) r2d.getHeight());
		}
		// update overlay of currently active speed segment
		if(speedMarkers[curImageIndex] != null)
		{
			g2d.setColor(Color.yellow);
			g2d.setStroke(new BasicStroke(2.0F));
			Point2D p2d = speedMarkers[curImageIndex];
			g2d.drawLine((int) p2d.getX(), (int) p2d.getY() - 5, (int) p2d.getX(), (int) p2d.getY() + 5);
			g2d.drawLine((int) p2d.getX() - 5, (int) p2d.getY(), (int) p2d.getX() + 5, (int) p2d.getY());
			// determine current speed
			if(curImageIndex > 0)
			{
				if(prevSpeedMarker != null)
				{
					distanceCurrentSegment = (int) speedMarkers[curImageIndex].distance(prevSpeedMarker);
					// update speed value
					long timeDiff = imageTimes[curImageIndex] - imageTimes[prevSpeedIndex];
					// Speed is pixel distance times resolution, divided by the time gap expressed
					// in timeDivisor units. For example, 50 px at 0.1 miles per px over 7,200,000
					// ms with an hour divisor gives 5 / 2.0 = 2.5 miles/hour. If both image times
					// are equal, timeDiff is 0 and the float division yields Infinity or NaN
					// rather than throwing.
					speedCurrentSegment = (distanceCurrentSegment * resolution) / ((float) timeDiff / (float) timeDivisor);
					speedArray[curImageIndex] = speedCurrentSegment;
					// draw speed text
					String s = nf.format(speedCurrentSegment) + " " + distanceUnits + "/" + timeUnits;
					Rectangle2D r2d = g2d.getFont().getStringBounds(s, g2d.getFontRenderContext());
					g2d.setColor(Color.black);
					// box to hold text
					g2d.fillRect((int) p2d.getX() + 10 - 2, 
							(int) p2d.getY() + 10 - 2, 
							(int) r2d.getWidth() + 4, 
							(int) r2d.getHeight() + 4);
					g2d.setColor(Color.yellow);
					// draw text
					g2d.drawString(s, 
							(int) p2d.getX() + 10, 
							(int) p2d.getY() + 10 + 
							(int) r2d.getHeight());
				}
			}
			// This is overwritten again at the start of the next paint, so between paints it only
			// records the current image's marker.
			prevSpeedMarker = speedMarkers[curImageIndex];
		}
	}
	public int logData(String username)
	{
		int retVal = 0;
		// One POST is sent per marked image. Images without a bearing report a (0, 0) bearing.
		for(int i=0; i<speedMarkers.length; i++)
		{
			if(speedMarkers[i] != null)
			{
				// build Properties object to be invoked on servlet
				Point2D p2d = bearingMarkers[i];
				if(p2d == null) p2d = new Point(0, 0);
				try
				{
					URL servletURL = 
						new URL("http://data-logger.example/venus");
					System.err.println("Calling Venus data logger servlet at address: " + 
							servletURL);
					ServletInvoker si = new ServletInvoker(servletURL);
					// set values
					Properties p = new Properties();
					p.put("username", username);
					// Properties rejects null values, so an image whose time was never set is
					// logged without one.
					if(imageTimeStrings[i] != null) p.put("imagetime", imageTimeStrings[i]);
					p.put("x", "" + speedMarkers[i].getX());
					p.put("y", "" + speedMarkers[i].getY());
					p.put("speed", "" + speedArray[i]);
					p.put("speedunits", distanceUnits + "/" + timeUnits);
					p.put("xbearing", "" + p2d.getX());
					p.put("ybearing", "" + p2d.getY());
					// invoke servlet
					InputStream is = si.performPost(p);
					// A failed POST gives no stream, and stops logging as a read failure does.
					if(is == null)
					{
						retVal = -1;
						break;
					}
					BufferedReader br = 
						new BufferedReader(new InputStreamReader(is));
					String s;
					try
					{
						s = br.readLine();
						while(s != null)
						{
							System.err.println("Database update returns: " + s);
							s = br.readLine();
						} // end of while loop
						br.close();
					} // end of try block
					catch (IOException e)
					{
						// A read failure or a malformed URL stops logging at that image, so later
						// images are not sent, and -1 is returned. Images sent before the failure
						// stay sent.
						retVal = -1;
						e.printStackTrace();
						break;
					} // end of catch block
				}
				catch (MalformedURLException murle)
				{
					retVal = -1;
					murle.printStackTrace();
					break;
				}
			} // end of if(marker != null)
		} // end of for loops
		return retVal;
	}
}
