import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One music resource. soundEnabled is the game's one sound-on flag: play does nothing while it is
 * off. A player that cannot be made or started leaves the game silent.
 */
public final class SoundPlayer {

    public static boolean soundEnabled = true;
    public Player player;

    public SoundPlayer(String resource, String contentType) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }

    /**
     * Plays from the start, loopCount times.
     */
    public final void play(int loopCount) {
        if (!soundEnabled)
            return;
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

}
