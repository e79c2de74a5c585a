package unnamed;

import current.HeroClass;
import current.ItemDef;
import current.RPGMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Battle screen canvas: holds the battle state and draws the party, the
 * enemies, the command lists and the hit numbers.
 */
public final class BattleCanvas extends Canvas implements BattleLayout, Runnable {
    public static BattleCanvas instance;
    private boolean running;
    private int[] layout;
    private int[] candidateIds;
    private int[] orderBuffer;
    byte phase;
    private byte commandStep;
    private byte direction;
    byte focus;
    private Vector shopEntries;
    /** Prices of the entries in {@link #shopEntries}, as Integer. */
    private Vector shopPrices;
    private Vector itemEntries;
    private boolean autoBattle;
    private byte subStep;
    int actorCount;
    int enemyCount;
    private Battle battle;
    Unit[] actors;
    Unit[] enemies2;
    private Unit activeActor;
    private Sprite backdropSprite;
    private Sprite priceDigitSprite;
    private Sprite costDigitSprite;
    private Sprite frameSprite2;
    private Sprite cursorSprite2;
    private Sprite arrowSprite;
    private Sprite fontSprite;
    private Sprite arrowSprite2;
    private Sprite hpSprite;
    private Sprite bannerSprite;
    private Sprite scrollArrowSprite;
    private int effectTimer;
    int activeIndex;
    private int targetIndex;
    private int actionType;
    /** Side that acts: 0 for the party, 1 for the enemies. */
    private int mapHeight;
    private boolean listActive;
    private int[] highlightBuffer;
    private int highlightWidth;
    private int highlightHeight;
    private int shopCursor;
    private int shopPageSize;
    private int shopPage;
    private int shopPageCount;
    /**
     * An absolute index over all pages, compared with each entry's index across pages.
     */
    private int itemCursor;
    private int itemPageSize;
    private int itemPage;
    private int itemPageCount;
    HeroClass hintSource;
    ItemDef itemChoice;
    int currentTurn;
    int[][] levelGrid;
    private boolean[] actorHighlight;
    private boolean[] acted;
    private boolean[] deadFlags;
    private boolean[] padState;
    private boolean countered;
    /** Hit numbers: sign, x, y, digit count, animation step. */
    private int[][] digitPositions;
    /**
     * Digits of each hit number, stored per hit at indices 1..digit count.
     */
    private int[][] battleStats;
    private boolean animating3;
    private boolean lost;
    /**
     * Number of hits in use. It bounds the loops over the per-hit arrays.
     */
    private int drawCount;
    private int mapId;
    Graphics graphics;
    private int listColumns;
    private int listX;
    private int listY;
    private int targetFocus;

