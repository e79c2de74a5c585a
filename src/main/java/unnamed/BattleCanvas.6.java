package unnamed;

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

// Battle screen. Loads the battle assets, then runs the turn command
// menus (attack / skill / item / auto / escape) and the result screen.
public final class BattleCanvas extends Canvas implements GameConstants, Runnable {
    public static BattleCanvas instance;

    // Ends the main loop once set.
    private boolean running;

    private int[] candidateIds;
    private int[] extraIds;
    private int[] extraValues;

    // Key-repeat counter; input is handled only after a few frames.
    private int tick;

    /**
     * 0 is loading, 1 is command input, 2 follows once commands are set, 3 steps through the
     * result list and 4 draws the buffered transition.
     */
    byte phase;

    /**
     * 0 is the command menu, 1 is target choice, 2 is the skill list and 3 is the item list.
     */
    private byte focus;

    // Focus to return to when a target choice is cancelled.
    private byte direction;

    byte level;
    private Vector itemList;
    private Vector allies;
    private Vector effects;
    private boolean animating2;
    private byte subStep;
    int actorCount;
    int enemyCount;

    /**
     * Monster team number passed to the stage catalog for enemies and commands.
     */
    private int selectedIndex;

    private Vector commands;
    private Roster battle;

    // Player party and enemy party combatants.
    Combatant[] actors;
    Combatant[] enemies2;
    EffectPlayer effectPlayer;

    private Sprite menuIcon;
    private Sprite cursorSprite;
    Sprite background;
    private Sprite bulletSprite;
    private Sprite coinSprite;
    private Sprite barFrame;
    private Sprite doorSprite;
    private Sprite hBarMp;
    private Sprite frameSprite;
    private Sprite ladderSprite;
    private Sprite costSprite;
    private Sprite barSprite;
    private Sprite frameSprite2;
    private Sprite cursorSprite2;
    private Sprite arrowSprite;
    private Sprite fontSprite;
    private Sprite arrowSprite2;
    private Sprite hpSprite;
    private Sprite bannerSprite;
    private Sprite cloudSprite;
    private Sprite backdropSprite;

    /**
     * Position in the cross-shaped command menu. It also becomes the actor's action on confirm: 0
     * attack, 1 skill, 2 item.
     */
    private int menuIndex;
    int activeIndex;
    private int targetIndex;

    /**
     * Target type of the chosen command: 5 is an enemy, 1 or 3 is an ally, 7 is the acting hero.
     */
    private int actionType;
    String message;

    private boolean inputLocked;

    boolean autoMode;

    public boolean battleOver;

    private boolean autoSelected;

    private int[] gridCoords;
    private int bufferWidth;
    private int bufferHeight;

    // Item list cursor and paging.
    private int itemCursor;
    private int itemCount;
    private int itemColumns;
    private int itemRow;
    private int itemRows;

    // Skill list cursor and paging.
    private int dragX;
    private int dragY;
    private int fireCooldown;
    private int ammo;
    private int listRows;

    /**
     * Holds the chosen item until its target is confirmed.
     */
    ItemDef hintSource;
    /**
     * Holds the chosen skill until its target is confirmed.
     */
    GameSettings itemChoice;
    private int coins;
    int[][] levelGrid;
    private boolean[] actorHighlight;
    private boolean[] acted;
    private boolean[] deadFlags;
    private boolean[] padState;
    private int[][] digitPositions;
    private int[][] battleStats;
    public int pixelScale;
    private int deathCount;
    private Vector levelUpList;
    private int animDelay;
    private int animStep;
    public boolean escapeRequested;
    GameCanvas canvas;
    Graphics graphics;
    private int loadStep;
    private int[] buffer4;
    public int levelUpTrigger;
    private int animFrame;
    private int columnStep;
    private int actionIndex;
    private String bgmName;
    private int defaultDelay;

