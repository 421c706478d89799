import static org.junit.Assert.*;

import org.junit.Test;

/** The left soft key pauses play with a menu: back to play, ..., back to the main menu. */
public class PauseMenuTest {
    @Test
    public void pauseMenuResumesAndLeaves() {
        final GameScreen game = Emulator.newGame();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.untilMode(0);
        assertArrayEquals(new byte[]{0, 6, 4, 5, 1}, GameCanvas.menuRows[2]);
        assertNull(game.camera);
        // item 0 goes back to play with the camera rebuilt
        Emulator.press(Emulator.FIRE);
        Emulator.until("play", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.menuRows == null && game.camera != null;
            }
        }, 100);
        int x = game.hero.x;
        Emulator.hold(Emulator.RIGHT, 4);
        assertTrue(game.hero.x > x);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.untilMode(0);
        Emulator.pick(4);
        Emulator.untilState(MainScreen.class, 0, 200);
    }
}
