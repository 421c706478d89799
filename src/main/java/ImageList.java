import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growing list of images, drawn by index. */
public final class ImageList {
    public Image[] images = new Image[0];

    public void add(Image img) {
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = img;
        images = grown;
    }

    public int getWidth(int i) {
        return images[i] == null ? 0 : images[i].getWidth();
    }

    public int getHeight(int i) {
        return images[i] == null ? 0 : images[i].getHeight();
    }

    /**
     * With w and h 0 the anchor is on the point (x, y), as Graphics anchors are; otherwise the
     * image is placed inside the box as Assets.drawImageInBox does.
     */
    public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        // A 0 x 0 box at (x, y) puts a right or bottom anchor at x - width or y - height, and a
        // centre anchor half that far, which is what anchoring on the point means.
        Assets.drawImageInBox(g, images[i], x, y, w, h, transform, anchor);
    }
}
