package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a skill animation (EffectTable.getEffect) over the battle: the units aimed at, or the
 * acting one, get the effect's frames, each shown for its time; struck units flash with their
 * attached overlay. It draws and flushes the battle's canvas itself and returns when done.
 */
public final class SceneRenderer {
    private final EffectData effect;
    private ActorSprite[] actors;

    private SceneRenderer(EffectData effect) {
        this.effect = effect;
    }

    public static SceneRenderer forAnimation(int animationId) {
        return new SceneRenderer(EffectTable.getEffect(animationId));
    }

    // The battle's sprites, each placed on its centre.
    public void setActors(ActorSprite[] actors) {
        this.actors = actors;
    }

    public void render(Display display, Graphics g, BattleCanvas battle) {
        int n = actors.length;
        // The area the animation redraws; the rest of the screen keeps the battle's frame.
        int x0 = ScreenMetrics.screenWidth;
        int y0 = ScreenMetrics.screenHeight;
        int x1 = 0;
        int y1 = 0;
        for (int i = 0; i < n; i++) {
            ActorSprite a = actors[i];
            if (a == null) {
                continue;
            }
            a.setPosition(a.x - a.width / 2, a.y - a.height / 2);
            if (a.targeted || a.selected) {
                x0 = Math.min(x0, a.x - 16);
                y0 = Math.min(y0, a.y - 16);
                x1 = Math.max(x1, a.x + a.width + 16);
                y1 = Math.max(y1, a.y + a.height + 16);
            }
        }
        Image image = null;
        try {
            if (effect != null) {
                image = Image.createImage(BattleCanvas.openResource(getClass(), "/images/effect/" + effect.image));
            }
        } catch (Exception e) {
            System.err.println("load effect err " + effect.image);
        }
        for (int f = 0; image != null && f < effect.frames && display.getCurrent() == battle.canvas; f++) {
            long start = System.currentTimeMillis();
            g.setClip(x0, y0, x1 - x0, y1 - y0);
            battle.paintBackground(g);
            if (effect.layer == 1) {
                drawFrame(g, image, f);
            }
            for (int i = 0; i < n; i++) {
                if (actors[i] != null && actors[i].overlay != null) {
                    actors[i].overlay.visible = f % 2 == 0;
                }
            }
            battle.paintPlayerUnits();
            battle.paintEnemyUnits();
            if (effect.layer != 1) {
                drawFrame(g, image, f);
            }
            battle.canvas.flushGraphics();
            long wait = effect.times[f] - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 0);
            } catch (InterruptedException e) {
                break;
            }
        }
        g.setClip(0, ScreenMetrics.top, ScreenMetrics.screenWidth, 200);
        for (int i = 0; i < n; i++) {
            if (actors[i] != null) {
                actors[i].attach(null);
            }
        }
    }

    // Draws frame f over the units aimed at, over their middle, or over the acting unit.
    private void drawFrame(Graphics g, Image image, int f) {
        int w = image.getWidth() / effect.frames;
        int h = image.getHeight();
        int sx = 0;
        int sy = 0;
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            ActorSprite a = actors[i];
            if (a == null || !(effect.place == 2 ? a.selected : a.targeted)) {
                continue;
            }
            int x = a.x + a.width / 2;
            int y = a.y + a.height / 2;
            if (effect.place == 1) {
                sx += x;
                sy += y;
                count++;
            } else {
                g.drawRegion(image, f * w, 0, w, h, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (count > 0) {
            g.drawRegion(image, f * w, 0, w, h, 0, sx / count, sy / count, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
