package unnamed;

import current.Effect;
import current.EffectPlayer;
import current.GameSettings;
import current.Hero;
import current.ItemDef;
import current.RPGMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Battle screen that runs the turn phases, enemy action choice, rewards and the item list. Each
 * constructor stores itself in the static instance, so the most recently built battle is the one
 * reachable from elsewhere.
 */
public final class BattleCanvas extends Canvas implements GameConstants, Runnable {
    public static BattleCanvas instance;
    private boolean running;

    private int[] candidateIds;
    private int[] layout;
    private int[] buffer3;
    private int tick;
    byte phase;
    private byte focus;
    byte level;
    private Vector enemies;
    private Vector allies;
    private byte subStep;
    int actorCount;
    int enemyCount;
    private int selectedIndex;
    private Roster battle;
    Combatant[] actors;
    Combatant[] enemies2;
    EffectPlayer effectPlayer;
    private Sprite cursorSprite;
    private Sprite doorSprite;
    private Sprite frameSprite;
    private Sprite cursorSprite2;
    private Sprite arrowSprite;
    private Sprite arrowSprite2;
    private Sprite bannerSprite;
    private Sprite cloudSprite;
    private Sprite backdropSprite;
    private int cameraY;
    int activeIndex;
    String message;
    private boolean autoBattle;
    public boolean battleOver;
    private boolean inputLocked;
    private long startTime;
    private byte battleResult;
    private int bufferWidth;
    private int bufferHeight;
    private int dragX;
    private int dragY;
    private int fireCooldown;
    private int ammo;
    private int listRows;
    private int rowCount;
    private int columnCount;
    int currentTurn;
    private int deathCount;
    private Vector levelUpList;
    private int animDelay;
    public boolean animating;
    GameCanvas canvas;
    Graphics graphics;
    private int fillHeight;
    private int fontGap;
    private int[] buffer4;
    public int levelUpTrigger;
    private int animFrame;
    private int columnStep;
    public int difficultyLevel;
    private int charWidth;
    private int[] palette;
    private int energy;
    private int maxEnergy;
    private int actionIndex;
    private int defaultDelay;
    private int digestE;