    /** Draws one battle frame. */
    final void drawFrame() {
        // Layers are painted back to front, so the cursors, lists and hit numbers drawn below
        // cover the windows.
        paintBattle(graphics);
        paintHeader();
        paintCommands();
        paintMessages();
        paintWindows(graphics);
        if (phase == 1) {
            switch (commandStep) {
                case 0:
                    // In steps 0, 2 and 3 only the acting actor gets the plain cursor. Step 1
                    // draws it with the flag set and adds target cursors.
                    paintCursor(actors[activeIndex].sprite, false, 0, 5);
                    break;
                case 1:
                    paintCursor(actors[activeIndex].sprite, true, 0, 5);
                    // Actions 1 and 3 aim at one ally, with targetIndex indexing actors. Actions 2
                    // and 4 aim at every ally, defeated or not, 5 at one enemy, and 7 at the actor
                    // itself.
                    switch (actionType) {
                        case 1:
                        case 3:
                            paintCursor(actors[targetIndex].sprite, false, -5, 5);
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < actorCount; i++) {
                                paintCursor(actors[i].sprite, false, -5, 5);
                            }
                            break;
                        case 5:
                            paintCursor(enemies2[targetIndex].sprite, false, 0, 5);
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                // Action 6 marks only enemies that are neither defeated nor
                                // hidden.
                                if (!isDefeated(enemies2[i]) && enemies2[i].sprite.visible) {
                                    paintCursor(enemies2[i].sprite, false, 0, 5);
                                }
                            }
                            break;
                        case 7:
                            paintCursor(actors[activeIndex].sprite, false, -5, 5);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    paintCursor(actors[activeIndex].sprite, false, 0, 5);
                    break;
                case 3:
                    paintCursor(actors[activeIndex].sprite, false, 0, 5);
                    break;
                default:
                    break;
            }
        }
        // While an action plays, the info panel follows targetFocus instead of the acting unit.
        if (phase != 2) {
            paintUnitInfo(graphics, activeIndex);
        } else {
            paintUnitInfo(graphics, targetFocus);
        }
        switch (subStep) {
            case 2:
                updateLabel();
                // An empty list draws nothing, including the scroll arrows.
                if (itemEntries.size() > 0) {
                    // entries shown on the current page
                    int count;
                    // Only the last page can be short. With a page size of 4, 7 entries leave 3 on
                    // the last page, while 8 entries fill it with 4. The page size must be nonzero
                    // whenever the list has entries.
                    if (itemPage == itemPageCount - 1) {
                        if (itemEntries.size() % itemPageSize != 0) {
                            count = itemEntries.size() % itemPageSize;
                        } else {
                            count = itemPageSize;
                        }
                    } else {
                        count = itemPageSize;
                    }
                    for (int i = 0; i < count; i++) {
                        // index counts across pages, as itemCursor does. On page 1 with a page
                        // size of 4, slot 2 is index 6.
                        int index = itemPage * itemPageSize + i;
                        // Items are shown in reverse of their stored order. With 5 entries, index
                        // 0 shows element 4 and index 4 shows element 0.
                        ItemDef item = (ItemDef) itemEntries.elementAt(itemEntries.size() - 1 - index);
                        // Slots fill row by row, 88 px per column and 19 px per row. With 2
                        // columns, slot 3 sits in column 1, row 1, at +88, +19.
                        int column = i % listColumns;
                        int row = i / listColumns;
                        graphics.setColor(16777215);
                        if (itemCursor == index) {
                            // The highlight is drawn first so the icon and name stay on top of it.
                            // The final true makes drawRGB blend its alpha.
                            graphics.drawRGB(highlightBuffer, 0, highlightWidth,
                                    listX + bannerSprite.getWidth() + 2 + column * 88, listY + row * 19,
                                    highlightWidth, highlightHeight, true);
                            graphics.setColor(16763955);
                        }
                        bannerSprite.setFrame(item.iconFrame);
                        bannerSprite.setPosition(listX + 2 + column * 88, listY + 1 + row * 19);
                        bannerSprite.paint(graphics);
                        // This grey is set after the highlight colour, so an item costing more MP
                        // than the actor has stays grey even under the cursor.
                        if (actors[activeIndex].stats.getMp() < item.cost) {
                            graphics.setColor(6710886);
                        }
                        graphics.drawString(item.name, listX + bannerSprite.getWidth() + 3 + column * 88,
                                listY + row * 19, 20);
                        // Anchor 24 is TOP|RIGHT, so the cost is right-aligned 76 px past the
                        // icon. The name uses TOP|LEFT (20).
                        drawNumber(graphics, costDigitSprite, item.cost,
                                listX + bannerSprite.getWidth() + 76 + column * 88, listY + 5 + row * 19, -1, 24, true);
                    }
                    if (itemPage > 0) {
                        // Frame 0 appears only after the first page. Frame 1, placed at the
                        // bottom, appears only before the last page.
                        scrollArrowSprite.setFrame(0);
                        scrollArrowSprite.setPosition(listX + 82, listY - 3);
                        scrollArrowSprite.paint(graphics);
                    }
                    if (itemPage < itemPageCount - 1) {
                        scrollArrowSprite.setFrame(1);
                        scrollArrowSprite.setPosition(listX + 82,
                                ScreenLayout.offsetY + 200 - scrollArrowSprite.getHeight());
                        scrollArrowSprite.paint(graphics);
                    }
                }
                break;
            case 3:
                updateLabel();
                if (shopEntries.size() > 0) {
                    // entries shown on the current page
                    int count;
                    if (shopPage == shopPageCount - 1) {
                        if (shopEntries.size() % shopPageSize != 0) {
                            count = shopEntries.size() % shopPageSize;
                        } else {
                            count = shopPageSize;
                        }
                    } else {
                        count = shopPageSize;
                    }
                    for (int i = 0; i < count; i++) {
                        int index = shopPage * shopPageSize + i;
                        int column = i % listColumns;
                        int row = i / listColumns;
                        graphics.setColor(16777215);
                        if (shopCursor == index) {
                            graphics.drawRGB(highlightBuffer, 0, highlightWidth,
                                    listX + hpSprite.getWidth() + 2 + column * 88, listY + row * 19,
                                    highlightWidth, highlightHeight, true);
                            graphics.setColor(16763955);
                        }
                        HeroClass entry = (HeroClass) shopEntries.elementAt(index);
                        // grey out entries the active actor's class may not take
                        if (entry.excludedClasses != null) {
                            for (int j = 0; j < entry.excludedClasses.length; j++) {
                                if (entry.excludedClasses[j] == actors[activeIndex].stats.classId) {
                                    graphics.setColor(6710886);
                                    break;
                                }
                            }
                        }
                        hpSprite.setFrame(entry.iconFrame);
                        hpSprite.setPosition(listX + 2 + column * 88, listY + 1 + row * 19);
                        hpSprite.paint(graphics);
                        graphics.drawString(entry.name, listX + hpSprite.getWidth() + 3 + column * 88,
                                listY + row * 19, 20);
                        // shopPrices must stay parallel to shopEntries, since the same index picks
                        // both the entry and its price. Unlike items, shop entries appear in
                        // stored order.
                        int price = ((Integer) shopPrices.elementAt(index)).intValue();
                        drawNumber(graphics, priceDigitSprite, price,
                                listX + hpSprite.getWidth() + 76 + column * 88, listY + 5 + row * 19, -1, 24, true);
                    }
                    if (shopPage > 0) {
                        scrollArrowSprite.setFrame(0);
                        scrollArrowSprite.setPosition(listX + 82, listY - 3);
                        scrollArrowSprite.paint(graphics);
                    }
                    if (shopPage < shopPageCount - 1) {
                        scrollArrowSprite.setFrame(1);
                        scrollArrowSprite.setPosition(listX + 82,
                                ScreenLayout.offsetY + 200 - scrollArrowSprite.getHeight());
                        scrollArrowSprite.paint(graphics);
                    }
                }
                break;
            default:
                break;
        }
        if (phase == 2) {
            if (mapHeight == 0) { // party action
                if (effectTimer > 0) {
                    SceneRenderer serializableFile = SceneRenderer.forMap(mapId);
                    // The acting side fills the first slots and the other side follows. Here
                    // actors come first; in the enemy branch, enemies do.
                    ActorSprite[] imageArray = new ActorSprite[actorCount + enemyCount];
                    for (int i = 0; i < actorCount; i++) {
                        imageArray[i] = actors[i].sprite;
                        // Adding half the sprite size hands on the centre of the unit rather than
                        // its corner.
                        imageArray[i].setPosition(actors[i].getX() + imageArray[i].width / 2, actors[i].getY() + imageArray[i].height / 2);
                        // levelGrid[currentTurn][1] is the index, within the acting side, of the
                        // unit whose turn it is. Only that sprite is marked selected.
                        if (i == levelGrid[currentTurn][1]) {
                            imageArray[i].selected = true;
                        } else {
                            imageArray[i].selected = false;
                        }
                        imageArray[i].targeted = false;
                        imageArray[i].active = false;
                    }
                    switch (actionType) {
                        case 1:
                        case 3:
                        case 7:
                            for (int i = 0; i < actorCount; i++) {
                                // Single-target and self actions mark the unit at
                                // activeActor.slot, not the one at targetIndex.
                                if (i == activeActor.slot) {
                                    imageArray[i].targeted = true;
                                    imageArray[i].active = true;
                                }
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                imageArray[actorCount + i] = enemies2[i].sprite;
                                imageArray[actorCount + i].setPosition(enemies2[i].getX() + imageArray[actorCount + i].width / 2, enemies2[i].getY() + imageArray[actorCount + i].height / 2);
                                imageArray[actorCount + i].selected = false;
                                imageArray[actorCount + i].targeted = false;
                                imageArray[actorCount + i].active = false;
                            }
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < actorCount; i++) {
                                if (!isDefeated(actors[i])) {
                                    imageArray[i].targeted = true;
                                    imageArray[i].active = true;
                                }
                            }
                            for (int i = 0; i < enemyCount; i++) {
                                imageArray[actorCount + i] = enemies2[i].sprite;
                                imageArray[actorCount + i].setPosition(enemies2[i].getX() + imageArray[actorCount + i].width / 2, enemies2[i].getY() + imageArray[actorCount + i].height / 2);
                                imageArray[actorCount + i].selected = false;
                                imageArray[actorCount + i].targeted = false;
                                imageArray[actorCount + i].active = false;
                            }
                            break;
                        case 5:
                            for (int i = 0; i < enemyCount; i++) {
                                imageArray[actorCount + i] = enemies2[i].sprite;
                                imageArray[actorCount + i].setPosition(enemies2[i].getX() + imageArray[actorCount + i].width / 2, enemies2[i].getY() + imageArray[actorCount + i].height / 2);
                                imageArray[actorCount + i].selected = false;
                                if (i == activeActor.slot) {
                                    imageArray[actorCount + i].targeted = true;
                                    // A single target checks only acted[0]. The all-enemy case
                                    // below checks acted[i] for each enemy.
                                    if (acted[0]) {
                                        imageArray[actorCount + i].active = true;
                                        ActorSprite serializableFile1 = ActorSprite.create(enemies2[i].stats.spriteId);
                                        if (Settings2.lowDetail) {
                                            serializableFile1.mirrored = false;
                                        } else if (hintSource == null && itemChoice.enabled) {
                                            serializableFile1.setTint(itemChoice.value);
                                            serializableFile1.flagged = true;
                                            serializableFile1.power = itemChoice.power;
                                        }
                                        imageArray[actorCount + i].attach(serializableFile1);
                                    } else {
                                        imageArray[actorCount + i].active = false;
                                    }
                                } else {
                                    imageArray[actorCount + i].targeted = false;
                                    imageArray[actorCount + i].active = false;
                                }
                            }
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                imageArray[actorCount + i] = enemies2[i].sprite;
                                imageArray[actorCount + i].setPosition(enemies2[i].getX() + imageArray[actorCount + i].width / 2, enemies2[i].getY() + imageArray[actorCount + i].height / 2);
                                imageArray[actorCount + i].selected = false;
                                if (!isDefeated(enemies2[i])) {
                                    imageArray[actorCount + i].targeted = true;
                                    if (acted[i]) {
                                        imageArray[actorCount + i].active = true;
                                        ActorSprite serializableFile1 = ActorSprite.create(enemies2[i].stats.spriteId);
                                        if (Settings2.lowDetail) {
                                            serializableFile1.mirrored = false;
                                        } else if (!Settings2.lowDetail && hintSource == null && itemChoice.enabled) {
                                            serializableFile1.setTint(itemChoice.value);
                                            serializableFile1.flagged = true;
                                            serializableFile1.power = itemChoice.power;
                                        }
                                        imageArray[actorCount + i].attach(serializableFile1);
                                    } else {
                                        imageArray[actorCount + i].active = false;
                                    }
                                } else {
                                    imageArray[actorCount + i].targeted = false;
                                    imageArray[actorCount + i].active = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    serializableFile.setActors(imageArray);
                    // Graphics.translate is relative, so subtracting the current offset moves the
                    // origin back to 0,0 before the scene renderer draws.
                    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                    serializableFile.render(RPGMIDlet.instance.display, graphics, this);
                    // This runs after every render. Each render allocates a new sprite array plus
                    // an overlay sprite for every struck unit.
                    System.gc();
                }
            } else if (mapHeight == 1) { // enemy attack
                if (effectTimer > 0) {
                    SceneRenderer serializableFile = SceneRenderer.forMap(mapId);
                    ActorSprite[] imageArray = new ActorSprite[enemyCount + actorCount];
                    for (int i = 0; i < enemyCount; i++) {
                        imageArray[i] = enemies2[i].sprite;
                        imageArray[i].setPosition(enemies2[i].getX() + imageArray[i].width / 2, enemies2[i].getY() + imageArray[i].height / 2);
                        if (i == levelGrid[currentTurn][1]) {
                            imageArray[i].selected = true;
                        } else {
                            imageArray[i].selected = false;
                        }
                        imageArray[i].targeted = false;
                        imageArray[i].active = false;
                    }
                    switch (actionType) {
                        case 1:
                            for (int i = 0; i < actorCount; i++) {
                                imageArray[enemyCount + i] = actors[i].sprite;
                                imageArray[enemyCount + i].setPosition(actors[i].getX() + imageArray[enemyCount + i].width / 2, actors[i].getY() + imageArray[enemyCount + i].height / 2);
                                imageArray[enemyCount + i].selected = false;
                                if (i == activeActor.slot) {
                                    imageArray[enemyCount + i].targeted = true;
                                    if (acted[0]) {
                                        imageArray[enemyCount + i].active = true;
                                        ActorSprite serializableFile1 = ActorSprite.create(actors[i].stats.spriteId);
                                        if (Settings2.lowDetail) {
                                            serializableFile1.mirrored = false;
                                        } else if (!Settings2.lowDetail && itemChoice.enabled) {
                                            serializableFile1.setTint(itemChoice.value);
                                            serializableFile1.flagged = true;
                                            serializableFile1.power = itemChoice.power;
                                        }
                                        imageArray[enemyCount + i].attach(serializableFile1);
                                    } else {
                                        imageArray[enemyCount + i].active = false;
                                    }
                                } else {
                                    imageArray[enemyCount + i].targeted = false;
                                    imageArray[enemyCount + i].active = false;
                                }
                            }
                            break;
                        case 2:
                            for (int i = 0; i < actorCount; i++) {
                                imageArray[enemyCount + i] = actors[i].sprite;
                                imageArray[enemyCount + i].setPosition(actors[i].getX() + imageArray[enemyCount + i].width / 2, actors[i].getY() + imageArray[enemyCount + i].height / 2);
                                imageArray[enemyCount + i].selected = false;
                                if (!isDefeated(actors[i])) {
                                    imageArray[enemyCount + i].targeted = true;
                                    if (acted[i]) {
                                        imageArray[enemyCount + i].active = true;
                                        ActorSprite serializableFile1 = ActorSprite.create(actors[i].stats.spriteId);
                                        if (Settings2.lowDetail) {
                                            serializableFile1.mirrored = false;
                                        } else if (!Settings2.lowDetail && itemChoice.enabled) {
                                            serializableFile1.setTint(itemChoice.value);
                                            serializableFile1.flagged = true;
                                            serializableFile1.power = itemChoice.power;
                                        }
                                        imageArray[enemyCount + i].attach(serializableFile1);
                                    } else {
                                        imageArray[enemyCount + i].active = false;
                                    }
                                } else {
                                    imageArray[enemyCount + i].targeted = false;
                                    imageArray[enemyCount + i].active = false;
                                }
                            }
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; i++) {
                                if (!isDefeated(enemies2[i])) {
                                    imageArray[i].targeted = true;
                                    imageArray[i].active = true;
                                }
                            }
                            for (int i = 0; i < actorCount; i++) {
                                imageArray[enemyCount + i] = actors[i].sprite;
                                imageArray[enemyCount + i].setPosition(actors[i].getX() + imageArray[enemyCount + i].width / 2, actors[i].getY() + imageArray[enemyCount + i].height / 2);
                                imageArray[enemyCount + i].selected = false;
                                imageArray[enemyCount + i].targeted = false;
                                imageArray[enemyCount + i].active = false;
                            }
                            break;
                        case 5:
                        case 8:
                            for (int i = 0; i < enemyCount; i++) {
                                if (i == activeActor.slot) {
                                    imageArray[i].targeted = true;
                                    imageArray[i].active = true;
                                }
                            }
                            for (int i = 0; i < actorCount; i++) {
                                imageArray[enemyCount + i] = actors[i].sprite;
                                imageArray[enemyCount + i].setPosition(actors[i].getX() + imageArray[enemyCount + i].width / 2, actors[i].getY() + imageArray[enemyCount + i].height / 2);
                                imageArray[enemyCount + i].selected = false;
                                imageArray[enemyCount + i].targeted = false;
                                imageArray[enemyCount + i].active = false;
                            }
                            break;
                        default:
                            break;
                    }
                    serializableFile.setActors(imageArray);
                    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                    serializableFile.render(RPGMIDlet.instance.display, graphics, this);
                    System.gc();
                }
            }

            if (animating3) { // show damage
                // A hit with deadFlags set draws its digits. Any other hit draws one fontSprite
                // frame centred on the hit's x, lifted 3 px per frame index.
                for (int i = 0; i < drawCount; i++) {
                    if (deadFlags[i]) {
                        int[] drawState = digitPositions[i];
                        int[] digitOrder = battleStats[i];
                        Sprite digitFont = null;
                        // The sign in drawState[0] picks the font: non-negative values use
                        // frameSprite2 and negative ones use arrowSprite. A counter overrides both
                        // with cursorSprite2.
                        if (drawState[0] >= 0) {
                            digitFont = frameSprite2;
                        } else if (drawState[0] < 0) {
                            digitFont = arrowSprite;
                        }
                        if (countered) {
                            digitFont = cursorSprite2;
                        }
                        int[] idx;
                        // A null result means nothing is drawn for this number on this frame.
                        if ((idx = getFrameIndices(drawState[3], drawState[4])) != null) {
                            // Digits run from h = count down to 1, each placed h widths left of x.
                            // With an 8 px font, 3 digits and x = 100, they land at 76, 84 and 92.
                            // digitOrder holds the digits at indices 1..count.
                            for (int h = drawState[3]; h >= 1; h--) {
                                int mask = 0;
                                int drawX = drawState[1] - digitFont.getWidth() * h;
                                // Each digit rises 3 px per step of its own frame index, so
                                // idx[h-1] = 2 lifts it 6 px.
                                int drawY = drawState[2] - idx[h - 1] * 3;
                                drawNumber(graphics, digitFont, digitOrder[h], drawX, drawY, mask, 24, true);
                            }
                        }
                    } else {
                        int[] drawState = digitPositions[i];
                        int[] idx;
                        if ((idx = getFrameIndices(0, drawState[4])) != null) {
                            fontSprite.setPosition(drawState[1] - fontSprite.getWidth() / 2, drawState[2] - idx[0] * 3);
                            fontSprite.paint(graphics);
                        }
                    }
                }
            }

            if (lost) {
                for (int i = 0; i < drawCount; i++) {
                    // Hits marked in padState also get an arrowSprite2 mark, centred and lifted
                    // the same way.
                    if (padState[i]) {
                        int[] drawState = digitPositions[i];
                        int[] idx;
                        if ((idx = getFrameIndices(0, drawState[4])) != null) {
                            arrowSprite2.setPosition(drawState[1] - arrowSprite2.getWidth() / 2, drawState[2] - idx[0] * 3);
                            arrowSprite2.paint(graphics);
                        }
                    }
                }
            }

            // fade out the marked enemies by lowering their alpha
            for (int i = 0; i < enemyCount; i++) {
                if (actorHighlight[i]) {
                    // Marked enemies are forced visible so the fade keeps being drawn. Low detail
                    // skips the fade and only turns mirroring off.
                    enemies2[i].sprite.visible = true;
                    if (Settings2.lowDetail) {
                        enemies2[i].sprite.mirrored = false;
                    } else {
                        enemies2[i].sprite.flagged = true;
                        // Subtraction binds tighter than the mask, so this is the top byte of
                        // alphaBase minus 50, kept to one byte. A top byte of 0xff gives 205
                        // (0xcd).
                        int alpha = 0xff & (enemies2[i].sprite.alphaBase >>> 24) - 50;
                        // The colour bits stay white, so only the alpha changes. An alpha of 205
                        // gives the tint 0xcdffffff.
                        int tint = 0x00ffffff | (alpha << 24);
                        enemies2[i].sprite.setTint(tint);
                    }
                }
            }
        }
    }
}
