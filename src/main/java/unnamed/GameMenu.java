/*
 * Runs a blocking in-game options menu on a GameCanvas. run() loops polling key states and
 * painting until finished becomes true, then returns. In the main list the player toggles sound,
 * nudges the music volume, opens one of three read-only text pages, or picks save or stop, which
 * hand control to GameScreen.instance. The paging views scroll over string arrays held in the
 * MenuLayout parent. Sprites, text arrays and the gold source are fetched once in the constructor,
 * and the mode byte selects both how keys are handled and what render draws.
 */
package unnamed;

import current.RPGMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenu extends MenuLayout {

	public int keyRepeat = 0;//キー入力を間引くためのカウンタ
	/**
	 * Solid block of panelWidth x panelHeight pixels, all set to seedA, blitted with alpha under
	 * the selected row in the main list.
	 */
	private int[] highlightPixels;
	private int panelWidth = 168;
	private int panelHeight = 18;
	public int selectedIndex;
	public byte mode;
	/**
	 * Rows shown at once in the two scrolling views; maxScroll is derived from it when a view
	 * opens.
	 */
	public int visibleRows = 6;
   public int scrollIndex;
   /**
    * Highest scrollIndex allowed, list length minus visibleRows, set when mode 1 or 2 is entered.
    */
   public int maxScroll;
   //オプション画面専用の変数-------------------------------
   public int upStep;
   /**
    * Count of consecutive right presses on the volume row; each press raises the volume by the new
    * count, so steps grow 1, 2, 3, and a left press resets it to 0.
    */
   public byte selectedOption;
   public int downStep;
   public GameCanvas canvas;
	public Graphics graphics;
	public Sprite numberSprite;
	public Sprite cursorSprite;
	public Sprite moneyBarSprite;
	public Sprite backgroundSprite;
	public Sprite arrowSprite;
	public DataCache dataCache;
	public Trigger settingsRef;
	/**
	 * Set by the back key in mode 0 or by the save and stop entries; run() leaves its loop at the
	 * end of the frame in which it turns true.
	 */
	public boolean finished;
	public boolean soundOn;
	public Sprite leftRightSprite;
	/**
	 * Pixel width of TextStrings.oneText() in the font of the Graphics passed to the constructor.
	 */
	public final int labelWidth;
	/**
	 * Largest n with n * labelWidth <= 166, filled in by computeLayout.
	 */
	public int maxVisible = 0;

	public GameMenu(GameCanvas canvas, Graphics g) {
		this.canvas = canvas;
		this.graphics = g;
		// Loading failures are printed, not thrown, so construction still completes.
		try {
			this.loadSprites();
		}catch (Exception e) {
			e.printStackTrace();
		}

		finished = false;
		this.soundOn = OptionsMenu.soundEnabled;
		this.labelWidth = g.getFont().stringWidth(TextStrings.oneText());
		g.getFont().getHeight();
		computeLayout();
	}

	/**
	 * Counts up from 0 until the product passes 166, then steps back one: with labelWidth 12 it
	 * stops at 14 (168) and leaves 13 (156).
	 */
	private int computeLayout() {
		while(this.maxVisible * this.labelWidth <= 166) {
			this.maxVisible++;
		}
		this.maxVisible--;
		return this.labelWidth * 4 > 73?1:2;
	}

	/**
	 * Loads only when targetSprite is null, so an existing sprite is returned untouched. Both
	 * frame sizes 0 means one frame covering the whole image under /images/; otherwise the image
	 * is cut into frames of that size. On a load error the paths are printed and null is returned.
	 */
	private static Sprite loadSprite(Sprite targetSprite, String resourcePath, String fileName, int frameWidth, int frameHeight) {
		if(targetSprite == null) try {
			targetSprite = frameWidth == 0 && frameHeight == 0?new Sprite(Image.createImage("/images/" + resourcePath + fileName)):new Sprite(Image.createImage("/images/" + resourcePath + fileName), frameWidth, frameHeight);
		}catch (Exception e){
			System.out.println("path = " + resourcePath + " err!!");
			System.err.println("image's name = " + fileName + " err!!");
			e.printStackTrace();
			try {
				targetSprite = null;
			}catch (Exception e1) {
			}
		}

		return targetSprite;
	}

	/**
	 * Loads the background at the layout's base position, resets the main-list selection to the
	 * first entry and records the option byte.
	 */
	private void setBackground(byte option) {
		backgroundSprite = loadSprite(backgroundSprite, "system/", "info_cmd_systembg.png", 0, 0);//系统背景
		backgroundSprite.setPosition(baseX, baseY);
		selectedIndex = 0;
		runGc();
		this.selectedOption = option;
	}

	/**
	 * Compares the whole key-state mask for equality, so a frame with two keys held matches no
	 * branch. Mode 0 is the main list, which wraps at both ends; modes 1 and 2 scroll and clamp to
	 * 0..maxScroll; mode 3 reacts only to the back keys.
	 */
	private void handleKey(int options) {
		if(options == GameCanvas.UP_PRESSED) {
			switch(mode) {
			case 0:
				if(--selectedIndex < 0) {
					selectedIndex = super.imageNames.length - 1;
				}
				break;
			case 1:
			case 2:
				if(--scrollIndex < 0) {
					scrollIndex = 0;
				}
				break;
			default:
				break;
			}
		} else if(options == GameCanvas.DOWN_PRESSED) {
			switch(mode) {
			case 0:
				if(++selectedIndex > super.imageNames.length - 1) {
					selectedIndex = 0;
				}
				break;
			case 1:
			case 2:
				if(++scrollIndex > maxScroll) {
					scrollIndex = maxScroll;
				}
				break;
			default:
				break;
			}
		} else if(options == GameCanvas.LEFT_PRESSED) {
			switch(mode) {
			case 0:
				switch(selectedIndex) {
				case 1:
					this.upStep = 0;
					// Left restarts the upward streak and lengthens the downward one: from volume
					// 50, three presses give 49, 47, 44.
					++this.downStep;
					OptionsMenu.setVolume(Level.bgmPlayer, OptionsMenu.getVolume() - this.downStep);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else if(options == GameCanvas.RIGHT_PRESSED) {
			switch(mode) {
			case 0:
				switch(selectedIndex) {
				case 1:
					++upStep;
					downStep = 0;
					OptionsMenu.setVolume(Level.bgmPlayer, OptionsMenu.getVolume() + upStep);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else if(options == GameCanvas.FIRE_PRESSED || options == -6) {// -6: 左ソフトキー
			switch(mode) {
			case 0:
				switch(selectedIndex) {
				case 0:
					// Only this copy and OptionsMenu are updated; the ON/OFF label drawn in render
					// follows soundOn.
					soundOn = !soundOn;
					OptionsMenu.setSoundEnabled(soundOn);
					break;
				case 2:
					mode = 1;
					scrollIndex = 0;
					maxScroll = super.textLabels.length - this.visibleRows;
					break;
				case 3:
					scrollIndex = 0;
					maxScroll = super.soundNames.length - this.visibleRows;
					mode = 2;
					break;
				case 4:
					mode = 3;
					break;
				case 5:
					// finished is set before handing off so run() exits after this frame.
					finished = true;
					GameScreen.instance.showSaveMenu();
					break;
				case 6:
					finished = true;
					GameScreen.instance.stop(false);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else if(options == -7 || options == GameCanvas.GAME_C_PRESSED) {// -7: 右ソフトキー
			switch(mode) {
			case 0:
				this.finish();
				break;
			case 1:
			case 2:
			case 3:
				// Any sub-page returns to the main list, keeping selectedIndex.
				mode = 0;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the decimal digits of the magnitude of number, one sprite frame per digit with frame n
	 * showing digit n, stepping sprite width plus spacing; no sign is drawn. The first loop counts
	 * digits and gives 1 for 0.
	 */
	private static void drawNumber(Graphics graphics, Sprite sprite, int number, int startX, int startY, int spacing, int anchor) {
	   int count = 0;
	   int remaining = Math.abs(number);
	   if(number < 0) {
	      number = -number;
	   }

	   int part;
	   int factor;
	   do {
	      ++count;
	      part = remaining / 10;
	      remaining /= 10;
	   } while(part != 0);

	   // Anchor values follow the MIDP Graphics constants: 3 centres both ways, 6 and 10 are
	   // vertically centred left and right, 17 and 24 top centre and right, 33, 36 and 40 bottom
	   // centre, left and right; any other value leaves the start point as given.
	   switch(anchor) {
	   case 3:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part / 2;
	      part = sprite.getHeight();
	      startY -= part / 2;
	      break;
	   case 6:
	      part = sprite.getHeight();
	      startY -= part / 2;
	      break;
	   case 10:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part;
	      part = sprite.getHeight();
	      startY -= part / 2;
	      break;
	   case 17:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part / 2;
	      break;
	   case 24:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part;
	      break;
	   case 33:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part / 2;
	      part = sprite.getHeight();
	      startY -= part;
	      break;
	   case 36:
	      part = sprite.getHeight();
	      startY -= part;
	      break;
	   case 40:
	      part = (sprite.getWidth() + spacing) * count;
	      startX -= part;
	      part = sprite.getHeight();
	      startY -= part;
	   }

	   // Digits go most significant first: for 305, count is 3 and the passes take 305/100 = 3,
	   // 305/10 = 30 giving 0, then 305 giving 5.
	   for(int digitPos = count; digitPos > 0; --digitPos) {
	      if(digitPos == 1) {
	         part = number;
	      } else {
	         factor = 1;

	         for(int j = digitPos; j > 1; --j) {
	            factor *= 10;
	         }

	         part = number / factor;
	      }

	      factor = part % 10;
	      sprite.setFrame(factor);
	      sprite.setPosition((count - digitPos) * (sprite.getWidth() + spacing) + startX, startY);
	      sprite.paint(graphics);
	   }

	}

	private static int[] newFilledArray(int width, int height, int color) {
	   int[] array = new int[width * height];

	   for(int i = 0; i < array.length; ++i) {
	      array[i] = color;
	   }

	   return array;
	}

	private void finish() {
		this.finished = true;
	}

	private void loadSprites() {
		dataCache = RPGMIDlet.instance.dataLoader;
		// Must run before any render, since mode 0 draws highlightPixels and every sprite
		// unconditionally.
		this.highlightPixels = newFilledArray(panelWidth, panelHeight, seedA);
		numberSprite = loadSprite(numberSprite, "system/", "number_s_white.png", 7, 7);
		cursorSprite = loadSprite(cursorSprite, "system/", "info_cursor.png", 0, 0);
		moneyBarSprite = loadSprite(moneyBarSprite, "system/", "info_moneybar.png", 0, 0);
		arrowSprite = loadSprite(arrowSprite, "system/", "info_updown.png", 15, 12);
		leftRightSprite = loadSprite(leftRightSprite, "system/", "info_leftright.png", 0, 0);
		this.loadOptions();
		// Loaded last; setBackground also zeroes selectedIndex.
		this.setBackground((byte)5);
	}

	/**
	 * soundNames feeds mode 2, textLabels with coordinates as per-row colours feeds mode 1, labels
	 * feeds mode 3, and imageNames is the main list.
	 */
	private void loadOptions() {
		super.soundNames = TextStrings.creditNames();
		super.textLabels = TextStrings.keyHelp();
		super.coordinates = TextStrings.colorTable();
		super.labels = TextStrings.versionInfo();
		super.imageNames = TextStrings.optionLabels();
	}

	private static void runGc() {
		System.gc();
	}

	/**
	 * keyRepeat counts frames since the last handled press. Input is handled only once it passes 3
	 * and is reset only when some key was down, so a first press after idle acts at once and a
	 * held key repeats every fourth frame.
	 */
	private void pollKeys() {
		int key = this.canvas.getKeyStates();
		++this.keyRepeat;
		if(this.keyRepeat > 3) {
			this.handleKey(key);
			if(key != 0) {
				this.keyRepeat = 0;
			}
		}
	}

	private void update() {
		this.render();
	}

	private void render() {
		backgroundSprite.paint(graphics);
		if(this.mode == 0) {
			this.moneyBarSprite.setPosition(super.exitRect[0], super.exitRect[1]);
			this.moneyBarSprite.paint(this.graphics);
			// Anchor 24 right-aligns the gold at the top, so its digits grow leftwards from
			// exitRect[2].
			drawNumber(this.graphics, this.numberSprite, this.dataCache.gold, super.exitRect[2], super.exitRect[3], super.offsets[0], 24);
			// Highlight and cursor move down spawnCount pixels per selected row.
			this.graphics.drawRGB(this.highlightPixels, 0, this.panelWidth, hitboxes[6], hitboxes[7] + this.selectedIndex * spawnCount, this.panelWidth, this.panelHeight, true);
			this.cursorSprite.setPosition(hitboxes[6], hitboxes[7] + this.selectedIndex * spawnCount);
			this.cursorSprite.paint(this.graphics);
			this.graphics.setColor(seedB);

			for(int i = 0; i < super.imageNames.length; ++i) {
				this.graphics.drawString(super.imageNames[i], hitboxes[0], hitboxes[1] + spawnCount * i, 20);
			}

			String soundLabel = this.soundOn?"ON":"OFF";
			this.graphics.drawString(soundLabel, hitboxes[2], hitboxes[3], 20);
			this.graphics.setColor(4733454);
			this.graphics.drawRect(hitboxes[20], hitboxes[21], 50, 7);
			this.graphics.setColor(5639951);
			this.graphics.fillRect(hitboxes[20], hitboxes[21], 50, 7);
			this.graphics.setColor(15256174);
			// Fill width scales the volume onto the 50-pixel bar: volume 60 draws 30 pixels, 100
			// fills it.
			this.graphics.fillRect(hitboxes[20], hitboxes[21], OptionsMenu.getVolume() * 50 / 100, 7);
		}
		else if(this.mode == 1) {
			// Shows visibleRows entries starting at scrollIndex; with scrollIndex at maxScroll the
			// last row drawn is the list's last entry.
			for(int row = 0; row < this.visibleRows; ++row) {
				this.graphics.setColor(super.coordinates[this.scrollIndex + row]);
				this.graphics.drawString(super.textLabels[this.scrollIndex + row], hitboxes[10], hitboxes[11] + spawnCount * row, 20);
			}

			// Arrow frame 0 marks rows above the window, frame 1 rows below.
			if(this.scrollIndex > 0) {
				this.arrowSprite.setFrame(0);
				this.arrowSprite.setPosition(hitboxes[16], hitboxes[17]);
				this.arrowSprite.paint(this.graphics);
			}

			if(this.scrollIndex < this.maxScroll) {
				this.arrowSprite.setFrame(1);
				this.arrowSprite.setPosition(hitboxes[18], hitboxes[19]);
				this.arrowSprite.paint(this.graphics);
			}
		}

		else if(this.mode == 2) {
			this.graphics.setColor(seedB);
			for(int row = 0; row < this.visibleRows; ++row) {
				this.graphics.drawString(super.soundNames[this.scrollIndex + row], hitboxes[12], hitboxes[13] + spawnCount * row, 17);
			}

			if(this.scrollIndex > 0) {
				this.arrowSprite.setFrame(0);
				this.arrowSprite.setPosition(hitboxes[16], hitboxes[17]);
				this.arrowSprite.paint(this.graphics);
			}

			if(this.scrollIndex < this.maxScroll) {
				this.arrowSprite.setFrame(1);
				this.arrowSprite.setPosition(hitboxes[18], hitboxes[19]);
				this.arrowSprite.paint(this.graphics);
			}
		}
		else if(this.mode == 3) {
			this.graphics.setColor(seedB);
			for(int line = 0; line < super.labels.length; ++line) {
				this.graphics.drawString(super.labels[line], hitboxes[14], hitboxes[15] + spawnCount * line, 17);
			}
		}

	}

	/**
	 * Blocks the calling thread until finished; an exception in one frame is printed and the frame
	 * still flushes and sleeps seedSalt milliseconds.
	 */
	public final void run() {
	   while(!finished) {
	      try {
	         this.pollKeys();
	         this.update();
	      } catch (Exception e) {
	    	  e.printStackTrace();
	      }

	      this.canvas.flushGraphics();
	      try {
	    	  Thread.sleep(seedSalt);
	    } catch (Exception e) {
			e.printStackTrace();
		}
	   }

	}
}
