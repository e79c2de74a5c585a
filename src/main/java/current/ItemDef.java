package current;

/**
 * An item or a piece of equipment, as read by EffectPlayer.
 */
public final class ItemDef {
    public int id;
    public String name;
    // 0 and 1 can be used in battle, 2 is equipment, 3 a key item.
    public int kind;
    public String label;
    public String useText;
    public int targetType;
    // HP and MP added to the target; a negative hpValue harms it.
    public int hpValue;
    public int mpValue;
    public int iconFrame;
    // Heroes that may not use it; null lets everyone.
    public int[] excludedHeroIds;
}
