/*
 * Opens the settings row from the ring menu, cycles the volume with FIRE, leaves with the right
 * soft key, and reads record 0 back as a DataInputStream.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The volume setting, kept in record 0. */
public class MenuTest {
    @Test
    public void volumeCyclesAndIsSaved() throws Exception {
        Emulator.start();
        Emulator.untilState(MainScreen.class, 0, 400);
        Emulator.press(Emulator.FIRE);
        Emulator.untilMode(0);
        Emulator.pick(1);
        Emulator.untilMode(0);
        // the settings row holds the current volume item (level 2 at first start) and back
        assertEquals(9, GameCanvas.menuRows[1][0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, GameCanvas.getByteSetting(0));
        // FIRE at level 3 wraps the volume to 0.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.getByteSetting(0));
        assertEquals(7, GameCanvas.menuRows[1][0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.frames(2);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Assets.loadRecord(0)));
        // Record 0 starts with an int count of starts, 1 on a first run, followed by the volume
        // byte.
        assertEquals("starts", 1, record.readInt());
        assertEquals("volume level", 0, record.readByte());
    }
}
