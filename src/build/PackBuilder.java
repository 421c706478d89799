/*
 * Turns each text list in a source folder into a binary pack. main reads the lists in sorted order
 * and passes each non-blank, non-comment line to entry, which dispatches to image or wav for
 * generated data. It then writes the entry count and the length-prefixed entries through
 * DataOutputStream, which writes big-endian ints. A line that throws stops the whole run, with the
 * list name and line number put in front of the message.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build-time pack builder: for every NAME.txt in the source folder writes NAME.pak to the output
 * folder. A list has one entry a line (blank lines and '#' lines are skipped):
 *   image W H RRGGBB|AARRGGBB [LABEL...]  placeholder PNG: filled, darker 1-pixel outline, label
 *   text FILE                             the bytes of FILE (relative to the source folder)
 *   bytes N N N ...                       raw bytes, decimal 0..255
 *   wav MS [HZ]                           8 kHz 8-bit mono PCM tone of MS milliseconds (880 Hz)
 * Pack layout: int count, then per entry int length and the bytes.
 * Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PackBuilder {
    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so Graphics2D rendering works without a display.
        System.setProperty("java.awt.headless", "true");
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        File[] lists = source.listFiles((dir, name) -> name.endsWith(".txt"));
        // Sorting fixes the order of the lists and of the printed log, which listFiles does not
        // guarantee.
        Arrays.sort(lists);
        for (File list : lists) {
            List<byte[]> entries = new ArrayList<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    // t[0] is the keyword. Because the line is trimmed first, splitting on runs of
                    // whitespace yields no empty tokens.
                    entries.add(entry(source, line.split("\\s+", -1)));
                } catch (RuntimeException | IOException e) {
                    throw new IOException(list.getName() + ":" + lineNo + ": " + e.getMessage(), e);
                }
            }
            // Drops the four characters of ".txt", so "sprites.txt" becomes "sprites.pak".
            String name = list.getName().substring(0, list.getName().length() - 4) + ".pak";
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(output, name)))) {
                out.writeInt(entries.size());
                for (byte[] data : entries) {
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            System.out.println(name + ": " + entries.size() + " entries");
        }
    }

    private static byte[] entry(File source, String[] t) throws IOException {
        switch (t[0]) {
            case "image": {
                // Tokens after the colour are rejoined with single spaces. With exactly four
                // tokens, subList(4, 4) is empty and no label is drawn.
                String label = String.join(" ", Arrays.asList(t).subList(4, t.length));
                return image(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[3], label);
            }
            case "text":
                return Files.readAllBytes(new File(source, t[1]).toPath());
            case "bytes": {
                byte[] data = new byte[t.length - 1];
                for (int i = 1; i < t.length; i++) {
                    int v = Integer.parseInt(t[i]);
                    if (v < 0 || v > 255) {
                        throw new IllegalArgumentException("byte out of range: " + v);
                    }
                    data[i - 1] = (byte) v;
                }
                return data;
            }
            case "wav":
                return wav(Integer.parseInt(t[1]), t.length > 2 ? Integer.parseInt(t[2]) : 880);
            default:
                throw new IllegalArgumentException("unknown entry: " + t[0]);
        }
    }

    private static byte[] image(int w, int h, String colour, String label) throws IOException {
        long v = Long.parseLong(colour, 16);
        // Parsing as a long accepts eight-digit values above Integer.MAX_VALUE, and the cast keeps
        // the low 32 bits. Six digits get full alpha ORed in, so "ff0000" becomes opaque red.
        int argb = colour.length() == 8 ? (int) v : 0xff000000 | (int) v;
        Color fill = new Color(argb, true);
        // Each channel is scaled to 60% and alpha is kept, so a channel of 200 becomes 120.
        Color edge = new Color(fill.getRed() * 3 / 5, fill.getGreen() * 3 / 5, fill.getBlue() * 3 / 5, fill.getAlpha());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(edge);
        g.drawRect(0, 0, w - 1, h - 1);
        if (!label.isEmpty()) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            // The starting size is h - 2, clamped to 7..12. The loop then tries one size smaller
            // at a time until the label fits within w - 2 or size 7 has been tried. For example, h
            // = 10 starts at 8.
            int size = Math.max(7, Math.min(12, h - 2));
            Font font;
            FontMetrics fm;
            do {
                font = new Font(Font.SANS_SERIF, Font.PLAIN, size--);
                fm = g.getFontMetrics(font);
            } while (size >= 7 && fm.stringWidth(label) > w - 2);
            // Uses the 299/587/114 luma weights, and a fill with alpha below 128 counts as dark.
            // Yellow (255, 255, 0) gives 225, so its label is black.
            int luma = fill.getAlpha() < 128 ? 0
                    : (fill.getRed() * 299 + fill.getGreen() * 587 + fill.getBlue() * 114) / 1000;
            g.setColor(luma < 128 ? Color.WHITE : Color.BLACK);
            g.setFont(font);
            g.setClip(0, 0, w, h);
            // Centres the ascent-plus-descent box vertically. A label that is still too wide at
            // size 7 gets a negative x and is cut off by the clip.
            g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] wav(int ms, int hz) throws IOException {
        int rate = 8000;
        // One byte per sample at 8 bits mono, so 500 ms gives 4000 samples.
        int n = rate * ms / 1000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // reverseBytes turns DataOutputStream's big-endian output into the little-endian order WAV
        // needs. The RIFF size is the 36 header bytes that follow this field plus n data bytes.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate)); // bytes a second
        out.writeShort(Short.reverseBytes((short) 1)); // block align
        out.writeShort(Short.reverseBytes((short) 8)); // bits a sample
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // A sine fading out over the last quarter, so it ends without a click.
            double fade = Math.min(1.0, (n - i) / (n / 4.0 + 1));
            // 8-bit PCM is unsigned, so samples are centred on 128. Amplitude 60 keeps them within
            // 68..188. The + 1 in the fade's divisor avoids dividing by zero when n is below 4.
            out.writeByte(128 + (int) Math.round(60 * fade * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return bytes.toByteArray();
    }
}
