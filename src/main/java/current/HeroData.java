/*
 * Builds the party from /party: a byte hero count, then, for each hero, its id (the base record
 * comes from BattleCanvas.loadHero) followed by its party-only fields. find looks heroes up by id.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.BattleCanvas;

/**
 * The party: every hero of the game, read from /party, each with its /text record.
 */
public final class HeroData {
    // Vector of Hero; the isActive() ones fight.
    public Vector list = new Vector();

    HeroData() throws IOException {
        DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/party"));
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            Hero hero = BattleCanvas.loadHero(in.readInt());
            hero.active = in.readBoolean();
            hero.maxLevel = in.readInt();
            hero.spritePath = in.readUTF();
            hero.animationId = in.readInt();
            // Growth always takes nine ints, the length of Hero.growth.
            for (int j = 0; j < hero.growth.length; j++) {
                hero.growth[j] = in.readInt();
            }
            // The byte is a pair count, so the array holds twice as many ints. For example, 3
            // gives 6 ints, alternating level and skill id.
            hero.learnedSkills = new int[in.readByte() * 2];
            for (int j = 0; j < hero.learnedSkills.length; j++) {
                hero.learnedSkills[j] = in.readInt();
            }
            list.addElement(hero);
        }
        in.close();
    }

    /**
     * Returns the first hero with that id, or null when none matches.
     */
    public Hero find(int id) {
        for (int i = 0; i < list.size(); i++) {
            Hero hero = (Hero) list.elementAt(i);
            if (hero.id == id) {
                return hero;
            }
        }
        return null;
    }
}
