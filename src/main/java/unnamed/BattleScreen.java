/*
 * Runs one turn-based battle on a MIDP GameCanvas. It loads its resources a step at a time, then
 * loops each frame to draw, advance the battle and read keys until finished is set. mode drives
 * the top level: 0 loading, 1 command menu where each ally able to act picks an action, 2 round
 * execution, 3 victory results, 4 defeat fade. While mode is 2, updateBattle walks turnOrder one
 * unit at a time through phases that pick the actor and target, resolve the result with
 * BattleEngine, animate the numbers, apply the result and run events. The drawing code reads the
 * same shared fields that updateBattle and handleKey write (message, damageNumbers, the flag
 * arrays), and run calls render, update and handleInput in that order.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Layout fields such as originX, offsetX, cornerPoints, panelBounds, buttonBounds, hotspots and
 * iconBounds, and the shared random, are not declared in this class, so they reach it through
 * ScreenLayout.
 */
public final class BattleScreen implements ScreenLayout {

  /**
   * Default size of the overlay strip. drawMenu paints overlayPixels at this size over the command
   * bar while a round runs in mode 2.
   */
  private static final int EFFECTS_WIDTH = 176;

  private static final int EFFECTS_HEIGHT = 18;

  /**
   * handleInput acts only once keyRepeat exceeds this, and any nonzero key state resets keyRepeat
   * to 0. After a press, the keys of the next three frames are ignored and the fourth frame is
   * read.
   */
  private static final int KEY_DELAY = 3;

  /**
   * Size of the highlight cell drawn under the selected list entry. computeCharsPerLine also
   * compares the width of four characters with BAR_WIDTH to choose one or two columns.
   */
  private static final int BAR_WIDTH = 73;

  private static final int BAR_HEIGHT = 16;

  /**
   * Starting page sizes only. Both constructors call computeFontLayout, which replaces
   * skillsPerPage and itemsPerPage based on the font width.
   */
  private static final int SKILLS_PER_LINE_FIRST = 3;

  private static final int ITEMS_PER_LINE_FIRST = 6;

  /**
   * Size of the translucent layer that drawDefeat stacks over the screen after a defeat.
   */
  private static final int TRANSITION_WIDTH = 176;

  private static final int TRANSITION_HEIGHT = 220;

  /**
   * Extra milliseconds a long description waits at its start before drawMessage begins to scroll
   * it.
   */
  private static final int SCROLL_DELAY = 1700;

  /**
   * The last screen constructed. loadUnitData is static and uses it only to reach a Class for the
   * resource lookup.
   */
  public static BattleScreen instance;

  /**
   * Frames left before every monster fade is cleared at once in phase 2.
   */
  public int fadeTimer;
  public int numberCount;
  public int roundCount;
  /**
   * Index of the result line shown in modes 3 and 4. In mode 3 each key press advances it.
   */
  public int resultIndex;
  /**
   * blinkTimer counts 15 frames per step of blinkFrame, which cycles 0 to 8 and rotates the state
   * icons shown over the monsters.
   */
  public int blinkTimer;
  public int blinkFrame;
  public int effectId;
  public int columnCount;
  /**
   * charsPerLine is how many characters of charWidth px fit in the message box. scrollOffset and
   * charOffset are the scroll position used by drawMessage.
   */
  public int charsPerLine;
  public int charWidth;
  public int scrollOffset;
  public int charOffset;
  /**
   * Cursor index the list was last drawn with. When the cursor differs, the description scroll
   * restarts.
   */
  public int lastSelected;
  /**
   * Step of updateBattle while mode is 2: 0 choose the actor, 1 pay the cost and resolve, 2
   * animate and apply, 3 advance the turn, 4 run events, 5 hold an escape message for 500 ms.
   */
  public byte phase;
  /**
   * Which lower panel render repaints when needsRedraw is set: 0 ally status, 2 skill list, 3 item
   * list.
   */
  public byte panelMode;

  public Sprite barRed;            //血條
  public Sprite numberRedSmall;
  public Sprite numberWhiteSmall;
  public Sprite numberWhiteMedium;
  public Sprite numberWhiteLarge;
  public Sprite numberGreenMedium;
  public Sprite missSprite;
  public Sprite immuneSprite;
  public Sprite barFrame;
  public Sprite stateBackground;   //狀態底圖
  public Sprite messageBackground; //訊息背景
  public Sprite mpBackground;
  public Sprite itemIcon;          //道具
  public Sprite skillIcon;         //技能
  public Sprite stateIcon;         //狀態
  public Sprite arrowSprite;       //選項上下三角形
  public Sprite effectSprite;
  public Sprite effectSprite2;

  public int skillPageCount;
  public int turnIndex;
  public int unitCount;
  public boolean finished;
  public BattleEngine battleEngine;
  public BattleUnit[] allyUnits;     //勇者隊伍
  /**
   * The unit whose turn updateBattle is running. Phases 0 to 5 read its rank, actionId and
   * targetIndex.
   */
  public BattleUnit currentUnit;
  public DataCache dataCache;
  public Sprite menuSprite;        //指令選單背景
  public Sprite[] unitSprites;
  /**
   * Top-level state read by run, update, render and handleInput: 0 loading, 1 command menu, 2
   * round execution, 3 victory results, 4 defeat fade. setMode changes it and does the entry work
   * for the new mode.
   */
  public byte mode;
  public String message;
  /**
   * Time the current escape message started. drawMessage and phase 5 both measure 500 ms from it.
   */
  public long lastActionTime;
  public Player musicPlayer;
  public ItemData selectedItem;
  public SkillData selectedSkill;
  public int[][] turnOrder;        //[N][種類, 代號, 速度]
  public Vector itemList;
  /**
   * Per-monster flag marking that its fade has begun. drawEffects redraws those monsters from
   * unitEffects.
   */
  public boolean[] fadeFlags;
  public int allyCount;
  public BattleUnit[] enemyUnits;    //怪物隊伍
  public Sprite menuSelect;
  public long currentTime;
  /**
   * Sub-state of the command menu: 0 choose a command, 1 choose a target, 2 skill list, 3 item
   * list.
   */
  public byte menuState;
  /**
   * Hit results of the current action. targetFlags is indexed by unit for whole-side actions and
   * by slot 0 for single ones. hitFlags and immuneFlags are indexed by number slot.
   */
  public boolean[] targetFlags;
  public int[][] damageNumbers;
  public Vector itemCounts;
  public String musicName;
  public boolean eventsPending;
  public boolean needsRedraw;
  public int enemyCount;
  public Sprite cursorSprite;
  /**
   * Menu state that a cancel from target selection returns to. Each confirm sets it, and it is
   * overwritten with 2 or 3 when a target is rejected.
   */
  public byte savedMode;
  public boolean[] hitFlags;
  /**
   * Per slot, the digits of the shown number from index 1 up, units first. damageNumbers holds
   * value, x, y, digit count and frames left.
   */
  public int[][] damageDigits;
  public Vector skillList;
  public String effectImage;
  public long scrollTime;
  public Vector events;
  public Sprite backgroundSprite;
  /**
   * Set by command 4. While it is set, phase 3 starts each new round with setMode(2) instead of
   * reopening the menu, so every ally repeats the stored action. Key -7 or GAME_C clears it during
   * a round.
   */
  public boolean commandFlag;
  /**
   * Translucent fill drawn under the highlighted list entry, cellWidth by cellHeight pixels.
   */
  public int[] cellPixels;
  public boolean[] immuneFlags;
  /**
   * Per-monster ARGB pixel copies from loadPixels, used for the hit tint during an effect and for
   * the fade when a monster falls or flees.
   */
  public int[][] unitEffects;
  public String effectImage2;
  public long nowTime;
  public Sprite barBlue;           //魔力條
  /**
   * Frames left in the current effect. It keeps counting below 0, and a negative value marks the
   * effect as over.
   */
  public int effectTimer;
  /**
   * When set, the escape command only shows a message and the menu stays open.
   */
  public boolean escapeBlocked;
  public int[] overlayPixels;
  public Vector resultMessages;
  public int commandIndex;
  public boolean escapeSucceeded;
  /**
   * Side whose units lose their action this round: 2 the allies, 1 the monsters, 0 none. Skipped
   * units still tick their states.
   */
  public byte skipSide;
  public int[] transitionPixels;
  /**
   * Ally choosing in the menu. targetIndex is the cursor during target selection, stored into the
   * actor on confirm.
   */
  public int actorIndex;
  public boolean enemyFled;
  public int targetIndex;
  public boolean escapeRequested;
  /**
   * Target kind of the chosen skill or item: 1 one living ally, 2 the party, 3 one fallen ally, 4
   * fallen allies, 5 one monster, 6 all monsters, 7 the actor itself.
   */
  public int targetType;
  public boolean fading;
  public int targetSide;
  public boolean criticalFlag;
  /**
   * showHitNumbers drives the bouncing damage numbers and miss marks. showStatusNumbers drives the
   * immune marks that follow them. Phase 2 switches from the first to the second.
   */
  public boolean showHitNumbers;
  public boolean showStatusNumbers;
  public boolean battleOver;
  /**
   * Cursor, total, page and page count of the item list. The skill fields below mirror them, with
   * skillScroll as the cursor.
   */
  public int itemCursor;
  public boolean effectLoop;
  public int itemCount;
  public int itemPage;
  public int itemPageCount;
  public int skillScroll;
  public int skillCount;
  public int skillPage;
  public int keyRepeat = 0;
  public int cellWidth = BAR_WIDTH;
  public int cellHeight = BAR_HEIGHT;
  public int overlayWidth = EFFECTS_WIDTH;
  public int overlayHeight = EFFECTS_HEIGHT;
  public int itemsPerPage = ITEMS_PER_LINE_FIRST;
  public int skillsPerPage = SKILLS_PER_LINE_FIRST;
  public boolean keysEnabled = true;
  /**
   * Next step of loadNextStep. drawLoading also uses it as the band height.
   */
  public int loadStep = 0;
  public int transitionWidth = TRANSITION_WIDTH;
  public int transitionHeight = TRANSITION_HEIGHT;
  public int levelUpIndex = 0;
  /**
   * Frames since the defeat began. drawDefeat and update read it.
   */
  public int transitionFrame = 0;
  /**
   * Nine values from the effect record: [0] effect frame count, [1] and [2] the frame size of
   * effectSprite, [3] and [4] that of effectSprite2, [5] and [6] the point given to setCurrent,
   * [7] the actor slot, [8] the tint for monster pixel copies.
   */
  public int[] effectParams = new int[9];
  public GameCanvas canvas;
  public Graphics graphics;
  public int[] teamIds;
  public int layoutMode;
  public int monsterTeamNo;
  /**
   * Parallel to teamIds. Each entry holds the weight of a team and a switch index that must be on
   * for it to be picked, or -1 when no switch is needed.
   */
  public int[] enemyTeamWeights;
  public int[] enemyTeamConditions;

  /**
   * Picks one of teamIds with equal odds. The unsigned shift keeps the random value non-negative,
   * so the modulo gives a valid index. The clip is narrowed to the 176 by 200 battle area until
   * run restores the full screen.
   */
  public BattleScreen(GameCanvas canvas, Graphics graphics, int[] teamIds) {
    this.canvas = canvas;
    this.graphics = graphics;
    this.graphics.setClip(TitleCanvas.originX, TitleCanvas.originY, 176, 200);
    this.teamIds = teamIds;
    instance = this;
    this.layoutMode = 2;
    this.monsterTeamNo = teamIds[(random.nextInt() >>> 16) % teamIds.length];
    computeFontLayout();
  }

  // 依權重與條件挑選怪物隊伍
  public BattleScreen(GameCanvas canvas, Graphics graphics, int[] teamIds, int[] enemyTeamWeights, int[] enemyTeamConditions) {
    this.canvas = canvas;
    this.graphics = graphics;
    this.graphics.setClip(TitleCanvas.originX, TitleCanvas.originY, 176, 200);
    this.teamIds = teamIds;
    this.enemyTeamWeights = enemyTeamWeights;
    this.enemyTeamConditions = enemyTeamConditions;
    instance = this;
    this.layoutMode = 2;
    // pickMonsterTeam reads teamIds, enemyTeamWeights and enemyTeamConditions, so all three must
    // be assigned before this call.
    this.monsterTeamNo = pickMonsterTeam();
    computeFontLayout();
  }

  // 繪製選擇游標
  private void drawSelectionCursors() {
    // Cursors show only in the command menu. In menu states 0 to 3 the actor gets one. In target
    // selection (menuState 1) the actor's cursor uses the selected frame and the target cursors
    // follow targetType.
    if (mode == 1) {
      switch (menuState) {
        case 0:
        case 2:
        case 3:
          drawCursor(allyUnits[actorIndex].sprite, false, 0, 0);
          break;
        case 1:
          drawCursor(allyUnits[actorIndex].sprite, true, 0, 0);
          switch (targetType) {
            case 1:
            case 3:
              // Ally cursors sit 5 px left of centre and 5 px above the sprite top. Monster
              // cursors sit 15 px above.
              drawCursor(allyUnits[targetIndex].sprite, false, -5, 5);
              break;

            case 2:
            case 4:
              for (int i = 0; i < allyCount; ++i)
                drawCursor(allyUnits[i].sprite, false, -5, 5);
              break;

            case 5:
              drawCursor(enemyUnits[targetIndex].sprite, false, 0, 15);
              break;

            case 6:
              // Targeting a whole side of monsters marks only those still alive and shown.
              for (int i = 0; i < enemyCount; ++i)
                if (!isDead(enemyUnits[i]) && enemyUnits[i].sprite.isVisible())
                  drawCursor(enemyUnits[i].sprite, false, 0, 15);
              break;

            case 7:
              drawCursor(allyUnits[actorIndex].sprite, false, -5, 5);
              break;

            default:
              break;
          }
          break;

        default:
          break;
      }
    }
  }

