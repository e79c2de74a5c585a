package unnamed;

import java.util.Random;

/**
 * Layout figures and shared values of the battle screen. All positions are in pixels on the
 * 176x220 screen, whose 200-pixel battle band starts at TOP_MARGIN.
 */
public interface GameConstants {
    Random random = new Random();

    // Frame delays in ms; index 2 is the default one.
    int[] frameDelays = {20, 27, 33, 50};

    // Offset of the battle band from the screen's top, added to every unit's stored y.
    int TOP_MARGIN = 10;

    // y of the battle background.
    int hudY = 10;

    // [0],[1] top-left and [2],[3] centre x and top y of the message line.
    int[] messagePos = {0, 12, 88, 12};

    // x,y of the five command icons around the active hero: centre, right, left, below, above.
    int[] offsets = {-20, 8, -1, 8, -39, 8, -20, 26, -20, -10};

    // Added to a hero's stored y to reach the top of its command cross.
    int slotBaseY = 10;

    // How far the outer icons still are from their places in the 5 opening steps.
    int[] distance = {16, 12, 8, 4, 0};
}
