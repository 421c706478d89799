import javax.microedition.midlet.MIDlet;

// MIDlet entry point
public class GameMIDlet extends MIDlet implements Runnable {
    public GameCanvas engine;

    public void startApp() {
        Lifecycle.start();
    }

    public void pauseApp() {
        Lifecycle.pause();
        Assets.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public GameMIDlet() {
        Assets.midlet = this;
        engine = new GameCanvas();
        new Thread(this).start();
    }

    public void run() {
        engine.update();
        // Once update returns on this thread, the MIDlet reports itself destroyed and the app
        // ends.
        destroyApp(true);
    }
}
