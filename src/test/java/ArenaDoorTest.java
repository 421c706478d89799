import static org.junit.Assert.*;

import org.junit.Test;

/** Into a magma level: back from level 5, the hero stands free beside level 4's right door. */
public class ArenaDoorTest {
    /**
     * Continues a slot at level 5 and walks out by its left door into level 4's top-right door,
     * where the hero drops to the floor.
     */
    static GameScreen backFromLevel5() {
        final GameScreen game = SlotTest.play(SlotTest.slot(0, 0x1f, 0, 3, 20, 5, 5));
        GameCanvas.instance.keyPressed(Emulator.LEFT);
        Emulator.until("level 4", new Emulator.Condition() {
            public boolean holds() {
                return game.stageLevel == 4 && Emulator.settled();
            }
        }, 300);
        GameCanvas.instance.keyReleased(Emulator.LEFT);
        Emulator.frames(30);
        return game;
    }

    @Test
    public void magmaLevelsRightDoorLeavesRoomToWalk() {
        GameScreen game = backFromLevel5();
        Emulator.hold(Emulator.LEFT, 10);
        assertTrue("walks away from the right door", game.hero.x < 22 * 16 - 30 - 15);
    }
}
