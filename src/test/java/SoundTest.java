/*
 * Toggles sound with main-menu entry 2 and checks the intro music stops and restarts with it; then
 * leaves sound off, starts a game and checks the pause item reads Sound Off and the level music
 * stays stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundEntryStopsAndRestartsTheMusicAndPlayRespectsIt() {
        LavaGameCanvas game = Emulator.title();
        Emulator.press(49);
        Emulator.screen(12);
        Emulator.press(54, 54, 53);
        assertFalse(SoundPlayer.soundEnabled);
        assertNotEquals(Player.STARTED, LavaGameCanvas.introMusic.player.getState());
        Emulator.press(53);
        assertTrue(SoundPlayer.soundEnabled);
        assertEquals(Player.STARTED, LavaGameCanvas.introMusic.player.getState());
        Emulator.press(53, 50, 50, 53);
        Emulator.screen(60);
        Emulator.press(-6);
        Emulator.level(1);
        assertEquals("Sound Off", game.menuItems[1]);
        assertNotEquals(Player.STARTED, LavaGameCanvas.bgMusic.player.getState());
    }

}
