/*
 * Holds one battle's enemy ids and three optional action lists. When resolved, it runs the battle
 * to its end and then dispatches, through the given Trigger, the lists that match the outcome.
 */
package unnamed;

import java.util.Vector;

public final class BattleResult extends ViewBase {
  public int[] enemyIds;
  
  public Vector continueActions;
  
  public Vector defeatActions;
  
  public Vector winActions;
  
  public BattleResult(int[] enemyIds, Vector continueActions, Vector defeatActions, Vector winActions) {
    this.enemyIds = enemyIds;
    this.continueActions = continueActions;
    this.defeatActions = defeatActions;
    this.winActions = winActions;
    this.kind = 2;
  }
  
  private static void runActions(Vector actions, Trigger trigger) {
    trigger.dispatch(actions);
  }
  
  /**
   * Pauses music and blocks in BattleScreen.run until the battle finishes. A mode of 3 counts as a
   * win, and keysEnabled decides between continue and defeat. A win can run both the win list and
   * the continue list, in that order. Returns true only when the game-over screen was shown.
   */
  public final boolean resolve(Trigger trigger) {
    int[] enemyIds = this.enemyIds;
    Vector continueActions = this.continueActions;
    Vector defeatActions = this.defeatActions;
    Vector winActions = this.winActions;
    Level.pauseMusic();
    BattleScreen battleScreen = new BattleScreen(GameScreen.instance.canvas, GameScreen.instance.graphics, enemyIds);
    battleScreen.run();
    boolean keysEnabled = battleScreen.keysEnabled;
    boolean won = battleScreen.mode == 3;
    // Drops the static battle screen reference before gc so that its memory can be reclaimed.
    BattleScreen.instance = null;
    System.gc();
    if (won) {
      if (winActions != null)
        runActions(winActions, trigger); 
      Level.playMusic("/sound/", Level.bgmName, -1);
    } 
    if (keysEnabled) {
      if (continueActions != null)
        runActions(continueActions, trigger); 
      Level.playMusic("/sound/", Level.bgmName, -1);
    } else {
      // without defeat actions the game is over
      if (defeatActions == null) {
        GameScreen.instance.showGameOver();
        return true;
      } 
      runActions(defeatActions, trigger);
    } 
    return false;
  }
}
