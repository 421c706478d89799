import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound effects. Every media call is guarded: without a sound device, or on a host
 * without media support, the sounds are silent and nothing else changes. A player that has been
 * started is never restarted but replaced by a fresh one from the same bytes, because some hosts
 * (MicroEmulator among them) close a player once it stops.
 */
public final class SoundManager {
    private static byte[][] sounds = new byte[0][];
    /** A prefetched player not yet started, per sound. */
    private static Player[] ready = new Player[0];
    /** The player last started, per sound. */
    private static Player[] playing = new Player[0];
    private static int volume = 100;
    private static boolean paused;

    private SoundManager() {
    }

    /**
     * Makes sound index from entry index of the open pack (a WAV file). kind and loops are the
     * callers' constants (0 and 1: a wav played once).
     */
    public static void load(int index, int kind, int loops) {
        if (index >= sounds.length) {
            byte[][] grownSounds = new byte[index + 1][];
            Player[] grownReady = new Player[index + 1];
            Player[] grownPlaying = new Player[index + 1];
            System.arraycopy(sounds, 0, grownSounds, 0, sounds.length);
            System.arraycopy(ready, 0, grownReady, 0, ready.length);
            System.arraycopy(playing, 0, grownPlaying, 0, playing.length);
            sounds = grownSounds;
            ready = grownReady;
            playing = grownPlaying;
        }
        close(ready[index]);
        close(playing[index]);
        playing[index] = null;
        sounds[index] = Assets.loadBytes(index);
        ready[index] = create(index);
    }

    private static Player create(int index) {
        if (sounds[index] == null) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/x-wav");
            if (p != null) {
                p.realize();
                p.prefetch();
                applyVolume(p);
            }
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Plays sound index from its start (cutting off its last play), unless paused or at volume 0. */
    public static void play(int index) {
        if (paused || volume <= 0 || index < 0 || index >= sounds.length) {
            return;
        }
        close(playing[index]);
        Player p = ready[index] != null ? ready[index] : create(index);
        ready[index] = null;
        playing[index] = p;
        if (p != null) {
            try {
                p.start();
            } catch (Throwable t) {
            }
        }
    }

    public static void setVolume(int percent) {
        volume = percent;
        for (int i = 0; i < sounds.length; i++) {
            applyVolume(ready[i]);
            applyVolume(playing[i]);
            if (percent <= 0) {
                close(playing[i]);
                playing[i] = null;
            }
        }
    }

    private static void applyVolume(Player p) {
        if (p == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable t) {
        }
    }

    /** Stops every sound; play does nothing until resume. */
    public static void pause() {
        paused = true;
        for (int i = 0; i < sounds.length; i++) {
            close(playing[i]);
            playing[i] = null;
        }
    }

    public static void resume() {
        paused = false;
    }

    public static void release() {
        for (int i = 0; i < sounds.length; i++) {
            close(ready[i]);
            close(playing[i]);
            ready[i] = null;
            playing[i] = null;
        }
    }

    private static void close(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }
}
