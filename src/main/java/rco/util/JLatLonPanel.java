/*
 * Swing panel that shows an image and hands the position of one accepted click to its
 * JAnimationRCO, then stops listening. mouseClicked discards a click at the same point as the last
 * accepted one; otherwise it stores the point, disables clicking and calls jarco.update with the
 * coordinates. enableClicking must be called before another click is taken. When the stretching
 * flag is set, paintComponent draws bi through lo, and otherwise it draws image.
 */
package rco.util;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.RescaleOp;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import rco.image_looper.JAnimationRCO;

/**
 * Panel that reports clicked coordinates to its parent animation.
 */

public class JLatLonPanel extends JPanel
        implements MouseListener {
    Image image = null;
    BufferedImage bi = null;
    AffineTransform af = new AffineTransform();
    int curX = 0;
    int curY = 0;
    int oldX = 0;
    int oldY = 0;
    ArrayList gpList = new ArrayList();
    GeneralPath gp = null;
    JButton submit = null;
    boolean drawingEnabled = false;
    boolean contrastStretchingEnabled = false;
    RescaleOp ro = null;
    LookupOp lo = null;
    /**
     * Receives the x and y of each accepted click through update.
     */
    JAnimationRCO jarco = null;

    public JLatLonPanel(JAnimationRCO parent,Image backgroundImage,JButton submit) {
        jarco = parent;
        image = backgroundImage;
        bi = new BufferedImage(image.getWidth(this),
                               image.getHeight(this),
                               BufferedImage.TYPE_INT_RGB);
        Graphics2D big2d = bi.createGraphics();
        big2d.drawImage(image, 0, 0, this);
        big2d.dispose();
        this.setOpaque(true);
        // Registering the listener here means the panel accepts clicks from the start, without a
        // call to enableClicking.
        this.addMouseListener(this);
        this.submit = submit;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g.create();
        if(image != null) {
            if(contrastStretchingEnabled){
                   g2d.drawImage(bi,lo,0,0);
            } else {
                g2d.drawImage(image,af,this);
            }
        }
        g2d.dispose();
    }

    public void enableClicking() {
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        // Re-registers the listener that disableClicking removed, so mouseClicked fires again.
        this.addMouseListener(this);
    }

    public void disableClicking() {
        this.disableEvents(AWTEvent.MOUSE_EVENT_MASK);
        this.removeMouseListener(this);
    }

    public void mouseClicked(MouseEvent me) {
        // curX and curY start at 0, so a first click exactly at (0,0) is also discarded.
        if(curX == me.getX() && curY == me.getY()) {
            System.err.println("Coordinates are the same, event discarded...");
        } else {
            curX = me.getX();
            curY = me.getY();
            // Clicking is turned off before update runs, so the parent decides when the next click
            // is accepted.
            disableClicking();
            jarco.update(me.getX(),me.getY());
        }
    }

    public void mouseDragged(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {

    }

    public void mouseExited(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void reset() {
        oldX = 0;
        oldY = 0;
        gp = null;
        gpList.clear();
    }

    /**
     * Only image is replaced; bi keeps the copy made in the constructor.
     */
    public void setImage(Image newImage) {
        image = newImage;
        if(contrastStretchingEnabled) {
            lo = null;
        }
        repaint();
    }

}
