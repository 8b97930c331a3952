/*
 * Saves and restores the party's hero slots, a gold value, two lists of int pairs and per-map data
 * in MIDP record stores, spread over a main store, a backup store and an init store. saveGame
 * fills the main store in ascending record order: hero slots, the gold and pair lists, the
 * caller's byte array, switch flags, party ids, one record per map data block, and finally a
 * one-byte flag record. copyToBackup writes the same hero and list records plus a flag to the
 * backup store, and migrateToInit copies records 1-7 of a given store into the init store with its
 * own flag. The has* checks look at record counts and optionally at that flag, and saveAndVerify
 * uses them to rebuild whichever store is missing. When a display flag is set, progress is painted
 * as a growing orange bar over a centered save-bar image, flushed to the canvas after each step.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main store layout: 1-6 hero slots, 7 gold and pair lists, 8 caller data, 9 switch flags, 10
 * party ids, 11 onward map blocks, then the flag at 7 + GameData.baseRate + 1. Backup and init
 * stores hold 1-7 in the same format plus a flag at 8.
 */
public final class SaveManager {

    /**
     * Left null by the no-arg constructor, so with that constructor only the paths whose display
     * flag is false can run; every drawing step goes through canvas and graphics.
     */
    public GameCanvas canvas;
    public Graphics graphics;
    /**
     * Shared scratch state of writeProfiles: it is set per slot just before being written as the
     * slot's leading boolean, and afterwards holds the value for the last slot written.
     */
    private boolean hasEntry;
    public Image saveBarImage;
    /**
     * Built from a strip of three equal frames: left cap, middle, right cap.
     */
    public Sprite progressSprite;
    public Image saveBarOkImage;
    /**
     * Top-left corner of the save-bar image, computed once in loadImages and reused for the bar
     * and the OK image.
     */
    public int barX;
    public int barY;
    public String initStoreName;
    public String mainStoreName;
    public String backupStoreName;

    /**
     * Sets only the store names; canvas, graphics and the images stay null.
     */
    public SaveManager() {
        this.hasEntry = false;
        this.initStoreName = "initrms";
        this.mainStoreName = "myRPG";
        this.backupStoreName = "uprms";
    }

    /**
     * Loads the bar images right away, so TitleCanvas's dimensions must already be set when this
     * runs.
     */
    public SaveManager(final GameCanvas gameCanvas, final Graphics graphics) {
        this.hasEntry = false;
        this.initStoreName = "initrms";
        this.mainStoreName = "myRPG";
        this.backupStoreName = "uprms";
        this.graphics = graphics;
        this.canvas = gameCanvas;
        this.loadImages();
    }

    /**
     * Opens a store by name, creating it if absent; returns null when the name exceeds the
     * 32-character RMS limit or opening fails, and callers must tolerate that null.
     */
    private static RecordStore openStore(String n) {
        RecordStore rs = null;
        if (n.length() <= 32) {
            try {
                // Authmode 1 is RecordStore.AUTHMODE_ANY and writable is false, so a newly created
                // store can be read by other suites but not written by them.
                rs = RecordStore.openRecordStore(n, true, 1, false);
            } catch (RecordStoreFullException ex) {
                }
            catch (RecordStoreNotFoundException ex2) {
            }
            catch (RecordStoreException ex3) {
            }
        }
        return rs;
    }

    /**
     * An IOException is swallowed, so the centering below then dereferences whatever images were
     * loaded before the failure.
     */
    private void loadImages() {
        try {
            this.saveBarImage = Image.createImage("/images/system/info_savebar.png");
            this.saveBarOkImage = Image.createImage("/images/system/info_savebar_ok.png");
            final Image image = Image.createImage("/images/system/info_bar_orange.png");
            // Frame width is a third of the strip, so setFrame(0..2) selects left cap, middle and
            // right cap.
            this.progressSprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
        }
        catch (IOException ex) {}
        // Centers the bar: for example a 240-pixel-wide canvas and a 200-pixel-wide bar give barX
        // = (240 - 200) / 2 = 20.
        this.barX = (TitleCanvas.canvasWidth - saveBarImage.getWidth()) / 2;
        this.barY = (TitleCanvas.canvasHeight - saveBarImage.getHeight()) / 2;
    }

