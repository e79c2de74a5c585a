package unnamed;

import java.util.Vector;

import current.GameSettings;
import current.ItemDef;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Battle screen that first resolves the active unit's action and lays out its damage numbers
 * (updateSelection), then applies it to the targets (commitSelection).
 */
public final class BattleCanvas extends Canvas implements BattleConstants, Runnable
{
    int             actorCount;
    int             enemyCount;
    /**
     * Indexed by slot; actorCount entries are in use.
     */
    Unit[]          actors;
    Unit[]          enemies2;
    int             activeIndex;
    String          message;
    ItemDef        hintSource;
    GameSettings         itemChoice;
    private byte             messageKind;
    private boolean[]        actorHighlight;
    /**
     * Hit result per target, written by updateSelection and read by commitSelection, so the two
     * must run in that order for the same action. Single-target actions use index 0 and group
     * actions use the slot index.
     */
    private boolean[]        acted;
    /**
     * Indexed by draw order (drawCount), not by slot.
     */
    private boolean[]        deadFlags;
    private boolean[]        padState;
    private boolean          countered;
    private int              actionType;

    private void updateSelection()
    {
        for (int i = 0; i < acted.length; i++)
        {
            acted[i] = false;
            deadFlags[i] = false;
        }
        // drawCount becomes the number of digit rows laid out for this action.
        drawCount = 0;
        switch (actionType)
        {
            case 7:
            case 1:
            case 3:
                battle.resolve(activeActor, actors[activeActor.targetSlot]);
                acted[0] = battle.isHit();
                // Must be set before layoutDigits(drawCount, ...), which reads deadFlags[n].
                deadFlags[drawCount] = battle.isHit();
                // In the group cases only the last resolved target's counter result survives.
                countered = battle.isCountered();
                layoutDigits(drawCount, battle.getDamage(), actors[activeActor.targetSlot].view, 0);
                drawCount = 1;
                break;
            case 4:
            case 2:
                for (int i = 0; i < actorCount; i++)
                {
                    battle.resolve(activeActor, actors[i]);
                    acted[i] = battle.isHit();
                    deadFlags[drawCount] = battle.isHit();
                    countered = battle.isCountered();
                    // Type 2 draws numbers only for actors still standing, while type 4 draws one
                    // for every actor. commitSelection counts drawCount the same way.
                    if (actionType == 2)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            layoutDigits(drawCount, battle.getDamage(), actors[i].view, 0);
                            drawCount++;
                        }
                    }
                    else if (actionType == 4)
                    {
                        layoutDigits(drawCount, battle.getDamage(), actors[i].view, 0);
                        drawCount++;
                    }
                }
                break;
            case 8:
            case 5:
                battle.resolve(activeActor, enemies2[activeActor.targetSlot]);
                acted[0] = battle.isHit();
                deadFlags[drawCount] = battle.isHit();
                countered = battle.isCountered();
                layoutDigits(drawCount, battle.getDamage(), enemies2[activeActor.targetSlot].view, 1);
                drawCount = 1;
                break;
            case 6:
                // Only enemies whose view is active are resolved, so draw rows stay packed while
                // acted keeps the slot index.
                for (int i = 0; i < enemyCount; i++)
                {
                    if (enemies2[i].view.active)
                    {
                        battle.resolve(activeActor, enemies2[i]);
                        acted[i] = battle.isHit();
                        deadFlags[drawCount] = battle.isHit();
                        countered = battle.isCountered();
                        layoutDigits(drawCount, battle.getDamage(), enemies2[i].view, 1);
                        drawCount++;
                    }
                }
                break;
        }
        if (activeActor.side == 0)
        {
            if (countered)
            {
                message = UiText.counterMessage();
            }
            else
            {
                message = itemChoice.useText;
            }
        }
        else if (activeActor.side == 1)
        {
            message = itemChoice.useText;
        }
        else if (activeActor.side == 2)
        {
            message = hintSource.useText;
        }
    }

    // Stores the value, its anchor position and its decimal digits for drawing
    private void layoutDigits(int n, int dmg, EntityView v, int dir)
    {
        int x = v.x + v.width/2;
        int y = v.y;
        digitPositions[n][0] = dmg;
        digitPositions[n][1] = x;
        digitPositions[n][2] = y;
        digitPositions[n][3] = 0;
        // For example, dmg 123 with v.x 40 and width 20 gives x 50. The digits 3, 2, 1 go into
        // slots 1..3, and x becomes 50 + 3*7/2 = 60.
        int i, dd;
        dd = dmg;
        // A negative value stores its magnitude's digits, and the sign stays in [0].
        i = Math.abs(dd);
        // do-while so that a value of 0 still gives one digit.
        do
        {
            digitPositions[n][3]++;
            battleStats[n][digitPositions[n][3]] = i%10;
            i = i/10;
        } while (i > 0);
        if (deadFlags[n])
        {
            switch (digitPositions[n][3])
            {
                case 1: digitPositions[n][4] = 14;
                        break;
                case 2: digitPositions[n][4] = 14;
                        break;
                case 3: digitPositions[n][4] = 14;
                        break;
                case 4: digitPositions[n][4] = 14;
                        break;
            }
        }
        else
        {digitPositions[n][4] = 14;
        }
        digitPositions[n][1] += digitPositions[n][3]*7/2;
        if (dir == 0)
        {
            digitPositions[n][2] += 15;
        }
        else if (dir == 1)
        {
            // dir 1 (enemy side) places the number above the view, 3 pixels higher when countered.
            // dir 0 places it 15 below.
            digitPositions[n][2] -= countered?13:10;
        }
    }

    private void commitSelection()
    {
        for (int i = 0; i < acted.length; i++)
        {
            padState[i] = false;
        }
        // drawCount is counted again here and must not exceed the rows of digitPositions.
        drawCount = 0;
        if (activeActor.side == 1 || activeActor.side == 0)
        {
            switch (actionType)
            {
                case 7:
                case 1:
                    if (acted[0])
                    {
                        battle.apply(activeActor, actors[activeActor.targetSlot]);
                    }
                    actors[activeActor.targetSlot].update();
                    drawCount = 1;
                    break;
                case 3:
                    if (isDefeated(actors[activeActor.targetSlot]))
                    {
                        actors[activeActor.targetSlot].update();
                    }
                    drawCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            if (acted[i])
                            {
                                battle.apply(activeActor, actors[i]);
                            }
                            actors[i].update();
                            drawCount++;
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
                        drawCount++;
                    }
                    break;
                case 8:
                case 5:
                    if (acted[0])
                    {
                        battle.apply(activeActor, enemies2[activeActor.targetSlot]);
                        // Status from the last apply, held per draw entry.
                        padState[drawCount] = Battle.lastStatus;
                    }
                    enemies2[activeActor.targetSlot].update();
                    if (isDefeated(enemies2[activeActor.targetSlot]))
                    {
                        // A defeated target starts a 5-tick hit effect and is highlighted by slot.
                        // Its status is cleared, and drawCount stays 0 because no number row is
                        // kept.
                        hitTimer = 5;
                        actorHighlight[activeActor.targetSlot] = true;
                        damageFlag = true;
                        padState[drawCount] = false;
                    }
                    else
                    {
                        drawCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < enemyCount; i++)
                    {
                        if (!isDefeated(enemies2[i]))
                        {
                            if (acted[i])
                            {
                                battle.apply(activeActor, enemies2[i]);
                                padState[i] = Battle.lastStatus;
                            }
                            enemies2[i].update();
                            if (isDefeated(enemies2[i]))
                            {
                                hitTimer = 5;
                                actorHighlight[i] = true;
                                damageFlag = true;
                                padState[i] = false;
                            }
                        }
                        // Every enemy slot gets a digit row here, defeated or not, so rows must
                        // cover enemyCount. The value is whatever battle.getDamage() returns after
                        // the latest resolve or apply.
                        layoutDigits(drawCount, battle.getDamage(), enemies2[i].view, 1);
                        drawCount++;
                    }
                    break;
            }
        }
        else if (activeActor.side == 2)
        {
            // Units on side 2 apply to each target without checking acted.
            switch (actionType)
            {
                case 1:
                case 7:
                    battle.apply(activeActor, actors[activeActor.targetSlot]);
                    actors[activeActor.targetSlot].update();
                    drawCount = 1;
                    break;
                case 3:
                    if (isDefeated(actors[activeActor.targetSlot]))
                    {
                        actors[activeActor.targetSlot].update();
                    }
                    drawCount = 1;
                    break;
                case 2:
                    for (int i = 0; i < actorCount; i++)
                    {
                        if (!isDefeated(actors[i]))
                        {
                            battle.apply(activeActor, actors[i]);
                            actors[i].update();
                            drawCount++;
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
                        drawCount++;
                    }
                    break;
                case 5:
                    battle.apply(activeActor, enemies2[activeActor.targetSlot]);
                    padState[drawCount] = Battle.lastStatus;
                    enemies2[activeActor.targetSlot].update();
                    if (isDefeated(enemies2[activeActor.targetSlot]))
                    {
                        hitTimer = 5;
                        actorHighlight[activeActor.targetSlot] = true;
                        damageFlag = true;
                        padState[drawCount] = false;
                    }
                    else
                    {
                        drawCount = 1;
                    }
                    break;
                case 6:
                    for (int i = 0; i < enemyCount; i++)
                    {
                        if (!isDefeated(enemies2[i]))
                        {
                            battle.apply(activeActor, enemies2[i]);
                            padState[i] = Battle.lastStatus;
                            enemies2[i].update();
                            if (isDefeated(enemies2[i]))
                            {
                                hitTimer = 5;
                                actorHighlight[i] = true;
                                damageFlag = true;
                                padState[i] = false;
                            }
                        }
                        layoutDigits(drawCount, battle.getDamage(), enemies2[i].view, 1);
                        drawCount++;
                    }
                    break;
            }
        }
    }

    /**
     * True when no enemy view is active, which includes enemyCount 0.
     */
    private boolean isFinished()
    {
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemies2[i].view.active)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every actor is defeated, which includes actorCount 0.
     */
    private boolean allSlotsFilled()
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
        switch (messageKind)
        {
            // Index 0..3 selects the kind of text below.
            case 0: message = UiText.message(cameraY);
                    break;
            case 1: switch (actionType)
                    {
                        case 1:
                        case 3: message = UiText.targetPrefix() + actors[targetIndex].info.name;
                                break;
                        case 2:
                        case 4: message = UiText.allActorsLabel();
                                break;
                        case 8:
                        case 5: message = enemies2[targetIndex].info.name;
                                break;
                        case 6: message = UiText.allEnemiesLabel();
                                break;
                        // Type 7 names the active actor, while the other single-target types name
                        // targetIndex.
                        case 7: message = UiText.targetPrefix() + actors[activeIndex].info.name;
                                break;
                    }
                    break;
            case 2: if (effects.size() > 0)
                    {
                        // Shows the list newest-first, so scrollPos must be in 0..size-1. An empty
                        // list leaves message unchanged.
                        message = ((GameSettings)effects.elementAt(effects.size() - 1 - scrollPos)).label;
                    }
                    break;
            case 3: if (enemies.size() > 0)
                    {
                        // dragX must be below enemies.size().
                        message = ((ItemDef)enemies.elementAt(dragX)).label;
                    }
                    break;
        }
    }

    private Battle            battle;
    private int              cameraY;

    private Sprite           arrowSprite;
    private Sprite           barSprite;
    private Sprite           frameSprite2;
    private Sprite           cursorSprite2;

    private boolean          damageFlag;
    private int              hitTimer;
    private int              drawCount;
    private int              targetIndex;
    private int              scrollPos;
    private int[][]          digitPositions;
    private int[][]          battleStats;
    private int              animStep;
    private int              animDelay;
    private int              dragX;
    private Unit            activeActor;
    private boolean          running;

    Graphics graphics;
    private int              fillHeight;
    private int              fontGap;
    private Vector           effects;
    private Vector           enemies;

    // Covers the screen with horizontal bands every 10 pixels
    private void drawBackground()
    {
        // Draws only when fontGap is 2.
        if (fontGap != 1 && fontGap == 2)
        {
            graphics.setColor(0x000000);
            // The band count is truncated. With a height of 128, 12 bands start at 0..110, and
            // rows below the last multiple of 10 plus fillHeight stay uncovered.
            for (int i = 0; i < ScreenLayout.height/10; i++)
            {
                graphics.fillRect(0, i*10, ScreenLayout.width, fillHeight);
            }
        }
    }
}
