import static org.junit.Assert.*;

import org.junit.Test;

/**
 * On level 9 the last boss leads to the ending, whose victory page waits for a key; the
 * slot is then saved as finished.
 */
public class EndingTest {
    @Test
    public void lastBossEndsTheGame() {
        final GameScreen game = SlotTest.play(SlotTest.slot(0, 0x1ff, 0, 3, 20, 9, 9));
        StoryTest.takeSword(game);
        StoryTest.outlastBoss(game);
        Emulator.untilState(GameScreen.class, 2, 40);
        Emulator.until("the victory page", new Emulator.Condition() {
            public boolean holds() {
                return game.endingTextBox != null;
            }
        }, 300);
        Emulator.frames(100);
        assertEquals("the page waits for a key", 2, GameCanvas.subState);
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 0, 600);
        byte[] slot = Assets.loadRecord(1);
        assertEquals("level", 0, slot[12 + 2]);
        assertEquals("finished", 10, slot[12 + 4]);
    }
}