  // 繪製訊息，過長的字串會捲動
  private void drawMessage() {
    if (mode == 1) {
      drawMessageBox();
      graphics.setColor(0xFFFFFF);

      switch (menuState) {
        case 0:
        case 1:
          // Short prompts and target names are drawn centred without scrolling.
          graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
          break;
        case 2:
        case 3: {
          int len = message.length();
          if (len <= charsPerLine) { //如果字串長度小於可以寫的長度
            graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
          } else {
            // Example with charsPerLine 10 and a 14-character message: scrollOffset 0 to 4 draws a
            // full window, 5 to 13 the shrinking tail, 14 to 16 nothing. At 17 the text starts
            // over from the right with charOffset 9.
            if (len - scrollOffset >= charsPerLine) {
              // charOffset pushes the text right by whole characters and shortens it to match, so
              // text that starts over slides in from the right before scrollOffset moves.
              graphics.drawSubstring(message, scrollOffset, charsPerLine - charOffset, cornerPoints[2] - 80 + (charOffset * charWidth), cornerPoints[3], Graphics.TOP | Graphics.LEFT);
            } else if (scrollOffset < len) {
              graphics.drawSubstring(message, scrollOffset, (len - scrollOffset) - charOffset, cornerPoints[2] - 80 + (charOffset * charWidth), cornerPoints[3], Graphics.TOP | Graphics.LEFT);
            }
          }
          // Each tick after more than 300 ms moves the text one character left: charOffset counts
          // down first, then scrollOffset counts up. Only the first step from the very start waits
          // the extra SCROLL_DELAY.
          nowTime = System.currentTimeMillis();
          long waitTime = (nowTime - scrollTime);
          int delay = 0;
          if (scrollOffset == 0) {
            delay = (charOffset == 0 ? SCROLL_DELAY : 0); //捲動開頭多等一段時間
          }
          delay += 300;
          if (waitTime > delay) {
            scrollTime = nowTime;
            if (--charOffset < 0) {
              charOffset = 0;
              scrollOffset++;
            }
            if (scrollOffset >= len + 3) {
              scrollOffset = 0;
              charOffset = charsPerLine - 1;
            }
          }
          break;
        }
        default:

          break;
      }
    } else if (mode == 2) {
      // During a round the box shows only while the effect plays: for a plain attack only on a
      // critical hit, for skills and items while effectTimer is above 1. It shows the text
      // resolveAction put in message.
      if (phase == 2) {
        if (currentUnit.rank == 0) {
          if (criticalFlag && effectTimer > 1) {
            drawMessageBox();
            graphics.setColor(0xFFCC99);
            graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
          }
        } else if (currentUnit.rank == 1) {
          if (effectTimer > 1) {
            drawMessageBox();
            graphics.setColor(0xFFFF00);
            graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
          }
        } else if (currentUnit.rank == 2) {
          if (effectTimer > 1) {
            drawMessageBox();
            graphics.setColor(0xFFFF00);
            graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
          }
        }
      }

      // Escape messages stay 500 ms after lastActionTime, the same wait phase 5 uses before going
      // on.
      if (phase == 5) {
        if (currentTime - lastActionTime < 500) {
          drawMessageBox();
          graphics.setColor(0xFFFFFF);
          graphics.drawString(message, cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
        }
      }
    } else if (mode == 3 || mode == 4) {
      drawMessageBox();
      graphics.setColor(0xFFFFFF);

      // Results and the defeat line show one at a time. handleInput advances resultIndex on a key
      // press.
      if (resultMessages.size() > 0 && resultIndex < resultMessages.size()) {
        graphics.drawString((String) resultMessages.elementAt(resultIndex), cornerPoints[2], cornerPoints[3], Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  // 繪製技能選項
  private void drawSkillPanel() {
    // Paints the panel background and the MP strip, then the grid. A hero with no skills gets only
    // the background.
    stateBackground.setPosition(startX, startY);
    stateBackground.paint(graphics);
    mpBackground.setPosition(labelX, labelY);
    mpBackground.paint(graphics);

    if (skillList.size() > 0) {
      drawSkillGrid(graphics, skillList, skillIcon,
          skillScroll, skillPage, skillsPerPage,
          skillPageCount, columnCount, 88, 19);
    }
  }

  // 繪製擊中的效果
  private void drawEffects() {
    // targetSide 0 means an ally acts and drawLayer gets the second effect sprite. 1 means a
    // monster acts and drawLayerAlt gets the allies' hurt sprites.
    if (mode == 2) {
      if (targetSide == 0) {
        if (effectTimer > 0) {
          ScriptPlayer.getInstance().drawLayer(graphics, effectTimer,
              turnOrder[turnIndex][1], currentUnit.targetIndex,
              allyUnits, enemyUnits, effectSprite2, effectSprite, unitEffects, targetFlags);
        }
      } else if (targetSide == 1) {
        if (effectTimer > 0) {
          ScriptPlayer.getInstance().drawLayerAlt(graphics, effectTimer,
              turnOrder[turnIndex][1], currentUnit.targetIndex,
              allyUnits, enemyUnits, unitSprites, effectSprite, unitEffects, targetFlags);
        }
      }

      // numberCount slots are drawn. A slot marked as a hit shows its digits, and any other slot
      // shows the miss mark.
      if (showHitNumbers) {
        for (int i = 0; i < numberCount; ++i) {
          if (hitFlags[i]) {
            drawDamageNumbers(damageNumbers[i], damageDigits[i]);
          } else {
            drawMissMark(damageNumbers[i]);
          }
        }
      }

      if (showStatusNumbers) {
        for (int i = 0; i < numberCount; ++i) {
          if (immuneFlags[i]) {
            drawImmuneMark(damageNumbers[i]);
          }
        }
      }

      // Monsters whose fade has begun are redrawn from their pixel copy, which loses 50 alpha each
      // frame it is drawn. fadeColors changes the array in place, so the fade builds up.
      for (int i = 0; i < enemyCount; ++i) {
        if (fadeFlags[i] && unitEffects[i] != null) {
          unitEffects[i] = fadeColors(unitEffects[i], 50);
          graphics.drawRGB(unitEffects[i], 0, enemyUnits[i].sprite.getWidth(),
              enemyUnits[i].sprite.getX(), enemyUnits[i].sprite.getY(),
              enemyUnits[i].sprite.getWidth(), enemyUnits[i].sprite.getHeight(), true);
        }
      }
    }
  }

  // 處理輸入
  private void handleInput() {
    int keyStates = canvas.getKeyStates();

    ++keyRepeat;
    if (keyRepeat > KEY_DELAY) {

      // While GameData.loading is set, GAME_B ends the battle at once and GAME_D refills every
      // ally's HP and MP. Keys are compared with ==, so these match only when that key alone is
      // reported.
      if (GameData.loading) {
        if (keyStates == GameCanvas.GAME_B_PRESSED) {
          keysEnabled = true;
          endBattle();
        }

        if (keyStates == GameCanvas.GAME_D_PRESSED) {
          for (int i = 0; i < allyUnits.length; ++i) {
            allyUnits[i].stats.points = allyUnits[i].getMaxHealth();
            allyUnits[i].stats.mp = allyUnits[i].getMaxMana();
          }
          needsRedraw = true;
        }
      }

      // Mode 1 passes keys to the command menu, mode 2 reads only the key that stops auto battle,
      // and mode 3 advances the result lines. Other modes ignore keys here.
      switch (mode) {
        case 1:

          handleKey(keyStates);

          break;
        case 2:

          // Key code -7 or GAME_C ends auto battle. The current round still finishes, then phase 3
          // reopens the menu.
          if ((keyStates == -7 || keyStates == GameCanvas.GAME_C_PRESSED) && commandFlag) {
            commandFlag = false;
          }
          break;
        case 3:

          // Any key shows the next result line, and stepping past the last one ends the battle.
          if (keyStates != 0) {
            ++resultIndex;
            if (resultIndex > resultMessages.size() - 1) {
              endBattle();
              System.gc();
            }
            // The level-up tune plays when the result line at levelUpIndex comes up.
            if (resultIndex == levelUpIndex) {
              playMusic("/sound/system/", "battle_lvup.mid", 1);
            }
          }
          break;
        default:

          break;
      }

      if (keyStates != 0) {
        keyRepeat = 0;
      }
    }
  }

  // 停止音樂
  private void stopMusic() {
    // Stops, closes and drops the current player so playMusic can create a new one. close still
    // runs when stop throws.
    if (musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
      try {
        musicPlayer.stop();
      } catch (MediaException me) {
        System.err.println("music of background is field in closeMusic()!");
        me.printStackTrace();
      }
      musicPlayer.close();
      musicPlayer = null;
    }
  }

  // 計算一行可顯示的字數，並傳回每列選項數
  private int computeCharsPerLine() {
    // Counts up until the text width passes 166 px, then steps back one character. With charWidth
    // 12, 14 characters take 168 px, so charsPerLine becomes 13. Four characters take 48 px,
    // within BAR_WIDTH, so two columns are returned. A charWidth of 19 or more gives one column.
    int i = 0;
    while (true) {
      charsPerLine = i;
      if (charsPerLine * charWidth > 166) {
        charsPerLine--;
        return charWidth * 4 > BAR_WIDTH ? 1 : 2;
      }
      i = charsPerLine + 1;
    }
  }

  /**
   * Returns the index of a weighted pick from hero.getItems(). The roll runs from 1 to total, and
   * index i wins when the roll falls above the sum before i and at or below the sum through i.
   * Weights 5, 3 and 2 give rolls 1-5 to index 0, 6-8 to index 1 and 9-10 to index 2. A total of 0
   * returns 0.
   */
  private static int rollWeightedIndex(Hero hero) {
    int result = 0;
    Vector weights = hero.getItems();

    int total = 0;
    for (int i = 0; i < weights.size(); ++i) {
      total += ((Integer) weights.elementAt(i)).intValue();
    }

    if (total != 0) {
      int roll = ((random.nextInt() >>> 16) % total) + 1;
      int index = 0;
      int prev = 0;
      int curr = 0;
      while (index < weights.size()) {
        prev = curr;
        curr += ((Integer) weights.elementAt(index)).intValue();
        if (prev < roll && roll <= curr) {
          return index;
        }
        ++index;
      }
    }

    return result;
  }

  /**
   * Rolls 1 to 100. Rolls 1-39 take roll % units.length with no check on state, 40-69 take the
   * unit with the most stats.points, 70-100 the one with the fewest. The scans start from index 0
   * whatever its state, skip units in state 2 as challengers and keep the lower index on ties.
   */
  private static int pickTargetIndex(BattleUnit[] units) {
    int result = 0;
    int roll = ((random.nextInt() >>> 16) % 100) + 1;

    if (roll < 40) {
      result = roll % units.length;
    } else if (roll >= 40 && roll < 70) {
      result = 0;
      for (int i = 0; i < units.length; ++i) {
        if (units[i].state != 2) {
          if (units[i].stats.points > units[result].stats.points) {
            result = i;
          }
        }
      }
    } else {
      result = 0;
      for (int i = 0; i < units.length; ++i) {
        if (units[i].state != 2) {
          if (units[i].stats.points < units[result].stats.points) {
            result = i;
          }
        }
      }
    }

    return result;
  }

  // 通用載入圖片的方法
  // @param oldSprite      已存在圖片時直接傳回
  // @param prefix         圖片所在的資料夾
  // @param fileName       圖片檔案名
  // @param w              width
  // @param h              height
  public static Sprite loadSprite(Sprite oldSprite, String prefix, String fileName, int w, int h) {
    // Returns oldSprite untouched when it is not null, so callers that want a new image set the
    // field to null first. A width and height of 0 load the whole image as one frame. Otherwise
    // the image is cut into frames of that size. The path is /images/ plus prefix plus fileName,
    // and the result is null when loading throws.
    Sprite newSprite = oldSprite;
    if (newSprite == null) {
      StringBuffer buff = new StringBuffer();
      buff.append("/images/");
      buff.append(prefix);
      buff.append(fileName);

      try {
        newSprite = (w == 0 && h == 0)
            ? new Sprite(Image.createImage(buff.toString()))
            : new Sprite(Image.createImage(buff.toString()), w, h);
      } catch (Exception e) {
        System.out.println("載入圖片 " + fileName + "錯誤！");
        e.printStackTrace();
        newSprite = null;
      }
    }

    return newSprite;
  }

  // 載入角色資料
  public static Hero loadUnitData(int index, BattleUnit outItem) {
    // Reads the binary record /text/<index>. The reads below must keep the file's field order,
    // since DataInputStream has no field markers. A missing resource returns null.
    InputStream is = MIDletBridge.getResourceAsStream(instance.getClass(), new StringBuffer().append("/text/").append(index).toString());
    if (is == null) {
      return null;
    }

    DataInputStream dis = new DataInputStream(is);

    Hero s = new Hero();
    // level holds the record id. drawItemGrid and handleKey compare it with excludedHeroIds.
    s.level = index;
    try {
      s.level = index;

      s.shoeName = dis.readUTF();
      s.portraitName = dis.readUTF();
      s.quests = dis.readInt();
      s.baseMaxHp = dis.readInt();
      s.points = dis.readInt();
      s.baseMaxMp = dis.readInt();
      s.baseSpellAttack = dis.readInt();
      s.baseStrength = dis.readInt();
      s.baseConstitution = dis.readInt();
      s.baseAgility = dis.readInt();
      s.baseWisdom = dis.readInt();
      s.baseAttack = dis.readInt();
      s.baseDefense = dis.readInt();
      s.baseResist = dis.readInt();
      s.baseCritical = dis.readInt();
      s.baseHit = dis.readInt();
      s.baseDodge = dis.readInt();
      s.experience = dis.readInt();
      s.goldReward = dis.readInt();

      // The four bounds go to the caller's BattleUnit.maxValues, and loadEnemies then shifts them
      // by the battle offset.
      int[] bounds = new int[4];
      bounds[0] = dis.readInt();
      bounds[1] = dis.readInt();
      bounds[2] = dis.readInt();
      bounds[3] = dis.readInt();
      if (outItem != null) {
        outItem.maxValues = bounds;
      }

      int weight = 0;
      int skillId = 0;
      int count = 0;
      // Three (skill id, weight) pairs, where id -1 marks an empty slot. Ids go to getTags() as
      // strings and weights to getItems() at the same index, which rollWeightedIndex relies on.
      // The first valid id is kept in attackSkillId, and rank 0 actions use it as their plain attack.
      for (int i = 0; i < 3; ++i) {
        skillId = dis.readInt();
        weight = dis.readInt();
        if (skillId != -1) {
          s.getTags().addElement(String.valueOf(skillId));
          s.getItems().addElement(new Integer(weight));

          if (count == 0) {
            s.attackSkillId = skillId;
          }
          ++count;
        }
      }

      if (s.skillIds == null) {
        s.skillIds = new int[Hero.partySize];
      }
      if (s.stats == null) {
        s.stats = new int[Hero.partySize];
      }
      if (s.skills == null) {
        s.skills = new int[Hero.partySize];
      }

      // Hero.partySize drop slots. Each holds an item id, a chance out of 1000, and a switch
      // condition (0 for none, otherwise the switch number plus one), which collectRewards reads
      // in that form.
      for (int i = 0; i < Hero.partySize; ++i) {
        s.skillIds[i] = dis.readInt();
        s.stats[i] = dis.readInt();
        s.skills[i] = dis.readInt();
      }

      // A signed count byte. A value of 0 or less leaves tagIds as it was.
      byte listCount = dis.readByte();
      if (listCount > 0) {
        s.tagIds = new int[listCount];
        for (int i = 0; i < s.tagIds.length; ++i) {
          s.tagIds[i] = dis.readInt();
        }
      }
    } catch (IOException e) {
      System.err.println("dis read int err!!");
      e.printStackTrace();
    }

    try {
      dis.close();
    } catch (IOException ee) {
      ee.printStackTrace();
    }

    return s;
  }

  // 切換戰鬥階段
  private void setMode(byte mode) {
    // Stores the new mode first, then does its entry work. Entry steps may call setMode again,
    // which replaces the mode.
    this.mode = mode;
    switch (mode) {
      case 0:
        // Initial order while loading: allies listed first with jittered speeds, then sorted
        // fastest first.
        skipSide = 0;
        arrangeTurnOrder((byte) 2);
        arrangeTurnOrder((byte) 0);
        needsRedraw = true;
        panelMode = 0;
        return;
      case 1:
        /* 動作選項  選攻擊選技能 */
        commandIndex = 0;
        menuState = 0;

        for (int i = 0; i < allyCount; ++i) {
          // State id 1 disables a unit; this is checked again each time the menu opens. Last
          // round's command is cleared, so an ally who skips the menu holds no item to return.
          allyUnits[i].enabled = (!GameState.hasStateId(allyUnits[i].items, 1));
          allyUnits[i].rank = 3;
        }

        for (int i = 0; i < enemyCount; ++i) {
          enemyUnits[i].enabled = (!GameState.hasStateId(enemyUnits[i].items, 1));
        }

        // Opens the menu on the first ally who can act. When none can, the round starts at once
        // through setMode(2).
        for (actorIndex = 0; ; ++actorIndex) {
          if (isActive(allyUnits[actorIndex]) && !isDead(allyUnits[actorIndex])) {
            break;
          }

          if (actorIndex == allyCount - 1) {
            setMode((byte) 2);
            break;
          }
        }

        updateMessage();

        needsRedraw = true;
        panelMode = 0;
        return;
      case 2:

        /* 戰鬥執行開始 */
        System.out.println("●回合開始");

        // This is the refund side of the item handling described where an item is confirmed.
        for (int i = 0; i < allyCount; ++i) {
          allyUnits[i].enabled = !(GameState.hasStateId(allyUnits[i].items, 1));
          if (allyUnits[i].state != 2 && allyUnits[i].rank == 2) {
            ItemData item = RPGMIDlet.instance.dataLoader.getItemData(allyUnits[i].actionId);
            dataCache.reserve(item.itemId, 1);
          }
        }

        for (int i = 0; i < enemyCount; ++i) {
          enemyUnits[i].enabled = !(GameState.hasStateId(enemyUnits[i].items, 1));
        }

        turnIndex = 0;

        try {
          // Monsters choose their actions now, after the party, so every action is set before the
          // order is built.
          for (int i = 0; i < enemyCount; ++i) {
            aiSelectAction(enemyUnits, i, allyUnits);
          }

          // Roll 1 to 100. Below 50 the party is listed first, otherwise the monsters, each speed
          // varied by up to 20%. Rolls of 10 or more then sort by speed, and the stable sort lets
          // the side listed first win ties. Rolls 1-9 instead shuffle the order using speeds
          // without jitter.
          int roll = ((random.nextInt() >>> 16) % 100) + 1;
          arrangeTurnOrder(roll < 50 ? (byte) 2 : (byte) 3);
          arrangeTurnOrder(roll >= 10 ? (byte) 0 : (byte) 1);

          // The dimming strip over the command bar is built once and kept.
          if (overlayPixels == null) {
            overlayPixels = newFilledArray(overlayWidth, overlayHeight, 0x55000000);
          }
        } catch (Exception e) {
          System.err.println("init fight action err!");
          e.printStackTrace();
        }

        phase = 4;

        // After the escape command the round opens in phase 5 to show the outcome for 500 ms. On
        // failure skipSide 2 keeps every ally from acting this round.
        if (escapeRequested) {
          lastActionTime = System.currentTimeMillis();
          phase = 5;

          if (escapeSucceeded) {
            message = TextStrings.escapeSuccessLabel();
            return;
          }
          message = TextStrings.escapeFailLabel();
          skipSide = 2;
        }
        return;
      case 3:
        // Victory fills resultMessages with rewards first, then reloads the sprites of the living
        // allies.
        collectRewards();
        for (int i = 0; i < allyCount; ++i) {
          if (!isDead(allyUnits[i])) {
            // Setting the field to null first makes loadSprite load stats.helmetName instead of
            // returning the current sprite.
            allyUnits[i].sprite = null;
            allyUnits[i].sprite = loadSprite(allyUnits[i].sprite, "", allyUnits[i].stats.helmetName, allyUnits[i].originX, allyUnits[i].originY);
            allyUnits[i].sprite.setPosition(allyUnits[i].posX, allyUnits[i].posY);
          }
        }

        playMusic("/sound/system/", "battle_victory.mid", 1);
        keysEnabled = true;
        break;
      case 4:
        // Defeat adds one line and builds the darkening layer once. update ends the battle after
        // 40 frames.
        if (resultMessages == null) {
          resultMessages = new Vector();
        }

        resultMessages.addElement(TextStrings.allDeadLabel());

        resultIndex = 0;
        transitionFrame = 0;
        if (transitionPixels == null) {
          transitionPixels = BattleScreen.newFilledArray(transitionWidth, transitionHeight, 0x55000000);
        }
        keysEnabled = false;
        break;
      default:
        return;
    }
  }

  // 載入技能清單
  private void loadSkillList(int index) {
    // Rebuilds skillList from the hero's tag ids in stored order, and drawing and selection read
    // it back to front. The page count is rounded up and is 1 for an empty list: 7 skills at 3 per
    // page give 2 + 1 = 3 pages.
    Hero statData = allyUnits[index].stats;

    skillList.removeAllElements();
    int len = statData.getTags().size();
    for (int i = 0; i < len; ++i) {
      SkillData skill = new SkillData(Integer.parseInt((String) statData.getTags().elementAt(i)));
      skillList.addElement(skill);
    }

    skillCount = skillList.size();
    skillPageCount = (skillList.size() > 0) ? (skillList.size() / skillsPerPage) : 1;
    if ((skillList.size() % skillsPerPage) != 0) {
      ++skillPageCount;
    }

    skillPage = 0;
    skillScroll = 0;
  }

  // 加入傷害指數
  private void addDamageNumber(int slot, int value, Sprite sprite, int side) {
    // Fills damageNumbers[slot] as {value, x, y, digit count, frames left} and stores the digits
    // of |value| from slot 1 up, units first. For example, -235 gives digits 5, 3, 2 and count 3.
    // damageDigits rows hold 8 ints, so at most 7 digits fit. The slot argument is the row index.
    int x = sprite.getX() + (sprite.getWidth() / 2);
    int y = sprite.getY();
    damageNumbers[slot][0] = value;
    damageNumbers[slot][1] = x;
    damageNumbers[slot][2] = y;
    damageNumbers[slot][3] = 0;    //位數

    value = Math.abs(value);	//使絕對值

    do {
      ++damageNumbers[slot][3];
      damageDigits[slot][damageNumbers[slot][3]] = value % 10;
      value /= 10;
    } while (value > 0);

    // A miss gets the same 14-frame lifetime. A hit sets it for 1 to 4 digits, the most that
    // bounceOffsets can animate.
    if (hitFlags[slot]) {
      switch (damageNumbers[slot][3]) {
        case 4:
        case 3:
        case 2:
        case 1:
          damageNumbers[slot][4] = 14;
          break;

        default:
          break;
      }
    } else {
      damageNumbers[slot][4] = 14;
    }

    // Moves the right edge so the digits, drawn leftwards from x, sit about centred. Three 7 px
    // digits span x-21 to x, and adding 21/2 = 10 puts them from centre-11 to centre-1.
    damageNumbers[slot][1] += damageNumbers[slot][3] * 7 / 2;

    // side is the target's side. 0 moves the number 15 below the sprite top; 1 raises it
    // 10, or 13 for the larger critical digits.
    if (side == 0) {
      damageNumbers[slot][2] += 15;
    } else if (side == 1) {
      damageNumbers[slot][2] -= criticalFlag ? 13 : 10;
    }
  }

  // 套用狀態效果
  private void tickStates(BattleUnit target) {
    // Shows the net effect of the unit's states as one number in slot 0, then expires states
    // against roundCount. With a nonzero total, the state refresh waits until the number has shown
    // and phase 2 calls updateState. With a zero total it happens here.
    int damage = GameState.sumEffects(target);
    if (damage != 0) {
      showHitNumbers = true;
      numberCount = 1;
      targetFlags[0] = true;
      hitFlags[0] = true;
      criticalFlag = false;
      addDamageNumber(0, damage, target.sprite, target.kind);
    }
    GameState.expireStates(target.items, roundCount);
    if (damage == 0) {
      target.updateState();
    }
  }

  private void loadBackground(String fileName) {
    // loadSprite keeps an existing sprite, so a second call on the same screen keeps the first
    // image.
    backgroundSprite = loadSprite(backgroundSprite, "", fileName, 0, 0);
    backgroundSprite.setPosition(originX, originY);
  }

  /**
   * Only one player exists at a time, because the previous one is closed first. loops -1 repeats
   * without end (MMAPI setLoopCount). Nothing plays while OptionsMenu.soundEnabled is off.
   */
  private void playMusic(String path, String fileName, int loops) {
    if (OptionsMenu.soundEnabled) {
      stopMusic();
      try (InputStream in = MIDletBridge.getResourceAsStream(getClass(),
            new StringBuffer().append(path).append(fileName).toString())) {
        if (in != null) {
          musicPlayer = Manager.createPlayer(in, "audio/midi");
          musicPlayer.prefetch();
          musicPlayer.setLoopCount(loops);
          ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
          musicPlayer.start();
        }
      } catch (Exception e) {
        System.err.println(new StringBuffer().append("load background music err ").append(fileName).toString());
        e.printStackTrace();
      }
    }
  }

  /**
   * Skills are listed in reverse: grid entry index shows element size - 1 - index, the same
   * mapping selectSkill and updateMessage use. The last page shows size % perPage entries, or a
   * full page when that is 0, so 7 skills at 3 a page give pages of 3, 3 and 1. Names turn grey
   * when stats.mp is below the cost.
   */
  private void drawSkillGrid(Graphics graphics, Vector vector, Sprite sprite, int cursor, int page, int perPage, int pageCount,
      int columns, int stepX, int stepY) {
    if (vector.size() > 0) {
      int shown = page == pageCount - 1 ? vector.size() % perPage != 0 ? vector.size() % perPage : perPage : perPage;
      for (int n = 0; n < shown; n++) {
        int index = page * perPage + n;
        SkillData skill = (SkillData) vector.elementAt(vector.size() - 1 - index);
        int col = n % columns;
        int row = n / columns;
        graphics.setColor(0xFFFFFF);
        // The selected entry gets the highlight cell, its MP cost in red at panelBounds[6] and
        // [7], and gold text.
        if (cursor == index) {
          graphics.drawRGB(cellPixels, 0, cellWidth, col * stepX + panelBounds[0], row * stepY + panelBounds[1], cellWidth, cellHeight, true);
          drawNumber(graphics, numberRedSmall, skill.mana, panelBounds[6], panelBounds[7], -1, 24);
          graphics.setColor(0xFFCC33);
          // Moving to another entry restarts the description scroll from its first character.
          if (lastSelected != cursor) {
            lastSelected = cursor;
            scrollOffset = 0;
            charOffset = 0;
          }
        }
        sprite.setFrame(skill.level);
        sprite.setPosition(panelBounds[2] + col * stepX, panelBounds[3] + row * stepY);
        sprite.paint(graphics);
        if (allyUnits[actorIndex].stats.mp < skill.mana) {
          graphics.setColor(0x666666);
        }
        graphics.drawString(skill.name, panelBounds[4] + col * stepX, panelBounds[5] + row * stepY, Graphics.TOP | Graphics.LEFT);
      }
      // The up and down arrows appear only when earlier or later pages exist.
      if (page > 0) {
        arrowSprite.setFrame(0);
        arrowSprite.setPosition(iconBounds[0], iconBounds[1]);
        arrowSprite.paint(graphics);
      }
      if (page < pageCount - 1) {
        arrowSprite.setFrame(1);
        arrowSprite.setPosition(iconBounds[2], iconBounds[3]);
        arrowSprite.paint(graphics);
      }
    }
  }

  private static void drawBar(Graphics graphics, Sprite sprite, int value, int max, int x, int y, int width) {
    // Scales by 10000 in integer math. Value 30, max 120 and width 33 give 30*10000/120 = 2500,
    // then 2500*33/10000 = 8 px. The leftmost column uses frame 0, the rightmost frame 2 and the
    // rest frame 1. A value of 0 draws nothing.
    int length = value * 10000 / max * width / 10000;
    if (value != 0) {
      for (int px = x; px < length + x; px++) {
        sprite.setFrame(px == x ? 0 : px == length + x - 1 ? 2 : 1);
        sprite.setPosition(px, y);
        sprite.paint(graphics);
      }
    }
  }

  private void drawCursor(Sprite sprite, boolean selected, int offsetX, int offsetY) {
    // Centres the cursor over the sprite, shifts it by offsetX and raises it offsetY px above the
    // sprite top. Frame 1 marks the acting ally while a target is being chosen.
    int x = sprite.getX() + (sprite.getWidth() - cursorSprite.getWidth()) / 2 + offsetX;
    int y = sprite.getY() - offsetY;
    cursorSprite.setFrame(selected ? 1 : 0);
    cursorSprite.setPosition(x, y);
    cursorSprite.paint(graphics);
  }

  private void drawMissMark(int[] number) {
    // Uses the one-digit bounce row with frame number[4], and each step lifts the mark 3 px.
    // Outside frames 1 to 14 nothing is drawn.
    int[] offsets = bounceOffsets(0, number[4]);
    if (offsets != null) {
      missSprite.setPosition(number[1] - missSprite.getWidth() / 2, number[2] - offsets[0] * 3);
      missSprite.paint(graphics);
    }
  }

  private void drawDamageNumbers(int[] number, int[] digits) {
    // Values of zero or more use white digits, negative ones green. A critical on this action
    // switches every number to the large white set.
    Sprite sprite = null;
    if (number[0] >= 0) {
      sprite = numberWhiteMedium;
    } else if (number[0] < 0) {
      sprite = numberGreenMedium;
    }
    if (criticalFlag) {
      sprite = numberWhiteLarge;
    }
    // Digit d is drawn one sprite width further left per place and lifted by its own offsets[d-1],
    // so the digits bounce in a wave across the number.
    int[] offsets = bounceOffsets(number[3], number[4]);
    if (offsets != null) {
      for (int d = number[3]; d >= 1; d--) {
        int w = sprite.getWidth() * d;
        drawNumber(graphics, sprite, digits[d], number[1] - w, number[2] - offsets[d - 1] * 3, 0, 24);
      }
    }
  }

  // 怪物決定本回合的行動
  private void aiSelectAction(BattleUnit[] units, int index, BattleUnit[] foes) {
    // stats.rank is a percentage: a roll of 1..100 at or below it makes the unit do nothing (rank
    // 3). Otherwise a skill is picked by weight. The first listed skill counts as a plain attack
    // (rank 0), any other as a skill (rank 1). Target types name absolute sides: 1 picks among
    // foes (the party) and 5 among units (the monsters). Types 2 and 6 hit a whole side, so the
    // index is 0.
    int rank = 0;
    if ((random.nextInt() >>> 16) % 100 + 1 <= units[index].stats.rank) {
      units[index].rank = 3;
    } else {
      int choice = rollWeightedIndex(units[index].stats);
      SkillData skill = new SkillData(Integer.parseInt((String) units[index].stats.getTags().elementAt(choice)));
      units[index].actionId = skill.skillId;
      switch (skill.targetType) {
        case 1:
          units[index].targetIndex = pickTargetIndex(foes);
          break;
        case 2:
        case 6:
          units[index].targetIndex = 0;
          break;
        case 5:
          units[index].targetIndex = pickTargetIndex(units);
          break;
        default:
          break;
      }
      if (choice != 0) {
        rank = 1;
      }
      units[index].rank = (byte) rank;
    }
  }

  /**
   * Tests visibility, not state, so a monster counts as gone only once its sprite is hidden, as
   * phase 5 does for one that fled.
   */
  private boolean allEnemiesGone() {
    for (int i = 0; i < enemyCount; i++) {
      if (enemyUnits[i].sprite.isVisible()) {
        return false;
      }
    }
    return true;
  }

  /**
   * State 2 is the fallen state throughout: a fallen ally shows face frame 3 and comes back with 1
   * point when the battle ends.
   */
  private static boolean isDead(BattleUnit unit) {
    return unit.state == 2;
  }

  /**
   * x, y pairs before the battle offset for a party of 1, 2 or 3. Any other size gets null.
   */
  private static int[] allyPositions(int count) {
    int[] positions;
    switch (count) {
      case 1:
        positions = new int[]{122, 55};
        break;
      case 2:
        positions = new int[]{118, 33, 131, 78};
        break;
      case 3:
        positions = new int[]{115, 34, 121, 60, 120, 85};
        break;
      default:
        positions = null;
        break;
    }
    return positions;
  }

  // 數字彈跳的位移表
  private static int[] bounceOffsets(int digitCount, int frame) {
    // Each row gives lift steps per digit, from the rightmost, by the frames-left counter that
    // counts down from 14, so frame 14 shows first. Digit counts 0 and 1 share a row, used for
    // miss and immune marks. Counts above 4 and frames outside 1 to 14 return null, which the
    // drawers treat as nothing to show.
    switch (digitCount) {
      case 0:
      case 1:
        switch (frame) {
          case 1:
          case 2:
          case 3:
            return new int[]{0};
          case 4:
            return new int[]{1};
          case 5:
            return new int[]{0};
          case 6:
            return new int[]{1};
          case 7:
            return new int[]{0};
          case 8:
            return new int[]{1};
          case 9:
            return new int[]{2};
          case 10:
            return new int[]{1};
          case 11:
          case 12:
          case 13:
          case 14:
            return new int[]{0};
          default:
            break;
        }
        break;
      case 2:
        switch (frame) {
          case 1:
          case 2:
          case 3:
          case 4:
            return new int[]{0, 0};
          case 5:
            return new int[]{1, 0};
          case 6:
            return new int[]{0, 1};
          case 7:
            return new int[]{1, 0};
          case 8:
            return new int[]{2, 1};
          case 9:
            return new int[]{3, 2};
          case 10:
            return new int[]{2, 3};
          case 11:
            return new int[]{1, 2};
          case 12:
            return new int[]{0, 1};
          case 13:
          case 14:
            return new int[]{0, 0};
          default:
            break;
        }
        break;
      case 3:
        switch (frame) {
          case 1:
          case 2:
          case 3:
          case 4:
            return new int[]{0, 0, 0};
          case 5:
            return new int[]{1, 0, 0};
          case 6:
            return new int[]{0, 1, 0};
          case 7:
            return new int[]{1, 0, 1};
          case 8:
            return new int[]{0, 1, 0};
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
          default:
            break;
        }
        break;
      case 4:
        switch (frame) {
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
            return new int[]{1, 0, 1, 0};
          case 8:
            return new int[]{0, 1, 0, 1};
          case 9:
            return new int[]{1, 0, 1, 0};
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
          default:
            break;
        }
        break;
      default:
        break;
    }
    return null;
  }

  /**
   * A width by height ARGB buffer filled with one colour, used with drawRGB and alpha processing
   * on.
   */
  private static int[] newFilledArray(int width, int height, int color) {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = color;
    }
    return pixels;
  }

  // 降低不透明像素的 alpha 值
  public static int[] fadeColors(int[] pixels, int step) {
    // Fully transparent pixels stay as they are. Other pixels lose step from their alpha, floored
    // at 0, and keep their colour, so alpha 128 with step 50 becomes 78. The array is changed in
    // place and returned.
    for (int i = 0; i < pixels.length; i++) {
      int alpha = pixels[i] >>> 24;
      if (alpha != 0) {
        int faded = alpha - step;
        if (faded < 0) {
          faded = 0;
        }
        pixels[i] = faded << 24 | pixels[i] & 0xffffff;
      }
    }
    return pixels;
  }

  /**
   * With several teams, sums the weights of entries whose condition is -1 or whose switch is on.
   * It rolls from 0 to total-1 and walks the same entries until the roll falls in one's range.
   * With weights 3 and 1 both eligible, rolls 0-2 pick the first team and 3 the second. A single
   * team is taken without reading weights, and a zero total falls back to teamIds[0].
   */
  private int pickMonsterTeam() {
    int team;
    if (teamIds.length == 1) {
      team = teamIds[0];
    } else {
      int total = 0;
      for (int i = 0; i < enemyTeamWeights.length; i++) {
        if (enemyTeamConditions[i] == -1 || GameScreen.instance.config.switchFlags[enemyTeamConditions[i]]) {
          total += enemyTeamWeights[i];
        }
      }
      if (total == 0) {
        team = teamIds[0];
      } else {
        int roll = (random.nextInt() >>> 16) % total;
        int upper = 0;
        int lower = 0;
        for (int i = 0; i < enemyTeamWeights.length; i++) {
          if (enemyTeamConditions[i] == -1 || GameScreen.instance.config.switchFlags[enemyTeamConditions[i]]) {
            upper += enemyTeamWeights[i];
            if (lower <= roll && roll < upper) {
              return teamIds[i];
            }
            lower = upper;
          }
        }
        team = teamIds[0];
      }
    }
    return team;
  }

  // 排列行動順序：0 依速度排序，1 亂數位置，2 我方在前，3 怪物在前
  private void arrangeTurnOrder(byte type) {
    switch (type) {
      case 0:
        // Bubble sort on the speed column, highest first. It swaps only on a strictly lower speed,
        // so equal speeds keep the order set before.
        for (int i = 0; i < unitCount - 1; i++) {
          for (int k = 0; k < unitCount - 1 - i; k++) {
            if (turnOrder[k][2] < turnOrder[k + 1][2]) {
              int[] swap = turnOrder[k];
              turnOrder[k] = turnOrder[k + 1];
              turnOrder[k + 1] = swap;
            }
          }
        }
        break;
      case 1:
        // Random placement, where speed 0 marks a free row. Each unit starts at a random row and
        // walks forward, wrapping, to the next free one.
        for (int i = 0; i < unitCount; i++) {
          turnOrder[i][2] = 0;
        }
        for (int i = 0; i < unitCount; i++) {
          int slot = random.nextInt() >>> 16;
          while (true) {
            slot %= unitCount;
            if (turnOrder[slot][2] == 0) {
              break;
            }
            slot++;
          }
          if (i < allyCount) {
            turnOrder[slot][0] = 0;
            turnOrder[slot][1] = i;
            turnOrder[slot][2] = allyUnits[i].getSpeed();
          } else {
            turnOrder[slot][0] = 1;
            turnOrder[slot][1] = i - allyCount;
            turnOrder[slot][2] = enemyUnits[i - allyCount].getSpeed();
          }
        }
        break;
      case 2:
        for (int i = 0; i < unitCount; i++) {
          if (i < allyCount) {
            turnOrder[i][0] = 0;
            turnOrder[i][1] = i;
            turnOrder[i][2] = allyUnits[i].getSpeed();
          } else {
            turnOrder[i][0] = 1;
            turnOrder[i][1] = i - allyCount;
            turnOrder[i][2] = enemyUnits[i - allyCount].getSpeed();
          }
          // Adds a random -20% to +20% of the speed. Speed 50 with a draw of -20 becomes 50 +
          // (-1000/100) = 40.
          turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
        }
        break;
      case 3:
        for (int i = 0; i < unitCount; i++) {
          if (i < enemyCount) {
            turnOrder[i][0] = 1;
            turnOrder[i][1] = i;
            turnOrder[i][2] = enemyUnits[i].getSpeed();
          } else {
            turnOrder[i][0] = 0;
            turnOrder[i][1] = i - enemyCount;
            turnOrder[i][2] = allyUnits[i - enemyCount].getSpeed();
          }
          turnOrder[i][2] += turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
        }
        break;
      default:
        break;
    }
  }

  private void loadEffect(int id) {
    // Reads /text/EffectCollection/<id> as eight shorts, one int, the loop flag and two image
    // names. On an error the fields keep what they held or what was read so far.
    try {
      DataInputStream dis = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(),
          new StringBuffer().append("/text/EffectCollection/").append(id).toString()));
      effectParams = new int[9];
      for (int i = 0; i < effectParams.length - 1; i++) {
        effectParams[i] = dis.readShort();
      }
      effectParams[8] = dis.readInt();
      effectLoop = dis.readBoolean();
      effectImage = dis.readUTF();
      effectImage2 = dis.readUTF();
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void drawItemGrid(Graphics graphics, Vector vector, Sprite sprite, int cursor, int page, int perPage, int pageCount,
      int columns, int stepX, int stepY) {
    // Unlike skills, items show in list order, each with its count from itemCounts at the same
    // index.
    if (vector.size() > 0) {
      int shown = page == pageCount - 1 ? vector.size() % perPage != 0 ? vector.size() % perPage : perPage : perPage;
      for (int n = 0; n < shown; n++) {
        int index = page * perPage + n;
        int col = n % columns;
        int row = n / columns;
        graphics.setColor(0xFFFFFF);
        if (cursor == index) {
          graphics.drawRGB(cellPixels, 0, cellWidth, col * stepX + panelBounds[0], row * stepY + panelBounds[1], cellWidth, cellHeight, true);
          graphics.setColor(0xFFCC33);
          if (lastSelected != cursor) {
            lastSelected = cursor;
            scrollOffset = 0;
            charOffset = 0;
          }
        }
        ItemData item = (ItemData) vector.elementAt(index);
        // Items this hero may not use are drawn grey, matching the check made on confirm.
        if (item.excludedHeroIds != null) {
          for (int k = 0; k < item.excludedHeroIds.length; k++) {
            if (item.excludedHeroIds[k] == allyUnits[actorIndex].stats.level) {
              graphics.setColor(0xACACAC);
              break;
            }
          }
        }
        sprite.setFrame(item.type);
        sprite.setPosition(panelBounds[2] + col * stepX, panelBounds[3] + row * stepY);
        sprite.paint(graphics);
        graphics.drawString(item.name, panelBounds[4] + col * stepX, panelBounds[5] + row * stepY, Graphics.TOP | Graphics.LEFT);
        int count = (Integer) itemCounts.elementAt(index);
        // With a single column the count is drawn 20 px further right.
        drawNumber(graphics, numberWhiteSmall, count, col * stepX + panelBounds[8] + (columns == 1 ? 20 : 0), row * stepY + panelBounds[9], -1, 24);
      }
      if (page > 0) {
        arrowSprite.setFrame(0);
        arrowSprite.setPosition(iconBounds[0], iconBounds[1]);
        arrowSprite.paint(graphics);
      }
      if (page < pageCount - 1) {
        arrowSprite.setFrame(1);
        arrowSprite.setPosition(iconBounds[2], iconBounds[3]);
        arrowSprite.paint(graphics);
      }
    }
  }

  // 以數字圖片繪製數值，anchor 決定對齊方式
  private static void drawNumber(Graphics graphics, Sprite sprite, int value, int x, int y, int spacing, int anchor) {
    // Anchors use the Graphics constants. HCENTER (1) or RIGHT (8) moves x back by half or all of
    // the digit run. VCENTER (2) or BOTTOM (32) moves y up by half or all of a digit's height. Any
    // other value leaves x and y as the top-left corner. For 235 with 7 px digits, spacing -1 and
    // RIGHT|TOP (24), x moves back 18 and the digits land at x, x+6 and x+12.
    int i = 0;
    int rest = value;
    int digits = 0;
    do {
      digits++;
      rest /= 10;
    } while (rest != 0);
    switch (anchor) {
      case 3:
        x -= (sprite.getWidth() + spacing) * digits / 2;
        y -= sprite.getHeight() / 2;
        break;
      case 6:
        y -= sprite.getHeight() / 2;
        break;
      case 10:
        x -= (sprite.getWidth() + spacing) * digits;
        y -= sprite.getHeight() / 2;
        break;
      case 17:
        x -= (sprite.getWidth() + spacing) * digits / 2;
        break;
      case 24:
        x -= (sprite.getWidth() + spacing) * digits;
        break;
      case 33:
        x -= (sprite.getWidth() + spacing) * digits / 2;
        y -= sprite.getHeight();
        break;
      case 36:
        y -= sprite.getHeight();
        break;
      case 40:
        x -= (sprite.getWidth() + spacing) * digits;
        y -= sprite.getHeight();
        break;
      default:
        break;
    }
    String text = String.valueOf(value);
    int length = text.length();
    for (; i < length; i++) {
      // Each character's digit value selects the frame, so frame n of the number sprite is the
      // digit n.
      sprite.setFrame(Integer.valueOf(text.substring(i, i + 1)));
      sprite.setPosition((sprite.getWidth() + spacing) * i + x, y);
      sprite.paint(graphics);
    }
  }

  private void drawImmuneMark(int[] number) {
    // Bounces like the miss mark, using the frame counter that phase 2 reset to 14 for the immune
    // display.
    int[] offsets = bounceOffsets(0, number[4]);
    if (offsets != null) {
      immuneSprite.setPosition(number[1] - immuneSprite.getWidth() / 2, number[2] - offsets[0] * 3);
      immuneSprite.paint(graphics);
    }
  }

  private boolean allAlliesDead() {
    for (int i = 0; i < allyCount; i++) {
      if (!isDead(allyUnits[i])) {
        return false;
      }
    }
    return true;
  }

  private static boolean isActive(BattleUnit unit) {
    return unit != null && unit.enabled;
  }

  /**
   * Replaces every pixel that has any alpha with one colour, giving a flat silhouette. loadPixels
   * uses it for tinted copies.
   */
  private static int[] fillOpaque(int[] pixels, int color) {
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] >>> 24 != 0) {
        pixels[i] = color;
      }
    }
    return pixels;
  }

  private void drawAllyStatus(int index) {
    // Each ally's column sits 60 px right of the previous one. HP and MP are drawn as
    // right-aligned numbers over 33 px bars. Face frames by state: 0 shows frame 0, 1 shows 2,
    // fallen shows 3.
    allyUnits[index].clamp();
    Hero stats = allyUnits[index].stats;
    int offset = index * 60;
    allyUnits[index].faceSprite = loadSprite(allyUnits[index].faceSprite, "", stats.faceKey, 54, 18);
    switch (allyUnits[index].state) {
      case 0:
        allyUnits[index].faceSprite.setFrame(0);
        break;
      case 1:
        allyUnits[index].faceSprite.setFrame(2);
        break;
      case 2:
        allyUnits[index].faceSprite.setFrame(3);
        break;
      case 3:
        allyUnits[index].faceSprite.setFrame(1);
        break;
      default:
        break;
    }
    allyUnits[index].faceSprite.setPosition(buttonBounds[0] + offset, buttonBounds[1]);
    allyUnits[index].faceSprite.paint(graphics);
    barFrame.setPosition(buttonBounds[2] + offset, buttonBounds[3]);
    barFrame.paint(graphics);
    drawNumber(graphics, numberWhiteSmall, stats.points, buttonBounds[4] + offset, buttonBounds[5], -1, 24);
    drawBar(graphics, barRed, stats.points, allyUnits[index].getMaxHealth(), buttonBounds[8] + offset, buttonBounds[9], 33);
    drawNumber(graphics, numberWhiteSmall, stats.mp, buttonBounds[10] + offset, buttonBounds[11], -1, 24);
    drawBar(graphics, barBlue, stats.mp, allyUnits[index].getMaxMana(), buttonBounds[14] + offset, buttonBounds[15], 33);
    Vector states = allyUnits[index].items;
    if (states != null) {
      // State icons overlap over the face, each half an icon width right of the one before.
      for (int k = 0; k < states.size(); k++) {
        GameState state = (GameState) states.elementAt(k);
        if (state != null && state.stepH >= 0) {
          stateIcon.setFrame(state.stepH);
          stateIcon.setPosition(buttonBounds[0] + offset + stateIcon.getWidth() * k / 2, buttonBounds[1]);
          stateIcon.paint(graphics);
        }
      }
    }
  }

  // 指令選單的按鍵處理
  private void handleKey(int key) {
    // next is the menu state the panel is left on after a cancel or confirm. It stays 0 unless set
    // below.
    int next = 0;
    if (key == GameCanvas.UP_PRESSED) {
      switch (menuState) {
        case 1:
          // Moving over monsters skips fallen or hidden ones and wraps. Ally targets wrap over the
          // whole party, and a self target stays on the actor. Left and right repeat this.
          if (targetType == 5) {
            do {
              targetIndex--;
              if (targetIndex < 0) {
                targetIndex = enemyCount - 1;
              }
            } while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible());
          } else if (targetType == 1 || targetType == 3) {
            if (--targetIndex < 0) {
              targetIndex = allyCount - 1;
            }
          } else if (targetType == 7) {
            targetIndex = actorIndex;
          }
          updateMessage();
          return;
        case 2: {
          int step;
          // Up moves back one row, except from the first entry of a page, where it steps 1 to the
          // last entry of the previous page. With 2 columns and 3 per page, both entry 4 and entry
          // 3 go to 2. Going below 0 wraps to the last skill and page.
          if (skillScroll > 0 && skillScroll % skillsPerPage == 0) {
            step = 1;
          } else {
            step = columnCount;
          }
          skillScroll -= step;
          if (skillScroll < 0) {
            skillScroll = skillCount - 1;
            skillPage = skillPageCount - 1;
          } else {
            skillPage = skillScroll / skillsPerPage;
          }
          break;
        }
        case 3:
          // Items always move by a full row and wrap to the last entry.
          itemCursor -= columnCount;
          if (itemCursor < 0) {
            itemCursor = itemCount - 1;
            itemPage = itemPageCount - 1;
          } else {
            itemPage = itemCursor / itemsPerPage;
          }
          break;
        default:
          return;
      }
      needsRedraw = true;
    } else if (key == GameCanvas.DOWN_PRESSED) {
      switch (menuState) {
        case 1:
          if (targetType == 5) {
            do {
              targetIndex++;
              if (targetIndex > enemyCount - 1) {
                targetIndex = 0;
              }
            } while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible());
          } else if (targetType == 1 || targetType == 3) {
            if (++targetIndex > allyCount - 1) {
              targetIndex = 0;
            }
          } else if (targetType == 7) {
            targetIndex = actorIndex;
          }
          updateMessage();
          return;
        case 2: {
          int step;
          // Down mirrors up: from the last entry of a page it steps 1 to the next page, and past
          // the end it wraps to 0.
          if (skillScroll > 0 && (skillScroll + 1) % skillsPerPage == 0) {
            step = 1;
          } else {
            step = columnCount;
          }
          skillScroll += step;
          if (skillScroll > skillCount - 1) {
            skillScroll = 0;
            skillPage = 0;
          } else {
            skillPage = skillScroll / skillsPerPage;
          }
          break;
        }
        case 3:
          itemCursor += columnCount;
          if (itemCursor > itemCount - 1) {
            itemCursor = 0;
            itemPage = 0;
          } else {
            itemPage = itemCursor / itemsPerPage;
          }
          break;
        default:
          return;
      }
      needsRedraw = true;
    } else if (key == GameCanvas.LEFT_PRESSED) {
      switch (menuState) {
        case 0:
          // Left and right cycle the five commands: 0 attack, 1 skill, 2 item, 3 escape, 4 auto.
          // After a refused escape, the first move restores the actor prompt and clears
          // escapeRequested.
          if (--commandIndex < 0) {
            commandIndex = 4;
          }
          if (escapeRequested) {
            updateMessage();
            escapeRequested = false;
          }
          return;
        case 1:
          if (targetType == 5) {
            do {
              targetIndex--;
              if (targetIndex < 0) {
                targetIndex = enemyCount - 1;
              }
            } while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible());
          } else if (targetType == 1 || targetType == 3) {
            if (--targetIndex < 0) {
              targetIndex = allyCount - 1;
            }
          } else if (targetType == 7) {
            targetIndex = actorIndex;
          }
          updateMessage();
          return;
        case 2:
          // In the lists, left and right move one entry and stop at the ends instead of wrapping.
          skillScroll--;
          if (skillScroll < 0) {
            skillScroll = 0;
            skillPage = 0;
          } else {
            skillPage = skillScroll / skillsPerPage;
          }
          break;
        case 3:
          itemCursor--;
          if (itemCursor < 0) {
            itemCursor = 0;
            itemPage = 0;
          } else {
            itemPage = itemCursor / itemsPerPage;
          }
          break;
        default:
          return;
      }
      needsRedraw = true;
    } else if (key == GameCanvas.RIGHT_PRESSED) {
      switch (menuState) {
        case 0:
          if (++commandIndex > 4) {
            commandIndex = 0;
          }
          if (escapeRequested) {
            updateMessage();
            escapeRequested = false;
          }
          return;
        case 1:
          if (targetType == 5) {
            do {
              targetIndex++;
              if (targetIndex > enemyCount - 1) {
                targetIndex = 0;
              }
            } while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible());
          } else if (targetType == 1 || targetType == 3) {
            if (++targetIndex > allyCount - 1) {
              targetIndex = 0;
            }
          } else if (targetType == 7) {
            targetIndex = actorIndex;
          }
          updateMessage();
          return;
        case 2:
          skillScroll++;
          if (skillScroll > skillCount - 1) {
            skillScroll = skillCount - 1;
            skillPage = skillPageCount - 1;
          } else {
            skillPage = skillScroll / skillsPerPage;
          }
          break;
        case 3:
          itemCursor++;
          if (itemCursor > itemCount - 1) {
            itemCursor = itemCount - 1;
            itemPage = itemPageCount - 1;
          } else {
            itemPage = itemCursor / itemsPerPage;
          }
          break;
        default:
          return;
      }
      needsRedraw = true;
    } else if (key != GameCanvas.FIRE_PRESSED && key != -6) {
      if (key == -7 || key == GameCanvas.GAME_C_PRESSED) {
        // 取消
        switch (menuState) {
          case 0:
            // Cancel in the command menu goes back one ally only if that ally can act, and returns
            // an item it picked so it can choose again. Otherwise the index is restored and
            // nothing changes.
            if (actorIndex > 0) {
              actorIndex--;
              if (isActive(allyUnits[actorIndex]) && !isDead(allyUnits[actorIndex])) {
                if (allyUnits[actorIndex].rank == 2) {
                  dataCache.reserve(RPGMIDlet.instance.dataLoader.getItemData(allyUnits[actorIndex].actionId).itemId, 1);
                }
                break;
              }
              actorIndex++;
            }
            break;
          case 1:
            // From target selection, cancel returns to the menu the target came from. From a list
            // it returns to the command menu, because next is 0.
            next = savedMode;
            // fall through
          case 2:
          case 3:
            menuState = (byte) next;
            needsRedraw = true;
            panelMode = menuState;
            break;
          default:
            return;
        }
        updateMessage();
      }
    } else {
      // 確認
      savedMode = menuState;
      switch (menuState) {
        case 0:
          switch (commandIndex) {
            case 0:
              // Attack aims first at the lowest-index monster that is alive and visible.
              for (targetIndex = 0; ; targetIndex++) {
                if (!isDead(enemyUnits[targetIndex]) && enemyUnits[targetIndex].sprite.isVisible()) {
                  targetType = 5;
                  menuState = 1;
                  updateMessage();
                  return;
                }
              }
            case 1:
              menuState = 2;
              needsRedraw = true;
              panelMode = 2;
              loadSkillList(actorIndex);
              if (skillList.size() > 0) {
                updateMessage();
              }
              return;
            case 2:
              menuState = 3;
              needsRedraw = true;
              panelMode = 3;
              loadItemList();
              if (itemList.size() > 0) {
                updateMessage();
              }
              return;
            case 3:
              // escapeRequested is set before the blocked check, so the refusal message stays
              // until a left or right move clears it.
              escapeRequested = true;
              if (escapeBlocked) {
                try {
                  message = TextStrings.escapeFailedText();
                  return;
                } catch (Exception e) {
                  e.printStackTrace();
                  return;
                }
              }
              escapeRequested = true;
              // The outcome is rolled now, and setMode(2) opens the round in phase 5 to show it.
              escapeSucceeded = BattleEngine.rollEscape(allyUnits, enemyUnits);
              for (int i = 0; i < allyCount; i++) {
                // Allies before this one return the item they chose, as no one acts this round.
                if (i < actorIndex && allyUnits[i].rank == 2) {
                  dataCache.reserve(RPGMIDlet.instance.dataLoader.getItemData(allyUnits[i].actionId).itemId, 1);
                }
                allyUnits[i].rank = 3;
              }
              setMode((byte) 2);
              return;
            case 4:
              // Auto battle gives every ally a plain attack on target 0. Phase 0 moves a fallen
              // target of type 1, 5 or 7 on to the next one.
              commandFlag = true;
              for (int i = 0; i < allyCount; i++) {
                if (i < actorIndex && allyUnits[i].rank == 2) {
                  dataCache.reserve(RPGMIDlet.instance.dataLoader.getItemData(allyUnits[i].actionId).itemId, 1);
                }
                allyUnits[i].rank = 0;
                allyUnits[i].actionId = allyUnits[i].stats.attackSkillId;
                allyUnits[i].targetIndex = 0;
              }
              setMode((byte) 2);
              return;
            default:
              return;
          }
        case 1: {
          BattleUnit actor = allyUnits[actorIndex];
          // commandIndex 0, 1 and 2 double as the action ranks for attack, skill and item.
          actor.rank = (byte) commandIndex;
          actor.targetIndex = targetIndex;
          if (actor.rank == 2) {
            // A rejected target leaves the cursor where it is and sets savedMode, so a cancel
            // reopens the item or skill list.
            if (selectedItem.targetType == 1) {
              if (isDead(allyUnits[targetIndex])) {
                message = TextStrings.invalidTargetText();
                savedMode = 3;
                return;
              }
            } else if (selectedItem.targetType == 3 && !isDead(allyUnits[targetIndex])) {
              message = TextStrings.invalidTargetText();
              savedMode = 3;
              return;
            }
          } else if (actor.rank == 1) {
            if (selectedSkill.targetType == 1) {
              if (isDead(allyUnits[targetIndex])) {
                message = TextStrings.invalidTargetText();
                savedMode = 2;
                return;
              }
            } else if (selectedSkill.targetType == 3) {
              if (!isDead(allyUnits[targetIndex])) {
                message = TextStrings.invalidTargetText();
                savedMode = 2;
                return;
              }
            } else if (selectedSkill.targetType == 7) {
              targetIndex = actorIndex;
              actor.targetIndex = targetIndex;
              if (isDead(allyUnits[targetIndex])) {
                message = TextStrings.invalidTargetText();
                savedMode = 2;
                return;
              }
            }
          }
          if (actor.rank == 2) {
            // The item leaves the inventory as soon as it is chosen, so allies who choose after
            // this one see the lower count. setMode(2) puts back every item still held by a
            // living ally when the round starts. Phase 1 of updateBattle then takes it again only
            // when the action actually runs, so an ally who dies before acting does not use it up.
            dataCache.release(selectedItem.itemId, 1);
            actor.actionId = selectedItem.itemId;
            selectedItem = null;
          } else if (actor.rank == 0) {
            actor.actionId = actor.stats.attackSkillId;
          } else if (actor.rank == 1) {
            actor.actionId = selectedSkill.skillId;
            selectedSkill = null;
          }
          // Moves to the next ally who can act. After the last one, the round starts.
          do {
            menuState = 0;
            if (actorIndex == allyCount - 1) {
              setMode((byte) 2);
              break;
            }
            actorIndex++;
          } while (!isActive(allyUnits[actorIndex]) || isDead(allyUnits[actorIndex]));
          updateMessage();
          commandIndex = 0;
          needsRedraw = true;
          next = menuState;
          break;
        }
        case 2:
          if (skillList.size() > 0) {
            selectSkill();
            // A skill can be chosen only when stats.mp covers its cost; otherwise the key
            // does nothing.
            if (allyUnits[actorIndex].stats.mp >= selectedSkill.mana) {
              // Targets start at 0. For a monster target the index moves to the first one alive
              // and visible.
              targetIndex = 0;
              if (targetType == 5) {
                while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible()) {
                  targetIndex++;
                }
              }
              menuState = 1;
              updateMessage();
              return;
            }
          }
          return;
        case 3:
          if (itemList.size() > 0) {
            ItemData item = (ItemData) itemList.elementAt(itemCursor);
            boolean usable = true;
            // An item listing this hero's stats.level in excludedHeroIds cannot be used by the
            // hero; drawItemGrid greys it.
            if (item.excludedHeroIds != null) {
              for (int k = 0; k < item.excludedHeroIds.length; k++) {
                if (item.excludedHeroIds[k] == allyUnits[actorIndex].stats.level) {
                  usable = false;
                  break;
                }
              }
            }
            if (usable) {
              selectItem();
              targetIndex = 0;
              if (targetType == 5) {
                while (isDead(enemyUnits[targetIndex]) || !enemyUnits[targetIndex].sprite.isVisible()) {
                  targetIndex++;
                }
              }
              menuState = 1;
              updateMessage();
              needsRedraw = true;
              // Leaving by break sets panelMode to 0, so the status panel comes back while the
              // item's target is chosen. A chosen skill keeps its list panel.
              break;
            }
          }
          return;
        default:
          return;
      }
      panelMode = (byte) next;
    }
  }

  private void computeFontLayout() {
    // charWidth is the width of TextStrings.oneText() in the current font. One column gives 2
    // items or 2 skills per page, two columns give 4 items or 3 skills.
    charWidth = graphics.getFont().stringWidth(TextStrings.oneText());
    graphics.getFont().getHeight();
    columnCount = computeCharsPerLine();
    itemsPerPage = columnCount == 1 ? 2 : 4;
    skillsPerPage = columnCount != 1 ? 3 : 2;
  }

  // 分段載入戰鬥資源
  private void loadNextStep() {
    // One step per pass of the loading loop in run(), each followed by a progress draw.
    // loadEnemies sets enemyCount and loadAllies sets allyCount, and step 3 sizes the arrays from
    // both. Step 10 calls setMode(2), which leaves mode 0 and ends the loop.
    switch (loadStep) {
      case 0:
        loadEnemies();
        loadStep++;
        break;
      case 1:
        loadEvents();
        loadStep++;
        break;
      case 2:
        loadAllies();
        loadStep++;
        break;
      case 3: {
        // The per-slot arrays take the size of the larger side, since they are indexed by ally for
        // party targets and by monster for monster targets.
        unitCount = allyCount + enemyCount;
        turnOrder = new int[unitCount][3];
        int maxUnits = allyCount >= enemyCount ? allyCount : enemyCount;
        fadeFlags = new boolean[maxUnits];
        targetFlags = new boolean[maxUnits];
        hitFlags = new boolean[maxUnits];
        immuneFlags = new boolean[maxUnits];
        damageNumbers = new int[maxUnits][5];
        damageDigits = new int[maxUnits][8];
        unitEffects = new int[enemyCount][];
        roundCount = 0;
        blinkTimer = 15;
        blinkFrame = 0;
        // setMode(0) only orders the turns. mode stays 0, so loading goes on.
        setMode((byte) 0);
        loadStep++;
        break;
      }
      case 4:
        menuSprite = loadSprite(menuSprite, "system/", "battle_menu.png", 0, 0);
        menuSelect = loadSprite(menuSelect, "system/", "battle_menu_select.png", 23, 12);
        cursorSprite = loadSprite(cursorSprite, "system/", "battle_cursor.png", 15, 14);
        barRed = loadSprite(barRed, "system/", "bar_red.png", 1, 3);
        barBlue = loadSprite(barBlue, "system/", "bar_blue.png", 1, 3);
        loadStep++;
        break;
      case 5:
        numberRedSmall = loadSprite(numberRedSmall, "system/", "number_s_red.png", 7, 7);
        numberWhiteSmall = loadSprite(numberWhiteSmall, "system/", "number_s_white.png", 7, 7);
        numberGreenMedium = loadSprite(numberGreenMedium, "system/", "number_m_green.png", 7, 10);
        numberWhiteMedium = loadSprite(numberWhiteMedium, "system/", "number_m_white.png", 7, 10);
        numberWhiteLarge = loadSprite(numberWhiteLarge, "system/", "number_l_white.png", 9, 13);
        loadStep++;
        break;
      case 6:
        missSprite = loadSprite(missSprite, "system/", "battle_miss.png", 0, 0);
        immuneSprite = loadSprite(immuneSprite, "system/", "battle_immune.png", 0, 0);
        barFrame = loadSprite(barFrame, "system/", "battle_bar.png", 0, 0);
        stateBackground = loadSprite(stateBackground, "system/", "battle_state_bg.png", 0, 0);
        loadStep++;
        break;
      case 7:
        messageBackground = loadSprite(messageBackground, "system/", "battle_msg_bg.png", 0, 0);
        mpBackground = loadSprite(mpBackground, "system/", "battle_mp_bg.png", 0, 0);
        stateIcon = loadSprite(stateIcon, "system/", "battle_state_icon.png", 15, 20);
        loadStep++;
        break;
      case 8:
        itemIcon = loadSprite(itemIcon, "system/", "item_icon.png", 13, 13);
        skillIcon = loadSprite(skillIcon, "system/", "skill_icon.png", 13, 13);
        arrowSprite = loadSprite(arrowSprite, "system/", "info_updown.png", 15, 12);
        cellPixels = newFilledArray(cellWidth, cellHeight, -2007556337);
        loadStep++;
        break;
      case 9:
        itemList = new Vector();
        itemCounts = new Vector();
        skillList = new Vector();
        battleEngine = new BattleEngine();
        dataCache = RPGMIDlet.instance.dataLoader;
        loadStep++;
        break;
      case 10:
        // The battle music loops without end.
        playMusic("/sound/", musicName, -1);
        setMode((byte) 2);
        break;
      default:
        break;
    }
  }

  // 戰鬥進行中的狀態機
  private void updateBattle() {
    int i1 = 0;
    int next;
    switch (phase) {
      case 0: {
        // Column 0 of a turnOrder row is the side (0 party, 1 monster), and column 1 is the index
        // within that side.
        if (turnOrder[turnIndex][0] == 0) {
          currentUnit = allyUnits[turnOrder[turnIndex][1]];
          targetSide = 0;
        } else if (turnOrder[turnIndex][0] == 1) {
          currentUnit = enemyUnits[turnOrder[turnIndex][1]];
          targetSide = 1;
        }
        // A unit enabled at round start may have gained the disabling state earlier in the round.
        // This check can only turn enabled off.
        if (currentUnit.enabled) {
          currentUnit.enabled = !GameState.hasStateId(currentUnit.items, 1);
        }
        // Dead or hidden units go straight to phase 3. Units that are disabled, or whose side
        // skipSide holds back, still pass through phase 2 so that tickStates ticks their states.
        if (!isDead(currentUnit) && currentUnit.sprite.isVisible()) {
          if (isActive(currentUnit) && (targetSide == 0 ? skipSide != 2 : skipSide != 1)) {
            currentUnit.actionDone = false;
            phase = 1;
            // Ranks other than attack (0) and skill (1) are handled here: 2 item, 3 no action, 5
            // straight to phase 2.
            if (currentUnit.rank != 1 && currentUnit.rank != 0) {
              if (currentUnit.rank == 2) {
                selectedItem = RPGMIDlet.instance.dataLoader.getItemData(currentUnit.actionId);
                targetType = selectedItem.targetType;
                effectId = selectedItem.effectId;
                switch (targetType) {
                  case 1:
                    // If the chosen ally has fallen, the target moves to the next living one,
                    // wrapping.
                    while (isDead(allyUnits[currentUnit.targetIndex])) {
                      currentUnit.targetIndex = (currentUnit.targetIndex + 1) % allyCount;
                    }
                    return;
                  case 5:
                    while (isDead(enemyUnits[currentUnit.targetIndex]) || !enemyUnits[currentUnit.targetIndex].sprite.isVisible()) {
                      currentUnit.targetIndex = (currentUnit.targetIndex + 1) % enemyCount;
                    }
                    return;
                  default:
                    return;
                }
              }
              // A party member with rank 3 only ticks its states. A monster with rank 3 tries to
              // flee with BattleEngine.rollEscape, and phase 5 shows the result.
              if (currentUnit.rank == 3) {
                if (targetSide == 0) {
                  phase = 2;
                  return;
                }
                if (targetSide == 1) {
                  lastActionTime = System.currentTimeMillis();
                  enemyFled = BattleEngine.rollEscape(allyUnits, enemyUnits);
                  phase = 5;
                  if (enemyFled) {
                    message = new StringBuffer().append(currentUnit.stats.portraitName).append(TextStrings.escapeSuccessLabel()).toString();
                    // A fleeing monster fades out from an untinted pixel copy over the next
                    // frames.
                    unitEffects[turnOrder[turnIndex][1]] = loadPixels(currentUnit, currentUnit.stats.shoeName, 0);
                    fadeTimer = 5;
                    fadeFlags[turnOrder[turnIndex][1]] = true;
                    fading = true;
                    return;
                  }
                  message = new StringBuffer().append(currentUnit.stats.portraitName).append(TextStrings.escapeFailLabel()).toString();
                }
                return;
              }
              if (currentUnit.rank == 5) {
                phase = 2;
              }
              return;
            }
            // Attacks and skills both come from SkillData by actionId. Fallen targets are skipped
            // as for items, here also for self targets (7).
            selectedSkill = new SkillData(currentUnit.actionId);
            targetType = selectedSkill.targetType;
            effectId = selectedSkill.effectId;
            switch (targetType) {
              case 1:
              case 7:
                while (isDead(allyUnits[currentUnit.targetIndex])) {
                  currentUnit.targetIndex = (currentUnit.targetIndex + 1) % allyCount;
                }
                return;
              case 5:
                while (isDead(enemyUnits[currentUnit.targetIndex]) || !enemyUnits[currentUnit.targetIndex].sprite.isVisible()) {
                  currentUnit.targetIndex = (currentUnit.targetIndex + 1) % enemyCount;
                }
                return;
              default:
                return;
            }
          }
          // A disabled or skipped unit enters phase 2 with effectTimer at or below 0 from before,
          // so no effect plays and only its state tick runs.
          currentUnit.actionDone = false;
          phase = 2;
          return;
        }
        currentUnit.actionDone = false;
        phase = 3;
        return;
      }
      case 1:
        if (currentUnit.rank == 1) {
          // The skill cost comes off stats.mp, floored at 0. An ally who casts is set to
          // state 3, which drawAllyStatus shows as face frame 1.
          int left = currentUnit.stats.mp - selectedSkill.mana;
          currentUnit.stats.mp = left < 0 ? 0 : left;
          if (turnOrder[turnIndex][0] == 0) {
            currentUnit.state = 3;
            needsRedraw = true;
            panelMode = 0;
          }
        } else if (currentUnit.rank == 2) {
          // Second and final consume of the item; see the refund at round start in setMode(2).
          dataCache.release(selectedItem.itemId, 1);
        }
        try {
          // A failed effect load is logged, and the action still resolves.
          loadActionEffect();
        } catch (Exception e) {
          System.err.println("load effect err!!");
          e.printStackTrace();
        }
        resolveAction();
        // Numbers stay hidden until effectTimer reaches 0 in phase 2.
        showHitNumbers = false;
        next = 2;
        break;
      // Per-frame animation of one action, in this order. effectTimer counts the effect frames
      // down, and at 0 the hit numbers bounce for 14 frames. applyAction then commits the result
      // and immune marks show for another 14. Once everything is idle the end checks run. On the
      // first idle pass tickStates ticks the actor's states and may show one more number; the second
      // pass moves on to phase 3.
      case 2:
        // The fade ends for every monster at once when fadeTimer runs out.
        if (fading && --fadeTimer == 0) {
          for (int i = 0; i < fadeFlags.length; i++) {
            fadeFlags[i] = false;
            fading = fadeFlags[i];
          }
        }
        // Immune marks count their frames down. When all are done the display ends and the status
        // panel is redrawn with the new values.
        if (showStatusNumbers) {
          boolean done = true;
          for (int i = 0; i < numberCount; i++) {
            if (--damageNumbers[i][4] > 0) {
              done = false;
            }
          }
          if (done) {
            numberCount = 0;
            needsRedraw = true;
            panelMode = 0;
            showStatusNumbers = false;
          }
        }
        if (showHitNumbers) {
          boolean done = true;
          for (int i = 0; i < numberCount; i++) {
            if (--damageNumbers[i][4] > 0) {
              done = false;
            } else {
              // A finished hit number is reset to 14, so the same frame counter can drive the
              // immune marks that follow.
              damageNumbers[i][4] = 14;
            }
          }
          if (done) {
            numberCount = 0;
            // Numbers are shown before the result is applied; applyAction commits what
            // resolveAction computed. When actionDone is already set these were tickStates' state
            // numbers, so only the state refresh and, for a dead monster, the fade remain.
            if (!currentUnit.actionDone) {
              applyAction();
            } else {
              currentUnit.updateState();
              if (currentUnit.kind == 1 && isDead(currentUnit)) {
                unitEffects[turnOrder[turnIndex][1]] = loadPixels(currentUnit, currentUnit.stats.shoeName, 0);
                fadeTimer = 5;
                fadeFlags[turnOrder[turnIndex][1]] = true;
                fading = true;
              }
            }
            showHitNumbers = false;
            showStatusNumbers = true;
          }
        }
        // effectTimer keeps counting below 0 after this, and the negative value marks the effect
        // as over in the idle test below.
        if (--effectTimer == 0) {
          showHitNumbers = true;
          // Items with no HP or MP value, and skills with target type 0, show no numbers.
          if (currentUnit.rank == 2 ? selectedItem.width == 0 && selectedItem.height == 0 : selectedSkill.targetType == 0) {
            numberCount = 0;
          }
          currentUnit.updateState();
          // Effect images and the script are released once the effect has played.
          effectSprite = null;
          effectSprite2 = null;
          unitSprites = null;
          ScriptPlayer.script = null;
          System.gc();
        }
        if (effectTimer < 0 && !showHitNumbers && !fading && !showStatusNumbers) {
          // The end checks run before the actor's state tick, so a battle decided by the action
          // ends before those states tick.
          if (battleOver) {
            next = 3;
            break;
          }
          if (allEnemiesGone()) {
            setMode((byte) 3);
            return;
          }
          if (allAlliesDead()) {
            setMode((byte) 4);
            return;
          }
          // actionDone separates the two idle passes: the first runs tickStates for the actor's own
          // states, the second ends the turn.
          if (!currentUnit.actionDone) {
            currentUnit.actionDone = true;
            tickStates(currentUnit);
            return;
          }
          next = 3;
          break;
        }
        return;
      case 3:
        // Once every row of turnOrder has acted, the round ends. The menu opens again unless auto
        // battle or battleOver is set, in which case the next round starts at once.
        if (++turnIndex == unitCount) {
          roundCount++;
          if (!commandFlag && !battleOver) {
            setMode((byte) 1);
            skipSide = 0;
            return;
          }
          setMode((byte) 2);
          return;
        }
        next = 4;
        break;
      case 4:
        // Between turns, each event whose conditions hold runs its tasks, and the status panel is
        // redrawn afterwards.
        if (eventsPending) {
          for (int i = 0; i < ActionGroup.sizeOf(events); i++) {
            ActionGroup event = (ActionGroup) events.elementAt(i);
            if (event.conditionsMet()) {
              event.runTasks();
            }
          }
          eventsPending = ActionGroup.anyActive(events);
          needsRedraw = true;
          panelMode = 0;
        }
        phase = 0;
        // 第一回合先執行事件再進入指令選擇
        if (roundCount == 0) {
          // With roundCount 0 the turn index is parked on the last slot, so the increment in phase
          // 3 reaches unitCount at once and opens the command menu. setMode(2) at the end of
          // loading enters here through phase 4.
          turnIndex = unitCount - 1;
          phase = 3;
        }
        return;
      case 5:
        currentTime = System.currentTimeMillis();
        // Waits 500 ms so the escape message can show.
        if (currentTime - lastActionTime > 500L) {
          if (escapeRequested) {
            if (escapeSucceeded) {
              // A successful party escape brings fallen allies back with 1 point and ends the
              // battle.
              for (; i1 < allyCount; i1++) {
                if (isDead(allyUnits[i1])) {
                  allyUnits[i1].stats.points = 1;
                }
              }
              endBattle();
              System.gc();
              return;
            }
            // Failed party escape: the round goes on, and skipSide 2 from setMode(2) makes the
            // allies lose their turns.
            phase = 4;
            escapeRequested = false;
            return;
          }
          if (enemyFled) {
            // A fled monster's sprite is hidden, then phase 2 runs its fade and state tick.
            currentUnit.sprite.setVisible(false);
          }
          next = 2;
          break;
        }
        return;
      default:
        return;
    }
    phase = (byte) next;
  }

  private void loadEvents() {
    // Loads the events for the chosen team. eventsPending decides whether phase 4 runs them.
    battleOver = false;
    events = DataLoader.create().readPartyEvents(monsterTeamNo);
    eventsPending = ActionGroup.anyActive(events);
  }

  /**
   * Only heroes with active set take part, and allyPositions has layouts for 1 to 3 of them.
   * battleLayout[0] and [1] become originX and originY, later passed to loadSprite as the frame
   * size. [2]..[5] are bounds shifted by the battle offset.
   */
  private void loadAllies() {
    Vector members = RPGMIDlet.instance.partyManager.items;
    Vector party = new Vector();
    allyCount = 0;
    for (int i = 0; i < members.size(); i++) {
      Hero hero = (Hero) members.elementAt(i);
      if (hero.active) {
        party.addElement(hero);
      }
    }
    allyCount = party.size();
    int[] positions = allyPositions(allyCount);
    allyUnits = new BattleUnit[allyCount];
    for (int i = 0; i < allyCount; i++) {
      allyUnits[i] = new BattleUnit();
      allyUnits[i].stats = (Hero) party.elementAt(i);
      int[] layout = allyUnits[i].stats.battleLayout;
      allyUnits[i].kind = 0;
      // posX and posY come from the layout for the party size plus the battle offset.
      allyUnits[i].posX = positions[i * 2] + offsetX;
      allyUnits[i].posY = positions[i * 2 + 1] + offsetY;
      allyUnits[i].maxValues = new int[]{layout[2] + offsetX, layout[3] + offsetY, layout[4] + offsetX, layout[5] + offsetY};
      allyUnits[i].originX = layout[0];
      allyUnits[i].originY = layout[1];
      allyUnits[i].updateState();
    }
  }

  private void loadEnemies() {
    try {
      // The team record holds an int[] of the monster count followed by id, x, y for each monster,
      // then the background file name and the music name. Data {2, 101, 20, 40, 102, 60, 40} makes
      // two monsters.
      Vector team = DataLoader.create().readPartyInfo(monsterTeamNo);
      int[] data = (int[]) team.elementAt(0);
      loadBackground((String) team.elementAt(1));
      musicName = (String) team.elementAt(2);
      enemyCount = data[0];
      enemyUnits = new BattleUnit[enemyCount];
      for (int i = 0; i < enemyCount; i++) {
        int id = data[i * 3 + 1];
        int x = data[i * 3 + 2] + offsetX;
        int y = data[i * 3 + 3] + offsetY;
        enemyUnits[i] = new BattleUnit();
        enemyUnits[i].kind = 1;
        enemyUnits[i].stats = loadUnitData(id, enemyUnits[i]);
        enemyUnits[i].posX = x;
        enemyUnits[i].posY = y;
        // loadUnitData has filled maxValues, and it is shifted in place by the battle offset.
        int[] bounds = enemyUnits[i].maxValues;
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        bounds[2] += offsetX;
        bounds[3] += offsetY;
        enemyUnits[i].maxValues = bounds;
        enemyUnits[i].updateState();
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("iMonsterTeamNo = ").append(monsterTeamNo).toString());
      System.err.println(new StringBuffer().append("iMonsterCount = ").append(enemyCount).toString());
      e.printStackTrace();
    }
  }

  // 載入戰鬥中可用的道具
  private void loadItemList() {
    try {
      itemList.removeAllElements();
      itemCounts.removeAllElements();
      // dataCache.slotsOne holds {item id, count} pairs. Only items whose climate is 0 or 1 are
      // offered in battle, and their counts are kept at the same index in itemCounts.
      int size = dataCache.slotsOne.size();
      for (int i = 0; i < size; i++) {
        int[] entry = (int[]) dataCache.slotsOne.elementAt(i);
        ItemData item = RPGMIDlet.instance.dataLoader.getItemData(entry[0]);
        if (item.climate == 0 || item.climate == 1) {
          itemList.addElement(item);
          itemCounts.addElement(new Integer(entry[1]));
        }
      }
      if (itemList.size() > 0) {
        itemCursor = 0;
        itemCount = itemList.size();
        itemPage = 0;
        // Rounded-up page count: 5 items at 4 per page give 2 pages.
        itemPageCount = itemList.size() / itemsPerPage;
        if (itemList.size() % itemsPerPage > 0) {
          itemPageCount++;
        }
      }
    } catch (Exception e) {
      System.err.println("讀取可用道具錯誤！");
      e.printStackTrace();
    }
  }

  private void loadActionEffect() {
    int i1 = 0;
    loadEffect(effectId);
    effectTimer = effectParams[0];
    // effectParams[5] and [6] plus the battle offset go to currentUnit.setCurrent, and [7] goes
    // into currentUnit.slot.
    currentUnit.setCurrent(effectParams[5] + offsetX, effectParams[6] + offsetY);
    currentUnit.slot = effectParams[7];
    effectSprite = loadSprite(effectSprite, "", effectImage, effectParams[1], effectParams[2]);
    if (currentUnit.kind == 0) {
      // An ally using an item takes its second image from stats.itemEffectImage. An empty name
      // leaves effectSprite2 unloaded.
      if (currentUnit.rank == 2) {
        effectImage2 = currentUnit.stats.itemEffectImage;
      }
      if (!effectImage2.equals("")) {
        effectSprite2 = loadSprite(effectSprite2, "", effectImage2, effectParams[3], effectParams[4]);
      }
    } else if (currentUnit.kind == 1) {
      // A monster acting loads the hurt images of the targeted allies from stats.armorName, cut to
      // each ally's frame size. A single target uses slot 0.
      if (unitSprites == null) {
        unitSprites = new Sprite[allyCount];
      }
      switch (targetType) {
        case 1:
        case 7:
          unitSprites[0] = loadSprite(unitSprites[0], "", allyUnits[currentUnit.targetIndex].stats.armorName,
              allyUnits[currentUnit.targetIndex].originX, allyUnits[currentUnit.targetIndex].originY);
          break;
        case 2:
          for (int i = 0; i < unitSprites.length; i++) {
            unitSprites[i] = loadSprite(unitSprites[i], "", allyUnits[i].stats.armorName, allyUnits[i].originX, allyUnits[i].originY);
          }
          break;
        default:
          break;
      }
    }
    // Each living monster gets a pixel copy tinted with effectParams[8], or the untinted cache
    // when it is 0, for drawLayer and drawLayerAlt.
    for (; i1 < enemyCount; i1++) {
      if (!isDead(enemyUnits[i1])) {
        unitEffects[i1] = loadPixels(enemyUnits[i1], enemyUnits[i1].stats.shoeName, effectParams[8]);
      }
    }
    ScriptPlayer.getInstance().loadScript(effectId, effectLoop);
  }

  // 計算行動結果並準備顯示的數字
  private void resolveAction() {
    int i1 = 0;
    // Clears the per-target flags left by the last action before filling them.
    for (int i = 0; i < targetFlags.length; i++) {
      targetFlags[i] = false;
      hitFlags[i] = false;
    }
    numberCount = 0;
    switch (targetType) {
      case 1:
      case 3:
      case 7:
        // attack only works out hit, critical and damage. Nothing changes on the unit until
        // applyAction runs, after the numbers have shown.
        battleEngine.attack(currentUnit, allyUnits[currentUnit.targetIndex]);
        targetFlags[numberCount] = battleEngine.hit;
        hitFlags[numberCount] = battleEngine.hit;
        criticalFlag = battleEngine.critical;
        addDamageNumber(numberCount, battleEngine.damageDealt, allyUnits[currentUnit.targetIndex].sprite, 0);
        numberCount = 1;
        break;
      case 2:
      case 4:
        // For whole-party targets, targetFlags is indexed by ally but the number slots are packed.
        // Type 2 shows numbers only for living allies and type 4 for every ally. criticalFlag
        // keeps the last target's result.
        for (int i = 0; i < allyCount; i++) {
          battleEngine.attack(currentUnit, allyUnits[i]);
          targetFlags[i] = battleEngine.hit;
          hitFlags[numberCount] = battleEngine.hit;
          criticalFlag = battleEngine.critical;
          if (targetType == 2 ? !isDead(allyUnits[i]) : targetType == 4) {
            addDamageNumber(numberCount, battleEngine.damageDealt, allyUnits[i].sprite, 0);
            numberCount++;
          }
        }
        break;
      case 5:
        battleEngine.attack(currentUnit, enemyUnits[currentUnit.targetIndex]);
        targetFlags[numberCount] = battleEngine.hit;
        hitFlags[numberCount] = battleEngine.hit;
        criticalFlag = battleEngine.critical;
        addDamageNumber(numberCount, battleEngine.damageDealt, enemyUnits[currentUnit.targetIndex].sprite, 1);
        numberCount = 1;
        break;
      case 6:
        // Attacks on all monsters skip hidden monsters.
        for (; i1 < enemyCount; i1++) {
          if (enemyUnits[i1].sprite.isVisible()) {
            battleEngine.attack(currentUnit, enemyUnits[i1]);
            targetFlags[i1] = battleEngine.hit;
            hitFlags[numberCount] = battleEngine.hit;
            criticalFlag = battleEngine.critical;
            addDamageNumber(numberCount, battleEngine.damageDealt, enemyUnits[i1].sprite, 1);
            numberCount++;
          }
        }
        break;
      default:
        break;
    }
    String text;
    // message is set only for a critical plain attack, a skill name or an item name. Other cases
    // keep the previous message.
    if (currentUnit.rank == 0) {
      if (!criticalFlag) {
        return;
      }
      text = TextStrings.criticalHitLabel();
    } else if (currentUnit.rank == 1) {
      text = selectedSkill.name;
    } else {
      if (currentUnit.rank != 2) {
        return;
      }
      text = selectedItem.name;
    }
    message = text;
  }

  private void selectItem() {
    selectedItem = (ItemData) itemList.elementAt(itemCursor);
    targetType = selectedItem.targetType;
  }

  private void selectSkill() {
    // Reads back to front like drawSkillGrid, so skillScroll 0 is the last skill added.
    selectedSkill = (SkillData) skillList.elementAt(skillList.size() - 1 - skillScroll);
    targetType = selectedSkill.targetType;
  }

  // 將行動結果套用到目標
  private void applyAction() {
    int i1 = 0;
    // Here numberCount counts the slots for the immune marks that follow.
    for (int i = 0; i < targetFlags.length; i++) {
      immuneFlags[i] = false;
    }
    numberCount = 0;
    // Items apply to their targets without a hit check. Attacks and skills apply only where
    // targetFlags recorded a hit, but every target's state is refreshed.
    if (currentUnit.rank != 1 && currentUnit.rank != 0) {
      if (currentUnit.rank == 2) {
        switch (targetType) {
          case 1:
          case 7:
            battleEngine.applySkillStates(currentUnit, allyUnits[currentUnit.targetIndex]);
            allyUnits[currentUnit.targetIndex].updateState();
            numberCount = 1;
            break;
          case 2:
            for (; i1 < allyCount; i1++) {
              if (!isDead(allyUnits[i1])) {
                battleEngine.applySkillStates(currentUnit, allyUnits[i1]);
                allyUnits[i1].updateState();
                numberCount++;
              }
            }
            break;
          case 3:
            if (isDead(allyUnits[currentUnit.targetIndex])) {
              battleEngine.applySkillStates(currentUnit, allyUnits[currentUnit.targetIndex]);
              allyUnits[currentUnit.targetIndex].updateState();
            }
            numberCount = 1;
            break;
          case 4:
            for (; i1 < allyCount; i1++) {
              if (isDead(allyUnits[i1])) {
                battleEngine.applySkillStates(currentUnit, allyUnits[i1]);
                allyUnits[i1].updateState();
              }
              numberCount++;
            }
            break;
          case 5:
            battleEngine.applySkillStates(currentUnit, enemyUnits[currentUnit.targetIndex]);
            immuneFlags[numberCount] = BattleEngine.stateResisted;
            enemyUnits[currentUnit.targetIndex].updateState();
            // A monster that falls starts its fade and shows no immune mark. Leaving by break
            // keeps numberCount at 0, so no mark shows.
            if (isDead(enemyUnits[currentUnit.targetIndex])) {
              unitEffects[currentUnit.targetIndex] = loadPixels(enemyUnits[currentUnit.targetIndex], enemyUnits[currentUnit.targetIndex].stats.shoeName, 0);
              fadeTimer = 5;
              fadeFlags[currentUnit.targetIndex] = true;
              fading = true;
              immuneFlags[numberCount] = false;
              break;
            }
            numberCount = 1;
            break;
          case 6:
            for (int i = 0; i < enemyCount; i++) {
              if (!isDead(enemyUnits[i])) {
                battleEngine.applySkillStates(currentUnit, enemyUnits[i]);
                immuneFlags[numberCount] = BattleEngine.stateResisted;
                enemyUnits[i].updateState();
                if (isDead(enemyUnits[i])) {
                  unitEffects[i] = loadPixels(enemyUnits[i], enemyUnits[i].stats.shoeName, 0);
                  fadeTimer = 5;
                  fadeFlags[i] = true;
                  fading = true;
                  immuneFlags[numberCount] = false;
                }
                numberCount++;
              }
            }
            break;
          default:
            break;
        }
      }
    } else {
      switch (targetType) {
        case 1:
        case 7:
          if (targetFlags[0]) {
            battleEngine.applySkillStates(currentUnit, allyUnits[currentUnit.targetIndex]);
          }
          allyUnits[currentUnit.targetIndex].updateState();
          numberCount = 1;
          break;
        case 2:
          for (; i1 < allyCount; i1++) {
            if (!isDead(allyUnits[i1])) {
              if (targetFlags[i1]) {
                battleEngine.applySkillStates(currentUnit, allyUnits[i1]);
              }
              allyUnits[i1].updateState();
              numberCount++;
            }
          }
          break;
        case 3:
          if (isDead(allyUnits[currentUnit.targetIndex])) {
            if (targetFlags[0]) {
              battleEngine.applySkillStates(currentUnit, allyUnits[currentUnit.targetIndex]);
            }
            allyUnits[currentUnit.targetIndex].updateState();
          }
          numberCount = 1;
          break;
        case 4:
          for (; i1 < allyCount; i1++) {
            if (isDead(allyUnits[i1])) {
              if (targetFlags[i1]) {
                battleEngine.applySkillStates(currentUnit, allyUnits[i1]);
              }
              allyUnits[i1].updateState();
            }
            numberCount++;
          }
          break;
        case 5:
          if (targetFlags[0]) {
            battleEngine.applySkillStates(currentUnit, enemyUnits[currentUnit.targetIndex]);
            immuneFlags[numberCount] = BattleEngine.stateResisted;
          }
          enemyUnits[currentUnit.targetIndex].updateState();
          if (isDead(enemyUnits[currentUnit.targetIndex])) {
            unitEffects[currentUnit.targetIndex] = loadPixels(enemyUnits[currentUnit.targetIndex], enemyUnits[currentUnit.targetIndex].stats.shoeName, 0);
            fadeTimer = 5;
            fadeFlags[currentUnit.targetIndex] = true;
            fading = true;
            immuneFlags[numberCount] = false;
            break;
          }
          numberCount = 1;
          break;
        case 6:
          for (int i = 0; i < enemyCount; i++) {
            if (!isDead(enemyUnits[i])) {
              if (targetFlags[i]) {
                battleEngine.applySkillStates(currentUnit, enemyUnits[i]);
                immuneFlags[numberCount] = BattleEngine.stateResisted;
              }
              enemyUnits[i].updateState();
              if (isDead(enemyUnits[i])) {
                unitEffects[i] = loadPixels(enemyUnits[i], enemyUnits[i].stats.shoeName, 0);
                fadeTimer = 5;
                fadeFlags[i] = true;
                fading = true;
                immuneFlags[numberCount] = false;
              }
              numberCount++;
            }
          }
          break;
        default:
          break;
      }
    }
  }

  // 勝利後結算掉落物、經驗與金錢
  private void collectRewards() {
    if (this.resultMessages == null) {
      this.resultMessages = new Vector();
    }
    this.resultMessages.addElement(TextStrings.victoryLabel());
    int goldTotal = 0;
    int expTotal = 0;
    // Only fallen monsters give drops, experience and gold, so a monster that fled gives nothing.
    for (int k = 0; k < enemyCount; k++) {
      if (isDead(enemyUnits[k])) {
        for (int slot = 0; slot < Hero.partySize; slot++) {
          int itemId = enemyUnits[k].stats.skillIds[slot];
          int rate = enemyUnits[k].stats.stats[slot];
          // Condition 0 means the drop is always possible. A value n needs switch n-1 to be on.
          if (enemyUnits[k].stats.skills[slot] - 1 == -1 || GameScreen.instance.config.switchFlags[enemyUnits[k].stats.skills[slot] - 1]) {
            // Rolls 1 to 1000 and drops when the roll is below rate, so a rate of 50 drops on
            // rolls 1-49, 49 in 1000.
            int roll = (random.nextInt() >>> 16) % 1000 + 1;
            System.out.println(new StringBuffer().append(enemyUnits[k].stats.skillIds[slot])
                .append(" 物品掉落率：").append(rate)
                .append(" 本次開獎號碼：").append(roll).toString());
            if (roll < rate) {
              System.out.println(new StringBuffer().append(enemyUnits[k].stats.skillIds[slot])
                  .append(" 有掉落！").toString());
              // Ids starting with 11 take the reward line's name from item data, and ids starting
              // with 12 from equipment data. Either way the reward is added through
              // dataCache.reserve.
              String prefix = String.valueOf(itemId).substring(0, 2);
              if (prefix.equals("11")) {
                this.resultMessages.addElement(new StringBuffer().append(TextStrings.gainedPrefix())
                    .append(RPGMIDlet.instance.dataLoader.getItemData(itemId).name).toString());
              } else if (prefix.equals("12")) {
                this.resultMessages.addElement(new StringBuffer().append(TextStrings.gainedPrefix())
                    .append(RPGMIDlet.instance.dataLoader.getEquipmentData(itemId).name).toString());
              }
              dataCache.reserve(itemId, 1);
            }
          }
        }
        expTotal += enemyUnits[k].stats.experience;
        goldTotal += enemyUnits[k].stats.goldReward;
      }
    }
    this.resultMessages.addElement(new StringBuffer().append(TextStrings.gainedPrefix()).append(TextStrings.expPrefix()).append(expTotal).toString());
    this.resultMessages.addElement(new StringBuffer().append(TextStrings.gainedPrefix()).append(TextStrings.goldPrefix()).append(goldTotal).toString());
    for (int k = 0; k < allyCount; k++) {
      // Experience is added only while stats.quests is below stats.maxLevel. applyLevelGains still
      // runs for every ally and may append result lines.
      if (allyUnits[k].stats.quests < allyUnits[k].stats.maxLevel) {
        allyUnits[k].stats.experience = allyUnits[k].stats.experience + expTotal;
      }
      BattleEngine.applyLevelGains(allyUnits[k].stats, this.resultMessages);
    }
    RPGMIDlet.instance.dataLoader.addGold(goldTotal);
    resultIndex = 0;
  }

  // 狀態圖示輪播計時
  private void animateOverlays() {
    // Every 15 frames blinkFrame steps through 0 to 8. drawEnemies uses it to rotate the state
    // icons and blinkTimer to bob them.
    if (--blinkTimer == 0) {
      blinkTimer = 15;
      blinkFrame = (blinkFrame + 1) % 9;
    }
  }

  /**
   * Fills message for the current menu state: the actor prompt, the target name, or the
   * description of the highlighted skill or item. An unknown target type or an empty list keeps
   * the old message.
   */
  private void updateMessage() {
    String text;
    switch (menuState) {
      case 0:
        text = new StringBuffer().append(allyUnits[actorIndex].stats.portraitName).append(TextStrings.actingLabel()).toString();
        break;
      case 1: {
        String target;
        switch (targetType) {
          case 1:
          case 3:
            target = new StringBuffer().append(TextStrings.targetLabel()).append(allyUnits[targetIndex].stats.portraitName).toString();
            break;
          case 2:
          case 4:
            target = TextStrings.allyAllLabel();
            break;
          case 5:
            target = enemyUnits[targetIndex].stats.portraitName;
            break;
          case 6:
            target = TextStrings.enemyAllLabel();
            break;
          case 7:
            target = new StringBuffer().append(TextStrings.targetLabel()).append(allyUnits[actorIndex].stats.portraitName).toString();
            break;
          default:
            return;
        }
        message = target;
        return;
      }
      case 2:
        if (skillList.size() > 0) {
          text = ((SkillData) skillList.elementAt(skillList.size() - 1 - skillScroll)).description;
          break;
        }
        return;
      case 3:
        if (itemList.size() > 0) {
          text = ((ItemData) itemList.elementAt(itemCursor)).description;
          break;
        }
        return;
      default:
        return;
    }
    message = text;
  }

  private void drawLoading() {
    int i = 0;
    // Draws only when layoutMode is 2: 22 black bands 10 px apart, each loadStep px tall, so by
    // step 10 they cover the 220 px area.
    if (layoutMode != 1 && layoutMode == 2) {
      graphics.setColor(0);
      for (; i < 22; i++) {
        graphics.fillRect(originX, originY + i * 10, 176, loadStep * 1);
      }
    }
  }

  private void drawDefeat() {
    // The scene renders for 9 frames. After that, every third frame adds another translucent black
    // layer over the last, darkening the screen until update ends the battle after frame 40.
    if (transitionFrame <= 8) {
      render();
    } else if (transitionFrame % 3 == 0) {
      graphics.drawRGB(transitionPixels, 0, transitionWidth, originX, originY, transitionWidth, transitionHeight, true);
    }
  }

  public final void render() {
    // Layer order is background, units, command bar, message box, cursors, then effects and
    // numbers on top.
    drawBackground();
    drawAllies();
    drawEnemies();
    drawMenu();
    drawMessage();
    drawSelectionCursors();
    drawEffects();
    // The lower panel is painted only on frames with needsRedraw set, and the flag is then
    // cleared. Code that changes HP, MP, the lists or a cursor sets it.
    if (needsRedraw) {
      stateBackground.setPosition(startX, startY);
      stateBackground.paint(graphics);
      switch (panelMode) {
        case 0:
          for (int i = 0; i < allyCount; i++) {
            drawAllyStatus(i);
          }
          break;
        case 2:
          updateMessage();
          drawSkillPanel();
          break;
        case 3:
          updateMessage();
          drawItemGrid(graphics, itemList, itemIcon, itemCursor, itemPage, itemsPerPage, itemPageCount, columnCount, 88, 19);
          break;
        default:
          break;
      }
      needsRedraw = false;
    }
    if (GameScreen.instance != null) {
      GameScreen.instance.drawWeather(0, 20, 176, 100, 50, graphics, 0, 0, false);
    }
  }

  // 取得角色圖片的像素，供淡出效果使用
  public final int[] loadPixels(BattleUnit unit, String fileName, int color) {
    Image image = null;
    int[] pixels = null;
    int i = 0;
    // Returns null when GameData.noFade is set. With GameData.cachePixels, a cache the unit
    // already holds is reused as it is.
    if (!GameData.noFade) {
      if (GameData.cachePixels && unit.pixelCache != null) {
        pixels = unit.pixelCache;
      } else {
        try {
          image = Image.createImage(new StringBuffer().append("/images/").append(fileName).toString());
        } catch (Exception e) {
          e.printStackTrace();
        }
        unit.pixelCache = new int[image.getHeight() * image.getWidth()];
        image.getRGB(unit.pixelCache, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Pixels equal to -1 (opaque white) become alpha 0, so white areas drop out.
        for (; i < unit.pixelCache.length; i++) {
          if (unit.pixelCache[i] == -1) {
            unit.pixelCache[i] = 0xFFFFFF;
          }
        }
        // A nonzero colour gives a tinted clone and leaves the cache as it was read. Colour 0
        // returns the cache array itself, which fadeColors then changes in place.
        pixels = color == 0 ? unit.pixelCache : fillOpaque(unit.pixelCache.clone(), color);
      }
    }
    return pixels;
  }

  public final void drawBackground() {
    backgroundSprite.paint(graphics);
  }

  public final void drawMessageBox() {
    messageBackground.setPosition(cornerPoints[0], cornerPoints[1]);
    messageBackground.paint(graphics);
  }

  public final void drawAllies() {
    for (int i = 0; i < allyCount; i++) {
      // Only allies able to act animate. Disabled ones stay on their frame but are still drawn.
      if (isActive(allyUnits[i])) {
        allyUnits[i].sprite.nextFrame();
      }
      allyUnits[i].sprite.paint(graphics);
    }
  }

  public final void drawEnemies() {
    int i1 = 0;
    for (int i = 0; i < enemyCount; i++) {
      enemyUnits[i].sprite.paint(graphics);
    }
    for (; i1 < enemyCount; i1++) {
      if (!isDead(enemyUnits[i1]) && enemyUnits[i1].sprite.isVisible()) {
        Vector states = enemyUnits[i1].items;
        if (states != null && states.size() > 0) {
          // Shows one state icon per monster, rotating through its states with blinkFrame, while
          // blinkTimer nudges the icon's height.
          GameState state = (GameState) states.elementAt(blinkFrame % states.size());
          if (state != null && state.stepH >= 0) {
            stateIcon.setFrame(state.stepH);
            stateIcon.setPosition(enemyUnits[i1].sprite.getX(), enemyUnits[i1].posY + (enemyUnits[i1].originY / 2 + blinkTimer) / 4);
            stateIcon.paint(graphics);
          }
        }
      }
    }
  }

  public final void drawMenu() {
    menuSprite.setPosition(hotspots[0], hotspots[1]);
    menuSprite.paint(graphics);
    // During a round the command bar is dimmed. In the menu the chosen command is highlighted,
    // with commands 31 px apart.
    if (mode == 2) {
      graphics.drawRGB(overlayPixels, 0, overlayWidth, hotspots[4], hotspots[5], overlayWidth, overlayHeight, true);
    } else if (mode == 1) {
      menuSelect.setFrame(commandIndex);
      menuSelect.setPosition(hotspots[2] + commandIndex * 31, hotspots[3]);
      menuSelect.paint(graphics);
    }
  }

  public final void update() {
    // Per-frame logic by mode: the menu only animates icons, a round advances updateBattle, and
    // defeat counts 40 frames then ends. Results wait for keys.
    switch (mode) {
      case 1:
        animateOverlays();
        break;
      case 2:
        animateOverlays();
        updateBattle();
        break;
      case 4:
        if (++transitionFrame > 40) {
          endBattle();
          System.gc();
        }
        break;
      default:
        break;
    }
  }

  public final void run() {
    // Loads one step per frame with a progress draw until a setMode call leaves mode 0.
    while (mode == 0) {
      loadNextStep();
      drawLoading();
      canvas.flushGraphics();
    }
    // Each frame draws, updates, reads keys, flushes and sleeps 33 ms. An exception is logged and
    // the loop goes on.
    while (!finished) {
      try {
        switch (mode) {
          case 1:
          case 2:
          case 3:
            render();
            break;
          case 4:
            drawDefeat();
            break;
          default:
            break;
        }
        update();
        handleInput();
        canvas.flushGraphics();
        Thread.sleep(33L);
      } catch (Exception e) {
        System.err.println("run err!");
        e.printStackTrace();
      }
    }
    // Restores the full-screen clip that the constructor narrowed.
    graphics.setClip(0, 0, TitleCanvas.screenWidth, TitleCanvas.screenHeight);
  }

  public final void endBattle() {
    // Fallen allies come back with 1 point, the music stops, and finished lets run leave its loop.
    for (int i = 0; i < allyCount; i++) {
      if (isDead(allyUnits[i])) {
        allyUnits[i].stats.points = 1;
      }
    }
    stopMusic();
    finished = true;
  }
}
