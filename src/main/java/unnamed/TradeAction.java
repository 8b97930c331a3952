/*
 * Stores the item list, two ints and six texts of a trade scene. When executed, it runs a
 * TradeScreen with them until that screen returns, then clears the data loader's item and
 * equipment caches and refreshes the game screen.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

public final class TradeAction extends ViewBase {
  public Vector items;
  
  public int firstValue;
  
  public int secondValue;
  
  public String firstText;
  
  public String secondText;
  
  public String thirdText;
  
  public String fourthText;
  
  public String fifthText;
  
  public String sixthText;
  
  public TradeAction(Vector items, String firstText, String secondText, String thirdText, String fourthText, String fifthText, String sixthText, int firstValue, int secondValue) {
    this.items = items;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.kind = 3;
  }
  
  /**
   * TradeScreen.run blocks until the trade ends. Its values are passed positionally, ints before
   * texts, so their order must match that constructor's. Both caches are cleared and gc is called
   * after the trade, before the screen is redrawn.
   */
  public final void execute() {
    Vector items = this.items;
    int firstValue = this.firstValue;
    int secondValue = this.secondValue;
    String firstText = this.firstText;
    String secondText = this.secondText;
    String thirdText = this.thirdText;
    String fourthText = this.fourthText;
    String fifthText = this.fifthText;
    String sixthText = this.sixthText;
    (new TradeScreen(GameScreen.instance.canvas, GameScreen.instance.graphics, items, firstValue, secondValue, firstText, secondText, thirdText, fourthText, fifthText, sixthText)).run();
    RPGMIDlet.instance.dataLoader.itemCache.clear();
    RPGMIDlet.instance.dataLoader.equipmentCache.clear();
    System.gc();
    GameScreen.instance.refreshScreen();
  }
}
