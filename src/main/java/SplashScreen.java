/*
 * Shows each logo image of /logo.pak, one per sub-state, on a background colour taken from the
 * pack's last entry, moving on after 20 updates or a key press. After the last logo it decodes the
 * message text, closes the pack and switches to state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// splash/loading screen
public final class SplashScreen implements GameState {
    private int bgColor;
    private int frameTimer;
    private byte[] logoColors;
    private Image logoImage;
    private int logoIndex;

    public SplashScreen() {
        Assets.frameDelay = 100;
        Assets.openPack("/logo.pak");
        // The last two entries are the text and the colour table, so the logos are entries 0 to
        // logoIndex - 1.
        logoIndex = Assets.pakEntries.length - 2;
        logoColors = Assets.loadBytes(logoIndex + 1);
    }

    public final void enter() {
        logoImage = Assets.loadImage(GameCanvas.subState);
        int pos = GameCanvas.subState * 3;
        // Each logo uses three bytes as red, green and blue. If the table is too short, the
        // previous colour is kept.
        if(logoColors.length > pos) {
            bgColor = 0xff000000 | (logoColors[pos] & 0xff) << 16 | (logoColors[pos + 1] & 0xff) << 8 | (logoColors[pos + 2] & 0xff);
        }
        frameTimer = 0;
    }

    public final void update() {
        if(frameTimer >= 20 || GameCanvas.isKeyPressed(-1)) {
            if(GameCanvas.subState < logoIndex - 1) {
                GameCanvas.queueSubState(GameCanvas.subState + 1);
            } else {
                GameCanvas.message = Assets.decodeText(Assets.loadBytes(logoIndex));
                Assets.closePack();
                GameCanvas.gotoState(2);
            }
        }
        frameTimer++;
    }

    public final void paint(Graphics graphics) {
        GameCanvas.fillScreen(graphics, bgColor);
        Assets.drawImageInBox(graphics, logoImage, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 3);
    }
}
