package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import current.RPGMIDlet;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

// The command input, with keys as the player presses them.
public class CommandTest {
    private BattleCanvas battle;

    @After
    public void end() throws Exception {
        battle.finish();
        Thread.sleep(100);
    }

    // A seed whose first roll of 1..100 is at most (or above) the limit.
    private static long seed(int limit, boolean below) {
        for (long s = 0; ; s++) {
            int roll = (new Random(s).nextInt() >>> 16) % 100 + 1;
            if (roll <= limit == below) {
                return s;
            }
        }
    }

    @Test
    public void menuOpensAroundTheActiveHeroAndMoves() throws Exception {
        battle = battle(1, true);
        play(battle, 1);
        until(battle, "menuOpenStep", 5, 3000);
        key(RIGHT);
        assertEquals(1, getInt(battle, "menuIndex"));
        assertEquals(GameTexts.getActionName(1), battle.message);
        key(LEFT);
        key(LEFT);
        assertEquals(2, getInt(battle, "menuIndex"));
        key(UP);
        assertEquals(4, getInt(battle, "menuIndex"));
        key(DOWN);
        assertEquals(0, getInt(battle, "menuIndex"));
        assertEquals(GameTexts.getActionName(0), battle.message);
    }

    @Test
    public void attackAimsAtTheFirstStandingShownEnemyThenTheRoundRuns() throws Exception {
        battle = battle(2, true);
        play(battle, 1);
        battle.enemies[0].hero.setHp(0);
        battle.enemies[0].update();
        key(FIRE);
        assertEquals(1, getInt(battle, "targetIndex"));
        key(RIGHT);
        assertEquals("enemy 2 has not joined yet", 1, getInt(battle, "targetIndex"));
        key(FIRE);
        assertEquals(0, battle.actors[0].action);
        assertEquals(1, battle.actors[0].targetSlot);
        assertEquals(battle.actors[0].hero.getAttackId(), battle.actors[0].actionId);
        assertEquals(1, battle.activeIndex);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(2, battle.phase);
    }

    @Test
    public void skillsArePaidForAndAimedByTheirTargetType() throws Exception {
        battle = battle(1, true);
        play(battle, 1);
        Combatant swordsman = battle.actors[0];
        swordsman.hero.setMp(1);
        key(RIGHT);
        key(FIRE);
        assertEquals(2, getInt(battle, "focus"));
        assertEquals(2, ((java.util.Vector) get(battle, "skillList")).size());
        key(FIRE);
        assertEquals("2 MP short", 2, getInt(battle, "focus"));
        swordsman.hero.setMp(20);
        key(FIRE);
        assertEquals(1, getInt(battle, "focus"));
        assertEquals(5, getInt(battle, "targetType"));
        key(GAME_C);
        assertEquals("cancel goes back to the list", 2, getInt(battle, "focus"));
        key(FIRE);
        key(FIRE);
        assertEquals(1, swordsman.action);
        assertEquals(9, swordsman.actionId);
        key(FIRE);
        key(FIRE);
        // The priest's revive wants a defeated ally.
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertEquals(3, getInt(battle, "targetType"));
        key(FIRE);
        assertEquals(GameTexts.invalidTargetText(), battle.message);
        assertEquals(1, getInt(battle, "focus"));
        key(GAME_C);
        assertEquals(2, getInt(battle, "focus"));
    }

    @Test
    public void itemsAreReservedReturnedOnCancelAndUsedOnce() throws Exception {
        battle = battle(1, true);
        play(battle, 1);
        // No lullaby: the swordsman must stay awake to use his potion.
        battle.enemies[1].hero.getSkillLevels().setElementAt(new Integer(0), 1);
        key(LEFT);
        key(FIRE);
        assertEquals(3, getInt(battle, "focus"));
        assertEquals("usable items only", 5, ((java.util.Vector) get(battle, "itemList")).size());
        key(FIRE);
        key(FIRE);
        assertEquals(2, count(1101));
        assertEquals(1, battle.activeIndex);
        key(GAME_C);
        assertEquals(0, battle.activeIndex);
        assertEquals(3, count(1101));
        key(LEFT);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(2, count(1101));
        key(FIRE);
        key(FIRE);
        // The priest may not throw the bomb.
        key(LEFT);
        key(FIRE);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        assertEquals(3, getInt(battle, "focus"));
        key(GAME_C);
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertEquals(2, battle.phase);
        until(battle, "phase", 1, 30000);
        assertEquals(2, count(1101));
    }

    @Test
    public void escapeEndsTheBattleWithTheFallenBackOnTheirFeet() throws Exception {
        battle = battle(1, true);
        Thread thread = play(battle, 1);
        battle.actors[1].hero.setHp(0);
        battle.actors[1].update();
        for (int i = 0; i < battle.actorCount; i++) {
            battle.actors[i].hero.setAgility(100);
        }
        key(DOWN);
        GameConstants.random.setSeed(seed(90, true));
        key(FIRE);
        assertTrue(battle.escaped);
        assertEquals(GameTexts.escapeSuccessText(), battle.message);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(1, battle.actors[1].hero.getHp());
    }

    @Test
    public void aFailedEscapeCostsThePartyItsTurn() throws Exception {
        battle = battle(1, true);
        play(battle, 1);
        key(DOWN);
        GameConstants.random.setSeed(seed(10, false));
        key(FIRE);
        assertFalse(battle.escaped);
        assertEquals(GameTexts.escapeFailText(), battle.message);
        assertEquals(2, getInt(battle, "blockedSide"));
        until(battle, "phase", 1, 30000);
        for (int i = 0; i < battle.enemyCount; i++) {
            assertEquals("no enemy was hurt", battle.enemies[i].getFullHp(), battle.enemies[i].hero.getHp());
        }
    }

    @Test
    public void aBattleWithoutEscapeSaysSo() throws Exception {
        battle = battle(1, false);
        play(battle, 1);
        key(DOWN);
        key(FIRE);
        assertEquals(GameTexts.cannotEscapeText(), battle.message);
        assertEquals(1, battle.phase);
    }

    @Test
    public void autoAttacksEveryRoundUntilCancelled() throws Exception {
        battle = battle(3, true);
        play(battle, 1);
        battle.enemies[0].hero.setAttack(30);
        key(UP);
        key(FIRE);
        assertEquals(2, battle.phase);
        until(battle, "round", 3, 60000);
        assertEquals(2, battle.phase);
        assertEquals(0, battle.actors[0].action);
        assertTrue(battle.enemies[0].hero.getHp() < battle.enemies[0].getFullHp());
        key(GAME_C);
        until(battle, "phase", 1, 30000);
    }

    @Test
    public void cancelStepsBackToTheLastAbleHero() throws Exception {
        battle = battle(1, true);
        play(battle, 1);
        battle.actors[1].hero.setHp(0);
        battle.actors[1].update();
        key(FIRE);
        key(SOFT_LEFT);
        assertEquals("the fallen hero is skipped", 2, battle.activeIndex);
        key(SOFT_RIGHT);
        assertEquals(0, battle.activeIndex);
        key(LEFT);
        key(FIRE);
        key(GAME_C);
        assertEquals(0, getInt(battle, "focus"));
    }
}
