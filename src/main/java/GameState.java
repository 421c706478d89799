import javax.microedition.lcdui.Graphics;

// One screen of the game; GameCanvas calls enter() on each sub-state change, then update() and
// paint() every frame.
public interface GameState {
    void enter();

    void update();

    void paint(Graphics g);
}
