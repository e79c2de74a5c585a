package unnamed;

import current.Effect;
import current.EffectPlayer;
import current.GameSettings;
import current.Hero;
import current.ItemDef;
import current.RPGMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

//battle
public final class BattleCanvas extends Canvas
  implements Screen, Runnable {

  /**
   * 代表当前类的实例
   */
  public static BattleCanvas instance;

  private boolean running;
  private int[] candidateIds;
  private int[] layout;
  private int[] buffer3;
  private int tick;
  byte phase;
  private byte focus;
  private byte direction;
  byte level;
  private Vector enemies;
  private Vector allies;
  private Vector effects;
  private boolean animating2; //播放命令
  private byte subStep;
  int actorCount, enemyCount;
  /**
   * 命令组的容器
   */
  private Vector commands;

  private Roster battle;
  Combatant[] actors;
  Combatant[] enemies2;
  /**
   * 当前正行动的actor
   */
  private Combatant activeActor;
  EffectPlayer effectPlayer;
  //graphics
  private Sprite cursorSprite;
  private Sprite doorSprite;
  private Sprite frameSprite;
  private Sprite barSprite;
  private Sprite frameSprite2;
  private Sprite cursorSprite2;
  private Sprite arrowSprite;
  private Sprite arrowSprite2;
  private Sprite hpSprite;
  private Sprite bannerSprite;
  private Sprite cloudSprite;
  private Sprite backdropSprite;
  private int effectTimer;
  private int actionType;
  private int mapHeight;

  String message;
  private boolean autoBattle;
  public boolean battleOver;
  private boolean hasPendingAction;
  private boolean inputLocked;
  private long startTime;
  private long currentTime;
  private byte battleResult;
  private int scrollPos;
  private int columnCount;
  private int gravity;
  private int health;

  //item
  ItemDef hintSource;
  GameSettings itemChoice;

  int currentTurn;
  private int coins;
  int[][] levelGrid;
  /**
   * 用来设置delay的frame
   */
  private int keys;
  private boolean damageFlag;
  private boolean[] actorHighlight;
  private boolean[] acted;
  private boolean[] deadFlags;
  private boolean countered;
  private int[][] digitPositions;
  private boolean animating3;
  private boolean lost;
  private int drawCount;
  public int pixelScale;
  private int mapId;
  public boolean escapeRequested;
  public boolean animating;
  GameCanvas canvas;
  private int animFrame;
  private int activeIndex;
  private int digestE;

  /**
   * Runs once per frame. Phase picks the top-level state: 1 advances the frame only, 2 runs turns,
   * 3 idles, and 4 counts frames before finish(). Inside phase 2, level is the step of the current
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
      FrameSprite frameSprite;
      switch (level) {
      case 0:
        // levelGrid[currentTurn] is a pair of side and index. Side 0 indexes actors and side 1
        // indexes enemies2. Any other side keeps the previous activeActor and mapHeight.
        if (levelGrid[currentTurn][0] == 0) {
          activeIndex = levelGrid[currentTurn][1];
          activeActor = actors[levelGrid[currentTurn][1]];
          mapHeight = 0;
        }
        else if (levelGrid[currentTurn][0] == 1) {
          activeActor = enemies2[levelGrid[currentTurn][1]];
          mapHeight = 1;
        }

        if (activeActor.needsStatusCheck()) {
          activeActor.setActionEnabled(!Effect.hasStatus(activeActor.statuses, 1));
        }

        // A defeated or hidden combatant uses up its slot. It goes straight to level 3 with no
        // action and no status tick.
        if (isDefeated(activeActor) ||
            !(frameSprite = activeActor.sprite).visible) {
          activeActor.statusTicked = false;
          level = 3;
          return;
        }
        // battleResult 2 stops the actor side (mapHeight 0) from acting, and 1 stops the enemy
        // side. A blocked or unavailable combatant goes to level 2 without passing through level
        // 1.
        if (isAvailable(activeActor) && !(mapHeight == 0 ? (battleResult == 2) : battleResult == 1)) {
          activeActor.statusTicked = false;
          level = 1;

          // Kinds 0 and 1 read a GameSettings from actionId, and only kind 1 pays MP at level 1.
          // Kind 2 uses an item, kind 3 is an escape, and kind 5 goes straight to level 2.
          if (activeActor.actionKind == 0 || activeActor.actionKind == 1) {
            itemChoice = new GameSettings(activeActor.actionId);
            actionType = itemChoice.targetType;
            mapId = itemChoice.animationId;

            //select target
            switch (actionType) {
            // Type 1 targets actors. The index moves on cyclically past defeated ones, so with 3
            // actors index 2 wraps to 0. At least one living actor must exist, or the loop does
            // not end.
            case 1:
              while (isDefeated(actors[activeActor.targetIndex])) {
                activeActor.targetIndex =
                    (activeActor.targetIndex + 1) % actorCount;
              }
              return;
            // Type 5 targets enemies. The index moves past ones that are defeated or hidden, and
            // at least one visible living enemy must exist.
            case 5:
              while (isDefeated(enemies2[activeActor.targetIndex]) ||
                     !(frameSprite = enemies2[activeActor.targetIndex].sprite).visible) {
                activeActor.targetIndex =
                    (activeActor.targetIndex + 1) % enemyCount;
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
          else if (activeActor.actionKind == 2) {
            hintSource = RPGMIDlet.instance.itemData.getItem(activeActor.actionId);
            actionType = hintSource.targetType;
            mapId = activeActor.hero.animationId;
            switch (actionType) {
            case 1:
              while (isDefeated(actors[activeActor.targetIndex])) {
                activeActor.targetIndex =
                    (activeActor.targetIndex + 1) % actorCount;
              }
              return;
            case 5:
              while (isDefeated(enemies2[activeActor.targetIndex]) ||
                     !(frameSprite = enemies2[activeActor.targetIndex].sprite).visible) {
                activeActor.targetIndex =
                    (activeActor.targetIndex + 1) % enemyCount;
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
          else if (activeActor.actionKind == 3) {
            // An escape by the actor side only moves to level 2. For the enemy side,
            // Roster.tryEscape decides the result, and level 5 then shows the message for over 500
            // ms.
            if (mapHeight == 0) {
              level = 2;
              return;
            }
            else if (mapHeight == 1) {
              startTime = currentTime();
              hasPendingAction = Roster.tryEscape(actors, enemies2);
              level = 5;
              if (hasPendingAction) {
                message = activeActor.hero.name + UiText.escapeSucceeded();
                // On success, the slot index is marked in actorHighlight, and 5 frames later level
                // 2 hides enemies2 at that index.
                keys = 5;
                actorHighlight[levelGrid[currentTurn][1]] = true;
                damageFlag = true;
              }
              else {
                message = activeActor.hero.name + UiText.escapeFailed();
              }
            }
            return;
          }
          else if (activeActor.actionKind == 5) {
            level = 2;
            return;
          }
          else {
            return;
          }
        }
        activeActor.statusTicked = false;
        level = 2;
        return;
      case 1:
        if (activeActor.actionKind == 1) {
          // MP cannot go below zero, so 3 MP with a cost of 5 leaves 0. Only side 0 switches to
          // pose 3.
          int tmp = activeActor.hero.getMp() - itemChoice.mpCost;
          activeActor.hero.setMp(tmp < 0 ? 0 : tmp);
          if (levelGrid[currentTurn][0] == 0) {
            activeActor.setPose((byte) 3);
            subStep = 0;
          }
        }
        else if (activeActor.actionKind == 2) {
          effectPlayer.playItemEffect(hintSource.effectId, 1);
        }

        try {
          // A value of 1 makes the first level 2 pass bring the timer to zero, which starts
          // numbers and refresh. A negative value means the effect part of the turn is over.
          effectTimer = 1;
        } catch (Exception me) {
          System.err.println("load effect err!!");
          me.printStackTrace();
        }

        updateSelection();
        animating3 = false;
        break;
      case 2:
        // keys counts frames down from 5. At zero every flagged enemy is hidden, and all flags are
        // cleared, not only the set ones.
        if (damageFlag) {
          if (--keys == 0) {
            for (int i = 0; i < actorHighlight.length; ++i) {
              if (actorHighlight[i]) {
                enemies2[i].sprite.visible = false;
              }
              actorHighlight[i] = false;
            }
            damageFlag = false;
          }
        }
        // lost is the linger phase after the numbers finish. It ends only when every entry's
        // counter in digitPositions[i][4] has run out, and then it resets subStep.
        if (lost) {
          boolean interruptAnim = true;
          for (int i = 0; i < drawCount; ++i) {
            if (--digitPositions[i][4] > 0) {
              interruptAnim = false;
            }
          }
          if (interruptAnim) {
            drawCount = 0;
            subStep = 0;
            lost = false;
          }
        }
        // Each entry counts down. An entry that reaches zero is reloaded with 14, which the linger
        // phase then counts down again. Completion needs every entry to reach zero on the same
        // frame.
        if (animating3) {
          boolean animCompleted = true;
          for (int i = 0; i < drawCount; ++i) {
            if (--digitPositions[i][4] > 0) {
              animCompleted = false;
            }
            else {
              digitPositions[i][4] = 14;
            }
          }
          if (animCompleted) {
            drawCount = 0;
            // With statusTicked set, the numbers came from the status tick. An enemy (kind 1)
            // killed by it is hidden through the same 5-frame path. Otherwise commitSelection
            // applies the action.
            if (activeActor.statusTicked) {
              activeActor.refresh();
              if (activeActor.getKind() == 1 &&
                  isDefeated(activeActor)) {
                keys = 5;
                actorHighlight[levelGrid[currentTurn][1]] = true;
                damageFlag = true;
              }
            }
            else {
              commitSelection();
            }
            animating3 = false;
            lost = true;
          }
        }

        --effectTimer;

        // When the timer reaches zero, numbers start. A skill with zero power, or an item with no
        // HP or MP value, shows none.
        if (effectTimer == 0) {
          animating3 = true;
          if (activeActor.actionKind == 2) {
            if (hintSource.hpValue == 0 &&
                hintSource.mpValue == 0) {
              drawCount = 0;
            }
          }
          else if (itemChoice.power == 0) {
            drawCount = 0;
          }

          activeActor.refresh();
          System.gc();
        }

        // End-of-turn checks run only once the effect timer has passed zero and no number, hide or
        // linger animation is left. The order matters: an escape request skips to level 3, then a
        // finished battle ends phase 2, then allSlotsFilled goes to phase 4, and only then is the
        // status tick done.
        if (effectTimer < 0 && animating3 == false &&
            damageFlag == false &&
            lost == false) {

          if (escapeRequested) {
            level = 3;
            return;
          }

          else if (isFinished()) {
            setPhase((byte) 3);
            return;
          }

          else if (allSlotsFilled()) {
            setPhase((byte) 4);
            return;
          }
          else if (!activeActor.statusTicked) {
            activeActor.statusTicked = true;
            Combatant actor = activeActor;
            int temp;
            // A nonzero tick result is shown as a single number in entry 0.
            if ((temp = Effect.tickStatus(actor)) != 0) {
              animating3 = true;
              drawCount = 1;
              acted[0] = true;
              deadFlags[0] = true;
              countered = false;
              layoutDigits(0, temp, actor.sprite, actor.getKind());
            }
            Effect.updateStatus(actor.statuses, pixelScale);
            // When no number is shown, refresh happens here. Otherwise it happens when the numbers
            // finish.
            if (temp == 0) actor.refresh();
          }
          else {
            level = 3;
          }
          return;
        }
        return;
      case 3:
        // coins is the number of slots per round. After the last slot the round counter grows, and
        // input is taken again (phase 1) unless auto battle or an escape request keeps turns
        // running.
        if (++currentTurn == coins) {
          ++pixelScale;
          if (autoBattle || escapeRequested) {
            setPhase((byte) 2);
          }
          else {
            setPhase((byte) 1);
            battleResult = 0;
          }
          return;
        }
        level = 4;
        return;
      case 4: //process events
        // animating2 gates event processing. Each active command of a triggered group runs once
        // and is deactivated, and a group with no active command left is deactivated. animating2
        // is then recomputed from all groups.
        if (animating2 == true) {
          for (int i = 0; i < commands.size(); ++i) {
            Group m;
            if ((m = (Group) commands.elementAt(i)).isTriggered()) {
              boolean hasActivities = false;

              for (int j = 0; j < m.commands.size(); ++j) {
                Command n = (Command) m.commands.elementAt(j);
                if (n.isActive()) {
                  switch (n.type) {
                  case 0:
                    n.battle.animating = true;
                    n.battle.finish();
                    n.setActive(false);
                    break;
                  case 1:
                    n.showMessage();
                    n.setActive(false);
                    break;
                  case 2:
                    n.playSound();
                    n.setActive(false);
                    break;
                  case 3:
                    n.playMusic();
                    n.setActive(false);
                    break;
                  case 4: { //alter a party hero's attribute
                      Command n2 = n;
                      Vector heroes = RPGMIDlet.instance.heroData.list;
                      Hero hero2 = null;
                      for (int k = 0; k < heroes.size(); ++k) {
                        if (((Hero) heroes.elementAt(k)).id == n2.heroId) {
                          hero2 = (Hero) heroes.elementAt(k);
                          break;
                        }
                      }
                      if (hero2 != null) {
                        // The amount is negated when positive is false. Results never go below 1.
                        int delta = n2.amount;
                        if (!n2.positive) {
                          delta *= -1;
                        }
                        switch (n2.statIndex) {
                        case 0:
                          // A hero's max HP is capped at 9999, while an enemy's at the same index
                          // is capped at 99999.
                          hero2.setMaxHp(Math.min(Math.max(delta +
                              hero2.getMaxHp(), 1), 9999));
                          break;
                        case 1:
                          delta += hero2.getAttack();
                          hero2.setAttack(Math.min(Math.max(delta, 1), 9999));
                        case 2:
                          delta += hero2.getDefense();
                          hero2.setDefense(Math.min(Math.max(delta, 1), 255));
                        case 3:
                          delta += hero2.getAgility();
                          hero2.setAgility(Math.min(Math.max(delta, 1), 255));
                        case 4:
                          delta += hero2.getLuck();
                          hero2.setLuck(Math.min(Math.max(delta, 1), 255));
                        case 5:
                          hero2.setSpirit(Math.min(Math.max(delta +
                              hero2.getSpirit(), 1), 255));
                          break;
                        case 6:
                          hero2.setHitRate(Math.min(Math.max(delta +
                              hero2.getHitRate(), 1), 255));
                          break;
                        case 7:
                          hero2.setEvasion(Math.min(Math.max(delta +
                              hero2.getEvasion(), 1), 255));
                          break;
                        default:
                          break;
                        }
                      }
                      n.setActive(false);
                    }
                    break;
                  case 5: { //status on party members
                      Command n2 = n;
                      Combatant[] entity = n.battle.actors;
                      if (n2.allTargets) {
                        for (int k = 0; k < entity.length; ++k) {
                          // positive puts the status id in the fourth argument and otherwise in
                          // the second, with null in the other slot. Both rates are always 100.
                          Effect.applyStatus(
                              entity[k],
                              !n2.positive ? new int[] {n2.statusId} : null,
                              new byte[] {100},
                              n2.positive ? new int[] {n2.statusId} : null,
                              new byte[] {100});
                        }
                      }
                      else {
                        for (int k = 0; k < entity.length; ++k) {
                          if (entity[k].hero.id == n2.heroId) {
                            Effect.applyStatus(
                                entity[k],
                                !n2.positive ? new int[] {n2.statusId} : null,
                                new byte[] {100},
                                n2.positive ? new int[] {n2.statusId} : null,
                                new byte[] {100});
                          }
                        }
                      }
                      n.setActive(false);
                    }
                    break;
                  case 6:
                    n.changeItem();
                    n.setActive(false);
                    break;
                  case 7:
                    n.changeGold();
                    n.setActive(false);
                    break;
                  case 8:
                    n.changeExperience();
                    n.setActive(false);
                    break;
                  case 9:
                  { //play the hero's pending effect
                    Command n2 = n;
                    Combatant[] entity = n.battle.actors;
                    Hero element = null;
                    // There is no break, so when hero ids repeat, the last match wins.
                    for (int k = 0; k < entity.length; ++k) {
                      if (entity[k].hero.id == n2.heroId) {
                        element = entity[k].hero;
                      }
                    }
                    if (element != null) {
                      int[] array;
                      // The pending effect plays only when its first entry is nonzero. It is
                      // cleared either way.
                      if ((array = element.getPendingEffect())[0] != 0) {
                        n2.battle.effectPlayer.play(array[0], 1);
                      }
                      element.setPendingEffect(0, 0);
                    }
                    n.setActive(false);
                  }
                  break;
                  case 10:
                    n.changeEquipment();
                    n.setActive(false);
                    break;
                  case 11:
                    n.changeSkill();
                    n.setActive(false);
                    break;
                  case 12:
                  { //add or remove a trait
                    Command n2 = n;
                    Hero hero;
                    Hero hero2 = null;
                    if ((hero = RPGMIDlet.instance.heroData.find(n2.heroId)) != null) {
                      Vector a2 = hero.getTraits();
                      if (n2.positive) {
                        for (int k = 0; k < a2.size(); ++k) {
                          if (((String) a2.elementAt(k)).equals(n2.trait)) {
                            hero2 = hero;
                            break;
                          }
                        }
                        // A trait is added only if it is not already present, so the list holds no
                        // duplicates. Removal drops the first match only.
                        if (hero2 == null) {
                          hero.getTraits().addElement(n2.trait);
                        }
                      }
                      else {
                        for (int k = 0; k < a2.size(); ++k) {
                          if (((String) a2.elementAt(k)).equals(n2.trait)) {
                            a2.removeElementAt(k);
                            break;
                          }
                        }
                      }
                    }
                    n.setActive(false);
                  }
                  break;
                  case 13: { //alter an enemy's attribute
                      Command n2 = n;
                      Hero hero2;
                      // enemyIndex must be a valid index into enemies2.
                      if ((hero2 = n.battle.enemies2[n2.enemyIndex].hero) != null) {
                        int tmp = n2.amount;
                        if (!n2.positive) {
                          tmp *= -1;
                        }
                        switch (n2.statIndex) {
                        case 0:
                          hero2.setMaxHp(Math.min(Math.max(tmp + hero2.getMaxHp(), 1), 99999));
                          break;
                        case 1:
                          tmp += hero2.getAttack();
                          hero2.setAttack(Math.min(Math.max(tmp, 1), 9999));
                        case 2:
                          tmp += hero2.getDefense();
                          hero2.setDefense(Math.min(Math.max(tmp, 1), 255));
                        case 3:
                          tmp += hero2.getAgility();
                          hero2.setAgility(Math.min(Math.max(tmp, 1), 255));
                        case 4:
                          tmp += hero2.getLuck();
                          hero2.setLuck(Math.min(Math.max(tmp, 1), 255));
                        case 5:
                          hero2.setSpirit(Math.min(Math.max(tmp + hero2.getSpirit(), 1), 255));
                          break;
                        case 6:
                          hero2.setHitRate(Math.min(Math.max(tmp + hero2.getHitRate(), 1), 255));
                          break;
                        case 7:
                          hero2.setEvasion(Math.min(Math.max(tmp + hero2.getEvasion(), 1), 255));
                          break;
                        case 8:
                          hero2.setMaxMp(Math.min(Math.max(tmp + hero2.getMaxMp(), 1), 9999));
                          break;
                        case 9:
                          hero2.setMagic(Math.min(Math.max(tmp + hero2.getMagic(), 1), 9999));
                          break;
                        default:
                          break;
                        }
                      }
                      n.setActive(false);
                    }
                    break;
                  case 15:
                    n.addEnemy();
                    n.setActive(false);
                    break;
                  case 16: { //status on enemies
                      Command n2 = n;
                      Combatant[] entity = n.battle.enemies2;
                      if (n2.allTargets) {
                        for (int k = 0; k < entity.length; ++k) {
                          Effect.applyStatus(
                              entity[k],
                              !n2.positive ? new int[] {n2.statusId} : null,
                              new byte[] {100},
                              n2.positive ? new int[] {n2.statusId} : null,
                              new byte[] {100});
                        }
                      }
                      else {
                        for (int k = 0; k < entity.length; ++k) {
                          if (k == n2.enemyIndex) {
                            Effect.applyStatus(
                                entity[k],
                                !n2.positive ? new int[] {n2.statusId} : null,
                                new byte[] {100},
                                n2.positive ? new int[] {n2.statusId} : null,
                                new byte[] {100});
                          }
                        }
                      }
                      n.setActive(false);
                    }
                    break;
                  case 17:
                  { //fully restore party members
                    Command n2 = n;
                    Combatant[] entity3 = n.battle.actors;
                    if (n2.allTargets) {
                      for (int k = 0; k < entity3.length; ++k) {
                        entity3[k].statuses.removeAllElements();
                        entity3[k].hero.setHp(entity3[k].getFullHp());
                        entity3[k].hero.setMp(entity3[k].getFullMp());
                        entity3[k].refresh();
                      }
                    }
                    else {
                      for (int k = 0; k < entity3.length; ++k) {
                        if (entity3[k].hero.id == n2.heroId) {
                          entity3[k].statuses.removeAllElements();
                          entity3[k].hero.setHp(entity3[k].getFullHp());
                          entity3[k].hero.setMp(entity3[k].getFullMp());
                          entity3[k].refresh();
                        }
                      }
                    }
                    n.setActive(false);
                  }
                  break;
                  case 18: { //fully restore and show enemies
                      Command n2 = n;
                      Combatant[] entity3 = n.battle.enemies2;
                      if (n2.allTargets) {
                        for (int k = 0; k < entity3.length; ++k) {
                          entity3[k].statuses.removeAllElements();
                          entity3[k].hero.setHp(entity3[k].getFullHp());
                          entity3[k].hero.setMp(entity3[k].getFullMp());
                          entity3[k].sprite.visible = true;
                          entity3[k].refresh();
                        }
                      }
                      else {
                        for (int k = 0; k < entity3.length; ++k) {
                          if (k == n2.enemyIndex) {
                            entity3[k].statuses.removeAllElements();
                            entity3[k].hero.setHp(entity3[k].getFullHp());
                            entity3[k].hero.setMp(entity3[k].getFullMp());
                            entity3[k].sprite.visible = true;
                            entity3[k].refresh();
                          }
                        }
                      }
                      n.setActive(false);
                    }
                    break;
                  case 19:
                  { //replace a party member's hero
                    Command n2 = n;
                    int n3 = 0;

                    boolean b2 = false;
                    for (int k = 0; k < n2.battle.actors.length; ++k) {
                      if (n2.battle.actors[k].hero.id == n2.heroId) {
                        n3 = k;
                        b2 = true;
                        break;
                      }
                    }
                    // The slot keeps its position and gets the new hero. actionKind 5 sends its
                    // next turn straight to level 2.
                    if (b2) {
                      (n2.battle.actors[n3]).hero = null;
                      (n2.battle.actors[n3]).sprite = null;
                      (n2.battle.actors[n3]).hero =
                          RPGMIDlet.instance.heroData.find(n2.newHeroId);
                      (n2.battle.actors[n3]).actionKind = 5;
                      (n2.battle.actors[n3]).refresh();
                    }
                    n.setActive(false);
                  }
                  break;
                  case 20:
                    n.setSwitch();
                    n.setActive(false);
                    break;
                  case 21:
                    n.setVariable();
                    n.setActive(false);
                    break;
                  case 22:
                    n.waitFrames();
                    n.setActive(false);
                    break;
                  case 23:
                    n.battle.escapeRequested = true;
                    n.setActive(false);
                    break;
                  case 24:
                    n.battle.escapeRequested = false;
                    n.setActive(false);
                    break;
                  default:
                    break;
                  }
                }
                hasActivities |= n.isActive();
              }
              if (hasActivities == false) {
                m.active = false;
              }
            }
          }
          animating2 = Group.anyActive(commands);
          subStep = 0;
        }
        level = 0;
        // Round 0 (pixelScale 0) runs only the event groups. Setting currentTurn to coins - 1
        // makes level 3 reach coins at once, so the round ends and no combatant acts.
        if (pixelScale == 0) {
          currentTurn = coins - 1;
          level = 3;
          return;
        }
        return;
      case 5:
        currentTime = currentTime();
        // The escape message stays up for over 500 ms. In the battleOver case, defeated actors
        // come back with 1 HP before finish(). Otherwise a locked input goes to event processing.
        if (currentTime - startTime > 500L) {
          if (inputLocked == true) {
            if (battleOver) {
              for (int i = 0; i < actorCount; ++i) {
                if (isDefeated(actors[i])) {
                  actors[i].hero.setHp(1);
                }
              }
              finish();
              System.gc();
              return;
            }
            level = 4;
            inputLocked = false;
            return;
          }
          // After a successful escape, the escaper's sprite is hidden before level 2 runs.
          if (hasPendingAction) {
            frameSprite = activeActor.sprite;
            frameSprite.visible = false;
          }
          break;
        }
        else {
          return; // 500 ms
        }
      default:
        return;
      }
      level = 2;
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

}
