/*
 * Loads one map stage from the shared GameScreen load stream and draws it, and also owns the
 * game's background-music and sound-effect players. The constructor reads, in stream order, a
 * header (image names, three animated-tile tables, map size, spawn points, music file), then one
 * byte per cell into tileMap and the cells of three 16-pixel TiledLayers, then opcode-tagged
 * object records that build GameEvents, Triggers and actions through cursor fields and numbered
 * list slots. loadCommonEvent parses the same record format from a separate resource into one
 * standalone Trigger. At runtime paint steps the tile animations, y-sorts three sprite lists and
 * draws them between the three layers. The static audio methods share bgmPlayer, effectPlayer and
 * bgmName: playSound pauses the music, plays an effect, then resumes the music through playMusic.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Instances are built by the constructor, which consumes GameScreen.instance.loadStream and closes
 * it; the static fields hold audio state shared by every level.
 */
public final class Level {
    /**
     * Null means no music player exists: playMusic creates one when null and otherwise just
     * restarts it, and fadeOutMusic closes it and sets it back to null.
     */
    public static Player bgmPlayer;
    /**
     * Last file name given to playMusic, which playSound passes back to playMusic to resume;
     * fadeOutMusic sets it to "", and playMusic creates no player for an empty name.
     */
    public static String bgmName = "";
    /**
     * Filled on first use by playSound or playMusic and then reused as the class for resource
     * lookups.
     */
    public static Class gameScreenClass;
    /**
     * The current sound effect; stopSound stops, closes and nulls it before each new effect and
     * after it is played.
     */
    public static Player effectPlayer;
    /**
     * Filled on first use by loadCommonEvent and then reused as the class for resource lookups.
     */
    public static Class levelClass;
    /**
     * Map size in pixels, set by loadLayers as tile count times 16; a 20-tile-wide map gives 320.
     */
    public int pixelWidth;
    public int pixelHeight;
    public byte[] selfSwitches;
    public TiledLayer bgLayer;
    /**
     * One byte per map cell, indexed [row][column], read by loadLayers from the stream just before
     * the three layers' cell data.
     */
    public byte[][] tileMap;
    public Image bgImage;
    /**
     * Cursor for loadObjects: record 100 replaces it, and records 101, 102 and 104 use whichever
     * event it holds at that moment.
     */
    public GameEvent currentEvent;
    /**
     * Cursor for loadObjects: record 102 replaces it, 104 adds it to the current event and 106
     * adds the current action to it.
     */
    public Trigger currentScreen;
    /**
     * Cursor for loadObjects: records 2, 3, 9, 11, 19, 37 and 105 replace it, and records 106 and
     * 116 to 121 add whatever it holds to a list.
     */
    public ViewBase currentAction;
    public TiledLayer midLayer;
    public Image midImage;
    public byte[][] flagMap;
    public TiledLayer fgLayer;
    public Image fgImage;
    /**
     * Started afresh by record 103 and filled by record 107 with MoveSteps; records 9 and 102 hand
     * over the list it holds at that moment.
     */
    public Vector scriptList;
    /**
     * Every GameEvent that a 101 record finished, in stream order.
     */
    public Vector events = new Vector();
    /**
     * paint draws this list above bgLayer, midSprites above midLayer and topSprites above fgLayer;
     * addSprite picks the list from actor.layer 1, 2 or 3.
     */
    public Vector lowSprites = new Vector();
    public Vector midSprites = new Vector();
    public Vector topSprites = new Vector();
    /**
     * Ten numbered slots per array, indexed by an int from the stream: records 113 to 115 create
     * the list in a slot, 119 to 121 append the current action, and records 2 and 37 hand the
     * slot's lists to the action they build.
     */
    public Vector[] triggerListsA;
    public Vector[] triggerListsB;
    public Vector[] triggerListsC;
    /**
     * Same slot scheme as the trigger lists: records 110 to 112 create, 116 to 118 append, and
     * record 19 hands all three lists of one slot to an OptionMenu.
     */
    public Vector[] eventListsA;
    public Vector[] eventListsB;
    public Vector[] eventListsC;
    /**
     * Null until a 108 record creates it; records 122 and 123 append item and equipment data, and
     * record 3 passes it to a TradeAction.
     */
    public Vector globalEvents;
    public int stageIndex;
    /**
     * Entries 0, 1 and 2 name the image files under /images/ used for the background, middle and
     * foreground layers.
     */
    public String[] imageNames;
    /**
     * One row per animated tile of bgLayer (B for midLayer, C for fgLayer); row i becomes animated
     * tile index -(i+1) in that layer.
     */
    public byte[][] animTilesA;
    public byte[][] animTilesB;
    public byte[][] animTilesC;
    /**
     * Raw byte from the header, kept as read.
     */
    public byte flags;
    public int width;
    public int height;
    /**
     * Parallel arrays: entry i of spawnX, spawnY and spawnType describes the same spawn point.
     */
    public int[] spawnX;
    public int[] spawnY;
    public int[] spawnType;
    /**
     * Both read from the header after the spawn points.
     */
    public int encounterSteps;
    public int encounterSpread;
    /**
     * Music file name under /sound/ that playBgm plays in a loop.
     */
    public String bgmFile;

