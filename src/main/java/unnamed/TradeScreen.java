/*
 * Runs a modal shop screen for buying or selling inventory entries, drawing to a GameCanvas and
 * polling its key states directly. run() draws once, then loops every 100 ms: it reads keys
 * through handleBuyKeys or handleSellKeys and repaints through drawBuyScreen or drawSellScreen,
 * until running goes false. Each repaint rebuilds the whole frame. The list painters also choose
 * the selection: they set selectedItem or selectedEquip and countInfo for the highlighted row, and
 * drawSlots, drawDescription and the count text then read those. Confirming opens a nested yes/no
 * loop in confirmBuy or confirmSell, which moves gold and inventory through
 * RPGMIDlet.instance.dataLoader and shows the outcome for one second. Up to three party members
 * from partyManager appear as portraits, each with the attack or defense difference the selected
 * equipment would make.
 */
package unnamed;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is a full-screen trade menu that runs its own input and paint loop inside run(). Up and
 * down pick a row, and left and right set a quantity. In mode 1, confirming charges
 * dataLoader.gold at price times multiplier per unit. In mode 2, it credits price divided by
 * multiplier.
 */
public final class TradeScreen
{
    /**
     * Every screen position is set as an offset from TitleCanvas.originX and originY, then the
     * sprites are loaded. The four message arguments p1 to p4 replace the TextStrings defaults
     * unless they are empty. None of them may be null, because equals is called on each. In mode
     * 2, run() replaces vec with a list built from the inventory.
     */
    public TradeScreen(GameCanvas canvas, Graphics g, Vector vec, int mode, int mult, 
            String files, String title, String p1, String p2, String p3, String p4)
    {
        visibleRows = 4;
        running = true;
        rowHeight = 18;
        countInfo = new int[2];
        titleX = TitleCanvas.originX + 6;
        titleY = TitleCanvas.originY + 4;
        moneyX = TitleCanvas.originX + 160;
        moneyY = TitleCanvas.originY + 9;
        upArrowX = TitleCanvas.originX + 158;
        upArrowY = TitleCanvas.originY + 58;
        downArrowX = TitleCanvas.originX + 158;
        downArrowY = TitleCanvas.originY + 132;
        slotX = TitleCanvas.originX + 6;
        slotY = TitleCanvas.originY + 25;
        itemNameX = TitleCanvas.originX + 7;
        listY = TitleCanvas.originY + 65;
        priceX = TitleCanvas.originX + 130;
        priceY = TitleCanvas.originY + 68;
        explainX = TitleCanvas.originX + 4;
        explainY = TitleCanvas.originY + 138;
        portraitX = 5;
        portraitY = 161;
        yesLabel = TextStrings.yesText();
        noLabel = TextStrings.noText();
        emptyMessage = TextStrings.exitPrompt();
        numberBuffer = TextStrings.hasItemMessage();
        zeroText = TextStrings.noItemMessage();
        partialText = TextStrings.tooManyItemsMessage();
        failText = TextStrings.noMoneyMessage();
        sellTitle = TextStrings.sellPrompt();
        buyTitle = TextStrings.buyPrompt();
        yesX = TitleCanvas.originX + 92;
        noX = TitleCanvas.originX + 132;
        optionY = TitleCanvas.originY + 179;
        yesCursorX = TitleCanvas.originX + 70;
        noCursorX = TitleCanvas.originX + 112;
        digits = TextStrings.digitChars();
        modeTitleX = TitleCanvas.originX + 52;
        modeTitleY = TitleCanvas.originY + 160;
        layers = new LayerManager();
        // charsPerLine is how many characters fit in the 168-pixel description strip;
        // drawDescription scrolls only text longer than this.
        charsPerLine = 168 / TitleCanvas.charWidth;
        // This starting value is replaced by drawDescription on the first repaint that shows a
        // description.
        scrollPos = explainX;
        // Description text is drawn into this 168 by 19 offscreen image and then copied to the
        // screen, so text that scrolls out of the strip is clipped at the image edges.
        textImage = Image.createImage(168, 19);
        textGraphics = textImage.getGraphics();
        this.canvas = canvas;
        graphics = g;
        tradeItems = vec;
        this.mode = mode;
        multiplier = mult;
        imageName = files;
        this.title = title;
        if(!p1.equals(""))
            numberBuffer = p1.toCharArray();
        if(!p2.equals(""))
            zeroText = p2.toCharArray();
        if(!p3.equals(""))
            partialText = p3.toCharArray();
        if(!p4.equals(""))
            failText = p4.toCharArray();
        // Must run before the next two lines, which read itemImage's width, and before run(),
        // since every sprite is created there.
        loadAssets();
        // Lays out the message area to the right of the portrait: digitsPerLine is the number of
        // characters per line, keeping 8 pixels of margin. With a 40-pixel portrait and 6-pixel
        // characters it is (176 - 40 - 8) / 6 = 21.
        digitsPerLine = (176 - itemImage.getWidth() - 8) / TitleCanvas.charWidth;
        // numberX centres that text block in the space right of the portrait. In the same example
        // the block is 21 * 6 = 126 pixels wide, so numberX = originX + 40 + (176 - 40 - 126) / 2
        // = originX + 45.
        numberX = TitleCanvas.originX + itemImage.getWidth() + (176 - itemImage.getWidth() - digitsPerLine * TitleCanvas.charWidth) / 2;
        // The description strip uses the screen's font, so its text matches the rest of the
        // screen.
        textGraphics.setFont(g.getFont());
    }

    /**
     * Copies the first two values returned by dataLoader.findSlot for an id into countInfo, or
     * sets both to 0 when nothing is found. The list painters call this for the highlighted row on
     * each repaint, so countInfo is refreshed before drawSlots and the count text run.
     */
    private void loadCounts(int i)
    {
        int counts[] = RPGMIDlet.instance.dataLoader.findSlot(i);
        if(counts != null)
        {
            countInfo[0] = counts[0];
            countInfo[1] = counts[1];
        } else
        {
            countInfo[0] = 0;
            countInfo[1] = 0;
        }
    }

