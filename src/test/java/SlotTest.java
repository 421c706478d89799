/*
 * Builds save-slot records byte by byte, stores them through Assets and drives the menus into the
 * slot list, where the test checks a used slot's shown values, clears it with the 0 key and backs
 * out. Record n+1 holds slot n: record 2 fills slot 1 while slot 0 stays empty. Other tests call
 * play() and slot() to start a game from a chosen record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The save slots: choose, show a used slot, clear it, go back. */
public class SlotTest {
    /**
     * A slot record as GameCanvas.saveStore(1) lays it out: ints collected items, opened doors,
     * swords; bytes lives, health, level, easy flag, best level.
     */
    static byte[] slot(int items, int doors, int swords, int lives, int health, int level, int best) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(items);
            out.writeInt(doors);
            out.writeInt(swords);
            // The three ints take 12 bytes and these five take one byte each, 17 in all; the easy
            // flag is always written as 0.
            out.write(new byte[]{(byte) lives, (byte) health, (byte) level, 0, (byte) best});
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /** Continues the game saved in record (slot 0). */
    static GameScreen play(byte[] record) {
        Emulator.start();
        Assets.saveRecord(1, record);
        toSlots();
        Emulator.press(Emulator.FIRE);
        return Emulator.game(GameScreen.class, 1, 800);
    }

    static void toSlots() {
        // Title, then Fire opens the ring menu and Fire again picks its first entry, start, which
        // leads to the slot list.
        Emulator.untilState(MainScreen.class, 0, 400);
        Emulator.press(Emulator.FIRE);
        Emulator.untilMode(0);
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 2, 100);
    }

    /** True when the glyph's opaque pixels stand somewhere on the screen. */
    private static boolean shows(Image screen, Image glyph) {
        int w = glyph.getWidth();
        int h = glyph.getHeight();
        int[] g = Emulator.pixels(glyph, 0, 0, w, h);
        int[] s = Emulator.pixels(screen, 0, 0, 240, 320);
        for (int y = 0; y + h <= 320; y++) {
            for (int x = 0; x + w <= 240; x++) {
                int i = 0;
                // Glyph pixel i lies at row i / w, column i % w; pixels whose alpha byte is not
                // 0xff are skipped, so only opaque ones must match the 240 by 320 screen.
                while (i < g.length && (g[i] >>> 24 != 0xff || g[i] == s[(y + i / w) * 240 + x + i % w])) {
                    i++;
                }
                if (i == g.length) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void usedSlotShowsItsValuesAndClears() throws Exception {
        Emulator.start();
        Assets.saveRecord(2, slot(0, 0, 0, 2, 9, 3, 10));
        toSlots();
        MainScreen screen = (MainScreen) Emulator.state();
        assertNull(screen.options[0]);
        Emulator.press(Emulator.DOWN);
        // Setting byte 2 follows the highlighted slot.
        assertEquals(1, GameCanvas.getByteSetting(2));
        // Health 9, lives 2, level 3 and best 10 show as 9, 2, 4 and 100.
        assertArrayEquals(new String[]{"9", "2", "4", "100"}, screen.options[1]);
        Image one = ((ImageList) Emulator.field(MainScreen.class, screen, "fontImages")).images[1];
        assertTrue("the caption leaves the 1 of best 100 in view", shows(Emulator.screen(), one));
        Emulator.press('0');
        assertNull(screen.options[1]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // From slot 1 two Up presses reach 2, so the selection wraps past slot 0.
        assertEquals(2, GameCanvas.getByteSetting(2));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(MainScreen.class, 1, 100);
    }
}