    /**
     * The stream must be positioned at the start of this stage's data; header, layers and objects
     * are read from it in that order and it is closed at the end.
     */
    public Level(int stageIndex) {
        new Vector();
        byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] pngEnd = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        this.triggerListsA = new Vector[10];
        this.triggerListsB = new Vector[10];
        this.triggerListsC = new Vector[10];
        this.eventListsA = new Vector[10];
        this.eventListsB = new Vector[10];
        this.eventListsC = new Vector[10];
        this.globalEvents = null;
        // Shared with GameScreen; every read below advances this single stream, so the three
        // loading steps cannot be reordered.
        DataInputStream loadStream = GameScreen.instance.loadStream;

        try {
            this.stageIndex = stageIndex;
            // A leading string is read and discarded to keep the stream aligned.
            loadStream.readUTF();
            this.imageNames = new String[loadStream.readInt()];

            int index;
            for(index = 0; index < this.imageNames.length; ++index) {
                this.imageNames[index] = loadStream.readUTF();
            }

            // Row count comes from one signed byte, each row has 7 slots; the stream supplies
            // slots 0 to 4 (four frame tiles and a delay), and slots 5 and 6, the tick counter and
            // current frame, start at 0.
            int[] dimensions = new int[]{loadStream.readByte(), 7};
            this.animTilesA = (byte[][])Array.newInstance(Byte.TYPE, dimensions);

            int counter;
            for(index = 0; index < this.animTilesA.length; ++index) {
                for(counter = 0; counter < 5; ++counter) {
                    this.animTilesA[index][counter] = loadStream.readByte();
                }
            }

            dimensions = new int[]{loadStream.readByte(), 7};
            this.animTilesB = (byte[][])Array.newInstance(Byte.TYPE, dimensions);

            for(index = 0; index < this.animTilesB.length; ++index) {
                for(counter = 0; counter < 5; ++counter) {
                    this.animTilesB[index][counter] = loadStream.readByte();
                }
            }

            dimensions = new int[]{loadStream.readByte(), 7};
            this.animTilesC = (byte[][])Array.newInstance(Byte.TYPE, dimensions);

            for(index = 0; index < this.animTilesC.length; ++index) {
                for(counter = 0; counter < 5; ++counter) {
                    this.animTilesC[index][counter] = loadStream.readByte();
                }
            }

            // The header fields from here on are fixed-size: a flags byte, width and height in
            // tiles, one int that is skipped, then the spawn count.
            this.flags = loadStream.readByte();
            this.width = loadStream.readInt();
            this.height = loadStream.readInt();
            loadStream.readInt();
            counter = loadStream.readInt();
            // The spawn arrays stay null when the count is zero or less. encounterSteps and encounterSpread are
            // present in the stream only when there is at least one spawn point; otherwise they
            // remain 0.
            if (counter > 0) {
                this.spawnX = new int[counter];
                this.spawnY = new int[counter];
                this.spawnType = new int[counter];

                for(index = 0; index < counter; ++index) {
                    this.spawnX[index] = loadStream.readInt();
                    this.spawnY[index] = loadStream.readInt();
                    this.spawnType[index] = loadStream.readInt();
                }

                this.encounterSteps = loadStream.readInt();
                this.encounterSpread = loadStream.readInt();
            }

            // Music file name read last; playBgm plays it.
            this.bgmFile = loadStream.readUTF();
        } catch (Exception e) {
            // A header failure is printed only; construction continues, and loadLayers and
            // loadObjects then run with whatever fields were already set.
            e.printStackTrace();
        }

        // loadLayers needs width, height, imageNames and the animated-tile tables from the header,
        // and its cell data precedes the object records in the stream.
        this.loadLayers(loadStream);
        this.loadObjects(loadStream);

