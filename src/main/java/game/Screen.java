/*
 * Runs one Level as a full-screen scene. start launches a thread that, once per tick, updates the
 * level, repaints it and waits for the paint to finish, then sleeps for the rest of Level.TICK_MS.
 * paint and the key handlers lock the same level as the update, so updates, drawing and input
 * never overlap. stop clears the running flag and stops the level under that lock; the thread then
 * leaves its loop at its next check.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of a scene: runs its level's loop at a steady tick, forwards keys,
 * paints. A full screen shows no command labels, so either soft key gives its one command.
 */
final class Screen extends Canvas implements Runnable {

    private final Level level;
    private final Command back;
    private final CommandListener listener;
    private final Renderer renderer = new Renderer();
    /**
     * Volatile so the loop thread sees the false written by stop from another thread.
     */
    private volatile boolean running;

    Screen(Level level, Command back, CommandListener listener) {
        this.level = level;
        this.back = back;
        this.listener = listener;
        addCommand(back);
        setCommandListener(listener);
        setFullScreenMode(true);
    }

    final void start() {
        running = true;
        new Thread(this).start();
    }

    final void stop() {
        running = false;
        // Taking the lock waits out any update in progress, so level.stop never runs mid-tick.
        synchronized (level) {
            level.stop();
        }
    }

    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            synchronized (level) {
                level.update();
            }
            repaint();
            serviceRepaints();
            // Sleeps for whatever remains of the tick. If the update and paint overran it, the
            // thread still sleeps 1 ms so other threads can run.
            long rest = Level.TICK_MS - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (level) {
            renderer.paint(g, level);
        }
    }

    private int action(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys;
            // those are passed on as action 0.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Codes -6 and -7 go straight to the listener as Back and never reach the level.
        if (keyCode == -6 || keyCode == -7) {
            listener.commandAction(back, this);
            return;
        }
        synchronized (level) {
            level.keyPressed(keyCode, action(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (level) {
            level.keyReleased(keyCode, action(keyCode));
        }
    }
}