    /**
     * Repaints the whole bar from scratch as totalProgress one-pixel steps, so callers pass the
     * absolute width reached, not an increment. Zero or a negative value paints nothing but still
     * flushes.
     */
    private void drawProgress(final int totalProgress, final int barX, final int barY) {
        for (int i = 0; i < totalProgress; ++i) {
            // The first step is checked first, so a width of 1 paints only the left cap; a width
            // of 3 paints frames 0, 1, 2 at offsets 7, 8 and 9.
            if (i == 0) {
                this.progressSprite.setFrame(0);
            }
            else if (i == totalProgress - 1) {
                this.progressSprite.setFrame(2);
            }
            else {
                this.progressSprite.setFrame(1);
            }
            // The 7 and 15 offsets place the bar's fill inside the save-bar image relative to its
            // top-left corner.
            this.progressSprite.setPosition(barX + 7 + i, barY + 15);
            this.progressSprite.paint(this.graphics);
        }
        this.canvas.flushGraphics();
    }

    /**
     * Stores one byte per switch flag at record rIndex; the record length equals
     * switchFlags.length.
     */
    private void writeFlags(final int rIndex, final RecordStore recordStore, final GameData rms, final boolean b) {
        final byte[] data = new byte[rms.switchFlags.length];
        if (b) {
            this.drawProgress(200 / GameData.baseRate, this.barX, this.barY);
        }
        for (int i = 0; i < rms.switchFlags.length; ++i) {
            int n3;
            // Encoding is inverted: true is stored as 0 and false as 1.
            if (rms.switchFlags[i]) {
                n3 = 0;
            }
            else {
                n3 = 1;
            }
            data[i] = (byte)n3;
        }
        writeRecord(recordStore, data, rIndex);
    }
    
    /**
     * Writes one record per non-null map data block starting at recordId, opening its own main
     * store handle rather than using the caller's.
     */
    private void writeRecords(int recordId, final GameData rms, final boolean b) {
        RecordStore rs = openStore(mainStoreName);
        int n2 = 0;
        for (int i = 0; i < rms.mapIds.length; ++i) {
            // Reopen the store every ten blocks to release memory
            if (i % 10 == 0) {
                // At i = 0 this closes and reopens the store opened just above, so the loop always
                // starts on a fresh handle.
                closeStore(rs);
                System.gc();
                rs = openStore(mainStoreName);
            }
            final byte[] dataBlock = rms.getDataBlock(rms.mapIds[i]);
            if (b) {
                // Continues the bar after writePartyIds's 300 / baseRate: map i draws (i + 4) *
                // 100 / baseRate, so with baseRate 20 map 0 draws 20 pixels and each later map
                // adds 5.
                drawProgress((i + 4) * 100 / GameData.baseRate, this.barX, this.barY);
            }
            // Null blocks are skipped without advancing n2, so the written records stay contiguous
            // from recordId with no gaps for missing maps.
            if (dataBlock != null) {
                writeRecord(rs, dataBlock, recordId + n2);
                ++n2;
            }
        }
        closeStore(rs);
        System.gc();
    }
    
