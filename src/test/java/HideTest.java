/*
 * Covers the game with a Form twice: the first time -6 resumes play from the fading pause state,
 * the second time -7 ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideTest {

    static void hideAndShow(LavaGameCanvas game) {
        Emulator.midlet.display.setCurrent(new Form("Call"));
        // Covering the game must set menuState 2 and fading before it is shown again, so the keys
        // pressed afterwards meet that state.
        Emulator.waitFor(() -> game.menuState == 2 && game.fading);
        Emulator.midlet.display.setCurrent(game);
        Emulator.waitFor(() -> game.isShown());
    }

    @Test
    public void hiddenGamePausesResumesAndExits() {
        Emulator.play();
        LavaGameCanvas game = Emulator.game;
        hideAndShow(game);
        int tick = LavaGameCanvas.frameTick;
        assertTrue(game.fading);
        Emulator.press(-6);
        Emulator.waitFor(() -> !game.fading && LavaGameCanvas.frameTick > tick);
        assertEquals(0, game.menuState);
        hideAndShow(game);
        Emulator.press(-7);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }

}
