// Shared motion constants, in fixed units (6 fractional bits).
public interface Timing {
    /**
     * Added to vy each frame: 1.5 pixels per frame squared, so the -960 jump impulse rises 75
     * pixels and the 1088 fall cap is reached after about 11 frames.
     */
    int GRAVITY = 96;
}
