/*
 * Plays into the bonus stage, drops each pickup kind onto the player and checks its effect, then
 * waits for the countdown to end the stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest {

    /** Parks every pickup below the screen but one, which rises into the player as kind. */
    static void touch(int kind) {
        Fighter player = LavaGameCanvas.playerSprite;
        for (int i = 1; i < 10; i++)
            LavaGameCanvas.pickups[i].spawn(0, 5000, 1, 0);
        LavaGameCanvas.pickups[0].spawn(player.x + 11, player.y + 10, kind, 1);
    }

    @Test
    public void coinsScoreEnemiesStunAndTheCountdownEndsTheStage() {
        Emulator.play();
        LavaGameCanvas game = Emulator.game;
        // With level 3, sealing the exit lane leads into the bonus stage, which keeps level 3
        // until its countdown reaches 0.
        game.level = 3;
        Emulator.seal(Emulator.exitLane());
        Emulator.waitFor(() -> LavaGameCanvas.isBonus && LavaGameCanvas.frameTick > 26);
        assertEquals(3, game.level);
        assertTrue(LavaGameCanvas.timeLeft > 15);
        // Points for kinds 1 to 3; index 0 just lets points[kind] be read directly.
        int[] points = {0, 1, 3, 6};
        for (int kind = 1; kind <= 3; kind++) {
            int before = LavaGameCanvas.score;
            touch(kind);
            Emulator.waitFor(() -> LavaGameCanvas.score != before);
            assertEquals(before + points[kind], LavaGameCanvas.score);
        }
        int before = LavaGameCanvas.score;
        touch(0);
        Emulator.waitFor(() -> Fighter.hitPause > 0);
        assertFalse(LavaGameCanvas.inputEnabled);
        int stunnedAt = LavaGameCanvas.frameTick;
        Emulator.waitFor(() -> Fighter.hitPause == 0);
        // Kind 0 turns input off for 7 ticks, give or take 1, and scores nothing.
        assertEquals(7, LavaGameCanvas.frameTick - stunnedAt, 1);
        assertTrue(LavaGameCanvas.inputEnabled);
        assertEquals(before, LavaGameCanvas.score);
        Emulator.waitFor(() -> game.level == 4);
        assertEquals(0, LavaGameCanvas.timeLeft);
        assertFalse(LavaGameCanvas.isBonus);
    }

}
