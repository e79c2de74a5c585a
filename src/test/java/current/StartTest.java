package current;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

import unnamed.BattleCanvas;
import unnamed.GameProgress;

// The real start opens the protection screen and stops there; nothing opens behind it.
public class StartTest {

    @Test
    public void theRealStartEndsAtTheProtectionCheck() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", RPGMIDlet.class.getName(),
                "--propertiesjad", "src/main/jad/rpg.jad"});
        Thread.sleep(3000);
        assertNotNull("startApp ran", RPGMIDlet.instance);
        assertNull("the protection screen gave up in its constructor", BattleCanvas.instance);
        assertNull(GameProgress.instance);
        assertNull(RPGMIDlet.instance.heroData);
        assertNull(BattleCanvas.openResource(getClass(), "/text/201"));
        assertEquals(0L, BattleCanvas.currentTime());
    }
}
