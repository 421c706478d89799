import javax.microedition.lcdui.Image;

/**
 * One animation frame of an actor: its image and its seven boxes (x, y, width, height and a flag
 * each), relative to the middle of the actor's feet. A box of zero width or height is absent.
 */
public final class BoxSet {
    public Image image;
    public int transform;
    public short[] rects = new short[28];
    public byte[] flags = new byte[7];

    public int boxX(int i) {
        return rects[i << 2];
    }

    public int boxY(int i) {
        return rects[(i << 2) + 1];
    }

    public int boxWidth(int i) {
        return rects[(i << 2) + 2];
    }

    public int boxHeight(int i) {
        return rects[(i << 2) + 3];
    }

    public boolean hasBox(int i) {
        return rects[(i << 2) + 2] > 0 && rects[(i << 2) + 3] > 0;
    }

    public BoxSet copy() {
        BoxSet set = new BoxSet();
        set.image = image;
        set.transform = transform;
        System.arraycopy(rects, 0, set.rects, 0, 28);
        System.arraycopy(flags, 0, set.flags, 0, 7);
        return set;
    }

    /**
     * The same frame facing the other way: each box's x becomes -(x + width), the image is drawn
     * mirrored.
     */
    public BoxSet mirror() {
        BoxSet set = copy();
        set.transform = transform ^ 2;
        for (int i = 0; i < 7; i++) {
            set.rects[i << 2] = (short) -(boxX(i) + boxWidth(i));
        }
        return set;
    }
}
