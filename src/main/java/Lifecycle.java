// What the MIDlet does when the host starts or resumes it and when it pauses it.
public final class Lifecycle {
    public static void start() {
        SoundManager.resume();
    }

    public static void pause() {
        SoundManager.pause();
    }
}
