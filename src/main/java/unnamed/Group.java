package unnamed;

import java.util.Vector;

/**
 * A group of battle event commands that run once its trigger holds.
 */
public final class Group {
    // Vector of Command.
    public Vector commands = new Vector();
    public boolean active = true;
    // 0: the round is subject; 1: enemy subject stands, is shown and has at most percent% of its
    // HP; 2: flag subject is on.
    int trigger;
    int subject;
    int percent;

    public boolean isTriggered() {
        BattleCanvas battle = BattleCanvas.instance;
        if (!active) {
            return false;
        }
        switch (trigger) {
            case 0:
                return battle.round == subject;
            case 1:
                Combatant enemy = battle.enemies[subject];
                return enemy.getState() != 2 && enemy.sprite.visible
                        && enemy.hero.getHp() * 100 <= percent * enemy.getFullHp();
            default:
                return GameProgress.instance.progress.flags[subject];
        }
    }

    public static boolean anyActive(Vector groups) {
        for (int i = 0; i < groups.size(); i++) {
            if (((Group) groups.elementAt(i)).active) {
                return true;
            }
        }
        return false;
    }
}
