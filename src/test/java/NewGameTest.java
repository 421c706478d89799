import static org.junit.Assert.*;

import org.junit.Test;

/** An empty slot shows the new-game text, then level 0 starts beside the left door. */
public class NewGameTest {
    @Test
    public void emptySlotStartsLevelZeroAtTheLeftDoor() {
        Emulator.start();
        SlotTest.toSlots();
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 3, 100);
        GameScreen game = Emulator.game(GameScreen.class, 1, 800);
        assertEquals(0, game.stageLevel);
        // the left door of level 0 stands on tile 1: the hero appears 40 px right of it
        assertEquals(16 + 40, game.hero.x);
        assertEquals(2, game.hero.facing);
    }
}