    /**
     * Draws a non-negative number so that x j is where its last digit goes. The ones digit is
     * painted first, and each further digit goes one frame width to the left. For 305 it paints 5
     * at j, 0 at j - w and 3 at j - 2w. Zero is drawn as a single frame 0, and a negative value
     * draws nothing.
     */
    private void drawCount(int i, int j, int k)
    {
        digitSprite.setPosition(j, k);
        if(i == 0)
        {
            digitSprite.setFrame(0);
            digitSprite.paint(graphics);
        }
        int digit;
        // For non-negative i, (i - digit) / 10 equals i / 10. The frame index is the digit itself,
        // so the digit sheet needs ten equal frames in order.
        for(; i > 0; i = (i - digit) / 10)
        {
            digit = i % 10;
            digitSprite.setFrame(digit);
            digitSprite.paint(graphics);
            digitSprite.move(-digitSprite.getWidth(), 0);
        }

    }

    /**
     * Decorates visible row i as the selected row: the cursor bar across it, then the quantity
     * picker at the right edge. Reading right to left, the picker is arrow frame 0, the current
     * quantity and arrow frame 1. Everything sits rowHeight * i below listY. Because quantity
     * stays within 0 to 9, one digit width between the arrows is enough.
     */
    private void drawRow(int i)
    {
        cursor.setPosition(TitleCanvas.originX, listY + rowHeight * i);
        cursor.paint(graphics);
        spinArrow.setFrame(0);
        spinArrow.setPosition((176 - spinArrow.getWidth() - 5) + TitleCanvas.originX, (listY + rowHeight * i) + 1);
        spinArrow.paint(graphics);
        drawCount(quantity, ((176 - spinArrow.getWidth()) - digitSprite.getWidth()) - 5 + TitleCanvas.originX, listY + rowHeight * i + 3);
        spinArrow.setFrame(1);
        spinArrow.setPosition((((176 - spinArrow.getWidth() * 2) - digitSprite.getWidth()) - 5) + TitleCanvas.originX, (listY + rowHeight * i) + 1);
        spinArrow.paint(graphics);
    }

    /**
     * Draws a stat difference with sprites chosen by sign. Non-negative values use addDigits
     * followed by addLabel; negative values use delDigits and delLabel with the absolute value.
     * Digits go right to left from j in steps of digitSprite's width, and the label lands one step
     * left of the last digit. For -12 it draws 2 at j, 1 at j - w and the label at j - 2w. For 0
     * it draws frame 0 at j and the label at j - w.
     */
    private void drawSignedNumber(int i, int j, int k)
    {
        int digit;
        if(i >= 0)
        {
            addDigits.setPosition(j, k);
            if(i == 0)
            {
                addDigits.setFrame(0);
                addDigits.paint(graphics);
                addDigits.move(-digitSprite.getWidth(), 0);
            }
            for(; i > 0; i = (i - digit) / 10)
            {
                digit = i % 10;
                addDigits.setFrame(digit);
                addDigits.paint(graphics);
                addDigits.move(-digitSprite.getWidth(), 0);
            }

            addLabel.setPosition(addDigits.getX(), k);
            addLabel.paint(graphics);
        } else
        {
            delDigits.setPosition(j, k);
            for(i = Math.abs(i); i > 0; i = (i - digit) / 10)
            {
                digit = i % 10;
                delDigits.setFrame(digit);
                delDigits.paint(graphics);
                delDigits.move(-digitSprite.getWidth(), 0);
            }

            delLabel.setPosition(delDigits.getX(), k);
            delLabel.paint(graphics);
        }
    }

    /**
     * Returns what the hero currently wears in the same equipment type as entry, as reported by
     * Hero.getEquipment. drawSlot treats a null result as wearing nothing, so the full stat of the
     * selected piece counts as the difference.
     */
    private static EquipmentData findEquipSlot(EquipmentData entry, Hero hero)
    {
        return hero.getEquipment(entry.type);
    }

    /**
     * Linear search of entry.skillIds for i; an empty array gives false. drawSlot passes each
     * hero's level field here, so only heroes whose level value appears in the list get a
     * comparison.
     */
    private static boolean containsId(int i, EquipmentData entry)
    {
        boolean flag = false;
        for(int j = 0; j < entry.skillIds.length; j++)
            if(i == entry.skillIds[j])
            {
                flag = true;
                break;
            }

        return flag;
    }

