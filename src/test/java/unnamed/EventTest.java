/*
 * Runs a team 2 battle through its scripted event groups and checks that each command's effect
 * appears once, at the round where its trigger holds. The party never attacks, so only the events
 * change the outcome. roundsTo gives every actor the waiting order and starts phase 2 each time
 * the battle waits for commands, then keeps updating until the target round or until the battle
 * finishes. Stats are read into locals before the rounds run, so later checks measure only what
 * the commands changed.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import current.Effect;
import current.Hero;
import current.RPGMIDlet;

import org.junit.Test;

// Team 2's event groups, each command type once when its trigger holds.
public class EventTest {
    private BattleCanvas battle;

    // Steps the battle with the party waiting until the round counter reaches the given round.
    private void roundsTo(int round) throws Exception {
        // The finished check also stops the loop when an event has ended the battle before the
        // round is reached; roundsTo(7) relies on this.
        while (battle.round < round && getInt(battle, "finished") == 0) {
            if (battle.phase == 1) {
                for (int i = 0; i < battle.actorCount; i++) {
                    // Action 5 is the same code RoundTest's everyoneWaits uses.
                    battle.actors[i].action = 5;
                }
                call(battle, "setPhase", new Byte((byte) 2));
            }
            battle.update();
        }
    }

    @Test
    public void eachCommandRunsOnceWhenItsTriggerHolds() throws Exception {
        battle = loaded(2);
        EffectTable progress = GameProgress.instance.progress;
        Hero swordsman = RPGMIDlet.instance.heroData.find(101);
        // One pending item 1105 is queued here; after round 2 its count in the bag goes from 1 to
        // 2 and the pending slot reads 0.
        swordsman.setPendingEffect(1105, 1);
        for (int i = 0; i < 3; i++) {
            battle.actors[i].hero.setDefense(255);
        }
        // Enemy 2 starts hidden, and its sprite must be visible after round 2.
        assertFalse("enemy 2 joins later", battle.enemies[2].sprite.visible);
        // Round 0: message, sound, music, switch, variable.
        battle.update();
        assertEquals("洞窟深處傳來鐘聲……", battle.message);
        assertTrue(progress.flags[3]);
        assertEquals(7, progress.counts[1]);
        // These snapshots make the round 2 checks exact: hero attack +5 and agility unchanged,
        // enemy attack -5 and defense unchanged.
        int attack = battle.enemies[0].hero.getAttack();
        int defense = battle.enemies[0].hero.getDefense();
        int heroAttack = swordsman.getAttack();
        int heroAgility = swordsman.getAgility();
        roundsTo(2);
        assertEquals(150, swordsman.getMaxHp());
        assertEquals(heroAttack + 5, swordsman.getAttack());
        assertEquals(heroAgility, swordsman.getAgility());
        assertTrue(Effect.hasStatus(battle.actors[1].statuses, 0));
        assertEquals(4, count(1101));
        assertEquals(75, RPGMIDlet.instance.database.gold);
        assertEquals(10, RPGMIDlet.instance.heroData.find(103).getExp());
        assertEquals("the pending item went into the bag", 2, count(1105));
        assertEquals(0, swordsman.getPendingEffect()[0]);
        assertEquals(1, count(1202));
        assertTrue(RPGMIDlet.instance.heroData.find(102).getSkillIds().contains("5"));
        assertTrue(swordsman.getTraits().contains("brave"));
        assertEquals(attack - 5, battle.enemies[0].hero.getAttack());
        assertEquals(defense, battle.enemies[0].hero.getDefense());
        assertTrue(battle.enemies[2].sprite.visible);
        assertEquals(2, ((Effect) battle.enemies[1].statuses.elementAt(0)).id);
        // Enemy 0 at half its HP: party and enemy restored, the priest replaced.
        battle.actors[0].hero.setHp(5);
        battle.enemies[0].hero.setHp(battle.enemies[0].getFullHp() / 2);
        roundsTo(3);
        assertTrue("restored", swordsman.getHp() > 100);
        assertEquals(battle.enemies[0].getFullHp(), battle.enemies[0].hero.getHp());
        assertEquals(104, battle.actors[2].hero.id);
        assertEquals(RPGMIDlet.instance.heroData.find(104).getMaxHp(), battle.actors[2].getFullHp());
        roundsTo(6);
        assertFalse(battle.escapeRequested);
        // The enemy is put back at half HP, but round 7 must leave it there. The restore group
        // does not run a second time, and instead type 0 ends the battle.
        battle.enemies[0].hero.setHp(battle.enemies[0].getFullHp() / 2);
        assertEquals(0, getInt(battle, "finished"));
        roundsTo(7);
        assertEquals("type 0 ended the battle", 1, getInt(battle, "finished"));
        assertEquals(battle.enemies[0].getFullHp() / 2, battle.enemies[0].hero.getHp());
    }
}
