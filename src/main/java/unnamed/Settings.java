package unnamed;

/**
 * The player's options: sound, its volume and the low-detail mode that turns off the hit flash,
 * the fade of defeated enemies and the sprites' animation.
 */
public final class Settings {
    public static boolean soundEnabled = true;
    public static boolean lowDetail = false;
    static int volume = 60;

    // Volume for VolumeControl.setLevel, 0..100.
    public static int getVolume() {
        return volume;
    }
}
