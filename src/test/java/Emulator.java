import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's Headless host (no window, memory record store)
 * and drives it with key events frame by frame. Each test class runs in a JVM of its own.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            until("the canvas exists", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null;
                }
            }, 100);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits (with short frames) until the condition holds; fails after the given frames. */
    public static void until(String what, Condition condition, int maxFrames) {
        long end = Assets.frameCount + maxFrames;
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            Assets.frameDelay = Math.min(Assets.frameDelay, 10);
            if (Assets.frameCount > end || System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    public static void frames(int count) {
        final int end = Assets.frameCount + count;
        until(count + " frames", new Condition() {
            public boolean holds() {
                return Assets.frameCount >= end;
            }
        }, count + 5);
    }

    /** Presses and releases a key so that exactly one frame sees the press. */
    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
        frames(1);
    }

    public static void hold(int key, int count) {
        GameCanvas.instance.keyPressed(key);
        frames(count);
        GameCanvas.instance.keyReleased(key);
    }

    /** The running GameState (GameCanvas keeps it private). */
    public static Object state() {
        try {
            Field field = GameCanvas.class.getDeclaredField("state");
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void untilState(final Class type, final int subState, int maxFrames) {
        until(type.getName() + " sub-state " + subState, new Condition() {
            public boolean holds() {
                return type.isInstance(state()) && GameCanvas.subState == subState && GameCanvas.phase == 0;
            }
        }, maxFrames);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
