import static org.junit.Assert.*;

import org.junit.Test;

/** After the top-right door of level 4 the magma kills, the hero comes back by that door. */
public class MagmaDoorTest {
    @Test
    public void magmaDeathByTheRightDoorRespawnsThere() {
        final GameScreen game = ArenaDoorTest.backFromLevel5();
        final int doorX = game.hero.x;
        final int doorY = game.hero.y;
        Emulator.until("the magma's kill and the respawn", new Emulator.Condition() {
            public boolean holds() {
                return game.hero.state == 26 || game.stageLevel != 4;
            }
        }, 1500);
        assertEquals(4, game.stageLevel);
        assertEquals(2, game.hero.stats[9]);
        assertTrue("back by the door", Math.abs(game.hero.x - doorX) < 8 && Math.abs(game.hero.y - doorY) < 8);
    }
}
