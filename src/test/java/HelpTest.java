/*
 * Walks the ring menu from the main screen into help and about, reading the canvas's private
 * message box by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The help and about pages. */
public class HelpTest {
    private static int scroll() {
        MessageBox box = (MessageBox) Emulator.field(GameCanvas.class, null, "messageBox");
        return ((Integer) Emulator.field(MessageBox.class, box, "scroll")).intValue();
    }

    @Test
    public void helpScrollsAndAboutShows() {
        Emulator.start();
        Emulator.untilState(MainScreen.class, 0, 400);
        Emulator.press(Emulator.FIRE);
        Emulator.untilMode(0);
        // Two steps down picks help, mode 1, where DOWN scrolls one line.
        Emulator.pick(2);
        Emulator.untilMode(1);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, scroll());
        // The right soft key returns to ring mode 0.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilMode(0);
        Emulator.pick(1);
        Emulator.untilMode(2);
        // The about page shows its box in mode 3.
        assertEquals(3, ((MessageBox) Emulator.field(GameCanvas.class, null, "messageBox")).mode);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilMode(0);
    }
}
