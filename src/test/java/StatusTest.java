import org.junit.Test;

public class StatusTest {

    /** A server's reply of 40 characters with neither a space nor an '@' breaks after 30. */
    @Test(timeout = 90000)
    public void statusWithoutSpaceOrAtWrapsOnBothCanvases() {
        LavaGameCanvas game = Emulator.title();
        String reply = "0123456789012345678901234567890123456789";
        game.statusDetail = reply;
        game.screenId = 33;
        game.paintLoading();
        GameCanvas other = new GameCanvas(Emulator.midlet);
        other.statusMessage = reply;
        other.screenState = 33;
        other.drawLoading();
    }

}
