package unnamed;

import static current.TestGame.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

// A skill's animation over its target, the hit flash in the skill's tint, the fade.
public class AnimationTest {
    private volatile boolean sampling;

    @After
    public void detail() {
        Settings.lowDetail = false;
    }

    static int colour(String image) throws Exception {
        return ImageIO.read(AnimationTest.class.getResourceAsStream(image)).getRGB(0, 0) & 0xffffff;
    }

    // The mage casts fire (animation 2, tint 0xFFFF6020) on the first slime while the screen is
    // watched: returns {effect seen over it, flash seen on it, fade seen}.
    private boolean[] castFire() throws Exception {
        final BattleCanvas battle = loaded(1);
        step(battle, "phase", 1, 5000);
        for (int i = 0; i < 3; i++) {
            battle.actors[i].action = 5;
            Vector w = battle.enemies[i].hero.getSkillLevels();
            w.setElementAt(new Integer(0), 1);
            battle.enemies[i].hero.setFleeChance(0);
        }
        battle.actors[1].action = 1;
        battle.actors[1].actionId = 2;
        final ActorSprite slime = battle.enemies[0].sprite;
        final int effect = colour("/images/effect/effect01002.png");
        int unit = colour("/images/battle/11.png");
        final int flash = (unit & 0xff0000) | ((unit >> 8 & 0xff) * 0x60 / 255) << 8 | (unit & 0xff) * 0x20 / 255;
        final boolean[] seen = new boolean[3];
        sampling = true;
        Thread sampler = new Thread() {
            public void run() {
                while (sampling) {
                    BufferedImage s = screen();
                    seen[0] |= (s.getRGB(slime.x + 16, slime.y + 16) & 0xffffff) == effect;
                    seen[1] |= (s.getRGB(slime.x + 1, slime.y + 1) & 0xffffff) == flash;
                    Thread.yield();
                }
            }
        };
        sampler.start();
        call(battle, "setPhase", new Byte((byte) 2));
        while (battle.phase == 2 && battle.enemies[0].getState() != 2 || slime.visible) {
            battle.update();
            battle.drawFrame();
            battle.canvas.flushGraphics();
            seen[2] |= slime.tint >>> 24 < 0xff;
        }
        sampling = false;
        sampler.join();
        assertEquals("back in its place", battle.enemies[0].getX(), slime.x);
        assertEquals(battle.enemies[0].getY(), slime.y);
        return seen;
    }

    @Test
    public void aSkillPlaysOverItsTargetWhichFlashesAndFades() throws Exception {
        boolean[] seen = castFire();
        assertTrue("effect", seen[0]);
        assertTrue("flash", seen[1]);
        assertTrue("fade", seen[2]);
    }

    @Test
    public void lowDetailPlaysWithoutFlashOrFade() throws Exception {
        Settings.lowDetail = true;
        boolean[] seen = castFire();
        assertTrue("effect", seen[0]);
        assertFalse("flash", seen[1]);
        assertFalse("fade", seen[2]);
    }
}
