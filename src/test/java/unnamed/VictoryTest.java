/*
 * Wins a battle with fixed rolls and checks both the result lines and what the party keeps. The
 * test first makes every enemy die to one hit and aims each actor at one enemy. It then seeds the
 * generator and jumps to phase 2, waiting for phase 3. The victory loop runs on a second thread
 * while key presses page through the lines, and that thread must end after the last line.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import current.Hero;
import current.RPGMIDlet;
import java.util.Vector;

import org.junit.Test;

// The victory's result lines, paged with keys, and what the party keeps.
public class VictoryTest {

    @Test
    public void resultsPageWithKeysAndThePartyKeepsTheSpoils() throws Exception {
        final BattleCanvas battle = loaded(1);
        step(battle, "phase", 1, 5000);
        for (int i = 0; i < 3; i++) {
            Hero e = battle.enemies[i].hero;
            // One HP, zero evasion and zero flee chance let each actor's single attack kill its
            // enemy.
            e.setHp(1);
            e.setEvasion(0);
            e.setFleeChance(0);
            e.getSkillLevels().setElementAt(new Integer(0), 1);
            // Enemies 1 and 2 drop their first item at 1 in 100, which the seeded rolls miss.
            e.dropChances = new int[] {i == 0 ? 100 : 1, i == 0 ? 100 : 0};
            // A hit rate of 255 with action 0 and actionId 1 aimed at slot i pairs actor i with
            // enemy i.
            battle.actors[i].hero.setHitRate(255);
            battle.actors[i].action = 0;
            battle.actors[i].actionId = 1;
            battle.actors[i].targetSlot = i;
        }
        // The seed fixes every later roll, so the drops, experience and gold in the lines below
        // repeat on each run.
        GameConstants.random.setSeed(1);
        call(battle, "setPhase", new Byte((byte) 2));
        step(battle, "phase", 3, 20000);
        Vector lines = (Vector) get(battle, "resultLines");
        assertEquals(GameTexts.battleWonText(), lines.elementAt(0));
        String potion = RPGMIDlet.instance.database.getItem(1101).name;
        assertEquals(GameTexts.obtainedText() + potion, lines.elementAt(1));
        assertEquals("the sword needs flag 0", GameTexts.obtainedText() + GameTexts.expText() + 195, lines.elementAt(2));
        assertEquals(GameTexts.obtainedText() + GameTexts.goldText() + 252, lines.elementAt(3));
        Hero swordsman = battle.actors[0].hero;
        assertEquals(3, swordsman.getLevel());
        // levelUpTrigger is the index of the first level-up line; the lines before it are the win,
        // item, experience and gold lines, indexes 0 to 3.
        int first = battle.levelUpTrigger;
        assertEquals(4, first);
        assertEquals(swordsman.name + " " + GameTexts.levelUpText() + " Lv2", lines.elementAt(first));
        assertEquals(GameTexts.getStatNames()[0] + 20, lines.elementAt(first + 1));
        assertTrue(lines.contains(GameTexts.learnedText() + new current.GameSettings(10).name));
        assertEquals(302, RPGMIDlet.instance.database.gold);
        assertEquals(4, count(1101));

        Thread loop = new Thread() {
            public void run() {
                // loadBattleAssets runs the loop that reads keys and pages the results, so it
                // blocks until the last line is dismissed.
                battle.loadBattleAssets();
            }
        };
        loop.start();
        // Together with the press below, FIRE is pressed first times, which should leave
        // resultLine on the level-up line.
        for (int i = 1; i < first; i++) {
            key(FIRE);
        }
        Object music = get(battle, "bgmPlayer");
        key(FIRE);
        assertEquals(first, getInt(battle, "resultLine"));
        assertNotSame("the level-up jingle", music, get(battle, "bgmPlayer"));
        // One DOWN per remaining line: lines.size() minus first presses, and the loop must stay
        // alive until the last one.
        for (int i = first + 1; i <= lines.size(); i++) {
            assertTrue(loop.isAlive());
            key(DOWN);
        }
        loop.join(3000);
        assertFalse(loop.isAlive());
    }
}
