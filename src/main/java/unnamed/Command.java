package unnamed;

import current.EffectPlayer;
import current.Hero;
import current.RPGMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One battle event command. Its type (0..24) picks what it does; the battle runs it once, when
 * its group's trigger holds.
 */
public final class Command {
    public int type;
    public BattleCanvas battle;
    public int heroId;
    public int newHeroId;
    public int enemyIndex;
    public int statIndex;
    public int statusId;
    public int amount;
    // Add rather than take away; for a status, add rather than remove.
    public boolean positive;
    public boolean allTargets;
    // The item, equipment, skill, switch or variable id.
    public int id;
    // The message, or the sound or music file.
    public String text;
    public String trait;
    private boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Shows the text on the battle's message line for 1.5 seconds.
    public void showMessage() {
        battle.message = text;
        hold(45, text);
    }

    public void playSound() {
        if (!Settings.soundEnabled) {
            return;
        }
        InputStream in = null;
        try {
            in = BattleCanvas.openResource(getClass(), "/sound/" + text);
            Player player = Manager.createPlayer(in, "audio/midi");
            player.prefetch();
            player.start();
        } catch (Exception e) {
            System.err.println("play sound err " + text);
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // Changes the battle's music.
    public void playMusic() {
        battle.playMusic("/sound/", text, -1);
    }

    public void changeItem() {
        EffectPlayer bag = RPGMIDlet.instance.database;
        change(bag, bag.getItem(id).id);
    }

    public void changeEquipment() {
        EffectPlayer bag = RPGMIDlet.instance.database;
        change(bag, bag.getEquipment(id).id);
    }

    public void changeGold() {
        RPGMIDlet.instance.database.addGold(positive ? amount : -amount);
    }

    public void changeExperience() {
        Vector heroes = RPGMIDlet.instance.heroData.list;
        for (int i = 0; i < heroes.size(); i++) {
            Hero hero = (Hero) heroes.elementAt(i);
            if (allTargets || hero.id == heroId) {
                hero.setExp(Math.max(0, hero.getExp() + (positive ? amount : -amount)));
            }
        }
    }

    // Teaches the hero the skill, or makes it forget it.
    public void changeSkill() {
        Hero hero = RPGMIDlet.instance.heroData.find(heroId);
        int index = hero.getSkillIds().indexOf(String.valueOf(id));
        if (positive && index < 0) {
            hero.getSkillIds().addElement(String.valueOf(id));
            hero.getSkillLevels().addElement(new Integer(hero.getLevel()));
        } else if (!positive && index >= 0) {
            hero.getSkillIds().removeElementAt(index);
            hero.getSkillLevels().removeElementAt(index);
        }
    }

    // A hidden enemy of the team joins the battle with full HP.
    public void addEnemy() {
        Combatant enemy = battle.enemies[enemyIndex];
        enemy.hero.setHp(enemy.getFullHp());
        enemy.sprite.visible = true;
        enemy.update();
    }

    public void setSwitch() {
        GameProgress.instance.progress.flags[id] = positive;
    }

    public void setVariable() {
        GameProgress.instance.progress.counts[id] = amount;
    }

    public void waitFrames() {
        hold(amount, null);
    }

    private void change(EffectPlayer bag, int itemId) {
        if (positive) {
            bag.add(itemId, amount);
        } else {
            bag.removeItem(itemId, amount);
        }
    }

    // Keeps drawing the battle, with the text on its message line, for the given frames.
    private void hold(int frames, String message) {
        Graphics g = battle.graphics;
        for (int i = 0; i < frames; i++) {
            battle.drawFrame();
            if (message != null) {
                g.setColor(0xffffff);
                g.drawString(message, GameConstants.messagePos[2], GameConstants.messagePos[3], Graphics.TOP | Graphics.HCENTER);
            }
            battle.canvas.flushGraphics();
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
