/*
 * Continues a slot at level 4, where scrollFloor starts at mapHeight - 16, is unchanged after 40
 * frames, and has moved up by the time the hero dies, costing one of 3 lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** On level 4 the magma floor waits, then rises and kills on contact. */
public class MagmaTest {
    @Test
    public void magmaRisesAndKills() {
        final GameScreen game = SlotTest.play(SlotTest.slot(0, 0xf, 0, 3, 20, 4, 4));
        assertTrue(game.verticalScroll);
        assertEquals(game.stage.mapHeight - 16, game.scrollFloor);
        Emulator.frames(40);
        assertEquals("waits", game.stage.mapHeight - 16, game.scrollFloor);
        Emulator.until("the hero's death", new Emulator.Condition() {
            public boolean holds() {
                return game.hero.state == 27;
            }
        }, 200);
        assertTrue(game.scrollFloor < game.stage.mapHeight - 16);
        assertEquals(2, game.hero.stats[9]);
    }
}
