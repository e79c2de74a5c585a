/*
 * Draws whole battle frames and checks chosen pixels. Each must match the main colour of the image
 * expected there, as AnimationTest.colour reads it, or white where text is drawn. Private list and
 * scroll fields are set by name to reach states the keys would open.
 */
package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;
import static unnamed.AnimationTest.colour;

import current.Effect;

import org.junit.Test;

// What one frame of the battle screen shows.
public class ScreenTest {
    private BattleCanvas battle;

    private int at(int x, int y) {
        // Alpha is masked off so the pixel compares with a 24-bit colour.
        return screen().getRGB(x, y) & 0xffffff;
    }

    private void frame() {
        battle.drawFrame();
        // Flushing puts the drawn frame where screen() reads it.
        battle.canvas.flushGraphics();
    }

    @Test
    public void theFieldUnitsBarsPortraitsAndCrossAreDrawn() throws Exception {
        battle = loaded(1);
        step(battle, "phase", 1, 5000);
        // Status 2 on the second actor makes a status icon appear at (112, 74).
        Effect.applyStatus(battle.actors[1], null, null, new int[] {2}, new byte[] {100});
        for (int i = 0; i < 10; i++) {
            frame();
        }
        assertEquals(colour("/images/bg/field.png"), at(120, 195));
        assertEquals(colour("/images/battle/11.png"), at(36, 66));
        assertEquals(colour("/images/battle/2.png"), at(127, 80));
        assertEquals("HP bar frame", colour("/images/system/battle_hbar.png"), at(114, 95));
        assertEquals("HP bar", colour("/images/system/battle_hbar_hp.png"), at(115, 96));
        assertEquals("status icon", colour("/images/system/state_icon.png"), at(112, 74));
        assertEquals("active portrait", colour("/images/face/101.png"), at(40, 200));
        assertEquals("vertical bar", colour("/images/system/battle_vbar.png"), at(64, 161));
        assertEquals("HP gauge", colour("/images/system/battle_vbar_hp.png"), at(66, 170));
        assertEquals("command cross", colour("/images/system/battle_menu_icon.png"), at(120, 36));
        boolean text = false;
        // The message line counts as drawn if any pixel in the strip x 60..119, y 10..25 is white.
        for (int x = 60; x < 120; x++) {
            for (int y = 10; y < 26; y++) {
                text |= at(x, y) == 0xffffff;
            }
        }
        assertTrue("the message line", text);
    }

    @Test
    public void listsPageWithArrowsAndLongMessagesScroll() throws Exception {
        battle = loaded(1);
        step(battle, "phase", 1, 5000);
        // Two added skills bring the list to four across two pages, so the down arrow shows.
        battle.actors[0].hero.getSkillIds().addElement("2");
        battle.actors[0].hero.getSkillIds().addElement("4");
        battle.activeIndex = 0;
        set(battle, "menuIndex", new Integer(1));
        set(battle, "tick", new Integer(4));
        // The skill list as the confirm key opens it.
        set(battle, "focus", new Byte((byte) 2));
        set(battle, "shownList", new Byte((byte) 2));
        java.util.Vector skills = (java.util.Vector) get(battle, "skillList");
        for (int i = 0; i < 4; i++) {
            // Entries are built from the hero's skill ids in order, matching skillCount 4.
            skills.addElement(new current.GameSettings(Integer.parseInt((String) battle.actors[0].hero.getSkillIds().elementAt(i))));
        }
        set(battle, "skillCount", new Integer(4));
        set(battle, "skillPageCount", new Integer(2));
        frame();
        int arrows = colour("/images/system/info_updown.png");
        int listX = getInt(battle, "listX");
        assertEquals("more below", arrows, at(listX + 84, 207));
        assertEquals(colour("/images/system/skill_icon.png"), at(listX + 4, getInt(battle, "listY") + 3));
        set(battle, "scrollX", new Integer(40));
        for (int i = 0; i < 2; i++) {
            battle.message = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
            frame();
        }
        // From 40, two frames with the long message leave scrollX at 36, 2 per frame.
        assertEquals(36, getInt(battle, "scrollX"));
    }
}
