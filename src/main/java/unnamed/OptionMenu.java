/*
 * Shows up to three labeled choices in a speak frame at the top, middle or bottom of the screen.
 * Choices whose switch flag is off are hidden. After confirmation it dispatches the chosen
 * option's action list through the Trigger, unless that option is the cancel choice.
 */
package unnamed;

import java.util.Vector;

public final class OptionMenu extends ViewBase {
  /**
   * Indexed by original option index, not by visible row; any entry may be null.
   */
  public Vector[] branches = new Vector[3];
  
  public int position;
  
  public String[] labels;
  
  public int[] requiredFlags;
  
  public int cancelIndex;
  
  public OptionMenu(int position, Vector firstBranch, Vector secondBranch, Vector thirdBranch, String[] labels, int[] requiredFlags, int reserved, int cancelIndex) {
    this.position = position;
    this.branches[0] = firstBranch;
    this.branches[1] = secondBranch;
    this.branches[2] = thirdBranch;
    this.labels = labels;
    this.requiredFlags = requiredFlags;
    this.cancelIndex = cancelIndex;
    this.kind = 19;
  }
  
  private static void runActions(Vector actions, Trigger trigger) {
    trigger.dispatch(actions);
  }
  
  public final void show(Trigger trigger) {
    int optionCount = 3;
    int cancel = this.cancelIndex;
    // Maps each visible row to its original option index.
    int[] visible = new int[3];
    // trailing empty labels are not options
    while (this.labels[optionCount - 1].equals(""))
      optionCount--; 
    int visibleCount = 0;
    int index;
    for (index = 0; index < optionCount; index++) {
      // options whose flag is not yet set are hidden, the cancel index moves with them
      if (this.requiredFlags[index] != 0 && !(GameScreen.instance.config.switchFlags[this.requiredFlags[index] - 1])) {
        // Example: with cancelIndex 2 and option 0 hidden, cancel becomes 1, which still points at
        // original option 2 once options 1 and 2 move up. Hiding the cancel option itself sets
        // cancel to -1, so no row cancels.
        if (cancel == visibleCount) {
          cancel = -1;
        } else if (cancel > visibleCount) {
          cancel--;
        } 
        // Written without advancing visibleCount, so the next shown option overwrites this slot.
        visible[visibleCount] = index;
      } else {
        visible[visibleCount] = index;
        visibleCount++;
      } 
    } 
    // Position 0 puts the frame at the top, 1 centers it and 2 puts it at the bottom; any other
    // value leaves it at the top.
    int top = 0;
    switch (this.position) {
      case 0:
        top = 0;
        break;
      case 1:
        top = (TitleCanvas.canvasHeight - (GameScreen.instance.speakFrame.getHeight())) / 2;
        break;
      case 2:
        top = TitleCanvas.canvasHeight - (GameScreen.instance.speakFrame.getHeight());
        break;
    } 
    int[] rowY = new int[3];
    // With lineHeight 20 and top 0, the rows sit at y 5, 25 and 45.
    for (index = 0; index < 3; index++)
      rowY[index] = TitleCanvas.lineHeight * index + 5 + top; 
    int textX = GameScreen.instance.cursorSprite.getWidth() + 4;
    GameScreen.instance.graphics.setColor(0, 0, 0);
    int selected = 0;
    while (true) {
      GameScreen.instance.draw();
      TextBlock.drawSpeakFrame(0, top);
      int keys = GameScreen.instance.getKeys();
      for (index = 0; index < visibleCount; index++) {
        if (!(this.labels[visible[index]].equals(""))) {
          if (selected == index) {
            GameScreen.instance.cursorSprite.setPosition(0, rowY[index]);
            GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
          } 
          GameScreen.instance.graphics.drawString(this.labels[visible[index]], textX, rowY[index], 0);
        } 
      } 
      // Key 2 moves up and wraps to the last row, key 64 moves down and wraps through the modulo,
      // and key 256 confirms and ends the loop.
      switch (keys) {
        case 2:
          if (--selected < 0)
            selected = visibleCount - 1; 
          break;
        case 64:
          selected++;
          selected %= visibleCount;
          break;
      } 
      if (keys == 256)
        break; 
      TitleCanvas.pause(100);
      GameScreen.instance.flushGraphics();
    } 
    GameScreen.instance.refreshScreen();
    // selected is a visible row, so the branch is looked up through visible.
    if (selected != cancel && this.branches[visible[selected]] != null)
      runActions(this.branches[visible[selected]], trigger); 
  }
}
