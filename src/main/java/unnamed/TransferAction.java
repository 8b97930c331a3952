/*
 * A map-transfer event. The constructor reads a fixed record from a stream: an int map id, three
 * bytes for tile x, tile y and facing, and two flags for music and fade. apply fades out if asked,
 * unloads the current map, builds a new Level on GameScreen.instance, attaches the player and
 * places it on the target tile. It then re-centres the camera, restarts music if asked, clears the
 * data caches, fades back in and requests a redraw. The steps in apply run in a fixed order, with
 * the level created before the player is attached to it.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class TransferAction  extends ViewBase{
	public int levelId;
	public byte posX;
	public byte posY;
	public byte direction;
	public boolean resetAudio;
	public boolean showTransition;
	
	public TransferAction(DataInputStream input) {
		super.kind = 0;
		try {
			// The record is 9 bytes. An IOException part-way through leaves the remaining fields
			// at their defaults.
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

		// The screen is faded and filled black before unloading, so the map is switched behind a
		// black screen.
		if (fade) {
			ViewBase.wipeOut(5);
			TitleCanvas.fillScreen(GameScreen.instance.graphics, 0);
			GameScreen.instance.flushGraphics();
		}

		if (startMusic) {
			Level.fadeOutMusic(false, 0);
		}

		// loadStream stays open on GameScreen.instance while the new level and player are set up,
		// and is then closed and set to null.
		GameScreen.instance.clearResources();
		GameScreen.instance.loadStream = GameScreen.instance.openTextStream(mapId);
		GameScreen.instance.level = new Level(mapId);
		GameScreen.instance.player.stage = GameScreen.instance.level;
		GameScreen.instance.player.layer = GameScreen.instance.level.flags;
		GameScreen.instance.player.stage.addSprite(GameScreen.instance.player);
		GameScreen.instance.player.resetSpawnDelay();
		GameScreen.instance.level.selfSwitches = GameScreen.instance.config.getDataBlock(mapId);
		GameScreen.instance.player.placeAtTile(tileX, tileY);

		// A negative direction keeps the current facing, and values above 3 also change nothing.
		if (dir >= 0) {
			switch (dir) {
				case 0: GameScreen.instance.player.faceUp(); break;
				case 1: GameScreen.instance.player.faceDown(); break;
				case 2: GameScreen.instance.player.faceLeft(); break;
				case 3: GameScreen.instance.player.faceRight(); break;
			}
		}

		try { GameScreen.instance.loadStream.close(); } catch (IOException e) { e.printStackTrace(); }
		GameScreen.instance.loadStream = null;
		GameScreen.instance.centerCamera();

		// Music is restarted only after the new level exists.
		if (startMusic)
			GameScreen.instance.level.playBgm();

		RPGMIDlet.instance.dataLoader.itemCache.clear();
		RPGMIDlet.instance.dataLoader.equipmentCache.clear();
		System.gc();
		GameScreen.instance.deactivateSprites();

		if (fade)
			ViewBase.wipeIn(5);

		// The redraw request is the last step.
		GameScreen.instance.pendingRedraw = true;
	}
}
