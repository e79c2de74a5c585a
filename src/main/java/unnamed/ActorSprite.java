package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit's battle sprite: an image of 4 actions (rows: stand, down, hurt, cast) of 2 frames
 * each, drawn at x,y with an optional tint and an attached overlay sprite.
 */
public final class ActorSprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    // Animates the frames; low detail turns it off.
    public boolean animated = true;
    // Marks set for SceneRenderer: the acting unit, a unit aimed at, a unit struck.
    public boolean selected;
    public boolean targeted;
    public boolean struck;
    // Draw with the tint.
    public boolean tinted;
    public int power;
    // The tint, ARGB: each channel scales the image's.
    public int tint = 0xffffffff;
    ActorSprite overlay;
    private final Image image;
    private int action;
    private int frame;
    private int ticks;

    private ActorSprite(Image image) {
        this.image = image;
        width = image.getWidth() / 2;
        height = image.getHeight() / 4;
    }

    public static ActorSprite create(int spriteId) {
        try {
            return new ActorSprite(Image.createImage(
                    BattleCanvas.openResource(ActorSprite.class, "/images/battle/" + spriteId + ".png")));
        } catch (Exception e) {
            System.err.println("load actor sprite " + spriteId + " err!");
            e.printStackTrace();
            return null;
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void attach(ActorSprite overlay) {
        this.overlay = overlay;
    }

    public void setTint(int argb) {
        tint = argb;
    }

    public void setAction(int action) {
        this.action = action;
        frame = 0;
    }

    // Its depth on screen: lower on screen is nearer.
    public int getPriority() {
        return y + height;
    }

    public void update() {
        if (animated && ++ticks % 8 == 0) {
            frame ^= 1;
        }
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (tinted) {
            int[] argb = new int[width * height];
            image.getRGB(argb, 0, width, frame * width, action * height, width, height);
            for (int i = 0; i < argb.length; i++) {
                int p = argb[i];
                int c = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    c |= ((p >>> shift & 0xff) * (tint >>> shift & 0xff) / 255) << shift;
                }
                argb[i] = c;
            }
            g.drawRGB(argb, 0, width, x, y, width, height, true);
        } else {
            g.drawRegion(image, frame * width, action * height, width, height, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (overlay != null) {
            overlay.setPosition(x, y);
            overlay.draw(g);
        }
    }
}
