/*
 * Reads one effect command from a stream and plays it as a sprite animation drawn over the map.
 * The constructor reads an effect index, a slot, two flags and a rest frame, gets the effect's
 * EffectInfo from GameData.getEffect, and cuts its image into frames. play places the sprite
 * relative to the player or to the event in the matching slot. It then redraws the screen once per
 * frame, waiting that frame's delay. When either flag is set, it hands the sprite, its offset and
 * the delays to GameScreen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedEffect extends ViewBase {
   public int slotId;
   public boolean pinned;
   public boolean flashing;
   public int startFrame;
   public EffectInfo effectInfo;
   public Sprite sprite;

   public AnimatedEffect(DataInputStream stream) {
      super.kind = 13;

      try {
         // The reads follow the stream's field order: effect index, slot, two booleans, then the
         // start frame.
         int effectIndex = stream.readInt();
         this.slotId = stream.readInt();
         this.pinned = stream.readBoolean();
         this.flashing = stream.readBoolean();
         this.startFrame = stream.readInt();
         // effectIndex must be one of the ids getEffect knows, 1 to 9; any other id gives null,
         // and the name lookup below then throws.
         this.effectInfo = GameData.getEffect(effectIndex);
         // sharedBuffer is static and reused, so it is emptied first; for id 1 the path becomes
         // /images/effect09001.png.
         ViewBase.sharedBuffer.delete(0, ViewBase.sharedBuffer.length());
         ViewBase.sharedBuffer.append("/images/");
         Image img = GameScreen.instance.getImage(ViewBase.sharedBuffer.append(this.effectInfo.name).toString());
         // Frames sit side by side in one strip. With frameCount 10, a 480-pixel-wide image gives
         // frames 48 pixels wide at full image height.
         this.sprite = new Sprite(img, img.getWidth() / this.effectInfo.frameCount, img.getHeight());
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void play() {
      int slot = this.slotId;
      int frame = this.startFrame;
      int[] delays = this.effectInfo.frameDelays;
      boolean pin = this.pinned;
      boolean flash = this.flashing;
      int offsetX = 0;
      int offsetY = 0;

      // Anchor on the player for slot -1, otherwise on the event with the matching slot.
      for(int j = 0; j < GameScreen.instance.level.events.size(); ++j) {
         GameEvent event = (GameEvent)GameScreen.instance.level.events.elementAt(j);
         // This test sits inside the loop, so the player is used only when the level has at least
         // one event; with no events, or no matching slot, both offsets stay 0.
         if (slot == -1) {
            int width = GameScreen.instance.player.getWidth();
            int height = GameScreen.instance.player.getHeight();
            // Example: a 32 by 48 actor at (100, 200) with tile shifts 0 and 2 gives offsetX 8 +
            // 100 = 108 and offsetY 200 + 32 - 32 = 200.
            offsetX = (width - 16) / 2 + GameScreen.instance.player.getX() - this.effectInfo.tileShiftX * 16;
            offsetY = GameScreen.instance.player.getY() + (height - 16) - this.effectInfo.tileShiftY * 16;
            break;
         }

         if (event.slot == slot) {
            int width = event.data.getWidth();
            int height = event.data.getHeight();
            offsetX = (width - 16) / 2 + event.data.getX() - this.effectInfo.tileShiftX * 16;
            offsetY = event.data.getY() + (height - 16) - this.effectInfo.tileShiftY * 16;
            break;
         }
      }

      this.sprite.setPosition(GameScreen.instance.cameraX + offsetX, GameScreen.instance.cameraY + offsetY);

      // delays must hold at least frameCount entries; Sprite.nextFrame wraps to the first frame
      // after the last.
      for(int k = 0; k < this.effectInfo.frameCount; ++k) {
         GameScreen.instance.draw();
         this.sprite.paint(GameScreen.instance.graphics);
         GameScreen.instance.flushGraphics();
         this.sprite.nextFrame();
         TitleCanvas.pause(delays[k]);
      }

      if (pin) {
         this.sprite.setFrame(frame);
         GameScreen.instance.originX = offsetX;
         GameScreen.instance.originY = offsetY;
         GameScreen.instance.animSprite = this.sprite;
      }

      if (flash) {
         this.sprite.setFrame(frame);
         GameScreen.instance.originX = offsetX;
         GameScreen.instance.originY = offsetY;
         GameScreen.instance.animating = flash;
         GameScreen.instance.animSprite = this.sprite;
         GameScreen.instance.frameDelays = delays;
      }

   }
}
