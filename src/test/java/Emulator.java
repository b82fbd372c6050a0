import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator without a display, as the phone would, and waits for the
 * game's own state.
 */
public class Emulator {

    public static MainMidlet start() {
        System.setProperty("java.awt.headless", "true");
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
        return (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits for the title screen. */
    public static LavaGameCanvas title() {
        return title(start());
    }

    public static LavaGameCanvas title(MainMidlet midlet) {
        waitFor(() -> midlet.game != null && midlet.game.screenId == 11);
        return midlet.game;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
