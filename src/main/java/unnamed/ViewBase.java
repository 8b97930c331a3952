/*
 * Provides static screen effects shared by the views: wipes that stack a full-screen ARGB buffer
 * over the game screen, and a scrolling credits roll. It also holds a StringBuffer reused for
 * building resource paths. Subclasses set kind to tag their type, as TextBlock sets 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ViewBase {

    /**
     * On step i the buffer is blended frames minus i times, so with 4 frames the layers go 4, 3,
     * 2, 1, followed by a plain redraw.
     */
    public static void wipeIn(int frames)
	{
		ViewBase.fillArray(GameScreen.instance.iconPixels, GameScreen.instance.alphaColor);
		for (int i = 0; i < frames; i++)
		{
			GameScreen.instance.draw();
			for (int c = i; c < frames; c++)
			{
				ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
			}
			GameScreen.instance.flushGraphics();
			TitleCanvas.pause(33);
		}
		GameScreen.instance.draw();
		GameScreen.instance.flushGraphics();
	}

	public static void drawBuffer(Graphics g, int[] buffer)
	{
		// Blends by each pixel's alpha, since processAlpha is true.
		g.drawRGB(buffer, 0, 0, 0, 0, TitleCanvas.canvasWidth, TitleCanvas.canvasHeight, true);
	}

	public static void fillArray(int[] a, int val)
	{
		// Skips the fill when the first element already matches, treating the array as already
		// filled. An empty array throws here.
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
		GameScreen.instance.refreshScreen();
		int fontW = TitleCanvas.charWidth;
		int lineH = TitleCanvas.lineHeight;
		int count = lines.length;
		int scrollEnd = -lineH * count;
		int baseY = 200;
		// Moves the text up one pixel per step from offset 200 until the last line is above the
		// top. Any key ends the roll early; the music then fades and a 2-second pause follows.
		for (int offset = baseY; offset > scrollEnd; offset--)
		{
			TitleCanvas.fillScreen(GameScreen.instance.graphics, 0);
			GameScreen.instance.graphics.setColor(13369497);
			for (int i = 0; i < count; i++)
			{
				GameScreen.instance.graphics.drawString(lines[i], TitleCanvas.originX + fontW, TitleCanvas.originY + lineH * i + offset, 0);
			}
			GameScreen.instance.graphics.setColor(0, 0, 0);
			GameScreen.instance.graphics.fillRect(TitleCanvas.originX, TitleCanvas.originY-TitleCanvas.originY+0, 176, TitleCanvas.originY+15);
			GameScreen.instance.graphics.fillRect(TitleCanvas.originX, TitleCanvas.originY+200-15, 176, TitleCanvas.originY+15+TitleCanvas.screenHeight-TitleCanvas.canvasHeight);
			TitleCanvas.clearLetterbox(GameScreen.instance.graphics);
			GameScreen.instance.canvas.flushGraphics();
			if (GameScreen.instance.getKeys() != 0)
			{
				break;
			}
			TitleCanvas.pause(20);
		}
		Level.fadeOutMusic(false, 0);
		TitleCanvas.pause(2000);
	}

	static public StringBuffer sharedBuffer = new StringBuffer();
    public static void wipeOut(int frames) {
		ViewBase.fillArray(GameScreen.instance.iconPixels, GameScreen.instance.alphaColor);
		for (int i = 0; i < frames; i++)
		{
			// Step i draws i layers, so they go 0, 1, 2 up to frames-1, the reverse of wipeIn. The
			// screen ends filled with 0.
			for (int c = 0; c < i; c++)
			{
				ViewBase.drawBuffer(GameScreen.instance.graphics, GameScreen.instance.iconPixels);
			}
			GameScreen.instance.flushGraphics();
			TitleCanvas.pause(33);
		}
		TitleCanvas.fillScreen(GameScreen.instance.graphics, 0);
		GameScreen.instance.flushGraphics();
	}
	public byte kind;

}
