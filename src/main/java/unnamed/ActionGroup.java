/*
 * Models a battle trigger: up to three conditions fixed at construction (an exact round, an ally
 * unit at or below a health percentage, an enemy slot at or below a health percentage) plus a list
 * of BattleScene tasks. conditionsMet reads the shared BattleScreen.instance and requires every
 * enabled condition. runTasks performs each enabled task by its actionType and disables it. The
 * group stays active until a pass leaves no task enabled, after which conditionsMet returns false,
 * so an ordinary group fires once. The static helpers work on Vectors of groups.
 */
package unnamed;

import java.util.Vector;

public final class ActionGroup {

    /**
     * Throws NullPointerException for a null vector, unlike anyActive.
     */
    public static int sizeOf(Vector vector) {
        return vector.size();
    }

    /**
     * Returns true as soon as one element has active set; a null or empty vector gives false.
     * Every element must be an ActionGroup or the cast throws.
     */
    public static boolean anyActive(Vector vector) {
        boolean found;

        if (vector != null) {
            for (int idx = 0; idx < vector.size(); ++idx) {
                if (((ActionGroup) vector.elementAt(idx)).active) {
                    return true;
                }
            }
            found = false;
        } else {
            found = false;
        }

        return found;
    }

    /**
     * Set by the constructor when any check is enabled and cleared by runTasks once no task
     * remains enabled; while false, conditionsMet returns false.
     */
    public boolean active = false;

    public Vector tasks;  // Collection of action objects to run
    /**
     * Each has-flag is set only by the constructor; a cleared flag makes its condition count as
     * met in conditionsMet.
     */
    private boolean hasRoundCheck = false;
    private boolean hasAllyCheck = false;
    private boolean hasEnemyCheck = false;
    private int targetRound;  // Round the trigger waits for
    private int allyActorId;  // Ally unit kind to monitor
    private int allyPercent;  // Health percent threshold for that kind
    private int enemySlot;  // Enemy unit slot to monitor
    private int enemyPercent;  // Health percent threshold for that enemy

    /**
     * Passing -1 disables the round, ally or enemy check, and the percentage paired with a
     * disabled check is ignored. With all three at -1, active stays false and the conditions are
     * never reported met. Example: ActionGroup(3, -1, 0, 2, 50) waits for round 3 and for enemy
     * slot 2 at or below 50 percent.
     */
    public ActionGroup(int round, int actorId, int allyHealthPercent, int slot, int enemyHealthPercent) {
        if (round != -1) {
            hasRoundCheck = true;
            active = true;
            targetRound = round;
        }
        if (actorId != -1) {
            hasAllyCheck = true;
            active = true;
            allyActorId = actorId;
            allyPercent = allyHealthPercent;
        }
        if (slot != -1) {
            hasEnemyCheck = true;
            active = true;
            enemySlot = slot;
            enemyPercent = enemyHealthPercent;
        }
    }

