/*
 * Extends the actor's tile-by-tile movement so the mover can carry a pushable event's occupant
 * along with it. acquirePushTarget calls findPushTarget, which picks the event on the tile the
 * facing state points at and records which side it sits on in one moved* flag. Each beginMove*
 * method checks bounds and free cells for both the mover and the carried occupant, marks the cells
 * they will enter in stage.flagMap, and starts a 16-pixel step. The matching move* method, called
 * repeatedly, slides both by stepSize pixels until the step ends, then commits the new tile and
 * repositions the occupant. Completed steps also feed the random-encounter countdown that
 * triggerEncounter checks.
 */
package unnamed;

import current.RPGMIDlet;

public final class PushingMover extends Actor {

    /**
     * Within this class these four flags are set only by findPushTarget and cleared together only
     * in acquirePushTarget. Each names the side of the mover on which the held target sat when it
     * was taken, not the direction of travel.
     */
    public boolean movedUp;
    public boolean movedDown;
    public boolean movedLeft;
    public boolean movedRight;
    /**
     * The event being carried, or null when nothing is held. Its data is cast to Actor wherever it
     * is moved.
     */
    public GameEvent pushedTarget;
    /**
     * Number of completed tile steps required before triggerEncounter may start a battle; it is
     * compared against moveCount.
     */
    public int spawnDelay;
    /**
     * Completed tile steps since the last resetSpawnDelay. Each move* method increments it once,
     * when its step finishes.
     */
    public int moveCount;
    /**
     * Set when acquirePushTarget drops a held target or finds nothing to take.
     */
    public boolean actionPressed;

    /**
     * The constructor starts a fresh encounter countdown from the stage's encounter settings, with
     * moveCount at 0.
     */
    public PushingMover(Level pLevel, String pName) {
        super(pLevel, pName);
        actionPressed = false;
        resetSpawnDelay();
    }

    // look for a GameEvent in events to push
    private GameEvent findPushTarget() {
        // Only tiles whose occupant is pushable are considered. The state values 0, 6, 9 and 3 choose
        // the direction. The matching moved* flag is set before the tile is returned.
        for (int i = 0; i < stage.events.size(); i++) {
            // Events are scanned in list order and the first match is returned, so at most one
            // moved* flag is set per call.
            GameEvent t = (GameEvent) stage.events.elementAt(i);
            if (!t.data.pushable) continue;
            // A state other than the four handled values matches nothing, so the method returns
            // null.
            switch (state) {
            case 0:
                // The y coordinate grows downward, since moveUp targets tileY - 1. A mover at
                // (4,7) in state 0 therefore matches an event at (4,8).
                if (t.data.tileY == tileY + 1 && t.data.tileX == tileX) {
                    movedDown = true;
                    return t;
                }
                break;
            case 6:
                if (t.data.tileX == tileX - 1 && t.data.tileY == tileY) {
                    movedLeft = true;
                    return t;
                }
                break;
            case 9:
                if (t.data.tileX == tileX + 1 && t.data.tileY == tileY) {
                    movedRight = true;
                    return t;
                }
                break;
            case 3:
                if (t.data.tileY == tileY - 1 && t.data.tileX == tileX) {
                    movedUp = true;
                    return t;
                }
                break;
            }
        }
        // Reached when no pushable event is adjacent in the chosen direction; no flag is set in
        // that case.
        return null;
    }

