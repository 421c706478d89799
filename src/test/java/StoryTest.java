import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 17 on level 4: the sword's dialog, the boss scene (the boss on the arena's ledge, its shots at
 * a standing hero's height, jump on the shown key), the bridge cutscene.
 */
public class StoryTest {
    /** The sword of levels 4 and 9 waits on the arena floor at the top (tile 5, row 6). */
    static void takeSword(GameScreen game) {
        Emulator.place(game.hero, 5 * 16 + 8, 7 * 16);
        Emulator.untilState(GameScreen.class, 5, 60);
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

    @Test
    public void swordBossAndBridge() {
        final GameScreen game = SlotTest.play(SlotTest.slot(0, 0xf, 0, 3, 20, 4, 4));
        takeSword(game);
        final Actor boss = game.stage.layers[5][0];
        assertEquals(25, boss.type);
        Emulator.until("the boss on the ledge, its shot hitting the standing hero", new Emulator.Condition() {
            public boolean holds() {
                return boss.y == 7 * 16 && game.hero.stats[4] < 20;
            }
        }, 100);
        Emulator.until("the hero on the floor", new Emulator.Condition() {
            public boolean holds() {
                game.hero.stats[3] = 100;
                return game.hero.state == 0;
            }
        }, 100);
        // only the digit shown in the spark makes him jump
        Emulator.press('0' + (game.sparkIndex + 1) % 10);
        assertEquals(0, game.hero.state);
        Emulator.press('0' + game.sparkIndex);
        assertEquals(2, game.hero.state);
        outlastBoss(game);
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
    }
}
