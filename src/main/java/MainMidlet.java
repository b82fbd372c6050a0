/*
 * Starts the application and routes form commands back to the game canvas. The constructor only
 * prepares the display and the splash. startApp shows the splash and starts its loading thread on
 * the first call only, and that thread creates the LavaGameCanvas stored in game. commandAction
 * copies the login and invite fields into shared state, then returns to the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener{

    public Display display;
    public LavaGameCanvas game;
    public SplashCanvas splash;
    public boolean firstStart = true;

    public TextField nameField, passwordField;
    public Command loginCommand = new Command("Login", Command.HELP, 1),
                  cancelCommand = new Command("Cancel", Command.BACK, 1);

    public TextField inviteNameField,inviteEmailField;
    public Command inviteCommand = new Command("Invite", Command.HELP, 1);
    public String inviteName,inviteEmail;

    public MainMidlet() {
        display = Display.getDisplay(this);
        splash = new SplashCanvas(this);
    }

    public final void startApp() throws MIDletStateChangeException{
        // The guard keeps a resume after pauseApp from restarting loading.
        if (firstStart) {
            firstStart = false;
            splash.thread = new Thread(splash);
            splash.thread.start();
            display.setCurrent(splash);
        }
    }

    public final void pauseApp(){
    }

    public final void destroyApp(boolean unconditional) {
        // game stays null until the splash thread builds it, so any exception here is swallowed
        // and shutdown continues.
        try{
            game.timer.cancel();
        }catch (Exception e) {
        }
        System.gc();
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == cancelCommand) {
            display.setCurrent(game);
            if (LavaGameCanvas.introMusic.soundEnabled)
                LavaGameCanvas.introMusic.play(1);
        }else if (command == loginCommand) {
            game.userData.phone = nameField.getString();
            // The password is read only for request type 2; both submit commands queue screen 33
            // before switching back.
            if (game.requestType == 2)
                game.userData.password = passwordField.getString();
            game.changeScreenDelayed(33);
            display.setCurrent(game);
        }else if (command == inviteCommand){
            inviteName = inviteNameField.getString();
            inviteEmail = inviteEmailField.getString();
            game.changeScreenDelayed(33);
            display.setCurrent(game);
        }
    }
}
