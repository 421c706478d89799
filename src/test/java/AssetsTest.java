/*
 * Checks the static Assets helpers and GameCanvas's store calls directly, without running the game
 * loop: Emulator.device only sets up MicroEmulator's images, fonts and memory record store. One
 * test each covers pack entries, record round trips and short records, the recent-input matcher,
 * and inserting or removing array rows at an index.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pack, record, input-sequence and array rules under every job. */
public class AssetsTest {
    @Test
    public void packsReadEntriesAndMissOutsideThem() {
        Emulator.device();
        Assets.openPack("/menu.pak");
        // menu.pak has 23 entries, so index 23 is past the end and gives null, and entry 22 loads
        // as text but not as an image.
        assertEquals(23, Assets.pakEntries.length);
        assertEquals(100, Assets.loadImage(0).getWidth());
        assertTrue(Assets.loadText(22).length() > 0);
        assertNull(Assets.loadBytes(23));
        assertNull(Assets.loadImage(22));
        Assets.closePack();
        // a pack opened for one entry leaves the open pack alone
        Assets.openPack("/logo.pak");
        // The two-argument load reads menu.pak for one entry, yet pakEntries still holds
        // logo.pak's 4 entries afterwards.
        assertNotNull(Assets.loadImage("/menu.pak", 17));
        assertEquals(4, Assets.pakEntries.length);
        // A missing pack leaves an empty entry table rather than the previous one.
        Assets.openPack("/none.pak");
        assertEquals(0, Assets.pakEntries.length);
        assertNull(Assets.loadResource("/none.pak", 0));
    }

    @Test
    public void recordsRoundTripAndShortOnesFail() {
        Emulator.device();
        assertNull(Assets.loadRecord(3));
        // Byte setting 2 is the slot, so slot 2 saves to record 3.
        GameCanvas.setByteSetting(2, 2);
        GameCanvas.setIntOption(1, 77);
        GameCanvas.setByteOption(4, 5);
        GameCanvas.saveStore(1);
        assertEquals(12 + 5, Assets.loadRecord(3).length);
        // The store is reset first so that the 77 and 5 checked next must come back through
        // loadStore.
        GameCanvas.resetStore(1);
        assertTrue(GameCanvas.loadStore(1));
        assertEquals(77, GameCanvas.getIntOption(1));
        assertEquals(5, GameCanvas.getByteOption(4));
        // the slot setting picks the record: slot 0 is record 1, still empty
        GameCanvas.setByteSetting(2, 0);
        assertFalse(GameCanvas.loadStore(1));
        // Five bytes are too short, so loadStore fails, yet the first four already set int option
        // 0 to 9 as a big-endian int.
        Assets.saveRecord(1, new byte[]{0, 0, 0, 9, 0});
        assertFalse("a short record", GameCanvas.loadStore(1));
        assertEquals(9, GameCanvas.getIntOption(0));
    }

    @Test
    public void sequencesMatchRecentCodesOnce() {
        byte[] run = {3, 3};
        Assets.recordInput(3, 3);
        // A code 0 between the two 3s still lets the run match.
        Assets.recordInput(0, 3);
        Assets.recordInput(3, 3);
        assertTrue(Assets.matchesSequence(run));
        // A match is used up, so the same inputs don't match a second time.
        assertFalse("fires once", Assets.matchesSequence(run));
        Assets.recordInput(3, 3);
        for (int i = 0; i < 4; i++) {
            // Four 0s between the 3s spread the run too far apart.
            Assets.recordInput(0, 3);
        }
        Assets.recordInput(3, 3);
        assertFalse("too slow", Assets.matchesSequence(run));
        // A different code, 4, between the 3s breaks the run.
        Assets.recordInput(4, 3);
        Assets.recordInput(3, 3);
        assertFalse(Assets.matchesSequence(run));
    }

    @Test
    public void arraysGrowAndShrinkAtAnIndex() {
        int[][] rows = {{1}, {2}, {3}};
        // A delta of 1 at index 1 inserts a null row there and shifts later rows up; a delta of -1
        // at 0 drops the first row.
        int[][] grown = Assets.resizeArray(rows, 1, 1);
        assertEquals(4, grown.length);
        assertNull(grown[1]);
        assertEquals(2, grown[2][0]);
        int[][] shrunk = Assets.resizeArray(rows, 0, -1);
        assertEquals(2, shrunk.length);
        assertEquals(2, shrunk[0][0]);
        Actor[] actors = Actor.resizeArray(new Actor[2], 2, 1);
        assertEquals(3, actors.length);
        assertEquals(2, Actor.resizeArray(actors, 1, -1).length);
    }
}
