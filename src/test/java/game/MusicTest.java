package game;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;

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
        assertEquals("kept to play again on coming back", track, MusicPlayer.lastTrack);
    }

    @Test
    public void everyClipHasItsExactSize() throws IOException {
        for (int i = 0; i < Main.CLIPS.length; i++) {
            InputStream in = MusicTest.class.getResourceAsStream(Main.CLIPS[i]);
            int n = 0;
            while (in.read() >= 0) {
                n++;
            }
            in.close();
            assertEquals(Main.CLIPS[i], Main.CLIP_SIZES[i], n);
        }
    }
}
