import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The volume the settings give the sound, the host's pause (sound off, item list
 * open on return); with no sound device here the game only loses the sound.
 */
public class SoundTest {
    private static Object sound(String name) {
        return Emulator.field(SoundManager.class, null, name);
    }

    @Test
    public void effectsFollowVolumeAndHostPause() {
        final GameScreen game = Emulator.newGame();
        // the power chip of level 0 plays the pickup sound (2)
        Emulator.place(game.hero, 10 * 16 + 8, 12 * 16);
        Emulator.untilState(GameScreen.class, 5, 40);
        assertEquals(new Integer(66), sound("volume"));

        // MicroEmulator hides the game: sound stops; on return the item list is open
        GameCanvas.instance.hideNotify();
        assertEquals(Boolean.TRUE, sound("paused"));
        GameCanvas.instance.showNotify();
        assertEquals(Boolean.FALSE, sound("paused"));
        for (int i = 0; i < 30 && GameCanvas.subState == 5; i++) {
            Emulator.frames(10);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.untilState(GameScreen.class, 3, 100);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(GameScreen.class, 1, 40);
        ((GameMIDlet) Assets.midlet).pauseApp();
        assertEquals(Boolean.TRUE, sound("paused"));
        Emulator.untilState(GameScreen.class, 3, 20);
        ((GameMIDlet) Assets.midlet).startApp();
        assertEquals(Boolean.FALSE, sound("paused"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilState(GameScreen.class, 1, 40);

        // volume 0 from the pause menu's settings: a death plays nothing and play goes on
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.untilMode(0);
        Emulator.pick(1);
        Emulator.untilMode(0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.getByteSetting(0));
        assertEquals(new Integer(0), sound("volume"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.untilMode(0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.until("play", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.menuRows == null && game.camera != null;
            }
        }, 100);
        Emulator.place(game.hero, 296, 220);
        Emulator.until("the respawn", new Emulator.Condition() {
            public boolean holds() {
                return game.hero.state == 26;
            }
        }, 200);
    }
}
