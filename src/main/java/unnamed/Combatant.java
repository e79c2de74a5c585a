package unnamed;

import current.Effect;
import current.Hero;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * A unit in battle: a hero of the party (team 0) or an enemy (team 1), with its sprite, portrait,
 * statuses and the command chosen for this round.
 */
public final class Combatant {
    public Hero hero;
    public ActorSprite sprite;
    // The portrait shown in the party panel (heroes only).
    public Sprite icon;
    // Vector of current.Effect.
    public Vector statuses = new Vector();
    // 0 attack, 1 skill, 2 item, 3 escape, 5 skip.
    public byte action;
    public int actionId;
    public int targetSlot;
    public boolean statusTicked;
    private boolean enabled = true;
    private int state;
    private int team;
    private int x;
    private int y;
    private int fullHp;
    private int ticks;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Whether the unit may act this round.
    public boolean isActive() {
        return enabled;
    }

    // True when the can't-act statuses no longer agree with whether the unit may act.
    public boolean needsStatusCheck() {
        return enabled == Effect.hasStatus(statuses, 1);
    }

    // 0 standing, 2 defeated.
    public int getState() {
        return state;
    }

    // Picks the sprite's action: 0 stand, 1 down, 3 cast.
    public void setPose(int pose) {
        if (sprite != null) {
            sprite.setAction(pose);
        }
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return sprite.height;
    }

    // Keeps the full HP that the HP bars measure against.
    public void setFullHp(int hp) {
        fullHp = hp;
    }

    public int getFullHp() {
        return fullHp;
    }

    public int getFullMp() {
        return hero.getMaxMp();
    }

    public void setTeam(int team) {
        this.team = team;
    }

    public int getTeam() {
        return team;
    }

    // Turn-order power.
    public int getPower() {
        return hero.getAgility();
    }

    // Readies an enemy: full HP bar and its sprite at x,y; one that joins later starts hidden.
    public void init() {
        update();
        sprite.visible = hero.type != 1;
    }

    /**
     * Re-reads the hero: no HP left makes the unit defeated, HP makes it stand. A unit without
     * a sprite (new, or given another hero) gets the hero's sprite, full HP and portrait.
     */
    public void update() {
        if (sprite == null) {
            sprite = ActorSprite.create(hero.spriteId);
            if (Settings.lowDetail) {
                sprite.animated = false;
            }
            setFullHp(hero.getStats()[1]);
            if (team == 0) {
                icon = BattleCanvas.loadSprite(null, "", hero.spritePath, 32, 66);
            }
        }
        sprite.setPosition(x, y);
        state = hero.getHp() <= 0 ? 2 : 0;
        setPose(state == 2 ? 1 : 0);
    }

    // Animates the portrait: a defeated hero's blinks.
    public void tick() {
        ticks++;
        if (icon != null) {
            icon.setVisible(state != 2 || (ticks & 8) == 0);
        }
    }
}
