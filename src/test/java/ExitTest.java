import static org.junit.Assert.*;

import org.junit.Test;

/** With a key and an open door, the right edge loads the next level, the left edge the previous one. */
public class ExitTest {
    @Test
    public void edgesChangeLevelAndSave() {
        final GameScreen game = Emulator.newGame();
        // the key of level 0 lies on the platform at tiles 24..28, row 11
        Emulator.place(game.hero, 26 * 16 + 8, 11 * 16);
        Emulator.frames(20);
        assertEquals(1, game.openedDoors);

        Emulator.place(game.hero, 580, 256);
        GameCanvas.instance.keyPressed(Emulator.RIGHT);
        Emulator.until("level 1", new Emulator.Condition() {
            public boolean holds() {
                return game.stageLevel == 1 && Emulator.settled() && game.hero.x < 320;
            }
        }, 200);
        GameCanvas.instance.keyReleased(Emulator.RIGHT);
        assertEquals(1, Assets.loadRecord(1)[12 + 2]);
        assertEquals(16 + 40, game.hero.x);

        GameCanvas.instance.keyPressed(Emulator.LEFT);
        Emulator.until("level 0", new Emulator.Condition() {
            public boolean holds() {
                return game.stageLevel == 0 && Emulator.settled() && game.hero.x > 320;
            }
        }, 200);
        GameCanvas.instance.keyReleased(Emulator.LEFT);
        // back beside the right door of level 0, facing left
        assertEquals(38 * 16 - 30, game.hero.x);
        assertEquals(6, game.hero.facing);
        assertEquals(0, Assets.loadRecord(1)[12 + 2]);

        // level 0 has no level before it: past its left edge the stage and the slot stay at 0
        Emulator.place(game.hero, 4, 256);
        Emulator.hold(Emulator.LEFT, 10);
        assertEquals(0, game.stageLevel);
        assertEquals(0, Assets.loadRecord(1)[12 + 2]);
    }
}
