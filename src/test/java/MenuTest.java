/*
 * Opens the menu with #, checks wrap-around movement over its six entries, and picks entries with
 * -6 and -5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void arrowsCycleSixEntriesAndKeysPick() {
        LavaGameCanvas game = Emulator.title();
        Emulator.screen(11);
        Emulator.press(35);
        Emulator.screen(12);
        Emulator.press(52);
        assertEquals(5, game.menuIndex);
        Emulator.press(54);
        assertEquals(0, game.menuIndex);
        // 2 moves back and 8 forward with wrap-around: 0, 5, 4 and then 5, 0, 1.
        Emulator.press(50, 50);
        assertEquals(4, game.menuIndex);
        Emulator.press(56, 56, 56);
        assertEquals(1, game.menuIndex);
        Emulator.press(-6);
        Emulator.screen(50);
        Emulator.press(-7);
        Emulator.screen(12);
        Emulator.press(54, 54, -5);
        Emulator.screen(42);
    }

}
