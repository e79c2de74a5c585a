package current;

import java.util.Vector;

/**
 * A hero of the party or an enemy. Its record is read by BattleCanvas.loadHero; a party hero
 * also gets its portrait, growth and learned skills from the party data (HeroData).
 */
public final class Hero {
    // Number of drop slots in an enemy record.
    public static int dropSlotCount = 2;

    public int id;
    public String name;
    // For an enemy, 1 means it starts hidden and joins the battle through an event.
    public int type;
    public int spriteId;
    public String spritePath;
    public int animationId;
    // Per drop slot: item id, drop chance in %, required progress flag + 1 (0 = none).
    public int[] dropItems;
    public int[] dropChances;
    public int[] dropFlags;
    // Ids of the statuses this unit is immune to.
    public int[] immunities;
    // Stat gains per level, in GameTexts.getStatNames() order.
    public int[] growth = new int[9];
    // Skills learned on reaching a level: pairs of level and skill id.
    public int[] learnedSkills = new int[0];
    boolean active;
    int maxLevel;

    private int level, exp, gold, hp, maxHp, mp, maxMp, attack, defense, magic, spirit, agility,
            luck, hitRate, evasion, critical, fleeChance, attackId;
    private final Vector skillIds = new Vector();
    private final Vector skillLevels = new Vector();
    private final Vector traits = new Vector();
    private final int[] pendingEffect = new int[2];

    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getExp() { return exp; }
    public void setExp(int v) { exp = v; }
    public int getGold() { return gold; }
    public void setGold(int v) { gold = v; }
    public int getHp() { return hp; }
    public void setHp(int v) { hp = v; }
    public int getMaxHp() { return maxHp; }
    public void setMaxHp(int v) { maxHp = v; }
    public int getMp() { return mp; }
    public void setMp(int v) { mp = v; }
    public int getMaxMp() { return maxMp; }
    public void setMaxMp(int v) { maxMp = v; }
    public int getAttack() { return attack; }
    public void setAttack(int v) { attack = v; }
    public int getDefense() { return defense; }
    public void setDefense(int v) { defense = v; }
    public int getMagic() { return magic; }
    public void setMagic(int v) { magic = v; }
    public int getSpirit() { return spirit; }
    public void setSpirit(int v) { spirit = v; }
    public int getAgility() { return agility; }
    public void setAgility(int v) { agility = v; }
    public int getLuck() { return luck; }
    public void setLuck(int v) { luck = v; }
    public int getHitRate() { return hitRate; }
    public void setHitRate(int v) { hitRate = v; }
    public int getEvasion() { return evasion; }
    public void setEvasion(int v) { evasion = v; }
    public int getCritical() { return critical; }
    public void setCritical(int v) { critical = v; }

    // An enemy's chance in % to try to flee instead of acting.
    public int fleeChance() { return fleeChance; }
    public void setFleeChance(int v) { fleeChance = v; }

    // The plain attack skill.
    public int getAttackId() { return attackId; }
    public void setAttackId(int v) { attackId = v; }

    // Skill ids as String.
    public Vector getSkillIds() { return skillIds; }

    // Per skill: its level, for an enemy its pick weight (Integer).
    public Vector getSkillLevels() { return skillLevels; }

    public Vector getTraits() { return traits; }

    // An enemy's level is its cap; a party hero's comes from the party data.
    public int getMaxLevel() {
        return maxLevel > 0 ? maxLevel : level;
    }

    // The battle figures: hp, max HP, mp, max MP, attack, defense, magic, spirit, agility.
    public int[] getStats() {
        return new int[] {hp, maxHp, mp, maxMp, attack, defense, magic, spirit, agility};
    }

    // Whether the hero takes part in battles.
    public boolean isActive() {
        return active;
    }

    // An item the hero holds back: id and count.
    public int[] getPendingEffect() {
        return pendingEffect;
    }

    public void setPendingEffect(int id, int n) {
        pendingEffect[0] = id;
        pendingEffect[1] = n;
    }
}
