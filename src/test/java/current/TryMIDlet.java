package current;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import unnamed.BattleCanvas;

/**
 * The try behind the start-up protection (test code only): starts the game the way the start-up
 * screen's launchGame() does once its check has passed. It marks the check passed as unlock()
 * would, stands in for the start-up screen (its MIDlet, and an uninitialised BattleCanvas as its
 * instance, whose class the resources are read through), and runs initGame() then startGame()
 * on a thread of its own.
 */
public class TryMIDlet extends RPGMIDlet {

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        try {
            passCheck();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        new Thread() {
            public void run() {
                try {
                    initGame();
                    startGame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    static void passCheck() throws Exception {
        Field midlet = BattleCanvas.class.getDeclaredField("midlet");
        midlet.setAccessible(true);
        midlet.set(null, instance);
        Field slots = BattleCanvas.class.getDeclaredField("activeSlots");
        slots.setAccessible(true);
        slots.setInt(null, 1);
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        BattleCanvas.instance = (BattleCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, BattleCanvas.class);
    }
}
