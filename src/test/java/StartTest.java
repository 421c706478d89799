import static org.junit.Assert.*;

import org.junit.Test;

/** Splash, loading bar, title, ring menu, exit. */
public class StartTest {
    private static int background() {
        return ((Integer) Emulator.field(SplashScreen.class, Emulator.state(), "bgColor")).intValue();
    }

    @Test
    public void splashTitleMenuAndExit() {
        Emulator.start();
        Emulator.untilState(SplashScreen.class, 0, 100);
        assertEquals(0xff000000, background());
        Emulator.untilState(SplashScreen.class, 1, 40);
        assertEquals(0xffffffff, background());
        // a key skips the second logo; the loading bar then runs up to the title
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 0, 200);
        assertEquals(100, Assets.loadTarget);

        Emulator.press(Emulator.FIRE);
        Emulator.until("the ring menu", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 1 && GameCanvas.menuMode == 0;
            }
        }, 100);
        // the right soft key backs out to the title, a key brings the menu back
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(MainScreen.class, 0, 100);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the ring menu", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 1 && GameCanvas.menuMode == 0;
            }
        }, 100);
        // Down moves along the ring: start, settings, help, about, exit
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.frames(10);
        Emulator.press(Emulator.FIRE);
        Emulator.until("the loop to end", new Emulator.Condition() {
            public boolean holds() {
                return Assets.quitRequested;
            }
        }, 100);
        assertNotNull(Assets.loadRecord(0));
    }
}
