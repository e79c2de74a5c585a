/*
 * Checks that startGame rolls the encounter table with a chosen seed and builds the battle that
 * roll selects. startGame runs on its own thread and the test polls the shared
 * BattleCanvas.instance until a new canvas reaches phase 1. It then checks the team, enemy ids and
 * placement, party size, assets, music, event groups and round counter. Finishing the battle lets
 * that thread end.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;



import current.RPGMIDlet;

// startGame picks a team from the encounter table and lines the battle up.
public class SetupTest {

    @Test
    public void startGamePicksATeamAndLinesUpTheBattle() throws Exception {
        final RPGMIDlet midlet = boot();
        midlet.initGame();
        // Teams 1 and 2 weigh 6 and 3 (team 3 needs flag 5, which is off): a roll of 6..8 of 9
        // picks team 2.
        long seed = 0;
        // The unsigned shift keeps the value in 0..65535, so the modulo is never negative; the
        // loop stops at the first seed whose roll is 6, 7 or 8.
        while ((new Random(seed).nextInt() >>> 16) % 9 < 6) {
            seed++;
        }
        GameConstants.random.setSeed(seed);
        // startGame does not return while the battle runs, so it gets its own thread and the test
        // can inspect the canvas.
        Thread game = new Thread() {
            public void run() {
                try {
                    midlet.startGame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        game.start();
        // The canvas present before startGame is kept so the wait below ignores it and only
        // accepts a newly created one.
        BattleCanvas dummy = BattleCanvas.instance;
        // 200 polls of 50 ms cap the wait at about ten seconds.
        for (int i = 0; i < 200 && (BattleCanvas.instance == dummy || BattleCanvas.instance.phase != 1); i++) {
            Thread.sleep(50);
        }
        BattleCanvas battle = BattleCanvas.instance;
        assertEquals(1, battle.phase);
        assertEquals(2, getInt(battle, "teamId"));
        assertFalse(battle.noEscape);
        assertEquals(3, battle.enemyCount);
        int[] enemies = {203, 202, 204};
        for (int i = 0; i < 3; i++) {
            assertEquals(enemies[i], battle.enemies[i].hero.id);
        }
        assertEquals(30, battle.enemies[0].getX());
        assertEquals(50 + GameConstants.TOP_MARGIN, battle.enemies[0].getY());
        assertEquals("hero 104 is not in the party yet", 3, battle.actorCount);
        assertEquals(103, battle.actors[2].hero.id);
        assertNotNull(get(battle, "background"));
        assertEquals("battle02.mid", get(battle, "bgmName"));
        assertEquals(5, ((java.util.Vector) get(battle, "eventGroups")).size());
        assertTrue("round 0 ran the event groups", GameProgress.instance.progress.flags[3]);
        assertEquals(1, battle.round);
        // Ending the battle lets startGame return, so the join should see the thread finish.
        battle.finish();
        game.join(3000);
        assertFalse(game.isAlive());
    }
}
