import static org.junit.Assert.*;

import org.junit.Test;

/**
 * On levels 4 and 9: the sword's dialog, the boss scene (the boss on the arena's ledge, its
 * throws at the hero who took the sword, jump on the shown key), the bridge cutscene.
 */
public class StoryTest {
    /** The hero tops the climb on the arena's ledge (tile 4, row 6) and walks right into the sword. */
    static void takeSword(GameScreen game) {
        Emulator.place(game.hero, 4 * 16 + 8, 7 * 16);
        GameCanvas.instance.keyPressed(Emulator.RIGHT);
        Emulator.untilState(GameScreen.class, 5, 60);
        GameCanvas.instance.keyReleased(Emulator.RIGHT);
        ItemTest.readDialog();
        Emulator.untilState(GameScreen.class, 7, 40);
    }

    /** Waits out the boss scene (the hero kept safe) and reads its closing dialog. */
    static void outlastBoss(final GameScreen game) {
        Emulator.until("the closing dialog", new Emulator.Condition() {
            public boolean holds() {
                game.hero.stats[3] = 100;
                return GameCanvas.subState == 5;
            }
        }, 700);
        ItemTest.readDialog();
    }

    /** A key seen by one frame. */
    private static void tap(int key) {
        GameCanvas.instance.keyPressed(key);
        Emulator.frames(1);
        GameCanvas.instance.keyReleased(key);
    }

    @Test
    public void answeredThrowsMissUnansweredOnesHit() {
        final GameScreen game = SlotTest.play(SlotTest.slot(0, 0xf, 0, 3, 20, 4, 4));
        takeSword(game);
        Actor boss = game.stage.layers[5][0];
        assertEquals(25, boss.type);
        // a wrong digit at once does nothing; each spark is answered eight frames after it shows
        java.util.Vector seen = new java.util.Vector();
        int due = -1;
        int health = 20;
        for (int frame = 0; GameCanvas.subState == 7 && frame < 700; frame++) {
            Actor[] effects = game.stage.layers[9];
            for (int i = 0; i < effects.length; i++) {
                if (effects[i].anim == 5 && !seen.contains(effects[i])) {
                    seen.addElement(effects[i]);
                    due = frame + 8;
                    if (seen.size() == 2) {
                        health = game.hero.stats[4];
                    }
                    if (game.hero.state == 0) {
                        tap('0' + (game.sparkIndex + 1) % 10);
                        frame++;
                        assertEquals(0, game.hero.state);
                    }
                }
            }
            if (frame == due) {
                tap('0' + game.sparkIndex);
            }
            Emulator.frames(1);
        }
        assertEquals("the closing dialog", 5, GameCanvas.subState);
        assertEquals("the boss on the ledge", 7 * 16, boss.y);
        assertTrue(seen.size() > 10);
        assertEquals("no throw hits after the first", health, game.hero.stats[4]);
        assertEquals("no life lost", 3, game.hero.stats[9]);
        ItemTest.readDialog();
        Emulator.untilState(GameScreen.class, 6, 40);
        Emulator.untilState(GameScreen.class, 1, 200);
        int bridge = 0;
        for (int i = 0; i < game.stage.layers[0].length; i++) {
            Actor platform = game.stage.layers[0][i];
            if (platform.type == 34 && platform.y == 120) {
                bridge |= 1 << (platform.x - 200) / 16;
            }
        }
        assertEquals("seven pieces from x 200 to 296", 0x7f, bridge);
        boolean key = false;
        for (int i = 0; i < game.stage.layers[2].length; i++) {
            key |= game.stage.layers[2][i].type == 10 && game.stage.layers[2][i].param == 4;
        }
        assertTrue("the key of the level", key);

        // level 9, from the title: a hero who does not answer is hit
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.untilMode(0);
        Emulator.pick(4);
        final GameScreen last = SlotTest.play(SlotTest.slot(0, 0x1ff, 0, 3, 20, 9, 9));
        takeSword(last);
        Emulator.until("a throw hitting the hero", new Emulator.Condition() {
            public boolean holds() {
                return last.hero.stats[4] < 20;
            }
        }, 100);
    }
}
