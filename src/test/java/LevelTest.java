/*
 * Checks pipe counts of 2 to 4 on level 1 and 4 to 8 on level 6, that sealing the exit lane wins
 * 10 points, and that sealing any other lane loses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {

    static int pipes(LavaGameCanvas game) {
        int count = 0;
        for (int[] gap : game.tileGrid)
            for (int pipe : gap)
                count += pipe;
        return count;
    }

    @Test
    public void sealingTheLavasLaneWinsAndAnyOtherLoses() {
        Emulator.play();
        LavaGameCanvas game = Emulator.game;
        int pipes = pipes(game);
        assertTrue(pipes >= 2 && pipes <= 4);
        // Setting level 5 makes the win lead to level 6, while the pipes already placed for level
        // 1 stay.
        game.level = 5;
        int lane = Emulator.exitLane();
        Emulator.seal(lane);
        Emulator.waitFor(() -> LavaGameCanvas.levelWon);
        assertEquals(10, LavaGameCanvas.score);
        assertEquals(lane, LavaGameCanvas.currentLane);
        Emulator.level(6);
        pipes = pipes(game);
        assertTrue(pipes >= 4 && pipes <= 8);
        Emulator.seal((Emulator.exitLane() + 1) % 4);
        Emulator.waitFor(() -> LavaGameCanvas.retrying);
        assertFalse(LavaGameCanvas.levelWon);
        Emulator.screen(43);
    }

}
