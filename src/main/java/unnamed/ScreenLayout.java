/*
 * Holds fixed screen coordinates as interface constants, each TitleCanvas.originX or originY plus
 * an offset, read once when the interface is initialized, along with a clock-seeded random
 * generator.
 */
package unnamed;

import java.util.Random;

public interface ScreenLayout {

    int offsetX = TitleCanvas.originX;
    int offsetY = TitleCanvas.originY;
    Random random = new Random(System.currentTimeMillis());

    /**
     * Each array stores x and y alternately, x offset by offsetX and y by offsetY; this one holds
     * three pairs.
     */
    int[] hotspots = {
        offsetX + 0,   offsetY + 0x90, 
        offsetX + 15,  offsetY + 0x94, 
        offsetX + 0,   offsetY + 0x90 
    };

    /**
     * Eight x, y pairs in the same layout.
     */
    int[] buttonBounds = {
        offsetX + 5,  offsetY + 0xA2,  
        offsetX + 24, offsetY + 0xB5,  
        offsetX + 23, offsetY + 0xB5, 
        offsetX + 54, offsetY + 0xC0, 
        offsetX + 25, offsetY + 0xB7, 
        offsetX + 23, offsetY + 0xBD, 
        offsetX + 54, offsetY + 0xCD, 
        offsetX + 25, offsetY + 0xBF 
    };

    int[] panelBounds = {
        offsetX + 0x10, offsetY + 0xA3, 
        offsetX + 2,    offsetY + 0xA4, 
        offsetX + 15,   offsetY + 0xA3, 
        offsetX + 0xA0, offsetY + 0xB9, 
        offsetX + 0x57, offsetY + 0xA8 
    };

    int[] iconBounds = {
        offsetX + 0x52, offsetY + 0xA2, 
        offsetX + 0x52, offsetY + 0xBB  
    };

    int labelX   = offsetX + 0x7E; 
    int labelY   = offsetY + 0xB2; 
    int startX   = offsetX + 0;    
    int startY   = offsetY + 0xA1; 

    /**
     * Five x, y pairs in the same layout.
     */
    int[] cornerPoints = {
        offsetX + 0,   offsetY + 0,
        offsetX + 0x58, offsetY + 2,
        offsetX + 0xC, offsetY + 2,
        offsetX + 0xA0, offsetY + 0xA,
        offsetX + 0xA0, offsetY + 0xC
    };

    int originX = offsetX + 0; 
    int originY = offsetY + 0; 
}
