import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTitle() {
        MainMidlet midlet = Emulator.start();
        SplashCanvas splash = midlet.splash;
        LavaGameCanvas game = Emulator.title(midlet);
        assertEquals(100, splash.progress);
        assertSame(game, midlet.display.getCurrent());
        assertEquals(Player.STARTED, LavaGameCanvas.introMusic.player.getState());
    }

}
