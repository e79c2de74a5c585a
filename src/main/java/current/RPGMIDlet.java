package current;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.GameProgress;
import unnamed.ScreenMetrics;

/**
 * The game's MIDlet. It opens the start-up screen, which starts the game (initGame, then
 * startGame) once its check has passed.
 */
public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    public Display display;
    // The item database and the bag.
    public EffectPlayer database;
    // The party.
    public HeroData heroData;
    private BattleCanvas startScreen;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        if (startScreen == null) {
            startScreen = new BattleCanvas(this, 0, 0, 0, 0, 0);
            BattleCanvas.instance = startScreen;
            startScreen.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Creates the game's state: progress, bag and party.
    public void initGame() throws IOException {
        GameProgress.instance = new GameProgress();
        database = new EffectPlayer();
        heroData = new HeroData();
    }

    /**
     * Opens the battle of the encounter table (/encounter: candidate teams with weights and
     * required flags, and whether the party may escape) on the full-screen game canvas, runs it
     * to its end, then ends the MIDlet.
     */
    public void startGame() throws IOException {
        GameScreen canvas = new GameScreen();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        ScreenMetrics.screenWidth = canvas.getWidth();
        ScreenMetrics.screenHeight = canvas.getHeight();
        ScreenMetrics.top = (ScreenMetrics.screenHeight - 200) / 2;

        DataInputStream in = new DataInputStream(BattleCanvas.openResource(getClass(), "/encounter"));
        int n = in.readByte();
        int[] ids = new int[n];
        int[] weights = new int[n];
        int[] flags = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = in.readInt();
            weights[i] = in.readInt();
            flags[i] = in.readInt();
        }
        boolean escapeAllowed = in.readBoolean();
        in.close();

        BattleCanvas battle = new BattleCanvas(canvas, canvas.getGraphics(), ids, weights, flags);
        battle.noEscape = !escapeAllowed;
        battle.loadBattleAssets();
        notifyDestroyed();
    }

    /**
     * The game's canvas. The soft keys reach a canvas only as keyPressed codes (-6, -7); they are
     * handed on through getKeyStates, where the battle reads them, until polled.
     */
    static final class GameScreen extends GameCanvas {
        private int softKey;

        GameScreen() {
            super(false);
        }

        public Graphics getGraphics() {
            return super.getGraphics();
        }

        protected void keyPressed(int keyCode) {
            if (keyCode == -6 || keyCode == -7) {
                softKey = keyCode;
            }
        }

        public int getKeyStates() {
            int key = softKey;
            softKey = 0;
            return key != 0 ? key : super.getKeyStates();
        }
    }
}
