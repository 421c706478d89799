import static org.junit.Assert.*;

import org.junit.Test;

/** The hero walks, runs on a double tap, jumps, attacks in combos and uses charged moves. */
public class PlayTest {
    private static void waitState(final Actor hero, final int state, int frames) {
        Emulator.until("hero state " + state, new Emulator.Condition() {
            public boolean holds() {
                return hero.state == state;
            }
        }, frames);
    }

    @Test
    public void heroMoves() {
        final GameScreen game = Emulator.newGame();
        final Actor hero = game.hero;
        assertNotNull(game.camera);
        int startX = hero.x;
        Emulator.hold(Emulator.RIGHT, 6);
        assertTrue("walks right", hero.x > startX + 15);

        Emulator.press(Emulator.UP);
        assertEquals(2, hero.state);
        Emulator.frames(4);
        assertTrue("rises", hero.y < 256 - 20);
        waitState(hero, 0, 60);

        // the closed left door stops him
        Emulator.hold(Emulator.LEFT, 40);
        int stopped = hero.x;
        Emulator.hold(Emulator.LEFT, 5);
        assertEquals(stopped, hero.x);
        assertTrue(stopped > 32);

        // double tap toward the facing: run
        Emulator.press(Emulator.RIGHT);
        waitState(hero, 0, 20);
        GameCanvas.instance.keyPressed(Emulator.RIGHT);
        Emulator.frames(1);
        GameCanvas.instance.keyReleased(Emulator.RIGHT);
        GameCanvas.instance.keyPressed(Emulator.RIGHT);
        Emulator.frames(2);
        GameCanvas.instance.keyReleased(Emulator.RIGHT);
        assertEquals(6, hero.state);
        waitState(hero, 0, 60);

        // holding fire chains the combo 8 -> 9
        GameCanvas.instance.keyPressed(Emulator.FIRE);
        waitState(hero, 8, 5);
        waitState(hero, 9, 20);
        GameCanvas.instance.keyReleased(Emulator.FIRE);
        waitState(hero, 0, 60);

        // with power 4 collected, holding Down charges energy; Right then dashes (action 16)
        Emulator.between(new Runnable() {
            public void run() {
                game.collectedMask |= 1 << 4;
            }
        });
        GameCanvas.instance.keyPressed(Emulator.DOWN);
        Emulator.frames(8);
        Emulator.press(Emulator.RIGHT);
        GameCanvas.instance.keyReleased(Emulator.DOWN);
        assertEquals(16, hero.state);
    }
}
