import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and helpers: resource packs, the record store, drawing with transforms, anchors
 * and alpha, small integer rules and the input history for move sequences.
 */
public final class Assets {
    public static MIDlet midlet;
    public static boolean paused;
    public static boolean quitRequested;
    public static int frameCount;
    /** Milliseconds a frame; the main loop and the loading bar sleep to it. */
    public static int frameDelay = 66;
    /** Percent the loading bar eases toward. */
    public static int loadTarget;
    /** Entries of the open pack, or null when none is open. */
    public static byte[][] pakEntries;

    private static final String STORE_NAME = "save";
    private static final Random rnd = new Random();

    private static byte[] inputCodes = new byte[8];
    private static int[] inputAges = new int[8];
    private static int inputCount;

    // ---- packs ----

    /**
     * Reads a whole pack (int count, then int length and bytes per entry). A missing or broken
     * pack leaves an empty entry table.
     */
    public static void openPack(String name) {
        pakEntries = new byte[0][];
        InputStream in = Assets.class.getResourceAsStream(name);
        if (in == null) {
            System.out.println("pack not found: " + name);
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(in);
            int count = dis.readInt();
            byte[][] entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                entries[i] = new byte[dis.readInt()];
                dis.readFully(entries[i]);
            }
            pakEntries = entries;
        } catch (IOException e) {
            System.out.println("pack unreadable: " + name);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closePack() {
        pakEntries = null;
    }

    /** Entry i of the open pack, or null when there is no such entry. */
    public static byte[] loadBytes(int i) {
        if (pakEntries == null || i < 0 || i >= pakEntries.length) {
            System.out.println("no pack entry " + i);
            return null;
        }
        return pakEntries[i];
    }

    /** Entry i of the open pack as an image, or null when it is missing or not an image. */
    public static Image loadImage(int i) {
        byte[] data = loadBytes(i);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (RuntimeException e) {
            System.out.println("not an image: entry " + i);
            return null;
        }
    }

    public static String loadText(int i) {
        return decodeText(loadBytes(i));
    }

    /** Entry i of the named pack; a pack that is already open stays open. */
    public static byte[] loadResource(String name, int i) {
        byte[][] open = pakEntries;
        openPack(name);
        byte[] data = loadBytes(i);
        pakEntries = open;
        return data;
    }

    public static Image loadImage(String name, int i) {
        byte[][] open = pakEntries;
        openPack(name);
        Image image = loadImage(i);
        pakEntries = open;
        return image;
    }

    public static String decodeText(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Splits text at ch. A '\r' ending a piece is dropped, and nothing follows a final ch, so
     * "a\r\nb\n" gives {"a", "b"}.
     */
    public static String[] split(String text, char ch) {
        Vector parts = new Vector();
        int start = 0;
        int n = text.length();
        while (start < n) {
            int end = text.indexOf(ch, start);
            if (end < 0) {
                end = n;
            }
            String part = text.substring(start, end);
            if (part.endsWith("\r")) {
                part = part.substring(0, part.length() - 1);
            }
            parts.addElement(part);
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void releaseCache() {
        System.gc();
    }

    /** Called before a state loads its resources: frees what the last one left behind. */
    public static void prepare(int n) {
        releaseCache();
    }

    // ---- records: id n is record n + 1 of one store ----

    /** The bytes saved under id, or null when nothing was saved. */
    public static byte[] loadRecord(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (id + 1 >= store.getNextRecordID()) {
                return null;
            }
            return store.getRecord(id + 1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Saves data under id, adding empty records up to it the first time. */
    public static void saveRecord(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            while (store.getNextRecordID() <= id + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id + 1, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("record " + id + " not saved: " + e);
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- drawing ----

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /** Width of img as drawn with transform (Sprite.TRANS_* 4 to 7 swap the sides). */
    public static int transformedWidth(Image img, int transform) {
        return transform >= 4 ? img.getHeight() : img.getWidth();
    }

    public static int transformedHeight(Image img, int transform) {
        return transform >= 4 ? img.getWidth() : img.getHeight();
    }

    /** Draws img transformed (Sprite.TRANS_* value) with its top-left corner at x, y. */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img == null) {
            return;
        }
        if (transform == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Places something w wide and h high inside the box by the Graphics anchor bits: 4/1/8 left,
     * centre, right; 16/2/32 top, centre, bottom. Returns {x, y} of its top-left corner.
     */
    private static int[] placeInBox(int w, int h, int x, int y, int boxW, int boxH, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x += boxW - w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += boxW - w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += boxH - h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += boxH - h;
        }
        return new int[]{x, y};
    }

    public static void drawImageInBox(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        if (img == null) {
            return;
        }
        int[] p = placeInBox(transformedWidth(img, transform), transformedHeight(img, transform), x, y, w, h, anchor);
        drawImage(g, img, p[0], p[1], transform);
    }

    /** Fills a rectangle; an alpha below 0xff blends the colour over what is there. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        if (alpha == 0xff) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }
        // Drawn as images made from the colour, since drawImage blends and keeps to the clip.
        int rows = h < 16 ? h : 16;
        int[] pixels = new int[w * rows];
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = argb;
        }
        Image strip = Image.createRGBImage(pixels, w, rows, true);
        int row = 0;
        for (; row + rows <= h; row += rows) {
            g.drawImage(strip, x, y + row, Graphics.TOP | Graphics.LEFT);
        }
        if (row < h) {
            g.drawImage(Image.createRGBImage(pixels, w, h - row, true), x, y + row, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        if (argb >>> 24 == 0xff) {
            g.setColor(argb & 0xffffff);
            g.drawLine(x1, y1, x2, y2);
        } else {
            drawBand(g, x1, y1, x2, y2, 1, 1, 1, argb);
        }
    }

    /**
     * A line with a glow: a band in argb (blended when translucent) that is startWidth wide at
     * (x1, y1), midWidth at the middle and endWidth at (x2, y2), with a one-pixel opaque core.
     */
    public static void drawGlowLine(Graphics g, int x1, int y1, int x2, int y2, int startWidth, int midWidth,
            int endWidth, int argb) {
        drawBand(g, x1, y1, x2, y2, startWidth, midWidth, endWidth, argb);
        g.setColor(argb & 0xffffff);
        g.drawLine(x1, y1, x2, y2);
    }

    /** One span across the line for each pixel along it, its width eased start - mid - end. */
    private static void drawBand(Graphics g, int x1, int y1, int x2, int y2, int w1, int w2, int w3, int argb) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        boolean steep = Math.abs(dy) >= Math.abs(dx);
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int half = steps >> 1;
        int widest = Math.max(w1, Math.max(w2, w3));
        if (widest <= 0 || argb >>> 24 == 0) {
            return;
        }
        boolean opaque = argb >>> 24 == 0xff;
        Image row = null;
        if (opaque) {
            g.setColor(argb & 0xffffff);
        } else {
            int[] pixels = new int[widest];
            for (int i = widest - 1; i >= 0; i--) {
                pixels[i] = argb;
            }
            row = Image.createRGBImage(pixels, widest, 1, true);
        }
        for (int i = 0; i <= steps; i++) {
            int px = steps == 0 ? x1 : x1 + dx * i / steps;
            int py = steps == 0 ? y1 : y1 + dy * i / steps;
            int w;
            if (i <= half) {
                w = half == 0 ? w2 : w1 + (w2 - w1) * i / half;
            } else {
                w = w2 + (w3 - w2) * (i - half) / (steps - half);
            }
            if (w <= 0) {
                continue;
            }
            if (steep) {
                px -= w >> 1;
                if (opaque) {
                    g.fillRect(px, py, w, 1);
                } else {
                    g.drawRegion(row, 0, 0, w, 1, 0, px, py, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                py -= w >> 1;
                if (opaque) {
                    g.fillRect(px, py, 1, w);
                } else {
                    g.drawRegion(row, 0, 0, w, 1, 5, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Draws text with glyph images: character c is glyphs.images[c - base], gap pixels apart. */
    public static void drawNumber(Graphics g, ImageList glyphs, char base, int gap, String text, int x, int y) {
        drawGlyphs(g, glyphs, base, gap, text, x, y, 0);
    }

    /** Like drawNumber, with the whole run placed inside the box by the anchor bits. */
    public static void drawImageText(Graphics g, ImageList glyphs, char base, int gap, String text, int x, int y,
            int w, int h, int anchor, int transform) {
        int runWidth = 0;
        int runHeight = 0;
        for (int i = 0; i < text.length(); i++) {
            Image glyph = glyph(glyphs, text.charAt(i) - base);
            if (glyph != null) {
                runWidth += transformedWidth(glyph, transform) + (runWidth > 0 ? gap : 0);
                runHeight = Math.max(runHeight, transformedHeight(glyph, transform));
            }
        }
        int[] p = placeInBox(runWidth, runHeight, x, y, w, h, anchor);
        drawGlyphs(g, glyphs, base, gap, text, p[0], p[1], transform);
    }

    private static Image glyph(ImageList glyphs, int index) {
        return index >= 0 && index < glyphs.images.length ? glyphs.images[index] : null;
    }

    private static void drawGlyphs(Graphics g, ImageList glyphs, char base, int gap, String text, int x, int y,
            int transform) {
        for (int i = 0; i < text.length(); i++) {
            Image glyph = glyph(glyphs, text.charAt(i) - base);
            if (glyph != null) {
                drawImage(g, glyph, x, y, transform);
                x += transformedWidth(glyph, transform) + gap;
            }
        }
    }

    // ---- rules ----

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(int value, boolean on, int mask) {
        return on ? value | mask : value & ~mask;
    }

    public static int clamp(int value, int lo, int hi) {
        return value < lo ? lo : (value > hi ? hi : value);
    }

    /** A random number from lo to hi, both included. */
    public static int random(int lo, int hi) {
        return lo + rnd.nextInt(hi - lo + 1);
    }

    /** Division rounded toward minus infinity: floorDiv(-1, 16) is -1. */
    public static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }

    /** Whether (x, y) lies within left..right and top..bottom, edges included. */
    public static boolean inRange(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** delta +1 inserts a null row at index, -1 removes the row at index. */
    public static int[][] resizeArray(int[][] array, int index, int delta) {
        return (int[][]) copyResized(array, array.length, new int[array.length + delta][], index, delta);
    }

    /**
     * Copies an array of the given length into resized, which is delta longer: +1 leaves a free
     * place at index, -1 drops the element at index. Returns resized.
     */
    public static Object copyResized(Object array, int length, Object resized, int index, int delta) {
        System.arraycopy(array, 0, resized, 0, index);
        System.arraycopy(array, index - Math.min(delta, 0), resized, index + Math.max(delta, 0),
                length - index + Math.min(delta, 0));
        return resized;
    }

    // ---- input sequences ----

    /**
     * Called once a frame with the code pressed this frame (0 for none). A code is kept for the
     * given number of frames after the one it was pressed in, then forgotten.
     */
    public static void recordInput(int code, int frames) {
        int kept = 0;
        for (int i = 0; i < inputCount; i++) {
            if (++inputAges[i] <= frames) {
                inputCodes[kept] = inputCodes[i];
                inputAges[kept] = inputAges[i];
                kept++;
            }
        }
        inputCount = kept;
        if (code != 0) {
            if (inputCount == inputCodes.length) {
                System.arraycopy(inputCodes, 1, inputCodes, 0, inputCount - 1);
                System.arraycopy(inputAges, 1, inputAges, 0, inputCount - 1);
                inputCount--;
            }
            inputCodes[inputCount] = (byte) code;
            inputAges[inputCount] = 0;
            inputCount++;
        }
    }

    /**
     * True when the newest kept codes equal seq (oldest first); the history is then cleared, so
     * one sequence fires once.
     */
    public static boolean matchesSequence(byte[] seq) {
        int from = inputCount - seq.length;
        if (from < 0) {
            return false;
        }
        for (int i = 0; i < seq.length; i++) {
            if (inputCodes[from + i] != seq[i]) {
                return false;
            }
        }
        inputCount = 0;
        return true;
    }
}
