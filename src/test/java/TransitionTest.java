/*
 * Counts the update calls a WipeTransition needs before returning 1 under three configure
 * settings, and checks that render with a null image leaves it solid.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TransitionTest {

    /** Updates t until it reports its end, and counts the updates. */
    static int run(WipeTransition t) {
        int updates = 1;
        while (t.update() != 1)
            assertTrue(++updates < 100);
        return updates;
    }

    @Test
    public void transitionEndsOnTheLastFrameOfItsLastCycle() {
        WipeTransition t = new WipeTransition();
        t.configure(0, 0, 176, 220, 8, 12, 3, 1);
        // 7 includes the call that returns 1; once ended, further updates return 0 and the sprite
        // stays visible.
        assertEquals(7, run(t));
        assertFalse(t.hidden);
        assertEquals(0, t.update());
        t.configure(0, 0, 176, 220, 8, 0, 6, 2);
        assertEquals(14, run(t));
        assertTrue(t.hidden);
        // With -1 as the last argument, update never returns 1 in 100 calls.
        t.configure(0, 0, 176, 220, 8, 0, 6, -1);
        for (int i = 0; i < 100; i++)
            assertEquals(0, t.update());
    }

    @Test
    public void clockTransitionDrawsWithNoImage() {
        Emulator.start();
        WipeTransition t = new WipeTransition();
        t.configure(0, 0, 176, 220, 8, 0, 5, 1);
        t.render(Image.createImage(176, 220).getGraphics(), null);
        assertTrue(t.solid);
    }

}
