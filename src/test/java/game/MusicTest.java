/*
 * Checks MusicPlayer's current and last track across play and stop, that each clip's byte count
 * matches CLIP_SIZES, and that clips load whole when streams return short reads.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MusicTest {

    @Test
    public void aScenesTrackBecomesCurrentAndStoppingClearsIt() throws IOException {
        new MusicPlayer(Main.CLIPS, Main.CLIP_SIZES);
        int track = Main.trackOf(4);
        MusicPlayer.loadTrack(track);
        MusicPlayer.playTrack(track);
        assertEquals(track, MusicPlayer.currentTrack);
        MusicPlayer.stopTrack();
        assertEquals(-1, MusicPlayer.currentTrack);
        // Stopping resets currentTrack to -1 but keeps lastTrack, which startApp replays on
        // resume.
        assertEquals("kept to play again on coming back", track, MusicPlayer.lastTrack);
    }

    @Test
    public void everyClipHasItsExactSize() throws IOException {
        for (int i = 0; i < Main.CLIPS.length; i++) {
            InputStream in = MusicTest.class.getResourceAsStream(Main.CLIPS[i]);
            int n = 0;
            // Counting one byte at a time keeps the total independent of how many bytes a bulk
            // read returns.
            while (in.read() >= 0) {
                n++;
            }
            in.close();
            assertEquals(Main.CLIPS[i], Main.CLIP_SIZES[i], n);
        }
    }

    // MusicPlayer loaded anew by a loader whose resource streams give at most 16 bytes a read, as
    // a stream out of a phone's jar may
    @Test
    public void aClipReadInPiecesIsLoadedWhole() throws Exception {
        // Defines a separate MusicPlayer from the compiled class under target/classes, with its
        // own statics. Every other class comes from the parent loader.
        ClassLoader loader = new ClassLoader(MusicTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("game.MusicPlayer")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] b = Files.readAllBytes(Paths.get("target/classes/game/MusicPlayer.class"));
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Only read(byte[], int, int) is capped; FilterInputStream's read(byte[]) goes
                // through it too.
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 16));
                    }
                };
            }
        };
        Class<?> player = loader.loadClass("game.MusicPlayer");
        // The class lives in another loader, hence another runtime package, so its package-private
        // members are reached through reflection with setAccessible.
        Constructor<?> load = player.getDeclaredConstructor(String[].class, int[].class);
        load.setAccessible(true);
        load.newInstance(Main.CLIPS, Main.CLIP_SIZES);
        Field clips = player.getDeclaredField("clips");
        clips.setAccessible(true);
        for (int i = 0; i < Main.CLIPS.length; i++) {
            // Reads the static clips array via get(null) and compares each clip byte for byte with
            // its resource file.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources" + Main.CLIPS[i])), ((byte[][]) clips.get(null))[i]);
        }
    }
}
