package rco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rco.image_looper.AnimationFixture.mouse;
import static rco.image_looper.AnimationFixture.onEdt;
import static rco.image_looper.AnimationFixture.solid;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.ShortLookupTable;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * JImagePanel's contrast stretching and drawing.
 */
public class JImagePanelTest {

    @Test
    public void dragBuildsTheStretchTable() throws Exception {
        JImagePanel p = new JImagePanel(solid(400, 200, Color.gray), new JButton());
        p.enableContrastStretching();
        // y 50 of 200 gives a bound of 191.25, x 300 of 400 one of 63.75
        mouse(p, MouseEvent.MOUSE_DRAGGED, 300, 50);
        short[] table = ((ShortLookupTable)p.lo.getTable()).getTable()[0];
        assertEquals(0, table[63]);
        assertEquals(0, table[64]);
        assertEquals(126, table[127]);
        assertEquals(255, table[192]);
        assertEquals(255, table[255]);
    }

    @Test
    public void dragDrawsAPathAndEnablesSubmit() throws Exception {
        final JButton submit = new JButton("Submit");
        submit.setEnabled(false);
        final JImagePanel p = new JImagePanel(solid(100, 100, Color.gray), submit);
        final JFrame frame = new JFrame();
        onEdt(new Runnable() {
                public void run() {
                    frame.getContentPane().add(p);
                    frame.pack();
                    frame.setVisible(true);
                }
            });
        mouse(p, MouseEvent.MOUSE_DRAGGED, 10, 10);
        assertTrue(p.gpList.isEmpty());
        assertFalse(submit.isEnabled());
        p.enableDrawing();
        mouse(p, MouseEvent.MOUSE_PRESSED, 10, 10);
        mouse(p, MouseEvent.MOUSE_DRAGGED, 10, 10);
        mouse(p, MouseEvent.MOUSE_DRAGGED, 40, 30);
        mouse(p, MouseEvent.MOUSE_RELEASED, 40, 30);
        assertEquals(1, p.gpList.size());
        assertTrue(submit.isEnabled());
        frame.dispose();
    }
}