    /**
     * Loads assets one step per frame while the phase is 0, drawing and flushing after each step
     * so the screen keeps updating. It then runs the battle loop until running is set.
     */
    public final void loadBattleAssets() {
        // Loads one step per frame until the phase leaves 0.
        while (phase == 0) {
            switch (loadStep) {
                case 0: 
                try {
		Vector vector = new StageCatalog().loadMonsterTeam(selectedIndex);
		int[] is = (int[])vector.elementAt(0);
		background = loadSprite(background, "", (String)vector.elementAt(1), 0, 0);
		// Right-aligns the background: x is screen width minus image width, and y is hudY.
		background.setPosition(0 + (ScreenMetrics.screenWidth - background.getWidth()), GameConstants.hudY);

		bgmName = (String)vector.elementAt(2);
		enemyCount = is[0];
		enemies2 = new Combatant[enemyCount];
		for (int i1 = 0; i1 < enemyCount; i1++) {
		    // Team data is a count followed by one (id, x, y) triple per enemy. Enemy 1 reads
		    // elements 4, 5 and 6. The y value is shifted down by hudOffset.
		    int i2 = is[i1  * 3 + 1];
		    int i3 = is[i1  * 3 + 2];
		    int i4 = is[i1  * 3 + 3] + GameConstants.hudOffset;
		    enemies2[i1] = new Combatant();
		    enemies2[i1].setTeam(1);
		    enemies2[i1].hero = loadText(i2);
		    enemies2[i1].setX(i3);
		    enemies2[i1].setY(i4);
		    enemies2[i1].init();
		}
	    } catch (Exception exception) {
		System.out.println("iMonsterTeamNo = " + selectedIndex);
		System.err.println("iMonsterCount = " + enemyCount);
		exception.printStackTrace();
	    }

                    loadStep++;
                    break;
                case 1: 
                    escapeRequested = false;
                    StageCatalog stageCatalog = new StageCatalog();
                    commands = stageCatalog.loadCommands(selectedIndex);
                    animating2 = Group.hasCommands(commands);
                    loadStep++;
                    break;
                case 2: 
		buildActors();
		loadStep++;
                    break;
                case 3:
                    coins = actorCount + enemyCount;
		levelGrid = new int[coins][3];
		// Per-combatant arrays are sized to the larger side, so the same array can be indexed by
		// actor or by enemy. levelGrid instead holds one row per combatant on both sides.
		actorHighlight = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		acted = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		deadFlags = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		padState = new boolean[actorCount >= enemyCount ? actorCount : enemyCount];
		digitPositions = new int[actorCount >= enemyCount ? actorCount : enemyCount][5];
		battleStats = new int[actorCount >= enemyCount ? actorCount : enemyCount][8];

		pixelScale = 0;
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
		ladderSprite = loadSprite(ladderSprite, "system/", "number_s_red.png", 7, 7);
		costSprite = loadSprite(costSprite, "system/", "number_s_white.png", 7, 7);
		barSprite = loadSprite(barSprite, "system/", "number_s_blue.png", 7, 7);
		arrowSprite = loadSprite(arrowSprite, "system/", "number_m_green.png", 7, 10);
		frameSprite2 = loadSprite(frameSprite2, "system/", "number_m_white.png", 7, 10);
		cursorSprite2 = loadSprite(cursorSprite2, "system/", "number_l_white.png", 9, 13);
                    loadStep++;
                    break;
                case 6: 
		fontSprite = loadSprite(fontSprite, "system/", "battle_miss.png", 0, 0);
		arrowSprite2 = loadSprite(arrowSprite2, "system/", "battle_immune.png", 0, 0);
		doorSprite = loadSprite(bulletSprite, "system/", "battle_hbar.png", 0, 0);
		frameSprite = loadSprite(barFrame, "system/", "battle_hbar_hp.png", 1, 2);
		hBarMp = loadSprite(coinSprite, "system/", "battle_hbar_mp.png", 1, 2);
		bulletSprite = loadSprite(bulletSprite, "system/", "battle_vbar.png", 0, 0);
		barFrame = loadSprite(barFrame, "system/", "battle_vbar_hp.png", 5, 1);
		coinSprite = loadSprite(coinSprite, "system/", "battle_vbar_mp.png", 5, 1);
                    loadStep++;
                    break;
                case 7: 
                    loadStep++;
                    break;
                case 8: 
                    cloudSprite = loadSprite(cloudSprite, "system/", "state_icon.png", 15, 20);
		hpSprite = loadSprite(hpSprite, "system/", "item_icon.png", 13, 13);
		bannerSprite = loadSprite(bannerSprite, "system/", "skill_icon.png", 13, 13);
		backdropSprite = loadSprite(backdropSprite, "system/", "info_updown.png", 15, 12);
		gridCoords = newFilledArray(bufferWidth, bufferHeight, -2007556337);

                    loadStep++;
                    break;
                case 9:
		itemList = new Vector();
		allies = new Vector();
		effects = new Vector();
		battle = new Roster();
		effectPlayer = RPGMIDlet.instance.effectPlayer;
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
        graphics.setClip(0, ScreenMetrics.clipTop, ScreenMetrics.screenWidth, 200);
        // Loading leaves garbage, so it is collected once before the frame loop starts.
        System.gc();
        while (!running) {
            try {
                switch (phase) {
                    
                    case 1: 
                    case 2: 
                    case 3:
                        drawFrame();
                        break;
                    case 4: 
                        graphics.setClip(0, ScreenMetrics.clipTop, ScreenMetrics.screenWidth, 200);

                        // Phase 4 draws normal frames for the first 8 animation frames. After
                        // that, it redraws buffer4 over the 200-pixel battle area only every third
                        // frame.
                        if (animFrame <= 8) {
                            
                            drawFrame();
                            break;
                        }
                        if (animFrame % 3 == 0) {
                            graphics.drawRGB(buffer4, 0, ScreenMetrics.screenWidth, 0, GameConstants.hudY, ScreenMetrics.screenWidth, 200, true);
                        }
                        break;
                    default:
                        break;
                }

                updateState();
                {
                    int key = canvas.getKeyStates();
                    // A key is acted on only from the fourth frame after the last accepted press.
                    // A held key therefore repeats about every 4 frames, roughly 132 ms at 33 ms
                    // per frame.
                    if (++tick > 3) {
                        switch (phase) {
                            case 1: // phase: player command input
                                // 2 is GameCanvas.UP_PRESSED. Comparisons use ==, so two keys held
                                // together match no branch.
                                if (key == 2) {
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
				if(autoSelected) autoSelected = false;
				updateLabel();
                                            break;
                                        case 1: 

                                            if (actionType == 5) {
                                                do {
                                                    // The enemy cursor skips enemies that are defeated
                                                    // or invisible. At least one living, visible enemy
                                                    // is needed for this scan to stop.
                                                    if (--targetIndex < 0) targetIndex = enemyCount - 1;
                                                } while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible);
                                            }

                                            else if (actionType == 1 || actionType == 3) {
                                                // The ally cursor does not skip defeated allies.
                                                // Whether the target is valid is checked only on
                                                // confirm, against the target type.
                                                if (--targetIndex < 0) targetIndex = actorCount - 1;
                                            }
					    else if (actionType == 7) {
                                                targetIndex = activeIndex;
                                            }

				updateLabel();

                                     break;
                                        case 2: 
                                            // Up moves back one row by columnStep. When the cursor
                                            // sits on a multiple of fireCooldown, it moves back by
                                            // one instead. Going below 0 wraps to the last skill
                                            // and row.
                                            if (dragX > 0  && (dragX) % fireCooldown == 0) {
                                                dragX--;
                                            } else {
                                                dragX -= columnStep;
                                            }
                                            if (dragX < 0) {
                                                dragX = dragY - 1;
                                                ammo = listRows - 1;
                                            }
                                            else ammo = dragX / fireCooldown;
                                            defaultDelay = GameConstants.soundIds[2];
                                            break;
                                        case 3: 
                                            // Up and down in the item list move by columnStep and
                                            // wrap. Row is cursor / columns, so cursor 7 with 3
                                            // columns is row 2.
                                            itemCursor -= columnStep;
                                            if (itemCursor < 0) {
                                                itemCursor = itemCount - 1;
                                                itemRow = itemRows - 1;
                                            }
                                            else itemRow = itemCursor / itemColumns;
                                            defaultDelay = GameConstants.soundIds[2];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == 64) { 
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
				if(autoSelected) autoSelected = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (actionType == 5) {
                                                do {
                                                    if (++targetIndex > enemyCount - 1) targetIndex = 0;
                                                } while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible);
                                            }
                                            else if (actionType == 1 || actionType == 3) {
                                                if (++targetIndex > actorCount - 1) targetIndex = 0;
                                            }
					else if (actionType == 7) {
					    targetIndex = activeIndex;
					}

				updateLabel();
                                            break;
                                        case 2: 
                                            // Down moves forward by columnStep, but only by one
                                            // when the next index is a multiple of fireCooldown.
                                            // Going past the end wraps to the first skill.
                                            if (dragX > 0  && (dragX +1) % fireCooldown == 0) {
                                                dragX++;
                                            } else {
                                                dragX += columnStep;
                                            }
                                            if (dragX > dragY - 1) {
                                                dragX = 0;
                                                ammo = 0;
                                            }
                                            else ammo = dragX / fireCooldown;
                                            defaultDelay = GameConstants.soundIds[2];
                                            break;
                                        case 3: 
                                            itemCursor += columnStep;
                                            if (itemCursor > itemCount - 1) {
                                                itemCursor = 0;
                                                itemRow = 0;
                                            }
                                            else itemRow = itemCursor / itemColumns;
                                            defaultDelay = GameConstants.soundIds[2];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == 4) { 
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
				if(autoSelected) autoSelected = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (actionType == 5) {
                                                do {
                                                    if (--targetIndex < 0) targetIndex = enemyCount - 1;
                                                } while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible);
                                            } else if (actionType == 1 || actionType == 3) {
                                                if (--targetIndex < 0) targetIndex = actorCount - 1;
                                            }
					else if (actionType == 7) {
					    targetIndex = activeIndex;
					}
				updateLabel();

                                            break;
                                        case 2: 
                                            // Left and right clamp at the ends of the list instead
                                            // of wrapping, and they set no cursor sound.
                                            if (--dragX < 0) {
                                                dragX = 0;
                                                ammo = 0;
                                            }
                                            else ammo = dragX / fireCooldown;
                                            break;
                                        case 3: 
                                            if (--itemCursor < 0) {
                                                itemCursor = 0;
                                                itemRow = 0;
                                            }
                                            else itemRow = itemCursor / itemColumns;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == 32) { 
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
				if(autoSelected) autoSelected = false;
				updateLabel();
                                            break;
                                        case 1: 
                                            if (actionType == 5) {
                                                do {
                                                    if (++targetIndex > enemyCount - 1) targetIndex = 0;
                                                } while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible);
                                            } else if (actionType == 1 || actionType == 3) {
                                                if (++targetIndex > actorCount - 1) targetIndex = 0;
                                            }
					else if (actionType == 7) {
					    targetIndex = activeIndex;
					}
				updateLabel();
                                            break;
                                        case 2: 
                                            if (++dragX > dragY - 1) {
                                                dragX = dragY - 1;
                                                ammo = listRows - 1;
                                            }
                                            else ammo = dragX / fireCooldown;
                                            break;
                                        case 3: 
                                            if (++itemCursor > itemCount - 1) {
                                                itemCursor = itemCount - 1;
                                                itemRow = itemRows - 1;
                                            }
                                            else itemRow = itemCursor / itemColumns;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (key == 256 || key == -6) { 
                                    // Remembers the current focus before confirming, so cancelling
                                    // a target choice returns to the menu or list it came from.
                                    direction = focus;
                                    switch (focus) {
                                        case 0: 
                                            switch (menuIndex) {
                                                case 0: 

                                                    targetIndex = 0;
                                                    // Attack starts on the first living, visible enemy.
                                                    // This scan needs one to exist, or the index runs
                                                    // past the array.
                                                    while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible) {
                                                        targetIndex++;
                                                    }

                                                    actionType = 5;

						focus = 1;
                                                    updateLabel();
                                                    break;
                                                case 1: 
                                                    focus = 2;
                                                    subStep = 2;


                                                    int iPlayerId = activeIndex;
                                                    Hero hero = actors[iPlayerId].hero;

                                                    effects.removeAllElements();
                                                    int size = hero.getSkillIds().size();
                                                    for (int m = 0; m < size; m++) {
                                                        // Skill ids are stored as strings. Integer.parseInt
                                                        // throws on a non-numeric one, and the frame loop's
                                                        // catch logs it.
                                                        GameSettings cMagic = new GameSettings(Integer.parseInt((String)hero.getSkillIds().elementAt(m)));
                                                        effects.addElement(cMagic);
                                                    }
                                                    dragY = effects.size();

                                                    // Row count is the size divided by columns, rounded
                                                    // up. For example, 7 skills in 3 columns give 7 / 3
                                                    // = 2, plus 1 for the remainder, so 3 rows. An empty
                                                    // list still counts 1 row.
                                                    listRows = effects.size() > 0? (effects.size() / fireCooldown) : 1;
                                                    if (effects.size() % fireCooldown != 0) listRows++;
                                                    ammo =  0;
                                                    dragX =  0;
                                                    if (effects.size() > 0) updateLabel();
                                                    break;
                                                case 2: 
                                                    focus = 3;
                                                    subStep = 3;
                                                    refreshItemList();
                                                    if (itemList.size() > 0) updateLabel();
                                                    break;
                                                case 3: 
                                                    autoSelected = true; 
                                                    if (autoMode) {
                                                        try {
                                                            message = UiText.autoBattleMessage();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        autoSelected = true;

				// Auto resolves commands for both sides at once, marks every actor with action 3
				// and starts phase 2. When autoMode is set, only a message is shown.
				battleOver = Roster.resolveAuto(actors, enemies2);
				for (int i1 = 0; i1 < actorCount; i1++) {
				    actors[i1].action = (byte)3;
				}
				setPhase((byte)2);
                                                    }

                                                    break;
                                                case 4: 
				// Every actor gets a plain attack on target 0, and phase 2 starts with input
				// locked until cancel is pressed.
				inputLocked = true;
				for (int i1 = 0; i1 < actorCount; i1++) {
				    actors[i1].action = (byte)0;
				    actors[i1].actionId = actors[i1].hero.getAttackId();
				    actors[i1].target = 0;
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
                                            player.target = targetIndex;
                                            if (player.action == 2) {
                                                // Items with target type 1 need a living ally and
                                                // type 3 need a defeated one. On a mismatch, focus
                                                // stays on target choice and direction is set to 3,
                                                // so cancel returns to the item list.
                                                if (hintSource.targetType == 1) {
                                                    if (isDefeated(actors[targetIndex])) {
                                                        message = UiText.invalidTargetMessage();
                                                        direction = 3;

                                                        break;
                                                    }
                                                } else if (hintSource.targetType == 3) {
                                                    if (!isDefeated(actors[targetIndex])) {
                                                        message = UiText.invalidTargetMessage();
                                                        direction = 3;

                                                        break;
                                                    }
                                                } 
                                            } else if (player.action == 1) {


                                                // The same target rules apply to skills. Here
                                                // direction is set to 2, so cancel returns to the
                                                // skill list.
                                                if (itemChoice.targetType == 1) {
                                                    if (isDefeated(actors[targetIndex])) {
                                                        message = UiText.invalidTargetMessage();
                                                        direction = 2;

                                                        break;
                                                    }
                                                } else if (itemChoice.targetType == 3) {
                                                    if (!isDefeated(actors[targetIndex])) {
                                                        message = UiText.invalidTargetMessage();
                                                        direction = 2;

                                                        break;
                                                    }
                                                } else if (itemChoice.targetType == 7) {
                                                    targetIndex = activeIndex;
						    player.target = targetIndex;
						    if (isDefeated(actors[targetIndex])) {
							message = UiText.invalidTargetMessage();
							direction = 2;

							break;
						    }
                                                }

                                            }


                                            if (player.action == 2) {
				// The item leaves the inventory as soon as the target is confirmed. Stepping back
				// to this actor from the command menu adds it back, so the count stays balanced.
				effectPlayer.removeItem(hintSource.id, 1);
                                                player.actionId = hintSource.id;
                                                hintSource = null;
                                            } else if (player.action == 0) {
                                                player.actionId = player.hero.getAttackId();
                                            } else if (player.action == 1) {
                                                player.actionId = itemChoice.id;
                                                itemChoice = null;
                                            }

                                            focus = 0;
                                            // Moves on to the next actor that is available and not
                                            // defeated. After the last actor, phase 2 starts. This
                                            // break leaves only the do-while, so the reset lines
                                            // below still run.
                                            do {
                                                if (activeIndex != actorCount - 1) {
                                                    activeIndex++;
                                                    actionIndex = 0;
                                                    } else {
                                                        setPhase((byte)2);

                                                        break;
                                                    }
                                                } while (!isAvailable(actors[activeIndex]) || isDefeated(actors[activeIndex]));
                                            updateLabel();

                                            menuIndex = 0;
                                            subStep = focus;
                                            break;
                                        case 2: 
                                            if (effects.size() > 0) {
                                                // The skill list is read in reverse: cursor 0 picks
                                                // the last skill. With 5 skills, dragX 0 selects
                                                // element 4 and dragX 4 selects element 0.
                                                itemChoice = (GameSettings)effects.elementAt(effects.size() - 1 - (dragX));
                                                actionType = itemChoice.targetType;
                                                // When MP is below the skill's cost, confirm does
                                                // nothing and focus stays on the skill list.
                                                if (actors[activeIndex].hero.getMp() >= itemChoice.mpCost) {
                                                    targetIndex = 0;
                                                    if (actionType == 5) {
                                                        while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible) {
                                                            targetIndex++;
                                                        }
                                                    }
                                                    focus = 1;
                                                    updateLabel();
					}
                                            }
                                            break;
                                        case 3: 
                                            if (itemList.size() > 0) {
                                                ItemDef item = (ItemDef)itemList.elementAt(itemCursor);
                                                boolean bHide = true;
                                                // The item can be used only when the active hero's
                                                // id is absent from excludedHeroIds. A null list
                                                // allows every hero.
                                                if (item.excludedHeroIds != null) {
				    for (int m = 0; m < item.excludedHeroIds.length; m++) {
                                                        if (item.excludedHeroIds[m] == actors[activeIndex].hero.id) {
                                                            bHide = false;
                                                            break;
					}
                                                }

                                                } 
                                                if (bHide) {
                                                    hintSource = (ItemDef)itemList.elementAt(itemCursor);
                                                    actionType = hintSource.targetType;
                                                    targetIndex = 0;
                                                    if (actionType == 5) {
                                                        while (isDefeated(enemies2[targetIndex]) || !enemies2[targetIndex].view.visible) {
                                                            targetIndex++;
                                                        }
                                                    }
                                                    focus = 1;
                                                    updateLabel();

                                                    subStep = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if ((key == -7 || key == 2048)) {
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

                                                            actionIndex = 0;
                                                            if (actors[activeIndex].action == 2 ) {
                                                                // Returns the item taken when this actor's item
                                                                // command was confirmed. Without this, backing up
                                                                // and choosing again would spend the item twice.
                                                                effectPlayer.addItem(RPGMIDlet.instance.effectPlayer.getItem(actors[activeIndex].actionId).id, 1);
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
			// Leaves target choice for the focus stored in direction. After an invalid target,
			// that is the skill or item list.
			focus = direction;
				subStep = focus;
			updateLabel ();

                                            break;
                                        case 2: 
                                        case 3: 
        
                                            focus = 0;
                                            subStep = focus;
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
                                if ((key == -7 || key == 2048) && inputLocked) {
                                    inputLocked = false;
                                } 
                                break;
                            case 3: 
                                if (key != 0) {

                                    // Each key press advances one entry of levelUpList. Passing
                                    // the last entry ends the battle screen.
                                    if (++deathCount >  levelUpList.size() - 1) {
                                        finish();
                                        System.gc();
                                    }
                                    // The level-up jingle plays once, when the result cursor
                                    // reaches levelUpTrigger.
                                    if (deathCount == levelUpTrigger) {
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
}
