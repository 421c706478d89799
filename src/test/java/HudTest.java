/*
 * Paints the screen between two frames and compares areas of it pixel by pixel with images held in
 * the game screen's private sprite lists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The HUD on the screen: the energy markers of a charge, and a lives count drawn over the old one. */
public class HudTest {
    @Test
    public void energyMarkersAndNewLivesCountShow() {
        final GameScreen game = Emulator.newGame();
        Emulator.between(new Runnable() {
            public void run() {
                // Setting bit 4 of collectedMask lets a held DOWN charge, raising the private
                // energy past 3.
                game.collectedMask |= 1 << 4;
            }
        });
        GameCanvas.instance.keyPressed(Emulator.DOWN);
        Emulator.until("a charge", new Emulator.Condition() {
            public boolean holds() {
                return ((Integer) Emulator.field(GameScreen.class, game, "energy")).intValue() > 3;
            }
        }, 60);
        // The screen is taken while DOWN is still held, so the charge markers are on it.
        Image screen = Emulator.screen();
        GameCanvas.instance.keyReleased(Emulator.DOWN);
        Image marker = ((ImageList) Emulator.field(GameScreen.class, game, "hudSprites")).images[1];
        // The top-left 2 x 6 pixels of marker image 1 must match the screen exactly at (81, 20).
        assertArrayEquals("the first marker at x 81 of the strip", Emulator.pixels(marker, 0, 0, 2, 6),
                Emulator.pixels(screen, 81, 20, 2, 6));

        // a fall into level 0's pit takes a life: 3 -> 2
        Emulator.place(game.hero, 296, 220);
        Emulator.until("the respawn", new Emulator.Condition() {
            public boolean holds() {
                return game.hero.stats[9] == 2 && game.hero.state == 0;
            }
        }, 300);
        Image two = ((ImageList) Emulator.field(GameScreen.class, game, "countdownDigits")).images[2];
        // Digit 2 must match exactly, so no pixel of the old 3 may remain.
        assertArrayEquals("a clean 2 beside the portrait", Emulator.pixels(two, 0, 0, 7, 10),
                Emulator.pixels(Emulator.screen(), 53, 8, 7, 10));
    }
}
