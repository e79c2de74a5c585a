/*
 * Checks single battle rules through their own methods, called by name where private, instead of
 * running whole rounds. The rules covered are team choice, turn ranking, enemy choices, targeting,
 * hit resolution, revival, escape odds, statuses, level-ups, and digit and bar drawing. nextRoll
 * pins the game's random source so its next 1..100 roll falls in a chosen range. That lets a test
 * hit exact edges such as 90 and 91.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import current.Effect;
import current.Hero;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

// The battle's rules, each through its own methods.
public class RulesTest {

    // Seeds GameConstants.random so that its next roll of 1..100 falls in [low, high].
    private static void nextRoll(int low, int high) {
        // Seeds are tried from 0 upward with no bound, so the range given must be one some seed
        // reaches; every range used here is non-empty.
        for (long s = 0; ; s++) {
            // The roll is the unsigned top 16 bits of a fresh Random's first nextInt, mod 100,
            // plus 1, which keeps it in 1..100.
            int roll = (new Random(s).nextInt() >>> 16) % 100 + 1;
            if (roll >= low && roll <= high) {
                // Seeding the shared source with the same s replays that first value.
                GameConstants.random.setSeed(s);
                return;
            }
        }
    }

    @Test
    public void theTeamIsPickedByWeightAmongThoseWhoseFlagIsOn() throws Exception {
        BattleCanvas b = battle(1, true);
        int[] ids = {1, 2, 3};
        boolean[] picked = new boolean[4];
        for (int i = 0; i < 40; i++) {
            // Weights are 3, 0 and 5 with no gating flag (-1); over 40 builds teams 1 and 3 appear
            // and team 2, weighted 0, never does.
            BattleCanvas c = new BattleCanvas(b.canvas, b.graphics, ids, new int[] {3, 0, 5}, new int[] {-1, -1, -1});
            picked[getInt(c, "teamId")] = true;
        }
        assertTrue(picked[1] && picked[3]);
        assertFalse("weight 0", picked[2]);
        // Only team 3 has weight, and it is gated by flag 5. With the flag off no weight is left
        // and the first id, 1, is used; with it on, team 3 is chosen.
        int[] gated = {0, 0, 5};
        int[] flags = {-1, -1, 5};
        assertEquals("no weight left: the first", 1, getInt(new BattleCanvas(b.canvas, b.graphics, ids, gated, flags), "teamId"));
        GameProgress.instance.progress.flags[5] = true;
        assertEquals(3, getInt(new BattleCanvas(b.canvas, b.graphics, ids, gated, flags), "teamId"));
    }

    @Test
    public void turnOrderVariesByUpToAFifthOrIsShuffled() throws Exception {
        BattleCanvas b = loaded(1);
        // After rankUnits(3), rows 0..2 hold side 1 and are checked against enemies 0..2, and rows
        // 3..5 against the party. Each value lies within 80–120% of that unit's power.
        call(b, "rankUnits", new Byte((byte) 3));
        int[][] grid = (int[][]) get(b, "turnOrder");
        for (int i = 0; i < 6; i++) {
            Combatant u = i < 3 ? b.enemies[i] : b.actors[i - 3];
            assertEquals(i < 3 ? 1 : 0, grid[i][0]);
            assertTrue(grid[i][2] >= u.getPower() * 8 / 10 && grid[i][2] <= u.getPower() * 12 / 10);
        }
        // After rankUnits(1), side*3+index marks each unit; side 1 index 2 marks slot 5, and all
        // six slots must be marked.
        call(b, "rankUnits", new Byte((byte) 1));
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 6; i++) {
            seen[grid[i][0] * 3 + grid[i][1]] = true;
        }
        for (int i = 0; i < 6; i++) {
            assertTrue("every unit once", seen[i]);
        }
    }

    @Test
    public void enemiesPickSkillsByWeightAndTheirTargetsByType() throws Exception {
        BattleCanvas b = loaded(2);
        step(b, "phase", 1, 5000);
        Hero goblin = b.enemies[0].hero;
        goblin.setFleeChance(0);
        for (int i = 0; i < 3; i++) {
            // Only the goblin's third skill keeps weight 1; it is id 14 and aims at an enemy slot
            // below 3.
            goblin.getSkillLevels().setElementAt(new Integer(i == 2 ? 1 : 0), i);
        }
        b.enemies[1].hero.setFleeChance(100);
        Hero scout = b.enemies[2].hero;
        scout.setFleeChance(0);
        // Skill 13 in the scout's first slot makes it target its own slot, 2.
        scout.getSkillIds().setElementAt("13", 0);
        call(b, "setPhase", new Byte((byte) 2));
        assertEquals(1, b.enemies[0].action);
        assertEquals(14, b.enemies[0].actionId);
        assertTrue("mends an enemy", b.enemies[0].targetSlot < 3);
        assertEquals("flees", 3, b.enemies[1].action);
        assertEquals(0, b.enemies[2].action);
        assertEquals("itself", 2, b.enemies[2].targetSlot);
    }

    @Test
    public void targetsArePickedAtRandomFrontOrBack() throws Exception {
        BattleCanvas b = loaded(1);
        Combatant[] heroes = b.actors;
        // A roll of 40..69 picks the lowest hero on screen (slot 2) and 70..100 the highest (slot
        // 0). When slot 2 has fallen the pick moves to 1, and a roll of 5 gives 5 % 3 = 2.
        nextRoll(40, 69);
        assertEquals("lowest on screen", 2, call(BattleCanvas.class, "pickTarget", (Object) heroes));
        nextRoll(70, 100);
        assertEquals("highest on screen", 0, call(BattleCanvas.class, "pickTarget", (Object) heroes));
        heroes[2].hero.setHp(0);
        heroes[2].update();
        nextRoll(40, 69);
        assertEquals("the fallen are passed over", 1, call(BattleCanvas.class, "pickTarget", (Object) heroes));
        nextRoll(5, 5);
        assertEquals(5 % 3, call(BattleCanvas.class, "pickTarget", (Object) heroes));
    }

    @Test
    public void hitsMissCriticalsDoubleAndEachTargetKeepsItsResult() throws Exception {
        BattleCanvas b = loaded(3);
        Roster roster = new Roster();
        Combatant hero = b.actors[0];
        Combatant golem = b.enemies[0];
        hero.action = 0;
        hero.actionId = 1;
        hero.hero.setHitRate(0);
        // A hit rate of 0 makes the hit check fail, so isHit is false.
        roster.resolve(hero, golem);
        assertFalse(roster.isHit());
        hero.hero.setHitRate(255);
        hero.hero.setCritical(0);
        int plain = 0;
        // The highest of 20 plain hits is a floor that a critical must beat.
        for (int i = 0; i < 20; i++) {
            roster.resolve(hero, golem);
            plain = Math.max(plain, roster.getDamage());
        }
        hero.hero.setCritical(100);
        roster.resolve(hero, golem);
        assertTrue(roster.isCritical());
        assertTrue(roster.getDamage() > plain);
        int critical = roster.getDamage();
        hero.hero.setCritical(0);
        // Resolving against another hero and then applying to the golem must still use the golem's
        // own critical damage, so each target keeps its result.
        roster.resolve(hero, b.actors[1]);
        roster.apply(hero, golem);
        assertEquals(critical, roster.getDamage());
        assertEquals(golem.getFullHp() - critical, golem.hero.getHp());
    }

    @Test
    public void revivalRaisesOnlyTheFallenAndImmunityIsReported() throws Exception {
        BattleCanvas b = loaded(1);
        Roster roster = new Roster();
        Combatant priest = b.actors[2];
        priest.action = 1;
        priest.actionId = 6;
        // Revival skill 6 reports no hit on a standing hero; once HP is 0, it sets HP to 60.
        roster.resolve(priest, b.actors[0]);
        assertFalse("standing: nothing to revive", roster.isHit());
        b.actors[0].hero.setHp(0);
        b.actors[0].update();
        roster.resolve(priest, b.actors[0]);
        assertTrue(roster.isHit());
        assertEquals(60, b.actors[0].hero.getHp());
        b.actors[0].update();
        assertEquals(0, b.actors[0].getState());
        // Skill 8 sets the static lastImmune in apply: true for the slime, false for the bat.
        priest.actionId = 8;
        roster.resolve(priest, b.enemies[0]);
        roster.apply(priest, b.enemies[0]);
        assertTrue("slimes do not sleep", Roster.lastImmune);
        roster.resolve(priest, b.enemies[1]);
        roster.apply(priest, b.enemies[1]);
        assertFalse(Roster.lastImmune);
    }

    @Test
    public void escapeChanceFollowsAgilityWithinTenAndNinety() throws Exception {
        BattleCanvas b = loaded(1);
        for (int i = 0; i < 3; i++) {
            // Party agility 200 meets the upper cap: a roll of 90 escapes and 91 does not. Enemy
            // agility 250 meets the lower floor: 10 escapes and 11 does not.
            b.actors[i].hero.setAgility(200);
        }
        nextRoll(90, 90);
        assertTrue(Roster.tryEscape(b.actors, b.enemies));
        nextRoll(91, 91);
        assertFalse("at most 90%", Roster.tryEscape(b.actors, b.enemies));
        for (int i = 0; i < 3; i++) {
            b.enemies[i].hero.setAgility(250);
        }
        nextRoll(10, 10);
        assertTrue("at least 10%", Roster.tryEscape(b.actors, b.enemies));
        nextRoll(11, 11);
        assertFalse(Roster.tryEscape(b.actors, b.enemies));
    }

    @Test
    public void statusesComeByRateTickWithinBoundsAndExpire() throws Exception {
        BattleCanvas b = loaded(1);
        Combatant hero = b.actors[0];
        // Rate 0 adds nothing, and the same status listed twice is added once.
        Effect.applyStatus(hero, null, null, new int[] {1}, new byte[] {0});
        assertTrue(hero.statuses.isEmpty());
        Effect.applyStatus(hero, null, null, new int[] {2, 2}, new byte[] {100, 100});
        assertEquals("no doubles", 1, hero.statuses.size());
        hero.hero.setHp(5);
        // Poison ticks for 8 and leaves HP at 0, not -3.
        assertEquals(8, Effect.tickStatus(hero));
        assertEquals(0, hero.hero.getHp());
        // The first arrays remove status 2 at rate 100, and the second add status 3.
        Effect.applyStatus(hero, new int[] {2}, new byte[] {100}, new int[] {3}, new byte[] {100});
        assertFalse(Effect.hasStatus(hero.statuses, 1));
        hero.hero.setHp(hero.hero.getMaxHp() - 3);
        // Regen returns -10, but HP rises only from max-3 to max.
        assertEquals(-10, Effect.tickStatus(hero));
        assertEquals(hero.hero.getMaxHp(), hero.hero.getHp());
        // Updating with 4 and 6 keeps regen, and 7 clears it.
        Effect.updateStatus(hero.statuses, 4);
        Effect.updateStatus(hero.statuses, 6);
        assertEquals(1, hero.statuses.size());
        Effect.updateStatus(hero.statuses, 7);
        assertTrue("regen lasts 3 rounds", hero.statuses.isEmpty());
    }

    @Test
    public void levelUpsListTheirGainsAndLearnedSkillsUpToTheCap() throws Exception {
        BattleCanvas b = loaded(1);
        Hero mage = b.actors[1].hero;
        Vector lines = new Vector();
        lines.addElement("won");
        // 20000 exp raises the mage to the level cap of 20. Max MP becomes 60 + 19 * 6 = 174, and
        // the first level-up line follows "won" at index 1, which stays the trigger.
        mage.setExp(20000);
        Roster.checkLevelUp(mage, lines);
        assertEquals(20, mage.getLevel());
        assertEquals(1, b.levelUpTrigger);
        assertEquals(60 + 19 * 6, mage.getMaxMp());
        assertTrue(lines.contains(GameTexts.learnedText() + new current.GameSettings(8).name));
        assertTrue(mage.getSkillIds().contains("5"));
        Roster.checkLevelUp(b.actors[0].hero, lines);
        assertEquals("the first level-up line stays the trigger", 1, b.levelUpTrigger);
    }

    @Test
    public void digitsAreLaidOutRightAlignedAboveOrBelowTheUnit() throws Exception {
        BattleCanvas b = loaded(1);
        ActorSprite v = b.enemies[0].sprite;
        // Row 0 stores value -123, x at the sprite's x + 26, y at its y - 10, and 3 digits, held
        // lowest first as 3, 2, 1.
        call(b, "layoutDigits", 0, -123, v, 1);
        int[] place = ((int[][]) get(b, "numberRows"))[0];
        int[] digits = ((int[][]) get(b, "numberDigits"))[0];
        assertEquals(-123, place[0]);
        assertEquals(3, place[3]);
        assertEquals(v.x + 16 + 10, place[1]);
        assertEquals(v.y - 10, place[2]);
        assertArrayEquals(new int[] {3, 2, 1}, new int[] {digits[1], digits[2], digits[3]});
        // With last argument 0 the row sits below the unit at y + 15, and value 0 still takes one
        // digit.
        call(b, "layoutDigits", 1, 0, v, 0);
        assertEquals(1, ((int[][]) get(b, "numberRows"))[1][3]);
        assertEquals(v.y + 15, ((int[][]) get(b, "numberRows"))[1][2]);
        // getFrameIndices gives null for (5, 9) and (2, 0), and {3, 2, 1} for (3, 11).
        assertNull(call(BattleCanvas.class, "getFrameIndices", 5, 9));
        assertNull(call(BattleCanvas.class, "getFrameIndices", 2, 0));
        assertArrayEquals(new int[] {3, 2, 1}, (int[]) call(BattleCanvas.class, "getFrameIndices", 3, 11));
    }

    @Test
    public void numbersAndBarsAreDrawnToScale() throws Exception {
        BattleCanvas b = loaded(1);
        javax.microedition.lcdui.Graphics g = b.graphics;
        g.setColor(0);
        // A black fill lets every untouched pixel read 0.
        g.fillRect(0, 10, 176, 200);
        javax.microedition.lcdui.game.Sprite font = (javax.microedition.lcdui.game.Sprite) get(b, "digits");
        // 305 right-aligned at x 100 draws three glyphs spanning 76–82, 84–90 and 92–98, with
        // black at the 83 gap and at 99.
        call(BattleCanvas.class, "drawNumber", g, font, 305, 100, 50, 1, 24, true);
        javax.microedition.lcdui.game.Sprite bar = (javax.microedition.lcdui.game.Sprite) get(b, "hBarHp");
        // The HP fill must end at x 21 with x 22 black; the bar drawn with 0 at y 120 stays empty
        // at x 10.
        call(BattleCanvas.class, "drawBar", g, bar, 30, 120, 10, 100, 50, true);
        call(BattleCanvas.class, "drawBar", g, bar, 0, 120, 10, 120, 50, true);
        b.canvas.flushGraphics();
        int red = AnimationTest.colour("/images/system/number_s_red.png");
        int hp = AnimationTest.colour("/images/system/battle_hbar_hp.png");
        int[] xs = {76, 82, 84, 90, 92, 98};
        for (int i = 0; i < xs.length; i++) {
            assertEquals("digit edge at " + xs[i], red, screen().getRGB(xs[i], 50) & 0xffffff);
        }
        assertEquals("the gap", 0, screen().getRGB(83, 50) & 0xffffff);
        assertEquals(0, screen().getRGB(99, 50) & 0xffffff);
        assertEquals(hp, screen().getRGB(21, 100) & 0xffffff);
        assertEquals("12 of 50", 0, screen().getRGB(22, 100) & 0xffffff);
        assertEquals("empty", 0, screen().getRGB(10, 120) & 0xffffff);
    }
}
