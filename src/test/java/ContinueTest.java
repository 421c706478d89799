import static org.junit.Assert.*;

import org.junit.Test;

/** A used slot continues at its level with its health, lives, powers, doors and swords. */
public class ContinueTest {
    @Test
    public void usedSlotContinues() {
        GameScreen game = SlotTest.play(SlotTest.slot(5, 3, 4, 4, 9, 2, 2));
        assertEquals(2, game.stageLevel);
        assertEquals(9, game.hero.stats[4]);
        assertEquals(4, game.hero.stats[9]);
        assertEquals(5, game.collectedMask);
        assertEquals(3, game.openedDoors);
        assertEquals(4, ((Integer) Emulator.field(GameScreen.class, game, "swordMask")).intValue());
    }
}
