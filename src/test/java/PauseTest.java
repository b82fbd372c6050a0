/*
 * Opens the pause menu during play and checks its entries: entry 1 toggles sound with 5 or -5
 * while frameTick stays still, -7 resumes, -6 resets the score to 0 on screen 90, entry 2 leads to
 * the main menu and entry 3 to screen 20.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    static void pause() {
        Emulator.press(-6);
        Emulator.waitFor(() -> Emulator.game.menuState == 1 && LavaGameCanvas.inputEnabled);
    }

    @Test
    public void pauseMenuCyclesPicksAndCloses() {
        Emulator.play();
        LavaGameCanvas game = Emulator.game;
        pause();
        int tick = LavaGameCanvas.frameTick;
        // 4 from entry 0 gives 3; 6 and 8 then go 3, 0, 1.
        Emulator.press(52);
        assertEquals(3, game.menuSelection);
        Emulator.press(54, 56);
        assertEquals(1, game.menuSelection);
        Emulator.press(53);
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals("Sound Off", game.menuItems[1]);
        Emulator.press(-5);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals("Sound On", game.menuItems[1]);
        assertEquals(tick, LavaGameCanvas.frameTick);
        Emulator.press(-7);
        Emulator.waitFor(() -> !game.fading && game.menuState == 0 && LavaGameCanvas.frameTick > tick);
        LavaGameCanvas.score = 10;
        pause();
        Emulator.press(-6);
        Emulator.waitFor(() -> game.screenId == 90 && LavaGameCanvas.score == 0 && game.menuState == 0);
        Emulator.screen(90);
        pause();
        Emulator.press(56, 56, 53);
        Emulator.screen(12);
        Emulator.menu(0);
        Emulator.screen(60);
        Emulator.press(-6);
        Emulator.screen(90);
        pause();
        Emulator.press(50, 53);
        Emulator.screen(20);
    }

}
