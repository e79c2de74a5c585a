package unnamed;

/**
 * Size of the game's screen, set when the game's canvas is made.
 */
public final class ScreenMetrics {
    public static int screenWidth;
    public static int screenHeight;

    // Top of the 200-pixel battle band, centred on the screen.
    public static int top;
}
