/*
 * Plays scripted battle animations, either by interpreting loaded rows of short opcodes against
 * sprites and battle units or, in selecting mode, by running a fixed routine keyed by a step
 * number. loadScript fills the static script table and sets mode. drawLayer (modes 0 to 7) and
 * drawLayerAlt (modes 16 to 23) then pick one runCommands or runEffect overload by mode, handing
 * it the actor's and target's sprites, units, pixel buffers and flags. Each interpreter walks one
 * row: an opcode is followed by zero, one or two operands, and the index is advanced past them.
 * The static posX, posY, xs and ys carry a position from the opcode that computes it (12, 1 or a
 * curve point) to later opcodes that place or paint at it, and they keep their values across
 * calls; nothing is drawn until loadScript has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

/**
 * Reached as one shared object through getInstance, but script, mode and the position fields are
 * static, so every caller sees the same loaded script.
 */
public final class ScriptPlayer {

	/**
	 * Current position, written by opcode 12 (operands plus ScreenLayout offsets), by
	 * computeOffset and by computeCurvePoint, and read by opcodes 5 and 13 and by the fixed step
	 * routine.
	 */
	private static int posX, posY;
	/**
	 * Picks the branch in drawLayer or drawLayerAlt; it comes from the second short of the
	 * resource, or is 0 in selecting mode. Any value outside 0 to 7 and 16 to 23 makes both draw
	 * methods do nothing.
	 */
	private static int mode;
	/**
	 * One row of opcodes per section; the loader never fills row 0 and leaves rows with a zero or
	 * negative stored length as null.
	 */
	public static int[][] script = null;
	public static ScriptPlayer instance = null;

	/**
	 * Per-unit positions written by computeOffsets and read by drawFrames; with six slots, a unit
	 * group used by opcode 1 or 6 can hold at most six units.
	 */
	private static int[] xs = new int[6];
	private static int[] ys = new int[6];

	/**
	 * Set by loadScript; when true, drawLayer's mode 0 runs the fixed step routine instead of a
	 * loaded row.
	 */
	private boolean selecting;

	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static ScriptPlayer getInstance() {
		if (instance == null)
			instance = new ScriptPlayer();

		return instance;
	}

	/**
	 * Stores in posX and posY a point on a curve from a spot on left (t = 0) to right's position
	 * (t = 1). The start is two thirds across left with right's bottom aligned to left's bottom;
	 * the middle weight (1-t)t pulls x toward right.x + x0 and raises y by y2/modifier, so a
	 * smaller modifier gives a higher arc. Example: left at (10,100) size 30x40, right at (100,50)
	 * height 20, t 0.5, modifier 3 give x0 30, y0 120, x2 130, y2 15, posX 65, posY 41.25
	 * truncated to 41.
	 */
	private static void computeCurvePoint(double t, Sprite left, Sprite right, int modifier) {
		int x0 = left.getX() + left.getWidth() * 2 / 3;
		int y0 = (left.getY() + left.getHeight() - right.getHeight());
		int x2 = right.getX() + x0;
		int y2 = (left.getY() + right.getY()) / 10;
		posX = (int) ((1 - t) * (1 - t) * x0 + t * t * (right.getX()) + (1 - t) * t * x2);
		posY = (int) ((1 - t) * (1 - t) * y0 + t * t * (right.getY()) - (y2 * ((1 - t) * t)) / modifier);
	}

	/**
	 * Sets posX and posY to right's position plus the x,y pair right.getMaxValue gives for indices
	 * left.slot*2 and left.slot*2+1, minus left.getCurrent(0) and getCurrent(1); slot 1 reads
	 * indices 2 and 3.
	 */
	private static void computeOffset(BattleUnit left, BattleUnit right) {
		posX = right.posX + right.getMaxValue(left.slot * 2) - left.getCurrent(0);
		posY = right.posY + right.getMaxValue(left.slot * 2 + 1) - left.getCurrent(1);
	}

