/*
 * Checks that once the game canvas shows screen 11 on the display, the splash's progress has
 * reached 100 and the intro music is playing.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTitle() {
        MainMidlet midlet = Emulator.start();
        SplashCanvas splash = midlet.splash;
        Emulator.waitFor(() -> midlet.game != null && midlet.game.screenId == 11);
        Emulator.waitFor(() -> midlet.display.getCurrent() == midlet.game);
        assertEquals(100, splash.progress);
        assertEquals(Player.STARTED, LavaGameCanvas.introMusic.player.getState());
    }

}