    /**
     * Requires at least one addTask call first, since tasks is null until then. Tasks already
     * disabled are skipped but still counted below.
     */
    public final void runTasks() {
        boolean anyStillActive = false;
        
        for (int idx = 0; idx < tasks.size(); ++idx) {
            BattleScene task = (BattleScene) tasks.elementAt(idx);
            
            // Each recognized type calls its action and then disables the task, so a later call
            // does not run it again.
            if (task.enabled) {
                switch (task.actionType) {
                    case 0:
                        task.endBattle();
                        task.enabled = false;
                        break;
                    case 1:
                        task.showText();
                        task.enabled = false;
                        break;
                    case 2:
                        task.playMusic();
                        task.enabled = false;
                        break;
                    case 3:
                        task.replaceLayer();
                        task.enabled = false;
                        break;
                    case 4:
                        task.changeStats();
                        task.enabled = false;
                        break;
                    case 5:
                        task.applyActorEffects();
                        task.enabled = false;
                        break;
                    case 6:
                        task.adjustActors();
                        task.enabled = false;
                        break;
                    case 7:
                        task.adjustActorCounters();
                        task.enabled = false;
                        break;
                    case 8:
                        task.transformEnemy();
                        task.enabled = false;
                        break;
                    case 9:
                        task.equipItem();
                        task.enabled = false;
                        break;
                    case 10:
                        task.adjustSpriteValues();
                        task.enabled = false;
                        break;
                    case 11:
                        task.adjustSpriteCounters();
                        task.enabled = false;
                        break;
                    case 12:
                        task.updateListEntry();
                        task.enabled = false;
                        break;
                    case 13:
                        task.changeSelectedStats();
                        task.enabled = false;
                        break;
                    // Type 14, and any type outside 0 to 24, is not run and stays enabled. A group
                    // holding such a task therefore never goes inactive here.
                    default:
                        break;
                    case 15:
                        task.revealSprite();
                        task.enabled = false;
                        break;
                    case 16:
                        task.applySpriteEffects();
                        task.enabled = false;
                        break;
                    case 17:
                        task.resetActors();
                        task.enabled = false;
                        break;
                    case 18:
                        task.resetSprites();
                        task.enabled = false;
                        break;
                    case 19:
                        task.replaceActor();
                        task.enabled = false;
                        break;
                    case 20:
                        task.playAnimation();
                        task.enabled = false;
                        break;
                    case 21:
                        task.shakeBackground();
                        task.enabled = false;
                        break;
                    case 22:
                        task.applyAction();
                        task.enabled = false;
                        break;
                    case 23:
                        task.lockInput();
                        task.enabled = false;
                        break;
                    case 24:
                        task.unlockInput();
                        task.enabled = false;
                }
            }
            
            // Read after the switch, so only tasks this pass left enabled, such as type 14, keep
            // the group active.
            anyStillActive |= task.enabled;
        }
        
        if (!anyStillActive) {
            active = false;
        }
    }

    /**
     * Creates the vector on first use, so a group that never gets a task keeps tasks null.
     */
    public final void addTask(BattleScene task) {
        if (tasks == null) {
            tasks = new Vector();
        }
        tasks.addElement(task);
    }

    /**
     * Returns false while inactive. Otherwise each enabled check is evaluated against
     * BattleScreen.instance and the results are joined with non-short-circuit AND, a disabled
     * check counting as true.
     */
    public final boolean conditionsMet() {
        boolean roundCondition = false;
        boolean allyCondition = false;
        boolean enemyCondition = false;
        boolean allConditionsMet = false;

        if (active) {
            // The round must match exactly; any earlier or later round fails.
            if (hasRoundCheck && BattleScreen.instance.roundCount == targetRound) {
                roundCondition = true;
            }

            if (hasAllyCheck) {
                BattleUnit[] allyUnits = BattleScreen.instance.allyUnits;
                allyCondition = false;

                // One matching unit is enough. The percentage uses integer division, which
                // truncates: 49 points of 150 gives 4900 / 150 = 32, meeting a threshold of 32.
                // getMaxHealth must not be zero, or the division throws.
                for (int idx = 0; idx < allyUnits.length; ++idx) {
                    if (allyUnits[idx].stats.level == allyActorId && 
                            (allyUnits[idx].stats.points * 100 / allyUnits[idx].getMaxHealth()) <= allyPercent) {
                        allyCondition = true;
                    }
                }
            }

            if (hasEnemyCheck) {
                BattleUnit[] enemyUnits = BattleScreen.instance.enemyUnits;
                // enemySlot must be a valid slot in enemyUnits. A defeated enemy at 0 health
                // meets any threshold of 0 or above.
                if ((enemyUnits[enemySlot].stats.points * 100 / enemyUnits[enemySlot].getMaxHealth()) <= enemyPercent) {
                    enemyCondition = true;
                }
            }

            allConditionsMet = (!hasRoundCheck ? true : roundCondition) 
                    & (!hasAllyCheck ? true : allyCondition) 
                    & (!hasEnemyCheck ? true : enemyCondition);
        }

        return allConditionsMet;
    }
}
