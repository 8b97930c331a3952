/*
 * Reads the binary party resources under /text/Party/ into Vectors for the battle code.
 * readPartyInfo parses one file into a formation array and two strings. readPartyEvents parses the
 * companion file whose name adds an "e": it applies its leading flags straight to BattleScene
 * static calls, then builds a list of ActionGroup objects, each holding BattleScene tasks. Both
 * methods read the stream strictly in file order, so every field read here must match the file
 * byte for byte. Both return null instead of a partial result when any read fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class DataLoader
{
	/**
	 * The class has no fields, so every instance behaves the same.
	 */
	public static DataLoader create()
	{
		return new DataLoader();
	}

	/**
	 * Returns a three-element Vector: the formation int array, then two UTF strings in file order.
	 * For party 3 the resource read is /text/Party/3.
	 */
	public final Vector readPartyInfo(int party)
	{
		Vector result = new Vector();
		DataInputStream ds = null;
		try
		{
			// load party data from binary resource
			ds = new DataInputStream(
					MIDletBridge.getResourceAsStream(this.getClass(), "/text/Party/" + party));

			// count, then three ints per entry
			int formationSlots = ds.readByte();
			// Slot 0 holds the count and entry i fills slots 3i+1 to 3i+3, so two entries give a
			// seven-element array laid out count, a, b, c, a, b, c. A negative count byte makes
			// the allocation throw, and the method returns null.
			int[] formationData = new int[formationSlots * 3 + 1];
			formationData[0] = formationSlots;
			for (int i = 0; i < formationSlots; i++)
			{
				formationData[i * 3 + 1] = ds.readInt();
				formationData[i * 3 + 2] = ds.readInt();
				formationData[i * 3 + 3] = ds.readInt();
			}
			result.addElement(formationData);

			result.addElement(ds.readUTF());

			result.addElement(ds.readUTF());

			ds.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, such as a stream that ends early, discards what was read and yields
			// null, so callers must test the result for null.
			result = null;
			try
			{
				ds.close();
			}
			catch (Exception closeError)
			{
			}
		}
		return result;
	}

	/**
	 * Returns a Vector of ActionGroup objects in file order; for party 3 the file is
	 * /text/Party/3e. The header flags reach BattleScene as a side effect before any group is
	 * built, so they stay applied even if parsing later fails and null is returned.
	 */
	public final Vector readPartyEvents(int party)
	{
		Vector result = new Vector();
		DataInputStream ds = null;
		try
		{
			// load party event data from binary resource
			ds = new DataInputStream(
					MIDletBridge.getResourceAsStream(this.getClass(), "/text/Party/" + party + "e"));

			if (ds.readBoolean())
			{
				BattleScene.blockEscape();
			}

			// per-index flags, read only for entries with a positive value
			int enemyVisibilityCount = ds.readInt();
			for (int i = 0; i < enemyVisibilityCount; i++)
			{
				// The loop index, not the value read, names the sprite. An entry of zero or less
				// has no booleans after it, so it takes only four bytes.
				if (ds.readInt() > 0)
				{
					if (ds.readBoolean())
					{
						BattleScene.hideSprite(i);
					}
					if (ds.readBoolean())
					{
						BattleScene.keepEnemyAlive(i);
					}
				}
			}

			// load action groups
			int groupCount = ds.readInt();
			for (int g = 0; g < groupCount; g++)
			{
				// Java evaluates arguments left to right, so the five ints reach the constructor
				// in the order they appear in the file.
				ActionGroup group = new ActionGroup(ds.readInt(), ds.readInt(), ds.readInt(), ds.readInt(), ds.readInt());

				// load scenes within this action group
				int sceneCount = ds.readInt();
				for (int s = 0; s < sceneCount; s++)
				{
					byte actionType = ds.readByte();
					BattleScene scene = new BattleScene(actionType);

					// Each case must read exactly the fields its action type was written with.
					// Types with no case, such as 14, read nothing more, so the next byte is taken
					// as the following scene's type.
					switch (actionType)
					{
					case 1:
						scene.text = ds.readUTF();
						break;
					case 2:
						scene.musicMuted = ds.readBoolean();
						// The music name is in the stream only when music is not muted.
						if (!scene.musicMuted)
						{
							scene.musicName = ds.readUTF();
						}
						scene.fadeOutFirst = ds.readBoolean();
						scene.fadeIn = ds.readBoolean();
						break;
					case 3:
						scene.layerImage = ds.readUTF();
						break;
					case 4:
						scene.increase = ds.readBoolean();
						scene.statMode = ds.readByte();
						scene.step = ds.readInt();
						scene.actorId = ds.readInt();
						break;
					case 5:
						scene.increase = ds.readBoolean();
						scene.stateId = ds.readInt();
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.actorId = ds.readInt();
						}
						break;
					case 6:
						scene.increase = ds.readBoolean();
						scene.step = ds.readInt();
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.actorId = ds.readInt();
						}
						scene.allowZero = ds.readBoolean();
						break;
					case 7:
						scene.increase = ds.readBoolean();
						scene.step = ds.readInt();
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.actorId = ds.readInt();
						}
						break;
					case 8:
						scene.selectedIndex = ds.readInt();
						scene.spriteType = ds.readInt();
						break;
					case 9:
						// hero id, equipment slot 0..4, equipment id (equipItem)
						scene.actorId = ds.readInt();
						scene.equipSlot = ds.readInt();
						scene.equipId = ds.readInt();
						break;
					case 10:
						scene.increase = ds.readBoolean();
						scene.step = ds.readInt();
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.selectedIndex = ds.readInt();
						}
						break;
					case 11:
						scene.increase = ds.readBoolean();
						scene.step = ds.readInt();
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.selectedIndex = ds.readInt();
						}
						break;
					case 12:
						scene.increase = ds.readBoolean();
						if (ds.readBoolean())
						{
							scene.entryName = ds.readUTF();
							scene.actorId = ds.readInt();
						}
						break;
					case 13:
						scene.increase = ds.readBoolean();
						scene.statMode = ds.readByte();
						scene.step = ds.readInt();
						scene.selectedIndex = ds.readInt();
						break;
					case 15:
						scene.selectedIndex = ds.readInt();
						break;
					case 16:
						scene.increase = ds.readBoolean();
						scene.stateId = ds.readInt();
						scene.selectedIndex = ds.readInt();
						break;
					case 17:
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.actorId = ds.readInt();
						}
						break;
					case 18:
						scene.applyToAll = ds.readBoolean();
						if (!scene.applyToAll)
						{
							scene.selectedIndex = ds.readInt();
						}
						break;
					case 19:
						scene.actorId = ds.readInt();
						scene.replacementId = ds.readInt();
						break;
					case 20:
						scene.spriteX = ds.readInt();
						scene.spriteY = ds.readInt();
						scene.frameCount = ds.readInt();
						// The offsets are added at load time, so the stored position already
						// includes ScreenLayout's offset.
						scene.posX = ds.readInt() + ScreenLayout.offsetX;
						scene.posY = ds.readInt() + ScreenLayout.offsetY;
						// This local byte, not the frameCount field read above, sizes the sequence
						// array. A negative value throws, and the whole load returns null.
						byte frameCount = ds.readByte();
						scene.frameSequence = new int[frameCount];
						for (int fi = 0; fi < frameCount; fi++)
						{
							scene.frameSequence[fi] = ds.readInt();
						}
						scene.frameDelay = ds.readLong();
						scene.spriteImage = ds.readUTF();
						scene.repeat = ds.readBoolean();
						break;
					case 21:
						scene.shakeDelay = ds.readLong();
						scene.shakeSteps = ds.readInt();
						scene.moveStep = ds.readInt();
						break;
					case 22:
						// Target mode 1 reads an index and never reads the second flag; mode 0
						// reads an actor id; mode -1 reads neither.
						if (ds.readBoolean())
						{
							scene.targetMode = 1;
							scene.selectedIndex = ds.readInt();
						}
						else if (ds.readBoolean())
						{
							scene.targetMode = 0;
							scene.actorId = ds.readInt();
						}
						else
						{
							scene.targetMode = -1;
						}
						scene.newState = ds.readByte();
						// Only state 1 carries an extra skill id in the stream.
						switch (scene.newState)
						{
						case 1:
							scene.skillId = ds.readInt();
							break;
						default:
							break;
						}
						scene.targetIndex = ds.readInt();
						scene.directRun = ds.readBoolean();
						break;
					default:
						break;
					}
					group.addTask(scene);
				}
				result.addElement(group);
			}
			ds.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Groups already built are dropped along with the rest.
			result = null;
			try
			{
				ds.close();
			}
			catch (Exception closeError)
			{
			}
		}
		return result;
	}

}
