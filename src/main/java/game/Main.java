package game;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a list of what can be played, the city with each of the three cars and the three
 * screen games; choosing one starts it on a Screen, and Back returns to the list.
 */
public final class Main extends MIDlet implements CommandListener {

    static final String[] ENTRIES = { "City: car 1 (hold traffic)", "City: car 2 (boost)", "City: car 3 (cones)", "Catch", "Panel", "Slots" };
    // placeholder tunes; id 1 is never played and shares the list's clip
    static final String[] CLIPS = { "/music0.mid", "/music0.mid", "/music2.mid", "/music3.mid", "/music4.mid", "/music5.mid" };
    static final int[] CLIP_SIZES = { 92, 92, 92, 92, 92, 92 };

    private final Command exit = new Command("Exit", Command.EXIT, 1);
    private final Command back = new Command("Back", Command.BACK, 1);
    private List list;
    private Screen screen;

    protected void startApp() {
        if (list == null) {
            try {
                new MusicPlayer(CLIPS, CLIP_SIZES);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            list = new List("Play", List.IMPLICIT, ENTRIES, null);
            list.addCommand(exit);
            list.setCommandListener(this);
            Display.getDisplay(this).setCurrent(list);
            play(0);
        } else {
            play(MusicPlayer.lastTrack);
        }
    }

    // a scene's own looping track: the city 2, the screen games 3 to 5
    static int trackOf(int entry) {
        return entry < 3 ? 2 : entry;
    }

    private static void play(int track) {
        MusicPlayer.loadTrack(track);
        MusicPlayer.playTrack(track);
    }

    protected void pauseApp() {
        MusicPlayer.stopTrack();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
        MusicPlayer.stopTrack();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == back) {
            screen.stop();
            screen = null;
            MusicPlayer.stopTrack();
            Display.getDisplay(this).setCurrent(list);
            play(0);
        } else if (c == List.SELECT_COMMAND) {
            int entry = list.getSelectedIndex();
            screen = new Screen(new Level(entry), back, this);
            MusicPlayer.stopTrack();
            play(trackOf(entry));
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }
}