    // Records 1-6 hold one party slot each
    private void writeProfiles(final String s) {
        // A filled slot is a true boolean, 21 ints (id through attackSkillId, negatives clamped to
        // 0), the active flag as 1 or 0, the count 5, five equipment ids, then a tag count and
        // each tag as UTF. Any exception ends the loop, so later slots are not rewritten.
        try {
            final Vector heroes = RPGMIDlet.instance.partyManager.items;
            int i = 1;
            while (i < 7) {
                // Each slot opens and closes its own store handle, with a garbage collection after
                // each one.
                final RecordStore store = openStore(s);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                Hero hero;
                // Slots past the end of the party list are written as empty records.
                if (i - 1 < heroes.size()) {
                    hero = (Hero) heroes.elementAt(i - 1);
                }
                else {
                    hero = null;
                }
                if (hero != null) {
                    this.hasEntry = true;
                    final int id = hero.id;
                    int n;
                    // Each stat goes through the same clamp: -3 is stored as 0 and 12 as 12.
                    // restoreFromStore therefore never sees a negative value that was in memory at
                    // save time.
                    if (id < 0) {
                        n = 0;
                    }
                    else {
                        n = id;
                    }
                    final int statH = hero.rankIndex;
                    int n2;
                    if (statH < 0) {
                        n2 = 0;
                    }
                    else {
                        n2 = statH;
                    }
                    final int statC = hero.baseMaxHp;
                    int n3;
                    if (statC < 0) {
                        n3 = 0;
                    }
                    else {
                        n3 = statC;
                    }
                    final int statB = hero.points;
                    int n4;
                    if (statB < 0) {
                        n4 = 0;
                    }
                    else {
                        n4 = statB;
                    }
                    final int statE = hero.baseMaxMp;
                    int n5;
                    if (statE < 0) {
                        n5 = 0;
                    }
                    else {
                        n5 = statE;
                    }
                    final int statD = hero.mp;
                    int n6;
                    if (statD < 0) {
                        n6 = 0;
                    }
                    else {
                        n6 = statD;
                    }
                    final int statJ = hero.baseStrength;
                    int n7;
                    if (statJ < 0) {
                        n7 = 0;
                    }
                    else {
                        n7 = statJ;
                    }
                    final int statK = hero.baseConstitution;
                    int n8;
                    if (statK < 0) {
                        n8 = 0;
                    }
                    else {
                        n8 = statK;
                    }
                    final int statL = hero.baseAgility;
                    int n9;
                    if (statL < 0) {
                        n9 = 0;
                    }
                    else {
                        n9 = statL;
                    }
                    final int statM = hero.baseWisdom;
                    int n10;
                    if (statM < 0) {
                        n10 = 0;
                    }
                    else {
                        n10 = statM;
                    }
                    final int statN = hero.baseHit;
                    int n12;
                    if (statN < 0) {
                        n12 = 0;
                    }
                    else {
                        n12 = statN;
                    }
                    final int statO = hero.baseDodge;
                    int n13;
                    if (statO < 0) {
                        n13 = 0;
                    }
                    else {
                        n13 = statO;
                    }
                    final int statF = hero.baseSpellAttack;
                    int n14;
                    if (statF < 0) {
                        n14 = 0;
                    }
                    else {
                        n14 = statF;
                    }
                    final int statG = hero.maxLevel;
                    int n15;
                    if (statG < 0) {
                        n15 = 0;
                    }
                    else {
                        n15 = statG;
                    }
                    final int statV = hero.quests;
                    int n16;
                    if (statV < 0) {
                        n16 = 0;
                    }
                    else {
                        n16 = statV;
                    }
                    final int statP = hero.baseAttack;
                    int n17;
                    if (statP < 0) {
                        n17 = 0;
                    }
                    else {
                        n17 = statP;
                    }
                    final int statQ = hero.baseDefense;
                    int n18;
                    if (statQ < 0) {
                        n18 = 0;
                    }
                    else {
                        n18 = statQ;
                    }
                    final int statR = hero.baseResist;
                    int n19;
                    if (statR < 0) {
                        n19 = 0;
                    }
                    else {
                        n19 = statR;
                    }
                    final int statS = hero.baseCritical;
                    int n20;
                    if (statS < 0) {
                        n20 = 0;
                    }
                    else {
                        n20 = statS;
                    }
                    final int statT = hero.experience;
                    int n21;
                    if (statT < 0) {
                        n21 = 0;
                    }
                    else {
                        n21 = statT;
                    }
                    final int statI = hero.attackSkillId;
                    int n22;
                    if (statI < 0) {
                        n22 = 0;
                    }
                    else {
                        n22 = statI;
                    }
                    // verifyProfiles and restoreFromStore read fields in exactly this order, so a
                    // field added or moved here must be moved there too.
                    dataOutputStream.writeBoolean(this.hasEntry);
                    dataOutputStream.writeInt(n);
                    dataOutputStream.writeInt(n2);
                    dataOutputStream.writeInt(n3);
                    dataOutputStream.writeInt(n4);
                    dataOutputStream.writeInt(n5);
                    dataOutputStream.writeInt(n6);
                    dataOutputStream.writeInt(n7);
                    dataOutputStream.writeInt(n8);
                    dataOutputStream.writeInt(n9);
                    dataOutputStream.writeInt(n10);
                    dataOutputStream.writeInt(n12);
                    dataOutputStream.writeInt(n13);
                    dataOutputStream.writeInt(n14);
                    dataOutputStream.writeInt(n15);
                    dataOutputStream.writeInt(n16);
                    dataOutputStream.writeInt(n17);
                    dataOutputStream.writeInt(n18);
                    dataOutputStream.writeInt(n19);
                    dataOutputStream.writeInt(n20);
                    dataOutputStream.writeInt(n21);
                    dataOutputStream.writeInt(n22);
                    int n23;
                    if (hero.active) {
                        n23 = 1;
                    }
                    else {
                        n23 = 0;
                    }
                    dataOutputStream.writeInt(n23);
                    // The equipment count is always written as 5, so hero.equipIds must hold at
                    // least five entries or the loop throws and the save of this and later slots
                    // stops.
                    dataOutputStream.writeInt(5);
                    final int[] arr = hero.equipIds;
                    for (int n24 = 0; n24 < 5; ++n24) {
                        dataOutputStream.writeInt(arr[n24]);
                    }
                    // getTags() is called again per element, so the tag list must not change size
                    // during the save.
                    final int size = hero.getTags().size();
                    dataOutputStream.writeInt(size);
                    for (int n24 = 0; n24 < size; ++n24) {
                        dataOutputStream.writeUTF((String)hero.getTags().elementAt(n24));
                    }
                }
                else {
                    // An empty slot is a single false byte; a filled slot with no tags is 1 + 21*4
                    // + 4 + 4 + 5*4 + 4 = 117 bytes.
                    this.hasEntry = false;
                    dataOutputStream.writeBoolean(this.hasEntry);
                }
                dataOutputStream.flush();
                // Slots go out as records 1 to 6 in order, which writeRecord needs in order to
                // place each new record at its slot number on a fresh store.
                writeRecord(store, byteArrayOutputStream.toByteArray(), i);
                dataOutputStream.close();
                byteArrayOutputStream.close();
                closeStore(store);
                System.gc();
                ++i;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes a one-byte record holding b at index rIndex; readFlag reads it back.
     */
    private void writeFlag(final RecordStore recordStore, final int rIndex, final boolean b) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(b);
            writeRecord(recordStore, byteArrayOutputStream.toByteArray(), rIndex);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Replaces record n if it already exists; otherwise appends. An appended record receives the
     * store's next id, which equals n only when records 1 to n-1 already exist, so records must be
     * written in ascending order. All failures are silently ignored.
     */
    private static void writeRecord(final RecordStore recordStore, final byte[] data, final int n) {
        try {
            if (n > recordStore.getNumRecords()) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(n, data, 0, data.length);
            }
        }
        catch (RecordStoreNotOpenException ex) {
        }
        catch (RecordStoreFullException ex2) {
        }
        catch (RecordStoreException ex3) {}
        catch (Exception ex4) {}
    }
    
    /**
     * Draws the empty save bar first so the progress steps paint over it, then fills records 8 to
     * 10 through one handle before writeRecords takes over from 11.
     */
    private void writeGameData(final GameData rms, final byte[] data, final boolean b) {
        final RecordStore openStore = openStore(mainStoreName);
        if (b) {
            this.graphics.drawImage(this.saveBarImage, this.barX, this.barY, 0);
            this.canvas.flushGraphics();
        }
        try {
            if (openStore != null) {
                if (b) {
                    this.drawProgress(100 / GameData.baseRate, this.barX, this.barY);
                }
                // Records 8, 9 and 10 are written in this order because writeRecord can only
                // append at the next id; on a fresh store records 1-7 from writeProfiles and
                // writeProgress must already exist.
                writeRecord(openStore, data, 8);
                this.writeFlags(9, openStore, rms, b);
                this.writePartyIds(10, openStore, rms, b);
                // The handle is closed before writeRecords opens its own, so only one handle to
                // the main store is open at a time.
                closeStore(openStore);
                System.gc();
                this.writeRecords(11, rms, b);
            }
            // Pauses for half a second even when the store could not be opened and nothing was
            // written.
            Thread.sleep(500);
        }
        catch (InterruptedException ex) {}
    }
    /**
     * Linear scan of this suite's store names; listRecordStores returns null when the suite owns
     * no stores, which gives false.
     */
    private static boolean storeExists(final String s) {
        boolean b = false;
        final String[] listRecordStores = RecordStore.listRecordStores();
        if (listRecordStores != null) {
            int n = 0;
            while (true) {
                final int n2 = n;
                final int length = listRecordStores.length;
                if (n2 >= length) {
                    break;
                }
                final String s2 = listRecordStores[n];
                if (s2.equals(s)) {
                    b = true;
                    break;
                }
                ++n;
            }
        }
        return b;
    }
    
    /**
     * Returns false for a missing record, a closed or null-backed store, or a read failure as well
     * as for a stored false. Callers that test !readFlag therefore also accept a missing or
     * unreadable flag.
     */
    private static boolean readFlag(final RecordStore recordStore, final int n) {
        boolean boolean1 = false;
        try {
            final byte[] record = recordStore.getRecord(n);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            boolean1 = dataInputStream.readBoolean();
        }
        catch (RecordStoreNotOpenException ex) {
        }
        catch (InvalidRecordIDException ex2) {
        }
        catch (RecordStoreException ex3) {}
        catch (IOException ex4) {}
        return boolean1;
    }
    
    /**
     * Packs each party id as four big-endian bytes, the same layout DataOutputStream.writeInt
     * uses, so the record is 4 * partyIds.length bytes.
     */
    private void writePartyIds(final int rIndex, final RecordStore recordStore, final GameData rms, final boolean b) {
        final byte[] data = new byte[rms.partyIds.length * 4];
        if (b) {
            this.drawProgress(300 / GameData.baseRate, this.barX, this.barY);
        }
        for (int i = 0; i < rms.partyIds.length; ++i) {
            // For example id 258 (0x102) is stored as 0, 0, 1, 2.
            data[i * 4 + 0] = (byte)(rms.partyIds[i] >> 24 & 0xFF);
            data[i * 4 + 1] = (byte)(rms.partyIds[i] >> 16 & 0xFF);
            data[i * 4 + 2] = (byte)(rms.partyIds[i] >> 8 & 0xFF);
            data[i * 4 + 3] = (byte)(rms.partyIds[i] >> 0 & 0xFF);
        }
        writeRecord(recordStore, data, rIndex);
    }
    
    /**
     * Record 7 format: gold (clamped to 0), item count, item pairs, equipment count,
     * equipment pairs. Each Vector element must be an int[] of at least 2 entries.
     */
    private void writeProgress(final String s) {
        // The catch swallows every exception, so closeStore below always runs even if the record
        // was not written.
        final RecordStore store = openStore(s);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            final int gold = RPGMIDlet.instance.dataLoader.gold;
            int n;
            if (gold < 0) {
                n = 0;
            }
            else {
                n = gold;
            }
            dataOutputStream.writeInt(n);
            // Each list is its size followed by two ints per element: gold 50 with two pairs in
            // the first list and none in the second makes 4 + 4 + 16 + 4 = 28 bytes.
            final int size = RPGMIDlet.instance.dataLoader.slotsOne.size();
            dataOutputStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                // Only the first two entries of each array are saved; restoreFromStore rebuilds
                // two-element arrays.
                final int[] arr = (int[])(Object)RPGMIDlet.instance.dataLoader.slotsOne.elementAt(i);
                dataOutputStream.writeInt(arr[0]);
                dataOutputStream.writeInt(arr[1]);
            }
            final int size2 = RPGMIDlet.instance.dataLoader.slotsTwo.size();
            dataOutputStream.writeInt(size2);
            for (int j = 0; j < size2; ++j) {
                final int[] arr2 = (int[])(Object)RPGMIDlet.instance.dataLoader.slotsTwo.elementAt(j);
                dataOutputStream.writeInt(arr2[0]);
                dataOutputStream.writeInt(arr2[1]);
            }
            // Record 7 follows slots 1-6 written by writeProfiles, keeping the ascending order
            // writeRecord relies on.
            writeRecord(store, byteArrayOutputStream.toByteArray(), 7);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {}
        closeStore(store);
    }
    
    /**
     * Accepts null and ignores close failures, so it can be called on the result of any open
     * method here.
     */
    public static void closeStore(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ex) {
            }
            catch (RecordStoreException ex2) {}
        }
    }
    
    /**
     * Re-reads main-store slots 1 to 6 and compares them field by field with the in-memory heroes
     * found by the stored id. Returns true only when all six records match; any mismatch or
     * exception, including a missing main store, yields false.
     */
    private boolean verifyProfiles() {
        boolean b = false;
        DataInputStream dataInputStream = null;
        final RecordStore mainStore = this.openMainStore();
        int i = 1;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            while (i < 7) {
                final byte[] record = mainStore.getRecord(i);
                byteArrayInputStream = new ByteArrayInputStream(record);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Empty slots have nothing to compare and are accepted as they stand.
                if (dataInputStream.readBoolean()) {
                    final Hero elementAt = RPGMIDlet.instance.partyManager.findById(dataInputStream.readInt());
                    // Comparisons follow the write order in writeProfiles. The id has already been
                    // consumed by findById.
                    if (elementAt.rankIndex != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseMaxHp != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.points != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseMaxMp != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.mp != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseStrength != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseConstitution != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseAgility != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseWisdom != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseHit != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseDodge != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseSpellAttack != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.maxLevel != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.quests != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseAttack != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseDefense != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseResist != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.baseCritical != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.experience != dataInputStream.readInt()) {
                        return b;
                    }
                    if (elementAt.attackSkillId != dataInputStream.readInt()) {
                        return b;
                    }
                    // The saved active value must be exactly 1 for an active hero and exactly 0
                    // otherwise.
                    final int int1 = dataInputStream.readInt();
                    if (elementAt.active) {
                        if (int1 != 1) {
                            return b;
                        }
                    }
                    else if (int1 != 0) {
                        return b;
                    }
                    // Uses the count stored in the record (5 as written), so equipIds must have at
                    // least that many entries.
                    int j = dataInputStream.readInt();
                    final int[] arr = elementAt.equipIds;
                    for (int n = 0; n < j; ++n) {
                        if (arr[n] != dataInputStream.readInt()) {
                            return b;
                        }
                    }
                    j = dataInputStream.readInt();
                    final Vector tags = elementAt.getTags();
                    // Compares only as many tags as were stored, index by index; fewer tags in
                    // memory than in the record throws and yields false.
                    for (int k = 0; k < j; ++k) {
                        if (!((String)tags.elementAt(k)).equals(dataInputStream.readUTF())) {
                            return b;
                        }
                    }
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                ++i;
            }
            // Reached only after all six slots matched without an early return.
            b = true;
        }
        catch (Exception ex) {}
        finally {
            // Also runs for the early returns on a mismatch.
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
                closeStore(mainStore);
            }
            catch (IOException ex2) {}
        }
        return b;
    }
    
    /**
     * With false passed, each check only tests that its store exists with enough records; the flag
     * values are not consulted.
     */
    private boolean isSaveValid() {
        return this.hasBackupSave(false) && this.hasMainSave(false) && this.hasSave(false);
    }
    
    /**
     * Opens the backup store without creating it; null if it is not listed or cannot be opened.
     */
    private RecordStore openBackupStore() {
        RecordStore openRecordStore = null;
        try {
            if (storeExists(this.backupStoreName)) {
                openRecordStore = RecordStore.openRecordStore(this.backupStoreName, false);
            }
        }
        catch (RecordStoreFullException ex) {
        }
        catch (RecordStoreNotFoundException ex2) {
        }
        catch (RecordStoreException ex3) {}
        return openRecordStore;
    }
    
    /**
     * Opens the init store without creating it; null if it is not listed or cannot be opened.
     */
    public final RecordStore openInitStore() {
        RecordStore rs = null;
        try {
            if (storeExists(this.initStoreName)) {
                rs = RecordStore.openRecordStore(this.initStoreName, false);
            }
        }
        catch (RecordStoreFullException ex) {
        }
        catch (RecordStoreNotFoundException ex2) {
        }
        catch (RecordStoreException ex3) {}
        return rs;
    }
    
    /**
     * Loads slots 1 to 6 and record 7 from the given store into the party and the data loader,
     * then closes that store. The store must contain records 1 to 7 in the writeProfiles and
     * writeProgress formats; any exception abandons the rest of the restore.
     */
    public final void restoreFromStore(final RecordStore store) {
        try {
            // The active list is cleared before loading and rebuilt by refreshActive once all six
            // slots are in.
            RPGMIDlet.instance.partyManager.activeItems.removeAllElements();
            for (int i = 1; i < 7; ++i) {
                final byte[] record = store.getRecord(i);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                Hero hero = null;
                // Slot i is loaded into the existing hero at index i - 1; a filled record with no
                // hero at that index throws, and the catch ends the whole restore.
                if (i - 1 < RPGMIDlet.instance.partyManager.items.size()) {
                    hero = (Hero) RPGMIDlet.instance.partyManager.items.elementAt(i - 1);
                }
                final Vector tags = new Vector();
                if (dataInputStream.readBoolean()) {
                    hero.id = dataInputStream.readInt();
                    hero.rankIndex = dataInputStream.readInt();
                    hero.baseMaxHp = dataInputStream.readInt();
                    hero.points = dataInputStream.readInt();
                    hero.baseMaxMp = dataInputStream.readInt();
                    hero.mp = dataInputStream.readInt();
                    hero.baseStrength = dataInputStream.readInt();
                    hero.baseConstitution = dataInputStream.readInt();
                    hero.baseAgility = dataInputStream.readInt();
                    hero.baseWisdom = dataInputStream.readInt();
                    hero.baseHit = dataInputStream.readInt();
                    hero.baseDodge = dataInputStream.readInt();
                    hero.baseSpellAttack = dataInputStream.readInt();
                    hero.maxLevel = dataInputStream.readInt();
                    hero.quests = dataInputStream.readInt();
                    hero.baseAttack = dataInputStream.readInt();
                    hero.baseDefense = dataInputStream.readInt();
                    hero.baseResist = dataInputStream.readInt();
                    hero.baseCritical = dataInputStream.readInt();
                    hero.experience = dataInputStream.readInt();
                    hero.attackSkillId = dataInputStream.readInt();
                    hero.active = (dataInputStream.readInt() == 1);
                    // Equipment is applied through setEquipment, one index per stored id, up to
                    // the stored count.
                    for (int readInt = dataInputStream.readInt(), j = 0; j < readInt; ++j) {
                        hero.setEquipment(j, dataInputStream.readInt());
                    }
                    final int readInt2 = dataInputStream.readInt();
                    for (int k = 0; k < readInt2; ++k) {
                        tags.addElement(dataInputStream.readUTF());
                    }
                    // A fresh tag Vector replaces the hero's list rather than merging with it.
                    hero.tags = tags;
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            RPGMIDlet.instance.partyManager.refreshActive();
            // Record 7 is read in writeProgress's order: gold, then the first pair list, then the
            // second, each list replacing the loader's existing one.
            final byte[] record2 = store.getRecord(7);
            final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(record2);
            final DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
            RPGMIDlet.instance.dataLoader.gold = dataInputStream2.readInt();
            final Vector partyPositions = new Vector();
            for (int int1 = dataInputStream2.readInt(), l = 0; l < int1; ++l) {
                final int[] elem = { dataInputStream2.readInt(), dataInputStream2.readInt() };
                partyPositions.addElement(elem);
            }
            RPGMIDlet.instance.dataLoader.slotsOne = partyPositions;
            final Vector partyEvents = new Vector();
            for (int readInt3 = dataInputStream2.readInt(), n2 = 0; n2 < readInt3; ++n2) {
                final int[] elem2 = { dataInputStream2.readInt(), dataInputStream2.readInt() };
                partyEvents.addElement(elem2);
            }
            RPGMIDlet.instance.dataLoader.slotsTwo = partyEvents;
            dataInputStream2.close();
            byteArrayInputStream2.close();
            closeStore(store);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes the full main-store save; b is the value stored in the final flag record and b2 turns
     * on the progress display and post-save verification.
     */
    public final void saveGame(final GameData gameData, final byte[] array, final boolean b, final boolean b2) {
        try {
            // Order matters: slots 1-6, then 7, then 8 onward, then the flag, because writeRecord
            // appends at the next id on a fresh store.
            writeProfiles(mainStoreName);         
            writeProgress(mainStoreName);   
            writeGameData(gameData, array, b2);            
            final RecordStore openStore = openStore(mainStoreName);
            // The flag sits one past the last map record: with baseRate 20 it is record 28.
            // hasMainSave checks for at least this many records.
            final int n = 7 + GameData.baseRate + 1;
            writeFlag(openStore, n, b);
            closeStore(openStore);
        }
        catch (Exception ex) {}
        // Verification runs only with the display on; on success the OK image is shown until fire
        // is pressed and released, and on failure nothing further is shown.
        if (b2 && this.verifyProfiles()) {
            this.graphics.drawImage(this.saveBarOkImage, this.barX, this.barY, 0);
            this.canvas.flushGraphics();
            TitleCanvas.waitForKey(this.canvas, GameCanvas.FIRE_PRESSED);
            TitleCanvas.waitKeysReleased(this.canvas);
        }
    }
    
    /**
     * Looks at the backup-named store of another suite, identified by GameData's vendor and suite
     * names. Returns true only when that store opens, has at least 8 records and its record-8 flag
     * reads false or cannot be read.
     */
    public final boolean needsRepair() {
        final RecordStore updateStore = this.openUpdateStore();
        boolean b = false;
        if (updateStore != null) {
            try {
                if (updateStore.getNumRecords() >= 8 && !readFlag(updateStore, 8)) {
                    b = true;
                }
            }
            catch (Exception ex) {}
            closeStore(updateStore);
        }
        return b;
    }
    
    /**
     * Copies records 1 to 7 of the given store into the init store and writes flag b at 8. The
     * given store is closed before the init store is written. Returns false on any record store
     * failure, including fewer than 7 source records; other exceptions reach the caller.
     */
    public final boolean migrateToInit(final RecordStore store, final boolean b) {
        final Vector vector = new Vector();
        try {
            for (int n = 1; n <= 7; ++n) {
                vector.addElement(store.getRecord(n));
            }
            store.closeRecordStore();
            final RecordStore openStore = openStore(this.initStoreName);
            for (int i = 1; i <= 7; ++i) {
                // Written in ascending order 1 to 7 so that appends on a fresh init store land at
                // matching ids.
                writeRecord(openStore, (byte[])(Object)vector.elementAt(i - 1), i);
            }
            writeFlag(openStore, 8, b);
            openStore.closeRecordStore();
            return true;
        }
        catch (RecordStoreNotFoundException ex2) {}
        catch (RecordStoreException ex) {}
        return false;
    }
    
    /**
     * Rebuilds each missing store: the backup from memory, the main store from gameData and array,
     * and the init store from the backup, with flags set to true and no display. The backup is
     * handled first because the init copy reads from it.
     */
    public final boolean saveAndVerify(final GameData gameData, final byte[] array) {
        if (!this.hasBackupSave(false)) {
            this.copyToBackup(true, false);
        }
        if (!this.hasMainSave(false)) {
            this.saveGame(gameData, array, true, false);
        }
        if (!this.hasSave(false)) {
            this.migrateToInit(this.openBackupStore(), true);
        }
        // Re-checks all three stores rather than trusting the steps above, since every write step
        // here swallows its failures.
        return this.isSaveValid();
    }
    
    /**
     * True when the init store exists with at least 8 records; with b set, the record-8 flag must
     * also read false or be unreadable.
     */
    public final boolean hasSave(final boolean b) {
        final RecordStore openInitStore = this.openInitStore();
        boolean b2 = false;
        if (openInitStore != null) {
            try {
                if (openInitStore.getNumRecords() >= 8) {
                    if (b) {
                        if (!readFlag(openInitStore, 8)) {
                            b2 = true;
                        }
                    }
                    else {
                        b2 = true;
                    }
                }
            }
            catch (RecordStoreNotOpenException ex) {}
            closeStore(openInitStore);
        }
        return b2;
    }
    
    /**
     * Writes slots 1-6, record 7 and flag b at 8 to the backup store, opening it first only so it
     * is created.
     */
    public final boolean copyToBackup(final boolean b, final boolean b2) {
        final RecordStore openStore = openStore(this.backupStoreName);
        if (b2) {
            this.graphics.drawImage(this.saveBarImage, this.barX, this.barY, 0);
            this.canvas.flushGraphics();
        }
        if (openStore != null) {
            try {
                // Closed at once because writeProfiles and writeProgress open their own handles by
                // name.
                closeStore(openStore);
                writeProfiles(this.backupStoreName);
                if (b2) {
                    // Fixed widths of 70 and then 100 pixels mark the two stages, independent of
                    // baseRate.
                    this.drawProgress(70, this.barX, this.barY);
                }
                writeProgress(this.backupStoreName);
                if (b2) {
                    this.drawProgress(100, this.barX, this.barY);
                }
                final RecordStore openStore2 = openStore(this.backupStoreName);
                writeFlag(openStore2, 8, b);
                closeStore(openStore2);
            }
            catch (Exception ex) {}
        }
        // Returns false in every case, so callers cannot learn from the result whether the copy
        // worked.
        return false;
    }
    
    /**
     * Opens the main store without creating it; null if it is not listed or cannot be opened.
     */
    public final RecordStore openMainStore() {
        RecordStore recordStore = null;
        try {
            if (storeExists(this.mainStoreName)) {
                recordStore = RecordStore.openRecordStore(this.mainStoreName, false);
            }
        }
        catch (RecordStoreFullException ex) {
        }
        catch (RecordStoreNotFoundException ex2) {
        }
        catch (RecordStoreException ex3) {}
        return recordStore;
    }
    
    /**
     * Same rule as hasSave, but on the main store, where the flag record is 7 + GameData.baseRate
     * + 1.
     */
    public final boolean hasMainSave(final boolean b) {
        final RecordStore openMainStore = this.openMainStore();
        boolean b2 = false;
        if (openMainStore != null) {
            try {
                if (openMainStore.getNumRecords() >= 7 + GameData.baseRate + 1) {
                    if (b) {
                        if (!readFlag(openMainStore, 7 + GameData.baseRate + 1)) {
                            b2 = true;
                        }
                    }
                    else {
                        b2 = true;
                    }
                }
            }
            catch (RecordStoreNotOpenException ex) {}
            
            closeStore(openMainStore);
        }
        return b2;
    }
    
    /**
     * Opens the other suite's store read-only in the RMS sense; this call never creates a store,
     * and any failure gives null.
     */
    public final RecordStore openUpdateStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(this.backupStoreName, GameData.backupVendorName, GameData.backupSuiteName);
        }
        catch (RecordStoreNotFoundException ex) {
        }
        catch (RecordStoreException ex2) {}
        return rs;
    }
    
    /**
     * Same rule as hasSave for the backup store; this variant swallows every exception, and a
     * failure gives false.
     */
    public final boolean hasBackupSave(final boolean b) {
        final RecordStore openBackupStore = this.openBackupStore();
        boolean b2 = false;
        if (openBackupStore != null) {
            try {
                if (openBackupStore.getNumRecords() >= 8) {
                    if (b) {
                        if (!readFlag(openBackupStore, 8)) {
                            b2 = true;
                        }
                    }
                    else {
                        b2 = true;
                    }
                }
            }
            catch (Exception ex) {}
            closeStore(openBackupStore);
        }
        return b2;
    }
}
