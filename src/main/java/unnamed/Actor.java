/*
 * Moves a map character, an MIDP game Sprite, over the 16-pixel tiles of a Level, reserving tiles
 * in stage.flagMap. A beginMove method checks bounds and the target tile, reserves it and sets a
 * moving flag with moveProgress 16; update then calls the matching move method each tick, shifting
 * the sprite stepSize pixels until moveProgress reaches zero, when the old tile is freed and tileX
 * or tileY changes. When idle, update counts ticks and periodically wanders, chases the player or
 * runs a script step. moveTiles is a separate blocking hop that repaints through
 * GameScreen.instance.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor extends Sprite {

    public static Image emptyImage;
    /**
     * Shared by all actors and seeded from the clock, so wandering differs between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Sprite numbers frames left to right, top to bottom, so in the 3 by 4 grid rows hold frames
     * 0-2, 3-5, 6-8 and 9-11, matching state values 0, 3, 6 and 9; each cycle goes first, middle,
     * last, middle of its row.
     */
    public static final byte[] upFrames = {3, 4, 5, 4};
    public static final byte[] downFrames = {0, 1, 2, 1};
    public static final byte[] leftFrames = {6, 7, 8, 7};
    public static final byte[] rightFrames = {9, 10, 11, 10};

    /**
     * Bytes, so tile coordinates above 127 cannot be stored. During a step these still hold the
     * origin tile while the target is reserved.
     */
    public byte tileX;
    public byte tileY;
    public int pixelX;
    public int pixelY;
    public double stepProgress = 0.0D;

    public Level stage;

    public String imageName;
    public Image currentImage;

    /**
     * Set when the image name is empty; a blank actor never marks tiles occupied.
     */
    public boolean blank;

    public boolean pushable;
    public boolean locked;
    public boolean looping;
    public boolean noClip;

    public byte state = 0; // 0: down, 3: up, 6: left, 9: right
    public byte frameIndex;
    public byte layer;
    public byte behavior = 0;  // 1: wander, 2: chase, 3: scripted
    public byte stepSize = 8;
    public byte speed = 8;
    public byte targetX;
    public byte targetY;
    public byte idleTicks;
    public byte idleThreshold = 4;

    public int moveProgress;  // starts at 16, decreases by `stepSize` until 0
    public int pauseTicks = 0;
    public int scriptIndex = 0;

    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    public boolean animateWhileMoving = true;
    public boolean animating;

    public boolean oneShot = false;

    public Vector script;

    public int frameCols = 3;
    public int frameRows = 4;

    /**
     * emptyImage must already be set, since the Sprite superclass is built with it. loadImage runs
     * while tileX and tileY are still 0, so the actor starts at tile (0, 0) before registering
     * with the stage.
     */
    public Actor(Level stage) {
        super(emptyImage, 3, 4);
        this.stage = stage;
        loadImage("", frameCols, frameRows);
        layer = stage.flags;
        stage.addSprite(this);
    }

    public Actor(Level stage, String imageName) {
        super(emptyImage, 3, 4);
        this.stage = stage;
        loadImage(imageName, frameCols, frameRows);
        layer = stage.flags;
        stage.addSprite(this);
    }

    /**
     * Snaps without animation and cancels any running step, leaving flagMap unchanged. The frame
     * is centred horizontally and bottom-aligned: a 24 by 32 frame at tile (2, 3) goes to x = 32 -
     * 8 / 2 = 28 and y = 48 - 16 = 32, so its bottom edge is at 64, the bottom of row 3.
     */
    public final void placeAtTile(byte tx, byte ty) {
        tileX = tx;
        tileY = ty;
        movingDown = movingUp = movingLeft = movingRight = false;
        moveProgress = 0;
        setPosition(tx * 16 - (getWidth() - 16) / 2, ty * 16 - (getHeight() - 16));
    }

    /**
     * Quadratic-style blend from the start to the end point, with the control point weighted by
     * (1-t)t. At t=0 it gives the start and at t=1 the end.
     */
    public final void setBezierPosition(double t, int endX, int endY, int startX, int startY, int controlX, int controlY) {
        // At t = 0.5 each weight is 0.25, so the middle of the path depends on the control point
        // chosen by moveTiles. Casting truncates the result.
        pixelX = (int) ((1.0D - t) * (1.0D - t) * startX + t * t * endX + (1.0D - t) * t * controlX);
        pixelY = (int) ((1.0D - t) * (1.0D - t) * startY + t * t * endY + (1.0D - t) * t * controlY);
    }

    /**
     * Rounds a frame number down to its row's first frame: 0-2 give 0, 3-5 give 3, 6-8 give 6, 9
     * or more give 9, and a negative value keeps state. The displayed frame is not changed.
     */
    public final void setFrameGroup(int dir) {

        state = (dir < 9) ? (dir >= 6) ? (byte) 6 : (dir >= 3) ? (byte) 3 : (dir >= 0) ? (byte) 0 : state : 9;
    
    }

    public final void markOccupied(int x, int y) {
        if (!blank)
            stage.flagMap[y][x] = 1;
    }

    public final void moveTiles(int dx, int dy, boolean animate) {
        
        byte targetTileX = (byte) (tileX + dx);
        byte targetTileY = (byte) (tileY + dy);

        // Checks bounds and flagMap only, not tileMap as isFree does; a blocked hop does nothing.
        if (targetTileX >= 0 && targetTileX < stage.width &&
            targetTileY >= 0 && targetTileY < stage.height &&
            stage.flagMap[targetTileY][targetTileX] == 0) {
            
            int startX = getX();
            int startY = getY();
            int endX = targetTileX * 16 - (getWidth() - 16) / 2;
            int endY = targetTileY * 16 - (getHeight() - 16);
            // With control = start + end, x at t = 0.5 is the midpoint. The y control is reduced
            // by endY / 4, so y at t = 0.5 is (startY + endY) / 2 - endY / 16: from 32 to 48 that
            // gives 40 - 3 = 37, three pixels above the straight path.
            int controlX = startX + endX;
            int controlY = startY + endY - endY / 4;

            // Ten frames 50 ms apart with t from 0.1 to 1.0, so the last lands exactly on the end
            // point; the calling thread is blocked for about half a second.
            while (stepProgress < 10.0D) {
                stepProgress += 1.0D;
                setBezierPosition(stepProgress / 10.0D, endX, endY, startX, startY, controlX, controlY);
                setPosition(pixelX, pixelY);
                if (animate) {
                    GameScreen.instance.centerCamera();
                }
                GameScreen.instance.repaintFrame();
                
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }

            }

            // The new tile is marked before the old one is cleared; a zero offset only replays the
            // hop in place.
            if (dy != 0 || dx != 0) {
                markOccupied(targetTileX, targetTileY);
                stage.flagMap[tileY][tileX] = 0;
                tileX = targetTileX;
                tileY = targetTileY;
            }
            stepProgress = 0.0D;
        }
    }

    public final void loadImage(String imageName, int columns, int rows) {

        // An empty name makes the actor blank and clears its tile; any other name loads from
        // /images/ and reserves the tile. Both skip the tile map while GameScreen has no level.
        if (imageName.equals("")) {
            currentImage = emptyImage;
            blank = true;
            if (GameScreen.instance.level != null)
                GameScreen.instance.level.flagMap[tileY][tileX] = 0;
        } else {
            StringBuffer pathBuffer = new StringBuffer("/images/");
            blank = false;
            currentImage = GameScreen.instance.getImage(pathBuffer.append(imageName).toString());
            if (GameScreen.instance.level != null)
                markOccupied(tileX, tileY);
        }

        this.imageName = imageName;
        int imageWidth = currentImage.getWidth();
        int imageHeight = currentImage.getHeight();
        // Frame size is image size divided by the grid: a 72 by 128 image with 3 by 4 gives 24 by
        // 32 frames. This must precede placeAtTile, which uses the new frame size.
        setImage(currentImage, imageWidth / columns, imageHeight / rows);
        placeAtTile(tileX, tileY);
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Runs one instruction per call and advances whether or not the step could start, so a blocked
     * move is skipped, not retried. Past the end a looping script only rewinds, running step 0 on
     * the next call; otherwise nothing happens. Unknown kinds just advance.
     */
    public final void runScript(Vector script) {
        if (scriptIndex < script.size()) {
            MoveStep instruction = (MoveStep) script.elementAt(scriptIndex);
            
            switch (instruction.kind) {
                case 0: // Move up
                    // beginMove with clip set skips the occupancy check and claims no tile, but
                    // still sets the target and the step.
                    if (noClip) {
                        beginMoveUp(true);
                        moveUp();
                    } else {
                        moveUp();
                    }
                    break;
                case 1: // Move down
                    if (noClip) {
                        beginMoveDown(true);
                        moveDown();
                    } else {
                        moveDown();
                    }
                    break;
                case 2: // Move left
                    if (noClip) {
                        beginMoveLeft(true);
                        moveLeft();
                    } else {
                        moveLeft();
                    }
                    break;
                case 3: // Move right
                    if (noClip) {
                        beginMoveRight(true);
                        moveRight();
                    } else {
                        moveRight();
                    }
                    break;
                case 4: // Wander
                    wander();
                    break;
                case 5: // Chase
                    chase();
                    break;
                case 6: // Flee
                    flee();
                    break;
                case 7: // Walk forward
                    walkForward();
                    break;
                case 8: // Walk backward
                    walkBackward();
                    break;
                case 9: // Move in specified direction
                    moveTiles(instruction.firstValue, instruction.secondValue, false);
                    break;
                case 10: // Pause
                    // update counts this down once per idle cycle before running the next step.
                    pauseTicks = instruction.firstValue;
                    break;
                case 11: // Face up
                    faceUp();
                    break;
                case 12: // Face down
                    faceDown();
                    break;
                case 13: // Face left
                    faceLeft();
                    break;
                case 14: // Face right
                    faceRight();
                    break;
                case 15: // Set speed
                    // Takes effect when the next step begins, as beginMove copies speed into
                    // stepSize.
                    speed = instruction.firstValue;
                    break;
                case 16: // Set idle threshold
                    idleThreshold = instruction.firstValue;
                    break;
            }
            
            scriptIndex++;
        } else if (looping) {
            scriptIndex = 0;
        }
    }

    /**
     * Callers check bounds first; a tile is free only if neither flagMap nor tileMap marks it.
     */
    public final boolean isFree(int x, int y) {
        return stage.flagMap[y][x] == 0 && stage.tileMap[y][x] == 0;
    }

    /**
     * On success the target is reserved unless clip is set, and moveProgress starts at 16, one
     * tile in pixels. On failure no moving flag is set, though targetY is already overwritten. The
     * other beginMove methods follow this pattern.
     */
    public boolean beginMoveUp(boolean clip) {
        if (imageName == null) return false;

        targetY = (byte) (tileY - 1);

        if (targetY >= 0 && (clip || isFree(tileX, targetY))) {
            if (!clip) markOccupied(tileX, targetY);
            stepSize = speed;
            movingUp = true;
            moveProgress = 16;
            return true;
        }

        return false;
    }

    public boolean beginMoveDown(boolean clip) {
        if (imageName == null) return false;

        targetY = (byte) (tileY + 1);

        if (targetY < stage.height && (clip || isFree(tileX, targetY))) {
            if (!clip) markOccupied(tileX, targetY);
            stepSize = speed;
            movingDown = true;
            moveProgress = 16;
            return true;
        }

        return false;
    }

    public boolean beginMoveLeft(boolean clip) {
        if (imageName == null) return false;

        targetX = (byte) (tileX - 1);

        if (targetX >= 0 && (clip || isFree(targetX, tileY))) {
            if (!clip) markOccupied(targetX, tileY);
            stepSize = speed;
            movingLeft = true;
            moveProgress = 16;
            return true;
        }

        return false;
    }

    public boolean beginMoveRight(boolean clip) {
        if (imageName == null) return false;

        targetX = (byte) (tileX + 1);

        if (targetX < stage.width && (clip || isFree(targetX, tileY))) {
            if (!clip) markOccupied(targetX, tileY);
            stepSize = speed;
            movingRight = true;
            moveProgress = 16;
            return true;
        }

        return false;
    }

    /**
     * Turns first, so even a blocked attempt changes facing unless locked. With speed 8 a step
     * takes two calls, moveProgress going 16, 8, 0, and the cycle advances on both because it
     * advances when moveProgress is a multiple of 8 before subtracting; with speed 4 only two of
     * four calls advance it. The other move methods mirror this.
     */
    public boolean moveUp() {
        faceUp();

        if (movingUp || beginMoveUp(noClip)) {
            move(0, -stepSize);

            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }

            moveProgress -= stepSize;

            // Frees the origin tile, then adopts the target; oneShot ends the lock set by
            // walkBackward.
            if (moveProgress <= 0) {
                stage.flagMap[tileY][tileX] = 0;
                tileY = targetY;
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingUp = false;
            }

            return true;
        }

        return false;
    }

    public boolean moveDown() {
        faceDown();

        if (movingDown || beginMoveDown(noClip)) {
            move(0, stepSize);

            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }

            moveProgress -= stepSize;

            if (moveProgress <= 0) {
                stage.flagMap[tileY][tileX] = 0;
                tileY = targetY;
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingDown = false;
            }

            return true;
        }

        return false;
    }

    public boolean moveLeft() {
        faceLeft();

        if (movingLeft || beginMoveLeft(noClip)) {
            move(-stepSize, 0);

            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }

            moveProgress -= stepSize;

            if (moveProgress <= 0) {
                stage.flagMap[tileY][tileX] = 0;
                tileX = targetX;
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingLeft = false;
            }

            return true;
        }

        return false;
    }

    public boolean moveRight() {
        faceRight();

        if (movingRight || beginMoveRight(noClip)) {
            move(stepSize, 0);

            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }

            moveProgress -= stepSize;

            if (moveProgress <= 0) {
                stage.flagMap[tileY][tileX] = 0;
                tileX = targetX;
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingRight = false;
            }

            return true;
        }

        return false;
    }

    public final void faceUp() {
        // locked keeps a walk from turning the actor, and the state check avoids resetting the
        // frame, and so the cycle, on every call.
        if (!locked && state != 3) {
            state = 3;
            setFrame(3);
        }
    }

    public final void faceDown() {
        if (!locked && state != 0) {
            state = 0;
            setFrame(0);
        }
    }

    public final void faceLeft() {
        if (!locked && state != 6) {
            state = 6;
            setFrame(6);
        }
    }

    public final void faceRight() {
        if (!locked && state != 9) {
            state = 9;
            setFrame(9);
        }
    }

    /**
     * A running step always continues first, one direction per call. Otherwise idleTicks climbs
     * and the behaviour acts once it exceeds idleThreshold: with the default 4, calls 1 to 5 only
     * count and call 6 acts and resets.
     */
    public final void update() {
        if (movingUp) {
            moveUp();
        } else if (movingDown) {
            moveDown();
        } else if (movingLeft) {
            moveLeft();
        } else if (movingRight) {
            moveRight();
        } else {
            if (idleTicks > idleThreshold) {
                switch (behavior) {
                case 1:
                    wander();
                    break;
                case 2:
                    chase();
                    break;
                case 3:
                    // A pause counts idle cycles, not ticks: a pause of 2 delays the script by two
                    // full cycles.
                    if (pauseTicks > 0) {
                        pauseTicks--;
                    } else {
                        runScript(script);
                    }
                    break;
                }
                
                idleTicks = 0;
            } else {
                if (animating) {
                    animateStep();
                }

                idleTicks++;
            }

        }
    }

    public final void wander() {
        // The remainder is in -9 to 9 and abs maps it to 0 to 9, so each direction has a 1 in 10
        // chance and 6 in 10 calls stand still.
        int direction = Math.abs(random.nextInt() % 10);

        switch (direction) {
        case 0:
            moveUp();
            break;
        case 1:
            moveDown();
            break;
        case 2:
            moveLeft();
            break;
        case 3:
            moveRight();
            break;
        }
    }

    public final void chase() {
        // Closes the vertical gap first, then the horizontal. beginMove reserves the tile, so the
        // following move call continues that step; a blocked test falls through to the remaining
        // comparisons.
        if ((((Actor) GameScreen.instance.player).tileY < tileY) && beginMoveUp(noClip)) {
            moveUp();
        } else if ((((Actor) GameScreen.instance.player).tileY > tileY) && beginMoveDown(noClip)) {
            moveDown();
        } else if ((((Actor) GameScreen.instance.player).tileX < tileX) && beginMoveLeft(noClip)) {
            moveLeft();
        } else if ((((Actor) GameScreen.instance.player).tileX > tileX) && beginMoveRight(noClip)) {
            moveRight();
        }
    }

    /**
     * On the player's row the actor steps sideways, away from the player; in the player's column
     * a sideways step goes left.
     */
    public final void flee() {
        if ((((Actor) GameScreen.instance.player).tileY < tileY) && beginMoveDown(noClip)) {
            moveDown();
        } else if ((((Actor) GameScreen.instance.player).tileY > tileY) && beginMoveUp(noClip)) {
            moveUp();
        } else if ((((Actor) GameScreen.instance.player).tileX < tileX) && beginMoveRight(noClip)) {
            moveRight();
        } else if ((((Actor) GameScreen.instance.player).tileX >= tileX) && beginMoveLeft(noClip)) {
            moveLeft();
        }
    }

    public final void animateStep() {
        // Plays the current row's cycle; the fifth call shows the row's first frame and resets
        // frameIndex, so down shows 0, 1, 2, 1, 0, then 0, 1, 2, 1 again. Other state values do
        // nothing.
        switch (state) {
        case 3:
            if (frameIndex < upFrames.length) {
                setFrame(upFrames[frameIndex++]);
            } else {
                setFrame(3);
                frameIndex = 0;
            }
            break;
        case 0:
            if (frameIndex < downFrames.length) {
                setFrame(downFrames[frameIndex++]);
            } else {
                setFrame(0);
                frameIndex = 0;
            }
            break;
        case 6:
            if (frameIndex < leftFrames.length) {
                setFrame(leftFrames[frameIndex++]);
            } else {
                setFrame(6);
                frameIndex = 0;
            }
            break;
        case 9:
            if (frameIndex < rightFrames.length) {
                setFrame(rightFrames[frameIndex++]);
            } else {
                setFrame(9);
                frameIndex = 0;
            }
            break;
        }
    }

    /**
     * The lock covers only this call; the later ticks that finish the step run unlocked.
     */
    public final void walkForward() {
        locked = true;
        
        switch (state) {
        case 3:
            moveUp();
            break;
        case 0:
            moveDown();
            break;
        case 6:
            moveLeft();
            break;
        case 9:
            moveRight();
            break;
        }
        
        locked = false;
    }

    public final void walkBackward() {
        // oneShot holds the lock until the step completes, so the later ticks, which call the
        // opposite face method, leave the actor facing forward while it moves back.
        oneShot = true;
        locked = true;
        
        switch (state) {
        case 3:
            moveDown();
            break;
        case 0:
            moveUp();
            break;
        case 6:
            moveRight();
            break;
        case 9:
            moveLeft();
            break;
        }
        // A blocked step starts nothing, so nothing else would end the lock.
        if (!movingUp && !movingDown && !movingLeft && !movingRight) {
            oneShot = false;
            locked = false;
        }
    }

    /**
     * Shows the middle frame of the current row; an unknown state leaves the frame unchanged.
     */
    public final void setIdleFrame() {
        int idleFrame;

        switch (state) {
        case 3:
            idleFrame = 4;
            break;
        case 0:
            idleFrame = 1;
            break;
        case 6:
            idleFrame = 7;
            break;
        case 9:
            idleFrame = 10;
            break;
        default:
            return;
        }

        setFrame(idleFrame);
    }
}
