/*
 * Holds one message read from a data stream and plays it on the shared game screen. The
 * constructor reads color ranges, the text, timing and layout fields, plus image and label fields
 * for layouts 1 to 3. showText then derives the text area, the row positions and the image
 * placement. It reveals the text one character per step and, whenever a page fills and again at
 * the end, shows a blinking marker until a key arrives. drawText repaints the whole scene and the
 * current page on each call using the position fields that showText sets, so that setup has to
 * happen before drawText runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBlock extends ViewBase
{

	/**
	 * Draws the frame in three pieces: frame 0 at x, frame 1 tiled every 14 pixels from x+14 until
	 * the position reaches the canvas width, and frame 2 last at canvasWidth-14 so it covers the
	 * tile there. With a 176-pixel canvas and x of 0, tiles land at 14, 28 and so on up to 176.
	 */
	public static void drawSpeakFrame(int x, int y)
	{
		GameScreen.instance.speakFrame.setFrame(0);
		GameScreen.instance.speakFrame.setPosition(x, y);
		GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
		GameScreen.instance.speakFrame.setFrame(1);
		int i = x;
		while (i < TitleCanvas.canvasWidth)
		{
			i += 14;
			GameScreen.instance.speakFrame.setPosition(i, y);
			GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
		}
		GameScreen.instance.speakFrame.setFrame(2);
		GameScreen.instance.speakFrame.setPosition(TitleCanvas.canvasWidth - 14, y);
		GameScreen.instance.speakFrame.paint(GameScreen.instance.graphics);
	}

	/**
	 * Pads a step to 33 milliseconds: a step that took 10 ms pauses 23 ms, while one that took 40
	 * ms does not pause.
	 */
	private static void waitFrame(long startTime)
	{
		long frameTime = System.currentTimeMillis() - startTime;
		if (frameTime < 33L)
		{
			TitleCanvas.pause((int)(33L - frameTime));
		}
	}

	public int top;
	public int imageX;
	public int imageY;
	public int textY;
	public int row0Y;
	public int row1Y;
	public int row2Y;
	public int columns0;
	public int columns1;
	public int columns2;
	/**
	 * Each row holds a color, a first index and an end index; a range covers characters from its
	 * first index up to but not including its end.
	 */
	public int[][] colorRanges;
	public String text;
	public int charDelay;
	public boolean showFrame;
	public int verticalAlign;
	public int layout;
	public boolean hasOutline;
	public String label;
	public int textColor;
	public int outlineColor;
	public int alignment;
	public String imageName;
	public boolean hasSecondImage;
	public String secondImageName;
	public int secondOffsetX;
	public int secondOffsetY;
	public int horizontalAlign;

	/**
	 * Sets kind to 1 and reads the fields in stream order. An IOException stops the reading and
	 * leaves the remaining fields at their defaults. Layouts other than 1, 2 and 3 read no image
	 * or label data.
	 */
	public TextBlock(DataInputStream stream)
	{
		super.kind = 1;
		try
		{
			// read color ranges: count, then [color, start, end] triples
			this.colorRanges = new int[stream.readByte()][3];
			for (int i = 0; i < this.colorRanges.length; i++)
			{
				this.colorRanges[i][0] = stream.readInt();
				this.colorRanges[i][1] = stream.readInt();
				this.colorRanges[i][2] = stream.readInt();
			}
			// read text block fields
			this.text = stream.readUTF();
			this.charDelay = stream.readInt();
			this.showFrame = stream.readBoolean();
			this.verticalAlign = stream.readInt();
			this.layout = stream.readInt();

			// variable-length fields based on layout type
			switch (this.layout)
			{
			case 1:
			case 2:
				// Layout 1/2: label (conditional), image, image2 (conditional)
				this.hasOutline = stream.readBoolean();
				if (this.hasOutline)
				{
					this.label = stream.readUTF();
					this.textColor = stream.readInt();
					this.outlineColor = stream.readInt();
					this.alignment = stream.readInt();
				}
				this.imageName = stream.readUTF();
				this.hasSecondImage = stream.readBoolean();
				if (this.hasSecondImage)
				{
					this.secondImageName = stream.readUTF();
					this.secondOffsetX = stream.readInt();
					this.secondOffsetY = stream.readInt();
				}
				break;
			case 3:
				// Layout 3: label (conditional), image, image2 (conditional), horizontal
				// alignment
				this.hasOutline = stream.readBoolean();
				if (this.hasOutline)
				{
					this.label = stream.readUTF();
					this.textColor = stream.readInt();
					this.outlineColor = stream.readInt();
					this.alignment = stream.readInt();
				}
				this.imageName = stream.readUTF();
				this.hasSecondImage = stream.readBoolean();
				if (this.hasSecondImage)
				{
					this.secondImageName = stream.readUTF();
					this.secondOffsetX = stream.readInt();
					this.secondOffsetY = stream.readInt();
				}
				this.horizontalAlign = stream.readInt();
				break;
			default:
				break;
			}

		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true once the row counter reaches TitleCanvas.textRows, which showText treats as a
	 * full page. Each call repaints the game screen, the frame, the images and the label, then
	 * every character from start up to end. Revealing one more character therefore redraws the
	 * whole page.
	 */
	private boolean drawText(String text, Graphics g, Image image, Image image2, int x, int start, int end, int cols)
	{
		int row = 0;
		int col = 0;
		// With two rows the last row holds one character fewer, as columns2 does in the three-row
		// case.
		if (TitleCanvas.textRows == 2)
		{
			this.columns0 = cols;
			this.columns1 = cols - 1;
		}
		int charW = TitleCanvas.charWidth;
		GameScreen.instance.draw();
		if (this.showFrame)
		{
			drawSpeakFrame(0, this.top);
		}
		if (this.layout != 0)
		{
			// draw base image, optional second image and label with outline
			GameScreen.instance.graphics.drawImage(image, this.imageX, this.imageY, 0);
			if (image2 != null)
			{
				GameScreen.instance.graphics.drawImage(image2, this.imageX + this.secondOffsetX, this.imageY + this.secondOffsetY, 0);
			}
			if (this.hasOutline)
			{
				// draw label with 4-directional outline then main text color
				GameScreen.instance.graphics.setColor(this.outlineColor);
				GameScreen.instance.graphics.drawString(this.label, this.imageX + 3, this.textY - 1, 0);
				GameScreen.instance.graphics.drawString(this.label, this.imageX + 3, this.textY + 1, 0);
				GameScreen.instance.graphics.drawString(this.label, this.imageX + 3 - 1, this.textY, 0);
				GameScreen.instance.graphics.drawString(this.label, this.imageX + 3 + 1, this.textY, 0);
				GameScreen.instance.graphics.setColor(this.textColor);
				GameScreen.instance.graphics.drawString(this.label, this.imageX + 3, this.textY, 0);
			}
		}
		for (int ti = start; ti < end; ti++)
		{
			// A range applies only to character indexes inside it, and where ranges overlap the
			// one listed last wins. Indexes outside every range keep whatever color was set
			// before.
			for (int ci = 0; ci < this.colorRanges.length; ci++)
			{
				if (ti >= this.colorRanges[ci][1] && ti < this.colorRanges[ci][2])
					GameScreen.instance.graphics.setColor(this.colorRanges[ci][0]);
			}
			char c = text.charAt(ti);
			// A newline moves to the next row without drawing anything. Characters after the last
			// row are not drawn but are still scanned.
			if (c == '\n')
			{
				row++;
				col = 0;
			}
			else if (row < TitleCanvas.textRows)
			{
				switch (row)
				{
				case 0:
					g.drawChar(text.charAt(ti), col * charW + x, this.row0Y, 0);
					col++;
					if (col >= this.columns0)
					{
						row++;
						col = 0;
					}
					break;
				case 1:
					g.drawChar(text.charAt(ti), col * charW + x, this.row1Y, 0);
					col++;
					if (col >= this.columns1)
					{
						row++;
						col = 0;
					}
					break;
				case 2:
					g.drawChar(text.charAt(ti), col * charW + x, this.row2Y, 0);
					col++;
					if (col >= this.columns2)
					{
						row++;
					}
					break;
				default:
					break;
				}
			}
		}
		return row >= TitleCanvas.textRows;
	}

	/**
	 * Runs on the calling thread. It returns only after the whole text has been revealed and, when
	 * not paused, a key has been pressed after the last page.
	 */
	public final void showText()
	{
		long frameStart = 0L;
		int pageStart = 0;
		Image image = null;
		Image image2 = null;
		int imageWidth = 0;
		if (this.layout != 0)
		{
			// The shared buffer is cleared and refilled to build each image path.
			ViewBase.sharedBuffer.delete(0, ViewBase.sharedBuffer.length());
			ViewBase.sharedBuffer.append("/images/");
			ViewBase.sharedBuffer.append(this.imageName);
			image = GameScreen.instance.getImage(ViewBase.sharedBuffer.toString());
			imageWidth = image.getWidth();
			if (this.hasSecondImage)
			{
				ViewBase.sharedBuffer.delete(0, ViewBase.sharedBuffer.length());
				ViewBase.sharedBuffer.append("/images/");
				ViewBase.sharedBuffer.append(this.secondImageName);
				image2 = GameScreen.instance.getImage(ViewBase.sharedBuffer.toString());
			}
		}
		int charW = TitleCanvas.charWidth;
		int totalCols;
		int startX;
		// Layouts 1 and 2 reserve the image width on the left. With a 176-pixel canvas, a 40-pixel
		// image and 12-pixel characters, 10 columns fit and the text starts at x 48; without the
		// image, 14 columns fit starting at x 4.
		if (this.layout == 1 || this.layout == 2)
		{
			totalCols = (TitleCanvas.canvasWidth - imageWidth - 8) / charW;
			startX = imageWidth + (TitleCanvas.canvasWidth - imageWidth - totalCols * charW) / 2;
		}
		else
		{
			totalCols = (TitleCanvas.canvasWidth - 8) / charW;
			startX = (TitleCanvas.canvasWidth - totalCols * charW) / 2;
		}
		// 0 puts the frame at the top of the canvas, 1 centers it and 2 puts it at the bottom.
		// Other values keep the previous top.
		switch (this.verticalAlign)
		{
		case 0:
			this.top = 0;
			break;
		case 1:
			this.top = (TitleCanvas.canvasHeight - GameScreen.instance.speakFrame.getHeight()) / 2;
			break;
		case 2:
			this.top = TitleCanvas.canvasHeight - GameScreen.instance.speakFrame.getHeight();
			break;
		default:
			break;
		}
		// Rows start 5 pixels below the frame top and are lineHeight apart. The third row is one
		// column shorter.
		this.row0Y = this.top + 5 + 0 * TitleCanvas.lineHeight;
		this.row1Y = this.top + 5 + 1 * TitleCanvas.lineHeight;
		this.row2Y = this.top + 5 + 2 * TitleCanvas.lineHeight;
		this.columns0 = totalCols;
		this.columns1 = totalCols;
		this.columns2 = totalCols - 1;
		switch (this.layout)
		{
		case 1:
			this.imageX = 4;
			// Layout 1 puts the image 3 pixels below the frame top and the label on the text row
			// chosen by alignment.
			this.imageY = this.top + 3;
			switch (this.alignment)
			{
			case 0:
				this.textY = this.row0Y;
				break;
			case 1:
				this.textY = this.row1Y;
				break;
			case 2:
				this.textY = this.row2Y;
				break;
			default:
				break;
			}
			break;
		case 2:
			this.imageX = 4;
			// Layout 2 puts the image's bottom 3 pixels above the frame bottom. Alignment places
			// the label at the image's top, middle or bottom line.
			this.imageY = this.top + GameScreen.instance.speakFrame.getHeight() - 3 - image.getHeight();
			switch (this.alignment)
			{
			case 0:
				this.textY = this.imageY;
				break;
			case 1:
				this.textY = this.imageY + (image.getHeight() - TitleCanvas.lineHeight) / 2;
				break;
			case 2:
				this.textY = this.imageY + image.getHeight() - TitleCanvas.lineHeight;
				break;
			default:
				break;
			}
			break;
		case 3:
			// Layout 3 puts the image directly above the frame, placed left, centered or right by
			// horizontalAlign.
			switch (this.horizontalAlign)
			{
			case 0:
				this.imageX = 0;
				break;
			case 1:
				this.imageX = (TitleCanvas.canvasWidth - image.getWidth()) / 2;
				break;
			case 2:
				this.imageX = TitleCanvas.canvasWidth - image.getWidth();
				break;
			default:
				break;
			}
			this.imageY = this.top - image.getHeight();
			switch (this.alignment)
			{
			case 0:
				this.textY = this.imageY;
				break;
			case 1:
				this.textY = this.imageY + (image.getHeight() - TitleCanvas.lineHeight) / 2;
				break;
			case 2:
				this.textY = this.imageY + image.getHeight() - TitleCanvas.lineHeight;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// The page marker sits 10 pixels left of the right edge of the text area and 13 pixels
		// above the frame bottom.
		int markerX = startX + totalCols * charW - 10;
		int markerY = this.top + GameScreen.instance.speakFrame.getHeight() - 13;
		int ti = 0;
		// Starting at 10000 shows the first character at once whenever charDelay is below that.
		int elapsed = 10000;
		while (ti < this.text.length())
		{
			// The delay is counted in steps of at least 33 ms: the loop sleeps out the rest of a
			// step, then adds the step's time to elapsed. With a charDelay of 50, two steps pass,
			// about 66 ms, before the next character. A charDelay of 0 still shows at most one
			// character per step because of the waitFrame call below.
			if (elapsed < this.charDelay)
			{
				// wait between character reveals
				long frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 33L)
				{
					try
					{
						Thread.sleep(33L - frameTime);
					}
					catch (Exception ignored)
					{
					}
					continue;
				}
				elapsed = (int)(elapsed + frameTime);
				frameStart = System.currentTimeMillis();
				continue;
			}
			// ti counts the revealed characters, so drawText draws indexes pageStart to ti-1.
			ti++;
			frameStart = System.currentTimeMillis();
			boolean pageFull = this.drawText(this.text, GameScreen.instance.graphics, image, image2, startX, pageStart, ti, totalCols);
			GameScreen.instance.flushGraphics();
			// The last character ends the loop here and skips the page handling; the final wait
			// below takes over.
			if (ti >= this.text.length())
			{
				break;
			}
			if (pageFull)
			{
				// page full: show blink-cursor until key press
				GameScreen.instance.refreshScreen();
				if (!GameScreen.instance.paused)
				{
					// The marker is drawn at markerY for counts 1 to 10 and 3 pixels lower for 11
					// to 20, then the count restarts, giving a blink cycle of about 21 steps.
					int cursorOffset = 0;
					int cursorY = markerY;
					while (GameScreen.instance.getKeys() == 0)
					{
						if (++cursorOffset > 10)
						{
							cursorY = markerY + 3;
						}
						if (cursorOffset > 20)
						{
							cursorOffset = 0;
							cursorY = markerY;
						}
						frameStart = System.currentTimeMillis();
						GameScreen.instance.graphics.setColor(50, 60, 39);
						this.drawText(this.text, GameScreen.instance.graphics, image, image2, startX, pageStart, ti, totalCols);
						GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, markerX, cursorY, 0);
						GameScreen.instance.flushGraphics();
						waitFrame(frameStart);
					}
				}
				GameScreen.instance.refreshScreen();
				// The next page begins at the first character not yet shown.
				pageStart = ti;
			}
			else
			{
				waitFrame(frameStart);
			}
			// key 256 skips ahead to the end of the page
			if (!GameScreen.instance.paused && GameScreen.instance.getKeys() == 256)
			{
				// Counts character cells from pageStart. Each character takes one cell, and a
				// newline rounds the count up to the end of its row, one cell further on the last
				// row. With 3 rows of 10, a newline counted at 4 moves the count to 10, while one
				// at 23 moves it to 31, which passes the limit of 29 and stops the scan.
				int lineStart = totalCols;
				int remaining = Math.min(TitleCanvas.textRows * totalCols - 1, this.text.length() - 1 - pageStart);
				int col = 0;
				int scan = pageStart;
				while (scan < pageStart + remaining)
				{
					col++;
					if (this.text.charAt(scan) == '\n')
					{
						col = lineStart - (col > (TitleCanvas.textRows - 1) * totalCols ? col % totalCols - 1 : col % totalCols) + col;
					}
					if (col > TitleCanvas.textRows * totalCols - 1)
						break;
					scan++;
				}
				// ti is set one short of the stop point so the next pass's increment reveals up to
				// it.
				ti = scan - 1;
			}
			// Resetting elapsed makes the next character wait the full charDelay.
			elapsed = 0;
		}
		// wait for key press at end of text
		GameScreen.instance.refreshScreen();
		// The final wait redraws the last page every step until any key is pressed. When paused it
		// returns without waiting.
		if (!GameScreen.instance.paused)
		{
			while (GameScreen.instance.getKeys() == 0)
			{
				frameStart = System.currentTimeMillis();
				GameScreen.instance.graphics.setColor(50, 60, 39);
				this.drawText(this.text, GameScreen.instance.graphics, image, image2, startX, pageStart, this.text.length(), totalCols);
				GameScreen.instance.flushGraphics();
				long frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 33L)
				{
					try
					{
						Thread.sleep(33L - frameTime);
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
		GameScreen.instance.refreshScreen();
	}
}
