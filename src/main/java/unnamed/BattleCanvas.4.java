package unnamed;
import java.util.Vector;

import current.Effect;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleCanvas extends Canvas implements BattleLayout, Runnable {

  private boolean predelay;
  private int[] characterIDs;
  byte level;
  private byte mode;
  private byte sum;
  byte step;
  int playercount;
  int enemycount;
  private Battle hisenemy;
  Unit[] player;
  Unit[] enemys;
  private Unit temp;
  private Sprite mobb;
  private Sprite arrow;
  Sprite skyline;
  private Sprite longp;
  private Sprite mpGauge;
  private Sprite hpGauge;
  private Sprite us;
  private Sprite atkbut2;
  private Sprite ata;
  private Sprite digits;
  private Sprite effectIcon;
  private int mliststat;
  int guiselected;
  String sum1;
  private long map1;
  private long map2;
  private int deadcount;
  private Vector lvlup;
  private int floatOffset;
  private int effectTick;
  Graphics ray;
  public int difficultyLevel;
  private int xCord;
  private int[] poz;
  private int thismuch;
  private int mblock;
  private int pointing;
  private int xpos;

  public final void paintBattle(Graphics graphics) {
    drawMessage(graphics);
    paintUnitPanel(graphics, pointing);
  }

  private void drawTurnMarker(ActorSprite actorSprite, boolean flag, int i, int j) {
    arrow.setFrame(flag ? 1 : 0);
    // Centres the marker above the sprite, 5 pixels over its top. i adds a horizontal shift; frame
    // 1 is used when flag is set.
    arrow.setPosition(actorSprite.x + (actorSprite.width - arrow.getWidth()) / 2 + i, actorSprite.y - 5);
    arrow.paint(ray);
  }

  public final void paintBackground(Graphics graphics) {
    skyline.paint(graphics);
  }

  private void drawMessage(Graphics graphics) {
    if (level == 1) {
      graphics.setColor(0xffffff);
      switch (mode) {
        case 0:
        case 1: // '\001'
          graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
          return;
        case 2:
        case 3: // '\003'
          // text longer than the visible width scrolls to the left and wraps around
          if (sum1.length() > difficultyLevel) {
            // The offset drops by 2 on each paint. Once the whole string (length times xCord) has
            // passed the left edge, it restarts at difficultyLevel times xCord. For example, 20
            // characters with xCord 6 restart once xpos goes below -120.
            xpos -= 2;
            if (xpos < -(sum1.length() * xCord)) {
              xpos = difficultyLevel * xCord;
            }
            // Anchor 20 is LEFT|TOP, so xpos is the left edge of the text. Elsewhere, anchor 17
            // (HCENTER|TOP) centres it on messagePos[2].
            graphics.drawString(sum1, xpos, messagePos[3], 20);
          } else {
            graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
          }
          return;
      }
    } else
    if (level == 2) {
      if (step == 2) {
        if (temp.status == 0) {
          graphics.setColor(0xffcc99);
          graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
          return;
        }
        if (temp.status == 1) {
          graphics.setColor(0xffff00);
          graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
          return;
        }
        if (temp.status == 2) {
          graphics.setColor(0xffff00);
          graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
          return;
        }
      } else
      if (step == 5 && map2 - map1 < 500L) {
        graphics.setColor(0xffffff);
        graphics.drawString(sum1, messagePos[2], messagePos[3], 17);
        return;
      }
    } else
    if (level == 3 || level == 4) {
      graphics.setColor(0xffffff);
      if (lvlup.size() > 0) {
        // deadcount indexes lvlup. Once it reaches the end, no message is drawn.
        if (deadcount < lvlup.size()) {
          graphics.drawString((String) lvlup.elementAt(deadcount), messagePos[2], messagePos[3], 17);
        }
      }
    }
  }

  public final void paintPlayerUnits() {
    for (int i = 0; i < playercount; i++) {
      // Only available units animate, but every unit is still drawn.
      if (isAvailable(player[i])) {
        player[i].sprite.update();
      }
      player[i].sprite.draw(ray);
      if (level != 2) {
        us.setPosition(player[i].sprite.x + (player[i].sprite.width - us.getWidth()) / 2, player[i].sprite.y + player[i].sprite.height + 3);
        us.paint(ray);

        // The bars sit inside the us frame with a 1-pixel inset, with HP on row 1 and MP on row 4.
        drawBar(ray, ata, player[i].stats.getHp(), player[i].getHpValue(), us.getX() + 1, us.getY() + 1, us.getWidth() - 2, true);
        drawBar(ray, atkbut2, player[i].stats.getMp(), player[i].getMpValue(), us.getX() + 1, us.getY() + 4, us.getWidth() - 2, true);
        Vector vector;
        if ((vector = player[i].effects) != null) {
          Effect effect = null;
          for (int j = 0; j < vector.size(); j++) {
            if ((effect = (Effect) vector.elementAt(j)) != null && effect.frameIndex >= 0) {
              effectIcon.setFrame(effect.frameIndex);
              // Icons are placed by list index, so null or negative-frame effects leave a gap
              // instead of packing the row.
              effectIcon.setPosition(player[i].sprite.x + effectIcon.getWidth() * j, us.getY() - 2 - effectIcon.getHeight());
              effectIcon.paint(ray);
            }
          }

        }
      }
    }
  }

  public final void paintEnemyUnits() {
    int i = 0;
    for (i = 0; i < enemycount; i++) {
      enemys[i].sprite.draw(ray);
      enemys[i].sprite.update();
    }
    // A second pass is used so that effect icons are painted over every enemy sprite, not just
    // earlier ones.
    for (i = 0; i < enemycount; i++) {
      if (!isDefeated(enemys[i]) && enemys[i].sprite.visible) {
        Vector vector;
        Effect effect = null;
        // cycles through the enemy's effects, one icon at a time
        if ((vector = enemys[i].effects) != null && vector.size() > 0 && (effect = (Effect) vector.elementAt(effectTick % vector.size())) != null && effect.frameIndex >= 0) {
          effectIcon.setFrame(effect.frameIndex);
          // Uses integer division. With height 40 and floatOffset 4, the icon sits 6 pixels below
          // getY().
          effectIcon.setPosition(enemys[i].getX(), enemys[i].getY() + (enemys[i].getHeight() / 2 + floatOffset) / 4);
          effectIcon.paint(ray);
        }
      }
    }

  }

  final void drawSlotStatus() {
    if (level == 1) {
      // Slots before guiselected show their status marker. A status outside 0 to 2 keeps whatever
      // frame mobb last had.
      for (int i = 0; i <= guiselected; i++) {
        if (i != guiselected) {
          switch (player[i].status) {
            case 0:
              mobb.setFrame(5);
              break;
            case 1:
              mobb.setFrame(6);
              break;
            case 2:
              mobb.setFrame(7);
              break;
          }
          if (!isDefeated(player[i]) && isAvailable(player[i])) {
            // poz and offsets store x,y pairs, so slot i is at poz[2i] and poz[2i+1].
            mobb.setPosition(poz[i << 1] + offsets[2], poz[(i << 1) + 1] + slotBaseY + offsets[3]);
            mobb.paint(ray);
          }
        } else
        if (mode != 0) {
          if (mode == 2 || mode == 1 && sum == 2) {
            mobb.setFrame(6);
          } else
          if (mode == 3 || mode == 1 && sum == 3) {
            mobb.setFrame(7);
          } else
          if (mode == 1) {
            mobb.setFrame(5);
          }
          mobb.setPosition(poz[guiselected << 1] + offsets[2], poz[(guiselected << 1) + 1] + slotBaseY + offsets[3]);
          mobb.paint(ray);
        } else
        if (mblock < 5) {
          // opening animation: the four outer markers move in towards the centre
          for (int j = 4; j >= 0; j--) {
            mobb.setFrame(j);
            switch (j) {
              case 0: // '\0'
                // The centre marker always uses frame 5, overriding the frame set above.
                mobb.setFrame(5);
                mobb.setPosition(poz[guiselected << 1] + offsets[j << 1], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 1: // '\001'
                mobb.setPosition((poz[guiselected << 1] + offsets[j << 1]) - distance[mblock], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 2: // '\002'
                mobb.setPosition(poz[guiselected << 1] + offsets[j << 1] + distance[mblock], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]);
                break;
              case 3: // '\003'
                mobb.setPosition(poz[guiselected << 1] + offsets[j << 1], (poz[(guiselected << 1) + 1] + slotBaseY + offsets[(j << 1) + 1]) - distance[mblock]);
                break;
              case 4: // '\004'
                mobb.setPosition(poz[guiselected << 1] + offsets[j << 1], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(j << 1) + 1] + distance[mblock]);
                break;
            }
            mobb.paint(ray);
          }
          mblock++;
        } else {
          for (int k = 0; k < 5; k++) {
            // The entry at mliststat is drawn with its highlighted frame, k + 5.
            if (k == mliststat) {
              mobb.setFrame(k + 5);
              mobb.setPosition(poz[guiselected << 1] + offsets[k << 1], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(k << 1) + 1]);
              mobb.paint(ray);
            } else {
              mobb.setFrame(k);
              mobb.setPosition(poz[guiselected << 1] + offsets[k << 1], poz[(guiselected << 1) + 1] + slotBaseY + offsets[(k << 1) + 1]);
              mobb.paint(ray);
            }
          }
        }
      }
    }
  }

  /**
   * selected must be between 0 and playercount - 1. Every unit is ticked on every call.
   */
  public final void paintUnitPanel(Graphics graphics, int selected) {
    int xPos = 0;
    for (int i = playercount - 1; i >= 0; i--) {
      player[i].tick();
      if (i != selected) {
        player[i].icon.setFrame(1);
        // Other icons fill slots left to right, 15 pixels apart, each 5 pixels higher than the
        // previous one. With 3 units they sit at x 2 and 17, 10 and 5 pixels below the base line.
        player[i].icon.setPosition(2 + 15 * xPos, Screen.screenheight + 200 - 66 + (playercount - 1 - xPos) * 5);
        player[i].icon.paint(graphics);
        xPos++;
      }
    }
    player[selected].icon.setFrame(0);
    // The selected icon always takes the last slot on the base line.
    player[selected].icon.setPosition(2 + ((playercount - 1) * 15), Screen.screenheight + 200 - 66);
    player[selected].icon.paint(graphics);

    longp.setPosition(thismuch - 14, Screen.screenheight + 200 - longp.getHeight());
    longp.paint(graphics);

    longp.setPosition(thismuch - 7, Screen.screenheight + 200 - longp.getHeight());
    longp.paint(graphics);
    // Each bar starts 1 pixel inside the bottom of its longp frame and spans the frame height
    // minus 2.
    drawBar(graphics, hpGauge, player[selected].stats.getHp(), player[selected].getHpValue(), thismuch - 14 + 1, longp.getY() + longp.getHeight() - 1, longp.getHeight() - 2, false);
    drawBar(graphics, mpGauge, player[selected].stats.getMp(), player[selected].getMpValue(), thismuch - 7 + 1, longp.getY() + longp.getHeight() - 1, longp.getHeight() - 2, false);
    drawNumber(graphics, digits, player[selected].stats.getHp(), thismuch - 14, longp.getY(), 0, 36, false);
    drawNumber(graphics, digits, player[selected].stats.getMp(), thismuch - 7, longp.getY(), 0, 36, false);
  }

  private static boolean isDefeated(Unit unit) {
    // State 2 counts as defeated.
    if (unit.getState() == 2) {
      return true;
    }
    return false;
  }

  private static boolean isAvailable(Unit unit) {
    // A null or inactive unit counts as unavailable.
    if (unit == null) {
      return false;
    }
    if (!unit.isActive()) {
      return false;
    }
    return true;
  }

}