        // Closed here even when loading failed part-way, so the stream is not left open.
        try {
            loadStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up a class by name and turns a ClassNotFoundException into a NoClassDefFoundError
     * carrying the same message.
     */
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Builds a Trigger from the resource /text/ce plus the number, so 4 reads /text/ce4: a type
     * byte and short id, then records in the loadObjects format until the stream has nothing left.
     * List slots, scriptList, globalEvents and the action cursor are locals, so nothing touches a
     * Level; record 106 appends the current action to the returned trigger. Tags with no case here
     * are skipped with no payload read, slots are not cleared after use, and any exception returns
     * null.
     */
    public static Trigger loadCommonEvent(int stageNumber) {
        Vector[] triggerListsA = new Vector[10];
        Vector[] triggerListsB = new Vector[10];
        Vector[] triggerListsC = new Vector[10];
        Vector[] eventListsA = new Vector[10];
        Vector[] eventListsB = new Vector[10];
        Vector[] eventListsC = new Vector[10];
        // Null until a 108 record creates it; a TradeAction built before that receives null.
        Vector globalEvents = null;
        // Uses the cached class reference when present and stores it on first use.
        Class classRef = levelClass;
        if (levelClass == null) {
            classRef = Level.class;
            levelClass = classRef;
        }

        InputStream resource = MIDletBridge.getResourceAsStream(classRef, new StringBuffer().append("/text/ce").append(stageNumber).toString());
        DataInputStream stream = new DataInputStream(resource);
        Trigger trigger = null;

        try {
            // The first three bytes form the header: a type byte, then a two-byte id.
            byte triggerType = stream.readByte();
            short triggerId = stream.readShort();
            trigger = new Trigger(triggerType, triggerId);
            Vector scriptList = null;
            ViewBase action = null;

            // Opcode-tagged records until the stream is exhausted
            while(stream.available() > 0) {
                switch (stream.readByte()) {
                    case 2: {
                        // Record 2 reads a target id, wrapped in a one-element array, then an
                        // optional list index with three flags; each set flag attaches the trigger
                        // list from that slot and each clear flag passes null.
                        int targetId = stream.readInt();
                        if (stream.readBoolean()) {
                            int listIndex = stream.readInt();
                            Vector listA = null;
                            if (stream.readBoolean()) {
                                listA = triggerListsA[listIndex];
                            }

                            Vector listB = null;
                            if (stream.readBoolean()) {
                                listB = triggerListsB[listIndex];
                            }

                            Vector listC = null;
                            if (stream.readBoolean()) {
                                listC = triggerListsC[listIndex];
                            }

                            // The same list object may be handed to several actions, because this
                            // method never clears a slot.
                            action = new BattleResult(new int[]{targetId}, listA, listB, listC);
                        } else {
                            action = new BattleResult(new int[]{targetId}, (Vector)null, (Vector)null, (Vector)null);
                        }
                        break;
                    }
                    case 3: {
                        String text1 = stream.readUTF();
                        String text2 = stream.readUTF();
                        String text3 = stream.readUTF();
                        String text4 = stream.readUTF();
                        String text5 = stream.readUTF();
                        String text6 = stream.readUTF();
                        int value1 = stream.readInt();
                        int value2 = stream.readInt();
                        // Six strings and two ints make the fixed record layout; globalEvents is
                        // passed as it stands, possibly null.
                        action = new TradeAction(globalEvents, text1, text2, text3, text4, text5, text6, value1, value2);
                        break;
                    }
                    case 9:
                        // MoveRouteRunner reads its own payload from the stream and receives the
                        // scriptList as it stands, possibly null if no 103 record came first.
                        action = new MoveRouteRunner(scriptList, stream);
                        break;
                    case 19: {
                        int listIndex = stream.readInt();
                        int menuId = stream.readInt();
                        String[] optionTexts = new String[3];
                        int[] optionValues = new int[3];

                        for(int option = 0; option < 3; ++option) {
                            optionTexts[option] = stream.readUTF();
                            optionValues[option] = stream.readInt();
                        }

                        int value1 = stream.readInt();
                        int value2 = stream.readInt();
                        // Record 19 reads a slot index, a menu id, three text and value pairs,
                        // then two ints; the three event lists of the slot go to the OptionMenu.
                        action = new OptionMenu(menuId, eventListsA[listIndex], eventListsB[listIndex], eventListsC[listIndex], optionTexts, optionValues, value1, value2);
                        break;
                    }
                    case 37: {
                        // Record 37 reads a slot index and a condition type: types 0 to 4 read two
                        // ints, 5 and 7 one int, 6 two strings; any other type reads nothing and
                        // leaves the action cursor unchanged.
                        int listIndex = stream.readInt();
                        byte conditionType = stream.readByte();
                        switch (conditionType) {
                            case 0: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand1, operand2, conditionType);
                                break;
                            }
                            case 1: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand1, operand2, conditionType);
                                break;
                            }
                            case 2: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand1, operand2, conditionType);
                                break;
                            }
                            case 3: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand1, operand2, conditionType);
                                break;
                            }
                            case 4: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand1, operand2, conditionType);
                                break;
                            }
                            case 5: {
                                int operand = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand, conditionType);
                                break;
                            }
                            case 6: {
                                String text1 = stream.readUTF();
                                String text2 = stream.readUTF();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], text1, text2, conditionType);
                                break;
                            }
                            case 7: {
                                int operand = stream.readInt();
                                action = new ConditionalBranch(triggerListsA[listIndex], triggerListsB[listIndex], operand, conditionType);
                                break;
                            }
                        }
                        break;
                    }
                    case 103:
                        // Replaces the local script list, so later 107 records fill the new list
                        // and earlier runners keep the old one.
                        scriptList = new Vector();
                        break;
                    case 105: {
                        byte commandType = stream.readByte();
                        switch (commandType) {
                            case 0:
                                action = new TransferAction(stream);
                                break;
                            case 1:
                                action = new TextBlock(stream);
                                break;
                            case 13:
                                action = new AnimatedEffect(stream);
                                break;
                            default:
                                action = new EventCommand(stream, commandType);
                        }
                        break;
                    }
                    case 106:
                        // Appends the most recently built action; a 106 record before any action
                        // appends null.
                        trigger.actions.addElement(action);
                        break;
                    case 107:
                        // Needs an earlier 103 record in this resource, since scriptList starts
                        // null here.
                        scriptList.addElement(new MoveStep(stream));
                        break;
                    case 108:
                        globalEvents = new Vector();
                        break;
                    case 110:
                        // Records 110 to 115 create an empty list in the numbered slot, replacing
                        // any list already there; 116 to 121 append to the slot and need it
                        // created first.
                        eventListsA[stream.readInt()] = new Vector();
                        break;
                    case 111:
                        eventListsB[stream.readInt()] = new Vector();
                        break;
                    case 112:
                        eventListsC[stream.readInt()] = new Vector();
                        break;
                    case 113:
                        triggerListsA[stream.readInt()] = new Vector();
                        break;
                    case 114:
                        triggerListsB[stream.readInt()] = new Vector();
                        break;
                    case 115:
                        triggerListsC[stream.readInt()] = new Vector();
                        break;
                    case 116:
                        eventListsA[stream.readInt()].addElement(action);
                        break;
                    case 117:
                        eventListsB[stream.readInt()].addElement(action);
                        break;
                    case 118:
                        eventListsC[stream.readInt()].addElement(action);
                        break;
                    case 119:
                        triggerListsA[stream.readInt()].addElement(action);
                        break;
                    case 120:
                        triggerListsB[stream.readInt()].addElement(action);
                        break;
                    case 121:
                        triggerListsC[stream.readInt()].addElement(action);
                        break;
                    case 122:
                        // Records 122 and 123 look up item or equipment data by id through
                        // RPGMIDlet's data loader and need a 108 record first.
                        globalEvents.addElement(RPGMIDlet.instance.dataLoader.getItemData(stream.readInt()));
                        break;
                    case 123:
                        globalEvents.addElement(RPGMIDlet.instance.dataLoader.getEquipmentData(stream.readInt()));
                }
            }

            stream.close();
        } catch (Exception e) {
            // Any failure, including an exhausted or malformed stream, discards the partly built
            // trigger, so callers receive null.
            e.printStackTrace();
            trigger = null;
            try {
                stream.close();
            } catch (Exception closeError) {
            }
        }

        return trigger;
    }

    /**
     * Reads rows times columns shorts in row-major order into the layer's cells; a 20 by 15 map
     * reads 300 shorts, 600 bytes.
     */
    private static void fillLayer(int columns, int rows, DataInputStream stream, TiledLayer layer) {
        for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
                try {
                    layer.setCell(column, row, stream.readShort());
                } catch (Exception e) {
                    // The first failed read or cell write ends the whole fill, leaving the
                    // remaining cells as they were.
                    return;
                }
            }
        }

    }

    /**
     * Loads the three layer images, builds 16-pixel TiledLayers of width by height cells,
     * registers animated tiles, then reads the tileMap bytes and the three cell blocks, in that
     * order.
     */
    private void loadLayers(DataInputStream stream) {
        try {
            this.bgImage = GameScreen.instance.getImage(new StringBuffer().append("/images/").append(this.imageNames[0]).toString());
            this.midImage = GameScreen.instance.getImage(new StringBuffer().append("/images/").append(this.imageNames[1]).toString());
            this.fgImage = GameScreen.instance.getImage(new StringBuffer().append("/images/").append(this.imageNames[2]).toString());
            // All three layers share the map's width and height in cells and a 16 by 16 pixel tile
            // size.
            this.bgLayer = new TiledLayer(this.width, this.height, this.bgImage, 16, 16);
            this.midLayer = new TiledLayer(this.width, this.height, this.midImage, 16, 16);
            this.fgLayer = new TiledLayer(this.width, this.height, this.fgImage, 16, 16);
            this.pixelWidth = this.width * 16;
            this.pixelHeight = this.height * 16;
            // Both maps are indexed [row][column], so the first dimension is height.
            int[] flagDimensions = new int[]{this.height, this.width};
            this.flagMap = (byte[][])Array.newInstance(Byte.TYPE, flagDimensions);
            int[] tileDimensions = new int[]{this.height, this.width};
            this.tileMap = (byte[][])Array.newInstance(Byte.TYPE, tileDimensions);

            int index;
            // createAnimatedTile hands out indices -1, -2 and so on in creation order, which
            // matches the -(index + 1) used by updateAnimations; slot 0 of each row gives the
            // initial tile.
            for(index = 0; index < this.animTilesA.length; ++index) {
                this.bgLayer.createAnimatedTile(this.animTilesA[index][0]);
            }

            for(index = 0; index < this.animTilesB.length; ++index) {
                this.midLayer.createAnimatedTile(this.animTilesB[index][0]);
            }

            for(index = 0; index < this.animTilesC.length; ++index) {
                this.fgLayer.createAnimatedTile(this.animTilesC[index][0]);
            }

            // One byte per cell, row by row: height times width bytes in total.
            for(index = 0; index < this.height; ++index) {
                for(int column = 0; column < this.width; ++column) {
                    this.tileMap[index][column] = stream.readByte();
                }
            }

            // The three blocks follow each other in the stream, so background, middle and
            // foreground must be read in this order.
            fillLayer(this.width, this.height, stream, this.bgLayer);
            fillLayer(this.width, this.height, stream, this.midLayer);
            fillLayer(this.width, this.height, stream, this.fgLayer);
        } catch (Exception e) {
            // Any failure prints a message and leaves later fields unset; the object records are
            // still read afterwards from wherever the stream stopped.
            e.printStackTrace();
            System.out.println("地圖的圖有問題");
        }

    }

    /**
     * Pauses the music and stops any previous effect, plays /sound/ plus the file name once sound
     * is enabled, calls TitleCanvas.pause(3000), stops the effect, then calls playMusic with
     * bgmName. The music is resumed in every case, including an empty name, disabled sound or a
     * failed effect.
     */
    public static void playSound(String fileName, int loopCount) {
        pauseMusic();
        // Only one effect player exists at a time; the previous one is closed before a new one is
        // created.
        stopSound();
        if (!fileName.equals("")) {
            System.out.println(new StringBuffer().append("音效播放").append(fileName).toString());
            // The extension is everything after the first dot: "hit.wav" gives "wav" and
            // "audio/x-wav", while "a.b.wav" gives "b.wav", which matches neither type and leaves
            // the content type null.
            String extension = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
            String contentType = null;
            if (extension.toLowerCase().equals("mid")) {
                contentType = "audio/midi";
            } else if (extension.toLowerCase().equals("wav")) {
                contentType = "audio/x-wav";
            }

            // Each failure type prints its own message and playback continues with the music
            // resume below.
            try {
                if (OptionsMenu.soundEnabled) {
                    Class classRef = gameScreenClass;
                    if (gameScreenClass == null) {
                        classRef = GameScreen.class;
                        gameScreenClass = classRef;
                    }

                    InputStream resource = MIDletBridge.getResourceAsStream(classRef, new StringBuffer().append("/sound/").append(fileName).toString());
                    effectPlayer = Manager.createPlayer(resource, contentType);
                    effectPlayer.realize();
                    effectPlayer.setLoopCount(loopCount);
                    effectPlayer.prefetch();
                    // The volume is set from OptionsMenu.getVolume() right after start, once per
                    // effect.
                    effectPlayer.start();
                    ((VolumeControl)effectPlayer.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
                    TitleCanvas.pause(3000);
                    // Closes the effect before playSound calls playMusic, so effect and music are
                    // not played together by this method.
                    stopSound();
                }
            } catch (IOException e) {
                System.out.println("取得音效檔案資源有誤");
            } catch (MediaException e) {
                System.out.println("音效播放有問題");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("音效方法有問題");
            }
        }

        // Resume the background music after the effect
        playMusic("/sound/", bgmName, -1);
    }

    /**
     * With no player, creates one from path plus file name, with a content type chosen by
     * extension (mid, wav or mp3), and starts it with the given loop count, where -1 loops
     * indefinitely. With a player already present, both names are ignored and the existing player
     * is restarted.
     */
    public static void playMusic(String path, String fileName, int loopCount) {
        // An empty file name with no player does nothing, which is how fadeOutMusic's cleared
        // bgmName keeps playSound from bringing music back.
        if (bgmPlayer == null) {
            if (!fileName.equals("")) {
                String contentType = null;
                String extension = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
                if (extension.toLowerCase().equals("mid")) {
                    contentType = "audio/midi";
                } else if (extension.toLowerCase().equals("wav")) {
                    contentType = "audio/x-wav";
                } else if (extension.toLowerCase().equals("mp3")) {
                    contentType = "audio/mpeg";
                }

                // Recorded before the sound-enabled check, so a later playSound resumes this name
                // even if no player could be created now.
                bgmName = fileName;

                try {
                    if (OptionsMenu.soundEnabled) {
                        Class classRef = gameScreenClass;
                        if (gameScreenClass == null) {
                            classRef = GameScreen.class;
                            gameScreenClass = classRef;
                        }

                        InputStream resource = MIDletBridge.getResourceAsStream(classRef, new StringBuffer().append(path).append(fileName).toString());
                        bgmPlayer = Manager.createPlayer(resource, contentType);
                        bgmPlayer.realize();
                        bgmPlayer.setLoopCount(loopCount);
                        bgmPlayer.prefetch();
                        bgmPlayer.start();
                        ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
                    }
                } catch (IOException e) {
                    System.out.println("取得音樂檔案資源有誤");
                } catch (MediaException e) {
                    System.out.println("音樂播放有問題");
                } catch (Exception e) {
                    System.out.println("音樂方法有問題");
                }
            }
        } else {
            // Restarting a stopped player resumes where pauseMusic stopped it, so playSound
            // continues the same track rather than restarting the file.
            try {
                if (OptionsMenu.soundEnabled) {
                    bgmPlayer.start();
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    // Bubble sort by y so lower sprites are drawn later
    private static void sortByY(Vector sprites) {
        // The pass loop ends early once a pass makes no swap; equal y values are never swapped, so
        // actors at the same y keep their order.
        boolean swapped = true;

        // After pass p the last p + 1 elements are in place, so the inner loop shortens by one
        // each pass; four actors need at most three passes.
        for(int pass = 0; pass < sprites.size() - 1 && swapped; ++pass) {
            swapped = false;

            for(int index = 0; index < sprites.size() - pass - 1; ++index) {
                Actor current = (Actor)sprites.elementAt(index);
                Actor next = (Actor)sprites.elementAt(index + 1);
                // Only a strictly smaller y moves forward, so an actor with y 10 ends before one
                // with y 40 and is painted first.
                if (next.getY() < current.getY()) {
                    sprites.setElementAt(current, index + 1);
                    sprites.setElementAt(next, index);
                    swapped = true;
                }
            }
        }

    }

    /**
     * Clears bgmName, optionally lowers the volume in steps one second apart, then stops, closes
     * and drops the player. With fade true, steps must be above zero; level 100 and 3 steps give a
     * decrement of 33 and levels 67, 34 and 1 over about three seconds.
     */
    public static void fadeOutMusic(boolean fade, int steps) {
        // Cleared first so a later playSound resumes no music after the fade.
        bgmName = "";
        if (bgmPlayer != null) {
            try {
                if (fade) {
                    VolumeControl control = (VolumeControl)bgmPlayer.getControl("VolumeControl");
                    int level = control.getLevel();
                    // Integer division, so the volume does not reach exactly zero unless the level
                    // divides evenly by steps.
                    int decrement = level / steps;

                    for(int step = 0; step < steps; ++step) {
                        level -= decrement;
                        control.setLevel(level);

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                    }
                }

                // Stop and close release the player; the next playMusic must build a new one.
                bgmPlayer.stop();
                bgmPlayer.close();
            } catch (MediaException e) {
                e.printStackTrace();
            }

            // Nulled even when stop or close threw, so playMusic never reuses a player in an
            // unknown state.
            bgmPlayer = null;
        }

    }

    /**
     * Stops the music but keeps the player, so a later playMusic call resumes it from the same
     * point.
     */
    public static void pauseMusic() {
        if (bgmPlayer != null) {
            try {
                // Player.stop keeps the current media time, unlike fadeOutMusic, which also closes
                // the player.
                bgmPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

    }

    // Opcode-tagged records until the stream is exhausted
    private void loadObjects(DataInputStream stream) {
        // One try spans the whole loop: the first exception ends object loading and keeps every
        // event, trigger and action built so far.
        try {
            while(stream.available() > 0) {
                switch (stream.readByte()) {
                    case 2: {
                        int targetId = stream.readInt();
                        // Same layout as in loadCommonEvent; after the BattleResult is built,
                        // slots A and B of the index are cleared so the index can be reused for
                        // later records, while slot C keeps its list.
                        if (stream.readBoolean()) {
                            int listIndex = stream.readInt();
                            Vector listA = null;
                            if (stream.readBoolean()) {
                                listA = this.triggerListsA[listIndex];
                            }

                            Vector listB = null;
                            if (stream.readBoolean()) {
                                listB = this.triggerListsB[listIndex];
                            }

                            Vector listC = null;
                            if (stream.readBoolean()) {
                                listC = this.triggerListsC[listIndex];
                            }

                            this.currentAction = new BattleResult(new int[]{targetId}, listA, listB, listC);
                            // Clearing drops only this level's slot reference; the BattleResult
                            // keeps the lists it was given.
                            this.triggerListsA[listIndex] = null;
                            this.triggerListsB[listIndex] = null;
                        } else {
                            this.currentAction = new BattleResult(new int[]{targetId}, (Vector)null, (Vector)null, (Vector)null);
                        }
                        break;
                    }
                    case 3: {
                        String text1 = stream.readUTF();
                        String text2 = stream.readUTF();
                        String text3 = stream.readUTF();
                        String text4 = stream.readUTF();
                        String text5 = stream.readUTF();
                        String text6 = stream.readUTF();
                        int value1 = stream.readInt();
                        int value2 = stream.readInt();
                        // The TradeAction receives the globalEvents reference as it stands now,
                        // which is null if no 108 record has appeared yet.
                        this.currentAction = new TradeAction(this.globalEvents, text1, text2, text3, text4, text5, text6, value1, value2);
                        break;
                    }
                    case 9:
                        // The MoveRouteRunner receives the scriptList as it stands now, which is null
                        // if no 103 record has appeared yet.
                        this.currentAction = new MoveRouteRunner(this.scriptList, stream);
                        break;
                    // Record 11 appears only in this method: two ints build a ValueUpdateEffect.
                    case 11: {
                        int value1 = stream.readInt();
                        int value2 = stream.readInt();
                        this.currentAction = new ValueUpdateEffect(value1, value2);
                        break;
                    }
                    case 19: {
                        int listIndex = stream.readInt();
                        int menuId = stream.readInt();
                        String[] optionTexts = new String[3];
                        int[] optionValues = new int[3];

                        for(int option = 0; option < 3; ++option) {
                            optionTexts[option] = stream.readUTF();
                            optionValues[option] = stream.readInt();
                        }

                        int value1 = stream.readInt();
                        int value2 = stream.readInt();
                        this.currentAction = new OptionMenu(menuId, this.eventListsA[listIndex], this.eventListsB[listIndex], this.eventListsC[listIndex], optionTexts, optionValues, value1, value2);
                        // All three event-list slots of this index are emptied so a later record
                        // 19 with the same index needs fresh 110 to 112 records.
                        this.eventListsA[listIndex] = null;
                        this.eventListsB[listIndex] = null;
                        this.eventListsC[listIndex] = null;
                        break;
                    }
                    case 37: {
                        int listIndex = stream.readInt();
                        byte conditionType = stream.readByte();
                        ConditionalBranch branch;
                        switch (conditionType) {
                            case 0: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand1, operand2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 1: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand1, operand2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 2: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand1, operand2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 3: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand1, operand2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 4: {
                                int operand1 = stream.readInt();
                                int operand2 = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand1, operand2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 5: {
                                int operand = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 6: {
                                String text1 = stream.readUTF();
                                String text2 = stream.readUTF();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], text1, text2, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                            case 7: {
                                int operand = stream.readInt();
                                branch = new ConditionalBranch(this.triggerListsA[listIndex], this.triggerListsB[listIndex], operand, conditionType);
                                this.currentAction = branch;
                                break;
                            }
                        }

                        // Slots A and B are cleared for every condition type, including one that
                        // built no branch.
                        this.triggerListsA[listIndex] = null;
                        this.triggerListsB[listIndex] = null;
                        break;
                    }
                    case 100:
                        // Starts a new event that is added to events only when a 101 record
                        // follows.
                        this.currentEvent = new GameEvent(this);
                        break;
                    case 101:
                        this.events.addElement(this.currentEvent);
                        break;
                    case 102: {
                        Trigger screen = null;
                        // Subtype 0 builds a trigger with no script, 1 passes the current
                        // scriptList; any other subtype leaves currentScreen as it was.
                        switch (stream.readByte()) {
                            case 0:
                                screen = new Trigger(this.currentEvent, (Vector)null);
                                break;
                            case 1:
                                screen = new Trigger(this.currentEvent, this.scriptList);
                        }

                        // Only a new trigger replaces the cursor, so a later 104 or 106 record
                        // with an unknown subtype still uses the previous trigger.
                        if (screen != null) {
                            this.currentScreen = screen;
                        }
                        break;
                    }
                    case 103:
                        this.scriptList = new Vector();
                        break;
                    case 104:
                        // Adds the current trigger to the current event; 100 and 102 records must
                        // precede it.
                        this.currentEvent.triggers.addElement(this.currentScreen);
                        break;
                    case 105: {
                        byte commandType = stream.readByte();
                        switch (commandType) {
                            case 0:
                                this.currentAction = new TransferAction(stream);
                                break;
                            case 1:
                                this.currentAction = new TextBlock(stream);
                                break;
                            case 13:
                                this.currentAction = new AnimatedEffect(stream);
                                break;
                            default:
                                this.currentAction = new EventCommand(stream, commandType);
                        }
                        break;
                    }
                    case 106:
                        // Adds the current action to the current trigger's action list; a 102
                        // record must have come first.
                        this.currentScreen.actions.addElement(this.currentAction);
                        break;
                    case 107:
                        // Each step is read from the stream by MoveStep itself, so the record
                        // length depends on that class.
                        this.scriptList.addElement(new MoveStep(stream));
                        break;
                    case 108:
                        this.globalEvents = new Vector();
                        break;
                    case 110:
                        this.eventListsA[stream.readInt()] = new Vector();
                        break;
                    case 111:
                        this.eventListsB[stream.readInt()] = new Vector();
                        break;
                    case 112:
                        this.eventListsC[stream.readInt()] = new Vector();
                        break;
                    case 113:
                        this.triggerListsA[stream.readInt()] = new Vector();
                        break;
                    case 114:
                        this.triggerListsB[stream.readInt()] = new Vector();
                        break;
                    case 115:
                        this.triggerListsC[stream.readInt()] = new Vector();
                        break;
                    case 116:
                        this.eventListsA[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 117:
                        this.eventListsB[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 118:
                        this.eventListsC[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 119:
                        this.triggerListsA[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 120:
                        this.triggerListsB[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 121:
                        this.triggerListsC[stream.readInt()].addElement(this.currentAction);
                        break;
                    case 122:
                        // Records 122 and 123 need a 108 record earlier in the stream, since
                        // globalEvents starts null.
                        this.globalEvents.addElement(RPGMIDlet.instance.dataLoader.getItemData(stream.readInt()));
                        break;
                    case 123:
                        this.globalEvents.addElement(RPGMIDlet.instance.dataLoader.getEquipmentData(stream.readInt()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and closes the effect player if one exists and drops the reference.
     */
    private static void stopSound() {
        if (effectPlayer != null) {
            try {
                effectPlayer.stop();
                effectPlayer.close();
            } catch (MediaException e) {
                e.printStackTrace();
            }

            // Nulled even when stop or close threw, so the next playSound always builds a fresh
            // player.
            effectPlayer = null;
        }

    }

    // Entry layout: [0..3] frame tiles, [4] delay, [5] tick counter, [6] current frame
    private void updateAnimations() {
        // Each call advances every tile's tick counter; a tile with delay 2 shows its next frame
        // on every third call, and delay 0 on every call.
        int index;
        for(index = 0; index < this.animTilesA.length; ++index) {
            // When the counter has reached the delay, it resets to 0 and the layer's animated tile
            // is set to the frame tile that slot 6 points at.
            if (this.animTilesA[index][5] >= this.animTilesA[index][4]) {
                this.animTilesA[index][5] = 0;
                // Slot 6 indexes the row itself, so the shown tile is one of slots 0 to 3; index
                // -(index + 1) matches the order in which loadLayers created the animated tiles.
                this.bgLayer.setAnimatedTile(-(index + 1), this.animTilesA[index][this.animTilesA[index][6]]);
                byte[] entry = this.animTilesA[index];
                entry[6] = (byte)(entry[6] + 1);
                // Frames cycle 0, 1, 2, 3, then back to 0.
                if (this.animTilesA[index][6] > 3) {
                    this.animTilesA[index][6] = 0;
                }
            } else {
                byte[] entry = this.animTilesA[index];
                entry[5] = (byte)(entry[5] + 1);
            }
        }

        for(index = 0; index < this.animTilesB.length; ++index) {
            if (this.animTilesB[index][5] >= this.animTilesB[index][4]) {
                this.animTilesB[index][5] = 0;
                this.midLayer.setAnimatedTile(-(index + 1), this.animTilesB[index][this.animTilesB[index][6]]);
                byte[] entry = this.animTilesB[index];
                entry[6] = (byte)(entry[6] + 1);
                if (this.animTilesB[index][6] > 3) {
                    this.animTilesB[index][6] = 0;
                }
            } else {
                byte[] entry = this.animTilesB[index];
                entry[5] = (byte)(entry[5] + 1);
            }
        }

        for(index = 0; index < this.animTilesC.length; ++index) {
            if (this.animTilesC[index][5] >= this.animTilesC[index][4]) {
                this.animTilesC[index][5] = 0;
                this.fgLayer.setAnimatedTile(-(index + 1), this.animTilesC[index][this.animTilesC[index][6]]);
                byte[] entry = this.animTilesC[index];
                entry[6] = (byte)(entry[6] + 1);
                if (this.animTilesC[index][6] > 3) {
                    this.animTilesC[index][6] = 0;
                }
            } else {
                byte[] entry = this.animTilesC[index];
                entry[5] = (byte)(entry[5] + 1);
            }
        }

    }

    /**
     * Plays this stage's music in a loop only when no music player exists; with a player already
     * present, playMusic restarts that player instead.
     */
    public final void playBgm() {
        playMusic("/sound/", this.bgmFile, -1);
    }

    /**
     * Adds the actor to the list for its layer (1 low, 2 middle, 3 top); other layer values are
     * ignored and duplicates are not checked.
     */
    public final void addSprite(Actor actor) {
        Vector sprites = null;
        switch (actor.layer) {
            case 1:
                sprites = this.lowSprites;
                break;
            case 2:
                sprites = this.midSprites;
                break;
            case 3:
                sprites = this.topSprites;
        }

        // Actors with a layer outside 1 to 3 are never drawn by paint.
        if (sprites != null) {
            sprites.addElement(actor);
        }

    }

    /**
     * Draws the map shifted by the given offsets. Each call also steps the tile animations, so
     * animation speed follows the paint rate.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Animation runs before any layer is painted, so all three layers show the same step in
        // this frame.
        this.updateAnimations();
        // Sorting each frame keeps actors that moved since the last frame in y order.
        sortByY(this.lowSprites);
        sortByY(this.midSprites);
        sortByY(this.topSprites);
        // The offsets are applied to the layer position, so a negative offset scrolls the map left
        // or up.
        this.bgLayer.setPosition(offsetX, offsetY);
        this.bgLayer.paint(g);

        int index;
        Actor sprite;
        int x;
        int y;
        for(index = 0; index < this.lowSprites.size(); ++index) {
            sprite = (Actor)this.lowSprites.elementAt(index);
            x = sprite.getX();
            y = sprite.getY();
            // The actor is moved to screen space only while it is painted: offset -32 and x 100
            // draw it at 68.
            sprite.setPosition(offsetX + x, offsetY + y);
            sprite.paint(g);
            // Restored right after painting, so actor coordinates stay in map space for the rest
            // of the game.
            sprite.setPosition(x, y);
        }

        // The middle layer is painted after the low sprites, so it covers them where its tiles are
        // not empty.
        this.midLayer.setPosition(offsetX, offsetY);
        this.midLayer.paint(g);

        for(index = 0; index < this.midSprites.size(); ++index) {
            sprite = (Actor)this.midSprites.elementAt(index);
            x = sprite.getX();
            y = sprite.getY();
            sprite.setPosition(offsetX + x, offsetY + y);
            sprite.paint(g);
            sprite.setPosition(x, y);
        }

        this.fgLayer.setPosition(offsetX, offsetY);
        this.fgLayer.paint(g);

        for(index = 0; index < this.topSprites.size(); ++index) {
            sprite = (Actor)this.topSprites.elementAt(index);
            x = sprite.getX();
            y = sprite.getY();
            sprite.setPosition(offsetX + x, offsetY + y);
            sprite.paint(g);
            sprite.setPosition(x, y);
        }

    }
}
