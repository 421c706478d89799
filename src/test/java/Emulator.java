import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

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
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device",
                    "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GameMIDlet"});
            until("the canvas exists", new Condition() {
                public boolean holds() {
                    return GameCanvas.instance != null;
                }
            }, 100);
        }
    }

    /** Sets up MicroEmulator's device (images, fonts, memory record store) without running the game. */
    public static synchronized void device() {
        if (!started) {
            started = true;
            Headless host = new Headless();
            java.util.List params = new java.util.ArrayList();
            params.add("--rms");
            params.add("memory");
            ((org.microemu.app.Common) field(Headless.class, host, "emulator")).initParams(params,
                    new org.microemu.app.util.DeviceEntry("Default device", null,
                            org.microemu.device.impl.DeviceImpl.DEFAULT_LOCATION, true, false),
                    org.microemu.device.j2se.J2SEDevice.class);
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

    /**
     * Runs the action on the test thread while the game thread sleeps between two frames, so
     * both never touch the game at once.
     */
    public static void between(Runnable action) {
        Assets.frameDelay = 200;
        final int next = Assets.frameCount + 1;
        long deadline = System.currentTimeMillis() + 10000;
        while (Assets.frameCount < next) {
            Assets.frameDelay = 200;
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
            sleep(1);
        }
        action.run();
    }

    public static GameScreen game() {
        return (GameScreen) state();
    }

    /** Waits for the game screen in the given sub-state and returns it. */
    public static GameScreen game(Class type, int subState, int maxFrames) {
        untilState(type, subState, maxFrames);
        return game();
    }

    /** Starts a new game in the chosen (empty) slot and waits for play (or keeps the running one). */
    public static GameScreen newGame() {
        start();
        if (state() instanceof GameScreen) {
            return game();
        }
        untilState(MainScreen.class, 0, 600);
        press(FIRE);
        untilState(MainScreen.class, 1, 100);
        until("the ring menu", new Condition() {
            public boolean holds() {
                return GameCanvas.menuMode == 0;
            }
        }, 100);
        press(FIRE);
        untilState(MainScreen.class, 2, 100);
        press(FIRE);
        return game(GameScreen.class, 1, 800);
    }

    /** Waits for a settled ring-menu mode (GameCanvas.menuMode). */
    public static void untilMode(final int mode) {
        until("menu mode " + mode, new Condition() {
            public boolean holds() {
                return GameCanvas.menuMode == mode && GameCanvas.pendingMode < 0 && GameCanvas.phase == 0;
            }
        }, 200);
    }

    /** Moves down the ring by steps and picks the item. */
    public static void pick(int steps) {
        for (int i = 0; i < steps; i++) {
            press(DOWN);
        }
        frames(8);
        press(FIRE);
    }

    /** The screen as the host has the game paint it, taken between two frames (240 x 320). */
    public static Image screen() {
        final Image screen = Image.createImage(240, 320);
        between(new Runnable() {
            public void run() {
                GameCanvas.instance.paint(screen.getGraphics());
            }
        });
        return screen;
    }

    /** The pixels of the w x h area of an image at (x, y). */
    public static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        return pixels;
    }

    /** Calls a private method of the game screen, as the game itself would. */
    public static Object call(Object target, String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Places a level entry {template, tileX, tileY, facing, param} through GameScreen.spawnEntry. */
    public static void spawn(final int template, final int tileX, final int tileY, final int facing, final int param) {
        between(new Runnable() {
            public void run() {
                call(game(), "spawnEntry", new Class[]{short[].class},
                        new Object[]{new short[]{(short) template, (short) tileX, (short) tileY, (short) facing, (short) param}});
            }
        });
    }

    /** Puts an actor's feet at pixel (x, y) between two frames. */
    public static void place(final Actor actor, final int x, final int y) {
        between(new Runnable() {
            public void run() {
                actor.setPosition(x << 6, y << 6);
            }
        });
    }

    /** The running GameState (GameCanvas keeps it private). */
    public static Object state() {
        return field(GameCanvas.class, null, "state");
    }

    /** A private field of an object (or a static one, with target null). */
    public static Object field(Class type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void untilState(final Class type, final int subState, int maxFrames) {
        until(type.getName() + " sub-state " + subState, new Condition() {
            public boolean holds() {
                return type.isInstance(state()) && GameCanvas.subState == subState && settled();
            }
        }, maxFrames);
        frames(1);
    }

    /** No transition and no loading bar: input reaches the game. */
    public static boolean settled() {
        return GameCanvas.phase == 0 && !((Boolean) field(GameCanvas.class, null, "loadingActive")).booleanValue();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