	/**
	 * Same sum as computeOffset for every unit of the group, written to xs[i] and ys[i]; posX and
	 * posY are left unchanged, so opcode 13 after opcode 1 here still uses an earlier position.
	 */
	private static void computeOffsets(BattleUnit left, BattleUnit[] item) {
		for (int i = 0; i < item.length; ++i) {
			xs[i] = item[i].posX + item[i].getMaxValue(left.slot * 2) - left.getCurrent(0);
			ys[i] = item[i].posY + item[i].getMaxValue(left.slot * 2 + 1) - left.getCurrent(1);
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 18: one mover (effect1) and one target unit. A value not
	 * listed in the switch is skipped as a one-word opcode, so each opcode's operand count must
	 * match what its case consumes, or later operands are read as opcodes.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, BattleUnit left, BattleUnit right, Sprite mask,
			int[] collision) {
		for (int i = 0; i < script[scriptId].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptId].length)
				break;

			// Operands are read at i+1 and i+2, so a row that ends inside an opcode's operands
			// throws ArrayIndexOutOfBoundsException.
			switch (script[scriptId][i]) {
			case 1:
				computeOffset(left, right);
				break;
			case 12:// 設當前位置
				posX = script[scriptId][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptId][i + 2] + ScreenLayout.offsetY;
				// Skips the two operands so the loop's ++i lands on the next opcode.
				i += 2;
				break;
			case 13:// 設定mask為當前位置
				mask.setPosition(posX, posY);
				break;
			case 5:
				// drawFrameAt also moves mask to posX, posY, so mask stays there afterward.
				drawFrameAt(g, mask, script[scriptId][i + 1], posX, posY);
				++i;
				break;
			case 15:
				// Moves effect1 by the two operands without painting; operands are signed shorts,
				// so negative values move left or up.
				effect1.move(script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 16:
				// Same move as opcode 15, always followed by painting the collision pixels at the
				// moved sprite, since the flag is forced true.
				drawMoved(g, true, collision, effect1, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 16: one mover and one target whose sprite is effect4;
	 * opcodes 17 and 21 act only when singleItem is true.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, BattleUnit left, Sprite effect4, BattleUnit right,
			Sprite effect6, Sprite mask, boolean singleItem, int[] collision) {
		for (int i = 0; i < script[scriptId].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptId].length)
				break;

			switch (script[scriptId][i]) {
			case 1:
				computeOffset(left, right);
				break;
			case 19:
				// drawFrameIfFlagged paints without setting a position, so opcode 21 paints
				// effect6 wherever this copy of effect4's position put it.
				effect6.setPosition(effect4.getX(), effect4.getY());
				break;
			case 21:
				drawFrameIfFlagged(g, effect6, singleItem, script[scriptId][i + 1]);
				++i;
				break;
			case 17:
				// A nonzero operand means visible; drawVisibility does nothing when singleItem is
				// false.
				drawVisibility(g, effect4, singleItem, script[scriptId][i+1] != 0);
				++i;
				break;
			case 15:
				effect1.move(script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, collision, effect1, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 13:
				// Set mask position.
				mask.setPosition(posX, posY);
				break;
			case 12:
				posX = script[scriptId][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptId][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 5:
				drawFrameAt(g, mask, script[scriptId][i+1], posX, posY);
				++i;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 19: one mover against a unit group. Opcode 1 fills xs and
	 * ys for every unit, and opcode 6 then paints effect6 once per qualifying unit at those slots.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, BattleUnit left, BattleUnit[] right, Sprite effect6,
			int[] collision) {
		for (int i = 0; i < script[scriptId].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptId].length)
				break;

			switch (script[scriptId][i]) {
			case 1:
				computeOffsets(left, right);
				break;
			case 15:
				effect1.move(script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, collision, effect1, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 13:
				effect6.setPosition(posX, posY);
				break;
			case 12:
				posX = script[scriptId][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptId][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 6:
				// drawFrames reads whatever xs and ys last held, so an opcode 1 must have filled
				// them in this or an earlier call.
				drawFrames(g, right, effect6, script[scriptId][i+1]);
				++i;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 17: one mover against a unit group, each unit paired by
	 * index with items[j] and allVisible[j]; both arrays must be at least as long as right.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, BattleUnit left, BattleUnit[] right, Sprite[] items,
			Sprite effect6, boolean[] allVisible, int[] collision) {
		for (int i = 0; i < script[scriptId].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptId].length)
				break;

			switch (script[scriptId][i]) {
			case 1:
				computeOffsets(left, right);
				break;
			case 13:
				effect6.setPosition(posX, posY);
				break;
			case 12:
				posX = script[scriptId][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptId][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 20:
				// Pairs by index, so items[j] lands on the sprite of right[j]; right.length sets
				// the count.
				for (int j=0; j < right.length; ++j)
					items[j].setPosition(right[j].sprite.getX(), right[j].sprite.getY());
				break;
			case 6:
				drawFrames(g, right, effect6, script[scriptId][i + 1]);
				++i;
				break;
			case 22:
				// Paints items[j] with the operand frame for each unit whose state is not 2 and
				// whose allVisible flag is set.
				drawSpritesFrame(g, right, items, allVisible, script[scriptId][i + 1]);
				++i;
				break;
			case 16:
				drawMoved(g, true, collision, effect1, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 15:
				effect1.move(script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 18:
				// Acts on each unit's own sprite, not on items, skipping state 2 and unflagged
				// units.
				drawVisibilityAll(g, right, allVisible, script[scriptId][i + 1] != 0);
				++i;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 2, with the target taken from allies. Opcode 1 checks effect2
	 * for null, but opcodes 3 and 4 use it directly, so a row with them needs a non-null effect2.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, Sprite effect2, BattleUnit left,
			BattleUnit right, Sprite effect6) {
		for (int i = 0; i < script[scriptId].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptId].length)
				break;

			switch (script[scriptId][i]) {
			case 1:
				// Opcode 1 both computes the target offset into posX and posY and stacks effect2
				// on effect1.
				computeOffset(left, right);
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 3:
				effect2.setFrame(script[scriptId][i + 1]);
				++i;
				break;
			case 2:
				// Visibility is set before paint, so operand 0 hides effect1 and the paint then
				// draws nothing.
				effect1.setVisible(script[scriptId][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, effect6, script[scriptId][i + 1], posX, posY);
				++i;
				break;
			case 13:
				effect6.setPosition(posX, posY);
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 0 outside selecting mode: one mover and one target whose
	 * sprite is effect6. Opcodes 7 and 8 move effect6 only when singleItem is true; 7 also paints
	 * the collision pixels over it, 8 does not.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, Sprite effect2, BattleUnit left,
			Sprite effect6, BattleUnit right, Sprite mask, int[] collision, boolean singleItem) {
		for (int i = 0; i < script[scriptId].length; ++i) {

			switch (script[scriptId][i]) {
			case 1:
				computeOffset(left, right);
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 3:
				effect2.setFrame(script[scriptId][i + 1]);
				++i;
				break;
			case 2:
				effect1.setVisible(script[scriptId][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, mask, script[scriptId][i + 1], posX, posY);
				++i;
				break;
			case 13:
				mask.setPosition(posX, posY);
				break;
			case 7:
				drawMoved(g, singleItem, collision, effect6, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			case 8:
				drawMoved(g, singleItem, null, effect6, script[scriptId][i + 1], script[scriptId][i + 2]);
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 3, with the whole allies group as targets: opcode 1 fills xs
	 * and ys, and opcode 6 paints effect6 at each qualifying ally.
	 */
	private void runCommands(Graphics g, int scriptId, Sprite effect1, Sprite effect2, BattleUnit left,
			BattleUnit[] right, Sprite effect6) {
		for (int i = 0; i < script[scriptId].length; ++i) {

			switch (script[scriptId][i]) {
			case 1:
				computeOffsets(left, right);
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 3:
				effect2.setFrame(script[scriptId][i + 1]);
				++i;
				break;
			case 2:
				effect1.setVisible(script[scriptId][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, effect6, script[scriptId][i + 1], posX, posY);
				++i;
				break;
			case 13:
				effect6.setPosition(posX, posY);
				break;
			case 6:
				drawFrames(g, right, effect6, script[scriptId][i + 1]);
				++i;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 1, with the enemies group as targets. Opcodes 9 and 10 move
	 * each visible enemy sprite by the operands, gated by visibleFlags[i]; 9 also paints
	 * collisions[i] over each, so both arrays need an entry per enemy.
	 */
	private void runCommands(Graphics g, int scriptID, Sprite effect1, Sprite effect2, BattleUnit left, 
			BattleUnit right[], Sprite effect4, int[][] collisions, boolean[] visibleFlags) {
		for (int i = 0; i < script[scriptID].length; ++i) {

			switch (script[scriptID][i]) {
			case 1:
				computeOffsets(left, right);
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 13:
				effect4.setPosition(posX, posY);
				break;
			case 6:
				drawFrames(g, right, effect4, script[scriptID][i+1]);
				++i;
				break;
			case 3:
				effect2.setFrame(script[scriptID][i+1]);
				++i;
				break;
			case 2:
				effect1.setVisible(script[scriptID][i+1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 9:
				drawMovedAll(g, right, visibleFlags, collisions, script[scriptID][i+1], script[scriptID][i+2]);
				i += 2;
				break;
			case 10:
				drawMovedAll(g, right, visibleFlags, null, script[scriptID][i+1], script[scriptID][i+2]);
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 6, with no battle units: opcode 1 only stacks effect2 on
	 * effect1, and positions come from opcode 12 alone.
	 */
	private void runCommands(Graphics g, int sectionID, Sprite effect1, Sprite effect2, Sprite mask) {
		for (int i = 0; i < script[sectionID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[sectionID].length)
				break;

			switch (script[sectionID][i]) {
			case 1:
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 3:
				effect2.setFrame(script[sectionID][i + 1]);
				++i;
				break;
			case 2:
				effect1.setVisible(script[sectionID][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, mask, script[sectionID][i + 1], posX, posY);
				++i;
				break;
			case 13:
				mask.setPosition(posX, posY);
				break;
			case 12:
				posX = script[sectionID][i + 1] + ScreenLayout.offsetX;
				posY = script[sectionID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 20: effect2 is the target ally's sprite, effect5 the
	 * sprite for opcodes 19 and 21, and effect4 the one for opcodes 5 and 13. Opcodes 17 and 21
	 * act only when singleItem is true.
	 */
	private void runCommands(Graphics g, int scriptID, Sprite effect1, Sprite effect2, Sprite effect5, Sprite effect4,
			boolean singleItem, int[] pixels) {
		for (int i = 0; i < script[scriptID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptID].length)
				break;

			switch (script[scriptID][i]) {
			case 21:
				drawFrameIfFlagged(g, effect5, singleItem, script[scriptID][i+1]);
				++i;
				break;
			case 19:
				effect5.setPosition(effect2.getX(), effect2.getY());
				break;
			case 17:
				drawVisibility(g, effect2, singleItem, script[scriptID][i+1] != 0);
				++i;
				break;
			case 15:
				effect1.move(script[scriptID][i + 1], script[scriptID][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, pixels, effect1, script[scriptID][i + 1], script[scriptID][i + 2]);
				i += 2;
				break;
			case 13:
				// Set mask position.
				effect4.setPosition(posX, posY);
				break;
			case 12:
				posX = script[scriptID][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 5:
				drawFrameAt(g, effect4, script[scriptID][i+1], posX, posY);
				++i;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 4: effect4 is the target enemy's sprite and effect5 the
	 * placed sprite; flag gates opcodes 7 and 8.
	 */
	private void runCommands(Graphics g, int scriptID, Sprite effect1, Sprite effect2, Sprite effect4, Sprite effect5,
			int[] collision, boolean flag) {
		for (int i = 0; i < script[scriptID].length; i++) {
			if (script == null)
				break;

			if (i >= script[scriptID].length)
				break;

			switch (script[scriptID][i]) {
			case 1:// move effect2 onto effect1
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 2:// set effect1 visible
				effect1.setVisible(script[scriptID][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 3:// set frame of effect2
				effect2.setFrame(script[scriptID][i + 1]);
				++i;
				break;
			case 4:// draw effect2
				effect2.paint(g);
				break;
			case 5:// draw frame
				drawFrameAt(g, effect5, script[scriptID][i + 1], posX, posY);
				++i;
				break;
			case 7:// move effect4 and draw the pixel data over it
				drawMoved(g, flag, collision, effect4, script[scriptID][i + 1], script[scriptID][i + 2]);
				i += 2;
				break;
			case 8:// move effect4 without pixel data
				drawMoved(g, flag, null, effect4, script[scriptID][i + 1], script[scriptID][i + 2]);
				i += 2;
				break;
			case 12:// set current position
				posX = script[scriptID][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 13:// set effect5 to current position
				effect5.setPosition(posX, posY);
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 22: only positioning, mover steps and the placed sprite
	 * effect2; opcode 1 has no case here and is skipped as one word.
	 */
	private void runCommands(Graphics g, int sectionID, Sprite effect1, Sprite effect2, int[] collision) {
		for (int i = 0; i < script[sectionID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[sectionID].length)
				break;

			switch (script[sectionID][i]) {
			case 5:
				drawFrameAt(g, effect2, script[sectionID][i + 1], posX, posY);
				++i;
				break;
			case 15:
				effect1.move(script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, collision, effect1, script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 13:
				effect2.setPosition(posX, posY);
				break;
			case 12:
				posX = script[sectionID][i + 1] + ScreenLayout.offsetX;
				posY = script[sectionID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayer mode 5, with the enemies group as items for opcodes 9 and 10; it
	 * has no opcode 6 and computes no per-unit offsets.
	 */
	private void runCommands(Graphics g, int sectionID, Sprite effect1, Sprite effect2, BattleUnit[] items,
			Sprite effect3, int[][] collisions, boolean[] flags) {
		for (int i = 0; i < script[sectionID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[sectionID].length)
				break;

			switch (script[sectionID][i]) {
			case 1:
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 2:
				effect1.setVisible(script[sectionID][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 3:
				effect2.setFrame(script[sectionID][i + 1]);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, effect3, script[sectionID][i + 1], posX, posY);
				++i;
				break;
			case 9:
				drawMovedAll(g, items, flags, collisions, script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 10:
				drawMovedAll(g, items, flags, null, script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 12:
				posX = script[sectionID][i + 1] + ScreenLayout.offsetX;
				posY = script[sectionID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 13:
				effect3.setPosition(posX, posY);
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 21, with the allies group as left and effect2[j] as each
	 * ally's paired sprite; twinkled[j] gates opcodes 18 and 22 per ally.
	 */
	private void runCommands(Graphics g, int sectionID, Sprite effect1, BattleUnit[] left, Sprite[] effect2,
			Sprite effect3, boolean[] twinkled, int[] collisions) {
		for (int i = 0; i < script[sectionID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[sectionID].length)
				break;

			switch (script[sectionID][i]) {
			case 5:
				drawFrameAt(g, effect3, script[sectionID][i + 1], posX, posY);
				++i;
				break;
			case 15:
				effect1.move(script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, collisions, effect1, script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 13:
				effect3.setPosition(posX, posY);
				break;
			case 12:
				posX = script[sectionID][i + 1] + ScreenLayout.offsetX;
				posY = script[sectionID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			case 20:
				// Move each sprite onto its item's sprite
				for (int j=0; j < left.length; j++)
					effect2[j].setPosition(left[j].sprite.getX(), left[j].sprite.getY());
				break;
			case 22:
				drawSpritesFrame(g, left, effect2, twinkled, script[sectionID][i + 1]);
				++i;
				break;
			case 18:
				// Setvisible
				drawVisibilityAll(g, left, twinkled, script[sectionID][i+1] != 0);
				++i;
				break;
			}
		}
	}

	/**
	 * Sets frame and position before painting, so the sprite keeps both after the call.
	 */
	private static void drawFrameAt(Graphics g, Sprite effect, int frame, int xPos, int yPos) {
		effect.setFrame(frame);
		effect.setPosition(xPos, yPos);
		effect.paint(g);
	}

	/**
	 * Paints at the sprite's current position; with the flag false nothing changes, not even the
	 * frame.
	 */
	private static void drawFrameIfFlagged(Graphics g, Sprite effect, boolean allVisible, int frame) {
		if (allVisible) {
			effect.setFrame(frame);
			effect.paint(g);
		}
	}

	/**
	 * Visibility changes only when the flag is true; hiding skips the paint, while showing paints
	 * at once.
	 */
	private static void drawVisibility(Graphics g, Sprite effect, boolean allVisible, boolean visible) {
		if (allVisible) {
			effect.setVisible(visible);
			if (visible)
				effect.paint(g);
		}
	}

	/**
	 * Moves the sprite, then paints collisions as a width-by-height block at its new top-left with
	 * alpha, so the array needs at least width*height values, for example 128 for a 16x8 sprite. A
	 * false flag leaves the sprite unmoved.
	 */
	private static void drawMoved(Graphics g, boolean allVisible, int[] collisions, Sprite effect, int speedX, int speedY) {
		if (allVisible) {
			effect.move(speedX, speedY);
			if (collisions != null)
				g.drawRGB(collisions, 0, effect.getWidth(), effect.getX(), effect.getY(), effect.getWidth(), effect.getHeight(), true);
		}
	}

	/**
	 * One sprite object is moved to each qualifying unit's slot in turn, so it ends at the last
	 * one drawn.
	 */
	private void drawFrames(Graphics g, BattleUnit[] left, Sprite sprite, int frameNo) {
		for (int i=0; i < left.length; ++i)
			if (left[i].kind == 0 || left[i].sprite.isVisible())
				drawFrameAt(g, sprite, frameNo, xs[i], ys[i]);
	}
	/**
	 * Units in state 2 are skipped; the others paint their paired sprite only when their flag is
	 * set.
	 */
	private void drawSpritesFrame(Graphics g, BattleUnit[] left, Sprite[] sprites, boolean[] flags, int frame) {
		for (int j=0; j < left.length; ++j)
			if (left[j].state != 2)
				drawFrameIfFlagged(g, sprites[j], flags[j], frame);
	}
	
	private void drawVisibilityAll(Graphics g, BattleUnit[] left, boolean[] flags, boolean visible) {
		for (int i=0; i < left.length; i++)
			if (left[i].state != 2)
				drawVisibility(g, left[i].sprite, flags[i], visible);
	}
	
	/**
	 * Only visible sprites move; with a null table no pixels are painted, otherwise unit i uses
	 * collisions[i].
	 */
	private void drawMovedAll(Graphics g, BattleUnit[] left, boolean[] flags, int[][] collisions, int speedX, int speedY) {
		if (collisions == null) {
			for (int i=0; i < left.length; ++i)
				if (left[i].sprite.isVisible())
					drawMoved(g, flags[i], null, left[i].sprite, speedX, speedY);			
		}
		else {
			for (int i=0; i < left.length; ++i)
				if (left[i].sprite.isVisible())
					drawMoved(g, flags[i], collisions[i], left[i].sprite, speedX, speedY);
		}
	}

	/**
	 * Fixed step routine for selecting mode: scriptID is a step number, not a script row. Step 25
	 * sets frame sequences and positions; steps 2 to 6 place effect2 on the curve from near
	 * effect1 toward effect4 (t 0.9 down to 0.1, modifier 3); steps 15 to 24 start at effect4 with
	 * modifier 1, giving three times the lift. Numbers outside 1 to 25 do nothing.
	 */
	private void runEffect(Graphics g, int scriptID, Sprite effect1, Sprite effect2,
			BattleUnit left, Sprite effect4, BattleUnit right, Sprite effect6, int[] pixels, boolean singleItem) {
		switch (scriptID) {
		case 1:
			effect1.setVisible(true);
			break;
		case 25:
			effect1.setVisible(false);
			// Later steps advance these sequences with nextFrame, which wraps to the first entry
			// after the last.
			effect6.setFrameSequence(new int [] {0, 0, 0, 1, 1, 2, 3});
			computeOffset(left, right);
			effect6.setPosition(posX, posY);
			effect2.setFrameSequence(new int [] {0, 1, 2, 3, 4});
			effect2.setPosition(effect1.getX(), effect1.getY());
			break;
		case 8:
			if (singleItem) {
				if (GameData.paused)
					g.drawRGB(pixels, 0, effect4.getWidth(), effect4.getX(), effect4.getY(), effect4.getWidth(), effect4.getHeight(), true);
				// Steps 2 to 7 each shift effect4 right by 1 when singleItem is set, so this -4
				// and the -2 in step 10 bring it back if each step runs once.
				effect4.move(-4, 0);
			}
			effect2.nextFrame();
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 10:
			if (singleItem) {
				if (GameData.paused)
					g.drawRGB(pixels, 0, effect4.getWidth(), effect4.getX(), effect4.getY(), effect4.getWidth(), effect4.getHeight(), true);
				effect4.move(-2, 0);
			}
			effect2.nextFrame();
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 12:
			// Same test as singleItem && GameData.paused in step 13.
			if (!(!singleItem || !GameData.paused))
				g.drawRGB(pixels, 0, effect4.getWidth(), effect4.getX(), effect4.getY(), effect4.getWidth(), effect4.getHeight(), true);
			effect2.nextFrame();
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 14:
			effect2.nextFrame();
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 2:
			if (singleItem)
				effect4.move(1, 0);
			computeCurvePoint(0.9, effect4, effect1, 3);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		case 3:
			if (singleItem)
				effect4.move(1, 0);
			computeCurvePoint(0.7, effect4, effect1, 3);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		case 4:
			if (singleItem)
				effect4.move(1, 0);
			computeCurvePoint(0.5, effect4, effect1, 3);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		case 5:
			if (singleItem)
				effect4.move(1, 0);
			computeCurvePoint(0.3, effect4, effect1, 3);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		case 6:
			if (singleItem)
				effect4.move(1, 0);
			computeCurvePoint(0.1, effect4, effect1, 3);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		case 7:
			if (singleItem)
				effect4.move(1, 0);
			effect2.paint(g);
			break;
		case 9:
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 11:
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 13:
			if (singleItem && GameData.paused)
				g.drawRGB(pixels, 0, effect4.getWidth(), effect4.getX(), effect4.getY(), effect4.getWidth(), effect4.getHeight(), true);
			effect6.paint(g);
			effect6.nextFrame();
			effect2.paint(g);
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// Step 15 gives t 0.0, step 18 gives 0.3, and step 24 gives 0.9.
			computeCurvePoint((scriptID - 15) / 10.0, effect4, effect1, 1);
			effect2.setPosition(posX, posY);
			effect2.paint(g);
			break;
		}
	}

	/**
	 * Interpreter for drawLayer mode 7; it handles the same opcodes with the same sprite roles as
	 * the mode 6 interpreter.
	 */
	private void runEffect(Graphics g, int scriptID, Sprite effect1, Sprite effect2, Sprite mask) {
		for (int i = 0; i < script[scriptID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[scriptID].length)
				break;

			
			switch (script[scriptID][i]) {
			case 1:
				if (effect2 != null)
					effect2.setPosition(effect1.getX(), effect1.getY());
				break;
			case 3:
				effect2.setFrame(script[scriptID][i + 1]);
				++i;
				break;
			case 2:
				effect1.setVisible(script[scriptID][i + 1] != 0);
				effect1.paint(g);
				++i;
				break;
			case 4:
				effect2.paint(g);
				break;
			case 5:
				drawFrameAt(g, mask, script[scriptID][i + 1], posX, posY);
				++i;
				break;
			case 13:
				mask.setPosition(posX, posY);
				break;
			case 12:
				posX = script[scriptID][i + 1] + ScreenLayout.offsetX;
				posY = script[scriptID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			}
		}
	}

	/**
	 * Interpreter for drawLayerAlt mode 23; it handles the same opcodes as the mode 22
	 * interpreter.
	 */
	private void runEffect(Graphics g, int sectionID, Sprite effect1, Sprite effect2, int[] collision) {
		for (int i = 0; i < script[sectionID].length; ++i) {
			if (script == null)
				break;

			if (i >= script[sectionID].length)
				break;

			switch (script[sectionID][i]) {
			case 5:
				drawFrameAt(g, effect2, script[sectionID][i + 1], posX, posY);
				++i;
				break;
			case 15:
				effect1.move(script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 16:
				drawMoved(g, true, collision, effect1, script[sectionID][i + 1], script[sectionID][i + 2]);
				i += 2;
				break;
			case 13:
				effect2.setPosition(posX, posY);
				break;
			case 12:
				posX = script[sectionID][i + 1] + ScreenLayout.offsetX;
				posY = script[sectionID][i + 2] + ScreenLayout.offsetY;
				i += 2;
				break;
			}
		}
	}

	/**
	 * Reads resource "/text/" plus id (id 42 reads "/text/42") as big-endian shorts: a row count,
	 * the mode, then for each row a length and that many values. Rows are filled from the highest
	 * index down, so the first row in the resource lands in script[count].
	 */
	public final void loadScript(int id, boolean isSelecting) {
		this.selecting = isSelecting;
		// Cleared first so selecting mode or a missing resource leaves no earlier script; mode
		// keeps its old value when the resource is absent.
		script = null;
		if (!isSelecting) {

			InputStream io = MIDletBridge.getResourceAsStream(this.getClass(), new StringBuffer().append("/text/").append(
					id).toString());
			if (io != null) {
				DataInputStream dataInputStream = new DataInputStream(io);
				try {
					int count = dataInputStream.readShort();
					// One extra slot so rows can be indexed 1 to count.
					script = new int[count + 1][];

					mode = dataInputStream.readShort();

					for (int i = count; i > 0; --i) {
						short subCount = dataInputStream.readShort();
						// A zero or negative length leaves the row null, which the draw methods
						// treat as nothing to draw for positive ids.
						if (subCount > 0) {
							script[i] = new int[subCount];
							for (int j = 0; j < subCount; ++j) {
								script[i][j] = dataInputStream.readShort();
							}
						}
					}

					dataInputStream.close();
				} catch (IOException ex) {
					// After a read error, including an early end of input, rows not yet read stay
					// null while rows already read remain.
					System.err.println(new StringBuffer().append("err no = ").append(id).toString());
					ex.printStackTrace();
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} else
			mode = 0;
	}

	/**
	 * Draws one step of the loaded script, or of the fixed step routine in selecting mode. The
	 * actor is allies[actorIndex]; the target is enemies[targetIndex] or allies[targetIndex]
	 * depending on mode.
	 */
	public final void drawLayer(Graphics g, int scriptID, int actorIndex, int targetIndex, BattleUnit[] allies,
			BattleUnit[] enemies, Sprite effect, Sprite effect1, int[][] enemyPixels, boolean[] targetFlags) {
		// In selecting mode script is null, so the selecting test must come first to keep
		// script[scriptID] from being read. Out of it, a missing script draws nothing.
		if (!selecting && (script == null || script[scriptID] == null && scriptID > 0))
			return;

		switch (mode) {
		// Both branches get the same arguments; selecting alone decides between the fixed step
		// routine and the loaded row.
		case 0:
			if (selecting)
				runEffect(g, scriptID, allies[actorIndex].sprite, effect, allies[actorIndex],
							enemies[targetIndex].sprite, enemies[targetIndex], effect1, enemyPixels[targetIndex], targetFlags[0]);
			else
				runCommands(g, scriptID, allies[actorIndex].sprite, effect, allies[actorIndex],
						enemies[targetIndex].sprite, enemies[targetIndex], effect1, enemyPixels[targetIndex], targetFlags[0]);
			break;
		case 1:
			// The whole enemies and pixel tables go in, so each enemy moves and paints with its
			// own pixels.
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, allies[actorIndex], enemies, effect1, enemyPixels, targetFlags);
			break;
		case 2:
			// Targets another ally, so allies[targetIndex] supplies the offset.
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, allies[actorIndex], allies[targetIndex], effect1);
			break;
		case 3:
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, allies[actorIndex], allies, effect1);
			break;
		case 4:
			// No battle units are passed, so opcode 1 here only stacks effect on the actor's
			// sprite.
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, enemies[targetIndex].sprite, effect1, enemyPixels[targetIndex], targetFlags[0]);
			break;
		case 5:
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, enemies, effect1, enemyPixels, targetFlags);
			break;
		case 6:
			runCommands(g, scriptID, allies[actorIndex].sprite, effect, effect1);
			break;
		case 7:
			runEffect(g, scriptID, allies[actorIndex].sprite, effect, effect1);
			break;
		}
	}

	/**
	 * Counterpart of drawLayer for modes 16 to 23 with no selecting branch: without a loaded
	 * script it returns at once.
	 */
	public final void drawLayerAlt(Graphics g, int scriptID, int actorIndex, int targetIndex, BattleUnit[] allies,
			BattleUnit[] enemies, Sprite[] effect, Sprite effect1, int[][] enemyPixels, boolean[] targetFlags) {
		if (script == null)
			return;

		if (script[scriptID] == null && scriptID > 0)
			return;

		// Modes 16 to 23 mirror modes 0 to 7 with the roles swapped. The mover comes from
		// enemies[actorIndex], and its pixel data is enemyPixels[actorIndex] rather than enemyPixels[targetIndex].
		switch (mode) {
		case 16:
			// Uses only effect[0]; the whole array goes only to modes 17 and 21.
			runCommands(g, scriptID, enemies[actorIndex].sprite, enemies[actorIndex], allies[targetIndex].sprite, allies[targetIndex], 
					effect[0], effect1, targetFlags[0], enemyPixels[actorIndex]);
			break;
		case 17:
			runCommands(g, scriptID, enemies[actorIndex].sprite, enemies[actorIndex], allies, effect, effect1, targetFlags, enemyPixels[actorIndex]);
			break;
		case 18:
			runCommands(g, scriptID, enemies[actorIndex].sprite, enemies[actorIndex], enemies[targetIndex], effect1, enemyPixels[actorIndex]);
			break;
		case 19:
			runCommands(g, scriptID, enemies[actorIndex].sprite, enemies[actorIndex], enemies, effect1, enemyPixels[actorIndex]);
			break;
		case 20:
			runCommands(g, scriptID, enemies[actorIndex].sprite, allies[targetIndex].sprite, effect[0], effect1, targetFlags[0], enemyPixels[actorIndex]);
			break;
		case 21:
			runCommands(g, scriptID, enemies[actorIndex].sprite, allies, effect, effect1, targetFlags, enemyPixels[actorIndex]);
			break;
		case 22:
			// Gets only the mover, the placed sprite and the mover's pixels.
			runCommands(g, scriptID, enemies[actorIndex].sprite, effect1, enemyPixels[actorIndex]);
			break;
		case 23:
			runEffect(g, scriptID, enemies[actorIndex].sprite, effect1, enemyPixels[actorIndex]);
			break;
		}
	}
}