    // after a push, move the pushed occupant's tile X or Y along
    private void applyPushResult() {
        // This runs after the mover's tile has been committed. It keeps the occupant at the same
        // offset from the mover that it had when taken. For example, with movedUp set and a step
        // left from (5,5) to (4,5), the occupant lands at (4,4). Coordinates are cast back to byte
        // because tile positions are stored as bytes.
        Actor who;
        if (movedUp) {
            who = (Actor) pushedTarget.data;
            who.tileX = tileX;
            who.tileY = (byte)(tileY - 1);
        } else if (movedDown) {
            who = (Actor) pushedTarget.data;
            who.tileX = tileX;
            who.tileY = (byte)(tileY + 1);
        } else if (movedLeft) {
            who = (Actor) pushedTarget.data;
            who.tileX = (byte)(tileX - 1);
            who.tileY = tileY;
        } else if (movedRight) {
            who = (Actor) pushedTarget.data;
            who.tileX = (byte)(tileX + 1);
            who.tileY = tileY;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the random part can be negative. For example,
     * encounterSteps 20 and encounterSpread 10 give a delay between 11 and 29. Checking encounterSpread != 0 avoids an
     * ArithmeticException.
     */
    public final void resetSpawnDelay() {
        moveCount = 0;
        if (stage.encounterSpread != 0)
            spawnDelay = stage.encounterSteps + Actor.random.nextInt() % stage.encounterSpread;
        else
            spawnDelay = stage.encounterSteps;
    }

    /**
     * This is called once per tick. The first call starts the step through beginMoveUp, passing
     * noClip as ignoreCollision, and later calls continue while movingUp is set. It returns false
     * only when the step cannot start.
     */
    @Override
    public final boolean moveUp() {
        // The mover turns to face up even when the step is refused.
        faceUp();
        if (movingUp || beginMoveUp(noClip)) {
            move(0, -stepSize);
            // The carried occupant shifts by the same pixels, so the two stay aligned throughout
            // the step.
            if (pushedTarget != null) {
                ((Actor)pushedTarget.data).move(0, -stepSize);
            }
            // The test runs before moveProgress is reduced. With speed 4, the values tested are
            // 16, 12, 8 and 4, so animateStep fires on the first and third calls of each tile.
            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }
            moveProgress -= stepSize;
            if (moveProgress <= 0) {
                moveCount++;
                // The old cell is cleared before tileY takes targetY. Doing it after the
                // assignment would clear the newly entered cell instead.
                stage.flagMap[tileY][tileX] = 0;
                tileY = targetY;
                if (pushedTarget != null) {
                    applyPushResult();
                }
                // A oneShot step releases the actor's lock once the tile is reached.
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingUp = false;
            }
            // The camera is recentred on every call, including mid-step, so scrolling follows the
            // pixel movement.
            GameScreen.instance.centerCameraY();
            return true;
        }
        return false;
    }

    /**
     * The branch taken depends on which side the held target sits. A target ahead must have room
     * beyond it. A target behind follows into the mover's old cell. A target at the side needs
     * both cells in the new row.
     */
    @Override
    public final boolean beginMoveUp(boolean ignoreCollision) {
        stepSize = speed;
        targetY = (byte)(tileY - 1);
        if (movedUp) {
            // With the target directly above, the occupant moves to tileY - 2. At tileY 1 that is
            // -1, so the step is refused.
            int up1 = targetY - 1;
            if (up1 < 0 || !((Actor)pushedTarget.data).noClip && !isFree(tileX, up1)) {
                return false;
            } else {
                // Only up1 is marked here, because the mover's own target cell is the one the
                // occupant is leaving.
                markOccupied(tileX, up1);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
            }
        } else if (movedDown) {
            // With the target below, the occupant trails the mover, so its old cell belowTarget is
            // released unless it is noClip.
            int belowTarget = tileY + 1;
            if (targetY < 0 || !ignoreCollision && !isFree(tileX, targetY)) {
                return false;
            } else {
                markOccupied(tileX, targetY);
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[belowTarget][tileX] = 0;
                }
            }
        } else if (movedLeft) {
            // With the target at the side, the mover's cell and the occupant's cell in the new row
            // must both pass their own collision checks.
            if (targetY < 0) {
                return false;
            }
            int left = tileX - 1;
            if ((ignoreCollision || isFree(tileX, targetY)) && (((Actor)pushedTarget.data).noClip || isFree(left, targetY))) {
                markOccupied(tileX, targetY);
                markOccupied(left, targetY);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[tileY][left] = 0;
                }
            } else {
                return false;
            }
        } else if (movedRight) {
            if (targetY < 0) {
                return false;
            }
            int right = tileX + 1;
            if ((ignoreCollision || isFree(tileX, targetY)) && (((Actor)pushedTarget.data).noClip || isFree(right, targetY))) {
                markOccupied(tileX, targetY);
                markOccupied(right, targetY);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[tileY][right] = 0;
                }
            } else {
                return false;
            }
        } else if (targetY < 0 || !ignoreCollision && !isFree(tileX, targetY)) {
            return false;
        } else {
            // With ignoreCollision set, no cell is reserved.
            if (!ignoreCollision) {
                markOccupied(tileX, targetY);
            }
        }
        movingUp = true;
        // One tile is 16 pixels of travel, counted down by stepSize on each moveUp call.
        moveProgress = 16;
        return true;
    }

    /**
     * Runs one tick of upward movement and ignores whether it happened.
     */
    public final void stepUp() {
        moveUp();
    }

    /**
     * Same per-tick flow as moveUp, but with positive y and the downward flags.
     */
    @Override
    public final boolean moveDown() {
        faceDown();
        if (movingDown || beginMoveDown(noClip)) {
            move(0, stepSize);
            if (pushedTarget != null) {
                ((Actor)pushedTarget.data).move(0, stepSize);
            }
            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }
            moveProgress -= stepSize;
            if (moveProgress <= 0) {
                moveCount++;
                stage.flagMap[tileY][tileX] = 0;
                tileY = targetY;
                if (pushedTarget != null) {
                    applyPushResult();
                }
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingDown = false;
            }
            GameScreen.instance.centerCameraY();
            return true;
        }
        return false;
    }

    /**
     * The bottom bound is stage.height. Here the trailing and leading roles swap compared with
     * beginMoveUp.
     */
    @Override
    public final boolean beginMoveDown(boolean ignoreCollision) {
        stepSize = speed;
        targetY = (byte)(tileY + 1);
        if (movedUp) {
            // A target above now trails the mover; its cell above is released unless it is noClip.
            int above = tileY - 1;
            if (targetY >= stage.height || !ignoreCollision && !isFree(tileX, targetY)) {
                return false;
            } else {
                markOccupied(tileX, targetY);
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[above][tileX] = 0;
                }
            }
        } else if (movedDown) {
            // A target below is pushed ahead to tileY + 2, which must lie inside stage.height.
            int below = targetY + 1;
            if (below >= stage.height || !((Actor)pushedTarget.data).noClip && !isFree(tileX, below)) {
                return false;
            } else {
                markOccupied(tileX, below);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
            }
        } else if (movedLeft) {
            if (targetY >= stage.height) {
                return false;
            }
            int left = tileX - 1;
            if ((ignoreCollision || isFree(tileX, targetY)) && (((Actor)pushedTarget.data).noClip || isFree(left, targetY))) {
                markOccupied(tileX, targetY);
                markOccupied(left, targetY);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[tileY][left] = 0;
                }
            } else {
                return false;
            }
        } else if (movedRight) {
            if (targetY >= stage.height) {
                return false;
            }
            int right = tileX + 1;
            if ((ignoreCollision || isFree(tileX, targetY)) && (((Actor)pushedTarget.data).noClip || isFree(right, targetY))) {
                markOccupied(tileX, targetY);
                markOccupied(right, targetY);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[tileY][right] = 0;
                }
            } else {
                return false;
            }
        } else if (targetY >= stage.height || !ignoreCollision && !isFree(tileX, targetY)) {
            return false;
        } else {
            if (!ignoreCollision) {
                markOccupied(tileX, targetY);
            }
        }
        movingDown = true;
        moveProgress = 16;
        return true;
    }

    public final void stepDown() {
        moveDown();
    }

    /**
     * Same per-tick flow as moveUp, but along x; completion commits tileX from targetX and
     * recentres the camera horizontally.
     */
    @Override
    public final boolean moveLeft() {
        faceLeft();
        if (movingLeft || beginMoveLeft(noClip)) {
            move(-stepSize, 0);
            if (pushedTarget != null) {
                ((Actor)pushedTarget.data).move(-stepSize, 0);
            }
            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }
            moveProgress -= stepSize;
            if (moveProgress <= 0) {
                moveCount++;
                stage.flagMap[tileY][tileX] = 0;
                tileX = targetX;
                if (pushedTarget != null) {
                    applyPushResult();
                }
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingLeft = false;
            }
            GameScreen.instance.centerCameraX();
            return true;
        }
        return false;
    }

    /**
     * The left bound is 0. Targets above or below need both cells in column targetX to pass their
     * checks.
     */
    @Override
    public final boolean beginMoveLeft(boolean ignoreCollision) {
        stepSize = speed;
        targetX = (byte)(tileX - 1);
        if (movedUp) {
            if (targetX < 0) {
                return false;
            }
            int up = tileY - 1;
            if ((ignoreCollision || isFree(targetX, tileY)) && (((Actor)pushedTarget.data).noClip || isFree(targetX, up))) {
                markOccupied(targetX, tileY);
                markOccupied(targetX, up);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[up][tileX] = 0;
                }
            } else {
                return false;
            }
        } else if (movedDown) {
            int down = tileY + 1;
            if (targetX < 0 || (!ignoreCollision && !isFree(targetX, tileY)) || (!((Actor)pushedTarget.data).noClip && !isFree(targetX, down))) {
                return false;
            }
            markOccupied(targetX, tileY);
            markOccupied(targetX, down);
            if (!ignoreCollision) {
                stage.flagMap[tileY][tileX] = 0;
            }
            if (!((Actor)pushedTarget.data).noClip) {
                stage.flagMap[down][tileX] = 0;
            }
        } else if (movedLeft) {
            // A target on the left is pushed to tileX - 2. At tileX 1 that is -1, so the step is
            // refused.
            int left = targetX - 1;
            if (left < 0 || !((Actor)pushedTarget.data).noClip && !isFree(left, tileY)) {
                return false;
            }
            markOccupied(left, tileY);
            if (!ignoreCollision) {
                stage.flagMap[tileY][tileX] = 0;
            }
        } else if (movedRight) {
            if (targetX < 0) {
                return false;
            }
            // A target on the right trails into the mover's old cell, and its own cell right is
            // released unless it is noClip.
            int right = tileX + 1;
            if (ignoreCollision || isFree(targetX, tileY)) {
                markOccupied(targetX, tileY);
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[tileY][right] = 0;
                }
            } else {
                return false;
            }
        } else if (targetX < 0 || !ignoreCollision && !isFree(targetX, tileY)) {
            return false;
        } else {
            if (!ignoreCollision) {
                markOccupied(targetX, tileY);
            }
        }
        movingLeft = true;
        moveProgress = 16;
        return true;
    }

    public final void stepLeft() {
        moveLeft();
    }

    /**
     * Same per-tick flow as moveLeft, but with positive x.
     */
    @Override
    public final boolean moveRight() {
        faceRight();
        if (movingRight || beginMoveRight(noClip)) {
            move(stepSize, 0);
            if (pushedTarget != null) {
                ((Actor)pushedTarget.data).move(stepSize, 0);
            }
            if (moveProgress % 8 == 0 && animateWhileMoving) {
                animateStep();
            }
            moveProgress -= stepSize;
            if (moveProgress <= 0) {
                moveCount++;
                stage.flagMap[tileY][tileX] = 0;
                tileX = targetX;
                if (pushedTarget != null) {
                    applyPushResult();
                }
                if (oneShot) {
                    oneShot = false;
                    locked = false;
                }
                movingRight = false;
            }
            GameScreen.instance.centerCameraX();
            return true;
        }
        return false;
    }

    /**
     * The right bound is stage.width. The branches mirror beginMoveLeft with the left and right
     * roles swapped.
     */
    @Override
    public final boolean beginMoveRight(boolean ignoreCollision) {
        stepSize = speed;
        targetX = (byte)(tileX + 1);

        if (movedUp) {
            if (targetX >= stage.width) {
                return false;
            }
            int up = tileY - 1;
            if ((ignoreCollision || isFree(targetX, tileY)) &&
                (((Actor)pushedTarget.data).noClip || isFree(targetX, up))) {
                markOccupied(targetX, tileY);
                markOccupied(targetX, up);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[up][tileX] = 0;
                }
            } else {
                return false;
            }
        } else if (movedDown) {
            if (targetX >= stage.width) {
                return false;
            }
            int down = tileY + 1;
            if ((ignoreCollision || isFree(targetX, tileY)) &&
                (((Actor)pushedTarget.data).noClip || isFree(targetX, down))) {
                markOccupied(targetX, tileY);
                markOccupied(targetX, down);
                if (!ignoreCollision) {
                    stage.flagMap[tileY][tileX] = 0;
                }
                if (!((Actor)pushedTarget.data).noClip) {
                    stage.flagMap[down][tileX] = 0;
                }
            } else {
                return false;
            }
        } else if (movedLeft) {
            // A target on the left trails the mover, so only the mover's new cell is checked and
            // marked.
            if (targetX >= stage.width || (!ignoreCollision && !isFree(targetX, tileY))) {
                return false;
            }
            markOccupied(targetX, tileY);
            if (!((Actor)pushedTarget.data).noClip) {
                stage.flagMap[tileY][tileX - 1] = 0;
            }
        } else if (movedRight) {
            int aheadx = targetX + 1;
            // The bound and isFree are both checked on aheadx, where the occupant will land.
            if (aheadx >= stage.width || (!((Actor)pushedTarget.data).noClip && !isFree(aheadx, tileY))) {
                return false;
            }
            markOccupied(aheadx, tileY);
            if (!ignoreCollision) {
                stage.flagMap[tileY][tileX] = 0;
            }
        } else if (targetX >= stage.width || (!ignoreCollision && !isFree(targetX, tileY))) {
            return false;
        } else {
            if (!ignoreCollision) {
                markOccupied(targetX, tileY);
            }
        }
        movingRight = true;
        moveProgress = 16;
        return true;
    }

    public final void stepRight() {
        moveRight();
    }

    /**
     * This toggles. A new target is taken only when none is held. Otherwise any held target is
     * dropped, all direction flags are cleared and actionPressed is set.
     */
    public final void acquirePushTarget() {
        // findPushTarget runs even while a target is held. Any flag it sets then is cleared by the
        // else branch below.
        GameEvent t = findPushTarget();
        if (pushedTarget == null && t != null) {
            pushedTarget = t;
        } else {
            pushedTarget = null;
            movedUp = movedDown = movedLeft = movedRight = false;
            actionPressed = true;
        }
        // wait until all keys are released
        while (GameScreen.instance.getKeys() != 0);
    }

    /**
     * This runs only when GameData.inBattle is set, and only between tiles. A spawnType of -1
     * always allows a spawn; any other value indexes switchFlags.
     */
    public final void triggerEncounter() {
        if (!GameData.inBattle) return;
        // A null or empty spawnX means the stage has no encounter table.
        if (moveProgress > 0 || stage.spawnX == null || stage.spawnX.length <= 0) return;
        boolean canSpawn = false;
        // One enabled entry is enough to allow a spawn, so the scan stops at the first one.
        for (int i = 0; i < stage.spawnType.length; i++) {
            int flag = stage.spawnType[i];
            if (flag == -1 || GameScreen.instance.config.switchFlags[flag]) {
                canSpawn = true;
                break;
            }
        }
        // The comparison is strict: with spawnDelay 15, the battle comes on the 16th completed
        // step. resetSpawnDelay runs first, so the countdown restarts regardless of the battle's
        // outcome.
        if (canSpawn && moveCount > spawnDelay) {
            resetSpawnDelay();
            // Stage music is paused for the battle and resumed afterwards only when keysEnabled is
            // true.
            Level.pauseMusic();

            BattleScreen battle = new BattleScreen(
                GameScreen.instance.canvas,
                GameScreen.instance.graphics,
                stage.spawnX,
                stage.spawnY,
                stage.spawnType
            );
            // run() is called in sequence here. keysEnabled is read after it returns and decides
            // between game over and resuming the stage music.
            battle.run();
            boolean keysEnabled = battle.keysEnabled;
            // Clearing the static instance before requesting a collection lets the battle's
            // objects be reclaimed.
            BattleScreen.instance = null;
            System.gc();

            if (!keysEnabled) {
                GameScreen.instance.showGameOver();
            } else {
                Level.playMusic("/sound/", Level.bgmName, -1);
            }

            // Both caches are emptied after every battle, whichever branch ran above.
            RPGMIDlet.instance.dataLoader.itemCache.clear();
            RPGMIDlet.instance.dataLoader.equipmentCache.clear();
        }
    }
}
