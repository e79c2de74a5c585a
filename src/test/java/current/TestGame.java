package current;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.BattleCanvas;
import unnamed.ScreenMetrics;

/**
 * Test support: the emulator, started headless once per test JVM with a MIDlet that stands
 * behind the start-up protection (the check marked passed as in TryMIDlet), battles built as
 * startGame builds them, keys pressed as the emulator delivers them, and field access.
 */
public final class TestGame {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_C = '7',
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static class Host extends RPGMIDlet {
        protected void startApp() {
            instance = this;
            display = Display.getDisplay(this);
            try {
                TryMIDlet.passCheck();
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }
    }

    public static synchronized RPGMIDlet boot() throws Exception {
        if (RPGMIDlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", Host.class.getName(),
                    "--propertiesjad", "src/main/jad/rpg.jad"});
            for (int i = 0; RPGMIDlet.instance == null && i < 100; i++) {
                Thread.sleep(50);
            }
        }
        return RPGMIDlet.instance;
    }

    // A new game and its battle against the given team, built as startGame builds it.
    public static BattleCanvas battle(int team, boolean escapeAllowed) throws Exception {
        RPGMIDlet midlet = boot();
        midlet.initGame();
        RPGMIDlet.GameScreen canvas = new RPGMIDlet.GameScreen();
        canvas.setFullScreenMode(true);
        midlet.display.setCurrent(canvas);
        ScreenMetrics.screenWidth = canvas.getWidth();
        ScreenMetrics.screenHeight = canvas.getHeight();
        ScreenMetrics.top = (ScreenMetrics.screenHeight - 200) / 2;
        BattleCanvas battle = new BattleCanvas(canvas, canvas.getGraphics(), new int[] {team});
        battle.noEscape = !escapeAllowed;
        return battle;
    }

    // The battle with its assets loaded and round 0 due, without its frame loop: tests step it.
    public static BattleCanvas loaded(int team) throws Exception {
        BattleCanvas battle = battle(team, true);
        set(battle, "finished", Boolean.TRUE);
        battle.loadBattleAssets();
        set(battle, "finished", Boolean.FALSE);
        return battle;
    }

    // Runs the battle as the game does, on a thread of its own, until it is in the given phase.
    public static Thread play(final BattleCanvas battle, int phase) throws Exception {
        Thread thread = new Thread() {
            public void run() {
                battle.loadBattleAssets();
            }
        };
        thread.start();
        until(battle, "phase", phase, 20000);
        return thread;
    }

    // Presses a key as the emulator delivers it and holds it until the battle has taken it.
    public static void key(int code) throws Exception {
        BattleCanvas battle = BattleCanvas.instance;
        until(battle, "tick", 4, 2000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        long end = System.currentTimeMillis() + 2000;
        while (getInt(battle, "tick") > 3 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    // Calls the battle's update() until the field has the value (at most n times).
    public static void step(BattleCanvas battle, String field, int value, int n) throws Exception {
        for (int i = 0; i < n && intOf(get(battle, field)) != value; i++) {
            call(battle, "update");
        }
        if (intOf(get(battle, field)) != value) {
            throw new AssertionError(field + " stayed " + get(battle, field));
        }
    }

    public static void until(Object o, String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (field.equals("tick") ? intOf(get(o, field)) < value : intOf(get(o, field)) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(o, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    // How many of the item the bag holds.
    public static int count(int itemId) {
        for (int i = 0; i < RPGMIDlet.instance.database.entries.size(); i++) {
            int[] entry = (int[]) RPGMIDlet.instance.database.entries.elementAt(i);
            if (entry[0] == itemId) {
                return entry[1];
            }
        }
        return 0;
    }

    // The emulator's screen.
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    public static int getInt(Object o, String name) throws Exception {
        return intOf(get(o, name));
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(o instanceof Class ? null : o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int intOf(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    private static Field field(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
