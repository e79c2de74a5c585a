/*
 * Runs whole rounds the way the battle's loop does, updating and drawing until the battle leaves
 * phase 2. It checks who acts first, which hits land, fleeing, defeat, revival, heals, statuses,
 * immunity and a wiped-out party. start loads a team, reaches phase 1, and makes every enemy use
 * only its first skill with attack 1 and no fleeing, so only the setup under test changes the
 * result. Tests give orders per actor, call setPhase by name, and read private arrays such as
 * turnOrder, rowHits and numberRows by name. Short-lived states are OR-ed into flags on every
 * frame, because each one lasts only some frames.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import current.Effect;
import current.Hero;
import java.util.Vector;

import org.junit.Test;

// The round, stepped frame by frame as the battle's loop steps it.
public class RoundTest {
    private BattleCanvas battle;

    // A battle against the team, past round 0, waiting for the party's commands; the enemies
    // only bite, weakly.
    private void start(int team) throws Exception {
        battle = loaded(team);
        step(battle, "phase", 1, 5000);
        enemiesAttack();
        for (int i = 0; i < battle.enemyCount; i++) {
            // Flee chance 0 keeps enemies on the field, and attack 1 keeps their bites small.
            battle.enemies[i].hero.setFleeChance(0);
            battle.enemies[i].hero.setAttack(1);
        }
    }

    /**
     * action is stored as a byte; actionId carries the skill id when action is 1, and targetSlot
     * indexes the target side.
     */
    private void order(int hero, int action, int actionId, int target) {
        Combatant c = battle.actors[hero];
        c.action = (byte) action;
        c.actionId = actionId;
        c.targetSlot = target;
    }

    private void everyoneWaits() {
        for (int i = 0; i < battle.actorCount; i++) {
            order(i, 5, 0, 0);
        }
    }

    // Only the first skill for every enemy.
    private void enemiesAttack() {
        for (int i = 0; i < battle.enemyCount; i++) {
            Vector w = battle.enemies[i].hero.getSkillLevels();
            for (int j = 0; j < w.size(); j++) {
                // Weight 1 for skill 0 and 0 for all the rest leaves the first skill as the only
                // choice.
                w.setElementAt(new Integer(j == 0 ? 1 : 0), j);
            }
        }
    }

    // Runs the round, drawing each frame, until the battle leaves phase 2.
    private void round() throws Exception {
        call(battle, "setPhase", new Byte((byte) 2));
        // The 20000-frame bound turns a stuck round into a failed assertion instead of a hang.
        for (int i = 0; i < 20000 && battle.phase == 2; i++) {
            battle.update();
            battle.drawFrame();
        }
        assertTrue("the round ended", battle.phase != 2);
    }

    private void sure(Hero h) {
        // Hit rate 255 with critical 0 makes every hit land without criticals, so damage checks
        // are repeatable.
        h.setHitRate(255);
        h.setCritical(0);
    }

    @Test
    public void unitsActByAgilityAndTheirHitsLand() throws Exception {
        start(3);
        int[] agility = {60, 40, 20};
        for (int i = 0; i < 3; i++) {
            battle.actors[i].hero.setAgility(agility[i]);
            sure(battle.actors[i].hero);
            order(i, 0, 1, 0);
        }
        Combatant golem = battle.enemies[0];
        golem.hero.setEvasion(0);
        golem.hero.setAgility(10);
        // A fixed seed repeats the agility jitter and the hit rolls on every run.
        GameConstants.random.setSeed(3);
        call(battle, "setPhase", new Byte((byte) 2));
        // Each row is side, index and rolled power, with side 0 for the party. Power stays within
        // 80–120% of agility: agility 60 gives 48..72 and 20 gives 16..24. The golem's top of 12
        // is below 16, so it ranks fourth.
        int[][] grid = (int[][]) get(battle, "turnOrder");
        for (int i = 0; i < 3; i++) {
            assertEquals(0, grid[i][0]);
            assertEquals(i, grid[i][1]);
            assertTrue(grid[i][2] >= agility[i] * 8 / 10 && grid[i][2] <= agility[i] * 12 / 10);
        }
        assertEquals(1, grid[3][0]);
        // The swordsman strikes critically, the priest misses.
        battle.actors[0].hero.setCritical(100);
        battle.actors[2].hero.setHitRate(0);
        boolean[] hit = (boolean[]) get(battle, "rowHits");
        boolean critical = false;
        boolean missed = false;
        while (battle.phase == 2) {
            battle.update();
            critical |= GameTexts.criticalHitText().equals(battle.message) && getInt(battle, "critical") == 1;
            // A miss shows as panel 2, the priest's, displaying numbers while the first row's hit
            // flag is false.
            missed |= getInt(battle, "panelIndex") == 2 && getInt(battle, "showingNumbers") == 1 && !hit[0];
        }
        assertTrue(critical);
        assertTrue(missed);
        assertTrue(golem.hero.getHp() < golem.getFullHp());
        int hurt = 0;
        for (int i = 0; i < 3; i++) {
            hurt += battle.actors[i].hero.getHp() < battle.actors[i].getFullHp() ? 1 : 0;
        }
        assertEquals("the golem bit one hero", 1, hurt);
        // start left the battle at round 1, so one round brings the counter to 2.
        assertEquals(2, battle.round);
    }

    @Test
    public void aFleeingEnemyVanishesUnhurt() throws Exception {
        start(1);
        Combatant slime = battle.enemies[0];
        slime.hero.setFleeChance(100);
        // Flee chance 100 makes action 3 the slime's choice every round; the 10-round cap bounds
        // the loop if it never vanishes.
        for (int r = 0; r < 10 && slime.sprite.visible; r++) {
            everyoneWaits();
            round();
            assertEquals(3, slime.action);
        }
        assertFalse(slime.sprite.visible);
        assertEquals(slime.getFullHp(), slime.hero.getHp());
        // It left with full HP and state 0, so it vanished without being defeated.
        assertEquals(0, slime.getState());
    }

    @Test
    public void defeatedEnemiesFadeOutVanishAndTheLastOneWins() throws Exception {
        start(1);
        for (int i = 0; i < battle.enemyCount; i++) {
            battle.enemies[i].hero.setHp(1);
            battle.enemies[i].hero.setEvasion(0);
        }
        for (int i = 0; i < 3; i++) {
            sure(battle.actors[i].hero);
            // With HP 1 and evasion 0 each sure hit kills, and target i sends one hero at each
            // enemy.
            order(i, 0, 1, i);
        }
        call(battle, "setPhase", new Byte((byte) 2));
        boolean faded = false;
        while (battle.phase == 2) {
            battle.update();
            battle.drawFrame();
            // An alpha of 205 in the tint's top byte is caught while the first enemy fades.
            faded |= battle.enemies[0].sprite.tint >>> 24 == 205;
        }
        assertTrue(faded);
        for (int i = 0; i < battle.enemyCount; i++) {
            assertEquals(2, battle.enemies[i].getState());
            assertFalse(battle.enemies[i].sprite.visible);
        }
        assertEquals(3, battle.phase);
    }

    @Test
    public void groupSkillsHitAllAndCostMp() throws Exception {
        start(1);
        everyoneWaits();
        Hero mage = battle.actors[1].hero;
        order(1, 1, 3, 0);
        round();
        // The mage starts with 60 MP, and group skill 3 costs 8.
        assertEquals(60 - 8, mage.getMp());
        for (int i = 0; i < battle.enemyCount; i++) {
            assertTrue(battle.enemies[i].hero.getHp() < battle.enemies[i].getFullHp());
        }
    }

    @Test
    public void aReviveSkillRaisesTheFallenAndHealsShowGreen() throws Exception {
        start(3);
        everyoneWaits();
        // Skill 13 is one an enemy aims at itself, as RulesTest checks, so the golem leaves the
        // fallen swordsman alone.
        battle.enemies[0].hero.getSkillIds().setElementAt("13", 0);
        Combatant swordsman = battle.actors[0];
        swordsman.hero.setHp(0);
        // update refreshes the state from the new HP of 0 before the priest's turn.
        swordsman.update();
        order(2, 1, 6, 0);
        round();
        assertEquals(0, swordsman.getState());
        assertEquals(swordsman.hero.getMaxHp() / 2, swordsman.hero.getHp());
        // A heal is a negative damage, drawn with the green digits.
        battle.actors[1].hero.setHp(10);
        // Returning to phase 1 lets new orders be set before the second round starts.
        call(battle, "setPhase", new Byte((byte) 1));
        everyoneWaits();
        order(2, 1, 4, 1);
        call(battle, "setPhase", new Byte((byte) 2));
        int[][] digits = (int[][]) get(battle, "numberRows");
        boolean green = false;
        while (battle.phase == 2) {
            battle.update();
            // A heal is stored as a negative value in the first number row, while panel 2, the
            // priest's, is shown.
            green |= getInt(battle, "numberCount") > 0 && digits[0][0] < 0 && getInt(battle, "panelIndex") == 2;
        }
        assertTrue(green);
        assertTrue(battle.actors[1].hero.getHp() > 10);
    }

    @Test
    public void statusesStopActingTickAsNumbersAndExpire() throws Exception {
        start(1);
        Combatant bat = battle.enemies[1];
        // Status 1 at rate 100 puts the bat to sleep; status 2 on the swordsman ticks for 8 each
        // round.
        Effect.applyStatus(bat, null, null, new int[] {1}, new byte[] {100});
        Combatant swordsman = battle.actors[0];
        Effect.applyStatus(swordsman, null, null, new int[] {2}, new byte[] {100});
        everyoneWaits();
        call(battle, "setPhase", new Byte((byte) 2));
        assertFalse("asleep", bat.isActive());
        int[][] digits = (int[][]) get(battle, "numberRows");
        boolean shown = false;
        while (battle.phase == 2) {
            battle.update();
            shown |= swordsman.statusTicked && getInt(battle, "numberCount") == 1 && digits[0][0] == 8;
        }
        assertTrue("the poison's 8 shown", shown);
        // Four more rounds let both statuses run out, and the bat acts again.
        for (int r = 0; r < 4; r++) {
            everyoneWaits();
            round();
        }
        assertTrue(swordsman.statuses.isEmpty());
        assertTrue(bat.statuses.isEmpty());
        assertTrue(bat.isActive());
    }

    @Test
    public void anImmuneTargetGetsTheImmuneMark() throws Exception {
        start(1);
        everyoneWaits();
        sure(battle.actors[0].hero);
        battle.enemies[0].hero.setEvasion(0);
        // Skill 8 is the one RulesTest shows slimes are immune to, so the target is marked and
        // gains no status.
        order(0, 1, 8, 0);
        call(battle, "setPhase", new Byte((byte) 2));
        boolean[] immune = (boolean[]) get(battle, "rowImmune");
        boolean marked = false;
        while (battle.phase == 2) {
            battle.update();
            battle.drawFrame();
            marked |= immune[0] && getInt(battle, "numberCount") == 1;
        }
        assertTrue(marked);
        assertTrue(battle.enemies[0].statuses.isEmpty());
    }

    @Test
    public void aWipedOutPartyDarkensAndTheBattleEnds() throws Exception {
        start(3);
        everyoneWaits();
        battle.enemies[0].hero.setAttack(70);
        Vector w = battle.enemies[0].hero.getSkillLevels();
        w.setElementAt(new Integer(0), 0);
        // Weights move the golem from its first skill to its second; attack 70 against 1 HP and
        // evasion 0 fells every hero.
        w.setElementAt(new Integer(1), 1);
        sure(battle.enemies[0].hero);
        for (int i = 0; i < 3; i++) {
            battle.actors[i].hero.setHp(1);
            battle.actors[i].hero.setEvasion(0);
        }
        round();
        assertEquals(4, battle.phase);
        Vector lines = (Vector) get(battle, "resultLines");
        assertEquals(GameTexts.wipeOutText(), lines.lastElement());
        // finished is still 0 after 40 updates and turns 1 on the 41st, which is how long the
        // darkening lasts.
        for (int i = 0; i <= 40; i++) {
            assertFalse(getInt(battle, "finished") == 1);
            battle.update();
        }
        assertTrue(getInt(battle, "finished") == 1);
    }
}
