import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies act by their own rules, are hurt and knocked back by attacks, and die with an effect. */
public class EnemyTest {
    private static Actor last(GameScreen game, int layer) {
        Actor[] actors = game.stage.layers[layer];
        return actors[actors.length - 1];
    }

    private static void clear(final GameScreen game) {
        Emulator.between(new Runnable() {
            public void run() {
                for (int layer = 5; layer <= 6; layer++) {
                    for (int i = game.stage.layers[layer].length - 1; i >= 0; i--) {
                        game.stage.removeActor(layer, game.stage.layers[layer][i]);
                    }
                }
            }
        });
    }

    /**
     * A chaser with a param, beaten, splits; the split one bounces twice, flickers and leaves a
     * runner (4) and a roller (6), which rolls.
     */
    @Test
    public void attackedEnemyIsKnockedBackDiesAndSplits() {
        final GameScreen game = Emulator.newGame();
        clear(game);
        Emulator.place(game.hero, 100, 256);
        // (a chaser turns round as it is placed: facing code 0 makes it face the hero)
        Emulator.spawn(2, 8, 15, 0, 1);
        final Actor enemy = last(game, 5);
        final int health = enemy.stats[4];
        boolean knocked = false;
        for (int i = 0; i < 60 && game.stage.layers[5].length > 0 && last(game, 5) == enemy; i++) {
            game.hero.stats[3] = 100;
            Emulator.press(Emulator.FIRE);
            for (int frame = 0; frame < 3; frame++) {
                Emulator.frames(1);
                knocked |= enemy.stats[1] > 0 && enemy.y < 256;
            }
        }
        assertTrue("knocked back", knocked);
        assertTrue(enemy.stats[4] < health);
        assertNotSame("died", enemy, last(game, 5));
        assertEquals("split", 5, last(game, 5).state);
        Emulator.until("the roller", new Emulator.Condition() {
            public boolean holds() {
                Actor[] enemies = game.stage.layers[5];
                game.hero.stats[3] = 100;
                return enemies.length == 2 && enemies[1].type == 6 && enemies[1].state == 1;
            }
        }, 300);
    }

    @Test
    public void everyEnemyReachesItsAttack() {
        final GameScreen game = Emulator.newGame();
        // type, the state of its attack (shot, charge, hop or spawn), param
        int[][] enemies = {{2, 6, 0}, {4, 6, 0}, {19, 6, 1}, {20, 6, 2}, {22, 6, 0},
                {23, 10, 2}, {25, 6, 0}, {27, 10, 0}, {29, 2, 0}, {30, 10, 2}};
        for (int i = 0; i < enemies.length; i++) {
            clear(game);
            Emulator.place(game.hero, 100, 256);
            Emulator.spawn(enemies[i][0], 11, 15, 3, enemies[i][2]);
            final Actor enemy = last(game, 5);
            final int state = enemies[i][1];
            Emulator.until("type " + enemies[i][0] + " in state " + state, new Emulator.Condition() {
                public boolean holds() {
                    game.hero.stats[3] = 100;
                    return enemy.state == state;
                }
            }, 200);
        }
        // the kicker (30) has launched a dropper (5), which bounces at the hero
        Emulator.until("the dropper's bounce", new Emulator.Condition() {
            public boolean holds() {
                game.hero.stats[3] = 100;
                Actor dropper = last(game, 5);
                return dropper.type == 5 && dropper.state == 6;
            }
        }, 200);
    }
}
