/*
 * Checks main-menu entries 3 and 4: the first page does not scroll on 8, the second scrolls with 8
 * and 2, and -7 leaves each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutHelpTest {

    @Test
    public void aboutAndHelpShowTheirPagesAndHelpScrolls() {
        LavaGameCanvas game = Emulator.title();
        Emulator.menu(3);
        Emulator.screen(42);
        assertEquals("Developed by:", game.aboutLines[1]);
        Emulator.press(56);
        assertEquals(0, LavaGameCanvas.scrollOffset);
        Emulator.press(-7);
        Emulator.menu(4);
        Emulator.screen(41);
        assertEquals(29, game.aboutLines.length);
        // Four presses of 8 reach only -324, three steps of 108, so scrolling stops there.
        Emulator.press(56, 56, 56, 56);
        assertEquals(-324, LavaGameCanvas.scrollOffset);
        Emulator.press(50);
        assertEquals(-216, LavaGameCanvas.scrollOffset);
        Emulator.press(50, 50, 50);
        assertEquals(0, LavaGameCanvas.scrollOffset);
        Emulator.press(-7);
        Emulator.screen(12);
    }

}
