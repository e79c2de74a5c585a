package unnamed;

/**
 * A skill animation as EffectTable describes it: an image of frames side by side, where it
 * plays, whether over or under the units, and how long each frame shows.
 */
public final class EffectData {
    // File in /images/effect/.
    public final String image;
    // 0 over each unit aimed at, 1 once over the middle of them, 2 over the acting unit.
    public final int place;
    // 1 under the units, 2 over them.
    public final int layer;
    public final int frames;
    // Time of each frame in ms.
    public final int[] times;

    public EffectData(String image, int place, int layer, int frames, int[] times) {
        this.image = image;
        this.place = place;
        this.layer = layer;
        this.frames = frames;
        this.times = times;
    }
}
