import static org.junit.Assert.*;

import org.junit.Test;

public class JourneyTest {
    @Test
    public void newGame() {
        Emulator.start();
        Emulator.untilState(MainScreen.class, 0, 400);
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 1, 100);
        Emulator.frames(20);
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(MainScreen.class, 2, 100);
        Emulator.press(Emulator.FIRE);
        Emulator.untilState(GameScreen.class, 1, 600);
        Emulator.frames(50);
        assertTrue(Emulator.state() instanceof GameScreen);
    }
}
