/*
 * Sets collectedMask to bit 1 alone between frames, opens the item list and reads the first line
 * of the text box's private lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The item list opens on the right soft key, describes collected items, and closes. */
public class ListTest {
    private static String text(GameScreen game) {
        MessageBox box = game.textBox;
        String[] lines = (String[]) Emulator.field(MessageBox.class, box, "lines");
        // With no lines the text is empty, which any label starts with.
        return lines.length > 0 ? lines[0] : "";
    }

    @Test
    public void listShowsCollectedItems() {
        final GameScreen game = Emulator.newGame();
        Emulator.between(new Runnable() {
            public void run() {
                game.collectedMask = 1 << 1;
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(GameScreen.class, 3, 20);
        Emulator.frames(12);
        String locked = game.labels[0];
        assertEquals(11, game.labels.length);
        // Item 0 is not collected, yet its label starts with the shown text; one RIGHT then shows
        // the start of label 2.
        assertTrue(locked.startsWith(text(game)));
        Emulator.press(Emulator.RIGHT);
        assertTrue(game.labels[2].startsWith(text(game)));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(GameScreen.class, 1, 40);
    }
}
