package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// MoveRouteRunner - Executes a scripted sequence of actions on an actor
public final class MoveRouteRunner extends ViewBase {

	public Vector actions;  // Sequence of MoveStep actions to execute
	public int targetId;           // Target actor slot (-1 = player)
	public boolean skipCheck;      // Flag passed to the actor's move methods

    // --- Constructor: initializes from script data stream ---
    public MoveRouteRunner(Vector actions, DataInputStream is) {
        // Kind 9 identifies this view as a move route runner.
        super.kind = 9; // ViewBase kind: move route runner
        this.actions = actions;
        try {
            // Reads must follow the stream order int, boolean, boolean. The middle boolean is read
            // and discarded. On IOException, targetId stays 0 and skipCheck stays false.
            this.targetId = is.readInt();       // actor target slot
            is.readBoolean();                   // unused value
            this.skipCheck = is.readBoolean();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    // --- Loop: continuous upward movement ---
    private static void moveUpLoop(Actor actor) {
        // moveUp must eventually clear movingUp or this loop never returns. Each step is
        // repainted.
        while (actor.movingUp) {
        	actor.moveUp();
        	GameScreen.instance.repaintFrame();
        }
    }
    
    // Moves in the direction given by a code (0 = down, 3 = up, 6 = left, 9 = right)
    private void tryMove(Actor actor, int direction) {
    	boolean skipBack = this.skipCheck;
    	// The actor stays locked for the whole move, including the stepping loop.
    	actor.locked = true;  // Locked while the scripted move runs
        // Codes other than 0, 3, 6 and 9 change nothing besides the lock.
        switch (direction) {
            case 0: {
                if (actor.beginMoveDown(skipBack)) {
                    moveDownLoop(actor);
                    break;
                }
                break;
            }
            case 3: {
                if (actor.beginMoveUp(skipBack)) {
                	moveUpLoop(actor);
                    break;
                }
                break;
            }
            case 6: {
                if (actor.beginMoveLeft(skipBack)) {
                	moveLeftLoop(actor);
                    break;
                }
                break;
            }
            case 9: {
                if (actor.beginMoveRight(skipBack)) {
                	moveRightLoop(actor);
                    break;
                }
                break;
            }
        }
        actor.locked = false; // Unlock movement
    }
    
    // --- Executes a sequence of effects for a given actor ---
    // Handles directional movement, facing, tile teleport, sleep delays, moving toward/away from the player
    private void runActions(Actor actor, Vector effectSequence) {
    	boolean skipBack = this.skipCheck;
    	
    	MoveStep currentEffect;  // Current effect in the sequence
    	// The start tile is cleared before moving, and the final tile is marked after the last
    	// effect.
    	actor.stage.flagMap[actor.tileY][actor.tileX] = 0;  // Clear old tile marker
    	
        for (int i = 0; i < effectSequence.size(); ++i) {
            currentEffect = (MoveStep)effectSequence.elementAt(i);
            switch (currentEffect.kind) {
                case 0: { // Move up
                    if (actor.beginMoveUp(skipBack)) {
                        moveUpLoop(actor);
                        break;
                    }
                    break;
                }
                case 1: { // Move down
                    if (actor.beginMoveDown(skipBack)) {
                        moveDownLoop(actor);
                        break;
                    }
                    break;
                }
                case 2: { // Move left
                    if (actor.beginMoveLeft(skipBack)) {
                        moveLeftLoop(actor);
                        break;
                    }
                    break;
                }
                case 3: { // Move right
                    if (actor.beginMoveRight(skipBack)) {
                        moveRightLoop(actor);
                        break;
                    }
                    break;
                }
                case 4: { // Move in random direction
                    // Java's % keeps the sign, so this yields -9..9. Only 0, 3, 6 and 9 move;
                    // other results leave the actor still.
                    this.tryMove(actor, (Actor.random.nextInt() % 10));
                    break;
                }
                case 5: { // Move toward player
                    // The player (the only PushingMover) does not move toward itself. Vertical
                    // distance is closed before horizontal.
                    if (actor instanceof PushingMover) break;
                    if (((Actor)GameScreen.instance.player).tileY < actor.tileY) {
                        if (!actor.beginMoveUp(skipBack)) break;
                        moveUpLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileY > actor.tileY) {
                        if (!actor.beginMoveDown(skipBack)) break;
                        moveDownLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileX < actor.tileX) {
                        if (!actor.beginMoveLeft(skipBack)) break;
                        moveLeftLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileX <= actor.tileX) break;
                    if (!actor.beginMoveRight(skipBack)) break;
                    moveRightLoop(actor);
                    break;
                }
                case 6: { // Move away from player
                    if (actor instanceof PushingMover) break;
                    if (((Actor)GameScreen.instance.player).tileY > actor.tileY) {
                        if (!actor.beginMoveUp(skipBack)) break;
                        moveUpLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileY < actor.tileY) {
                        if (!actor.beginMoveDown(skipBack)) break;
                        moveDownLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileX >= actor.tileX) {
                        if (!actor.beginMoveLeft(skipBack)) break;
                        moveLeftLoop(actor);
                        break;
                    }
                    if (((Actor)GameScreen.instance.player).tileX > actor.tileX) break;
                    if (!actor.beginMoveRight(skipBack)) break;
                    moveRightLoop(actor);
                    break;
                }
                case 7: { // Move in the actor's current direction
                    this.tryMove(actor, actor.state);
                    break;
                }
                case 8: { // Move opposite to the actor's current direction
                    this.tryMoveAlt(actor, actor.state);
                    break;
                }
                case 9: { // Teleport to specified tile coordinates
                    // Only the player passes true to moveTiles.
                    if (this.targetId == -1) { // Player actor
                        actor.moveTiles(currentEffect.firstValue, currentEffect.secondValue, true);
                        break;
                    }
                    actor.moveTiles(currentEffect.firstValue, currentEffect.secondValue, false);
                    break;
                }
                case 10: { // Sleep / delay in milliseconds
                    try {
                        // param1 is the delay in milliseconds. An interrupt just ends the delay
                        // early.
                        Thread.sleep(currentEffect.firstValue);
                        break;
                    }
                    catch (Exception e) {
                        break;
                    }
                }
                case 11: { // Face up
                    actor.faceUp();
                    break;
                }
                case 12: { // Face down
                    actor.faceDown();
                    break;
                }
                case 13: { // Face left
                    actor.faceLeft();
                    break;
                }
                case 14: { // Face right
                    actor.faceRight();
                    break;
                }
                case 15: { // Set movement speed
                    actor.speed = currentEffect.firstValue;
                    break;
                }
                case 16: { // Set idle threshold
                    actor.idleThreshold = currentEffect.firstValue;
                    break;
                }
            }
            // Every effect, including a failed move, is followed by a repaint and an idleTicks
            // pause.
            GameScreen.instance.repaintFrame(); // Redraw after each effect
            TitleCanvas.pause(actor.idleTicks); // Brief pause between actions
        }
        actor.markOccupied(actor.tileX, actor.tileY); // Mark tile as occupied
    }
    
    // Alternate move variant (mirrors the move direction: up->down, down->up, left->right, right->left)
    private void tryMoveAlt(Actor actor, int direction) {
    	boolean skipBack = this.skipCheck;
    	actor.locked = true;
        switch (direction) {
            case 0: {
                if (actor.beginMoveUp(skipBack)) {  // swapped: move up instead of down
                    moveUpLoop(actor);
                    break;
                }
                break;
            }
            case 3: {
                if (actor.beginMoveDown(skipBack)) {  // swapped: move down instead of up
                	moveDownLoop(actor);
                    break;
                }
                break;
            }
            case 6: {
                if (actor.beginMoveRight(skipBack)) {  // swapped: move right instead of left
                	moveRightLoop(actor);
                    break;
                }
                break;
            }
            case 9: {
                if (actor.beginMoveLeft(skipBack)) {  // swapped: move left instead of right
                	moveLeftLoop(actor);
                    break;
                }
                break;
            }
        }
        actor.locked = false;
    }
    
    // --- Movement loops for continuous directional movement (used by scripted sequences) ---
    private static void moveDownLoop(Actor actor) {
        // moveDown must eventually clear movingDown or this loop never returns.
        while (actor.movingDown) {
        	actor.moveDown();
        	GameScreen.instance.repaintFrame();
        }
    }

    private static void moveLeftLoop(Actor actor) {
        // moveLeft must eventually clear movingLeft or this loop never returns.
        while (actor.movingLeft) {
        	actor.moveLeft();
        	GameScreen.instance.repaintFrame();
        }
    }

    private static void moveRightLoop(Actor actor) {
        // moveRight must eventually clear movingRight or this loop never returns.
        while (actor.movingRight) {
        	actor.moveRight();
        	GameScreen.instance.repaintFrame();
        }
    }
    
    // --- Main execute: finds the target actor and runs the action sequence on it ---
    public final void execute() {
    	GameEvent actor;
        int i;
        int slotId = this.targetId;
        Vector effects = this.actions;
        i = 0;
        // With an empty chapter list nothing runs, even for the player target.
        while (i < GameScreen.instance.level.events.size()) {
            actor = (GameEvent)GameScreen.instance.level.events.elementAt(i);
            if (slotId == -1) {  // Target is the player
                this.runActions(GameScreen.instance.player, effects);
                break;
            }
            if (actor.slot != slotId) {
                ++i;
                continue;
            }
            // The first event with a matching slot ends the search, whether or not it runs.
            if (actor.data.imageName != null) {  // Only run if actor has an image (i.e., exists)
                this.runActions(actor.data, effects);
            }
            break;
        }
    }

}
