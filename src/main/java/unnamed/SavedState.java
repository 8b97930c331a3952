package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Action of kind 0 that moves the player to a position on a level. Fields are read in this order:
 * int level, byte x, byte y, byte direction, boolean, boolean. A read failure is only printed, and
 * the remaining fields stay zero or false.
 */
public final class SavedState  extends Action{
	public int levelId;
	public byte posX;
	public byte posY;
	public byte direction;
	public boolean resetAudio;
	public boolean showTransition;
	
	public SavedState(DataInputStream input) {
		super.kind = 0;
		try {
			this.levelId = input.readInt();
			this.posX = input.readByte();
			this.posY = input.readByte();
			this.direction = input.readByte();
			this.resetAudio = input.readBoolean();
			this.showTransition = input.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void apply() {
		int mapId = this.levelId;
		byte tileX = this.posX;
		byte tileY = this.posY;
		byte dir = this.direction;
		boolean startMusic = this.resetAudio;
		boolean fade = this.showTransition;

		// The screen is blanked and flushed before the level load.
		if (fade) {
			Action.beginTransition(5);
			Screen.fillScreen(GameCore.instance.graphics, 0);
			GameCore.instance.flushGraphics();
		}

		if (startMusic) {
			Level.fadeOutMusic(false, 0);
		}

		GameCore.instance.clearResources();
		// loadStream stays open while the level is built and the player placed. It is closed and
		// cleared afterwards.
		GameCore.instance.loadStream = GameCore.instance.openTextStream(mapId);
		GameCore.instance.level = new Level(mapId);
		GameCore.instance.player.stage = GameCore.instance.level;
		GameCore.instance.player.layer = GameCore.instance.level.flags;
		GameCore.instance.player.stage.addSprite(GameCore.instance.player);
		GameCore.instance.player.resetForLevel();
		GameCore.instance.level.extraData = GameCore.instance.config.getLevelData(mapId);
		GameCore.instance.player.placeAtTile(tileX, tileY);

		// A negative direction or a value above 3 keeps the current facing.
		if (dir >= 0) {
			switch (dir) {
				case 0: GameCore.instance.player.faceUp(); break;
				case 1: GameCore.instance.player.faceDown(); break;
				case 2: GameCore.instance.player.faceLeft(); break;
				case 3: GameCore.instance.player.faceRight(); break;
			}
		}

		try { GameCore.instance.loadStream.close(); } catch (IOException e) { e.printStackTrace(); }
		GameCore.instance.loadStream = null;
		GameCore.instance.centerCamera();

		if (startMusic)
			GameCore.instance.level.playBgm();

		// Both loader caches are emptied and a collection is requested once the new level is in
		// place.
		RPGMIDlet.instance.dataLoader.resourceCache.clear();
		RPGMIDlet.instance.dataLoader.dataCache.clear();
		System.gc();
		GameCore.instance.deactivateSprites();

		if (fade)
			Action.endTransition(5);

		GameCore.instance.pendingRedraw = true;
	}
}
