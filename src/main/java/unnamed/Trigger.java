/*
 * Holds one conditional page of a map event: its activation conditions, the sprite settings it
 * imposes and a list of actions to run. The stream constructor reads a page from
 * GameScreen.instance.loadStream, and tryActivate then tests the switch, self-switch and party
 * conditions. When the active page changes it pushes the page's sprite settings onto the context's
 * data, and it dispatches the actions when the trigger type's player condition holds. dispatch
 * walks the action list by kind, may stop early, and turns the event back to its earlier facing.
 * The static aborted flag is shared by every Trigger, so while it is true all dispatches skip
 * their actions.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class Trigger {
	/**
	 * How the page starts: run handles 0 and 3, while tryActivate handles 1 to 4 when its
	 * triggered argument is true. Any other value never dispatches.
	 */
	public byte triggerType;
	/**
	 * Switch index checked in run and tryActivate. A negative value drops the condition.
	 */
	public short flagIndex;
	/**
	 * A second switch condition for tryActivate, skipped when negative.
	 */
	public short requiredFlag;
	/**
	 * Index into config.partyIds, which must be at least counterMin. A negative value skips the
	 * check.
	 */
	public short counterIndex;
	public short counterMin;
	/**
	 * Self-switch index passed to context.hasSelfSwitch, skipped when negative.
	 */
	public byte conditionIndex;
	/**
	 * Compared with context.activePage, so applyState only runs when this page becomes the active
	 * one.
	 */
	public byte pageIndex;
	public Vector actions;
	public GameEvent context;
	public Vector targets;
	public String text;
	public byte frame;
	public byte moveSpeed;
	public byte idleThreshold;
	public byte behavior;
	public boolean repeat;
	public boolean noClip;
	public boolean keepAlive;
	public boolean stayOnTile;
	public boolean clearTile;
	public boolean blocked;
	public byte newLayer;
	/**
	 * Set by a transfer action (kind 0). Once true, tryActivate stops calling update on the
	 * sprite.
	 */
	public boolean finished;
	public boolean pushable;
	/**
	 * Static, so it is shared by every Trigger. Kind 40 sets it, and while it is true dispatch
	 * skips every action.
	 */
	public static boolean aborted = false;

	/**
	 * Builds a page from values, leaving context and targets null. run and dispatch check context
	 * for null, but tryActivate does not.
	 */
	public Trigger(byte triggerType, short flagIndex) {
		this.triggerType = (byte)-1;
		this.actions = new Vector();
		this.text = "";
		this.frame = 0;
		this.moveSpeed = 4;
		this.idleThreshold = 4;
		this.finished = false;
		this.triggerType = triggerType;
		this.flagIndex = flagIndex;
	}

	/**
	 * Reads fields in the fixed order of the stream, so the order of these reads must match the
	 * data exactly. If an IOException occurs, the remaining fields keep the defaults set above.
	 */
	public Trigger(GameEvent context, Vector targets) {
		this.triggerType = (byte)-1;
		this.actions = new Vector();
		this.text = "";
		this.frame = 0;
		this.moveSpeed = 4;
		this.idleThreshold = 4;
		this.finished = false;

		try {
			this.context = context;
			this.targets = targets;
			boolean hasSettings = GameScreen.instance.loadStream.readBoolean();
			this.triggerType = GameScreen.instance.loadStream.readByte();
			this.flagIndex = GameScreen.instance.loadStream.readShort();
			this.requiredFlag = GameScreen.instance.loadStream.readShort();
			this.counterIndex = GameScreen.instance.loadStream.readShort();
			this.counterMin = GameScreen.instance.loadStream.readShort();
			this.conditionIndex = GameScreen.instance.loadStream.readByte();
			// Takes the count of pages the context already holds when this one is read.
			this.pageIndex = (byte)context.triggers.size();
			// the remaining settings are only stored when flagged
			if(hasSettings) {
				this.moveSpeed = GameScreen.instance.loadStream.readByte();
				this.idleThreshold = GameScreen.instance.loadStream.readByte();
				this.behavior = GameScreen.instance.loadStream.readByte();
				this.repeat = GameScreen.instance.loadStream.readBoolean();
				this.noClip = GameScreen.instance.loadStream.readBoolean();
				this.text = GameScreen.instance.loadStream.readUTF();
				this.frame = GameScreen.instance.loadStream.readByte();
				this.keepAlive = GameScreen.instance.loadStream.readBoolean();
				this.stayOnTile = GameScreen.instance.loadStream.readBoolean();
				this.clearTile = GameScreen.instance.loadStream.readBoolean();
				this.blocked = GameScreen.instance.loadStream.readBoolean();
				this.newLayer = GameScreen.instance.loadStream.readByte();
				this.pushable = GameScreen.instance.loadStream.readBoolean();
			}
		} catch (IOException e) {
			// The failure is only printed, so the caller still gets a partly filled page.
			e.printStackTrace();
		}

	}

	/**
	 * Sets the sprite image to text, even when it is empty. The remaining settings are copied only
	 * when text is non-empty. frame is then used both as the frame and as the frame group.
	 */
	private void applyState() {
		this.context.data.imageName = this.text;
		this.context.data.loadImage(this.context.data.imageName, 3, 4);
		if(!this.text.equals("")) {
			this.applyChanges();
		}

		this.context.data.setFrame(this.frame);
		this.context.data.setFrameGroup(this.frame);
	}

	/**
	 * Copies the page settings onto the sprite. A nonzero newLayer moves the sprite: it is removed
	 * from the list for its current layer (1 low, 2 mid, 3 top) and re-added through addSprite
	 * under the new layer. A sprite on any other layer keeps both its list and its layer.
	 */
	private void applyChanges() {
		this.context.data.script = this.targets;
		this.context.data.speed = this.moveSpeed;
		this.context.data.looping = this.repeat;
		this.context.data.noClip = this.noClip;
		this.context.data.idleThreshold = this.idleThreshold;
		this.context.data.behavior = this.behavior;
		this.context.data.script = this.targets;
		this.context.data.animateWhileMoving = this.keepAlive;
		this.context.data.animating = this.stayOnTile;
		this.context.data.blank = this.clearTile;
		this.context.data.locked = this.blocked;
		this.context.data.pushable = this.pushable;
		if(this.newLayer != 0) {
			switch(this.context.data.layer) {
				case 1:
					this.context.data.stage.lowSprites.removeElement(this.context.data);
					this.context.data.layer = this.newLayer;
					this.context.data.stage.addSprite(this.context.data);
					break;
				case 2:
					this.context.data.stage.midSprites.removeElement(this.context.data);
					this.context.data.layer = this.newLayer;
					this.context.data.stage.addSprite(this.context.data);
					break;
				case 3:
					this.context.data.stage.topSprites.removeElement(this.context.data);
					this.context.data.layer = this.newLayer;
					this.context.data.stage.addSprite(this.context.data);
			}
		}

		// flagMap is indexed as [y][x]. This requires the context's data to be an Actor.
		if(this.clearTile) {
			this.context.data.stage.flagMap[((Actor)this.context.data).tileY][((Actor)this.context.data).tileX] = 0;
		}

	}

	/**
	 * Type 0 always runs its actions. Type 3 runs them only when flagIndex is non-negative and
	 * that switch is set. Every other type returns without doing anything.
	 */
	public final void run() {
		switch(this.triggerType) {
			case 0:
				break;
			case 3:
				if(this.flagIndex < 0 || !GameScreen.instance.config.switchFlags[this.flagIndex]) {
					return;
				}
				break;
			default:
				return;
		}

		this.dispatch(this.actions);
	}

	/**
	 * A null list does nothing. Facing codes match tryActivate: 0 and 3 pair with tiles below and
	 * above, and 6 and 9 with tiles left and right. When the context's data is set, it is cast to
	 * Actor.
	 */
	public final void dispatch(Vector actionList) {
		if(actionList != null) {
			// A value of -1 means there is no facing to restore, for example when context is null.
			byte initialState = -1;
			if(this.context != null && this.context.data != null) {
				initialState = ((Actor)this.context.data).state;
			}

			actionLoop:
			for(int i = 0; i < actionList.size(); ++i) {
				ViewBase action = (ViewBase)actionList.elementAt(i);
				// Aborted actions are skipped rather than breaking the loop, so the loop still
				// walks to the end of the list.
				if(!aborted) {
					switch(action.kind) {
						case 0:
							((TransferAction)action).apply();
							// A transfer ends this list, and finished also stops later sprite
							// updates.
							this.finished = true;
							break actionLoop;
						case 1:
							// For action-button pages, the event turns toward the player before
							// the text is shown. For example, player state 0 (facing the tile
							// below) makes the event call faceUp.
							if(this.context != null && this.context.data != null && this.triggerType == 2) {
								switch(((Actor)GameScreen.instance.player).state) {
									case 0:
										this.context.data.faceUp();
										break;
									case 3:
										this.context.data.faceDown();
										break;
									case 6:
										this.context.data.faceRight();
										break;
									case 9:
										this.context.data.faceLeft();
								}
							}

							((TextBlock)action).showText();
							break;
						case 2:
							// The list stops only when sound is enabled and resolve returns true.
							// Otherwise the action just passes.
							if(!GameData.soundEnabled || !((BattleResult)action).resolve(this)) {
								break;
							}
							break actionLoop;
						case 3:
							((TradeAction)action).execute();
							break;
						case 4:
							((EventCommand)action).playMusic();
							break;
						case 5:
							((EventCommand)action).fadeOutMusic();
							break;
						case 6:
							((EventCommand)action).setSwitchValue();
							break;
						case 7:
							((EventCommand)action).applyVariableOp();
							break;
						case 8:
							((EventCommand)action).setSelfSwitch(this.context);
							break;
						case 9:
							((MoveRouteRunner)action).execute();
							// The facing is re-read after a move route, so the final restore keeps
							// the facing that the route left.
							if(this.context != null && this.context.data != null) {
								initialState = ((Actor)this.context.data).state;
							}
							break;
						case 10:
							EventCommand.openSaveMenu();
							break;
						case 11:
							((ValueUpdateEffect)action).apply();
							break;
						case 12:
							((EventCommand)action).playNamedSound();
							break;
						case 13:
							((AnimatedEffect)action).play();
							break;
						case 14:
							((EventCommand)action).setPicture();
							break;
						case 15:
							((EventCommand)action).changeItems();
							break;
						case 16:
							((EventCommand)action).changeGold();
							break;
						case 17:
							((EventCommand)action).createSprite();
							break;
						case 18:
							((EventCommand)action).animateFrames(this.context.data);
							break;
						case 19:
							((OptionMenu)action).show(this);
							break;
						case 20:
							((EventCommand)action).setInputEnabled();
							break;
						case 21:
							((EventCommand)action).vibrate2();
							break;
						case 22:
							((EventCommand)action).playIntro();
							break;
						case 23:
							((EventCommand)action).shakeScreen();
							break;
						case 24:
							((EventCommand)action).initWeather();
							break;
						case 25:
							((EventCommand)action).fadeBuffer();
							break;
						case 26:
							((EventCommand)action).fadeColor();
							break;
						case 27:
							((EventCommand)action).scrollImage();
							break;
						case 28:
							EventCommand.clearLayers();
							break;
						case 29:
							EventCommand.clearSprite();
							break;
						case 30:
							((EventCommand)action).applyTransform();
							break;
						case 31:
							EventCommand.clearPixels();
							break;
						case 32:
							EventCommand.resetBuffers();
							break;
						case 33:
							EventCommand.refreshSprites();
							break;
						case 34:
							((EventCommand)action).setPartyMember();
							break;
						case 35:
							((EventCommand)action).showEnding();
							break;
						// Ends the list without running any later actions.
						case 36:
							break actionLoop;
						case 37:
							((ConditionalBranch)action).evaluate(this);
							break;
						case 39:
							((EventCommand)action).setCanExit();
							break;
						case 40:
							((EventCommand)action).showCenteredText();
							// The flag outlives this call, so later dispatches from any Trigger
							// also skip their actions.
							aborted = true;
							break actionLoop;
						case 41:
							((EventCommand)action).setPaused();
							break;
						case 42:
							EventCommand.fadeOut();
							break;
						case 44:
							((EventCommand)action).sleepFor();
							break;
						case 45:
							((EventCommand)action).runCommonEvent();
							break;
						case 46:
							((EventCommand)action).openUrl();
					}
				}
			}

			// turn the event back to the facing it had before the actions ran
			if(this.context != null && this.context.data != null && initialState != -1) {
				// Example: initialState 6 (facing the tile to the left) calls faceLeft. Kinds not
				// listed in the switch, such as 38 or 43, do nothing in the loop above.
				switch(initialState) {
					case 0:
						this.context.data.faceDown();
						break;
					case 3:
						this.context.data.faceUp();
						break;
					case 6:
						this.context.data.faceLeft();
						break;
					case 9:
						this.context.data.faceRight();
				}
			}

		}
	}

	/**
	 * Returns whether every non-negative condition holds. The switches, the self-switch and the
	 * party value are each checked only while the result is still true. A page that passes becomes
	 * the active page. The triggered argument gates the player checks, and a non-finished page
	 * with an image is updated each call.
	 */
	public final boolean tryActivate(boolean triggered) {
		boolean active = true;
		if(this.flagIndex >= 0) {
			active = GameScreen.instance.config.switchFlags[this.flagIndex];
		}

		if(active && this.conditionIndex >= 0) {
			active &= this.context.hasSelfSwitch(this.conditionIndex);
		}

		if(active && this.requiredFlag >= 0) {
			active &= GameScreen.instance.config.switchFlags[this.requiredFlag];
		}

		if(active && this.counterIndex >= 0) {
			// For example, with counterMin 5 the page is active only if partyIds[counterIndex] is
			// 5 or more.
			active &= GameScreen.instance.config.partyIds[this.counterIndex] >= this.counterMin;
		}

		if(active) {
			// applyState runs before activePage is updated, so it runs only on a page change.
			if(this.context.activePage != this.pageIndex) {
				this.applyState();
			}

			this.context.activePage = this.pageIndex;
			if(triggered) {
				switch(this.triggerType) {
					case 1:
						// Type 1 fires only when the player has finished moving (moveProgress 0)
						// and stands on the event's own tile.
						if(GameScreen.instance.player.moveProgress != 0 || ((Actor)GameScreen.instance.player).tileX != ((Actor)this.context.data).tileX || ((Actor)GameScreen.instance.player).tileY != ((Actor)this.context.data).tileY) {
							break;
						}

						GameScreen.instance.player.setIdleFrame();
						this.dispatch(this.actions);
						break;
					case 2:
						if(!GameScreen.instance.player.actionPressed) {
							break;
						}

						GameScreen.instance.player.setIdleFrame();
						// only runs when the player faces this event
						switch(((Actor)GameScreen.instance.player).state) {
							case 0:
								// Player state 0 checks the tile at tileY + 1. States 3, 6 and 9
								// check tileY - 1, tileX - 1 and tileX + 1 in the same way, so the
								// event must be directly next to the player in the direction
								// faced.
								if(((Actor)GameScreen.instance.player).tileY + 1 != ((Actor)this.context.data).tileY || ((Actor)GameScreen.instance.player).tileX != ((Actor)this.context.data).tileX) {
									break;
								}
								this.dispatch(this.actions);
								break;
							case 3:
								if(((Actor)GameScreen.instance.player).tileY - 1 != ((Actor)this.context.data).tileY || ((Actor)GameScreen.instance.player).tileX != ((Actor)this.context.data).tileX) {
									break;
								}
								this.dispatch(this.actions);
								break;
							case 6:
								if(((Actor)GameScreen.instance.player).tileX - 1 != ((Actor)this.context.data).tileX || ((Actor)GameScreen.instance.player).tileY != ((Actor)this.context.data).tileY) {
									break;
								}
								this.dispatch(this.actions);
								break;
							case 9:
								if(((Actor)GameScreen.instance.player).tileX + 1 != ((Actor)this.context.data).tileX || ((Actor)GameScreen.instance.player).tileY != ((Actor)this.context.data).tileY) {
									break;
								}
								this.dispatch(this.actions);
								break;
							default:
								break;
						}

						break;
					case 3:
						// Type 3 dispatches on every triggered call, with no position or button
						// check.
						GameScreen.instance.player.setIdleFrame();
						this.dispatch(this.actions);
						break;
					case 4:
						// Like type 1, but it also needs player.actionPressed and ignores moveProgress.
						if(!GameScreen.instance.player.actionPressed || ((Actor)GameScreen.instance.player).tileX != ((Actor)this.context.data).tileX || ((Actor)GameScreen.instance.player).tileY != ((Actor)this.context.data).tileY) {
							break;
						}

						GameScreen.instance.player.setIdleFrame();
						this.dispatch(this.actions);
				}
			}

			// update is skipped for a null image name and after a transfer.
			if(this.context.data.imageName != null && !this.finished) {
				this.context.data.update();
			}
		}

		return active;
	}
}
