package unnamed;

import current.Effect;
import current.EffectPlayer;
import current.GameSettings;
import current.Hero;
import current.ItemDef;
import current.RPGMIDlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Battle screen that runs the turn phases, enemy action choice, rewards and the item list. Each
 * constructor stores itself in the static instance, so the most recently built battle is the one
 * reachable from elsewhere.
 */
public final class BattleCanvas extends Canvas implements GameConstants, Runnable {
    public static BattleCanvas instance;
    private boolean finished;

    private int[] candidateIds;
    private int[] candidateWeights;
    private int[] candidateFlags;
    private int tick;
    byte phase;
    private byte focus;
    byte turnStep;
    private Vector itemList;
    private Vector itemCounts;
    private byte shownList;
    int actorCount;
    int enemyCount;
    private int teamId;
    private Roster roster;
    Combatant[] actors;
    Combatant[] enemies;
    EffectPlayer bag;
    private Sprite hBarHp;
    private Sprite criticalDigitSprite;
    private Sprite healDigitSprite;
    private Sprite immuneSprite;
    private Sprite skillIconSprite;
    private int menuIndex;
    int activeIndex;
    String message;
    private boolean autoBattle;
    public boolean escaped;
    private boolean escapeChosen;
    private long startTime;
    private byte blockedSide;
    private int highlightWidth;
    private int highlightHeight;
    private int itemCursor;
    private int itemCount;
    private int itemPageSize;
    private int itemPage;
    private int itemPageCount;
    private int skillPageSize;
    int currentTurn;
    private int resultLine;
    private Vector resultLines;
    private int animDelay;
    public boolean animating;
    GameCanvas canvas;
    Graphics graphics;
    private int fillHeight;
    private int fontGap;
    private int[] defeatShade;
    public int levelUpTrigger;
    private int animFrame;
    private int listColumns;
    public int visibleChars;
    private int charWidth;
    private int[] heroPositions;
    private int listX;
    private int listY;
    private int menuOpenStep;
    private int defaultDelay;

    // Focus to return to when a target choice is cancelled.
    private byte returnFocus;
    private Vector skillList;
    private boolean eventsPending;

    private Vector eventGroups;

    private Sprite menuIcon;
    private Sprite cursorSprite;
    Sprite background;
    private Sprite vBar;
    private Sprite mpGauge;
    private Sprite hpGauge;
    private Sprite hBar;
    private Sprite hBarMp;
    private Sprite digits;
    private Sprite countDigitSprite;
    private Sprite costDigitSprite;
    private Sprite damageDigitSprite;
    private Sprite missSprite;
    private Sprite itemIconSprite;
    private Sprite effectIcon;
    private Sprite scrollArrowSprite;
    private int targetIndex;

    /**
     * Target type of the chosen command: 5 is an enemy, 1 or 3 is an ally, 7 is the acting hero.
     */
    private int targetType;

    public boolean noEscape;

    private int[] highlightBuffer;

    // Skill list cursor and paging.
    private int skillCursor;
    private int skillCount;
    private int skillPage;
    private int skillPageCount;

    /**
     * Holds the chosen item until its target is confirmed.
     */
    ItemDef chosenItem;
    /**
     * Holds the chosen skill until its target is confirmed.
     */
    GameSettings chosenSkill;
    private int turnCount;
    int[][] turnOrder;
    private boolean[] fading;
    private boolean[] hits;
    private boolean[] rowHits;
    private boolean[] rowImmune;
    private int[][] numberRows;
    private int[][] numberDigits;
    public int round;
    private int animStep;
    public boolean escapeRequested;
    private int loadStep;
    private String bgmName;
  /**
   * 当前正行动的actor
   */
  private Combatant activeActor;
  private int effectTimer;
  private int actingSide;
  private boolean enemyEscaped;
  private long currentTime;
  /**
   * 用来设置delay的frame
   */
  private int hideTimer;
  private boolean hidePending;
  private boolean critical;
  private boolean showingNumbers;
  private boolean lingering;
  private int numberCount;
  private int animationId;
  private int panelIndex;
  private int scrollX;
	Player bgmPlayer;
    private static String[] labels;
    private static byte[] data;
    private int decodeCount = 0;
    private int cursor;
    private long maxTime;
    private static long baseSeed;
    private static MIDlet midlet;
    private Image image;
    private byte alpha = 2;
    private final byte[] buffer = new byte[256];
    private int bufferPos;
    private int bufferLen;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferPos2;
    private byte[] buffer2;
    private int[] pageIndexTable;
    private static int activeSlots;
    private static long checkValue1 = 466668252L;
    private static long checkValue7 = 466668252L;
    private static int checkValue14 = 371864533;

