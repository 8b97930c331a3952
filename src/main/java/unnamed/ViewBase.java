package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for views. Kind identifies the subtype, and TextBlock sets 1.
 */
public abstract class ViewBase {

    public static void wipeIn(int frames)
	{
		// Only the first element is checked, so the buffer is refilled only if that element
		// differs.
		ViewBase.fillArray(Game.core.iconPixels, Game.core.alphaColor);
		for (int i = 0; i < frames; i++)
		{
			Game.core.draw();
			// Each frame stacks the overlay frames-i times over the scene, so fewer layers cover
			// it as frames pass.
			for (int c = i; c < frames; c++)
			{
				ViewBase.drawBuffer(Game.core.graphics, Game.core.iconPixels);
			}
			Game.core.flushGraphics();
			Screen.pause(33);
		}
		Game.core.draw();
		Game.core.flushGraphics();
	}

	public static void drawBuffer(Graphics g, int[] buffer)
	{
		g.drawRGB(buffer, 0, 0, 0, 0, Screen.screenWidth, Screen.screenHeight, true);
	}

	public static void fillArray(int[] a, int val)
	{
		// Assumes the array is all val when its first element is. An empty array throws.
		if (a[0] == val)
		{
			return;
		}
		for (int i = a.length - 1; i >= 0; i--)
		{
			a[i] = val;
		}
	}

	public static void showCredits(String[] lines)
	{
		Game.core.refreshScreen();
		int fontW = Screen.charWidth;
		int lineH = Screen.lineHeight;
		int count = lines.length;
		int scrollEnd = -lineH * count;
		int baseY = 200;
		// Scrolls up 1 px per 20 ms pause, from 200 until every line has passed the top. Any key
		// stops the scroll.
		for (int offset = baseY; offset > scrollEnd; offset--)
		{
			Screen.fillScreen(Game.core.graphics, 0);
			Game.core.graphics.setColor(13369497);
			for (int i = 0; i < count; i++)
			{
				Game.core.graphics.drawString(lines[i], Screen.originX + fontW, Screen.originY + lineH * i + offset, 0);
			}
			Game.core.graphics.setColor(0, 0, 0);
			// Black bands 15 px high at the top and bottom hide lines as they enter and leave.
			Game.core.graphics.fillRect(Screen.originX, Screen.originY-Screen.originY+0, 176, Screen.originY+15);
			Game.core.graphics.fillRect(Screen.originX, Screen.originY+200-15, 176, Screen.originY+15+Screen.maxHeight-Screen.screenHeight);
			Screen.clearLetterbox(Game.core.graphics);
			Game.core.canvas.flushGraphics();
			if (Game.core.getKeys() != 0)
			{
				break;
			}
			Screen.pause(20);
		}
		SoundManager.fadeOut(false, 0);
		Screen.pause(2000);
	}

	static public StringBuffer sharedBuffer = new StringBuffer();
    public static void wipeOut(int frames) {
		ViewBase.fillArray(Game.core.iconPixels, Game.core.alphaColor);
		for (int i = 0; i < frames; i++)
		{
			// The overlay count grows from 0 to frames-1 without redrawing the scene. The wipe
			// then ends on a black fill.
			for (int c = 0; c < i; c++)
			{
				ViewBase.drawBuffer(Game.core.graphics, Game.core.iconPixels);
			}
			Game.core.flushGraphics();
			Screen.pause(33);
		}
		Screen.fillScreen(Game.core.graphics, 0);
		Game.core.flushGraphics();
	}
	public byte kind;

}
