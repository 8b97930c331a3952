/*
 * Plain record of an effect's name, tile shift in x and y, frame count and per-frame delays, all
 * public fields filled by the constructor.
 */
package unnamed;

public final class EffectInfo {
    public String name;
    public int tileShiftX;
    public int tileShiftY;
    public int frameCount;
    public int[] frameDelays;

    /**
     * The delays array is stored as given.
     */
    public EffectInfo(String n, int shiftX, int shiftY, int frames, int[] delays) {
        name     = n;
        tileShiftX  = shiftX;
        tileShiftY  = shiftY;
        frameCount  = frames;
        frameDelays = delays;
    }
}