    public BattleCanvas(GameCanvas canvas, Graphics graphics, int[] candidateIds) {
        this.tick = 0;
        this.highlightWidth = 73;
        this.highlightHeight = 16;
        this.animating = true;
        this.fillHeight = 0;
        this.levelUpTrigger = 0;
        this.animFrame = 0;
        this.defaultDelay = GameConstants.frameDelays[2];
        this.canvas = canvas;
        this.graphics = graphics;
        // Drawing is clipped to a band 200 pixels tall that starts at ScreenMetrics.top and spans
        // the full screen width.
        this.graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.screenWidth, 200);
        this.candidateIds = candidateIds;
        instance = this;
        // The unsigned shift keeps the value in 0..65535, so the modulo always gives a valid
        // non-negative index. An empty candidateIds array would divide by zero here.
        this.teamId = candidateIds[(GameConstants.random.nextInt() >>> 16) % candidateIds.length];
        initLayout();
    }

    public BattleCanvas(GameCanvas canvas, Graphics graphics, int[] candidateIds, int[] weights, int[] requiredFlags) {
        this.tick = 0;
        this.highlightWidth = 73;
        this.highlightHeight = 16;
        this.animating = true;
        this.fillHeight = 0;
        this.levelUpTrigger = 0;
        this.animFrame = 0;
        this.defaultDelay = GameConstants.frameDelays[2];
        this.canvas = canvas;
        this.graphics = graphics;
        this.graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.screenWidth, 200);
        this.candidateIds = candidateIds;
        this.candidateWeights = weights;
        this.candidateFlags = requiredFlags;
        instance = this;
        // This needs candidateWeights and candidateFlags set on the lines above, because
        // pickEnemyGroup reads them.
        this.teamId = pickEnemyGroup();
        initLayout();
    }

    private void initLayout() {
        this.fontGap = 2;
        this.charWidth = this.graphics.getFont().stringWidth(GameTexts.oneText());
        // This is how many oneText() widths fit in the screen less a 10 pixel margin. For
        // example, width 176 with a sample width of 12 gives 13.
        this.visibleChars = (ScreenMetrics.screenWidth - 10) / this.charWidth;
        this.listColumns = 1;
        this.itemPageSize = 3;
        this.skillPageSize = 3;
    }

    // Weighted pick among the candidates whose required flag (-1 = none) is set.
    private int pickEnemyGroup() {
        int totalWeight = 0;
        // A single candidate is returned without reading the weight or flag arrays.
        if (this.candidateIds.length == 1) {
            return this.candidateIds[0];
        }
        for (int i = 0; i < this.candidateWeights.length; i++) {
            if (this.candidateFlags[i] == -1 || GameProgress.instance.progress.flags[this.candidateFlags[i]]) {
                totalWeight += this.candidateWeights[i];
            }
        }
        // If no candidate is eligible, the first one is used, which also avoids a modulo by zero
        // below.
        if (totalWeight == 0) {
            return this.candidateIds[0];
        }
        int roll = (GameConstants.random.nextInt() >>> 16) % totalWeight;
        int lower = 0;
        int upper = 0;
        for (int i = 0; i < this.candidateWeights.length; i++) {
            if (this.candidateFlags[i] == -1 || GameProgress.instance.progress.flags[this.candidateFlags[i]]) {
                upper += this.candidateWeights[i];
                // Each eligible entry owns the half-open range [lower, upper). With weights 3, 0
                // and 5, rolls 0..2 pick the first and 3..7 pick the third. A zero weight gives an
                // empty range and is never picked.
                if (lower <= roll && roll < upper) {
                    return this.candidateIds[i];
                }
                lower = upper;
            }
        }
        return this.candidateIds[0];
    }

    private void setPhase(byte newPhase) {
        this.phase = newPhase;
        switch (newPhase) {
            case 0:
                this.blockedSide = 0;
                rankUnits((byte)2);
                rankUnits((byte)0);
                this.shownList = 0;
                return;
            case 1:
                this.menuIndex = 0;
                this.focus = 0;
                for (int i = 0; i < this.actorCount; i++) {
                    this.actors[i].setEnabled(!Effect.hasStatus(this.actors[i].statuses, 1));
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].setEnabled(!Effect.hasStatus(this.enemies[i].statuses, 1));
                }
                this.activeIndex = 0;
                this.menuOpenStep = 0;
                // This skips to the first actor that is available and not defeated. If even the
                // last actor is skipped, the round starts at once through phase 2. It assumes at
                // least one actor, since actors[0] is read first.
                while (!isAvailable(this.actors[this.activeIndex]) || isDefeated(this.actors[this.activeIndex])) {
                    if (this.activeIndex == this.actorCount - 1) {
                        setPhase((byte)2);
                        break;
                    }
                    this.activeIndex++;
                    this.menuOpenStep = 0;
                }
                updateLabel();
                this.shownList = 0;
                return;
            case 2:
                System.out.println("●回合開始");
                for (int i = 0; i < this.actorCount; i++) {
                    this.actors[i].setEnabled(!Effect.hasStatus(this.actors[i].statuses, 1));
                    // An actor with action type 2 whose state is not 2 has one of its chosen item
                    // added to the bag.
                    if (this.actors[i].getState() != 2 && this.actors[i].action == 2) {
                        ItemDef item = RPGMIDlet.instance.database.getItem(this.actors[i].actionId);
                        this.bag.add(item.id, 1);
                    }
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies[i].setEnabled(!Effect.hasStatus(this.enemies[i].statuses, 1));
                }
                this.currentTurn = 0;
                // A single try covers every enemy. An exception, such as a skill id that is not a
                // number, stops the remaining enemies from choosing and skips the rankUnits calls.
                try {
                    for (int i = 0; i < this.enemyCount; i++) {
                        // The roll is 1..100, so a fleeChance of 30 makes the enemy choose action
                        // type 3 thirty percent of the time.
                        if ((GameConstants.random.nextInt() >>> 16) % 100 + 1 <= this.enemies[i].hero.fleeChance()) {
                            this.enemies[i].action = 3;
                        } else {
                            Vector weights = this.enemies[i].hero.getSkillLevels();
                            int totalWeight = 0;
                            int previousSum = 0;
                            int runningSum = 0;
                            for (int i3 = 0; i3 < weights.size(); i3++) {
                                totalWeight += ((Integer)weights.elementAt(i3)).intValue();
                            }
                            // Weighted skill pick; falls back to the first entry.
                            int rolledSkillIndex = 0;
                            if (totalWeight != 0) {
                                // The token is in 1..totalWeight, and entry i3 wins when
                                // previousSum < token <= runningSum. With weights 2, 0 and 3,
                                // tokens 1..2 pick index 0 and tokens 3..5 pick index 2.
                                int skillToken = (GameConstants.random.nextInt() >>> 16) % totalWeight + 1;
                                for (int i3 = 0; i3 < weights.size(); i3++) {
                                    runningSum += ((Integer)weights.elementAt(i3)).intValue();
                                    if (previousSum >= skillToken || skillToken > runningSum) {
                                        previousSum = runningSum;
                                    } else {
                                        rolledSkillIndex = i3;
                                        break;
                                    }
                                }
                            }
                            // getSkillIds() and getSkillLevels() are read by the same index, so they
                            // must line up entry for entry.
                            GameSettings skillData = new GameSettings(Integer.parseInt((String)this.enemies[i].hero.getSkillIds().elementAt(rolledSkillIndex)));
                            this.enemies[i].actionId = skillData.id;
                            // Types 1 and 5 pick from the opposing and own side respectively, type
                            // 8 targets the enemy itself, and types 2 and 6 use index 0. Any other
                            // type leaves the previous target in place.
                            switch (skillData.targetType) {
                                case 1:
                                    this.enemies[i].targetSlot = pickTarget(this.actors);
                                    break;
                                case 2:
                                    this.enemies[i].targetSlot = 0;
                                    break;
                                case 5:
                                    this.enemies[i].targetSlot = pickTarget(this.enemies);
                                    break;
                                case 6:
                                    this.enemies[i].targetSlot = 0;
                                    break;
                                case 8:
                                    this.enemies[i].targetSlot = i;
                                    break;
                                default:
                                    break;
                            }
                            // Action type 0 means the first skill entry was rolled, and type 1
                            // means any other entry.
                            if (rolledSkillIndex == 0) {
                                this.enemies[i].action = 0;
                            } else {
                                this.enemies[i].action = 1;
                            }
                        }
                    }
                    int fleeRoll;
                    // One roll of 1..100 drives both calls. A roll of 1..9 gives ranks 2 then 1,
                    // 10..49 gives 2 then 0, and 50..100 gives 3 then 0.
                    if ((fleeRoll = (GameConstants.random.nextInt() >>> 16) % 100 + 1) < 50) {
                        rankUnits((byte)2);
                    } else {
                        rankUnits((byte)3);
                    }
                    if (fleeRoll < 10) {
                        rankUnits((byte)1);
                    } else {
                        rankUnits((byte)0);
                    }

                } catch (Exception e) {
                    System.err.println("init fight action err!");
                    e.printStackTrace();
                }
                this.turnStep = 4;
                if (this.escapeChosen) {
                    this.startTime = currentTime();
                    this.turnStep = 5;
                    // blockedSide is set to 2 only when the battle is not over.
                    if (this.escaped) {
                        this.message = GameTexts.escapeSuccessText();
                        return;
                    }
                    this.message = GameTexts.escapeFailText();
                    this.blockedSide = 2;
                    return;
                }
                break;
            case 3:
                // The list is kept between calls, so lines from earlier phase 3 or phase 4 calls
                // stay in it.
                if (this.resultLines == null) {
                    this.resultLines = new Vector();
                }
                this.resultLines.addElement(GameTexts.battleWonText());

                int totalExp = 0;
                int totalGold = 0;

                for (int i = 0; i < this.enemyCount; i++) {
                    if (isDefeated(this.enemies[i])) {
                        for (int slot = 0; slot < Hero.dropSlotCount; slot++) {
                            int itemId = this.enemies[i].hero.dropItems[slot];
                            int dropChance = this.enemies[i].hero.dropChances[slot];
                            // Drop flags are stored one-based. A value of 0 means no flag is
                            // required, and any other value n checks flags[n - 1].
                            boolean dropEligible = this.enemies[i].hero.dropFlags[slot] - 1 == -1
                                    || GameProgress.instance.progress.flags[this.enemies[i].hero.dropFlags[slot] - 1];
                            if (!dropEligible) {
                                continue;
                            }
                            int dropRoll = (GameConstants.random.nextInt() >>> 16) % 100;
                            System.out.println(new StringBuffer()
                                    .append(this.enemies[i].hero.dropItems[slot])
                                    .append(" 物品掉落率：").append(dropChance)
                                    .append(" 本次開獎號碼：").append(dropRoll)
                                    .toString());
                            if (dropRoll < dropChance) {
                                System.out.println(new StringBuffer()
                                        .append(this.enemies[i].hero.dropItems[slot])
                                        .append(" 有掉落！").toString());
                                // The first two decimal digits pick the lookup: 11 means an item
                                // and 12 means equipment. Other prefixes are still added to
                                // the bag but are not listed. Ids need at least two digits,
                                // or substring throws.
                                String headPrefix = String.valueOf(itemId).substring(0, 2);
                                if (headPrefix.equals("11")) {
                                    this.resultLines.addElement(new StringBuffer()
                                            .append(GameTexts.obtainedText())
                                            .append(RPGMIDlet.instance.database.getItem(itemId).name)
                                            .toString());
                                } else if (headPrefix.equals("12")) {
                                    this.resultLines.addElement(new StringBuffer()
                                            .append(GameTexts.obtainedText())
                                            .append(RPGMIDlet.instance.database.getEquipment(itemId).name)
                                            .toString());
                                }
                                this.bag.add(itemId, 1);
                            }
                        }
                        // For example, a defeated enemy with exp 4 and gold 10 adds 60 exp and 90
                        // gold.
                        totalExp += this.enemies[i].hero.getExp() * 15;
                        totalGold += this.enemies[i].hero.getGold() * 9;
                    }
                }
                this.resultLines.addElement(new StringBuffer()
                        .append(GameTexts.obtainedText())
                        .append(GameTexts.expText())
                        .append(totalExp).toString());

                this.resultLines.addElement(new StringBuffer()
                        .append(GameTexts.obtainedText())
                        .append(GameTexts.goldText())
                        .append(totalGold).toString());

                // Every actor gets the full total rather than a share, but only if it is below its
                // max level. checkLevelUp still runs for all actors.
                for (int i = 0; i < this.actorCount; i++) {
                    if (this.actors[i].hero.getLevel() < this.actors[i].hero.getMaxLevel()) {
                        this.actors[i].hero.setExp(this.actors[i].hero.getExp() + totalExp);
                    }
                    Roster.checkLevelUp(this.actors[i].hero, this.resultLines);
                }

                RPGMIDlet.instance.database.addGold(totalGold);
                this.resultLine = 0;
                for (int i = 0; i < this.actorCount; i++) {
                    if (!isDefeated(this.actors[i])) {
                        // Only survivors get a fresh sprite placed at their current position.
                        this.actors[i].sprite =
                                ActorSprite.create(this.actors[i].hero.spriteId);
                        if (Settings.lowDetail) {
                            this.actors[i].sprite.animated = false;
                        }
                        this.actors[i].sprite.setPosition(
                                this.actors[i].getX(), this.actors[i].getY());
                    }
                }

                this.playMusic("/sound/system/", "battle_victory.mid", 1);
                this.animating = true;
                return;

            case 4:
                if (this.resultLines == null) {
                    this.resultLines = new Vector();
                }
                this.resultLines.addElement(GameTexts.wipeOutText());

                this.resultLine = 0;
                this.animFrame = 0;

                if (this.defeatShade == null) {
                    // The fill value has a top byte of 85 and RGB 0. It is built once and reused
                    // by later defeats.
                    this.defeatShade = newFilledArray(ScreenMetrics.screenWidth, 200, 85 << 24);
                }
                this.animating = false;
                break;
            default:
                break;
        }
    }

    private void buildActors() {
        Vector heroes = RPGMIDlet.instance.heroData.list;
        Vector members = new Vector();
        this.actorCount = 0;
        for (int i = 0; i < heroes.size(); i++) {
            Hero hero = (Hero)heroes.elementAt(i);
            if (hero.isActive()) {
                members.addElement(hero);
            }
        }

        this.actorCount = members.size();
        // For three actors this is 2 + 30 + 46 = 78.
        this.listX = 2 + (this.actorCount - 1) * 15 + 32 + 14;
        this.listY = ScreenMetrics.top + 200 - 66 + 7;
        // heroPositions holds x, y pairs for up to three actors. Any other count leaves it null, and
        // the loop below then fails for a nonzero count.
        switch (this.actorCount) {
            case 1:
                this.heroPositions = new int[]{ScreenMetrics.screenWidth - 65, 50};
                break;
            case 2:
                this.heroPositions = new int[]{ScreenMetrics.screenWidth - 40, 15, ScreenMetrics.screenWidth - 65, 50};
                break;
            case 3:
                this.heroPositions = new int[]{ScreenMetrics.screenWidth - 40, 15, ScreenMetrics.screenWidth - 65, 50, ScreenMetrics.screenWidth - 45, 100};
                break;
            default:
                this.heroPositions = null;
        }

        this.actors = new Combatant[this.actorCount];
        for (int j = 0; j < this.actorCount; j++) {
            this.actors[j] = new Combatant();
            this.actors[j].hero = (Hero)members.elementAt(j);
            int[] stats = this.actors[j].hero.getStats();
            this.actors[j].setPose(0);
            this.actors[j].setX(this.heroPositions[j * 2]);
            // Stored y values are offset by TOP_MARGIN.
            this.actors[j].setY(this.heroPositions[j * 2 + 1] + GameConstants.TOP_MARGIN);
            this.actors[j].setFullHp(stats[1]);
            this.actors[j].icon = loadSprite(this.actors[j].icon, "", this.actors[j].hero.spritePath, 32, 66);
            this.actors[j].icon.setFrame(1);
            this.actors[j].update();
        }
    }

    private void refreshItemList() {
        try {
            // itemList and itemCounts are parallel lists: the item definition and its count at the
            // same index.
            this.itemList.removeAllElements();
            this.itemCounts.removeAllElements();

            int pocketSize = this.bag.entries.size();
            for (int idx = 0; idx < pocketSize; idx++) {
                int[] pocketEntry = (int[])this.bag.entries.elementAt(idx);
                ItemDef item;
                // Only items of kind 0 or 1 are listed.
                if ((item = RPGMIDlet.instance.database.getItem(pocketEntry[0])).kind == 0
                        || item.kind == 1) {
                    this.itemList.addElement(item);
                    this.itemCounts.addElement(new Integer(pocketEntry[1]));
                }
            }

            if (this.itemList.size() > 0) {
                this.itemCursor = 0;
                this.itemCount = this.itemList.size();
                this.itemPage = 0;
                // This is a ceiling division by the column count of 3 set in initLayout, so 7
                // items take 3 rows. When the list is empty, the cursor and row fields keep their
                // earlier values.
                this.itemPageCount = this.itemList.size() / this.itemPageSize;
                if (this.itemList.size() % this.itemPageSize > 0) {
                    this.itemPageCount++;
                }
            }
        } catch (Exception e) {
            System.err.println("讀取可用道具錯誤！");
            e.printStackTrace();
        }
    }

    private void resolveAction()
    {
        for (int i = 0; i < hits.length; i++)
        {
            hits[i] = false;
            rowHits[i] = false;
        }
        // numberCount becomes the number of digit rows laid out for this action.
        numberCount = 0;
        switch (targetType)
        {
            case 7:
            case 1:
            case 3:
                roster.resolve(activeActor, actors[activeActor.targetSlot]);
                hits[0] = roster.isHit();
                // Must be set before layoutDigits(numberCount, ...), which reads rowHits[n].
                rowHits[numberCount] = roster.isHit();
                // In the group cases only the last resolved target's critical result survives.
                critical = roster.isCritical();
                layoutDigits(numberCount, roster.getDamage(), actors[activeActor.targetSlot].sprite, 0);
                numberCount = 1;
                break;
            case 4:
            case 2:
                for (int i = 0; i < actorCount; i++)
                {
                    roster.resolve(activeActor, actors[i]);
                    hits[i] = roster.isHit();
                    rowHits[numberCount] = roster.isHit();
                    critical = roster.isCritical();
                    // Type 2 draws numbers only for actors still standing, while type 4 draws one
                    // for every actor. applyAction counts numberCount the same way.
                    if (targetType == 2)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            layoutDigits(numberCount, roster.getDamage(), actors[i].sprite, 0);
                            numberCount++;
                        }
                    }
                    else if (targetType == 4)
                    {
                        layoutDigits(numberCount, roster.getDamage(), actors[i].sprite, 0);
                        numberCount++;
                    }
                }
                break;
            case 8:
            case 5:
                roster.resolve(activeActor, enemies[activeActor.targetSlot]);
                hits[0] = roster.isHit();
                rowHits[numberCount] = roster.isHit();
                critical = roster.isCritical();
                layoutDigits(numberCount, roster.getDamage(), enemies[activeActor.targetSlot].sprite, 1);
                numberCount = 1;
                break;
            case 6:
                // Only enemies whose sprite is visible are resolved, so draw rows stay packed while
                // hits keeps the slot index.
                for (int i = 0; i < enemyCount; i++)
                {
                    if (enemies[i].sprite.visible)
                    {
                        roster.resolve(activeActor, enemies[i]);
                        hits[i] = roster.isHit();
                        rowHits[numberCount] = roster.isHit();
                        critical = roster.isCritical();
                        layoutDigits(numberCount, roster.getDamage(), enemies[i].sprite, 1);
                        numberCount++;
                    }
                }
                break;
        }
        if (activeActor.action == 0)
        {
            if (critical)
            {
                message = GameTexts.criticalHitText();
            }
            else
            {
                message = chosenSkill.useText;
            }
        }
        else if (activeActor.action == 1)
        {
            message = chosenSkill.useText;
        }
        else if (activeActor.action == 2)
        {
            message = chosenItem.useText;
        }
    }

    // Stores the value, its anchor position and its decimal digits for drawing
    private void layoutDigits(int n, int dmg, ActorSprite v, int dir)
    {
        int x = v.x + v.width/2;
        int y = v.y;
        numberRows[n][0] = dmg;
        numberRows[n][1] = x;
        numberRows[n][2] = y;
        numberRows[n][3] = 0;
        // For example, dmg 123 with v.x 40 and width 20 gives x 50. The digits 3, 2, 1 go into
        // slots 1..3, and x becomes 50 + 3*7/2 = 60.
        int i, dd;
        dd = dmg;
        // A negative value stores its magnitude's digits, and the sign stays in [0].
        i = Math.abs(dd);
        // do-while so that a value of 0 still gives one digit.
        do
        {
            numberRows[n][3]++;
            numberDigits[n][numberRows[n][3]] = i%10;
            i = i/10;
        } while (i > 0);
        if (rowHits[n])
        {
            switch (numberRows[n][3])
            {
                case 1: numberRows[n][4] = 14;
                        break;
                case 2: numberRows[n][4] = 14;
                        break;
                case 3: numberRows[n][4] = 14;
                        break;
                case 4: numberRows[n][4] = 14;
                        break;
            }
        }
        else
        {numberRows[n][4] = 14;
        }
        numberRows[n][1] += numberRows[n][3]*7/2;
        if (dir == 0)
        {
            numberRows[n][2] += 15;
        }
        else if (dir == 1)
        {
            // dir 1 (enemy side) places the number above the sprite, 3 pixels higher when critical.
            // dir 0 places it 15 below.
            numberRows[n][2] -= critical?13:10;
        }
    }

    private void applyAction()
    {
        for (int i = 0; i < hits.length; i++)
        {
            rowImmune[i] = false;
        }
        // numberCount is counted again here and must not exceed the rows of numberRows.
        numberCount = 0;
        if (activeActor.action == 1 || activeActor.action == 0)
        {
            switch (targetType)
            {
                case 7:
                case 1:
                    if (hits[0])
                    {
                        roster.apply(activeActor, actors[activeActor.targetSlot]);
                    }
                    actors[activeActor.targetSlot].update();
                    numberCount = 1;
                    break;
                case 3:
                    if (isDefeated(actors[activeActor.targetSlot]))
                    {
                        actors[activeActor.targetSlot].update();
                    }
                    numberCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            if (hits[i])
                            {
                                roster.apply(activeActor, actors[i]);
                            }
                            actors[i].update();
                            numberCount++;
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (isDefeated(actors[i]))
                        {
                            actors[i].update();
                        }
                        numberCount++;
                    }
                    break;
                case 8:
                case 5:
                    if (hits[0])
                    {
                        roster.apply(activeActor, enemies[activeActor.targetSlot]);
                        // Status from the last apply, held per draw entry.
                        rowImmune[numberCount] = Roster.lastImmune;
                    }
                    enemies[activeActor.targetSlot].update();
                    if (isDefeated(enemies[activeActor.targetSlot]))
                    {
                        // A defeated target starts a 5-tick hit effect and is highlighted by slot.
                        // Its status is cleared, and numberCount stays 0 because no number row is
                        // kept.
                        hideTimer = 5;
                        fading[activeActor.targetSlot] = true;
                        hidePending = true;
                        rowImmune[numberCount] = false;
                    }
                    else
                    {
                        numberCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < enemyCount; i++)
                    {
                        if (!isDefeated(enemies[i]))
                        {
                            if (hits[i])
                            {
                                roster.apply(activeActor, enemies[i]);
                                rowImmune[i] = Roster.lastImmune;
                            }
                            enemies[i].update();
                            if (isDefeated(enemies[i]))
                            {
                                hideTimer = 5;
                                fading[i] = true;
                                hidePending = true;
                                rowImmune[i] = false;
                            }
                        }
                        // Every enemy slot gets a digit row here, defeated or not, so rows must
                        // cover enemyCount. The value is whatever roster.getDamage() returns after
                        // the latest resolve or apply.
                        layoutDigits(numberCount, roster.getDamage(), enemies[i].sprite, 1);
                        numberCount++;
                    }
                    break;
            }
        }
        else if (activeActor.action == 2)
        {
            // Units with action 2 apply to each target without checking hits.
            switch (targetType)
            {
                case 1:
                case 7:
                    roster.apply(activeActor, actors[activeActor.targetSlot]);
                    actors[activeActor.targetSlot].update();
                    numberCount = 1;
                    break;
                case 3:
                    if (isDefeated(actors[activeActor.targetSlot]))
                    {
                        actors[activeActor.targetSlot].update();
                    }
                    numberCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            roster.apply(activeActor, actors[i]);
                            actors[i].update();
                            numberCount++;
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (isDefeated(actors[i]))
                        {
                            actors[i].update();
                        }
                        numberCount++;
                    }
                    break;
                case 5:
                    roster.apply(activeActor, enemies[activeActor.targetSlot]);
                    rowImmune[numberCount] = Roster.lastImmune;
                    enemies[activeActor.targetSlot].update();
                    if (isDefeated(enemies[activeActor.targetSlot]))
                    {
                        hideTimer = 5;
                        fading[activeActor.targetSlot] = true;
                        hidePending = true;
                        rowImmune[numberCount] = false;
                    }
                    else
                    {
                        numberCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < enemyCount; i++)
                    {
                        if (!isDefeated(enemies[i]))
                        {
                            roster.apply(activeActor, enemies[i]);
                            rowImmune[i] = Roster.lastImmune;
                            enemies[i].update();
                            if (isDefeated(enemies[i]))
                            {
                                hideTimer = 5;
                                fading[i] = true;
                                hidePending = true;
                                rowImmune[i] = false;
                            }
                        }
                        layoutDigits(numberCount, roster.getDamage(), enemies[i].sprite, 1);
                        numberCount++;
                    }
                    break;
            }
        }
    }

    /**
     * True when no enemy sprite is visible, which includes enemyCount 0.
     */
    private boolean isFinished()
    {
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemies[i].sprite.visible)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every actor is defeated, which includes actorCount 0.
     */
    private boolean partyDefeated()
    {
        for (int i = 0; i < actorCount; i++)
        {
            if (!isDefeated(actors[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * animDelay must start positive, or it never reaches 0 again until it wraps. animStep advances
     * once per 15 calls and cycles 0..8.
     */
    private void advanceFrame()
    {
        if (--animDelay == 0)
        {
            animDelay = 15;
            animStep = (animStep + 1) % 9;
        }
    }

    private void updateLabel()
    {
        switch (focus)
        {
            // Index 0..3 selects the kind of text below.
            case 0: message = GameTexts.getActionName(menuIndex);
                    break;
            case 1: switch (targetType)
                    {
                        case 1:
                        case 3: message = GameTexts.targetLabel() + actors[targetIndex].hero.name;
                                break;
                        case 2:
                        case 4: message = GameTexts.allyAllLabel();
                                break;
                        case 8:
                        case 5: message = enemies[targetIndex].hero.name;
                                break;
                        case 6: message = GameTexts.enemyAllLabel();
                                break;
                        // Type 7 names the active actor, while the other single-target types name
                        // targetIndex.
                        case 7: message = GameTexts.targetLabel() + actors[activeIndex].hero.name;
                                break;
                    }
                    break;
            case 2: if (skillList.size() > 0)
                    {
                        // Shows the list newest-first, so skillCursor must be in 0..size-1. An empty
                        // list leaves message unchanged.
                        message = ((GameSettings)skillList.elementAt(skillList.size() - 1 - skillCursor)).label;
                    }
                    break;
            case 3: if (itemList.size() > 0)
                    {
                        // itemCursor must be below enemies.size().
                        message = ((ItemDef)itemList.elementAt(itemCursor)).label;
                    }
                    break;
        }
    }

    // Covers the screen with horizontal bands every 10 pixels
    private void drawBackground()
    {
        // Draws only when fontGap is 2.
        if (fontGap == 2)
        {
            graphics.setColor(0x000000);
            // The band count is truncated. With a height of 128, 12 bands start at 0..110, and
            // rows below the last multiple of 10 plus fillHeight stay uncovered.
            for (int i = 0; i < ScreenMetrics.screenHeight/10; i++)
            {
                graphics.fillRect(0, i*10, ScreenMetrics.screenWidth, fillHeight);
            }
        }
    }

    /** Draws one battle frame. */
    final void drawFrame() {
        // Layers are painted back to front, so the cursors, lists and hit numbers drawn below
        // cover the windows.
        paintBackground(graphics);
        paintPlayerUnits();
        paintEnemyUnits();
        drawSlotStatus();
        drawMessage(graphics);
        if (phase == 1) {
            switch (focus) {
                case 0:
                    // In steps 0, 2 and 3 only the acting actor gets the plain cursor. Step 1
                    // draws it with the flag set and adds target cursors.
                    drawTurnMarker(actors[activeIndex].sprite, false, 0, 5);
                    break;
                case 1:
                    drawTurnMarker(actors[activeIndex].sprite, true, 0, 5);
                    // Actions 1 and 3 aim at one ally, with targetIndex indexing actors. Actions 2
                    // and 4 aim at every ally, defeated or not, 5 at one enemy, and 7 at the actor
                    // itself.
                    switch (targetType) {
                        case 1:
                        case 3:
                            drawTurnMarker(actors[targetIndex].sprite, false, -5, 5);
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < actorCount; i++) {
                                drawTurnMarker(actors[i].sprite, false, -5, 5);
                            }
                            break;
                        case 5:
                            drawTurnMarker(enemies[targetIndex].sprite, false, 0, 5);
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                // Action 6 marks only enemies that are neither defeated nor
                                // hidden.
                                if (!isDefeated(enemies[i]) && enemies[i].sprite.visible) {
                                    drawTurnMarker(enemies[i].sprite, false, 0, 5);
                                }
                            }
                            break;
                        case 7:
                            drawTurnMarker(actors[activeIndex].sprite, false, -5, 5);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    drawTurnMarker(actors[activeIndex].sprite, false, 0, 5);
                    break;
                case 3:
                    drawTurnMarker(actors[activeIndex].sprite, false, 0, 5);
                    break;
                default:
                    break;
            }
        }
        // While an action plays, the info panel follows panelIndex instead of the acting unit.
        if (phase != 2) {
            paintUnitPanel(graphics, activeIndex);
        } else {
            paintUnitPanel(graphics, panelIndex);
        }
        switch (shownList) {
            case 2:
                updateLabel();
                // An empty list draws nothing, including the scroll arrows.
                if (skillList.size() > 0) {
                    // entries shown on the current page
                    int count;
                    // Only the last page can be short. With a page size of 4, 7 entries leave 3 on
                    // the last page, while 8 entries fill it with 4. The page size must be nonzero
                    // whenever the list has entries.
                    if (skillPage == skillPageCount - 1) {
                        if (skillList.size() % skillPageSize != 0) {
                            count = skillList.size() % skillPageSize;
                        } else {
                            count = skillPageSize;
                        }
                    } else {
                        count = skillPageSize;
                    }
                    for (int i = 0; i < count; i++) {
                        // index counts across pages, as skillCursor does. On page 1 with a page
                        // size of 4, slot 2 is index 6.
                        int index = skillPage * skillPageSize + i;
                        // Items are shown in reverse of their stored order. With 5 entries, index
                        // 0 shows element 4 and index 4 shows element 0.
                        GameSettings item = (GameSettings) skillList.elementAt(skillList.size() - 1 - index);
                        // Slots fill row by row, 88 px per column and 19 px per row. With 2
                        // columns, slot 3 sits in column 1, row 1, at +88, +19.
                        int column = i % listColumns;
                        int row = i / listColumns;
                        graphics.setColor(16777215);
                        if (skillCursor == index) {
                            // The highlight is drawn first so the icon and name stay on top of it.
                            // The final true makes drawRGB blend its alpha.
                            graphics.drawRGB(highlightBuffer, 0, highlightWidth,
                                    listX + skillIconSprite.getWidth() + 2 + column * 88, listY + row * 19,
                                    highlightWidth, highlightHeight, true);
                            graphics.setColor(16763955);
                        }
                        skillIconSprite.setFrame(item.iconFrame);
                        skillIconSprite.setPosition(listX + 2 + column * 88, listY + 1 + row * 19);
                        skillIconSprite.paint(graphics);
                        // This grey is set after the highlight colour, so an item costing more MP
                        // than the actor has stays grey even under the cursor.
                        if (actors[activeIndex].hero.getMp() < item.mpCost) {
                            graphics.setColor(6710886);
                        }
                        graphics.drawString(item.name, listX + skillIconSprite.getWidth() + 3 + column * 88,
                                listY + row * 19, Graphics.TOP | Graphics.LEFT);
                        // The cost is right-aligned 76 px past the icon, while the name is
                        // left-aligned.
                        drawNumber(graphics, costDigitSprite, item.mpCost,
                                listX + skillIconSprite.getWidth() + 76 + column * 88, listY + 5 + row * 19, -1, Graphics.TOP | Graphics.RIGHT, true);
                    }
                    if (skillPage > 0) {
                        // Frame 0 appears only after the first page. Frame 1, placed at the
                        // bottom, appears only before the last page.
                        scrollArrowSprite.setFrame(0);
                        scrollArrowSprite.setPosition(listX + 82, listY - 3);
                        scrollArrowSprite.paint(graphics);
                    }
                    if (skillPage < skillPageCount - 1) {
                        scrollArrowSprite.setFrame(1);
                        scrollArrowSprite.setPosition(listX + 82,
                                ScreenMetrics.top + 200 - scrollArrowSprite.getHeight());
                        scrollArrowSprite.paint(graphics);
                    }
                }
                break;
            case 3:
                updateLabel();
                if (itemList.size() > 0) {
                    // entries shown on the current page
                    int count;
                    if (itemPage == itemPageCount - 1) {
                        if (itemList.size() % itemPageSize != 0) {
                            count = itemList.size() % itemPageSize;
                        } else {
                            count = itemPageSize;
                        }
                    } else {
                        count = itemPageSize;
                    }
                    for (int i = 0; i < count; i++) {
                        int index = itemPage * itemPageSize + i;
                        int column = i % listColumns;
                        int row = i / listColumns;
                        graphics.setColor(16777215);
                        if (itemCursor == index) {
                            graphics.drawRGB(highlightBuffer, 0, highlightWidth,
                                    listX + itemIconSprite.getWidth() + 2 + column * 88, listY + row * 19,
                                    highlightWidth, highlightHeight, true);
                            graphics.setColor(16763955);
                        }
                        ItemDef entry = (ItemDef) itemList.elementAt(index);
                        // grey out entries the active actor's class may not take
                        if (entry.excludedHeroIds != null) {
                            for (int j = 0; j < entry.excludedHeroIds.length; j++) {
                                if (entry.excludedHeroIds[j] == actors[activeIndex].hero.id) {
                                    graphics.setColor(6710886);
                                    break;
                                }
                            }
                        }
                        itemIconSprite.setFrame(entry.iconFrame);
                        itemIconSprite.setPosition(listX + 2 + column * 88, listY + 1 + row * 19);
                        itemIconSprite.paint(graphics);
                        graphics.drawString(entry.name, listX + itemIconSprite.getWidth() + 3 + column * 88,
                                listY + row * 19, Graphics.TOP | Graphics.LEFT);
                        // itemCounts must stay parallel to itemList, since the same index picks
                        // both the entry and its count. Unlike skills, items appear in
                        // stored order.
                        int quantity = ((Integer) itemCounts.elementAt(index)).intValue();
                        drawNumber(graphics, countDigitSprite, quantity,
                                listX + itemIconSprite.getWidth() + 76 + column * 88, listY + 5 + row * 19, -1, Graphics.TOP | Graphics.RIGHT, true);
                    }
                    if (itemPage > 0) {
                        scrollArrowSprite.setFrame(0);
                        scrollArrowSprite.setPosition(listX + 82, listY - 3);
                        scrollArrowSprite.paint(graphics);
                    }
                    if (itemPage < itemPageCount - 1) {
                        scrollArrowSprite.setFrame(1);
                        scrollArrowSprite.setPosition(listX + 82,
                                ScreenMetrics.top + 200 - scrollArrowSprite.getHeight());
                        scrollArrowSprite.paint(graphics);
                    }
                }
                break;
            default:
                break;
        }
        if (phase == 2) {
            if (actingSide == 0) { // party action
                if (effectTimer > 0) {
                    SceneRenderer scene = SceneRenderer.forAnimation(animationId);
                    // The acting side fills the first slots and the other side follows. Here
                    // actors come first; in the enemy branch, enemies do.
                    ActorSprite[] sprites = new ActorSprite[actorCount + enemyCount];
                    for (int i = 0; i < actorCount; i++) {
                        sprites[i] = actors[i].sprite;
                        // Adding half the sprite size hands on the centre of the unit rather than
                        // its corner.
                        sprites[i].setPosition(actors[i].getX() + sprites[i].width / 2, actors[i].getY() + sprites[i].height / 2);
                        // turnOrder[currentTurn][1] is the index, within the acting side, of the
                        // unit whose turn it is. Only that sprite is marked selected.
                        if (i == turnOrder[currentTurn][1]) {
                            sprites[i].selected = true;
                        } else {
                            sprites[i].selected = false;
                        }
                        sprites[i].targeted = false;
                        sprites[i].struck = false;
                    }
                    switch (targetType) {
                        case 1:
                        case 3:
                        case 7:
                            for (int i = 0; i < actorCount; i++) {
                                // Single-target and self actions mark the unit at
                                // activeActor.targetSlot, not the one at targetIndex.
                                if (i == activeActor.targetSlot) {
                                    sprites[i].targeted = true;
                                    sprites[i].struck = true;
                                }
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                sprites[actorCount + i] = enemies[i].sprite;
                                sprites[actorCount + i].setPosition(enemies[i].getX() + sprites[actorCount + i].width / 2, enemies[i].getY() + sprites[actorCount + i].height / 2);
                                sprites[actorCount + i].selected = false;
                                sprites[actorCount + i].targeted = false;
                                sprites[actorCount + i].struck = false;
                            }
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < actorCount; i++) {
                                if (!isDefeated(actors[i])) {
                                    sprites[i].targeted = true;
                                    sprites[i].struck = true;
                                }
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                sprites[actorCount + i] = enemies[i].sprite;
                                sprites[actorCount + i].setPosition(enemies[i].getX() + sprites[actorCount + i].width / 2, enemies[i].getY() + sprites[actorCount + i].height / 2);
                                sprites[actorCount + i].selected = false;
                                sprites[actorCount + i].targeted = false;
                                sprites[actorCount + i].struck = false;
                            }
                            break;
                        case 5:
                            for (int i = 0; i < enemyCount; i++) {
                                sprites[actorCount + i] = enemies[i].sprite;
                                sprites[actorCount + i].setPosition(enemies[i].getX() + sprites[actorCount + i].width / 2, enemies[i].getY() + sprites[actorCount + i].height / 2);
                                sprites[actorCount + i].selected = false;
                                if (i == activeActor.targetSlot) {
                                    sprites[actorCount + i].targeted = true;
                                    // A single target checks only hits[0]. The all-enemy case
                                    // below checks hits[i] for each enemy.
                                    if (hits[0]) {
                                        sprites[actorCount + i].struck = true;
                                        ActorSprite flash = ActorSprite.create(enemies[i].hero.spriteId);
                                        if (Settings.lowDetail) {
                                            flash.animated = false;
                                        } else if (chosenItem == null && chosenSkill.tinted) {
                                            flash.setTint(chosenSkill.tint);
                                            flash.tinted = true;
                                            flash.power = chosenSkill.power;
                                        }
                                        sprites[actorCount + i].attach(flash);
                                    } else {
                                        sprites[actorCount + i].struck = false;
                                    }
                                } else {
                                    sprites[actorCount + i].targeted = false;
                                    sprites[actorCount + i].struck = false;
                                }
                            }
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                sprites[actorCount + i] = enemies[i].sprite;
                                sprites[actorCount + i].setPosition(enemies[i].getX() + sprites[actorCount + i].width / 2, enemies[i].getY() + sprites[actorCount + i].height / 2);
                                sprites[actorCount + i].selected = false;
                                if (!isDefeated(enemies[i])) {
                                    sprites[actorCount + i].targeted = true;
                                    if (hits[i]) {
                                        sprites[actorCount + i].struck = true;
                                        ActorSprite flash = ActorSprite.create(enemies[i].hero.spriteId);
                                        if (Settings.lowDetail) {
                                            flash.animated = false;
                                        } else if (!Settings.lowDetail && chosenItem == null && chosenSkill.tinted) {
                                            flash.setTint(chosenSkill.tint);
                                            flash.tinted = true;
                                            flash.power = chosenSkill.power;
                                        }
                                        sprites[actorCount + i].attach(flash);
                                    } else {
                                        sprites[actorCount + i].struck = false;
                                    }
                                } else {
                                    sprites[actorCount + i].targeted = false;
                                    sprites[actorCount + i].struck = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    scene.setActors(sprites);
                    // Graphics.translate is relative, so subtracting the current offset moves the
                    // origin back to 0,0 before the scene renderer draws.
                    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                    scene.render(RPGMIDlet.instance.display, graphics, this);
                    // This runs after every render. Each render allocates a new sprite array plus
                    // an overlay sprite for every struck unit.
                    System.gc();
                }
            } else if (actingSide == 1) { // enemy attack
                if (effectTimer > 0) {
                    SceneRenderer scene = SceneRenderer.forAnimation(animationId);
                    ActorSprite[] sprites = new ActorSprite[enemyCount + actorCount];
                    for (int i = 0; i < enemyCount; i++) {
                        sprites[i] = enemies[i].sprite;
                        sprites[i].setPosition(enemies[i].getX() + sprites[i].width / 2, enemies[i].getY() + sprites[i].height / 2);
                        if (i == turnOrder[currentTurn][1]) {
                            sprites[i].selected = true;
                        } else {
                            sprites[i].selected = false;
                        }
                        sprites[i].targeted = false;
                        sprites[i].struck = false;
                    }
                    switch (targetType) {
                        case 1:
                            for (int i = 0; i < actorCount; i++) {
                                sprites[enemyCount + i] = actors[i].sprite;
                                sprites[enemyCount + i].setPosition(actors[i].getX() + sprites[enemyCount + i].width / 2, actors[i].getY() + sprites[enemyCount + i].height / 2);
                                sprites[enemyCount + i].selected = false;
                                if (i == activeActor.targetSlot) {
                                    sprites[enemyCount + i].targeted = true;
                                    if (hits[0]) {
                                        sprites[enemyCount + i].struck = true;
                                        ActorSprite flash = ActorSprite.create(actors[i].hero.spriteId);
                                        if (Settings.lowDetail) {
                                            flash.animated = false;
                                        } else if (!Settings.lowDetail && chosenSkill.tinted) {
                                            flash.setTint(chosenSkill.tint);
                                            flash.tinted = true;
                                            flash.power = chosenSkill.power;
                                        }
                                        sprites[enemyCount + i].attach(flash);
                                    } else {
                                        sprites[enemyCount + i].struck = false;
                                    }
                                } else {
                                    sprites[enemyCount + i].targeted = false;
                                    sprites[enemyCount + i].struck = false;
                                }
                            }
                            break;
                        case 2:
                            for (int i = 0; i < actorCount; i++) {
                                sprites[enemyCount + i] = actors[i].sprite;
                                sprites[enemyCount + i].setPosition(actors[i].getX() + sprites[enemyCount + i].width / 2, actors[i].getY() + sprites[enemyCount + i].height / 2);
                                sprites[enemyCount + i].selected = false;
                                if (!isDefeated(actors[i])) {
                                    sprites[enemyCount + i].targeted = true;
                                    if (hits[i]) {
                                        sprites[enemyCount + i].struck = true;
                                        ActorSprite flash = ActorSprite.create(actors[i].hero.spriteId);
                                        if (Settings.lowDetail) {
                                            flash.animated = false;
                                        } else if (!Settings.lowDetail && chosenSkill.tinted) {
                                            flash.setTint(chosenSkill.tint);
                                            flash.tinted = true;
                                            flash.power = chosenSkill.power;
                                        }
                                        sprites[enemyCount + i].attach(flash);
                                    } else {
                                        sprites[enemyCount + i].struck = false;
                                    }
                                } else {
                                    sprites[enemyCount + i].targeted = false;
                                    sprites[enemyCount + i].struck = false;
                                }
                            }
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                if (!isDefeated(enemies[i])) {
                                    sprites[i].targeted = true;
                                    sprites[i].struck = true;
                                }
                            }
                            for (int i = 0; i < actorCount; i++) {
                                sprites[enemyCount + i] = actors[i].sprite;
                                sprites[enemyCount + i].setPosition(actors[i].getX() + sprites[enemyCount + i].width / 2, actors[i].getY() + sprites[enemyCount + i].height / 2);
                                sprites[enemyCount + i].selected = false;
                                sprites[enemyCount + i].targeted = false;
                                sprites[enemyCount + i].struck = false;
                            }
                            break;
                        case 5:
                        case 8:
                            for (int i = 0; i < enemyCount; i++) {
                                if (i == activeActor.targetSlot) {
                                    sprites[i].targeted = true;
                                    sprites[i].struck = true;
                                }
                            }
                            for (int i = 0; i < actorCount; i++) {
                                sprites[enemyCount + i] = actors[i].sprite;
                                sprites[enemyCount + i].setPosition(actors[i].getX() + sprites[enemyCount + i].width / 2, actors[i].getY() + sprites[enemyCount + i].height / 2);
                                sprites[enemyCount + i].selected = false;
                                sprites[enemyCount + i].targeted = false;
                                sprites[enemyCount + i].struck = false;
                            }
                            break;
                        default:
                            break;
                    }
                    scene.setActors(sprites);
                    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                    scene.render(RPGMIDlet.instance.display, graphics, this);
                    System.gc();
                }
            }

            if (showingNumbers) { // show damage
                // A hit with rowHits set draws its digits. Any other hit draws one missSprite
                // frame centred on the hit's x, lifted 3 px per frame index.
                for (int i = 0; i < numberCount; i++) {
                    if (rowHits[i]) {
                        int[] drawState = numberRows[i];
                        int[] digitOrder = numberDigits[i];
                        Sprite digitFont = null;
                        // The sign in drawState[0] picks the font: non-negative values use
                        // damageDigitSprite and negative ones use healDigitSprite. A critical hit
                        // overrides both with criticalDigitSprite.
                        if (drawState[0] >= 0) {
                            digitFont = damageDigitSprite;
                        } else if (drawState[0] < 0) {
                            digitFont = healDigitSprite;
                        }
                        if (critical) {
                            digitFont = criticalDigitSprite;
                        }
                        int[] idx;
                        // A null result means nothing is drawn for this number on this frame.
                        if ((idx = getFrameIndices(drawState[3], drawState[4])) != null) {
                            // Digits run from h = count down to 1, each placed h widths left of x.
                            // With an 8 px font, 3 digits and x = 100, they land at 76, 84 and 92.
                            // digitOrder holds the digits at indices 1..count.
                            for (int h = drawState[3]; h >= 1; h--) {
                                int gap = 0;
                                int drawX = drawState[1] - digitFont.getWidth() * h;
                                // Each digit rises 3 px per step of its own frame index, so
                                // idx[h-1] = 2 lifts it 6 px.
                                int drawY = drawState[2] - idx[h - 1] * 3;
                                drawNumber(graphics, digitFont, digitOrder[h], drawX, drawY, gap, Graphics.TOP | Graphics.RIGHT, true);
                            }
                        }
                    } else {
                        int[] drawState = numberRows[i];
                        int[] idx;
                        if ((idx = getFrameIndices(0, drawState[4])) != null) {
                            missSprite.setPosition(drawState[1] - missSprite.getWidth() / 2, drawState[2] - idx[0] * 3);
                            missSprite.paint(graphics);
                        }
                    }
                }
            }

            if (lingering) {
                for (int i = 0; i < numberCount; i++) {
                    // Hits marked in rowImmune also get an immuneSprite mark, centred and lifted
                    // the same way.
                    if (rowImmune[i]) {
                        int[] drawState = numberRows[i];
                        int[] idx;
                        if ((idx = getFrameIndices(0, drawState[4])) != null) {
                            immuneSprite.setPosition(drawState[1] - immuneSprite.getWidth() / 2, drawState[2] - idx[0] * 3);
                            immuneSprite.paint(graphics);
                        }
                    }
                }
            }

            // fade out the marked enemies by lowering their alpha
            for (int i = 0; i < enemyCount; i++) {
                if (fading[i]) {
                    // Marked enemies are forced visible so the fade keeps being drawn. Low detail
                    // skips the fade and only turns mirroring off.
                    enemies[i].sprite.visible = true;
                    if (Settings.lowDetail) {
                        enemies[i].sprite.animated = false;
                    } else {
                        enemies[i].sprite.tinted = true;
                        // Subtraction binds tighter than the mask, so this is the top byte of
                        // tint minus 50, kept to one byte. A top byte of 0xff gives 205
                        // (0xcd).
                        int alpha = 0xff & (enemies[i].sprite.tint >>> 24) - 50;
                        // The colour bits stay white, so only the alpha changes. An alpha of 205
                        // gives the tint 0xcdffffff.
                        int tint = 0x00ffffff | (alpha << 24);
                        enemies[i].sprite.setTint(tint);
                    }
                }
            }
        }
    }

  public final void paintBattle(Graphics graphics) {
    drawMessage(graphics);
    paintUnitPanel(graphics, panelIndex);
  }

  private void drawTurnMarker(ActorSprite actorSprite, boolean flag, int i, int j) {
    cursorSprite.setFrame(flag ? 1 : 0);
    // Centres the marker above the sprite, 5 pixels over its top. i adds a horizontal shift; frame
    // 1 is used when flag is set.
    cursorSprite.setPosition(actorSprite.x + (actorSprite.width - cursorSprite.getWidth()) / 2 + i, actorSprite.y - 5);
    cursorSprite.paint(graphics);
  }

  public final void paintBackground(Graphics graphics) {
    background.paint(graphics);
  }

  private void drawMessage(Graphics graphics) {
    if (phase == 1) {
      graphics.setColor(0xffffff);
      switch (focus) {
        case 0:
        case 1:
          graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
          return;
        case 2:
        case 3:
          // text longer than the visible width scrolls to the left and wraps around
          if (message.length() > visibleChars) {
            // The offset drops by 2 on each paint. Once the whole string (length times charWidth) has
            // passed the left edge, it restarts at visibleChars times charWidth. For example, 20
            // characters with charWidth 6 restart once scrollX goes below -120.
            scrollX -= 2;
            if (scrollX < -(message.length() * charWidth)) {
              scrollX = visibleChars * charWidth;
            }
            // scrollX is the left edge of the text. Elsewhere, the text is centred on
            // messagePos[2].
            graphics.drawString(message, scrollX, messagePos[3], Graphics.TOP | Graphics.LEFT);
          } else {
            graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
          }
          return;
      }
    } else
    if (phase == 2) {
      if (turnStep == 2) {
        if (activeActor.action == 0) {
          graphics.setColor(0xffcc99);
          graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
          return;
        }
        if (activeActor.action == 1) {
          graphics.setColor(0xffff00);
          graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
          return;
        }
        if (activeActor.action == 2) {
          graphics.setColor(0xffff00);
          graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
          return;
        }
      } else
      if (turnStep == 5 && currentTime - startTime < 500L) {
        graphics.setColor(0xffffff);
        graphics.drawString(message, messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
        return;
      }
    } else
    if (phase == 3 || phase == 4) {
      graphics.setColor(0xffffff);
      if (resultLines.size() > 0) {
        // resultLine indexes resultLines. Once it reaches the end, no message is drawn.
        if (resultLine < resultLines.size()) {
          graphics.drawString((String) resultLines.elementAt(resultLine), messagePos[2], messagePos[3], Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
  }

  public final void paintPlayerUnits() {
    for (int i = 0; i < actorCount; i++) {
      // Only available units animate, but every unit is still drawn.
      if (isAvailable(actors[i])) {
        actors[i].sprite.update();
      }
      actors[i].sprite.draw(graphics);
      if (phase != 2) {
        hBar.setPosition(actors[i].sprite.x + (actors[i].sprite.width - hBar.getWidth()) / 2, actors[i].sprite.y + actors[i].sprite.height + 3);
        hBar.paint(graphics);

        // The bars sit inside the hBar frame with a 1-pixel inset, with HP on row 1 and MP on row 4.
        drawBar(graphics, hBarHp, actors[i].hero.getHp(), actors[i].getFullHp(), hBar.getX() + 1, hBar.getY() + 1, hBar.getWidth() - 2, true);
        drawBar(graphics, hBarMp, actors[i].hero.getMp(), actors[i].getFullMp(), hBar.getX() + 1, hBar.getY() + 4, hBar.getWidth() - 2, true);
        Vector statuses;
        if ((statuses = actors[i].statuses) != null) {
          Effect effect = null;
          for (int j = 0; j < statuses.size(); j++) {
            if ((effect = (Effect) statuses.elementAt(j)) != null && effect.frameIndex >= 0) {
              effectIcon.setFrame(effect.frameIndex);
              // Icons are placed by list index, so null or negative-frame effects leave a gap
              // instead of packing the row.
              effectIcon.setPosition(actors[i].sprite.x + effectIcon.getWidth() * j, hBar.getY() - 2 - effectIcon.getHeight());
              effectIcon.paint(graphics);
            }
          }

        }
      }
    }
  }

  public final void paintEnemyUnits() {
    int i = 0;
    for (i = 0; i < enemyCount; i++) {
      enemies[i].sprite.draw(graphics);
      enemies[i].sprite.update();
    }
    // A second pass is used so that effect icons are painted over every enemy sprite, not just
    // earlier ones.
    for (i = 0; i < enemyCount; i++) {
      if (!isDefeated(enemies[i]) && enemies[i].sprite.visible) {
        Vector statuses;
        Effect effect = null;
        // cycles through the enemy's effects, one icon at a time
        if ((statuses = enemies[i].statuses) != null && statuses.size() > 0 && (effect = (Effect) statuses.elementAt(animStep % statuses.size())) != null && effect.frameIndex >= 0) {
          effectIcon.setFrame(effect.frameIndex);
          // Uses integer division. With height 40 and animDelay 4, the icon sits 6 pixels below
          // getY().
          effectIcon.setPosition(enemies[i].getX(), enemies[i].getY() + (enemies[i].getHeight() / 2 + animDelay) / 4);
          effectIcon.paint(graphics);
        }
      }
    }

  }

  final void drawSlotStatus() {
    if (phase == 1) {
      // Slots before activeIndex show their action marker. An action outside 0 to 2 keeps whatever
      // frame menuIcon last had.
      for (int i = 0; i <= activeIndex; i++) {
        if (i != activeIndex) {
          switch (actors[i].action) {
            case 0:
              menuIcon.setFrame(5);
              break;
            case 1:
              menuIcon.setFrame(6);
              break;
            case 2:
              menuIcon.setFrame(7);
              break;
          }
          if (!isDefeated(actors[i]) && isAvailable(actors[i])) {
            // heroPositions and offsets store x,y pairs, so slot i is at heroPositions[2i] and
            // heroPositions[2i+1].
            menuIcon.setPosition(heroPositions[i << 1] + offsets[2], heroPositions[(i << 1) + 1] + slotBaseY + offsets[3]);
            menuIcon.paint(graphics);
          }
        } else
        if (focus != 0) {
          if (focus == 2 || focus == 1 && returnFocus == 2) {
            menuIcon.setFrame(6);
          } else
          if (focus == 3 || focus == 1 && returnFocus == 3) {
            menuIcon.setFrame(7);
          } else
          if (focus == 1) {
            menuIcon.setFrame(5);
          }
          menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[2], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[3]);
          menuIcon.paint(graphics);
        } else
        if (menuOpenStep < 5) {
          // opening animation: the four outer markers move in towards the centre
          for (int j = 4; j >= 0; j--) {
            menuIcon.setFrame(j);
            switch (j) {
              case 0:
                // The centre marker always uses frame 5, overriding the frame set above.
                menuIcon.setFrame(5);
                menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[j << 1], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 1:
                menuIcon.setPosition((heroPositions[activeIndex << 1] + offsets[j << 1]) - distance[menuOpenStep], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 2:
                menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[j << 1] + distance[menuOpenStep], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 3:
                menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[j << 1], (heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]) - distance[menuOpenStep]);
                break;
              case 4:
                menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[j << 1], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(j << 1) + 1] + distance[menuOpenStep]);
                break;
            }
            menuIcon.paint(graphics);
          }
          menuOpenStep++;
        } else {
          for (int k = 0; k < 5; k++) {
            // The entry at menuIndex is drawn with its highlighted frame, k + 5.
            if (k == menuIndex) {
              menuIcon.setFrame(k + 5);
              menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[k << 1], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(k << 1) + 1]);
              menuIcon.paint(graphics);
            } else {
              menuIcon.setFrame(k);
              menuIcon.setPosition(heroPositions[activeIndex << 1] + offsets[k << 1], heroPositions[(activeIndex << 1) + 1] + slotBaseY + offsets[(k << 1) + 1]);
              menuIcon.paint(graphics);
            }
          }
        }
      }
    }
  }

  /**
   * selected must be between 0 and actorCount - 1. Every unit is ticked on every call.
   */
  public final void paintUnitPanel(Graphics graphics, int selected) {
    int xPos = 0;
    for (int i = actorCount - 1; i >= 0; i--) {
      actors[i].tick();
      if (i != selected) {
        actors[i].icon.setFrame(1);
        // Other icons fill slots left to right, 15 pixels apart, each 5 pixels higher than the
        // previous one. With 3 units they sit at x 2 and 17, 10 and 5 pixels below the base line.
        actors[i].icon.setPosition(2 + 15 * xPos, ScreenMetrics.top + 200 - 66 + (actorCount - 1 - xPos) * 5);
        actors[i].icon.paint(graphics);
        xPos++;
      }
    }
    actors[selected].icon.setFrame(0);
    // The selected icon always takes the last slot on the base line.
    actors[selected].icon.setPosition(2 + ((actorCount - 1) * 15), ScreenMetrics.top + 200 - 66);
    actors[selected].icon.paint(graphics);

    vBar.setPosition(listX - 14, ScreenMetrics.top + 200 - vBar.getHeight());
    vBar.paint(graphics);

    vBar.setPosition(listX - 7, ScreenMetrics.top + 200 - vBar.getHeight());
    vBar.paint(graphics);
    // Each bar starts 1 pixel inside the bottom of its vBar frame and spans the frame height
    // minus 2.
    drawBar(graphics, hpGauge, actors[selected].hero.getHp(), actors[selected].getFullHp(), listX - 14 + 1, vBar.getY() + vBar.getHeight() - 1, vBar.getHeight() - 2, false);
    drawBar(graphics, mpGauge, actors[selected].hero.getMp(), actors[selected].getFullMp(), listX - 7 + 1, vBar.getY() + vBar.getHeight() - 1, vBar.getHeight() - 2, false);
    drawNumber(graphics, digits, actors[selected].hero.getHp(), listX - 14, vBar.getY(), 0, Graphics.BOTTOM | Graphics.LEFT, false);
    drawNumber(graphics, digits, actors[selected].hero.getMp(), listX - 7, vBar.getY(), 0, Graphics.BOTTOM | Graphics.LEFT, false);
  }

  private static boolean isDefeated(Combatant unit) {
    // State 2 counts as defeated.
    if (unit.getState() == 2) {
      return true;
    }
    return false;
  }

  private static boolean isAvailable(Combatant unit) {
    // A null or inactive unit counts as unavailable.
    if (unit == null) {
      return false;
    }
    if (!unit.isActive()) {
      return false;
    }
    return true;
  }

  /**
   * Runs once per frame. Phase picks the top-level state: 1 advances the frame only, 2 runs turns,
   * 3 idles, and 4 counts frames before finish(). Inside phase 2, turnStep is the step of the current
   * turn slot: 0 picks the actor and target, 1 starts the action, 2 runs animations and
   * end-of-turn checks, 3 advances the slot, 4 processes event groups, and 5 waits on an escape
   * result.
   */
  final void update() {
    switch (phase) {
    case 1:
      advanceFrame();
      return;

    case 2:
    {
      advanceFrame();
      switch (turnStep) {
      case 0:
        // turnOrder[currentTurn] is a pair of side and index. Side 0 indexes actors and side 1
        // indexes enemies. Any other side keeps the previous activeActor and actingSide.
        if (turnOrder[currentTurn][0] == 0) {
          panelIndex = turnOrder[currentTurn][1];
          activeActor = actors[turnOrder[currentTurn][1]];
          actingSide = 0;
        }
        else if (turnOrder[currentTurn][0] == 1) {
          activeActor = enemies[turnOrder[currentTurn][1]];
          actingSide = 1;
        }

        if (activeActor.needsStatusCheck()) {
          activeActor.setEnabled(!Effect.hasStatus(activeActor.statuses, 1));
        }

        // A defeated or hidden combatant uses up its slot. It goes straight to step 3 with no
        // action and no status tick.
        if (isDefeated(activeActor) ||
            !activeActor.sprite.visible) {
          activeActor.statusTicked = false;
          turnStep = 3;
          return;
        }
        // blockedSide 2 stops the actor side (actingSide 0) from acting, and 1 stops the enemy
        // side. A blocked or unavailable combatant goes to step 2 without passing through step
        // 1.
        if (isAvailable(activeActor) && !(actingSide == 0 ? (blockedSide == 2) : blockedSide == 1)) {
          activeActor.statusTicked = false;
          turnStep = 1;

          // Kinds 0 and 1 read a GameSettings from actionId, and only kind 1 pays MP at step 1.
          // Kind 2 uses an item, kind 3 is an escape, and kind 5 goes straight to step 2.
          if (activeActor.action == 0 || activeActor.action == 1) {
            chosenSkill = new GameSettings(activeActor.actionId);
            targetType = chosenSkill.targetType;
            animationId = chosenSkill.animationId;

            //select target
            switch (targetType) {
            // Type 1 targets actors. The index moves on cyclically past defeated ones, so with 3
            // actors index 2 wraps to 0. At least one living actor must exist, or the loop does
            // not end.
            case 1:
              while (isDefeated(actors[activeActor.targetSlot])) {
                activeActor.targetSlot =
                    (activeActor.targetSlot + 1) % actorCount;
              }
              return;
            // Type 5 targets enemies. The index moves past ones that are defeated or hidden, and
            // at least one visible living enemy must exist.
            case 5:
              while (isDefeated(enemies[activeActor.targetSlot]) ||
                     !enemies[activeActor.targetSlot].sprite.visible) {
                activeActor.targetSlot =
                    (activeActor.targetSlot + 1) % enemyCount;
              }
              return;
            case 2:
            case 3:
            case 4:
            case 7:
              return;
            default:
              return;
            }
          }
          else if (activeActor.action == 2) {
            chosenItem = RPGMIDlet.instance.database.getItem(activeActor.actionId);
            targetType = chosenItem.targetType;
            animationId = activeActor.hero.animationId;
            switch (targetType) {
            case 1:
              while (isDefeated(actors[activeActor.targetSlot])) {
                activeActor.targetSlot =
                    (activeActor.targetSlot + 1) % actorCount;
              }
              return;
            case 5:
              while (isDefeated(enemies[activeActor.targetSlot]) ||
                     !enemies[activeActor.targetSlot].sprite.visible) {
                activeActor.targetSlot =
                    (activeActor.targetSlot + 1) % enemyCount;
              }
              return;
            case 2:
            case 3:
            case 4:
              return;
            default:
              return;
            }
          }
          else if (activeActor.action == 3) {
            // An escape by the actor side only moves to step 2. For the enemy side,
            // Roster.tryEscape decides the result, and step 5 then shows the message for over 500
            // ms.
            if (actingSide == 0) {
              turnStep = 2;
              return;
            }
            else if (actingSide == 1) {
              startTime = currentTime();
              enemyEscaped = Roster.tryEscape(actors, enemies);
              turnStep = 5;
              if (enemyEscaped) {
                message = activeActor.hero.name + GameTexts.escapeSuccessText();
                // On success, the slot index is marked in fading, and 5 frames later step
                // 2 hides enemies at that index.
                hideTimer = 5;
                fading[turnOrder[currentTurn][1]] = true;
                hidePending = true;
              }
              else {
                message = activeActor.hero.name + GameTexts.escapeFailText();
              }
            }
            return;
          }
          else if (activeActor.action == 5) {
            turnStep = 2;
            return;
          }
          else {
            return;
          }
        }
        activeActor.statusTicked = false;
        turnStep = 2;
        return;
      case 1:
        if (activeActor.action == 1) {
          // MP cannot go below zero, so 3 MP with a cost of 5 leaves 0. Only side 0 switches to
          // pose 3.
          int tmp = activeActor.hero.getMp() - chosenSkill.mpCost;
          activeActor.hero.setMp(tmp < 0 ? 0 : tmp);
          if (turnOrder[currentTurn][0] == 0) {
            activeActor.setPose(3);
            shownList = 0;
          }
        }
        else if (activeActor.action == 2) {
          bag.removeItem(chosenItem.id, 1);
        }

        // A value of 1 makes the first step 2 pass bring the timer to zero, which starts
        // numbers and refresh. A negative value means the effect part of the turn is over.
        effectTimer = 1;

        resolveAction();
        showingNumbers = false;
        break;
      case 2:
        // hideTimer counts frames down from 5. At zero every flagged enemy is hidden, and all flags are
        // cleared, not only the set ones.
        if (hidePending) {
          if (--hideTimer == 0) {
            for (int i = 0; i < fading.length; ++i) {
              if (fading[i]) {
                enemies[i].sprite.visible = false;
              }
              fading[i] = false;
            }
            hidePending = false;
          }
        }
        // lingering is the linger phase after the numbers finish. It ends only when every entry's
        // counter in numberRows[i][4] has run out, and then it resets shownList.
        if (lingering) {
          boolean lingerDone = true;
          for (int i = 0; i < numberCount; ++i) {
            if (--numberRows[i][4] > 0) {
              lingerDone = false;
            }
          }
          if (lingerDone) {
            numberCount = 0;
            shownList = 0;
            lingering = false;
          }
        }
        // Each entry counts down. An entry that reaches zero is reloaded with 14, which the linger
        // phase then counts down again. Completion needs every entry to reach zero on the same
        // frame.
        if (showingNumbers) {
          boolean animCompleted = true;
          for (int i = 0; i < numberCount; ++i) {
            if (--numberRows[i][4] > 0) {
              animCompleted = false;
            }
            else {
              numberRows[i][4] = 14;
            }
          }
          if (animCompleted) {
            numberCount = 0;
            // With statusTicked set, the numbers came from the status tick. An enemy (kind 1)
            // killed by it is hidden through the same 5-frame path. Otherwise applyAction
            // applies the action.
            if (activeActor.statusTicked) {
              activeActor.update();
              if (activeActor.getTeam() == 1 &&
                  isDefeated(activeActor)) {
                hideTimer = 5;
                fading[turnOrder[currentTurn][1]] = true;
                hidePending = true;
              }
            }
            else {
              applyAction();
            }
            showingNumbers = false;
            lingering = true;
          }
        }

        --effectTimer;

        // When the timer reaches zero, numbers start. A skill with zero power, or an item with no
        // HP or MP value, shows none.
        if (effectTimer == 0) {
          showingNumbers = true;
          if (activeActor.action == 2) {
            if (chosenItem.hpValue == 0 &&
                chosenItem.mpValue == 0) {
              numberCount = 0;
            }
          }
          else if (chosenSkill.power == 0) {
            numberCount = 0;
          }

          activeActor.update();
          System.gc();
        }

        // End-of-turn checks run only once the effect timer has passed zero and no number, hide or
        // linger animation is left. The order matters: an escape request skips to step 3, then a
        // finished battle ends phase 2, then partyDefeated goes to phase 4, and only then is the
        // status tick done.
        if (effectTimer < 0 && showingNumbers == false &&
            hidePending == false &&
            lingering == false) {

          if (escapeRequested) {
            turnStep = 3;
            return;
          }

          else if (isFinished()) {
            setPhase((byte) 3);
            return;
          }

          else if (partyDefeated()) {
            setPhase((byte) 4);
            return;
          }
          else if (!activeActor.statusTicked) {
            activeActor.statusTicked = true;
            int change;
            // A nonzero tick result is shown as a single number in entry 0.
            if ((change = Effect.tickStatus(activeActor)) != 0) {
              showingNumbers = true;
              numberCount = 1;
              hits[0] = true;
              rowHits[0] = true;
              critical = false;
              layoutDigits(0, change, activeActor.sprite, activeActor.getTeam());
            }
            Effect.updateStatus(activeActor.statuses, round);
            // When no number is shown, refresh happens here. Otherwise it happens when the numbers
            // finish.
            if (change == 0) activeActor.update();
          }
          else {
            turnStep = 3;
          }
          return;
        }
        return;
      case 3:
        // turnCount is the number of slots per round. After the last slot the round counter grows, and
        // input is taken again (phase 1) unless auto battle or an escape request keeps turns
        // running.
        if (++currentTurn == turnCount) {
          ++round;
          if (autoBattle || escapeRequested) {
            setPhase((byte) 2);
          }
          else {
            setPhase((byte) 1);
            blockedSide = 0;
          }
          return;
        }
        turnStep = 4;
        return;
      case 4: //process events
        // eventsPending gates event processing. Each active command of a triggered group runs once
        // and is deactivated, and a group with no active command left is deactivated. eventsPending
        // is then recomputed from all groups.
        if (eventsPending == true) {
          for (int i = 0; i < eventGroups.size(); ++i) {
            Group group;
            if ((group = (Group) eventGroups.elementAt(i)).isTriggered()) {
              boolean hasActivities = false;

              for (int j = 0; j < group.commands.size(); ++j) {
                Command command = (Command) group.commands.elementAt(j);
                if (command.isActive()) {
                  switch (command.type) {
                  case 0:
                    command.battle.animating = true;
                    command.battle.finish();
                    command.setActive(false);
                    break;
                  case 1:
                    command.showMessage();
                    command.setActive(false);
                    break;
                  case 2:
                    command.playSound();
                    command.setActive(false);
                    break;
                  case 3:
                    command.playMusic();
                    command.setActive(false);
                    break;
                  case 4: { //alter a party hero's attribute
                      Vector heroes = RPGMIDlet.instance.heroData.list;
                      Hero hero = null;
                      for (int k = 0; k < heroes.size(); ++k) {
                        if (((Hero) heroes.elementAt(k)).id == command.heroId) {
                          hero = (Hero) heroes.elementAt(k);
                          break;
                        }
                      }
                      if (hero != null) {
                        // The amount is negated when positive is false. Results never go below 1.
                        int delta = command.amount;
                        if (!command.positive) {
                          delta *= -1;
                        }
                        switch (command.statIndex) {
                        case 0:
                          // A hero's max HP is capped at 9999, while an enemy's at the same index
                          // is capped at 99999.
                          hero.setMaxHp(Math.min(Math.max(delta +
                              hero.getMaxHp(), 1), 9999));
                          break;
                        case 1:
                          delta += hero.getAttack();
                          hero.setAttack(Math.min(Math.max(delta, 1), 9999));
                          break;
                        case 2:
                          delta += hero.getDefense();
                          hero.setDefense(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 3:
                          delta += hero.getAgility();
                          hero.setAgility(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 4:
                          delta += hero.getLuck();
                          hero.setLuck(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 5:
                          hero.setSpirit(Math.min(Math.max(delta +
                              hero.getSpirit(), 1), 255));
                          break;
                        case 6:
                          hero.setHitRate(Math.min(Math.max(delta +
                              hero.getHitRate(), 1), 255));
                          break;
                        case 7:
                          hero.setEvasion(Math.min(Math.max(delta +
                              hero.getEvasion(), 1), 255));
                          break;
                        default:
                          break;
                        }
                      }
                      command.setActive(false);
                    }
                    break;
                  case 5: { //status on party members
                      Combatant[] units = command.battle.actors;
                      if (command.allTargets) {
                        for (int k = 0; k < units.length; ++k) {
                          // positive puts the status id in the fourth argument and otherwise in
                          // the second, with null in the other slot. Both rates are always 100.
                          Effect.applyStatus(
                              units[k],
                              !command.positive ? new int[] {command.statusId} : null,
                              new byte[] {100},
                              command.positive ? new int[] {command.statusId} : null,
                              new byte[] {100});
                        }
                      }
                      else {
                        for (int k = 0; k < units.length; ++k) {
                          if (units[k].hero.id == command.heroId) {
                            Effect.applyStatus(
                                units[k],
                                !command.positive ? new int[] {command.statusId} : null,
                                new byte[] {100},
                                command.positive ? new int[] {command.statusId} : null,
                                new byte[] {100});
                          }
                        }
                      }
                      command.setActive(false);
                    }
                    break;
                  case 6:
                    command.changeItem();
                    command.setActive(false);
                    break;
                  case 7:
                    command.changeGold();
                    command.setActive(false);
                    break;
                  case 8:
                    command.changeExperience();
                    command.setActive(false);
                    break;
                  case 9:
                  { //play the hero's pending effect
                    Combatant[] units = command.battle.actors;
                    Hero hero = null;
                    // There is no break, so when hero ids repeat, the last match wins.
                    for (int k = 0; k < units.length; ++k) {
                      if (units[k].hero.id == command.heroId) {
                        hero = units[k].hero;
                      }
                    }
                    if (hero != null) {
                      int[] pending;
                      // The pending effect plays only when its first entry is nonzero. It is
                      // cleared either way.
                      if ((pending = hero.getPendingEffect())[0] != 0) {
                        command.battle.bag.add(pending[0], 1);
                      }
                      hero.setPendingEffect(0, 0);
                    }
                    command.setActive(false);
                  }
                  break;
                  case 10:
                    command.changeEquipment();
                    command.setActive(false);
                    break;
                  case 11:
                    command.changeSkill();
                    command.setActive(false);
                    break;
                  case 12:
                  { //add or remove a trait
                    Hero hero;
                    Hero hero2 = null;
                    if ((hero = RPGMIDlet.instance.heroData.find(command.heroId)) != null) {
                      Vector traits = hero.getTraits();
                      if (command.positive) {
                        for (int k = 0; k < traits.size(); ++k) {
                          if (((String) traits.elementAt(k)).equals(command.trait)) {
                            hero2 = hero;
                            break;
                          }
                        }
                        // A trait is added only if it is not already present, so the list holds no
                        // duplicates. Removal drops the first match only.
                        if (hero2 == null) {
                          hero.getTraits().addElement(command.trait);
                        }
                      }
                      else {
                        for (int k = 0; k < traits.size(); ++k) {
                          if (((String) traits.elementAt(k)).equals(command.trait)) {
                            traits.removeElementAt(k);
                            break;
                          }
                        }
                      }
                    }
                    command.setActive(false);
                  }
                  break;
                  case 13: { //alter an enemy's attribute
                      Hero hero;
                      // enemyIndex must be a valid index into enemies.
                      if ((hero = command.battle.enemies[command.enemyIndex].hero) != null) {
                        int delta = command.amount;
                        if (!command.positive) {
                          delta *= -1;
                        }
                        switch (command.statIndex) {
                        case 0:
                          hero.setMaxHp(Math.min(Math.max(delta + hero.getMaxHp(), 1), 99999));
                          break;
                        case 1:
                          delta += hero.getAttack();
                          hero.setAttack(Math.min(Math.max(delta, 1), 9999));
                          break;
                        case 2:
                          delta += hero.getDefense();
                          hero.setDefense(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 3:
                          delta += hero.getAgility();
                          hero.setAgility(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 4:
                          delta += hero.getLuck();
                          hero.setLuck(Math.min(Math.max(delta, 1), 255));
                          break;
                        case 5:
                          hero.setSpirit(Math.min(Math.max(delta + hero.getSpirit(), 1), 255));
                          break;
                        case 6:
                          hero.setHitRate(Math.min(Math.max(delta + hero.getHitRate(), 1), 255));
                          break;
                        case 7:
                          hero.setEvasion(Math.min(Math.max(delta + hero.getEvasion(), 1), 255));
                          break;
                        case 8:
                          hero.setMaxMp(Math.min(Math.max(delta + hero.getMaxMp(), 1), 9999));
                          break;
                        case 9:
                          hero.setMagic(Math.min(Math.max(delta + hero.getMagic(), 1), 9999));
                          break;
                        default:
                          break;
                        }
                      }
                      command.setActive(false);
                    }
                    break;
                  case 15:
                    command.addEnemy();
                    command.setActive(false);
                    break;
                  case 16: { //status on enemies
                      Combatant[] units = command.battle.enemies;
                      if (command.allTargets) {
                        for (int k = 0; k < units.length; ++k) {
                          Effect.applyStatus(
                              units[k],
                              !command.positive ? new int[] {command.statusId} : null,
                              new byte[] {100},
                              command.positive ? new int[] {command.statusId} : null,
                              new byte[] {100});
                        }
                      }
                      else {
                        for (int k = 0; k < units.length; ++k) {
                          if (k == command.enemyIndex) {
                            Effect.applyStatus(
                                units[k],
                                !command.positive ? new int[] {command.statusId} : null,
                                new byte[] {100},
                                command.positive ? new int[] {command.statusId} : null,
                                new byte[] {100});
                          }
                        }
                      }
                      command.setActive(false);
                    }
                    break;
                  case 17:
                  { //fully restore party members
                    Combatant[] units = command.battle.actors;
                    if (command.allTargets) {
                      for (int k = 0; k < units.length; ++k) {
                        units[k].statuses.removeAllElements();
                        units[k].hero.setHp(units[k].getFullHp());
                        units[k].hero.setMp(units[k].getFullMp());
                        units[k].update();
                      }
                    }
                    else {
                      for (int k = 0; k < units.length; ++k) {
                        if (units[k].hero.id == command.heroId) {
                          units[k].statuses.removeAllElements();
                          units[k].hero.setHp(units[k].getFullHp());
                          units[k].hero.setMp(units[k].getFullMp());
                          units[k].update();
                        }
                      }
                    }
                    command.setActive(false);
                  }
                  break;
                  case 18: { //fully restore and show enemies
                      Combatant[] units = command.battle.enemies;
                      if (command.allTargets) {
                        for (int k = 0; k < units.length; ++k) {
                          units[k].statuses.removeAllElements();
                          units[k].hero.setHp(units[k].getFullHp());
                          units[k].hero.setMp(units[k].getFullMp());
                          units[k].sprite.visible = true;
                          units[k].update();
                        }
                      }
                      else {
                        for (int k = 0; k < units.length; ++k) {
                          if (k == command.enemyIndex) {
                            units[k].statuses.removeAllElements();
                            units[k].hero.setHp(units[k].getFullHp());
                            units[k].hero.setMp(units[k].getFullMp());
                            units[k].sprite.visible = true;
                            units[k].update();
                          }
                        }
                      }
                      command.setActive(false);
                    }
                    break;
                  case 19:
                  { //replace a party member's hero
                    int slot = 0;

                    boolean found = false;
                    for (int k = 0; k < command.battle.actors.length; ++k) {
                      if (command.battle.actors[k].hero.id == command.heroId) {
                        slot = k;
                        found = true;
                        break;
                      }
                    }
                    // The slot keeps its position and gets the new hero. action 5 sends its
                    // next turn straight to step 2.
                    if (found) {
                      command.battle.actors[slot].sprite = null;
                      command.battle.actors[slot].hero =
                          RPGMIDlet.instance.heroData.find(command.newHeroId);
                      command.battle.actors[slot].action = 5;
                      command.battle.actors[slot].update();
                    }
                    command.setActive(false);
                  }
                  break;
                  case 20:
                    command.setSwitch();
                    command.setActive(false);
                    break;
                  case 21:
                    command.setVariable();
                    command.setActive(false);
                    break;
                  case 22:
                    command.waitFrames();
                    command.setActive(false);
                    break;
                  case 23:
                    command.battle.escapeRequested = true;
                    command.setActive(false);
                    break;
                  case 24:
                    command.battle.escapeRequested = false;
                    command.setActive(false);
                    break;
                  default:
                    break;
                  }
                }
                hasActivities |= command.isActive();
              }
              if (hasActivities == false) {
                group.active = false;
              }
            }
          }
          eventsPending = Group.anyActive(eventGroups);
          shownList = 0;
        }
        turnStep = 0;
        // Round 0 runs only the event groups. Setting currentTurn to turnCount - 1
        // makes step 3 reach turnCount at once, so the round ends and no combatant acts.
        if (round == 0) {
          currentTurn = turnCount - 1;
          turnStep = 3;
          return;
        }
        return;
      case 5:
        currentTime = currentTime();
        // The escape message stays up for over 500 ms. In the escaped case, defeated actors
        // come back with 1 HP before finish(). Otherwise a locked input goes to event processing.
        if (currentTime - startTime > 500L) {
          if (escapeChosen == true) {
            if (escaped) {
              for (int i = 0; i < actorCount; ++i) {
                if (isDefeated(actors[i])) {
                  actors[i].hero.setHp(1);
                }
              }
              finish();
              System.gc();
              return;
            }
            turnStep = 4;
            escapeChosen = false;
            return;
          }
          // After a successful escape, the escaper's sprite is hidden before step 2 runs.
          if (enemyEscaped) {
            activeActor.sprite.visible = false;
          }
          break;
        }
        else {
          return; // 500 ms
        }
      default:
        return;
      }
      turnStep = 2;
      return;
    }
    case 3:
      return;
    case 4:
      // Phase 4 holds for 40 frames, then ends the battle.
      if (++animFrame > 40) {
        finish();
        System.gc();
      }
      break;
    default:
      break;
    }
  }

    /**
     * Loads assets one step per frame while the phase is 0, drawing and flushing after each step
     * so the screen keeps updating. It then runs the battle loop until finished is set.
     */
    public final void loadBattleAssets() {
        // Loads one step per frame until the phase leaves 0.
        while (phase == 0) {
            switch (loadStep) {
                case 0: 
                try {
		Vector team = new StageCatalog().loadMonsterTeam(teamId);
		int[] units = (int[])team.elementAt(0);
		background = loadSprite(background, "", (String)team.elementAt(1), 0, 0);
		// Right-aligns the background: x is screen width minus image width, and y is hudY.
		background.setPosition(ScreenMetrics.screenWidth - background.getWidth(), GameConstants.hudY);

		bgmName = (String)team.elementAt(2);
		enemyCount = units[0];
		enemies = new Combatant[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
		    // Team data is a count followed by one (id, x, y) triple per enemy. Enemy 1 reads
		    // elements 4, 5 and 6. The y value is shifted down by TOP_MARGIN.
		    int id = units[i  * 3 + 1];
		    int x = units[i  * 3 + 2];
		    int y = units[i  * 3 + 3] + GameConstants.TOP_MARGIN;
		    enemies[i] = new Combatant();
		    enemies[i].setTeam(1);
		    enemies[i].hero = loadHero(id);
		    enemies[i].setX(x);
		    enemies[i].setY(y);
		    enemies[i].init();
		}
	    } catch (Exception exception) {
		System.out.println("iMonsterTeamNo = " + teamId);
		System.err.println("iMonsterCount = " + enemyCount);
		exception.printStackTrace();
	    }

                    loadStep++;
                    break;
                case 1: 
                    escapeRequested = false;
                    StageCatalog stageCatalog = new StageCatalog();
                    eventGroups = stageCatalog.loadEventGroups(teamId);
                    eventsPending = Group.anyActive(eventGroups);
                    loadStep++;
                    break;
                case 2: 
		buildActors();
		loadStep++;
                    break;
                case 3:
                    turnCount = actorCount + enemyCount;
		turnOrder = new int[turnCount][3];
		// Per-combatant arrays are sized to the larger side, so the same array can be indexed by
		// actor or by enemy. turnOrder instead holds one row per combatant on both sides.
		fading = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		hits = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		rowHits = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		rowImmune = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		numberRows = new int[actorCount >= enemyCount ? actorCount : enemyCount][5];
		numberDigits = new int[actorCount >= enemyCount ? actorCount : enemyCount][8];

		round = 0;
		animDelay = 15;
		animStep = 0;

		// Phase stays 0 here, so the loading loop keeps running.
		setPhase((byte)0);
                    loadStep++;
                    break;
                case 4: 
                    menuIcon = loadSprite(menuIcon, "system/", "battle_menu_icon.png", 18, 17);
                    cursorSprite = loadSprite(cursorSprite, "system/", "battle_cursor.png", 15, 14);
                    loadStep++;
                    break;
                
                case 5: 
		digits = loadSprite(digits, "system/", "number_s_red.png", 7, 7);
		countDigitSprite = loadSprite(countDigitSprite, "system/", "number_s_white.png", 7, 7);
		costDigitSprite = loadSprite(costDigitSprite, "system/", "number_s_blue.png", 7, 7);
		healDigitSprite = loadSprite(healDigitSprite, "system/", "number_m_green.png", 7, 10);
		damageDigitSprite = loadSprite(damageDigitSprite, "system/", "number_m_white.png", 7, 10);
		criticalDigitSprite = loadSprite(criticalDigitSprite, "system/", "number_l_white.png", 9, 13);
                    loadStep++;
                    break;
                case 6: 
		missSprite = loadSprite(missSprite, "system/", "battle_miss.png", 0, 0);
		immuneSprite = loadSprite(immuneSprite, "system/", "battle_immune.png", 0, 0);
		hBar = loadSprite(hBar, "system/", "battle_hbar.png", 0, 0);
		hBarHp = loadSprite(hBarHp, "system/", "battle_hbar_hp.png", 1, 2);
		hBarMp = loadSprite(hBarMp, "system/", "battle_hbar_mp.png", 1, 2);
		vBar = loadSprite(vBar, "system/", "battle_vbar.png", 0, 0);
		hpGauge = loadSprite(hpGauge, "system/", "battle_vbar_hp.png", 5, 1);
		mpGauge = loadSprite(mpGauge, "system/", "battle_vbar_mp.png", 5, 1);
                    loadStep++;
                    break;
                case 7: 
                    loadStep++;
                    break;
                case 8: 
                    effectIcon = loadSprite(effectIcon, "system/", "state_icon.png", 15, 20);
		itemIconSprite = loadSprite(itemIconSprite, "system/", "item_icon.png", 13, 13);
		skillIconSprite = loadSprite(skillIconSprite, "system/", "skill_icon.png", 13, 13);
		scrollArrowSprite = loadSprite(scrollArrowSprite, "system/", "info_updown.png", 15, 12);
		highlightBuffer = newFilledArray(highlightWidth, highlightHeight, -2007556337);

                    loadStep++;
                    break;
                case 9:
		itemList = new Vector();
		itemCounts = new Vector();
		skillList = new Vector();
		roster = new Roster();
		bag = RPGMIDlet.instance.database;
                    loadStep++;
                    break;
                case 10: 
                    playMusic("/sound/", bgmName, -1);

                    // Phase 2 ends the loading loop, and play starts there.
                    setPhase((byte)2);
                    break;
                default:
                    break;
            }
            drawBackground();
            canvas.flushGraphics();
        }
        graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.screenWidth, 200);
        // Loading leaves garbage, so it is collected once before the frame loop starts.
        System.gc();
        while (!finished) {
            try {
                switch (phase) {
                    
                    case 1: 
                    case 2: 
                    case 3:
                        drawFrame();
                        break;
                    case 4: 
                        graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.screenWidth, 200);

                        // Phase 4 draws normal frames for the first 8 animation frames. After
                        // that, it redraws defeatShade over the 200-pixel battle area only every third
                        // frame.
                        if (animFrame <= 8) {
                            
                            drawFrame();
                            break;
                        }
                        if (animFrame % 3 == 0) {
                            graphics.drawRGB(defeatShade, 0, ScreenMetrics.screenWidth, 0, GameConstants.hudY, ScreenMetrics.screenWidth, 200, true);
                        }
                        break;
                    default:
                        break;
                }

                update();
                {
                    int key = canvas.getKeyStates();
                    // A key is acted on only from the fourth frame after the last accepted press.
                    // A held key therefore repeats about every 4 frames, roughly 132 ms at 33 ms
                    // per frame.
                    if (++tick > 3) {
                        switch (phase) {
                            case 1: // phase: player command input
                                // Comparisons use ==, so two keys held together match no branch.
                                if (key == GameCanvas.UP_PRESSED) {
                                    switch (focus) {
                                        case 0: 
                                            // The command menu is a cross: 0 in the centre, 4
                                            // above, 3 below, 2 left and 1 right. Pressing toward
                                            // the centre from any arm returns to 0.
                                            switch (menuIndex) {
                                                case 0: 
                                                case 1: 
                                                case 2: 
                                                    menuIndex = 4;
                                                    break;
                                                case 3:   
                                                    menuIndex = 0;
                                                    break;
                                            }
				// Moving off the auto entry clears its selection.
				if(escapeChosen) escapeChosen = false;
				updateLabel();
                                            break;
                                        case 1: 

                                            if (targetType == 5) {
                                                do {
                                                    // The enemy cursor skips enemies that are defeated
                                                    // or invisible. At least one living, visible enemy
                                                    // is needed for this scan to stop.
                                                    if (--targetIndex < 0) targetIndex = enemyCount - 1;
                                                } while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible);
                                            }

                                            else if (targetType == 1 || targetType == 3) {
                                                // The ally cursor does not skip defeated allies.
                                                // Whether the target is valid is checked only on
                                                // confirm, against the target type.
                                                if (--targetIndex < 0) targetIndex = actorCount - 1;
                                            }
					    else if (targetType == 7) {
                                                targetIndex = activeIndex;
                                            }

				updateLabel();

                                     break;
                                        case 2: 
                                            // Up moves back one row by listColumns. When the cursor
                                            // sits on a multiple of skillPageSize, it moves back by
                                            // one instead. Going below 0 wraps to the last skill
                                            // and row.
                                            if (skillCursor > 0  && (skillCursor) % skillPageSize == 0) {
                                                skillCursor--;
                                            } else {
                                                skillCursor -= listColumns;
                                            }
                                            if (skillCursor < 0) {
                                                skillCursor = skillCount - 1;
                                                skillPage = skillPageCount - 1;
                                            }
                                            else skillPage = skillCursor / skillPageSize;
                                            defaultDelay = GameConstants.frameDelays[2];
                                            break;
                                        case 3: 
                                            // Up and down in the item list move by listColumns and
                                            // wrap. Row is cursor / columns, so cursor 7 with 3
                                            // columns is row 2.
                                            itemCursor -= listColumns;
                                            if (itemCursor < 0) {
                                                itemCursor = itemCount - 1;
                                                itemPage = itemPageCount - 1;
                                            }
                                            else itemPage = itemCursor / itemPageSize;
                                            defaultDelay = GameConstants.frameDelays[2];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == GameCanvas.DOWN_PRESSED) { 
                                    switch (focus) {
                                        case 0: 
                                            switch (menuIndex) {
                                                case 0: 
                                                case 1: 
                                                case 2: 
                                                    menuIndex = 3;
                                                    break;
                                                case 4:   
                                                    menuIndex = 0;
                                                    break;
                                            }
				if(escapeChosen) escapeChosen = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (targetType == 5) {
                                                do {
                                                    if (++targetIndex > enemyCount - 1) targetIndex = 0;
                                                } while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible);
                                            }
                                            else if (targetType == 1 || targetType == 3) {
                                                if (++targetIndex > actorCount - 1) targetIndex = 0;
                                            }
					else if (targetType == 7) {
					    targetIndex = activeIndex;
					}

				updateLabel();
                                            break;
                                        case 2: 
                                            // Down moves forward by listColumns, but only by one
                                            // when the next index is a multiple of skillPageSize.
                                            // Going past the end wraps to the first skill.
                                            if (skillCursor > 0  && (skillCursor +1) % skillPageSize == 0) {
                                                skillCursor++;
                                            } else {
                                                skillCursor += listColumns;
                                            }
                                            if (skillCursor > skillCount - 1) {
                                                skillCursor = 0;
                                                skillPage = 0;
                                            }
                                            else skillPage = skillCursor / skillPageSize;
                                            defaultDelay = GameConstants.frameDelays[2];
                                            break;
                                        case 3: 
                                            itemCursor += listColumns;
                                            if (itemCursor > itemCount - 1) {
                                                itemCursor = 0;
                                                itemPage = 0;
                                            }
                                            else itemPage = itemCursor / itemPageSize;
                                            defaultDelay = GameConstants.frameDelays[2];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == GameCanvas.LEFT_PRESSED) { 
                                    switch (focus) {
                                        case 0: 
                                            switch (menuIndex) {
                                                case 0: 
                                                case 3: 
                                                case 4: 
                                                    menuIndex = 2;
                                                    break;
                                                case 1:   
                                                    menuIndex = 0;
                                                    break;
                                            }
				if(escapeChosen) escapeChosen = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (targetType == 5) {
                                                do {
                                                    if (--targetIndex < 0) targetIndex = enemyCount - 1;
                                                } while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible);
                                            } else if (targetType == 1 || targetType == 3) {
                                                if (--targetIndex < 0) targetIndex = actorCount - 1;
                                            }
					else if (targetType == 7) {
					    targetIndex = activeIndex;
					}
				updateLabel();

                                            break;
                                        case 2: 
                                            // Left and right clamp at the ends of the list instead
                                            // of wrapping, and they set no cursor sound.
                                            if (--skillCursor < 0) {
                                                skillCursor = 0;
                                                skillPage = 0;
                                            }
                                            else skillPage = skillCursor / skillPageSize;
                                            break;
                                        case 3: 
                                            if (--itemCursor < 0) {
                                                itemCursor = 0;
                                                itemPage = 0;
                                            }
                                            else itemPage = itemCursor / itemPageSize;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == GameCanvas.RIGHT_PRESSED) { 
                                    switch (focus) {
                                        case 0: 
                                            switch (menuIndex) {
                                                case 0: 
                                                case 3: 
                                                case 4: 
                                                    menuIndex = 1;
                                                    break;
                                                case 2:   
                                                    menuIndex = 0;
                                                    break;
                                            }
				if(escapeChosen) escapeChosen = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (targetType == 5) {
                                                do {
                                                    if (++targetIndex > enemyCount - 1) targetIndex = 0;
                                                } while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible);
                                            } else if (targetType == 1 || targetType == 3) {
                                                if (++targetIndex > actorCount - 1) targetIndex = 0;
                                            }
					else if (targetType == 7) {
					    targetIndex = activeIndex;
					}
				updateLabel();
                                            break;
                                        case 2: 
                                            if (++skillCursor > skillCount - 1) {
                                                skillCursor = skillCount - 1;
                                                skillPage = skillPageCount - 1;
                                            }
                                            else skillPage = skillCursor / skillPageSize;
                                            break;
                                        case 3: 
                                            if (++itemCursor > itemCount - 1) {
                                                itemCursor = itemCount - 1;
                                                itemPage = itemPageCount - 1;
                                            }
                                            else itemPage = itemCursor / itemPageSize;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == GameCanvas.FIRE_PRESSED || key == -6) { 
                                    // Remembers the current focus before confirming, so cancelling
                                    // a target choice returns to the menu or list it came from.
                                    returnFocus = focus;
                                    switch (focus) {
                                        case 0: 
                                            switch (menuIndex) {
                                                case 0: 

                                                    targetIndex = 0;
                                                    // Attack starts on the first living, visible enemy.
                                                    // This scan needs one to exist, or the index runs
                                                    // past the array.
                                                    while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible) {
                                                        targetIndex++;
                                                    }

                                                    targetType = 5;

						focus = 1;
                                                    updateLabel();
                                                    break;
                                                case 1: 
                                                    focus = 2;
                                                    shownList = 2;


                                                    Hero hero = actors[activeIndex].hero;

                                                    skillList.removeAllElements();
                                                    int size = hero.getSkillIds().size();
                                                    for (int m = 0; m < size; m++) {
                                                        // Skill ids are stored as strings. Integer.parseInt
                                                        // throws on a non-numeric one, and the frame loop's
                                                        // catch logs it.
                                                        GameSettings skill = new GameSettings(Integer.parseInt((String)hero.getSkillIds().elementAt(m)));
                                                        skillList.addElement(skill);
                                                    }
                                                    skillCount = skillList.size();

                                                    // Row count is the size divided by columns, rounded
                                                    // up. For example, 7 skills in 3 columns give 7 / 3
                                                    // = 2, plus 1 for the remainder, so 3 rows. An empty
                                                    // list still counts 1 row.
                                                    skillPageCount = skillList.size() > 0? (skillList.size() / skillPageSize) : 1;
                                                    if (skillList.size() % skillPageSize != 0) skillPageCount++;
                                                    skillPage =  0;
                                                    skillCursor =  0;
                                                    if (skillList.size() > 0) updateLabel();
                                                    break;
                                                case 2: 
                                                    focus = 3;
                                                    shownList = 3;
                                                    refreshItemList();
                                                    if (itemList.size() > 0) updateLabel();
                                                    break;
                                                case 3: 
                                                    escapeChosen = true; 
                                                    if (noEscape) {
                                                        try {
                                                            message = GameTexts.cannotEscapeText();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {

				// The escape is rolled once for the whole party, every actor is marked with action
				// 3, and phase 2 starts. When noEscape is set, only a message is shown.
				escaped = Roster.tryEscape(actors, enemies);
				for (int i1 = 0; i1 < actorCount; i1++) {
				    actors[i1].action = 3;
				}
				setPhase((byte)2);
                                                    }

                                                    break;
                                                case 4: 
				// Every actor gets a plain attack on target 0, and phase 2 starts with input
				// locked until cancel is pressed.
				autoBattle = true;
				for (int i1 = 0; i1 < actorCount; i1++) {
				    actors[i1].action = 0;
				    actors[i1].actionId = actors[i1].hero.getAttackId();
				    actors[i1].targetSlot = 0;
				}

                                                    setPhase((byte)2);

                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1: 
                                            Combatant player = actors[activeIndex];
                                            player.action = (byte)menuIndex;
                                            player.targetSlot = targetIndex;
                                            if (player.action == 2) {
                                                // Items with target type 1 need a living ally and
                                                // type 3 need a defeated one. On a mismatch, focus
                                                // stays on target choice and returnFocus is set to 3,
                                                // so cancel returns to the item list.
                                                if (chosenItem.targetType == 1) {
                                                    if (isDefeated(actors[targetIndex])) {
                                                        message = GameTexts.invalidTargetText();
                                                        returnFocus = 3;

                                                        break;
                                                    }
                                                } else if (chosenItem.targetType == 3) {
                                                    if (!isDefeated(actors[targetIndex])) {
                                                        message = GameTexts.invalidTargetText();
                                                        returnFocus = 3;

                                                        break;
                                                    }
                                                } 
                                            } else if (player.action == 1) {


                                                // The same target rules apply to skills. Here
                                                // returnFocus is set to 2, so cancel returns to the
                                                // skill list.
                                                if (chosenSkill.targetType == 1) {
                                                    if (isDefeated(actors[targetIndex])) {
                                                        message = GameTexts.invalidTargetText();
                                                        returnFocus = 2;

                                                        break;
                                                    }
                                                } else if (chosenSkill.targetType == 3) {
                                                    if (!isDefeated(actors[targetIndex])) {
                                                        message = GameTexts.invalidTargetText();
                                                        returnFocus = 2;

                                                        break;
                                                    }
                                                } else if (chosenSkill.targetType == 7) {
                                                    targetIndex = activeIndex;
						    player.targetSlot = targetIndex;
						    if (isDefeated(actors[targetIndex])) {
							message = GameTexts.invalidTargetText();
							returnFocus = 2;

							break;
						    }
                                                }

                                            }


                                            if (player.action == 2) {
				// The item leaves the inventory as soon as the target is confirmed. Stepping back
				// to this actor from the command menu adds it back, so the count stays balanced.
				bag.removeItem(chosenItem.id, 1);
                                                player.actionId = chosenItem.id;
                                                chosenItem = null;
                                            } else if (player.action == 0) {
                                                player.actionId = player.hero.getAttackId();
                                            } else if (player.action == 1) {
                                                player.actionId = chosenSkill.id;
                                                chosenSkill = null;
                                            }

                                            focus = 0;
                                            // Moves on to the next actor that is available and not
                                            // defeated. After the last actor, phase 2 starts. This
                                            // break leaves only the do-while, so the reset lines
                                            // below still run.
                                            do {
                                                if (activeIndex != actorCount - 1) {
                                                    activeIndex++;
                                                    menuOpenStep = 0;
                                                    } else {
                                                        setPhase((byte)2);

                                                        break;
                                                    }
                                                } while (!isAvailable(actors[activeIndex]) || isDefeated(actors[activeIndex]));
                                            menuIndex = 0;
                                            updateLabel();

                                            shownList = focus;
                                            break;
                                        case 2: 
                                            if (skillList.size() > 0) {
                                                // The skill list is read in reverse: cursor 0 picks
                                                // the last skill. With 5 skills, skillCursor 0 selects
                                                // element 4 and skillCursor 4 selects element 0.
                                                chosenSkill = (GameSettings)skillList.elementAt(skillList.size() - 1 - (skillCursor));
                                                targetType = chosenSkill.targetType;
                                                // When MP is below the skill's cost, confirm does
                                                // nothing and focus stays on the skill list.
                                                if (actors[activeIndex].hero.getMp() >= chosenSkill.mpCost) {
                                                    targetIndex = 0;
                                                    if (targetType == 5) {
                                                        while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible) {
                                                            targetIndex++;
                                                        }
                                                    }
                                                    focus = 1;
                                                    updateLabel();

                                                    shownList = 0;
					}
                                            }
                                            break;
                                        case 3: 
                                            if (itemList.size() > 0) {
                                                ItemDef item = (ItemDef)itemList.elementAt(itemCursor);
                                                boolean usable = true;
                                                // The item can be used only when the active hero's
                                                // id is absent from excludedHeroIds. A null list
                                                // allows every hero.
                                                if (item.excludedHeroIds != null) {
				    for (int m = 0; m < item.excludedHeroIds.length; m++) {
                                                        if (item.excludedHeroIds[m] == actors[activeIndex].hero.id) {
                                                            usable = false;
                                                            break;
					}
                                                }

                                                } 
                                                if (usable) {
                                                    chosenItem = (ItemDef)itemList.elementAt(itemCursor);
                                                    targetType = chosenItem.targetType;
                                                    targetIndex = 0;
                                                    if (targetType == 5) {
                                                        while (isDefeated(enemies[targetIndex]) || !enemies[targetIndex].sprite.visible) {
                                                            targetIndex++;
                                                        }
                                                    }
                                                    focus = 1;
                                                    updateLabel();

                                                    shownList = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == -7 || key == GameCanvas.GAME_C_PRESSED) {
                                    switch (focus) {
                                        case 0: 
                                            // Cancel on the command menu walks back to the nearest
                                            // earlier actor that is available and alive. When none
                                            // exists, activeIndex is kept.
                                            if (activeIndex > 0) {

                                                int m = activeIndex;
                                                do {
                                                    m--;
                                                    if (m >= 0) {
                                                        if (isAvailable(actors[m]) && !isDefeated(actors[m])) {
                                                            activeIndex = m;
                                                            menuIndex = 0;

                                                            menuOpenStep = 0;
                                                            if (actors[activeIndex].action == 2 ) {
                                                                // Returns the item taken when this actor's item
                                                                // command was confirmed. Without this, backing up
                                                                // and choosing again would spend the item twice.
                                                                bag.add(RPGMIDlet.instance.database.getItem(actors[activeIndex].actionId).id, 1);
                                                            }
                                                            break;
                                                        }
                                                    } else {
					break;
                                                    }
                                                } while (true);

                                            }
				updateLabel();
                                            break;
                                        case 1: 
			// Leaves target choice for the focus stored in returnFocus. After an invalid target,
			// that is the skill or item list.
			focus = returnFocus;
				shownList = focus;
			updateLabel ();

                                            break;
                                        case 2: 
                                        case 3: 
        
                                            focus = 0;
                                            shownList = focus;
			updateLabel ();

                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2: 
                                // In phase 2, the only input handled is cancel, which releases the
                                // lock set by menu entry 4.
                                if ((key == -7 || key == GameCanvas.GAME_C_PRESSED) && autoBattle) {
                                    autoBattle = false;
                                } 
                                break;
                            case 3: 
                                if (key != 0) {

                                    // Each key press advances one entry of resultLines. Passing
                                    // the last entry ends the battle screen.
                                    if (++resultLine >  resultLines.size() - 1) {
                                        finish();
                                        System.gc();
                                    }
                                    // The level-up jingle plays once, when the result cursor
                                    // reaches levelUpTrigger.
                                    if (resultLine == levelUpTrigger) {
				playMusic("/sound/system/", "battle_lvup.mid", 1);
                                    }
                                } 

                                break;
                            default:
                                break;
                        }
                        // The repeat delay restarts only after a key state was actually handled.
                        // An idle frame does not reset it.
                        if (key != 0) {
                            tick = 0;
                        }
                    }
                }

                canvas.flushGraphics();
                // About 30 frames per second.
                Thread.sleep(33L);
            } catch (Exception e) {
                System.err.println("run err!");
                e.printStackTrace();
            }
        }
        // Restores the full-screen clip after the battle clip set before the loop.
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }
	
	/**
	 * Fills or sorts the first turnCount rows of turnOrder. Each row holds the side (0 actor, 1
	 * enemy), the index in that side's array, and the power.
	 */
	private void rankUnits(byte mode)
	{
		switch (mode)
		{
		case 0:	// From high to low.
		{
			// Bubble sort by power, highest first; equal powers keep their order.
			for (int i = 0; i < turnCount - 1; i++)
			{
				for (int j = 0; j < turnCount - 1 - i; j++)
				{
					if (turnOrder[j][2] < turnOrder[j + 1][2])
					{
						int[] tempArray = turnOrder[j];
						turnOrder[j] = turnOrder[j + 1];
						turnOrder[j + 1] = tempArray;
					}
				}
			}
			break;
		}
		case 1:	// Put every unit into a random free slot.
		{
			for (int i = 0; i < turnCount; i ++)
			{
				turnOrder[i][2] = 0;
			}
				
			for (int i = 0; i < turnCount; i ++)
			{
				// The shift leaves a non-negative 16-bit value, so the modulo never goes negative.
				// Rows whose column 2 is non-zero are taken and the search probes onward with
				// wrap-around. This needs turnCount to be at most turnOrder.length and equal to
				// actorCount plus enemyCount.
				int dest = (random.nextInt() >>> 16) % turnCount;
				while (turnOrder[dest][2] != 0)
				{
					dest = (dest + 1) % turnCount;
				}
				if (i < actorCount)
				{
					turnOrder[dest][0] = 0;
					turnOrder[dest][1] = i;
					turnOrder[dest][2] = actors[i].getPower();
				}
				else
				{
					turnOrder[dest][0] = 1;
					turnOrder[dest][1] = i - actorCount;
					turnOrder[dest][2] = enemies[i - actorCount].getPower();
				}
			}
			break;
		}
		case 2:	// Actors first, then enemies, power varied by up to 20% either way.
		{
			for (int i = 0; i < turnCount; i++)
			{
				if (i < actorCount)
				{
					turnOrder[i][0] = 0;
					turnOrder[i][1] = i;
					turnOrder[i][2] = actors[i].getPower();
					// The offset is -20..20 percent, truncated toward zero. For example, power 150
					// with offset -20 gives 150 + 150 * -20 / 100 = 120.
					turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
				else
				{
					turnOrder[i][0] = 1;
					turnOrder[i][1] = i - actorCount;
					turnOrder[i][2] = enemies[i - actorCount].getPower();
					turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
			}
			break;
		}
		case 3:	// Enemies first, then actors, power varied by up to 20% either way.
		{
			for (int i = 0; i < turnCount; i++)
			{
				if (i < enemyCount)
				{
					turnOrder[i][0] = 1;
					turnOrder[i][1] = i;
					turnOrder[i][2] = enemies[i].getPower();
					turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
				else
				{
					turnOrder[i][0] = 0;
					turnOrder[i][1] = i - enemyCount;
					turnOrder[i][2] = actors[i - enemyCount].getPower();
					turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	void playMusic(String dir, String name, int count)
	{
		// When sound is off, any player still running is left as it is.
		if (Settings.soundEnabled)
		{
			// Releases the previous player before a new one replaces bgmPlayer.
			closeMusic();
		}
		else
		{
			return;
		}
		InputStream in = null;
		try
		{
			in = openResource(getClass(), dir + name);
			if (in != null)
			{
				bgmPlayer = Manager.createPlayer(in, "audio/midi");
				bgmPlayer.prefetch();
				// Must follow prefetch, since a started player rejects loop count changes.
				bgmPlayer.setLoopCount(count);
				VolumeControl volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
				volumeControl.setLevel(Settings.getVolume());
				bgmPlayer.start();
			}
		}
		catch (Exception e)
		{
			System.err.println("load background music err " + name);
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed also when the player could not be made or started.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	public static Sprite loadSprite(Sprite sp, String directory, String filename, int w, int h) {
		if (sp != null) {
			return sp;
		}

		// directory is joined to the file name with no separator, so it has to end with one
		// itself.
		StringBuffer sb = new StringBuffer();
		sb.append("/images/");
		sb.append(directory);
		sb.append(filename);
		try {
			// A width or height below 1 loads the whole image as a single frame.
			if (w >= 1 && h >= 1) {
				sp = new Sprite(Image.createImage(sb.toString()), w, h);
			} else {
				sp = new Sprite(Image.createImage(sb.toString()));
			}
		} catch (Exception e) {
			System.out.println("\u8f09\u5165\u5716\u7247 " + filename + "\u932f\u8aa4\uff01");
			e.printStackTrace();
		}

		// Returns null when loading fails.
		return sp;
	}
	
	private static void drawBar(Graphics g, Sprite bar, int current, int max, int x, int y, int len, boolean horizontal) {
		// Scaled by 10000 to keep precision in integer math. For example, len 50, current 30 and
		// max 120 give 2500, then 12. max must be non-zero, and current above about 214748
		// overflows.
		int barLen = len * (current * 10000 / max) / 10000;
		if (current == 0)
			return;
		if (horizontal) {
			// Paints one pixel step at a time, so barLen is also the number of paints. A bar of
			// length 1 shows only frame 0.
			for (int i = x; i < barLen + x; i++) {
				// End frames at both ends, middle frame in between.
				if(i == x)
				{
					bar.setFrame(0);
				}
				else if(i == barLen + x - 1)
				{
					bar.setFrame(2);
				}
				else
				{
					bar.setFrame(1);
				}
				bar.setPosition(i, y);
				bar.paint(g);
			}
		} else {
			// The vertical bar grows upward and ends just above y.
			for (int i = y - barLen; i < y; i++) {
				if(i == y - barLen)
				{
					bar.setFrame(0);
				}
				else if(i == y - 1)
				{
					bar.setFrame(2);
				}
				else
				{
					bar.setFrame(1);
				}
				bar.setPosition(x, i);
				bar.paint(g);
			}
		}
	}

	private static int[] newFilledArray(int width, int height, int value) {
		int[] array = new int[width * height];
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	/**
	 * The array has one entry for digitCount 0 and 1, and digitCount entries for 2 to 4. Other
	 * digitCount values, or framenum outside 1..14, return null.
	 */
	private static int[] getFrameIndices(int digitCount, int framenum) {
		switch (digitCount) {
		case 0:
		case 1:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 7:
			case 11:
			case 12:
			case 13:
			case 14:
				return new int[]{0};
			case 4:
			case 6:
			case 8:
			case 10:
				return new int[]{1};
			case 9:
				return new int[]{2};
			}
			break;
		case 2:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 13:
			case 14:
				return new int[]{0, 0};
			case 5:
			case 7:
				return new int[]{1, 0};
			case 6:
			case 12:
				return new int[]{0, 1};
			case 8:
				return new int[]{2, 1};
			case 9:
				return new int[]{3, 2};
			case 10:
				return new int[]{2, 3};
			case 11:
				return new int[]{1, 2};
			}
			break;
		case 3:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
				return new int[]{0, 0, 0};
			case 5:
				return new int[]{1, 0, 0};
			case 6:
			case 8:
				return new int[]{0, 1, 0};
			case 7:
			case 9:
				return new int[]{1, 0, 1};
			case 10:
				return new int[]{2, 1, 0};
			case 11:
				return new int[]{3, 2, 1};
			case 12:
				return new int[]{2, 3, 2};
			case 13:
				return new int[]{1, 2, 3};
			case 14:
				return new int[]{0, 1, 2};
			}
			break;
		case 4:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
				return new int[]{0, 0, 0, 0};
			case 5:
				return new int[]{1, 0, 0, 0};
			case 6:
				return new int[]{0, 1, 0, 0};
			case 7:
			case 9:
				return new int[]{1, 0, 1, 0};
			case 8:
				return new int[]{0, 1, 0, 1};
			case 10:
				return new int[]{2, 1, 0, 1};
			case 11:
				return new int[]{3, 2, 1, 0};
			case 12:
				return new int[]{2, 3, 2, 1};
			case 13:
				return new int[]{1, 2, 3, 2};
			case 14:
				return new int[]{0, 1, 2, 3};
			}
			break;

		}
		return null;
	}

	private static void drawNumber(Graphics g, Sprite font, int num, int offsetX, int offsetY, int gap, int anchor,
			boolean vertical) {
		int x = offsetX, y = offsetY;
		int counter = 0;
		// Count digits total:
		int rest = num;
		// A do-while so that 0 still counts as one digit and is drawn.
		do {
			counter++;

			rest /= 10;
		} while (rest != 0);
		// Translate x and y position by anchor:
		switch (anchor) {
		case Graphics.TOP | Graphics.LEFT:
			x = offsetX;
			y = offsetY;
			break;
		case Graphics.TOP | Graphics.HCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY;
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY;
			}
			break;
		case Graphics.TOP | Graphics.RIGHT:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY;
			} else {
				x = offsetX - font.getWidth();
				y = offsetY;
			}
			break;
		case Graphics.HCENTER | Graphics.VCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY - font.getHeight() / 2;
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;
		case Graphics.LEFT | Graphics.VCENTER:
			if (vertical) {
				y = offsetY - font.getHeight() / 2;
				x = offsetX;
			} else {
				x = offsetX;
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;
		case Graphics.BOTTOM | Graphics.RIGHT:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY - font.getHeight();
			} else {
				x = offsetX - font.getWidth();
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;
		case Graphics.RIGHT | Graphics.VCENTER:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY - font.getHeight() / 2;
			} else {
				x = offsetX - font.getWidth();
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;

		case Graphics.BOTTOM | Graphics.HCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY - font.getHeight();
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;

		case Graphics.BOTTOM | Graphics.LEFT:
			if (vertical) {
				x = offsetX;
				y = offsetY - font.getHeight();
			} else {
				x = offsetX;
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;
		}
		// Draw one by one:
		for (int n = 0; n < counter; n++) {
			int digit = 0;
			// Find one digit - unit, decade, hundreds.
			switch (counter - n) {
			case 1:
				// Units.
				digit = num % 10;
				break;
			case 2:
				// Decade.
				digit = num / 10;
				digit %= 10;
				break;
			case 3:
				digit = num / 100;
				break;
			}
			font.setFrame(digit);
			// When vertical is true, the digits advance along x.
			if (vertical) {
				font.setPosition(x + (font.getWidth() + gap) * n, y);
			} else {
				font.setPosition(x, y + (font.getHeight() + gap) * n);
			}
			font.paint(g);
		}
	}

	final void finish() {
		for (int i = 0; i < actorCount; i++) {
			if (isDefeated(actors[i])) {
				actors[i].sprite.setAction(1);
			}
		}
		// Defeated actors are switched to action 1 before the music stops.
		closeMusic();
		finished = true;
	}

	private void closeMusic() {
		// Close runs even when stop fails, and null lets playMusic build a new player.
		if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED) {
			try {
				bgmPlayer.stop();
			} catch (MediaException ex) {
				System.err.println("music of background is field in closeMusic()!");
				ex.printStackTrace();
			}
			bgmPlayer.close();
			bgmPlayer = null;
			return;
		}
	}
	
	private static int pickTarget(Combatant[] units)
	{
		int index = 0;
		// rand is 1..100, so the branches get 39, 30 and 31 chances in 100. units must be
		// non-empty.
		int rand = (random.nextInt() >>> 16) % 100 + 1;
		if (rand < 40)	// Pick one at random.
		{
			index = rand % units.length;
		}
		else if (rand >= 40 && rand < 70)	// Pick the highest priority among units not in state 2.
		{
			for (int i = 0; i < units.length; i++)
			{
				if (units[i].getState() != 2)
				{
					// Index 0 is the starting candidate and is kept when no other unit beats it,
					// whatever its state.
					if (units[i].sprite.getPriority() > units[index].sprite.getPriority())
					{
						index = i;
					}
				}
			}
		}
		else	// Pick the lowest priority among units not in state 2.
		{
			for (int i = 0; i < units.length; i++)
			{
				if (units[i].getState() != 2)
				{
					if (units[i].sprite.getPriority() < units[index].sprite.getPriority())
					{
						index = i;
					}
				}
			}
		}
		return index;
	}

    public static Hero loadHero(int num) {
        DataInputStream dis = null;
        Hero hero = null;

        String path = "/text/" + num;
        InputStream is = openResource(instance.getClass(), path);

        // Null means the resource is absent or openResource is still locked.
        if (is == null) return null;

        dis = new DataInputStream(is);

        hero = new Hero();
        hero.id = num;

        try {
            hero.type = dis.readInt();
            hero.spriteId = dis.readInt();

            hero.name = dis.readUTF();
            hero.setLevel(dis.readInt());
            hero.setExp(dis.readInt());
            hero.setHp(dis.readInt());
            hero.setMaxHp(dis.readInt());
            hero.setMp(dis.readInt());
            hero.setMaxMp(dis.readInt());
            hero.setAttack(dis.readInt());
            hero.setDefense(dis.readInt());
            hero.setMagic(dis.readInt());
            hero.setSpirit(dis.readInt());
            hero.setAgility(dis.readInt());
            hero.setLuck(dis.readInt());
            hero.setHitRate(dis.readInt());
            hero.setEvasion(dis.readInt());
            hero.setCritical(dis.readInt());
            hero.setGold(dis.readInt());
            hero.setFleeChance(dis.readInt());

            int skillCounter = 0;
            // Three id/level pairs are always read to keep the stream aligned. An id of -1 is
            // skipped, and the first kept id becomes the default skill.
            for (int i = 0; i < 3; i++) {
                int skillId = dis.readInt();
                int skillLevel = dis.readInt();
                if (skillId != -1) {
                    hero.getSkillIds().addElement(String.valueOf(skillId));
                    hero.getSkillLevels().addElement(new Integer(skillLevel));
                    if (skillCounter == 0)
                        hero.setAttackId(skillId);
                    skillCounter++;
                }
            }
            // Existing slot arrays are reused and must hold Hero.dropSlotCount entries.
            if (hero.dropItems == null)
                hero.dropItems = new int[Hero.dropSlotCount];
            if (hero.dropChances == null)
                hero.dropChances = new int[Hero.dropSlotCount];
            if (hero.dropFlags == null)
                hero.dropFlags = new int[Hero.dropSlotCount];
            for (int i = 0; i < Hero.dropSlotCount; i++) {
                hero.dropItems[i] = dis.readInt();
                hero.dropChances[i] = dis.readInt();
                hero.dropFlags[i] = dis.readInt();
            }
            // The count is a signed byte, so at most 127 values. Zero or negative leaves
            // immunities null.
            byte arrayLen = dis.readByte();
            if (arrayLen > 0) {
                hero.immunities = new int[arrayLen];
                for (int i = 0; i < hero.immunities.length; i++)
                    hero.immunities[i] = dis.readInt();
            }
        } catch (IOException e) {
            // A read error still returns the partly filled Hero.
            System.err.println("dis read int err!!");
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hero;
    }

    // RC4 key schedule
    private void initRc4(byte[] key) {

        for (int i = 0; i < 256; i++) {
            buffer[i] = (byte) i;
        }

        int k = 0;
        for (int j = 0; j < 256; j++) {
            // The key must be non-empty, or the modulo divides by zero. Here it is always a
            // 20-byte digest.
            k = 0xff & (k + buffer[j] + key[j % key.length]);
            byte tmp = buffer[j];
            buffer[j] = buffer[k];
            buffer[k] = tmp;

        }

        bufferPos = 0;
        bufferLen = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int i = 147;
        try {
            for (int j = bytes.length; j > 0; ) {
                // Multiplication binds before XOR. Bytes are taken from the end and sign-extended.
                i = i * 147 ^ bytes[--j];
            }

            return i;
        } catch (Exception e) {
            return i;
        }
    }

    public static long currentTime() {
        // activeSlots is raised only by unlock after the frame loop. Until then, time reads 0,
        // resources are null, and no displayable is returned.
        if (activeSlots >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    public static InputStream openResource(Class c, String s) {
        if (activeSlots >= 1) {
            if (c != null) {
                return c.getResourceAsStream(s);
            } else {
                // A leading slash is added so the name resolves from the root rather than relative
                // to String's package.
                if (!s.startsWith("/"))
                    s = "/" + s;
                return "".getClass().getResourceAsStream(s);
            }
        } else {
            return null;
        }
    }

    // Each char is decremented and XORed with its position
    private String decodeString(String s) {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = '\0';
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] - 1 ^ key++);
        }

        return new String(chars);
    }

    // RC4 keystream applied to length bytes of input
    private void crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // The keystream position is carried in bufferPos/bufferLen, so consecutive calls continue
        // one stream. The same call both encrypts and decrypts.
        int x = bufferPos;
        int y = bufferLen;
        for (int n = 0; n < length; n++) {
            x = 0xff & (x + 1);
            y = 0xff & (y + buffer[x]);
            byte tmp = buffer[x];
            buffer[x] = buffer[y];
            buffer[y] = tmp;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ buffer[0xff & (buffer[x] + buffer[y])]);

        }

        bufferPos = x;
        bufferLen = y;
    }

    // SHA-1 initial state
    private final void initDigest() {
        digestA = 0x67452301;
        digestB = 0xefcdab89;
        digestC = 0x98badcfe;
        digestD = 0x10325476;
        digestE = 0;
        byteCount = 0L;
        bufferPos2 = 0;
        digestE = 0xc3d2e1f0;
        buffer2 = new byte[64];
        pageIndexTable = new int[80];
    }

    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int[] words = pageIndexTable;
        int j = 0;
        int k = offset;
        do {
            if (j >= 16) {
                break;
            }
            words[j] = block[k] << 24 | (block[k + 1] & 0xff)
                    << 16 | (block[k + 2] & 0xff)
                    << 8 | block[k + 3] & 0xff;
            j++;
            k += 4;
        } while (true);
        for (int l = 16; l < 80; l++) {
            int t = words[l - 3] ^
                    words[l - 8] ^
                    words[l - 14] ^
                    words[l - 16];
            words[l] = t << 1 | t >>> 31;
        }

        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        for (int n = 0; n < 20; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b & c | ~b & d) +
                    e + words[n] +
                    0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 20; n < 40; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b ^ c ^ d) +
                    e + words[n] +
                    0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 40; n < 60; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b & c | b & d | c & d) +
                    e + words[n] -
                    0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (int n = 60; n < 80; n++) {
            int temp = (a << 5 | a >>> 27) +
                    (b ^ c ^ d) +
                    e + words[n] -
                    0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        byteCount += 512L;
    }

    /**
     * byteCount already counts bits (512 per block), so only the buffered bytes are converted: pos
     * << 3. The 0x80 marker goes in before the zero fill. If it lands past byte 56, there is no
     * room for the 8-byte length, so an extra block is processed. Example: pos 60 puts the marker
     * at 60, zeroes 61..63, processes that block, then a fresh zero block carries the length.
     */
    private final void finishDigest(byte[] out, int offset) {
        byte[] block = buffer2;
        if (block != null) {
            int pos = bufferPos2;
            long bitCount = byteCount + (pos << 3);
            block[pos++] = Byte.MIN_VALUE;
            if (pos > 56) {
                for (; pos < 64; block[pos++] = 0) ;
                processBlock(block, 0);
                pos = 0;
            }
            for (; pos < 56; block[pos++] = 0) ;
            writeInt(block, 56, (int) (bitCount >> 32));
            writeInt(block, 60, (int) bitCount);
            processBlock(block, 0);
            // Nulling the buffers makes later finishDigest calls return the same words without
            // padding again. Calling update after this fails until initDigest runs.
            buffer2 = null;
            pageIndexTable = null;
        }
        writeInt(out, offset, digestA);
        writeInt(out, offset + 4, digestB);
        writeInt(out, offset + 8, digestC);
        writeInt(out, offset + 12, digestD);
        writeInt(out, offset + 16, digestE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void update(byte[] input, int offset, int length) {
        if (bufferPos2 > 0) {
            int fill = 64 - bufferPos2;
            if (length >= fill) {
                System.arraycopy(input, offset, buffer2, bufferPos2, fill);
                processBlock(buffer2, 0);
                bufferPos2 = 0;
                offset += fill;
                length -= fill;
            }
        }
        for (; length >= 64; offset += 64) {
            processBlock(input, offset);
            length -= 64;
        }

        System.arraycopy(input, offset, buffer2, bufferPos2, length);
        bufferPos2 += length;
    }

    public static Displayable currentDisplayable() {
        return(Display.getDisplay(midlet).getCurrent() == null) ? null : ((activeSlots < 1) ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void unlock() {
        this.activeSlots++;
    }

    private static int readInt(byte[] in, int offset) {
        return (in[offset] & 0xff) << 24 |
                (in[offset + 1] & 0xff) << 16 |
                (in[offset + 2] & 0xff) << 8 |
                in[offset + 3] & 0xff;
    }

    // Decrypts a version-tagged RC4 payload and verifies its SHA-1 checksum
    private byte[] decrypt(byte[] key, byte[] input) {
        int length = input.length;
        // Layout: byte 0 must equal alpha, bytes 1-7 are mixed with the key to form the RC4 key,
        // and the rest is ciphertext. The plaintext holds a size int, a 0xffffffff marker, the
        // payload, and a trailing 20-byte SHA-1 over the 8 header bytes plus everything before it.
        // 36 is the minimum: 8 header + 8 size/marker + 20 hash. Example: 136 input bytes give 128
        // plain bytes, the hash at plain[108..127], and 100 payload bytes.
        if (length >= 36 && input[0] == alpha) {
            initDigest();
            update(input, 1, 7);
            update(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            crypt(input, 8, plain, 0, length - 8);

            // initDigest must run again here, because finishDigest drops the block buffer and a
            // second digest would only repeat the first result.
            initDigest();
            update(input, 0, 8);
            update(plain, 0, length - 28);
            byte[] hash = digest();

            for (int k = 0; k < 20; k++) {

                if (hash[k] != plain[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }

            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            // The result is sized by the stored size, not the payload length. A smaller size makes
            // the arraycopy throw; a larger one leaves zeros at the end.
            byte[] result = new byte[size];
            if (marker == 0xffffffff) {
                System.arraycopy(plain, 8, result, 0, length - 36);
            } else {
                throw new IllegalArgumentException();
            }

            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("1833c5hd").getBytes(), 0, key, 0, 8);

            System.arraycopy(decodeString("c:788337").getBytes(), 0, key, 8, 8);

            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void initResources() {
        try {
            data = loadData();
            int i = 0;
            // The first four bytes per label are read as a big-endian int and stored as its
            // decimal text. The image starts at byte 80, so labels may take at most 20 entries.
            for (int index = 0; index < labels.length; index++) {
                labels[index] = "" + (
                        ((data[i] & 0xff) << 24) |
                        ((data[i + 1] & 0xff) << 16) |
                        ((data[i + 2] & 0xff) << 8) |
                        (data[i + 3] & 0xff));
                i += 4;
            }
            // Any failure, including a null payload from loadData, ends the MIDlet.
            image = Image.createImage(data, 80, data.length - 80);

            data = null;
            if (image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String s, int x, int y) {

        g.setColor(0);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void launchGame() throws Exception {
        RPGMIDlet rpgMIDlet = ((RPGMIDlet) midlet);
        // initGame must finish before startGame.
        rpgMIDlet.initGame();

        rpgMIDlet.startGame();
    }

    private void tick() {}

    public BattleCanvas(MIDlet midlet, int soundUrl, int sound1Url, int sound0Url,int tempId, int world )
    {
        this.cursor = 64;
        this.maxTime = 2048L;
        // Restarting the frame count here means checks that depend on baseSeed only pass after a
        // new run.
        this.baseSeed = 0L;
        this.midlet = midlet;

        initResources();
        setFullScreenMode(true);

        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void run() {
        // Each shown frame adds cursor (64) to baseSeed whether or not it slept, so the loop ends
        // after 32 shown frames with baseSeed at 2048. Frames are not counted while the canvas is
        // hidden.
        while (baseSeed < maxTime) {
            if (isShown()) {
                long firstTick = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int processTime = (int) (System.currentTimeMillis() - firstTick);
                if (processTime < cursor) {
                    try {
                        Thread.sleep(cursor - processTime);
                    } catch (Exception e) {}
                    baseSeed += cursor;
                } else {
                    baseSeed += cursor;
                }
            }

        }
        unlock();
        try {
            launchGame();
        } catch (Exception e) {}
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (activeSlots >= 1) {
            return;
        }
        // Labels are decoded one per painted frame. The 32 frames before unlock cover all 20, so
        // each is decoded exactly once before painting stops.
        if (decodeCount < 20) {
            labels[decodeCount] = decodeString(labels[decodeCount]);

            decodeCount += 1;
        }

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);

        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Integrity checks against the decoded labels
    public static boolean checkPart7() {
        return(checkValue7 != (hashString(labels[7]) - baseSeed));
    }

    public static boolean checkPart14() {
        return(checkValue14 != (hashString(labels[14]) - baseSeed));
    }

    public static boolean checkPart1() {
        return(checkValue1 != (hashString(labels[1]) - baseSeed));
    }

}
