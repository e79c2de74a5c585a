package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.BattleCanvas;
import unnamed.Combatant;
import unnamed.GameConstants;

/**
 * A status on a combatant, read from /state/<id>.
 */
public final class Effect {
    public int id;
    // 1 means the unit cannot act.
    public int kind;
    // Its icon in state_icon.png.
    public int frameIndex;
    // HP added at the end of each of the unit's turns; negative hurts.
    public int hpPerTurn;
    // Rounds it lasts, counted from the first round it is checked in.
    public int duration;
    private int round = -1;

    private Effect(int id) throws IOException {
        DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/state/" + id));
        this.id = id;
        kind = in.readByte();
        frameIndex = in.readByte();
        hpPerTurn = in.readShort();
        duration = in.readByte();
        in.close();
    }

    public static boolean hasStatus(Vector statuses, int kind) {
        for (int i = 0; i < statuses.size(); i++) {
            if (((Effect) statuses.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes, then adds, the given statuses, each when its rate (in %) comes up. A status the
     * unit is immune to (its hero's immunities) is not added; the result tells whether that
     * happened. A status the unit already has starts again.
     */
    public static boolean applyStatus(Combatant c, int[] removeIds, byte[] removeRates, int[] addIds, byte[] addRates) {
        boolean immune = false;
        for (int i = 0; removeIds != null && i < removeIds.length; i++) {
            if (roll(removeRates[i])) {
                remove(c.statuses, removeIds[i]);
            }
        }
        for (int i = 0; addIds != null && i < addIds.length; i++) {
            int[] immunities = c.hero.immunities;
            boolean blocked = false;
            for (int j = 0; immunities != null && j < immunities.length; j++) {
                blocked |= immunities[j] == addIds[i];
            }
            if (blocked) {
                immune = true;
            } else if (roll(addRates[i])) {
                try {
                    remove(c.statuses, addIds[i]);
                    c.statuses.addElement(new Effect(addIds[i]));
                } catch (IOException e) {
                    System.err.println("state " + addIds[i] + " read err!");
                }
            }
        }
        return immune;
    }

    /**
     * Applies the HP change of the unit's statuses and returns it as damage (a loss is positive,
     * a gain negative); 0 when there is none.
     */
    public static int tickStatus(Combatant c) {
        int change = 0;
        for (int i = 0; i < c.statuses.size(); i++) {
            change += ((Effect) c.statuses.elementAt(i)).hpPerTurn;
        }
        if (change != 0) {
            Hero hero = c.hero;
            hero.setHp(Math.max(0, Math.min(hero.getHp() + change, hero.getMaxHp())));
        }
        return -change;
    }

    // Removes the statuses whose rounds have run out by the given round.
    public static void updateStatus(Vector statuses, int round) {
        for (int i = statuses.size() - 1; i >= 0; i--) {
            Effect e = (Effect) statuses.elementAt(i);
            if (e.round < 0) {
                e.round = round;
            }
            if (round - e.round >= e.duration) {
                statuses.removeElementAt(i);
            }
        }
    }

    private static boolean roll(int rate) {
        return (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= rate;
    }

    private static void remove(Vector statuses, int id) {
        for (int i = statuses.size() - 1; i >= 0; i--) {
            if (((Effect) statuses.elementAt(i)).id == id) {
                statuses.removeElementAt(i);
            }
        }
    }
}
