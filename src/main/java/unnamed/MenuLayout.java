/*
 * Computes a fixed table of screen positions from the origin held in TitleCanvas when the instance
 * is built, and stores part of it in public fields. Every coordinate is the origin plus a constant
 * offset, so the layout moves with the origin but keeps its shape. Callers build an instance and
 * then read the fields; the class has no other methods.
 */
package unnamed;

import java.util.Random;

/**
 * Screen positions relative to TitleCanvas.originX/originY, captured when the instance is built,
 * so they do not follow a later change of origin.
 */
public class MenuLayout {

    /**
     * Keeps its default of 33; the constructor does not assign it.
     */
    public long seedSalt = 33L; 
    /**
     * Every position field is this origin plus a constant, so subtracting it gives the offset
     * back: exitRect[0] - originX is 0x73, that is 115.
     */
    public int originX;     
    public int originY;

    /**
     * Offsets here are zero, so baseX and baseY equal the captured origin.
     */
    public int baseX;     
    public int baseY;
    public int spawnCount;  
    /**
     * Both are plain constants set by the constructor and do not depend on the origin.
     */
    public int seedA; 
    public int seedB; 
    
    /**
     * Pair k sits at indices 2k and 2k+1; pair 3, for instance, is originX + 4, originY + 52.
     */
    public int[] hitboxes;
    public int[] coordinates;  
    public String[] labels;
    public String[] imageNames;
    public String[] textLabels;
    public String[] soundNames;
    /**
     * Entry k equals k - 1 for k from 0 to 2, so the middle entry is the unshifted case.
     */
    public int[] offsets; 
    /**
     * With the origin at 0,0 the corners are 115,178 and 166,181, so the corner values differ by
     * 51 in x and 3 in y.
     */
    public int[] exitRect;

    /**
     * Only the fields keep their values. Each coordinate array holds flat x,y pairs (or x,y,size
     * triples) offset from the origin.
     */
    public MenuLayout() {
        Random random = new Random(System.currentTimeMillis());
        // Both are read before any array is built, so all positions in one instance share the same
        // origin.
        originX = TitleCanvas.originX;
        originY = TitleCanvas.originY;

        baseX = originX + 0x00;
        baseY = originY + 0x00;

        int[][] mobPos = { 
            { originX + 0x25, originY + 0x4e },
            { originX + 0x45, originY + 0x57 }
        };

        int[] collisionBoxes = {
            originX + 0x0b, originY + 0x17,
            originX + 0x3d, originY + 0x17,
            originX + 0x3d, originY + 0x1b,
            originX + 0x57, originY + 0x26,
            originX + 0x78, originY + 0x26,
            originX + 0x3e, originY + 0x2f,
            originX + 0x57, originY + 0x36,
            originX + 0x78, originY + 0x36,
            originX + 0x3e, originY + 0x3f,
            originX + 0x9b, originY + 0x1f,
            originX + 0xa7, originY + 0x2f,
            originX + 0xa7, originY + 0x3c
        };
        
        // Neighbour offsets of -1, 0 and +1 along one axis.
        offsets = new int[] { -0x1, 0x00, 0x01 };
        // Two corners in the order x1, y1, x2, y2.
        exitRect = new int[] { originX + 0x73, originY + 0xb2, originX + 0xa6, originY + 0xb5 };

        int[] textPos = {
            originX + 0x2a, originY + 0x48,
            originX + 0x6a, originY + 0x48
        };

        int[][] textBoxes = {
            { originX + 0x2c, originY + 0x48, originX + 0x34, originY + 0x48 }, 
            { originX + 0x6c, originY + 0x48, originX + 0x74, originY + 0x48 }
        };

        int[] ribbonPos = {
            originX + 0x09, originY + 0x53,
            originX + 0x19, originY + 0x51,
            originX + 0x50, originY + 0x49,
            originX + 0x50, originY + 0x47,
            originX + 0x50, originY + 0xb8,
            originX + 0x50, originY + 0xba
        };

        int[] startCounts = { 0x00, 0x00, 0x00 };
        int[] startValues = { 0x00, 0x00, 0x00 };

        int[] listRowPos = {
            originX + 0x07, originY + 0x4e,
            originX + 0x37, originY + 0x51,
            originX + 0x37, originY + 0x5e,
            originX + 0x37, originY + 0x6b,
            originX + 0x37, originY + 0x78,
            originX + 0x37, originY + 0x85,
            originX + 0x37, originY + 0x92,
            originX + 0x37, originY + 0x9f,
            originX + 0x37, originY + 0xac,
            originX + 0x37, originY + 0xb9
        };

        int[] cursorPos = {
            originX + 0x0a, originY + 0x46,
            originX + 0x0b, originY + 0x49,
            originX + 0x1a, originY + 0x48,
            originX + 0x01, originY + 0x4a,
            originX + 0x06, originY + 0xb6,
            originX + 0x9d, originY + 0xa7,
            originX + 0x9f, originY + 0x57,
            originX + 0x9f, originY + 0xa7
        };
        
        // Only the first two values of each triple are shifted by the origin; the third, 0x12,
        // stays fixed whatever the origin.
        int[][] wanderZone = {
            { originX + 0x4d, originY + 0x50, 0x12 },
            { originX + 0x5d, originY + 0x4f, 0x12 }
        };

        // Fixed at 18, whatever the arrays below contain.
        spawnCount = 18;
        
        // As in wanderZone, the third value is a constant and does not move with the origin.
        int[] previewPos = {
            originX + 0x0f, originY + 0x04, 0x1f
        };

        int[] tabPositions = { originX + 0x4, originY + 0x52, originX + 0x15, originY + 0x55, originX + 0x23, originY + 0x54 };

        int[] frameIds = { 0x0b, 0x0c };

        seedA = -2007556337;
        seedB = 13369497;

        // Eleven x,y pairs, all offset from the origin.
        hitboxes = new int[] { originX + 0x29, originY + 0x33, originX + 0x73, originY + 0x33, originX + 0x64,
            originY + 0x36, originX + 0x04, originY + 0x34, originX + 0x04, originY + 0x28, originX + 0x18,
            originY + 0x3c, originX + 0x58, originY + 0x3c, originX + 0x58, originY + 0x14, originX + 0x53,
            originY + 0x2e, originX + 0x53, originY + 0xb0, originX + 0x79, originY + 0x4c
        };

        int[] battleBgPos = { originX + 0x04, originY + 0x23, originX + 0x1a, originY + 0x26,
                originX + 0x29, originY + 0x25, originX + 0xa0, originY + 0x26, originX + 0x06, originY + 0x27 };
        
        int[] columnPos = {
            originX + 0x73, originY + 0x55,
            originX + 0x73, originY + 0x94
        };
    }
}
