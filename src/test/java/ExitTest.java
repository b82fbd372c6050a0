/*
 * Picks main-menu entry 5 from the title and checks that screen 20 shows the company logo before
 * the current MIDlet changes.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheLogoThenDestroysTheMidlet() {
        LavaGameCanvas game = Emulator.title();
        Emulator.menu(5);
        Emulator.waitFor(() -> game.screenId == 20);
        assertNotNull(LavaGameCanvas.companyLogo);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
    }

}
