/*
 * Plays level 0 of a new game through a pit fall and spikes, waiting for hero state 27 and then
 * state 0, and checks lives in stats[9] and health in stats[4] after each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A fall and spikes cost a life and respawn the hero; with no lives left play ends. */
public class HazardTest {
    private static void untilDead(final Actor hero) {
        Emulator.until("the death pan", new Emulator.Condition() {
            public boolean holds() {
                return hero.state == 27;
            }
        }, 60);
    }

    private static void untilRespawned(final Actor hero) {
        untilDead(hero);
        Emulator.until("the respawn", new Emulator.Condition() {
            public boolean holds() {
                // The respawn counts as done once the hero is back in state 0 with stats[3] at 0.
                return hero.state == 0 && hero.stats[3] == 0;
            }
        }, 300);
    }

    @Test
    public void fallsAndSpikesCostLivesThenPlayEnds() {
        GameScreen game = Emulator.newGame();
        Actor hero = game.hero;
        assertEquals(3, hero.stats[9]);
        Emulator.hold(Emulator.RIGHT, 4);
        // level 0 has a pit at tiles 17..19
        Emulator.place(hero, 296, 220);
        untilRespawned(hero);
        assertEquals(2, hero.stats[9]);
        assertEquals(20, hero.stats[4]);
        assertTrue("back on the floor before the pit", hero.y == 256 && hero.x < 272);

        // the spikes at tile 33
        Emulator.place(hero, 33 * 16 + 8, 250);
        untilDead(hero);
        assertEquals(1, hero.stats[9]);

        // With no lives left, the next fall leads to GameScreen sub-state 4 and then back to the
        // main screen.
        hero.stats[9] = 0;
        Emulator.place(hero, 296, 220);
        Emulator.untilState(GameScreen.class, 4, 200);
        Emulator.untilState(MainScreen.class, 0, 200);
    }
}
