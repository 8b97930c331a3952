/*
 * Holds one combatant's battle state: its sprite, Hero stats, slot, position and a vector of
 * items. Maximum health, mana and speed are the Hero base values scaled by percentages that
 * GameState.combinedRates derives from those items. updateState clamps points and mp, derives
 * state 0, 1 or 2 from health, applies the hasFlagB and hasFlagD item checks, and reloads the
 * sprite image that fits the kind and state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class  BattleUnit {
	/**
	 * With one frame per tick, SEQUENCE_A shows frames 0 to 3 for four ticks each, and SEQUENCE_B
	 * shows frames 0 and 1 for eight ticks each.
	 */
	public static final int[] SEQUENCE_A = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 };
	public static final int[] SEQUENCE_B = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 };

	public Sprite sprite;
	public int kind;
  public Hero stats;
	public int slot;
	/**
	 * As set by updateState: 0 above a third of maximum health, 1 at or below a third, 2 at zero
	 * or below.
	 */
	public byte state;
	public int posX = 0;
	public int posY = 0;
	public int[] maxValues = new int[] { 0, 0, 0, 0 };
	/**
	 * Two values that setCurrent always writes together; getCurrent accepts index 0 or 1.
	 */
	private int[] currentValues = new int[2];
	public int[] pixelCache;
	public boolean enabled = true;
	public boolean actionDone = true;
	public byte rank = 5;
	public Vector items = new Vector();
	public boolean keepAlive = false;
	public int targetIndex;
	public int actionId;
	public int originX;
	public int originY;
	public Sprite faceSprite = null;

	public final int getCurrent(int index) {
		return currentValues[index];
	}

	public final int getMaxValue(int i) {
		return this.maxValues[i];
	}

	public final void setCurrent(int value0, int value1) {
		this.currentValues[0] = value0;
		this.currentValues[1] = value1;
	}

	/**
	 * Keeps points within 0..getMaxHealth and mp within 0..getMaxMana.
	 */
	public final void clamp() {
		this.stats.points = Math.max(Math.min(this.stats.points, getMaxHealth()), 0);
		this.stats.mp = Math.max(Math.min(this.stats.mp, getMaxMana()), 0);
	}

	/**
	 * Integer percentage scaling: a base of 300 with bonuses[0] of 120 gives 360, and any fraction
	 * is truncated.
	 */
	public final int getMaxHealth() {
		int[] bonuses = GameState.combinedRates(this.items);
		int factor = this.stats.getMaxHp(this.kind);
		return bonuses[0] * factor / 100;
	}

	public final int getMaxMana() {
		int[] bonuses = GameState.combinedRates(this.items);
		int factor = this.stats.getMaxMp();
		return bonuses[1] * factor / 100;
	}

	public final int getSpeed() {
		int[] bonuses = GameState.combinedRates(this.items);
		int factor = this.stats.getAgility();
		return bonuses[4] * factor / 100;
	}

	public final void updateState() {
		clamp();

		int oldState = this.state;
		byte newState = 0;

		// points is zeroed before the keepAlive check, so a keepAlive unit still ends this step
		// with 1.
		if (GameState.hasFlagB(this.items)) {
			this.stats.points = 0;
		}
		if (this.keepAlive && this.stats.points <= 0) {
			this.stats.points = 1;
		}

		int maxHealth = getMaxHealth();
		// Uses integer division: with maxHealth 100 the threshold is 33, so 33 points gives state
		// 1 and 34 gives state 0.
		if (this.stats.points <= maxHealth / 3) {
			if (this.stats.points <= 0) {
				if (this.kind == 1) {
					this.sprite.setVisible(false);
				}
				newState = 2;
				// Reaching state 2 empties the item vector.
				this.items.removeAllElements();
			} else {
				newState = 1;
			}
		}

		this.state = newState;

		if (GameState.hasFlagD(this.items)) {
			this.state = 1;
		}

		// For kind 0, a state change passes null to loadSprite instead of the old sprite.
		if (this.kind == 0 && oldState != this.state) {
			this.sprite = null;
		}

		switch (this.kind) {
			case 0:
				switch (this.state) {
					case 0:
						this.sprite = BattleScreen.loadSprite(this.sprite, "", this.stats.description, this.originX, this.originY);
						break;
					case 1:
						this.sprite = BattleScreen.loadSprite(this.sprite, "", this.stats.skillName, this.originX, this.originY);
						break;
					case 2:
						this.sprite = BattleScreen.loadSprite(this.sprite, "", this.stats.weaponName, this.originX, this.originY);
						break;
				}
				break;
			default:
				this.sprite = BattleScreen.loadSprite(this.sprite, "", this.stats.shoeName, this.originX, this.originY);
				break;
		}

		this.sprite.setPosition(this.posX, this.posY);

		// In state 2 the frame sequence is left as loadSprite produced it.
		if (this.kind == 0) {
			if (this.state == 0) {
				this.sprite.setFrameSequence(SEQUENCE_A);
			} else if (this.state == 1) {
				this.sprite.setFrameSequence(SEQUENCE_B);
			}
		}
	}
}
