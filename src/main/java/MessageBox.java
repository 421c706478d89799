import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of word-wrapped text that types out textSpeed characters a frame. Mode 0 (help) and
 * mode 3 (about) show the whole page and scroll a line with up/down. Mode 1 (dialog line) is done
 * once typed and confirmed by a key; a key while typing shows the rest. Mode 2 types on whatever
 * is pressed and is done by a key once typed.
 * Each line counts one extra character for its break, so a blank line also takes a step to type.
 */
public class MessageBox {
    private static final int MARGIN = 2;
    private static final int KEY_UP = 4096 | 4;
    private static final int KEY_DOWN = 8192 | 256;

    public int width;
    public int height;
    public int mode;
    public int textSpeed = 2;
    public int delay;

    private final int textColour;
    private final int backColour;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String[] lines = new String[0];
    private int total;
    private int shown;
    private int scroll;
    private int waited;

    public MessageBox(int mode, int width, int height, int textColour, int backColour, int a, int b) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.textColour = textColour;
        this.backColour = backColour;
    }

    /** Wraps the text to the box and starts typing it from the beginning. */
    public void setText(String text) {
        Vector out = new Vector();
        int max = width - 2 * MARGIN;
        int n = text == null ? 0 : text.length();
        int p = 0;
        while (p < n) {
            int e = text.indexOf('\n', p);
            if (e < 0) {
                e = n;
            }
            String para = text.substring(p, e);
            if (para.endsWith("\r")) {
                para = para.substring(0, para.length() - 1);
            }
            int len = para.length();
            if (len == 0) {
                out.addElement("");
            }
            int s = 0;
            while (s < len) {
                int end = s;
                int space = -1;
                while (end < len && font.substringWidth(para, s, end + 1 - s) <= max) {
                    if (para.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                if (end < len) {
                    if (para.charAt(end) == ' ') {
                        space = end;
                    }
                    if (space > s) {
                        end = space;
                    } else if (end == s) {
                        end = s + 1;
                    }
                }
                out.addElement(para.substring(s, end));
                s = end;
                while (s < len && para.charAt(s) == ' ') {
                    s++;
                }
            }
            p = e + 1;
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        total = 0;
        for (int i = 0; i < lines.length; i++) {
            total += lines[i].length() + 1;
        }
        shown = 0;
        scroll = 0;
        waited = 0;
    }

    private boolean isPage() {
        return mode == 0 || mode == 3;
    }

    private int visibleLines() {
        int rows = height / font.getHeight();
        return rows < 1 ? 1 : rows;
    }

    private void advance() {
        shown = isPage() ? total : shown + textSpeed;
        if (shown > total) {
            shown = total;
        }
    }

    /** One frame of input and typing; see the class comment for what each mode returns. */
    public boolean update() {
        if (isPage()) {
            advance();
            if (GameCanvas.isKeyPressed(KEY_UP) && scroll > 0) {
                scroll--;
            } else if (GameCanvas.isKeyPressed(KEY_DOWN) && scroll < lines.length - visibleLines()) {
                scroll++;
            }
            return false;
        }
        if (shown < total) {
            if (mode == 1 && GameCanvas.isKeyPressed(-1)) {
                shown = total;
            } else {
                advance();
            }
            return false;
        }
        return GameCanvas.isKeyPressed(-1);
    }

    /** Types on without reading keys; true once typed and delay more frames have passed. */
    public boolean tick() {
        if (shown < total) {
            advance();
        } else if (waited < delay) {
            waited++;
        } else {
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(backColour);
        g.fillRect(x, y, width, height);
        g.clipRect(x, y, width, height);
        g.setFont(font);
        g.setColor(textColour);

        int count = isPage() ? total : shown;
        int first = scroll;
        if (!isPage()) {
            // While typing, keep the line being typed in view.
            int last = -1;
            for (int i = 0, start = 0; i < lines.length && start < count; i++) {
                last = i;
                start += lines[i].length() + 1;
            }
            first = last - visibleLines() + 1;
            if (first < 0) {
                first = 0;
            }
        }
        int fh = font.getHeight();
        int start = 0;
        for (int i = 0; i < lines.length && start < count; i++) {
            int len = lines[i].length();
            if (i >= first) {
                int n = count - start < len ? count - start : len;
                g.drawSubstring(lines[i], 0, n, x + MARGIN, y + (i - first) * fh, Graphics.TOP | Graphics.LEFT);
            }
            start += len + 1;
        }
        g.setClip(cx, cy, cw, ch);
    }
}
