import static org.junit.Assert.*;

import org.junit.Test;

/** A chip opens its dialog then the item list, a vial heals, a life adds one, a sword starts its dialog. */
public class ItemTest {
    static void readDialog() {
        for (int i = 0; i < 40 && GameCanvas.subState == 5; i++) {
            Emulator.frames(6);
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void itemsDoWhatTheySay() {
        final GameScreen game = Emulator.newGame();
        final Actor hero = game.hero;
        // the chip of level 0 (param 0) on the platform at tiles 8..12, row 12
        Emulator.place(hero, 10 * 16 + 8, 12 * 16);
        Emulator.untilState(GameScreen.class, 5, 40);
        assertEquals(1, game.collectedMask);
        readDialog();
        Emulator.untilState(GameScreen.class, 3, 40);
        assertEquals(0, ((Integer) Emulator.field(GameScreen.class, game, "selectedIndex")).intValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(GameScreen.class, 1, 40);

        // the vial at tile 14 (anim 0) heals 3
        hero.stats[4] = 10;
        Emulator.place(hero, 14 * 16 + 8, 256);
        Emulator.frames(3);
        assertEquals(13, hero.stats[4]);

        Emulator.spawn(36, 4, 15, 0, 0);
        Emulator.place(hero, 4 * 16 + 8, 256);
        Emulator.frames(3);
        assertEquals(4, hero.stats[9]);

        // sword 0: its dialog leads to the boss scene
        Emulator.spawn(31, 6, 15, 0, 0);
        Emulator.place(hero, 6 * 16 + 8, 256);
        Emulator.untilState(GameScreen.class, 5, 40);
        readDialog();
        Emulator.untilState(GameScreen.class, 7, 40);
    }
}