    /**
     * Paints one party slot: the hero sprite, the attack label to its right and the defense label
     * below it. When the selected equipment lists this hero, the method compares the new piece
     * with the hero's current piece of the same type and draws the difference at x offset j. Type
     * 0 compares attack; any other type compares defense. For example, selected attack 12 against
     * a worn 8 draws 4 with the add label. If the hero already wears this exact piece, the
     * equipped mark replaces the number and countInfo is adjusted instead.
     */
    private void drawSlot(Sprite sprite, int i, int j)
    {
        sprite.paint(graphics);
        atkLabel.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
        atkLabel.paint(graphics);
        defLabel.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY() + atkLabel.getHeight() + 7);
        defLabel.paint(graphics);
        // heroes[i] is set for every slot sprite that is not null, because loadAssets creates slot
        // i only together with heroes[i].
        if(selectedEquip != null && containsId(heroes[i].level, selectedEquip))
        {
            EquipmentData entry = findEquipSlot(selectedEquip, heroes[i]);
            short entryValue = 0;
            short selectedValue;
            if(selectedEquip.type == 0)
            {
                if(entry != null)
                {
                    entryValue = entry.attack;
                    if(entry.id == selectedEquip.id)
                    {
                        // Already equipped by this hero
                        equippedLabel.setPosition(atkLabel.getX() + atkLabel.getWidth(), atkLabel.getY());
                        equippedLabel.paint(graphics);
                        // When the inventory holds none of this piece, the worn copy is counted as
                        // one owned, under this id, so the count text shows 1 instead of the zero
                        // message. Otherwise the counts are reloaded from the inventory first, and
                        // in buy mode one is added for the worn copy. The reload means repeated
                        // repaints do not keep adding to an already raised count.
                        if(countInfo[0] == 0)
                        {
                            countInfo[0] = selectedEquip.id;
                            countInfo[1] = 1;
                            return;
                        }
                        loadCounts(selectedEquip.id);
                        if(mode == 1)
                        {
                            countInfo[1]++;
                        }
                        return;
                    }
                    selectedValue = selectedEquip.attack;
                } else
                {
                    selectedValue = selectedEquip.attack;
                }
                drawSignedNumber(selectedValue - entryValue, TitleCanvas.originX + j, TitleCanvas.originY + 28);
            } else
            {
                if(entry != null)
                {
                    entryValue = entry.defense;
                    if(entry.id == selectedEquip.id)
                    {
                        // Already equipped by this hero
                        equippedLabel.setPosition(defLabel.getX() + defLabel.getWidth(), defLabel.getY());
                        equippedLabel.paint(graphics);
                        // Same counting as the attack branch, keyed by entry.id, which equals
                        // selectedEquip.id here.
                        if(countInfo[0] == 0)
                        {
                            countInfo[0] = entry.id;
                            countInfo[1] = 1;
                            return;
                        }
                        loadCounts(entry.id);
                        if(mode == 1)
                        {
                            countInfo[1]++;
                        }
                        return;
                    }
                    selectedValue = selectedEquip.defense;
                } else
                {
                    selectedValue = selectedEquip.defense;
                }
                // Defense differences go on the second line, 18 pixels below the attack
                // difference.
                drawSignedNumber(selectedValue - entryValue, TitleCanvas.originX + j, TitleCanvas.originY + 46);
            }
        }
    }

    /**
     * The x offsets 54, 110 and 166 are 56 pixels apart, the same spacing loadAssets uses between
     * slot sprites, so each difference sits beside its own hero.
     */
    private void drawSlots()
    {
        if(slot0 != null)
            drawSlot(slot0, 0, 54);
        if(slot1 != null)
            drawSlot(slot1, 1, 110);
        if(slot2 != null)
            drawSlot(slot2, 2, 166);
    }

    /**
     * Paints up to visibleRows entries starting at scrollOffset. As a side effect it makes the
     * highlighted entry the current selection and loads its counts. Nothing else in buy mode sets
     * the selection, so the list must be painted before drawSlots, drawDescription and the count
     * text in each frame. An entry that is neither ItemData nor EquipmentData still takes a row
     * but draws nothing. scrollOffset plus the drawn rows must stay within the Vector, or
     * elementAt throws.
     */
    private void drawBuyItemList()
    {
        int row = 0;
        // With 2 entries only rows 0 and 1 are drawn; with 9 entries rows 0 to 3 are drawn.
        int rows = Math.min(tradeItems.size(), visibleRows);
        do
        {
            if(row < rows)
            {
                Object obj = tradeItems.elementAt(row + scrollOffset);
                if(obj instanceof ItemData)
                {
                    ItemData item = (ItemData)obj;
                    if(cursorIndex == row + scrollOffset)
                    {
                        // This colour stays in effect for the name drawn after drawRow, so the
                        // highlighted entry's name comes out yellow.
                        graphics.setColor(0xeefb04);
                        drawRow(row);
                        selectedItem = item;
                        selectedEquip = null;
                        loadCounts(item.itemId);
                    } else
                    {
                        graphics.setColor(0xffffff);
                    }
                    // trade_icon is cut into six frames, so both type fields must lie in 0 to 5.
                    icon.setFrame(item.type);
                    icon.setPosition(itemNameX, listY + rowHeight * row);
                    icon.paint(graphics);
                    // The list price here is price * multiplier, while drawSellItemList shows
                    // price / multiplier for the same entry.
                    drawCount(item.price * multiplier, priceX, priceY + rowHeight * row);
                    graphics.drawString(item.name, itemNameX + icon.getWidth(), listY + rowHeight * row, 0);
                } else
                if(obj instanceof EquipmentData)
                {
                    EquipmentData equip = (EquipmentData)obj;
                    if(cursorIndex == row + scrollOffset)
                    {
                        graphics.setColor(0xeefb04);
                        drawRow(row);
                        selectedEquip = equip;
                        selectedItem = null;
                        loadCounts(equip.id);
                    } else
                    {
                        graphics.setColor(0xffffff);
                    }
                    icon.setFrame(equip.type);
                    icon.setPosition(itemNameX, listY + rowHeight * row);
                    icon.paint(graphics);
                    drawCount(equip.price * multiplier, priceX, priceY + rowHeight * row);
                    graphics.drawString(equip.name, itemNameX + icon.getWidth(), listY + rowHeight * row, 0);
                }
            } else
            {
                return;
            }
            row++;
        } while (true);
    }

    /**
     * The up arrow shows when rows are hidden above, and the down arrow when rows remain below.
     * With 6 entries, offset 1 shows both because 1 + 4 < 6, while offset 2 shows only the up
     * arrow.
     */
    private void drawScrollArrows()
    {
        if(scrollOffset > 0)
        {
            scrollArrow.setPosition(upArrowX, upArrowY);
            scrollArrow.setFrame(0);
            scrollArrow.paint(graphics);
        }
        if(scrollOffset + visibleRows < tradeItems.size())
        {
            scrollArrow.setPosition(downArrowX, downArrowY);
            scrollArrow.setFrame(1);
            scrollArrow.paint(graphics);
        }
    }

    /**
     * Long text moves 2 pixels left on each repaint, and restarts at charWidth * charsPerLine, the
     * strip's right edge, once it has fully left the strip. With 6-pixel characters and 40
     * characters of text, it restarts after dropping below -240. With no selection the strip is
     * not redrawn at all. scrollPos is shared between entries, so moving to another long text
     * keeps the current offset.
     */
    private void drawDescription()
    {
        if(selectedItem != null)
        {
            // Long texts scroll to the left and wrap around
            if(selectedItem.description.length() > charsPerLine)
            {
                scrollPos -= 2;
                if(scrollPos < -selectedItem.description.length() * TitleCanvas.charWidth)
                    scrollPos = TitleCanvas.charWidth * charsPerLine;
            } else
            {
                scrollPos = 0;
            }
            textGraphics.drawImage(explainBackground, 0, 0, 0);
            textGraphics.setColor(0xffffff);
            textGraphics.drawString(selectedItem.description, scrollPos + 2, 2, 0);
        } else
        if(selectedEquip != null)
        {
            if(selectedEquip.desc.length() > charsPerLine)
            {
                scrollPos -= 2;
                if(scrollPos < -selectedEquip.desc.length() * TitleCanvas.charWidth)
                    scrollPos = TitleCanvas.charWidth * charsPerLine;
            } else
            {
                scrollPos = 0;
            }
            textGraphics.drawImage(explainBackground, 0, 0, 0);
            textGraphics.setColor(0xffffff);
            textGraphics.drawString(selectedEquip.desc, scrollPos + 2, 2, 0);
        } else
        {
            return;
        }
        graphics.drawImage(textImage, explainX, explainY, 0);
    }

    /**
     * Reads the key state once per frame and compares it for equality with GameCanvas bits: 2 up,
     * 64 down, 4 left, 32 right, 256 fire and 2048 game C. Holding two keys at once gives a sum
     * that matches none of these, so nothing happens. Up and down move the cursor and reset
     * quantity; left and right change quantity within 0 to 9. Fire or -6 starts a purchase only
     * when quantity is above zero, and -7 or game C ends run().
     */
    private void handleBuyKeys()
    {
        int i = canvas.getKeyStates();
        if(i == 2)
        {
            cursorIndex--;
            if(cursorIndex < 0)
                cursorIndex = 0;
            if(cursorIndex < scrollOffset)
                scrollOffset = cursorIndex;
            quantity = 0;
        } else
        if(i == 64)
        {
            cursorIndex++;
            if(cursorIndex > tradeItems.size() - 1)
                cursorIndex = tradeItems.size() - 1;
            // The window follows the cursor one row at a time: with 4 visible rows and offset 0,
            // moving to index 4 makes the offset 1.
            if(cursorIndex > (scrollOffset + visibleRows) - 1)
                scrollOffset++;
            quantity = 0;
        } else
        if(i == 4)
        {
            quantity--;
            if(quantity < 0)
                quantity = 0;
        } else
        if(i == 32)
        {
            quantity++;
            if(quantity > 9)
                quantity = 9;
        } else
        if((i == 256 || i == -6) && quantity > 0)
            confirmBuy();
        else
        if(i == -7 || i == 2048)
            running = false;
    }

    /**
     * Runs a nested loop that owns the screen until fire is pressed. Each pass redraws the buy
     * screen without the count text, overlays the prompt and waits 100 ms. On yes it attempts the
     * trade and shows the result; on no it only redraws. The outcome stays up for one second, and
     * the method returns only after all keys are released, so the confirming fire press does not
     * reach handleBuyKeys.
     */
    private void confirmBuy()
    {
        // Wait until all keys are released
        while(canvas.getKeyStates() != 0) ;
        // The prompt starts on no, so a purchase needs an explicit left press before fire.
        boolean confirmed = false;
        // Yes/no prompt, left selects yes, right selects no, fire confirms
        for(int i = canvas.getKeyStates(); i != 256;)
        {
            i = canvas.getKeyStates();
            switch(i)
            {
            case 4:
                confirmed = true;
                break;

            case 32:
                confirmed = false;
                break;
            }
            drawBuyScreen(false);
            graphics.setColor(0xffffff);
            graphics.drawString(buyTitle, modeTitleX, modeTitleY, 0);
            graphics.drawString(yesLabel, yesX, optionY, 0);
            graphics.drawString(noLabel, noX, optionY, 0);
            if(confirmed)
            {
                graphics.setColor(0xad1919);
                graphics.drawString(yesLabel, yesX, optionY, 0);
                yesNoCursor.setPosition(yesCursorX, optionY);
                yesNoCursor.paint(graphics);
            } else
            {
                graphics.setColor(0xad1919);
                graphics.drawString(noLabel, noX, optionY, 0);
                yesNoCursor.setPosition(noCursorX, optionY);
                yesNoCursor.paint(graphics);
            }
            canvas.flushGraphics();
            TitleCanvas.pause(100);
        }

        if(confirmed)
        {
            if(selectedItem != null)
            {
                // The total for the whole quantity must not exceed the amount shown in the header.
                // With price 30, quantity 3 and multiplier 2, it needs at least 180.
                if(selectedItem.price * quantity * multiplier <= RPGMIDlet.instance.dataLoader.gold)
                {
                    // reserveFor returns a unit count, and gold is charged for that count only.
                    // With price 30, multiplier 2, quantity 3 and a returned count of 2, the cost
                    // is 120 and the partial message is shown. A count of 0 charges nothing.
                    int reserved = RPGMIDlet.instance.dataLoader.reserveFor(selectedItem, quantity);
                    int cost = selectedItem.price * multiplier * reserved;
                    if(reserved < quantity)
                    {
                        if(reserved > 0)
                            RPGMIDlet.instance.dataLoader.spendGold(cost);
                        // drawWrappedText redraws the buy screen first in mode 1, so the message
                        // takes the place of the count text during the one-second pause.
                        drawWrappedText(partialText, digitsPerLine);
                    } else
                    {
                        RPGMIDlet.instance.dataLoader.spendGold(cost);
                        loadCounts(selectedItem.itemId);
                        drawBuyScreen(true);
                    }
                } else
                {
                    drawWrappedText(failText, digitsPerLine);
                }
            } else
            if(selectedEquip != null)
            {
                if(selectedEquip.price * quantity * multiplier <= RPGMIDlet.instance.dataLoader.gold)
                {
                    int reserved = RPGMIDlet.instance.dataLoader.reserveFor(selectedEquip, quantity);
                    int cost = selectedEquip.price * multiplier * reserved;
                    if(reserved < quantity)
                    {
                        if(reserved > 0)
                            RPGMIDlet.instance.dataLoader.spendGold(cost);
                        drawWrappedText(partialText, digitsPerLine);
                    } else
                    {
                        RPGMIDlet.instance.dataLoader.spendGold(cost);
                        loadCounts(selectedEquip.id);
                        drawBuyScreen(true);
                    }
                } else
                {
                    drawWrappedText(failText, digitsPerLine);
                }
            }
        } else
        {
            // Declining redraws the normal screen, including its count text.
            drawBuyScreen(true);
        }
        canvas.flushGraphics();
        // The pause keeps the result visible, and the wait after it stops a held key from being
        // read as a new command.
        TitleCanvas.pause(1000);
        while(canvas.getKeyStates() != 0) ;
    }

    /**
     * Builds one complete buy frame without flushing it; the callers flush. Passing false for flag
     * leaves the message line empty, so a prompt or message can be drawn over it.
     */
    private void drawBuyScreen(boolean flag)
    {
        // Order matters here. drawBuyItemList picks the selected entry and loads its counts,
        // drawSlots then adjusts those counts for a copy a hero already wears, and only after that
        // does drawBuyCountText print them.
        layers.paint(graphics, TitleCanvas.originX, TitleCanvas.originY);
        drawHeader();
        drawBuyItemList();
        drawSlots();
        drawDescription();
        drawScrollArrows();
        if(flag)
            drawBuyCountText();
        TitleCanvas.clearLetterbox(graphics);
    }

    /**
     * Loads every image once and cuts sheets into fixed frame counts: ten digit frames per number
     * sheet, six icon frames and two arrow frames. The arrow frames are shared by scrollArrow and
     * spinArrow, which is rotated 90 degrees so the same frames point sideways in the quantity
     * picker.
     */
    private void loadAssets()
    {
        Image image = TitleCanvas.loadImage("/images/system/trade_number_money.png");
        digitSprite = new Sprite(image, image.getWidth() / 10, image.getHeight());
        Image image1 = TitleCanvas.loadImage("/images/system/trade_cursor.png");
        cursor = new Sprite(image1, image1.getWidth(), image1.getHeight());
        cursor.setPosition(TitleCanvas.originX, listY);
        Image image2 = TitleCanvas.loadImage("/images/system/trade_yesnocursor.png");
        yesNoCursor = new Sprite(image2, image2.getWidth(), image2.getHeight());
        Image image3 = TitleCanvas.loadImage("/images/system/trade_icon.png");
        icon = new Sprite(image3, image3.getWidth() / 6, image3.getHeight());
        Image image4 = TitleCanvas.loadImage("/images/system/trade_money_frame.png");
        moneyFrame = new Sprite(image4, image4.getWidth(), image4.getHeight());
        moneyFrame.setPosition(TitleCanvas.originX + 116, TitleCanvas.originY + 4);
        // The portrait file named by the files argument is loaded from under /images/.
        Image image5 = TitleCanvas.loadImage((new StringBuffer()).append("/images/").append(imageName).toString());
        itemImage = new Sprite(image5, image5.getWidth(), image5.getHeight());
        itemImage.setPosition(portraitX, portraitY);
        Image image6 = TitleCanvas.loadImage("/images/system/arrow.png");
        scrollArrow = new Sprite(image6, image6.getWidth() / 2, image6.getHeight());
        spinArrow = new Sprite(image6, image6.getWidth() / 2, image6.getHeight());
        spinArrow.setTransform(Sprite.TRANS_ROT90);
        Image image7 = TitleCanvas.loadImage("/images/system/trade_atk.png");
        atkLabel = new Sprite(image7, image7.getWidth(), image7.getHeight());
        Image image8 = TitleCanvas.loadImage("/images/system/trade_def.png");
        defLabel = new Sprite(image8, image8.getWidth(), image8.getHeight());
        Image image9 = TitleCanvas.loadImage("/images/system/trade_add.png");
        addLabel = new Sprite(image9, image9.getWidth(), image9.getHeight());
        Image image10 = TitleCanvas.loadImage("/images/system/trade_del.png");
        delLabel = new Sprite(image10, image10.getWidth(), image10.getHeight());
        Image image11 = TitleCanvas.loadImage("/images/system/trade__usingequipment.png");
        equippedLabel = new Sprite(image11, image11.getWidth(), image11.getHeight());
        loadTradeList();
        // heroes has room for three, so tradeEntries must not hold more than three. With
        // fewer, the missing slot sprites stay null and drawSlots skips them. Each hero sheet is
        // cut into 3 columns and 4 rows.
        heroes = new Hero[3];
        for(int i = 0; i < tradeEntries.size(); i++)
        {
            heroes[i] = (Hero)tradeEntries.elementAt(i);
            Image image12 = TitleCanvas.loadImage((new StringBuffer()).append("/images/").append(heroes[i].name).toString());
            switch(i)
            {
            case 0:
                slot0 = new Sprite(image12, image12.getWidth() / 3, image12.getHeight() / 4);
                slot0.setPosition(slotX, slotY);
                break;

            case 1:
                slot1 = new Sprite(image12, image12.getWidth() / 3, image12.getHeight() / 4);
                slot1.setPosition(slotX + 56, slotY);
                break;

            case 2:
                slot2 = new Sprite(image12, image12.getWidth() / 3, image12.getHeight() / 4);
                slot2.setPosition(slotX + 112, slotY);
                break;
            }
        }

        Image image13 = TitleCanvas.loadImage("/images/system/trade_buybackground.png");
        buyBackground = new Sprite(image13, image13.getWidth(), image13.getHeight());
        Image image14 = TitleCanvas.loadImage("/images/system/trade_number_addability.png");
        addDigits = new Sprite(image14, image14.getWidth() / 10, image14.getHeight());
        Image image15 = TitleCanvas.loadImage("/images/system/trade_number_delability.png");
        delDigits = new Sprite(image15, image15.getWidth() / 10, image15.getHeight());
        explainBackground = TitleCanvas.loadImage("/images/system/trade_explainbg.png");
        // In LayerManager the first appended layer is drawn on top, so the portrait covers the
        // background. The view window is the 176 by 200 area painted at the origin.
        layers.setViewWindow(0, 0, 176, 200);
        layers.append(itemImage);
        layers.append(buyBackground);
    }

    /**
     * Holds the partyManager's activeItems Vector itself, not a copy; loadAssets casts each
     * element to Hero.
     */
    private void loadTradeList()
    {
        tradeEntries = RPGMIDlet.instance.partyManager.activeItems;
    }

    /**
     * Builds the owned-count message by writing the count's digits into the numberBuffer template
     * after its last '/' and prints it through drawWrappedText. With no owned entry, the zero
     * message is printed instead. Digits are written right to left from slashIndex. A count of 7
     * puts 7 at slashIndex and leaves digits[10] where the slash was; a count of 12 writes 1 over
     * the slash position and 2 after it. Counts of 100 or more write further left into the
     * template text, which must have at least one character after its last '/'.
     */
    private void drawBuyCountText()
    {
        int i = 0;
        graphics.setColor(0xffffff);
        // Position right after the last '/' of the template
        for(int j = 0; j < numberBuffer.length; j++)
            if(numberBuffer[j] == '/')
            {
                // slashIndex is a field, so when no '/' is found it keeps the value from an
                // earlier call.
                slashIndex = j + 1;
            }

        // Both positions are reset before the digits are written, so a shorter count does not
        // leave behind a digit from an earlier, longer one.
        numberBuffer[slashIndex - 1] = digits[10];
        numberBuffer[slashIndex] = digits[10];
        char text[];
        if(countInfo[0] != 0)
        {
            for(int k = countInfo[1]; k > 0;)
            {
                int l = k % 10;
                numberBuffer[slashIndex - i] = digits[l];
                k = (k - l) / 10;
                i++;
            }

            text = numberBuffer;
        } else
        {
            text = zeroText;
        }
        drawWrappedText(text, digitsPerLine);
    }

    /**
     * Prints text in lines of lineLength characters starting at numberX, one rowHeight apart from
     * modeTitleY. The line count rounds up: 45 characters at 21 per line give lines of 21, 21 and
     * 3. The redraw before printing also clears any earlier message.
     */
    private void drawWrappedText(char text[], int lineLength)
    {
        int lines = (int)Math.ceil((double)text.length / (double)lineLength);
        // Only the screen is redrawn here, with the count text turned off. Passing true would call
        // drawBuyCountText, which calls this method again without end. Any other mode draws the text
        // without redrawing first.
        switch(mode)
        {
        case 1:
            drawBuyScreen(false);
            break;

        case 2:
            drawSellScreen(false);
            break;
        }
        for(int k = 0; k < lines; k++)
        {
            graphics.setColor(0xffffff);
            int l = Math.min(text.length - k * lineLength, lineLength);
            graphics.drawChars(text, k * lineLength, l, numberX, modeTitleY + rowHeight * k, 0);
        }

    }

    /**
     * Same key handling as handleBuyKeys, except that right also caps quantity at the owned count
     * when an entry is found. With 3 owned, quantity stops at 3. Fire starts confirmSell.
     */
    private void handleSellKeys()
    {
        int i = canvas.getKeyStates();
        if(i == 2)
        {
            cursorIndex--;
            if(cursorIndex < 0)
                cursorIndex = 0;
            if(cursorIndex < scrollOffset)
                scrollOffset = cursorIndex;
            quantity = 0;
        } else
        if(i == 64)
        {
            cursorIndex++;
            if(cursorIndex > tradeItems.size() - 1)
                cursorIndex = tradeItems.size() - 1;
            if(cursorIndex > (scrollOffset + visibleRows) - 1)
                scrollOffset++;
            quantity = 0;
        } else
        if(i == 4)
        {
            quantity--;
            if(quantity < 0)
                quantity = 0;
        } else
        if(i == 32)
        {
            quantity++;
            if(quantity > 9)
                quantity = 9;
            // countInfo[0] of 0 means no entry was found, and then only the limit of 9 applies.
            if(countInfo[0] != 0 && quantity > countInfo[1])
                quantity = countInfo[1];
        } else
        if((i == 256 || i == -6) && quantity > 0)
            confirmSell();
        else
        if(i == -7 || i == 2048)
            running = false;
    }

    /**
     * Same prompt loop as confirmBuy, drawn over the sell screen. On yes the released units are
     * credited. If the inventory no longer has the entry, it is removed from the list and both the
     * cursor and the scroll offset step back by one, but not below 0. Quantity resets to 0 only
     * after a yes. The final redraw includes the count text, which also handles a list that has
     * become empty.
     */
    private void confirmSell()
    {
        // Wait until all keys are released
        while(canvas.getKeyStates() != 0) ;
        boolean confirmed = false;
        // Yes/no prompt, left selects yes, right selects no, fire confirms
        for(int i = canvas.getKeyStates(); i != 256;)
        {
            i = canvas.getKeyStates();
            switch(i)
            {
            case 4:
                confirmed = true;
                break;

            case 32:
                confirmed = false;
                break;
            }
            drawSellScreen(false);
            graphics.setColor(0xffffff);
            graphics.drawString(sellTitle, modeTitleX, modeTitleY, 0);
            graphics.drawString(yesLabel, yesX, optionY, 0);
            graphics.drawString(noLabel, noX, optionY, 0);
            if(confirmed)
            {
                graphics.setColor(0xad1919);
                graphics.drawString(yesLabel, yesX, optionY, 0);
                yesNoCursor.setPosition(yesCursorX, optionY);
                yesNoCursor.paint(graphics);
            } else
            {
                graphics.setColor(0xad1919);
                graphics.drawString(noLabel, noX, optionY, 0);
                yesNoCursor.setPosition(noCursorX, optionY);
                yesNoCursor.paint(graphics);
            }
            canvas.flushGraphics();
            TitleCanvas.pause(100);
        }

        if(confirmed)
        {
            if(selectedItem != null)
            {
                // releaseOne returns how many units were actually released. Each is credited at
                // the per-unit price the list shows, price / multiplier with integer division,
                // so 25 / 2 credits 12 each.
                int released = RPGMIDlet.instance.dataLoader.releaseOne(selectedItem.itemId, quantity);
                RPGMIDlet.instance.dataLoader.addGold(released * (selectedItem.price / multiplier));
                if(RPGMIDlet.instance.dataLoader.findSlotOne(selectedItem.itemId) == null)
                {
                    tradeItems.removeElementAt(cursorIndex);
                    cursorIndex--;
                    if(cursorIndex < 0)
                        cursorIndex = 0;
                    // With 6 entries, cursor 4 and offset 1, removing an entry leaves 5 entries,
                    // cursor 3 and offset 0.
                    scrollOffset--;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    selectedItem = null;
                } else
                {
                    loadCounts(selectedItem.itemId);
                }
            } else
            if(selectedEquip != null)
            {
                int released = RPGMIDlet.instance.dataLoader.releaseTwo(selectedEquip.id, quantity);
                RPGMIDlet.instance.dataLoader.addGold(released * (selectedEquip.price / multiplier));
                if(RPGMIDlet.instance.dataLoader.findSlotTwo(selectedEquip.id) == null)
                {
                    tradeItems.removeElementAt(cursorIndex);
                    cursorIndex--;
                    if(cursorIndex < 0)
                        cursorIndex = 0;
                    scrollOffset--;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    selectedEquip = null;
                } else
                {
                    loadCounts(selectedEquip.id);
                }
            }
            quantity = 0;
        }
        drawSellScreen(true);
        canvas.flushGraphics();
        TitleCanvas.pause(1000);
        // Waiting for release here stops a held fire key from immediately starting another sale.
        TitleCanvas.waitKeysReleased(canvas);
    }

    /**
     * Sell version of drawBuyScreen. Its count text can end the screen when no entries remain.
     */
    private void drawSellScreen(boolean flag)
    {
        // Same order as drawBuyScreen: the list sets the selection and counts, slots adjust them,
        // and the count text comes last.
        layers.paint(graphics, TitleCanvas.originX, TitleCanvas.originY);
        drawHeader();
        drawSellItemList();
        drawSlots();
        drawDescription();
        drawScrollArrows();
        if(flag)
            drawSellCountText();
        TitleCanvas.clearLetterbox(graphics);
    }

    /**
     * Same as drawBuyItemList, except that each price is price / multiplier with integer division.
     * For example, 25 / 2 shows 12, the amount confirmSell credits per unit. A multiplier of 0
     * would throw ArithmeticException here.
     */
    private void drawSellItemList()
    {
        int row = 0;
        int rows = Math.min(tradeItems.size(), visibleRows);
        do
        {
            if(row < rows)
            {
                Object obj = tradeItems.elementAt(row + scrollOffset);
                if(obj instanceof ItemData)
                {
                    ItemData item = (ItemData)obj;
                    if(cursorIndex == row + scrollOffset)
                    {
                        graphics.setColor(0xeefb04);
                        drawRow(row);
                        selectedItem = item;
                        selectedEquip = null;
                        loadCounts(item.itemId);
                    } else
                    {
                        graphics.setColor(0xffffff);
                    }
                    icon.setFrame(item.type);
                    icon.setPosition(itemNameX, listY + rowHeight * row);
                    icon.paint(graphics);
                    drawCount(item.price / multiplier, priceX, priceY + rowHeight * row);
                    graphics.drawString(item.name, itemNameX + icon.getWidth(), listY + rowHeight * row, 0);
                } else
                if(obj instanceof EquipmentData)
                {
                    EquipmentData equip = (EquipmentData)obj;
                    if(cursorIndex == row + scrollOffset)
                    {
                        graphics.setColor(0xeefb04);
                        drawRow(row);
                        selectedEquip = equip;
                        selectedItem = null;
                        loadCounts(equip.id);
                    } else
                    {
                        graphics.setColor(0xffffff);
                    }
                    icon.setFrame(equip.type);
                    icon.setPosition(itemNameX, listY + rowHeight * row);
                    icon.paint(graphics);
                    drawCount(equip.price / multiplier, priceX, priceY + rowHeight * row);
                    graphics.drawString(equip.name, itemNameX + icon.getWidth(), listY + rowHeight * row, 0);
                }
            } else
            {
                return;
            }
            row++;
        } while(true);
    }

    /**
     * Fills numberBuffer the same way as drawBuyCountText and prints it when a count exists. When
     * the list is empty it prints emptyMessage and flushes. It then polls
     * GameScreen.instance.getKeys every 500 ms until that returns non-zero, and clears running so
     * run() leaves its loop.
     */
    private void drawSellCountText()
    {
        int i = 0;
        graphics.setColor(0xffffff);
        // Position right after the last '/' of the template
        for(int j = 0; j < numberBuffer.length; j++)
            if(numberBuffer[j] == '/')
            {
                slashIndex = j + 1;
            }

        numberBuffer[slashIndex - 1] = digits[10];
        numberBuffer[slashIndex] = digits[10];
        // Unlike drawBuyCountText, nothing is printed when no entry is found.
        if(tradeItems.size() != 0)
        {
            if(countInfo[0] != 0)
            {
                for(int k = countInfo[1]; k > 0;)
                {
                    int l = k % 10;
                    numberBuffer[slashIndex - i] = digits[l];
                    k = (k - l) / 10;
                    i++;
                }

                drawWrappedText(numberBuffer, digitsPerLine);
            }
        } else
        {
            // Nothing left to trade: show the message and leave after a key press
            drawWrappedText(emptyMessage.toCharArray(), digitsPerLine);
            canvas.flushGraphics();
            while(GameScreen.instance.getKeys() == 0) 
                TitleCanvas.pause(500);
            running = false;
        }
    }

    /**
     * The gold amount is drawn right to left from moneyX, so its ones digit sits at moneyX inside
     * the money frame.
     */
    private void drawHeader()
    {
        graphics.setColor(0xffffff);
        graphics.drawString(title, titleX, titleY, 0);
        moneyFrame.paint(graphics);
        drawCount(RPGMIDlet.instance.dataLoader.gold, moneyX, moneyY);
    }

    /**
     * Blocks until running becomes false, which happens through -7 or game C, or in sell mode once
     * the list is empty and a key has been pressed. Each cycle handles keys, redraws, flushes and
     * pauses 100 ms.
     */
    public final void run()
    {
        switch(mode)
        {
        case 1:
            drawBuyScreen(true);
            canvas.flushGraphics();
            break;

        case 2:
            // Mode 2 ignores the Vector passed in and rebuilds the list, looking up entry[0] of
            // each slot. Items need hidden false and locked true, and equipment needs hasFlag.
            tradeItems = new Vector();
            int i = RPGMIDlet.instance.dataLoader.slotsOne.size();
            int entry[];
            ItemData item;
            int j;
            for(j = 0; j < i; j++)
            {
                entry = (int[])RPGMIDlet.instance.dataLoader.slotsOne.elementAt(j);
                item = RPGMIDlet.instance.dataLoader.getItemData(entry[0]);
                if(!item.hidden && item.locked)
                    tradeItems.addElement(item);
            }

            i = RPGMIDlet.instance.dataLoader.slotsTwo.size();
            for(j = 0; j < i; j++)
            {
                entry = (int[])RPGMIDlet.instance.dataLoader.slotsTwo.elementAt(j);
                EquipmentData equip = RPGMIDlet.instance.dataLoader.getEquipmentData(entry[0]);
                if(equip.hasFlag)
                    tradeItems.addElement(equip);
            }

            drawSellScreen(true);
            canvas.flushGraphics();
            break;
        } 
        do
        {
            if(!running)
                return;
            switch(mode)
            {
            case 1:
                handleBuyKeys();
                drawBuyScreen(true);
                break;

            case 2:
                handleSellKeys();
                // Selling the last entry has already waited for a key on the empty list.
                if(running)
                    drawSellScreen(true);
                break;
            }
            canvas.flushGraphics();
            TitleCanvas.pause(100);
        } while(true);
    }

    public Sprite digitSprite;
    public Sprite addDigits;
    public Sprite delDigits;
    public Sprite cursor;
    public Sprite yesNoCursor;
    public Sprite icon;
    public Sprite moneyFrame;
    public Sprite itemImage;
    public Sprite scrollArrow;
    public Sprite spinArrow;
    public Sprite atkLabel;
    public Sprite defLabel;
    public Sprite addLabel;
    public Sprite delLabel;
    public Sprite equippedLabel;
    public Sprite slot0;
    public Sprite slot1;
    public Sprite slot2;
    public Sprite buyBackground;
    public GameCanvas canvas;
    public Graphics graphics;
    public Vector tradeItems;
    /**
     * Units chosen for the highlighted row, from 0 to 9. It is reset when the row changes and
     * after a confirmed sale.
     */
    public int quantity;
    public int mode;
    public int multiplier;
    public String imageName;
    public String title;
    /**
     * Absolute index into tradeItems. The key handlers keep it between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    public int cursorIndex;
    /**
     * Index of the entry shown in the top visible row.
     */
    public int scrollOffset;
    public int visibleRows;
    /**
     * Cleared to make run() return.
     */
    public boolean running;
    public int rowHeight;
    /**
     * Index 0 holds the first value from findSlot, or 0 when nothing is found; index 1 holds the
     * count. drawSlot may change both for a worn copy.
     */
    public int countInfo[];
    public Vector tradeEntries;
    public ItemData selectedItem;
    public EquipmentData selectedEquip;
    public int titleX;
    public int titleY;
    public int moneyX;
    public int moneyY;
    public int upArrowX;
    public int upArrowY;
    public int downArrowX;
    public int downArrowY;
    public int slotX;
    public int slotY;
    public int itemNameX;
    public int listY;
    public int priceX;
    public int priceY;
    public int explainX;
    public int explainY;
    /**
     * Position of the ones digit in numberBuffer, just after the last '/'.
     */
    public int slashIndex;
    public int portraitX;
    public int portraitY;
    public Hero heroes[];
    public String yesLabel;
    public String noLabel;
    public String emptyMessage;
    /**
     * Count message template, edited in place each time a count is drawn.
     */
    public char numberBuffer[];
    public char zeroText[];
    public char partialText[];
    public char failText[];
    public String sellTitle;
    public String buyTitle;
    public int yesX;
    public int noX;
    public int optionY;
    public int yesCursorX;
    public int noCursorX;
    /**
     * Indexed 0 to 9 by digit value; index 10 is written to reset the two positions around the
     * slash.
     */
    public char digits[];
    public int modeTitleX;
    public int modeTitleY;
    public LayerManager layers;
    public int charsPerLine;
    /**
     * X offset of the description text within the strip, shared by items and equipment.
     */
    public int scrollPos;
    public Image explainBackground;
    public Image textImage;
    public Graphics textGraphics;
    /**
     * Characters per message line, derived from the portrait width in the constructor.
     */
    public int digitsPerLine;
    /**
     * Left edge of the message lines, centred beside the portrait.
     */
    public int numberX;
    
}
