import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17 on level 9: the last boss leads to the ending; the slot is then saved as finished. */
public class EndingTest {
    @Test
    public void lastBossEndsTheGame() throws Exception {
        Emulator.start();
        Assets.saveRecord(1, SlotTest.slot(0, 0x1ff, 0, 3, 20, 9, 9));
        SlotTest.toSlots();
        Emulator.press(Emulator.FIRE);
        final GameScreen game = Emulator.game(GameScreen.class, 1, 800);
        Emulator.place(game.hero, 5 * 16 + 8, 7 * 16);
        Emulator.untilState(GameScreen.class, 5, 60);
        ItemTest.readDialog();
        Emulator.untilState(GameScreen.class, 7, 40);
        Emulator.until("the closing dialog", new Emulator.Condition() {
            public boolean holds() {
                game.hero.stats[3] = 100;
                return GameCanvas.subState == 5;
            }
        }, 700);
        ItemTest.readDialog();
        Emulator.untilState(GameScreen.class, 2, 40);
        Emulator.untilState(MainScreen.class, 0, 600);
        byte[] slot = Assets.loadRecord(1);
        assertEquals("level", 0, slot[12 + 2]);
        assertEquals("finished", 10, slot[12 + 4]);
    }
}
