/**
 * The view on the stage: where it sits on the screen (screenX, screenY, width, height) and which
 * part of the map it shows (scrollX, scrollY, kept inside the map). active false freezes it.
 */
public final class Camera {
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int scrollX;
    public int scrollY;
    public boolean active = true;
    private int mapWidth;
    private int mapHeight;

    public Camera(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public void setScreenOrigin(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void lookAt(int x, int y) {
        scrollTo(x - (width >> 1), y - (height >> 1));
    }

    public void scrollTo(int x, int y) {
        if (active) {
            scrollX = Math.max(0, Math.min(x, mapWidth - width));
            scrollY = Math.max(0, Math.min(y, mapHeight - height));
        }
    }

    /**
     * Moves percentX and percentY percent of the way toward centring (x, y), at least a pixel.
     */
    public void follow(int x, int y, int percentX, int percentY) {
        int oldX = scrollX;
        int oldY = scrollY;
        lookAt(x, y);
        scrollTo(oldX + ease(scrollX - oldX, percentX), oldY + ease(scrollY - oldY, percentY));
    }

    private static int ease(int gap, int percent) {
        int step = gap * percent / 100;
        return step != 0 ? step : (gap > 0 ? 1 : (gap < 0 ? -1 : 0));
    }

    /**
     * True where follow(x, y) stops, also when the map edge keeps (x, y) off the centre.
     */
    public boolean isCenteredOn(int x, int y) {
        int oldX = scrollX;
        int oldY = scrollY;
        lookAt(x, y);
        boolean centred = scrollX == oldX && scrollY == oldY;
        scrollX = oldX;
        scrollY = oldY;
        return centred;
    }

    public int getCenterX() {
        return scrollX + (width >> 1);
    }

    public int getCenterY() {
        return scrollY + (height >> 1);
    }

    public boolean isOutside(Actor actor) {
        return actor.x < scrollX || actor.x > scrollX + width || actor.y < scrollY || actor.y > scrollY + height;
    }
}
