/*
 * Loses level 1 with scores 200 and 201 to check that the ending text changes between them, and
 * that -7 turns its two pages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {

    static void lose(int score) {
        LavaGameCanvas.score = score;
        // Sealing (exitLane() + 1) % 4, never the exit lane, loses the level; for example, exit 3
        // gives lane 0.
        Emulator.seal((Emulator.exitLane() + 1) % 4);
        Emulator.screen(43);
    }

    @Test
    public void endingTextFollowsTheScoreAndTurnsTwoPages() {
        Emulator.play();
        LavaGameCanvas game = Emulator.game;
        lose(200);
        assertEquals("Looks like I'm trapped in here...", game.endingText);
        assertEquals(1, game.endingPage);
        Emulator.press(-7);
        Emulator.waitFor(() -> game.endingPage == 2 && !game.endingAdvance);
        Emulator.press(-7);
        Emulator.screen(50);
        Emulator.press(-7, 56, 56, 53);
        Emulator.level(1);
        lose(201);
        assertEquals("Looks like I'm still in one piece. That was close!", game.endingText);
    }

}
