import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator without a display, as the phone would, presses the phone's
 * keys on the game canvas and waits for the game's own state.
 */
public class Emulator {

    public static MainMidlet midlet;
    public static LavaGameCanvas game;

    public static MainMidlet start(String... options) {
        System.setProperty("java.awt.headless", "true");
        MainMidlet before = midlet;
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "MainMidlet";
        new Thread(() -> Headless.main(args)).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet && MIDletBridge.getCurrentMIDlet() != before);
        return midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits for the title screen. */
    public static LavaGameCanvas title(String... options) {
        start(options);
        waitFor(() -> midlet.game != null && midlet.game.screenId == 11);
        return game = midlet.game;
    }

    /** Waits until the game shows screen id and takes keys. */
    public static void screen(int id) {
        waitFor(() -> game.screenId == id && LavaGameCanvas.inputEnabled);
    }

    public static void press(int... keys) {
        for (int key : keys)
            game.keyPressed(key);
    }

    /** From the title or the main menu, picks entry index of the main menu with 5. */
    public static void menu(int index) {
        if (game.screenId == 11) {
            screen(11);
            press(49);
        }
        screen(12);
        while (game.menuIndex != index)
            press(54);
        press(53);
    }

    /** Starts a new game, skips the story and waits for level 1's pipes. */
    public static void play(String... options) {
        title(options);
        menu(0);
        screen(60);
        press(-6);
        level(1);
    }

    /** Waits for level n to start and place its pipes. */
    public static void level(int n) {
        waitFor(() -> game.screenId == 90 && game.level == n && LavaGameCanvas.frameTick < 31);
        waitFor(() -> LavaGameCanvas.frameTick > 31 && !LavaGameCanvas.drawPlacedPipes && LavaGameCanvas.inputEnabled);
    }

    /** The lane the lava comes out of: at each pipe row a sealed pipe turns it into the next lane. */
    public static int exitLane() {
        int lane = LavaGameCanvas.startLane;
        for (int row = 0; row < 5; row++) {
            int pipe = row / 2;
            if (row % 2 == 0 && lane % 2 == 0 && game.tileGrid[lane][pipe] == 1)
                lane++;
            else if (row % 2 == 0 && lane % 2 == 1 && game.tileGrid[lane - 1][pipe] == 1)
                lane--;
            else if (row % 2 == 1 && (lane == 1 || lane == 2) && game.tileGrid[1][pipe] == 1)
                lane = 3 - lane;
        }
        return lane;
    }

    /** Walks the player to the hole above lane with 4 and 6, and seals it with 5. */
    public static void seal(int lane) {
        while (LavaGameCanvas.playerLane != lane) {
            press(LavaGameCanvas.playerLane < lane ? 54 : 52);
            waitFor(() -> !LavaGameCanvas.lastMovedLeft && !LavaGameCanvas.lastMovedRight);
        }
        press(53);
        Assert.assertEquals(lane, LavaGameCanvas.selectedLane);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out on screen " + game.screenId + ", level " + game.level + ", tick " + LavaGameCanvas.frameTick);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
