/*
 * Wins level 1, loses level 2 twice and restarts the MIDlet to check that UserSession keeps the
 * highest and the last score across runs.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HighScoreTest {

    static void lose() {
        Emulator.seal((Emulator.exitLane() + 1) % 4);
        Emulator.screen(43);
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.game.endingPage == 2 && !Emulator.game.endingAdvance);
        Emulator.press(-7);
        Emulator.screen(50);
    }

    @Test
    public void highestAndLastScoreOutliveARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A fresh user.home is set before --rms file is used, so the file-backed records start
        // empty and carry over to the restart below.
        System.setProperty("user.home", home.getPath());
        Emulator.play("--rms", "file");
        LavaGameCanvas game = Emulator.game;
        Emulator.seal(Emulator.exitLane());
        Emulator.level(2);
        lose();
        // Winning level 1 scored 10, and the loss saved it as both highest and last.
        assertArrayEquals(new int[] {10, 10}, game.userData.scores);
        Emulator.press(-7);
        assertTrue(LavaGameCanvas.pauseOpen);
        Emulator.press(50, 50);
        assertEquals(1, game.dialogIndex);
        Emulator.press(53);
        Emulator.level(2);
        lose();
        // The retry through dialog entry 1 starts level 2 again with score 0, so only the last
        // score drops.
        assertArrayEquals(new int[] {10, 0}, game.userData.scores);
        Emulator.press(-6);
        Emulator.screen(12);
        Emulator.menu(5);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);

        LavaGameCanvas restarted = Emulator.title("--rms", "file");
        Emulator.menu(1);
        Emulator.screen(50);
        assertArrayEquals(new int[] {10, 0}, restarted.userData.scores);
    }

}
