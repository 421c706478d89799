// Fixed-point arithmetic with 6 fractional bits (64 = 1.0); angles are degrees << 6.
public final class Fixed {
    public static int toFixed(int n) {
        return n << 6;
    }

    /**
     * The raw product carries 12 fractional bits, so shifting right by 6 restores scale, e.g. 96
     * (1.5) times 128 (2.0) gives 192 (3.0).
     */
    public static int mul(int a, int b) {
        return a * b >> 6;
    }

    /**
     * Shifting the dividend first keeps 6 fractional bits in the quotient: (192 << 6) / 128 = 96,
     * so 3.0 / 2.0 = 1.5.
     */
    public static int div(int a, int b) {
        return (a << 6) / b;
    }

    /**
     * Result is rounded to the nearest 1/64, e.g. angle 5760 (90 degrees) gives 64.
     */
    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 64.0)) * 64 + 0.5);
    }

    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 64.0)) * 64 + 0.5);
    }
}
