/*
 * Swing panel that shows an image and lets the user either trace freehand orange paths by dragging
 * or stretch the image's contrast by dragging. The constructor and setImage copy the image into
 * the RGB BufferedImage bi; updateImage reads bi's size to build a lookup table in lo, and
 * paintComponent draws bi through that table. Drag events go to updateShape, updateImage or both,
 * depending on flags set by the enable and disable methods. Press, click and release clear gp so
 * each drag starts a new path in gpList, and paintComponent redraws every stored path over the
 * image.
 */
package rco.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.RescaleOp;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel for drawing on click and drag.
 */

public class JImagePanel extends JPanel
        implements MouseListener, MouseMotionListener {
    Image image = null;
    /**
     * RGB copy of image, needed because the LookupOp form of drawImage only takes a BufferedImage.
     */
    BufferedImage bi = null;
    AffineTransform af = new AffineTransform();
    int curX = 0;
    int curY = 0;
    int oldX = 0;
    int oldY = 0;
    /**
     * Every path drawn since the last reset, kept so paintComponent can redraw strokes that the
     * direct drawing in updateShape would lose on repaint.
     */
    ArrayList gpList = new ArrayList();
    /**
     * Path being extended by the current drag; null means the next updateShape starts a new one.
     */
    GeneralPath gp = null;
    JButton submit = null;
    boolean drawingEnabled = false;
    boolean contrastStretchingEnabled = false;
    RescaleOp ro = null;
    /**
     * Null until a drag builds a table, and cleared again by setImage; paintComponent then falls
     * back to the unfiltered image.
     */
    LookupOp lo = null;

    public JImagePanel(Image backgroundImage,JButton submit) {
        image = backgroundImage;
        bi = new BufferedImage(image.getWidth(this),
                               image.getHeight(this),
                               BufferedImage.TYPE_INT_RGB);
        Graphics2D big2d = bi.createGraphics();
        big2d.drawImage(image, 0, 0, this);
        big2d.dispose();
        this.setOpaque(true);
        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        this.submit = submit;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Works on a copy of the Graphics so the colour and stroke set below do not leak into
        // Swing's own painting.
        Graphics2D g2d = (Graphics2D) g.create();
        if(image != null) {
            if(contrastStretchingEnabled) {
                if(lo != null){
                    g2d.drawImage(bi,lo,0,0);
                } else {

                    g2d.drawImage(image,af,this);
                }
            } else {
                g2d.drawImage(image,af,this);
            }
        }
        // Paths are drawn after the image so they sit on top, in the same colour and 3-pixel
        // stroke that updateShape uses live.
        g2d.setColor(Color.orange);
        g2d.setStroke(new BasicStroke(3.0f));
        for(int i = 0;i < gpList.size(); i++) {
            g2d.draw((GeneralPath) gpList.get(i));
        }
        g2d.dispose();
    }

    public void enableContrastStretching() {
        contrastStretchingEnabled = true;
    }

    public void disableContrastStretching() {
        contrastStretchingEnabled = false;
    }

    public void enableDrawing() {
        this.drawingEnabled = true;
    }

    public void disableDrawing() {
        this.drawingEnabled = false;
    }

    public void mouseClicked(MouseEvent me) {
        oldX = 0;
        oldY = 0;
        gp = null;
    }

    /**
     * Both flags can be on at once, in which case one drag both extends the path and rebuilds the
     * lookup table.
     */
    public void mouseDragged(MouseEvent me) {
        if(drawingEnabled){
            updateShape(me);
        }
        if(contrastStretchingEnabled) {
            updateImage(me);
        }
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }

    /**
     * Clearing gp makes the next updateShape start a new path.
     */
    public void mousePressed(MouseEvent me) {
        oldX = 0;
        oldY = 0;
        gp = null;
    }

    /**
     * Adds the release point as the last segment, then clears gp so the next drag begins a
     * separate path.
     */
    public void mouseReleased(MouseEvent me) {
        if(drawingEnabled) {
            updateShape(me);
            oldX = 0;
            oldY = 0;
            gp = null;
        }
    }

    /**
     * Drops all stored paths without repainting, so they stay on screen until the next repaint.
     */
    public void reset() {
        oldX = 0;
        oldY = 0;
        gp = null;
        gpList.clear();
    }

    public void setImage(Image newImage) {
        image = newImage;
        bi = new BufferedImage(image.getWidth(this),
                               image.getHeight(this),
                               BufferedImage.TYPE_INT_RGB);
        Graphics2D big2d = bi.createGraphics();
        big2d.drawImage(image, 0, 0, this);
        big2d.dispose();
        // Discards the table built for the old image, so the new one shows unfiltered until the
        // next drag.
        if(contrastStretchingEnabled) {
            lo = null;
        }
        repaint();
    }

    void updateImage(MouseEvent me) {
        curX = me.getX();
        curY = me.getY();
        if(curX <= bi.getWidth() && curY <= bi.getHeight() &&
            curX >= 0 && curY >= 0) {
            ///////////////////////////////////////////////////////////////////////
            //                     CONTRAST STRETCHING                           //
            ///////////////////////////////////////////////////////////////////////
            curY = Math.abs(curY-bi.getHeight());
            curX = Math.abs(curX-bi.getWidth());

            // After the flips above, y is the distance from the bottom edge and x the distance
            // from the right edge, each scaled onto 0–255; e.g. a 200x100 image dragged at
            // (100,75) gives curY 25, so loBound 63.75, and curX 100, so hiBound 127.5.
            float loBound = (255.0f/bi.getHeight())*curY;
            float hiBound = (255.0f/bi.getWidth())*curX;

            // Keeps loBound at or below hiBound, whichever edge distance produced it.
            if(loBound>hiBound) {  //## Swap if needed
                float tf = hiBound;
                hiBound = loBound;
                loBound = tf;
            }
            float range = hiBound-loBound;
            short stretch[] = new short[256];

            for(int i=0;i<256;i++) {
                if(i<loBound) {  // autostretch to black
                    stretch[i] = 0;
                } else if(i>hiBound) {  // autostretch to white
                    stretch[i] = 255;
                } else {
                    // Linear ramp across the window, truncated by the cast; with the bounds above
                    // (range 63.75), value 96 maps to 4 × 32.25 = 129.
                    stretch[i] = (short)((255/range)*(i-loBound));
                }
            }

            // Offset 0 makes the pixel value the table index, and the single table is applied to
            // every colour band.
            LookupTable lt = new ShortLookupTable(0, stretch);
            lo = new LookupOp(lt, null);
            this.repaint();
        }
    }

    void updateShape(MouseEvent me) {
        this.curX = me.getX();
        this.curY = me.getY();
        // Draws straight onto the screen for immediate feedback; only the segment added to gp
        // survives a repaint.
        Graphics2D g2d = (Graphics2D) this.getGraphics();
        g2d.setColor(Color.orange);

        ///////////////////////////////////////////////////////////////////////
        //                           DRAWING                                 //
        ///////////////////////////////////////////////////////////////////////
        if(gp != null) {
            g2d.setStroke(new BasicStroke(3.0f));
            g2d.drawLine(oldX, oldY, curX, curY);
            gp.lineTo(curX, curY);
        } else {
            // The first event of a stroke only starts the path at this point and enables submit
            // with its tooltip cleared; no line is drawn yet.
            gp = new GeneralPath();
            gpList.add(gp);
            gp.moveTo(curX, curY);
            submit.setEnabled(true);
            submit.setToolTipText(null);
        }
        g2d.dispose();
        // Remembers this point as the start of the next segment.
        oldX = curX;
        oldY = curY;
    }



}