    public BattleCanvas(GameCanvas canvas, Graphics graphics, int[] candidateIds) {
        this.tick = 0;
        this.bufferWidth = 73;
        this.bufferHeight = 16;
        this.animating = true;
        this.fillHeight = 0;
        this.levelUpTrigger = 0;
        this.animFrame = 0;
        this.defaultDelay = GameConstants.SPEEDS[2];
        this.canvas = canvas;
        this.graphics = graphics;
        // Drawing is clipped to a band 200 pixels tall that starts at ScreenMetrics.top and spans
        // the full screen width.
        this.graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.width, 200);
        this.candidateIds = candidateIds;
        instance = this;
        // The unsigned shift keeps the value in 0..65535, so the modulo always gives a valid
        // non-negative index. An empty candidateIds array would divide by zero here.
        this.selectedIndex = candidateIds[(GameConstants.RANDOM.nextInt() >>> 16) % candidateIds.length];
        initLayout();
    }

    public BattleCanvas(GameCanvas canvas, Graphics graphics, int[] candidateIds, int[] weights, int[] requiredFlags) {
        this.tick = 0;
        this.bufferWidth = 73;
        this.bufferHeight = 16;
        this.animating = true;
        this.fillHeight = 0;
        this.levelUpTrigger = 0;
        this.animFrame = 0;
        this.defaultDelay = GameConstants.SPEEDS[2];
        this.canvas = canvas;
        this.graphics = graphics;
        this.graphics.setClip(0, ScreenMetrics.top, ScreenMetrics.width, 200);
        this.candidateIds = candidateIds;
        this.layout = weights;
        this.buffer3 = requiredFlags;
        instance = this;
        // This needs layout and buffer3 set on the lines above, because pickEnemyGroup reads them.
        this.selectedIndex = pickEnemyGroup();
        initLayout();
    }

    private void initLayout() {
        this.fontGap = 2;
        this.charWidth = this.graphics.getFont().stringWidth(UiText.widthSample());
        this.graphics.getFont().getHeight();
        this.difficultyLevel = 0;
        // This is how many widthSample() widths fit in the screen less a 10 pixel margin. For
        // example, width 176 with a sample width of 12 gives 13.
        this.difficultyLevel = (ScreenMetrics.width - 10) / this.charWidth;
        this.columnStep = 1;
        this.fireCooldown = 3;
        this.columnCount = 3;
    }

    // Weighted pick among the candidates whose required flag (-1 = none) is set.
    private int pickEnemyGroup() {
        int totalWeight = 0;
        // A single candidate is returned without reading the weight or flag arrays.
        if (this.candidateIds.length == 1) {
            return this.candidateIds[0];
        }
        for (int i = 0; i < this.layout.length; i++) {
            if (this.buffer3[i] == -1 || GameProgress.instance.progress.flags[this.buffer3[i]]) {
                totalWeight += this.layout[i];
            }
        }
        // If no candidate is eligible, the first one is used, which also avoids a modulo by zero
        // below.
        if (totalWeight == 0) {
            return this.candidateIds[0];
        }
        int roll = (GameConstants.RANDOM.nextInt() >>> 16) % totalWeight;
        int lower = 0;
        int upper = 0;
        for (int i = 0; i < this.layout.length; i++) {
            if (this.buffer3[i] == -1 || GameProgress.instance.progress.flags[this.buffer3[i]]) {
                upper += this.layout[i];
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
                this.battleResult = 0;
                rankUnits((byte)2);
                rankUnits((byte)0);
                this.subStep = 0;
                return;
            case 1:
                this.cameraY = 0;
                this.focus = 0;
                for (int i = 0; i < this.actorCount; i++) {
                    this.actors[i].setEnabled(!Effect.hasStatus(this.actors[i].status, 1));
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies2[i].setEnabled(!Effect.hasStatus(this.enemies2[i].status, 1));
                }
                this.activeIndex = 0;
                this.actionIndex = 0;
                // This skips to the first actor that is available and not defeated. If even the
                // last actor is skipped, the round starts at once through phase 2. It assumes at
                // least one actor, since actors[0] is read first.
                while (!isAvailable(this.actors[this.activeIndex]) || isDefeated(this.actors[this.activeIndex])) {
                    if (this.activeIndex == this.actorCount - 1) {
                        setPhase((byte)2);
                        break;
                    }
                    this.activeIndex++;
                    this.actionIndex = 0;
                }
                updateLabel();
                this.subStep = 0;
                return;
            case 2:
                System.out.println("●回合開始");
                for (int i = 0; i < this.actorCount; i++) {
                    this.actors[i].setEnabled(!Effect.hasStatus(this.actors[i].status, 1));
                    // An actor with action type 2 whose state is not 2 has one of its chosen item
                    // added to effectPlayer.
                    if (this.actors[i].getState() != 2 && this.actors[i].actionType == 2) {
                        ItemDef item = RPGMIDlet.instance.database.getItem(this.actors[i].actionId);
                        this.effectPlayer.add(item.id, 1);
                    }
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.enemies2[i].setEnabled(!Effect.hasStatus(this.enemies2[i].status, 1));
                }
                this.currentTurn = 0;
                // A single try covers every enemy. An exception, such as a skill id that is not a
                // number, stops the remaining enemies from choosing and skips the rankUnits calls.
                try {
                    for (int i = 0; i < this.enemyCount; i++) {
                        Combatant[] actions = this.enemies2;
                        Combatant[] targets = this.actors;
                        int actorIndex = i;
                        Combatant[] actorsList = actions;
                        Combatant[] targetList = targets;
                        // The roll is 1..100, so a guardChance of 30 makes the enemy choose action
                        // type 3 thirty percent of the time.
                        if ((GameConstants.RANDOM.nextInt() >>> 16) % 100 + 1 <= actorsList[actorIndex].hero.guardChance()) {
                            actorsList[actorIndex].actionType = 3;
                        } else {
                            Hero defensiveEnemy = actorsList[actorIndex].hero;
                            Vector skillList = defensiveEnemy.skillWeights();
                            int totalWeight = 0;
                            int cursor = 0;
                            int skillCursor = 0;
                            for (int i3 = 0; i3 < skillList.size(); i3++) {
                                totalWeight += ((Integer)skillList.elementAt(i3)).intValue();
                            }
                            // Weighted skill pick; falls back to the first entry.
                            int rolledSkillIndex = 0;
                            if (totalWeight != 0) {
                                // The token is in 1..totalWeight, and entry i3 wins when cursor <
                                // token <= its running sum. With weights 2, 0 and 3, tokens 1..2
                                // pick index 0 and tokens 3..5 pick index 2.
                                int skillToken = (GameConstants.RANDOM.nextInt() >>> 16) % totalWeight + 1;
                                for (int i3 = 0; i3 < skillList.size(); i3++) {
                                    skillCursor += ((Integer)skillList.elementAt(i3)).intValue();
                                    if (cursor >= skillToken || skillToken > skillCursor) {
                                        cursor = skillCursor;
                                    } else {
                                        rolledSkillIndex = i3;
                                        break;
                                    }
                                }
                            }
                            // skillIds() and skillWeights() are read by the same index, so they
                            // must line up entry for entry.
                            GameSettings skillData = new GameSettings(Integer.parseInt((String)actorsList[actorIndex].hero.skillIds().elementAt(rolledSkillIndex)));
                            actorsList[actorIndex].actionId = skillData.id;
                            // Types 1 and 5 pick from the opposing and own side respectively, type
                            // 8 targets the enemy itself, and types 2 and 6 use index 0. Any other
                            // type leaves the previous target in place.
                            switch (skillData.targetType) {
                                case 1:
                                    actorsList[actorIndex].target = pickTarget(targetList);
                                    break;
                                case 2:
                                    actorsList[actorIndex].target = 0;
                                    break;
                                case 5:
                                    actorsList[actorIndex].target = pickTarget(actorsList);
                                    break;
                                case 6:
                                    actorsList[actorIndex].target = 0;
                                    break;
                                case 8:
                                    actorsList[actorIndex].target = actorIndex;
                                    break;
                                default:
                                    break;
                            }
                            // Action type 0 means the first skill entry was rolled, and type 1
                            // means any other entry.
                            if (rolledSkillIndex == 0) {
                                actorsList[actorIndex].actionType = 0;
                            } else {
                                actorsList[actorIndex].actionType = 1;
                            }
                        }
                    }
                    int fleeRoll;
                    // One roll of 1..100 drives both calls. A roll of 1..9 gives ranks 2 then 1,
                    // 10..49 gives 2 then 0, and 50..100 gives 3 then 0.
                    if ((fleeRoll = (GameConstants.RANDOM.nextInt() >>> 16) % 100 + 1) < 50) {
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
                this.level = 4;
                if (this.inputLocked) {
                    Object unused = null;
                    long battleSeed = 0L;
                    Object alternateSeed = null;
                    this.startTime = currentTime();
                    this.level = 5;
                    // battleResult is set to 2 only when the battle is not over.
                    if (this.battleOver) {
                        this.message = UiText.battleEndText();
                        return;
                    }
                    this.message = UiText.battleContinueText();
                    this.battleResult = 2;
                    return;
                }
                break;
            case 3:
                // The list is kept between calls, so lines from earlier phase 3 or phase 4 calls
                // stay in it.
                if (this.levelUpList == null) {
                    this.levelUpList = new Vector();
                }
                this.levelUpList.addElement(UiText.victoryTitle());

                int totalExp = 0;
                int totalGold = 0;

                for (int i = 0; i < this.enemyCount; i++) {
                    if (isDefeated(this.enemies2[i])) {
                        for (int slot = 0; slot < Hero.dropSlotCount; slot++) {
                            int itemId = this.enemies2[i].hero.dropItems[slot];
                            int dropChance = this.enemies2[i].hero.dropRates[slot];
                            // Drop flags are stored one-based. A value of 0 means no flag is
                            // required, and any other value n checks flags[n - 1].
                            boolean dropEligible = this.enemies2[i].hero.dropFlags[slot] - 1 == -1
                                    || GameProgress.instance.progress.flags[this.enemies2[i].hero.dropFlags[slot] - 1];
                            if (!dropEligible) {
                                continue;
                            }
                            int dropRoll = 0;
                            System.out.println(new StringBuffer()
                                    .append(this.enemies2[i].hero.dropItems[slot])
                                    .append(" 物品掉落率：").append(dropChance)
                                    .append(" 本次開獎號碼：").append(dropRoll)
                                    .toString());
                            if (dropRoll < dropChance) {
                                System.out.println(new StringBuffer()
                                        .append(this.enemies2[i].hero.dropItems[slot])
                                        .append(" 有掉落！").toString());
                                // The first two decimal digits pick the lookup: 11 means an item
                                // and 12 means equipment. Other prefixes are still added to
                                // effectPlayer but are not listed. Ids need at least two digits,
                                // or substring throws.
                                String headPrefix = String.valueOf(itemId).substring(0, 2);
                                if (headPrefix.equals("11")) {
                                    this.levelUpList.addElement(new StringBuffer()
                                            .append(UiText.bullet())
                                            .append(RPGMIDlet.instance.database.getItem(itemId).name)
                                            .toString());
                                } else if (headPrefix.equals("12")) {
                                    this.levelUpList.addElement(new StringBuffer()
                                            .append(UiText.bullet())
                                            .append(RPGMIDlet.instance.database.getEquipment(itemId).name)
                                            .toString());
                                }
                                this.effectPlayer.add(itemId, 1);
                            }
                        }
                        // For example, a defeated enemy with exp 4 and gold 10 adds 60 exp and 90
                        // gold.
                        totalExp += this.enemies2[i].hero.getExp() * 15;
                        totalGold += this.enemies2[i].hero.getGold() * 9;
                    }
                }
                this.levelUpList.addElement(new StringBuffer()
                        .append(UiText.bullet())
                        .append(UiText.expLabel())
                        .append(totalExp).toString());

                this.levelUpList.addElement(new StringBuffer()
                        .append(UiText.bullet())
                        .append(UiText.goldLabel())
                        .append(totalGold).toString());

                // Every actor gets the full total rather than a share, but only if it is below its
                // max level. checkLevelUp still runs for all actors.
                for (int i = 0; i < this.actorCount; i++) {
                    if (this.actors[i].hero.getLevel() < this.actors[i].hero.getMaxLevel()) {
                        this.actors[i].hero.setExp(this.actors[i].hero.getExp() + totalExp);
                    }
                    Roster.checkLevelUp(this.actors[i].hero, this.levelUpList);
                }

                RPGMIDlet.instance.database.addGold(totalGold);
                this.deathCount = 0;
                for (int i = 0; i < this.actorCount; i++) {
                    if (!isDefeated(this.actors[i])) {
                        // Only survivors get a fresh view placed at their current position.
                        this.actors[i].view =
                                EntityView.create(this.actors[i].hero.viewId);
                        if (Settings.fastMode) {
                            this.actors[i].view.animated = false;
                        }
                        this.actors[i].view.setPosition(
                                this.actors[i].getX(), this.actors[i].getY());
                    }
                }

                this.playMusic("/sound/system/", "battle_victory.mid", 1);
                this.animating = true;
                return;

            case 4:
                if (this.levelUpList == null) {
                    this.levelUpList = new Vector();
                }
                this.levelUpList.addElement(UiText.defeatTitle());

                this.deathCount = 0;
                this.animFrame = 0;

                if (this.buffer4 == null) {
                    // The fill value has a top byte of 85 and RGB 0. It is built once and reused
                    // by later defeats.
                    this.buffer4 = newFilledArray(ScreenMetrics.width, 200, 85 << 24);
                }
                this.animating = false;
                break;
            default:
                break;
        }
    }

    private void buildActors() {
        Vector heroes = RPGMIDlet.instance.party.members;
        Vector actors = new Vector();
        this.actorCount = 0;
        for (int i = 0; i < heroes.size(); i++) {
            Hero hero = (Hero)heroes.elementAt(i);
            if (hero.isActive()) {
                actors.addElement(hero);
            }
        }

        this.actorCount = actors.size();
        // For three actors this is 2 + 30 + 46 = 78.
        this.energy = 2 + (this.actorCount - 1) * 15 + 32 + 14;
        this.maxEnergy = ScreenMetrics.top + 200 - 66 + 7;
        // The palette holds x, y pairs for up to three actors. Any other count leaves it null, and
        // the loop below then fails for a nonzero count.
        switch (this.actorCount) {
            case 1:
                this.palette = new int[]{ScreenMetrics.width - 65, 50};
                break;
            case 2:
                this.palette = new int[]{ScreenMetrics.width - 40, 15, ScreenMetrics.width - 65, 50};
                break;
            case 3:
                this.palette = new int[]{ScreenMetrics.width - 40, 15, ScreenMetrics.width - 65, 50, ScreenMetrics.width - 45, 100};
                break;
            default:
                this.palette = null;
        }

        this.actors = new Combatant[this.actorCount];
        for (int j = 0; j < this.actorCount; j++) {
            this.actors[j] = new Combatant();
            this.actors[j].hero = (Hero)actors.elementAt(j);
            int[] stats = this.actors[j].hero.getStats();
            this.actors[j].setPose((int) 0);
            this.actors[j].setX(this.palette[j * 2]);
            // Stored y values are offset by TOP_MARGIN.
            this.actors[j].setY(this.palette[j * 2 + 1] + GameConstants.TOP_MARGIN);
            this.actors[j].setHp(stats[1]);
            this.actors[j].sprite = loadSprite(this.actors[j].sprite, "", this.actors[j].hero.spritePath, 32, 66);
            this.actors[j].sprite.setFrame(1);
            this.actors[j].refresh();
        }
    }

    private void refreshItemList() {
        try {
            // enemies and allies are parallel lists: the item definition and its count at the same
            // index.
            this.enemies.removeAllElements();
            this.allies.removeAllElements();

            int pocketSize = this.effectPlayer.entries.size();
            for (int idx = 0; idx < pocketSize; idx++) {
                int[] pocketEntry = (int[])this.effectPlayer.entries.elementAt(idx);
                ItemDef item;
                // Only items of kind 0 or 1 are listed.
                if ((item = RPGMIDlet.instance.database.getItem(pocketEntry[0])).kind == 0
                        || item.kind == 1) {
                    this.enemies.addElement(item);
                    this.allies.addElement(new Integer(pocketEntry[1]));
                }
            }

            if (this.enemies.size() > 0) {
                this.dragX = 0;
                this.dragY = this.enemies.size();
                this.ammo = 0;
                // This is a ceiling division by the column count of 3 set in initLayout, so 7
                // items take 3 rows. When the list is empty, the cursor and row fields keep their
                // earlier values.
                this.listRows = this.enemies.size() / this.fireCooldown;
                if (this.enemies.size() % this.fireCooldown > 0) {
                    this.listRows++;
                }
            }
        } catch (Exception e) {
            System.err.println("讀取可用道具錯誤！");
            e.printStackTrace();
        }
    }

}
