/*
 * Keeps MIDI clips as byte arrays read from resources and plays them through one shared Player.
 * loadTrack builds and prefetches a Player for a clip, closing any previous one, and playTrack
 * then starts whatever Player is loaded, so loadTrack(id) has to come before playTrack(id).
 * currentTrack names the clip taken as playing and is -1 after a load or a stop, while lastTrack
 * names the last one started. Playback exceptions are caught and ignored.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    private static ByteArrayInputStream stream = null;
    private static byte[][] clips;
    private static Player player = null;
    static int currentTrack = -1;
    static int lastTrack = -1;

    MusicPlayer() {
    }
    /**
     * Each path is read as exactly sizes[i] bytes, and readFully throws EOFException if a resource
     * is shorter.
     */
    MusicPlayer(final String[] paths, final int[] sizes) throws IOException {
        MusicPlayer.clips = new byte[paths.length][];
        for (byte i = 0; i < paths.length; ++i) {
            MusicPlayer.clips[i] = this.readResource(paths[i], sizes[i]);
        }
    }

    public static void loadTrack(final int id) {
        // Loading the current track again does nothing. Otherwise the old Player is closed and
        // currentTrack reset, so a following playTrack with this id does not return early.
        if (MusicPlayer.currentTrack != id) {
            try {
                if (null != MusicPlayer.player) {
                    MusicPlayer.player.close();
                    MusicPlayer.player = null;
                    MusicPlayer.currentTrack = -1;
                }
                MusicPlayer.stream = new ByteArrayInputStream(MusicPlayer.clips[id]);
                MusicPlayer.player = Manager.createPlayer(MusicPlayer.stream, "audio/midi");
                // realize and prefetch run here, which leaves start in playTrack with less to do.
                MusicPlayer.player.realize();
                MusicPlayer.player.prefetch();
                MusicPlayer.stream = null;
            }
            catch (Exception ex) {}
        }
    }

    public static void playTrack(final int id) {
        if (id < 0 || id >= MusicPlayer.clips.length) {
            return;
        }
        try {
            if (MusicPlayer.currentTrack == id) {
                return;
            }
            // Track 0 always gets loop count -1 and a start call, without the STARTED check used
            // for other ids.
            if (id != 0) {
                // A running player is not started again. Tracks 2 to 6
                // loop forever; other nonzero ids play once.
                if (MusicPlayer.player.getState() != Player.STARTED) {
                    if (2 == id || 3 == id || 4 == id || 5 == id || 6 == id) {
                        MusicPlayer.player.setLoopCount(-1);
                    }
                    MusicPlayer.player.start();
                }
                MusicPlayer.currentTrack = id;
                MusicPlayer.lastTrack = id;
                return;
            }
            MusicPlayer.player.setLoopCount(-1);
            MusicPlayer.player.start();
            MusicPlayer.currentTrack = id;
            MusicPlayer.lastTrack = id;
        }
        catch (Exception ex) {}
    }

    public static void stopTrack() {
        if (null != MusicPlayer.player && Player.STARTED == MusicPlayer.player.getState()) {
            try {
                // Clearing currentTrack lets playTrack start the same Player again, since stop
                // leaves it loaded.
                MusicPlayer.currentTrack = -1;
                MusicPlayer.player.stop();
            }
            catch (Exception ex) {}
        }
    }

    private byte[] readResource(final String name, final int length) throws IOException {
        final byte[] buffer = new byte[length];
        final InputStream resource = this.getClass().getResourceAsStream(name);
        try {
            new DataInputStream(resource).readFully(buffer);
        }
        finally {
            resource.close();
        }
        return buffer;
    }
}
