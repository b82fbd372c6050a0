/*
 * Pauses play, then calls runPlayerTurn directly on hand-made grids until retrying turns on, to
 * check each exit lane; tileGrid[0] and tileGrid[2] join lanes 0-1 and 2-3, and tileGrid[1] joins
 * lanes 1-2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LavaPathTest {

    /** Lets the lava rise from lane start through grid, with no hole sealed, and gives its exit lane. */
    static int exit(int[][] grid, int start) {
        LavaGameCanvas game = Emulator.game;
        game.tileGrid = grid;
        LavaGameCanvas.startLane = LavaGameCanvas.currentLane = start;
        game.playerX = LavaGameCanvas.laneXs[start];
        game.playerY = 202;
        LavaGameCanvas.retrying = false;
        while (!LavaGameCanvas.retrying)
            game.runPlayerTurn();
        return LavaGameCanvas.currentLane;
    }

    @Test
    public void lavaTurnsAtEverySealedPipe() {
        Emulator.play();
        Emulator.press(-6);
        Emulator.waitFor(() -> Emulator.game.menuState == 1);
        int[][] none = {{0, 0, 0}, {0, 0}, {0, 0, 0}};
        int[][] all = {{1, 1, 1}, {1, 1}, {1, 1, 1}};
        int[][] middle = {{0, 0, 0}, {1, 0}, {0, 0, 0}};
        assertEquals(2, exit(none, 2));
        // From lane 0 with every pipe set, the lava goes 0 to 1 to 2 to 3 over the first three
        // pipe rows, stays at 3, then the last row takes it back to 2.
        assertEquals(2, exit(all, 0));
        assertEquals(3, exit(all, 1));
        assertEquals(0, exit(all, 2));
        assertEquals(1, exit(all, 3));
        assertEquals(2, exit(middle, 1));
        assertEquals(1, exit(middle, 2));
        assertEquals(0, exit(middle, 0));
    }

}
