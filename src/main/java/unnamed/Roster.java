package unnamed;

import current.Effect;
import current.GameSettings;
import current.Hero;
import current.ItemDef;
import current.RPGMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resolves actions: rolls hit and critical and works out each target's damage (negative heals),
 * then applies it. Also the escape roll and the level-ups after a victory.
 */
public final class Roster {
    // Whether the last target applied to was immune to a status the action adds.
    public static boolean lastImmune;

    // Per target: {hit, damage, critical}.
    private final Hashtable results = new Hashtable();
    private int[] result = new int[3];
    // The skill of the action being resolved, read once for all its targets.
    private GameSettings skill;

    /**
     * Works out the result of the actor's action on the target. Revival acts at once: a defeated
     * target of a reviving action gets its HP back here, and its update() stands it up.
     */
    public void resolve(Combatant actor, Combatant target) {
        Hero a = actor.hero;
        Hero t = target.hero;
        int hit = 1;
        int critical = 0;
        int damage;
        boolean revive;
        if (actor.action == 2) {
            ItemDef item = RPGMIDlet.instance.database.getItem(actor.actionId);
            revive = item.targetType == 3 || item.targetType == 4;
            damage = -item.hpValue;
        } else {
            GameSettings skill = skill(actor.actionId);
            revive = skill.kind == 3;
            switch (skill.kind) {
                case 0:
                    hit = roll(a.getHitRate() - t.getEvasion()) ? 1 : 0;
                    critical = hit == 1 && roll(a.getCritical()) ? 1 : 0;
                    damage = Math.max(1, a.getAttack() * skill.power / 100 - t.getDefense() / 2);
                    damage += damage * ((GameConstants.random.nextInt() >>> 16) % 21 - 10) / 100;
                    damage <<= critical;
                    break;
                case 1:
                    damage = skill.power == 0 ? 0 : Math.max(1, skill.power + a.getMagic() - t.getSpirit() / 2);
                    break;
                case 2:
                    damage = -(skill.power + a.getSpirit());
                    break;
                default:
                    damage = -(t.getMaxHp() * skill.power / 100);
                    break;
            }
        }
        if (revive) {
            hit = target.getState() == 2 ? 1 : 0;
            if (hit == 1) {
                t.setHp(Math.min(-damage, t.getMaxHp()));
            }
        }
        result = new int[] {hit, damage, critical};
        results.put(target, result);
    }

    public boolean isHit() {
        return result[0] == 1;
    }

    // A critical hit.
    public boolean isCritical() {
        return result[2] == 1;
    }

    public int getDamage() {
        return result[1];
    }

    // Applies the target's own result: HP, an item's MP, and the skill's statuses.
    public void apply(Combatant actor, Combatant target) {
        result = (int[]) results.get(target);
        Hero t = target.hero;
        t.setHp(Math.max(0, Math.min(t.getHp() - result[1], t.getMaxHp())));
        lastImmune = false;
        if (actor.action == 2) {
            int mp = RPGMIDlet.instance.database.getItem(actor.actionId).mpValue;
            t.setMp(Math.max(0, Math.min(t.getMp() + mp, t.getMaxMp())));
        } else {
            GameSettings skill = skill(actor.actionId);
            lastImmune = Effect.applyStatus(target, skill.removeIds, skill.removeRates,
                    skill.addIds, skill.addRates);
        }
    }

    /**
     * One escape roll between the two sides, from their standing units' mean agility: 50% when
     * they match, 2% more per point the party is quicker, between 10% and 90%.
     */
    public static boolean tryEscape(Combatant[] actors, Combatant[] enemies) {
        int chance = 50 + (meanAgility(actors) - meanAgility(enemies)) * 2;
        return roll(Math.max(10, Math.min(chance, 90)));
    }

    /**
     * Raises the hero's level while its exp reaches the next one (level * level * 30), adding
     * the growth of each level and the skills learned there, and lists each level-up with its
     * gains. The first level-up line listed is where the level-up jingle plays.
     */
    public static void checkLevelUp(Hero hero, Vector list) {
        String[] names = GameTexts.getStatNames();
        while (hero.getLevel() < hero.getMaxLevel() && hero.getExp() >= hero.getLevel() * hero.getLevel() * 30) {
            hero.setLevel(hero.getLevel() + 1);
            if (BattleCanvas.instance.levelUpTrigger == 0) {
                BattleCanvas.instance.levelUpTrigger = list.size();
            }
            list.addElement(hero.name + " " + GameTexts.levelUpText() + " Lv" + hero.getLevel());
            int[] g = hero.growth;
            hero.setMaxHp(hero.getMaxHp() + g[0]);
            hero.setMaxMp(hero.getMaxMp() + g[1]);
            hero.setAttack(hero.getAttack() + g[2]);
            hero.setDefense(hero.getDefense() + g[3]);
            hero.setAgility(hero.getAgility() + g[4]);
            hero.setSpirit(hero.getSpirit() + g[5]);
            hero.setHitRate(hero.getHitRate() + g[6]);
            hero.setEvasion(hero.getEvasion() + g[7]);
            hero.setMagic(hero.getMagic() + g[8]);
            for (int i = 0; i < names.length; i++) {
                if (g[i] != 0) {
                    list.addElement(names[i] + g[i]);
                }
            }
            for (int i = 0; i < hero.learnedSkills.length; i += 2) {
                if (hero.learnedSkills[i] == hero.getLevel()) {
                    hero.getSkillIds().addElement(String.valueOf(hero.learnedSkills[i + 1]));
                    hero.getSkillLevels().addElement(new Integer(hero.getLevel()));
                    list.addElement(GameTexts.learnedText() + new GameSettings(hero.learnedSkills[i + 1]).name);
                }
            }
        }
    }

    private GameSettings skill(int id) {
        if (skill == null || skill.id != id) {
            skill = new GameSettings(id);
        }
        return skill;
    }

    private static int meanAgility(Combatant[] units) {
        int sum = 0;
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].getState() != 2 && units[i].sprite.visible) {
                sum += units[i].hero.getAgility();
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private static boolean roll(int chance) {
        return (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= chance;
    }
}
