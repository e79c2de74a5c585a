package unnamed;

import java.util.Vector;

/**
 * A group of battle event commands that run once its trigger holds.
 */
public final class Group {
    // Vector of Command.
    public Vector commands = new Vector();
    public boolean active = true;
    // 0: the round is a; 1: enemy a stands, is shown and has at most b% of its HP; 2: flag a is on.
    int trigger;
    int a;
    int b;

    public boolean isTriggered() {
        BattleCanvas battle = BattleCanvas.instance;
        if (!active) {
            return false;
        }
        switch (trigger) {
            case 0:
                return battle.round == a;
            case 1:
                Combatant enemy = battle.enemies[a];
                return enemy.getState() != 2 && enemy.sprite.visible
                        && enemy.hero.getHp() * 100 <= b * enemy.getFullHp();
            default:
                return GameProgress.instance.progress.flags[a];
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
