/*
 * Builds MessageBox objects directly and drives update() with a key mask set in
 * GameCanvas.framePressed around each call: bit 18 ends text, bit 13 scrolls a page down and bit
 * 12 scrolls it up. Device setup is enough because no game runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text box: how each mode ends, paging, and word wrap. */
public class MessageBoxTest {
    private static String[] lines(MessageBox box) {
        return (String[]) Emulator.field(MessageBox.class, box, "lines");
    }

    private static boolean update(MessageBox box, int keys) {
        // The mask is cleared afterwards so later calls see no key.
        GameCanvas.framePressed = keys;
        boolean done = box.update();
        GameCanvas.framePressed = 0;
        return done;
    }

    @Test
    public void dialogLineEndsOnAKeyAfterTyping() {
        Emulator.device();
        // In mode 1 the first key during typing only shows the rest of the text and returns false;
        // a second key ends the box.
        MessageBox box = new MessageBox(1, 200, 40, -1, 0xff000000, 0, 0);
        box.setText("The forge is cold tonight.");
        assertFalse(update(box, 0));
        assertFalse("a key while typing shows the rest", update(box, 1 << 18));
        assertFalse(update(box, 0));
        assertTrue(update(box, 1 << 18));
    }

    @Test
    public void typedTextEndsOnAKeyAndTickWaitsItsDelay() {
        Emulator.device();
        MessageBox box = new MessageBox(2, 200, 40, -1, 0xff000000, 0, 0);
        box.setText("abcdef");
        box.textSpeed = 3;
        assertFalse(update(box, 0));
        assertFalse(update(box, 0));
        // At text speed 3 the text is typed after three updates, then waits until a key returns
        // true.
        assertFalse("typed, the text waits", update(box, 0));
        assertTrue(update(box, 1 << 18));

        box.setText("abcdef");
        // tick returns true on its sixth call: 3 frames to type, 2 frames of delay and one more.
        box.delay = 2;
        int frames = 1;
        while (!box.tick()) {
            frames++;
        }
        assertEquals(3 + 2 + 1, frames);
    }

    @Test
    public void pageScrollsWithinItsLines() {
        Emulator.device();
        MessageBox box = new MessageBox(0, 200, 30, -1, 0xff000000, 0, 0);
        box.setText("1\n2\n3\n4\n5\n6\n7\n8");
        assertFalse(update(box, 1 << 13));
        assertEquals(1, ((Integer) Emulator.field(MessageBox.class, box, "scroll")).intValue());
        // Two presses up from scroll 1 stop at 0.
        update(box, 1 << 12);
        update(box, 1 << 12);
        assertEquals(0, ((Integer) Emulator.field(MessageBox.class, box, "scroll")).intValue());
        // Twenty presses down stop at 8 lines minus those that fit in 30 pixels of the small
        // system font.
        for (int i = 0; i < 20; i++) {
            update(box, 1 << 13);
        }
        int visible = 30 / Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        assertEquals(8 - visible, ((Integer) Emulator.field(MessageBox.class, box, "scroll")).intValue());
    }

    @Test
    public void longWordsBreakAndEmptyTextIsHarmless() {
        Emulator.device();
        MessageBox box = new MessageBox(2, 40, 40, -1, 0xff000000, 0, 0);
        String word = "Supercalifragilisticexpialidocious";
        box.setText("a " + word);
        String[] lines = lines(box);
        StringBuffer joined = new StringBuffer();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 1; i < lines.length; i++) {
            // Each piece of the long word fits in 36 pixels of the 40-wide box.
            assertTrue(font.stringWidth(lines[i]) <= 36);
            joined.append(lines[i]);
        }
        assertEquals("a", lines[0]);
        // The pieces join back into the whole word, so breaking neither drops nor adds characters.
        assertEquals(word, joined.toString());

        // Empty text gives no lines, ends on the first key, and paints without throwing.
        box.setText("");
        assertEquals(0, lines(box).length);
        assertTrue(update(box, 1 << 18));
        box.paint(Image.createImage(40, 40).getGraphics(), 0, 0);
    }
}
