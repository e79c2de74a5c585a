package unnamed;

/**
 * The game's progress: its switches (progress.flags) and variables (progress.counts).
 */
public final class GameProgress {
    public static GameProgress instance;
    public EffectTable progress = new EffectTable();
}
