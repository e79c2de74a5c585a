package current;

import static current.TestGame.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.EffectTable;
import unnamed.GameTexts;

// The effect table, the texts, and the protection's statics.
public class TablesTest {

    @Test
    public void theEffectTableDescribesTwelveAnimationsAndKeepsBanksPerInstance() throws Exception {
        for (int id = 1; id <= 12; id++) {
            Object effect = EffectTable.getEffect(id);
            assertEquals(getInt(effect, "frames"), ((int[]) get(effect, "times")).length);
        }
        assertNull(EffectTable.getEffect(0));
        assertNull(EffectTable.getEffect(13));
        EffectTable a = new EffectTable();
        a.getBank(2)[0] = 5;
        assertEquals(0, new EffectTable().getBank(2)[0]);
        assertEquals(46, a.getBank(2).length);
        assertNull(a.getBank(59));
        assertEquals(60, a.flags.length);
    }

    @Test
    public void theTitleShowsTheDescriptorsVersion() throws Exception {
        boot();
        assertEquals("v1.0.0", GameTexts.getTitleLines()[2]);
        assertNull(GameTexts.getActionName(5));
    }

    @Test
    public void theProtectionsStaticsOpenOnlyOnceTheCheckHasPassed() throws Exception {
        battle(1, true);
        for (int i = 0; i < 50 && RPGMIDlet.instance.display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        set(BattleCanvas.class, "activeSlots", new Integer(0));
        assertNull(BattleCanvas.openResource(getClass(), "/text/201"));
        assertNull(BattleCanvas.loadHero(201));
        assertEquals(0L, BattleCanvas.currentTime());
        assertNull(BattleCanvas.currentDisplayable());
        set(BattleCanvas.class, "activeSlots", new Integer(1));
        assertNotNull(BattleCanvas.openResource(getClass(), "/text/201"));
        assertTrue(BattleCanvas.currentTime() > 0);
        assertNotNull(BattleCanvas.currentDisplayable());
        Hero slime = BattleCanvas.loadHero(201);
        assertEquals(201, slime.id);
        assertEquals(11, slime.spriteId);
        assertEquals(40, slime.getMaxHp());
        assertEquals(5, slime.fleeChance());
        assertEquals(11, slime.getAttackId());
        assertEquals("13", slime.getSkillIds().elementAt(1));
        assertEquals(new Integer(2), slime.getSkillLevels().elementAt(1));
        assertEquals(1201, slime.dropItems[1]);
        assertEquals(1, slime.dropFlags[1]);
        assertEquals(1, slime.immunities[0]);
    }
}
