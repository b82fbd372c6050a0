/*
 * Starts a new game and steps through the three story scenes with -7, waiting for each fade, until
 * level 1 begins with score 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {

    @Test
    public void rightSoftKeyStepsThroughThreeScenesThenLevelOne() {
        LavaGameCanvas game = Emulator.title();
        Emulator.menu(0);
        Emulator.screen(60);
        assertEquals(1, game.storyStep);
        Emulator.press(-7);
        Emulator.waitFor(() -> game.storyStep == 2 && !LavaGameCanvas.storyFading);
        Emulator.press(56);
        assertEquals(2, game.storyPart);
        Emulator.press(-7);
        Emulator.waitFor(() -> game.storyStep == 3 && !LavaGameCanvas.storyFading);
        // -6 does not leave the third scene; -7 then starts level 1.
        Emulator.press(-6);
        assertEquals(60, game.screenId);
        Emulator.press(-7);
        Emulator.waitFor(() -> game.screenId == 90 && LavaGameCanvas.inputEnabled);
        assertEquals(1, game.level);
        assertEquals(0, LavaGameCanvas.score);
    }

}
