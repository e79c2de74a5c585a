package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final public class BattleCanvas extends Canvas implements BattleLayout, Runnable
{
	private boolean running;

	// Units.
	int actorCount, enemyCount;
	Unit[] actors, enemies2;
	private Sprite doorSprite;
	Player bgmPlayer;

	private int coins;
	int[][] levelGrid;
	private int digestD;
	
	/**
	 * Fills or sorts the first coins rows of levelGrid. Each row holds the side (0 actor, 1
	 * enemy), the index in that side's array, and the power.
	 */
	private void rankUnits(byte mode)
	{
		switch (mode)
		{
		case 0:	// From high to low.
		{
			// Bubble sort by power, highest first; equal powers keep their order.
			for (int i = 0; i < coins - 1; i++)
			{
				for (int j = 0; j < coins - 1 - i; j++)
				{
					if (levelGrid[j][2] < levelGrid[j + 1][2])
					{
						int[] tempArray = levelGrid[j];
						levelGrid[j] = levelGrid[j + 1];
						levelGrid[j + 1] = tempArray;
					}
				}
			}
			break;
		}
		case 1:	// Put every unit into a random free slot.
		{
			for (int i = 0; i < coins; i ++)
			{
				levelGrid[i][2] = 0;
			}
				
			for (int i = 0; i < coins; i ++)
			{
				// The shift leaves a non-negative 16-bit value, so the modulo never goes negative.
				// Rows whose column 2 is non-zero are taken and the search probes onward with
				// wrap-around. This needs coins to be at most levelGrid.length and equal to
				// actorCount plus enemyCount.
				int dest = (random.nextInt() >>> 16) % coins;
				while (levelGrid[dest][2] != 0)
				{
					dest = (dest + 1) % coins;
				}
				if (i < actorCount)
				{
					levelGrid[dest][0] = 0;
					levelGrid[dest][1] = i;
					levelGrid[dest][2] = actors[i].getPower();
				}
				else
				{
					levelGrid[dest][0] = 1;
					levelGrid[dest][1] = i - actorCount;
					levelGrid[dest][2] = enemies2[i - actorCount].getPower();
				}
			}
			break;
		}
		case 2:	// Actors first, then enemies, power varied by up to 20% either way.
		{
			for (int i = 0; i < coins; i++)
			{
				if (i < actorCount)
				{
					levelGrid[i][0] = 0;
					levelGrid[i][1] = i;
					levelGrid[i][2] = actors[i].getPower();
					// The offset is -20..20 percent, truncated toward zero. For example, power 150
					// with offset -20 gives 150 + 150 * -20 / 100 = 120.
					levelGrid[i][2] += levelGrid[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
				else
				{
					levelGrid[i][0] = 1;
					levelGrid[i][1] = i - actorCount;
					levelGrid[i][2] = enemies2[i - actorCount].getPower();
					levelGrid[i][2] += levelGrid[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
			}
			break;
		}
		case 3:	// Enemies first, then actors, power varied by up to 20% either way.
		{
			for (int i = 0; i < coins; i++)
			{
				if (i < enemyCount)
				{
					levelGrid[i][0] = 1;
					levelGrid[i][1] = i;
					levelGrid[i][2] = enemies2[i].getPower();
					levelGrid[i][2] += levelGrid[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
				else
				{
					levelGrid[i][0] = 0;
					levelGrid[i][1] = i - enemyCount;
					levelGrid[i][2] = actors[i - enemyCount].getPower();
					levelGrid[i][2] += levelGrid[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	private void playMusic(String dir, String name, int count)
	{
		// When sound is off, any player still running is left as it is.
		if (Settings.soundEnabled)
		{
			// Releases the previous player before a new one replaces bgmPlayer.
			closeMusic2();
		}
		else
		{
			return;
		}
		try
		{
			InputStream in = openResource(getClass(), dir + name);
			if (in != null)
			{
				bgmPlayer = Manager.createPlayer(in, "audio/midi");
				bgmPlayer.prefetch();
				// Must follow prefetch, since a started player rejects loop count changes.
				bgmPlayer.setLoopCount(count);
				VolumeControl volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
				volumeControl.setLevel(Settings.getVolume());
				bgmPlayer.start();
				in.close();
			}
		}
		catch (Exception e)
		{
			System.err.println("load background music err " + name);
			e.printStackTrace();
		}
	}

	public static Sprite loadSprite(Sprite sp, String directory, String filename, int w, int h) {
		if (sp != null) {
			return sp;
		}

		// directory is joined to the file name with no separator, so it has to end with one
		// itself.
		StringBuffer sb = new StringBuffer();
		sb.append("/images/");
		sb.append(directory);
		sb.append(filename);
		try {
			// A width or height below 1 loads the whole image as a single frame.
			if (w >= 1 && h >= 1) {
				sp = new Sprite(Image.createImage(sb.toString()), w, h);
			} else {
				sp = new Sprite(Image.createImage(sb.toString()));
			}
		} catch (Exception e) {
			System.out.println("\u8f09\u5165\u5716\u7247 " + filename + "\u932f\u8aa4\uff01");
			e.printStackTrace();
		}

		// Returns null when loading fails.
		return sp;
	}
	
	private static void drawBar(Graphics g, Sprite bar, int current, int max, int x, int y, int len, boolean horizontal) {
		// Scaled by 10000 to keep precision in integer math. For example, len 50, current 30 and
		// max 120 give 2500, then 12. max must be non-zero, and current above about 214748
		// overflows.
		int barLen = len * (current * 10000 / max) / 10000;
		if (current == 0)
			return;
		if (horizontal) {
			// Paints one pixel step at a time, so barLen is also the number of paints. A bar of
			// length 1 shows only frame 0.
			for (int i = x; i < barLen + x; i++) {
				// End frames at both ends, middle frame in between.
				if(i == x)
				{
					bar.setFrame(0);
				}
				else if(i == barLen + x - 1)
				{
					bar.setFrame(2);
				}
				else
				{
					bar.setFrame(1);
				}
				bar.setPosition(i, y);
				bar.paint(g);
			}
		} else {
			// The vertical bar grows upward and ends just above y.
			for (int i = y - barLen; i < y; i++) {
				if(i == y - barLen)
				{
					bar.setFrame(0);
				}
				else if(i == y - 1)
				{
					bar.setFrame(2);
				}
				else
				{
					bar.setFrame(1);
				}
				bar.setPosition(x, i);
				bar.paint(g);
			}
		}
	}

	private static int[] newFilledArray(int length, int height, int obj) {
		int[] state = new int[length * height];
		for (int i = 0; i < state.length; i++) {
			state[i] = obj;
		}
		return state;
	}

	/**
	 * The array has one entry for xpos 0 and 1, and xpos entries for 2 to 4. Other xpos values, or
	 * framenum outside 1..14, return null.
	 */
	private static int[] getFrameIndices(int xpos, int framenum) {
		switch (xpos) {
		case 0:
		case 1:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 7:
			case 11:
			case 12:
			case 13:
			case 14:
				return new int[]{0};
			case 4:
			case 6:
			case 8:
			case 10:
				return new int[]{1};
			case 9:
				return new int[]{2};
			}
			break;
		case 2:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 13:
			case 14:
				return new int[]{0, 0};
			case 5:
			case 7:
				return new int[]{1, 0};
			case 6:
			case 12:
				return new int[]{0, 1};
			case 8:
				return new int[]{2, 1};
			case 9:
				return new int[]{3, 2};
			case 10:
				return new int[]{2, 3};
			case 11:
				return new int[]{1, 2};
			}
			break;
		case 3:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
				return new int[]{0, 0, 0};
			case 5:
				return new int[]{1, 0, 0};
			case 6:
			case 8:
				return new int[]{0, 1, 0};
			case 7:
			case 9:
				return new int[]{1, 0, 1};
			case 10:
				return new int[]{2, 1, 0};
			case 11:
				return new int[]{3, 2, 1};
			case 12:
				return new int[]{2, 3, 2};
			case 13:
				return new int[]{1, 2, 3};
			case 14:
				return new int[]{0, 1, 2};
			}
			break;
		case 4:
			switch (framenum) {
			case 1:
			case 2:
			case 3:
			case 4:
				return new int[]{0, 0, 0, 0};
			case 5:
				return new int[]{1, 0, 0, 0};
			case 6:
				return new int[]{0, 1, 0, 0};
			case 7:
			case 9:
				return new int[]{1, 0, 1, 0};
			case 8:
				return new int[]{0, 1, 0, 1};
			case 10:
				return new int[]{2, 1, 0, 1};
			case 11:
				return new int[]{3, 2, 1, 0};
			case 12:
				return new int[]{2, 3, 2, 1};
			case 13:
				return new int[]{1, 2, 3, 2};
			case 14:
				return new int[]{0, 1, 2, 3};
			}
			break;

		}
		return null;
	}

	private static void drawNumber(Graphics g, Sprite font, int num, int offsetX, int offsetY, int gap, int anchor,
			boolean vertical) {
		int x = offsetX, y = offsetY;
		int counter = 0;
		// Count digits total:
		int rest = num;
		// A do-while so that 0 still counts as one digit and is drawn.
		do {
			counter++;

			rest /= 10;
		} while (rest != 0);
		// Translate x and y position by anchor:
		switch (anchor) {
		case Graphics.TOP | Graphics.LEFT:
			x = offsetX;
			y = offsetY;
			break;
		case Graphics.TOP | Graphics.HCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY;
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY;
			}
			break;
		case Graphics.TOP | Graphics.RIGHT:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY;
			} else {
				x = offsetX - font.getWidth();
				y = offsetY;
			}
			break;
		case Graphics.HCENTER | Graphics.VCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY - font.getHeight() / 2;
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;
		case Graphics.LEFT | Graphics.VCENTER:
			if (vertical) {
				y = offsetY - font.getHeight() / 2;
				x = offsetX;
			} else {
				x = offsetX;
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;
		case Graphics.BOTTOM | Graphics.RIGHT:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY - font.getHeight();
			} else {
				x = offsetX - font.getWidth();
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;
		case Graphics.RIGHT | Graphics.VCENTER:
			if (vertical) {
				x = offsetX - counter * (font.getWidth() + gap);
				y = offsetY - font.getHeight() / 2;
			} else {
				x = offsetX - font.getWidth();
				y = offsetY - (counter * (font.getHeight() + gap)) / 2;
			}
			break;

		case Graphics.BOTTOM | Graphics.HCENTER:
			if (vertical) {
				x = offsetX - (counter * (font.getWidth() + gap)) / 2;
				y = offsetY - font.getHeight();
			} else {
				x = offsetX - font.getWidth() / 2;
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;

		case Graphics.BOTTOM | Graphics.LEFT:
			if (vertical) {
				x = offsetX;
				y = offsetY - font.getHeight();
			} else {
				x = offsetX;
				y = offsetY - counter * (font.getHeight() + gap);
			}
			break;
		}
		// Draw one by one:
		for (int n = 0; n < counter; n++) {
			int num_lit = 0;
			// Find one digit - unit, decade, hundreds.
			switch (counter - n) {
			case 1:
				// Unit.
				num_lit = num % 10;
				break;
			case 2:
				// Decade.
				num_lit = num / 10;
				num_lit %= 10;
				break;
			case 3:
				num_lit = num / 100;
				break;
			}
			font.setFrame(num_lit);
			// When vertical is true, the digits advance along x.
			if (vertical) {
				font.setPosition(x + (font.getWidth() + gap) * n, y);
			} else {
				font.setPosition(x, y + (font.getHeight() + gap) * n);
			}
			font.paint(g);
		}
	}

	final void finish() {
		for (int i = 0; i < actorCount; i++) {
			if (isDefeated(actors[i])) {
				actors[i].view.setAction(1);
			}
		}
		// Defeated actors are switched to action 1 before the music stops.
		closeMusic2();
		running = true;
	}

	private void closeMusic2() {
		// Close runs even when stop fails, and null lets playMusic build a new player.
		if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED) {
			try {
				bgmPlayer.stop();
			} catch (MediaException ex) {
				System.err.println("music of background is field in closeMusic()!");
				ex.printStackTrace();
			}
			bgmPlayer.close();
			bgmPlayer = null;
			return;
		}
	}
	
	private static int pickTarget(Unit[] units)
	{
		int index = 0;
		// rand is 1..100, so the branches get 39, 30 and 31 chances in 100. units must be
		// non-empty.
		int rand = (random.nextInt() >>> 16) % 100 + 1;
		if (rand < 40)	// Pick one at random.
		{
			index = rand % units.length;
		}
		else if (rand >= 40 && rand < 70)	// Pick the highest priority among units not in status 2.
		{
			for (int i = 0; i < units.length; i++)
			{
				if (units[i].getStatus() != 2)
				{
					// Index 0 is the starting candidate and is kept when no other unit beats it,
					// whatever its status.
					if (units[i].view.getPriority() > units[index].view.getPriority())
					{
						index = i;
					}
				}
			}
		}
		else	// Pick the lowest priority among units not in status 2.
		{
			for (int i = 0; i < units.length; i++)
			{
				if (units[i].getStatus() != 2)
				{
					if (units[i].view.getPriority() < units[index].view.getPriority())
					{
						index = i;
					}
				}
			}
		}
		return index;
	}
}
