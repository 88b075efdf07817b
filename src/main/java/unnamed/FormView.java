/*
 * Shows a form of Setting rows from a shared Vector, lets the user move between them and edit
 * them, and turns the result into a tagged string. init must run first: it sets the layout sizes
 * and the rowBounds table. onUpdate paints every row into backBuffer and records each row's
 * vertical bounds. onKeyAction and handlePointer use those bounds to scroll and hit-test, change
 * the focused Setting in place, and repaint. A choice row's drop-down is drawn over the buffer by
 * showOptions while optionListOpen is set. setValue takes text back from an InputTextBox, and
 * serialize walks the same Vector to emit one tag per row.
 */
package unnamed;

import com.fenravan.baonet.BaoNet;
import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.InputTextBox;
import com.fenravan.baonet.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormView extends BaseCanvas
{
    /**
     * Index into items of the focused row. Rows whose type has bit 0x8000 or 0x10000 are stepped
     * over when moving by key, but a tap can still land on them.
     */
    private int selectedIndex;
    private int itemCount;
    private int fieldWidth;
    /**
     * Height of one field box. In the narrow layout it is also the step between rows, and labeled
     * rows add rowStep minus rowHeight so the label sits above its field.
     */
    private int rowHeight;
    /**
     * Spacing between row centers in the wide layout, and the amount scrollOffset moves per key
     * step.
     */
    private int rowStep;
    /**
     * Added to every row's y when painting. Moving up clamps it back to 0 whenever it goes
     * positive, so it stays zero or negative.
     */
    private int scrollOffset;
    private int padding;
    private int gap;
    private int margin;
    private int topGap;
    /**
     * Width of the "-" separator between tabs: the glyph advance plus 2 pixels.
     */
    private int dashWidth;
    private boolean wideLayout;
    /**
     * Per row, the top and bottom y in buffer coordinates as of the last onUpdate. Multi-line rows
     * and buttons extend the bottom value.
     */
    private int[][] rowBounds;
    /**
     * Top y of each visible drop-down entry, rebuilt by each showOptions call. handlePointer uses
     * it to map a tap to an entry.
     */
    private int[] optionTops;
    /**
     * Options index of the first visible drop-down entry, so visible entry i is option
     * optionOffset + i.
     */
    private int optionOffset;

    private Vector items = null;
    /**
     * Set only when fire is pressed on a row with bit 0x400. It is cleared at the start of every
     * key action.
     */
    private boolean actionPending;
    /**
     * While true, onKeyAction treats keys as moves within the drop-down instead of moves between
     * rows, and handlePointer hit-tests optionTops.
     */
    private boolean optionListOpen = false;

    public FormView(Vector items)
    {
        this.items = items;
        // Image slot 8 is a static shared by all canvases, so it is loaded only the first time any
        // FormView is built.
        if (BaoNetCanvas.images[8] == null) {
            BaoNetCanvas.images[8] = BaoNetCanvas.loadImage("/si.png");
        }
    }

    /**
     * Must be called before onUpdate and onKeyAction, because rowBounds is sized here from the current
     * item count. Sizes scale linearly from a 240-pixel-wide design. For example, at screenWidth
     * 320, topGap is 10 and margin and gap are 4.
     */
    public final void init(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
        // itemCount is cached here and rowBounds is sized to it. onUpdate loops over items.size(),
        // so the Vector must keep its size between init and later paints.
        this.itemCount = this.items.size();
        this.rowBounds = new int[itemCount][2];

        this.topGap = BaoNetCanvas.screenWidth * 8 / 240;
        this.margin = BaoNetCanvas.screenWidth * 3 / 240;
        this.padding = BaoNetCanvas.instance.getFont().getCellHeight() / 4;
        this.gap = BaoNetCanvas.screenWidth * 3 / 240;
        this.dashWidth = BaoNetCanvas.instance.getFont().charAdvance('-') + 2;

        if (BaoNetCanvas.screenWidth < 240)
        {
            this.padding = 5;
            this.wideLayout = false;
            // The narrow field is 10.5 font cells wide. With 6-pixel cells, 6 * 126 / 12 = 63
            // pixels.
            this.fieldWidth = BaoNetCanvas.instance.getFont().getCellWidth() * 126 / 12;
            this.rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 4;
            this.rowStep = BaoNetCanvas.instance.getFont().getCellHeight() * 2 + padding + 2;
        }
        else
        {
            this.wideLayout = true;

            // The wide field is two thirds of the screen less the margin. At a width of 240,
            // margin is 3, so 480 / 3 - 3 = 157 pixels.
            this.fieldWidth = (BaoNetCanvas.screenWidth << 1) / 3 - margin;
            this.rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + BaoNetCanvas.instance.getFont().getCellHeight()/4;

            this.rowStep = rowHeight + padding + 2;
        }

        // Only one step is taken, and only when a later row exists. If the next row is also a text
        // row, the selection stays on it.
        Setting item = (Setting) items.elementAt(selectedIndex);
        // skip a non-selectable text row
        if ((item.type & 0x18000) != 0 && selectedIndex < itemCount - 1)
            this.selectedIndex++;

        this.scrollOffset = 0;
    }

    /**
     * Redraws every row into the off-screen buffer. It also refreshes rowBounds, which onKeyAction
     * uses for scrolling and handlePointer uses for hit testing, so those bounds are only as
     * current as the last paint.
     */
    public final void onUpdate()
    {
        // The buffer is created once at the content size and reused. A later change to
        // contentWidth or contentHeight is not picked up.
        if (backBuffer == null)
            backBuffer = Image.createImage(contentWidth, contentHeight);
        Graphics g = backBuffer.getGraphics();
        g.setClip(0, 0, contentWidth, contentHeight);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, contentWidth, contentHeight);

        // startY is the vertical center of the current row. Row 0 sits below one font cell plus
        // topGap and is shifted by the scroll and popup offsets.
        int startY = (BaoNetCanvas.instance.getFont().getCellHeight() + topGap + scrollOffset + popupOffset);
        int fieldX = margin;

        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
            {
                if(wideLayout)
                {
                    startY += rowStep;
                }
                else
                {
                    startY += rowHeight;
                }
                fieldX = margin;
                // The clip is reset for each row because label, text and tab drawing narrow it.
                g.setClip(0, 0, contentWidth, contentHeight);
            }
            // The bounds are half a row above and below the center. Row types drawn taller enlarge
            // the bottom value further down.
            rowBounds[i][0] = startY - rowHeight / 2;
            rowBounds[i][1] = startY + rowHeight / 2;

            Setting item = (Setting) items.elementAt(i);

            int fillColor = BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][48];
            if ((item.type & 0x2000) != 0)
            {
                fillColor = BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][49];
            }

            // The label is drawn unless the row is a button or a text row. Checkbox and radio rows
            // (0x80 and 0x100) skip it here because they draw their text beside the indicator.
            if ((item.type & 0x400) == 0 && (item.type & 0x18000) == 0)
            {
                if (wideLayout)
                {
                    if ((item.type & 0x100) == 0 && (item.type & 0x80) == 0) {
                        g.setClip(fieldX - 2, startY - rowHeight / 2, this.contentWidth - this.fieldWidth - this.gap - (margin<<1)+2, this.rowHeight);
                        // The label is right-aligned and clipped to the space left of the field,
                        // which begins at contentWidth - fieldWidth - margin.
                        BaoNetCanvas.instance.getLargeFont().drawString(g, this.contentWidth - this.fieldWidth - this.gap-(margin<<1), startY, item.text, -1, 12);
                    }

                    fieldX = (this.contentWidth - this.fieldWidth - margin);
                }
                else
                {
                    if ((item.type & 0x100) == 0 && (item.type & 0x80) == 0) {
                        BaoNetCanvas.instance.getLargeFont().drawString(g, this.contentWidth / 2, startY, item.text, -1, 10);
                    }
                    // In the narrow layout the label takes its own line, so the field moves down
                    // by the rest of rowStep and is centered horizontally.
                    startY += this.rowStep - this.rowHeight;
                    fieldX = this.contentWidth / 2 - this.fieldWidth / 2;
                }
            }

            // Single-line input rows. A focused row gets a 2-pixel border in color 51, and the
            // others get a 1-pixel border in color 50.
            if ((item.type & 0x1e) != 0)
            {
                if(selectedIndex == i){
                    fillBorderedRect(g, fieldX, startY - rowHeight / 2, fieldWidth, rowHeight, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                }else{
                    fillBorderedRect(g, fieldX, startY - rowHeight / 2, fieldWidth, rowHeight, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], fillColor);
                }

                String valueText = (item.value == null) ? "" : item.value;
                // The width is measured before masking, so centering depends on the real text
                // length rather than the asterisks.
                int valueWidth = BaoNetCanvas.instance.getFont().stringWidth(valueText,-1);

                // For bit 0x10, each character of a non-empty value is shown as '*'. For example,
                // "abc" becomes "***".
                if ((item.type & 0x10) != 0 && valueText.length() > 0) {
                    StringBuffer masked = new StringBuffer("");
                    for (int j = 0; j < valueText.length(); j++) {
                        masked.append('*');
                    }
                    valueText = masked.toString();
                }

                // centered when it fits in the narrow layout, else left-aligned
                if(valueWidth < this.fieldWidth && !wideLayout)
                {
                    BaoNetCanvas.instance.getFont().drawString(g, fieldX + this.fieldWidth / 2, startY, valueText, -1, 10);
                }else
                {
                    BaoNetCanvas.instance.getFont().drawString(g, fieldX + 3, startY, valueText, -1, 8);
                }

            } else if((item.type & 0x200) != 0)
            {
                if(selectedIndex == i){
                    fillBorderedRect(g, fieldX, startY - rowHeight / 2, fieldWidth, rowHeight, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                }else{
                    fillBorderedRect(g, fieldX, startY - rowHeight / 2, fieldWidth, rowHeight, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], fillColor);
                }

                // A choice row copies its selected option into value on every paint, so value
                // always follows selectedIndex after a repaint.
                item.value = item.options[item.selectedIndex];

                int valueWidth = (item.value == null)?0:BaoNetCanvas.instance.getFont().stringWidth(item.value,-1);
                // centered when it fits in the narrow layout, else left-aligned
                if(valueWidth < this.fieldWidth && !wideLayout)
                {
                    BaoNetCanvas.instance.getFont().drawString(g, fieldX + this.fieldWidth / 2, startY, (item.value == null)? "":item.value, -1, 10);
                }else
                {
                    BaoNetCanvas.instance.getFont().drawString(g, fieldX + 3, startY, (item.value == null)? "":item.value, -1, 8);
                }

                // Indicator type 4 is drawn 15 pixels from the field's right edge, next to the
                // shown option.
                paintIndicator(g, fieldX + this.fieldWidth - 15, startY - 6, 4);
            }
            else if ((item.type & 0x20) != 0)
            {
                // A multi-line area three rows tall. When the row has no label it spans the full
                // width between the margins and moves down 5 pixels.
                int areaWidth = fieldWidth;
                int areaHeight = rowHeight * 3;
                int areaX = fieldX;
                if(item.text == null || item.text.length() <= 0){
                    //use full width
                    areaWidth = this.contentWidth - (this.margin<<1);
                    areaX = this.margin;
                    startY += 5;
                }
                if(selectedIndex == i){
                    fillBorderedRect(g, areaX, startY - rowHeight / 2, areaWidth, areaHeight, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                }else{
                    fillBorderedRect(g, areaX, startY - rowHeight / 2, areaWidth, areaHeight, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], fillColor);
                }

                int[] lineBreaks = new int[33];
                // wrapText fills lineBreaks and returns a line count, which drawHighlightedLines
                // then uses to lay out the value.
                int lineCount = BaoNetCanvas.instance.getLargeFont().wrapText(item.value, lineBreaks, areaWidth, 11, 0, false);
                BaoNetCanvas.instance.getLargeFont().drawHighlightedLines(g, areaX + 3, startY - rowHeight / 2, item.value, 0, lineCount, 11, lineBreaks, 0, 0, true, 0);

                // The area takes two extra rows, and both the running y and this row's bottom
                // bound move down by 2 * rowHeight.
                startY += rowHeight<<1;
                rowBounds[i][1] += rowHeight<<1;

            }else if ((item.type & 0x8000) != 0)
            {
                // A centered text row spanning the content width less the margins and 10 pixels.
                int lineWidth = this.contentWidth - (margin<<1)-10;
                int[] lineBreaks = new int[22];

                int lineCount = BaoNetCanvas.instance.getLargeFont().wrapText(item.text, lineBreaks,lineWidth, 3, 0, false);
                g.setClip(margin, startY - rowHeight / 2, lineWidth, rowHeight*3);
                BaoNetCanvas.instance.getLargeFont().drawHighlightedLines(g, this.contentWidth / 2, startY - rowHeight / 2, item.text, 0, lineCount, 3, lineBreaks, 0, 0, true, 2);
                // Each wrapped line after the first adds rowHeight, plus 5 pixels of spacing. A
                // one-line text adds only the 5 pixels.
                startY += rowHeight*(lineCount-1) + 5;
                rowBounds[i][1] += rowHeight*(lineCount-1) + 5;

            }else if ((item.type & 0x10000) != 0)
            {
                int[] lineBreaks = new int[22];
                int lineCount = BaoNetCanvas.instance.getDefaultFont().wrapText(item.text, lineBreaks, fieldWidth, 3, 0, false);

                // This text row is placed where a field would be, left of the right margin and
                // gap, and drawn with the default font.
                int displayOnlyX = this.contentWidth - fieldWidth - margin - gap;

                g.setClip(displayOnlyX, startY - rowHeight / 2, fieldWidth, rowHeight*3);
                BaoNetCanvas.instance.getDefaultFont().drawHighlightedLines(g, displayOnlyX, startY - rowHeight / 2, item.text, 0, lineCount, 3, lineBreaks, 0, 0, true, 0);
                startY += rowHeight*(lineCount - 1);
                rowBounds[i][1] += rowHeight*(lineCount - 1);

            } else if ((item.type & 0x800) == 0 && (item.type & 0x1000) == 0)
            {
                if((item.type & 0x80) != 0 || (item.type & 0x100) != 0)
                {
                    // Indicator codes: 0 and 1 are a checked and unchecked 0x80 row, and 2 and 3
                    // are the same for a 0x100 row. Any value other than "true" counts as
                    // unchecked.
                    int checkType = 0;
                    if((item.type & 0x80) != 0)
                    {
                        if(item.value.equals("true"))
                        {
                            checkType = 0;//on
                        }else{
                            checkType = 1;//off
                        }
                    }else if((item.type & 0x100) != 0)
                    {
                        if(item.value.equals("true"))
                        {
                            checkType = 2;//on
                        }else{
                            checkType = 3;//off
                        }
                    }

                    // paintIndicator returns the width it used. The label and highlight start 5
                    // pixels to its right.
                    int checkBoxWidth = paintIndicator(g, fieldX, startY - 6, checkType);

                    if(selectedIndex == i){
                        fillBorderedRect(g, fieldX+checkBoxWidth+5, startY - rowHeight / 2, fieldWidth-checkBoxWidth-5, rowHeight, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                    }

                    BaoNetCanvas.instance.getFont().drawString(g, fieldX+checkBoxWidth+5, startY, item.text, -1, 8);

                }
                else if ((item.type & 0x400) != 0)
                {
                    // A button is sized to its text plus half a cell plus 2 pixels. It sits at the
                    // field column when wide and is centered when narrow.
                    startY += 5;
                    int buttonWidth = BaoNetCanvas.instance.getFont().stringWidth(item.text, -1) + BaoNetCanvas.instance.getFont().getCellHeight() / 2 + 2;
                    if (wideLayout)
                    {
                        fieldX = this.contentWidth - this.fieldWidth - margin;
                    }
                    else
                    {
                        fieldX = this.contentWidth / 2 - buttonWidth / 2;
                    }
                    if(selectedIndex == i){
                        fillBorderedRect(g, fieldX, startY - rowHeight / 2 - 2, buttonWidth, rowHeight + 5, 2,
                                BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                    }else{
                        fillBorderedRect(g, fieldX, startY - rowHeight / 2 - 2, buttonWidth, rowHeight + 4, 1,
                                BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], fillColor);
                    }
                    BaoNetCanvas.instance.getFont().drawString(g, fieldX + buttonWidth / 2 + 2, startY, item.text, -1, 10);
                    // The hit area grows by 10 pixels to cover the taller button box.
                    rowBounds[i][1] += 10;
                }
            }else {
                // Tab rows share the field width equally after removing one dash gap between each
                // pair of tabs. For example, width 157, dash 7 and 3 tabs give (157 - 14) / 3 = 47
                // pixels per tab.
                int numberOfTabs = item.options.length;
                int tabWidth = (this.fieldWidth - this.dashWidth*(numberOfTabs - 1)) / numberOfTabs;

                for (int j = 0; j < item.options.length; j++)
                {
                    int subTabLeft = fieldX + j * (tabWidth + this.dashWidth);
                    // Only the chosen tab of the focused row gets the thick highlight. The other
                    // tabs, and every tab on an unfocused row, use the thin border.
                    if (this.selectedIndex == i && item.selectedIndex == j) {
                        fillBorderedRect(g, subTabLeft, startY - rowHeight / 2, tabWidth, rowHeight, 2,BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][51], fillColor);
                    } else {
                        fillBorderedRect(g, subTabLeft, startY - rowHeight / 2, tabWidth, rowHeight, 1,BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], fillColor);
                    }

                    BaoNetCanvas.instance.getFont().drawString(g, subTabLeft + tabWidth / 2, startY, item.options[j], -1, 10);
                    if (j < numberOfTabs - 1)
                    {
                        // The clip is narrowed to the gap so the "-" cannot spill into the
                        // neighboring tab.
                        g.setClip(subTabLeft + tabWidth, startY - rowHeight / 2, this.dashWidth, rowHeight);
                        BaoNetCanvas.instance.getFont().drawString(g, subTabLeft + tabWidth + this.dashWidth / 2, startY, "-", -1, 10);
                    }
                }
            }
        }
    }

    /**
     * Draws the drop-down list for a choice row over the buffered screen. It also records
     * optionTops and optionOffset so that handlePointer can map a tap back to an option index.
     */
    private void showOptions(Setting item,int optionIndex)
    {
        // The list lines up with the wide field column. It ignores the narrow layout's centered
        // field position.
        int optionLeft = this.contentWidth - this.fieldWidth - this.margin + 2;
        int optionTop = rowBounds[optionIndex][0] + this.rowHeight;
        
        // Counts how many whole rows fit below the chosen row. For example, with contentHeight
        // 300, rowHeight 20 and a row top of 200, (300 - 200) / 20 - 1 = 4.
        int numberOfShow = (this.contentHeight - rowBounds[optionIndex][0]) / this.rowHeight - 1;

        // If the options do not fit below the row but do fit on one screen, the list is anchored
        // to the bottom instead. With 6 options, the top becomes 300 - 6 * 20 - 2 = 178. If they
        // cannot fit at all, the list starts near the top and shows only what fits.
        if (numberOfShow < item.options.length)
        {
            int totalOptionsCanDisplay = this.contentHeight / this.rowHeight - 1;

            //not enough for even one screen
            if (totalOptionsCanDisplay < item.options.length)
            {
                optionTop = this.rowHeight + 5;
                numberOfShow = (this.contentHeight - optionTop) / this.rowHeight - 1;
            } else
            {
                numberOfShow = item.options.length;
                optionTop = this.contentHeight - numberOfShow * this.rowHeight - 2;
            }
        }
        if (numberOfShow > item.options.length)
        {
            numberOfShow = item.options.length;
        }
        int optionWidth = this.fieldWidth;
        int optionHeight = numberOfShow * this.rowHeight + 2;

        Graphics g = backBuffer.getGraphics();

        fillBorderedRect(g, optionLeft, optionTop, optionWidth, optionHeight, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50], BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][48]);

        int start = 0;
        // The window scrolls so that the selected option is the last visible one. With 4 visible
        // entries and selectedIndex 5, start is 2 and options 2 to 5 are shown.
        if (item.selectedIndex >= numberOfShow)
        {
            start = item.selectedIndex - numberOfShow + 1;
        }

        this.optionTops = new int[numberOfShow];
        this.optionOffset = start;
        for (int j = start; j < start + numberOfShow && j < item.options.length; j++)
        {
            optionTops[j - start] = optionTop;
            // A divider is drawn above each entry except the first visible one.
            if (j > start) {
                g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][36]);
                g.drawLine(optionLeft + 1, optionTop + 1, optionLeft + this.fieldWidth, optionTop + 1);
            }
            if (j == item.selectedIndex)
            {
                g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                g.setClip(optionLeft + 2, optionTop + 2, this.fieldWidth - 4, this.rowHeight - 2);
                g.fillRect(optionLeft + 2, optionTop + 2, this.fieldWidth - 4, this.rowHeight - 2);
                BaoNetCanvas.instance.getBoldFont().drawString(g, optionLeft + 3, optionTop + 2, item.options[j], -1, 0);
            } else
            {
                g.setClip(optionLeft + 2,  optionTop + 2, this.fieldWidth - 4, this.rowHeight);
                BaoNetCanvas.instance.getFont().drawString(g, optionLeft + 3, optionTop + 2, item.options[j], -1, 0);
            }//end if
            optionTop += this.rowHeight;
        }//end for

        // The scroll arrows are drawn just inside the list's bottom-right corner.
        this.paintVerticalArrows(g,-1,-1,optionLeft+optionWidth - 7,optionTop - 7);
    }

    public final void onKeyAction(int keyCode)
    {
        // This is the row focused before any movement. The left, right and fire branches act on
        // it.
        Setting item = (Setting) items.elementAt(selectedIndex);

        actionPending = false;
        if (optionListOpen)
        {
            // While the list is open, the up and down masks step through the options with
            // wrap-around and redraw the list, without a full repaint.
            if((keyCode & 0x2001) != 0)
            {
                item.selectedIndex = item.selectedIndex <= 0 ? item.options.length - 1 : item.selectedIndex - 1;
                items.setElementAt(item, selectedIndex);
                showOptions(item, selectedIndex);
                return;
            }
            if((keyCode & 0x80002) != 0)
            {
                item.selectedIndex = item.selectedIndex >= item.options.length - 1 ? 0 : item.selectedIndex + 1;
                items.setElementAt(item, selectedIndex);
                showOptions(item, selectedIndex);
                return;
            }
            // Fire on the last option normalizes its text through ImageFactory.normalize. If the
            // result is empty or contains either marker, a free text box opens and the list stays
            // open, so a later setValue replaces that option's text.
            if ((keyCode & 0x10030) != 0)
            {
                if (item.selectedIndex == item.options.length-1)
                {
                    //must be the last options
                    String option = ImageFactory.normalize(item.options[item.selectedIndex], true, true);
                    if((option.indexOf("khac")!=-1)||(option.indexOf("other")!=-1)||(option.length()<=0)){
						BaoNet.setDisplayable(InputTextBox.current = new InputTextBox(item.options[item.selectedIndex], "", 145, 0));
						return;
                    }
                }
                // Otherwise fire closes the list, and the repaint hides it and shows the chosen
                // option in the field.
                optionListOpen = false;
                onUpdate();
            } 
            return;
        }

        if((keyCode & 0x2001) != 0)
        {
            if (selectedIndex > 0)
            {
                selectedIndex--;
                // rowBounds comes from the last paint, so the scroll check uses the previous
                // offset. A row whose top is above the buffer scrolls the view down by one
                // rowStep.
                if (rowBounds[selectedIndex][0] < 0)
                {
                    scrollOffset += rowStep;
                }
            }

            item = (Setting) items.elementAt(selectedIndex);
            // Landing on a text row steps back once more. At index 0 the selection stays there.
            if ((item.type & 0x18000) != 0)
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    if (rowBounds[selectedIndex][0] < 0)
                    {
                        scrollOffset += rowStep;
                    }
                } else
                {
                    selectedIndex = 0;
                }
            }
            // The view never scrolls past its starting position.
            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
        else if((keyCode & 0x80002) != 0)
        {
            if (selectedIndex < itemCount - 1)
            {
                selectedIndex++;
                // Scrolls up by one rowStep when the new row's bottom lies below the buffer.
                if (rowBounds[selectedIndex][1] > this.contentHeight)
                {
                    scrollOffset -= rowStep;
                }
            }

            item = (Setting) items.elementAt(selectedIndex);
            if ((item.type & 0x18000) != 0)
            {
                if (selectedIndex < itemCount - 1)
                {
                    selectedIndex++;
                    if (rowBounds[selectedIndex][1] > this.contentHeight)
                    {
                        scrollOffset -= rowStep;
                    }
                } else
                {
                    // When the last row is a text row, the selection returns to the row just
                    // before it.
                    selectedIndex--;
                }
            }
        }
        else if((keyCode & 0x8004) != 0)
        {
            // Left and right cycle the options of choice and tab rows (mask 0x1a00) with
            // wrap-around, without opening the list.
            if ((item.type & 0x1a00) != 0)
            {
                item.selectedIndex = item.selectedIndex <= 0 ? item.options.length - 1 : item.selectedIndex - 1;
                items.setElementAt(item, selectedIndex);
            }
        }
        else if((keyCode & 0x20008) != 0)
        {
            if ((item.type & 0x1a00) != 0)
            {
                item.selectedIndex = item.selectedIndex >= item.options.length - 1 ? 0 : item.selectedIndex + 1;
                items.setElementAt(item, selectedIndex);
            }
        }
        
        else if ((keyCode & 0x10030) != 0)
        {
            // Fire handles each type in order, and the first matching bit wins. A row with bit
            // 0x2000 ignores fire.
            if ((item.type & 0x400) != 0)
            {
                // Buttons only raise a flag here. The owner reads it through hasPendingAction and
                // handles the action.
                actionPending = true;
                return;

            } else if ((item.type & 0x2000) != 0)
            {
                return;
            } else if ((item.type & 0x200) != 0)
            {
                // showOptions needs backBuffer and rowBounds from an earlier paint. The return
                // skips the repaint that would erase the list.
                showOptions(item,selectedIndex);
                optionListOpen = true;
                return;
            } else if ((item.type & 0x80) != 0)
            {
                if(item.value.equals("true"))
                {
                    item.value = "false";
                }else{
                    item.value = "true";
                }
            } else if ((item.type & 0x100) != 0)
            {
                // Radio rows toggle, then every other 0x100 row that holds "true" is set to
                // "false". At most the focused radio stays on.
                if(item.value.equals("false"))
                {
                    item.value = "true";
                }else{
                     item.value = "false";
                }

                for(int i=0;i<items.size();i++)
                {
                    Setting anotherRadioItem = (Setting)items.elementAt(i);
                    if((anotherRadioItem.type & 0x100) != 0)
                    {
                        if(i != selectedIndex && anotherRadioItem.value.equals("true")) {
                            anotherRadioItem.value = "false";
                            items.setElementAt(anotherRadioItem, i);
                        }
                    }
                }

            } else { // default to input
                // For choice and tab rows, the box starts with the selected option text. setValue
                // then writes the edit back into that option.
                String value = item.value;
                if ((item.type & 0x1a00) != 0)
                {
                    value = item.options[item.selectedIndex];
                }
                if (value == null) {
                    value = "";
                }
                // The length and mode arguments given to InputTextBox depend on the type bits, and
                // the first matching branch wins.
                if ((item.type & 0x1804) != 0) {
                    InputTextBox.current = new InputTextBox(item.text, value.trim(), 45, 2);
                } else if ((item.type & 8) != 0) {
                    InputTextBox.current = new InputTextBox(item.text, value.trim(), 20, 3);
                } else if ((item.type & 0x10) != 0) {
                    InputTextBox.current = new InputTextBox(item.text, value.trim(), 45, 65536);
                } else {
                    InputTextBox.current = new InputTextBox(item.text, value.trim(), 145, 0);
                }
                BaoNet.setDisplayable(InputTextBox.current);
            }
        }
        // Every key path that does not return early repaints, so rowBounds reflects the new scroll
        // offset.
        onUpdate();
    }

    public final boolean handlePointer(int x, int y)
    {
        if(isPointInContent(x,y))
        {
            // Screen y becomes buffer y by removing the menu height, to match rowBounds and
            // optionTops.
            y = y - menuHeight;
            if(optionListOpen && optionTops != null)
            {
                for(int i=0;i<optionTops.length;i++)
                {
                    // Only taps in the right two thirds of the content count. A hit selects that
                    // option and redraws the list, but leaves it open.
                    if(y > optionTops[i] && y < optionTops[i] + rowHeight && x > contentWidth/3 && x < contentWidth)
                    {
                        Setting item = (Setting) items.elementAt(selectedIndex);
                        item.selectedIndex = optionOffset + i;
                        items.setElementAt(item, selectedIndex);
                        showOptions(item, selectedIndex);
                        return true;
                    }
                }
            }else{
                for(int i=0;i< itemCount;i++){
                    // A row is hit between its painted top and bottom bounds (both excluded),
                    // again only in the right two thirds. The first matching row wins.
                    if(y > rowBounds[i][0] && y < rowBounds[i][1] && x >= contentWidth/3 && x < contentWidth)
                    {
                        selectedIndex = i;
                        
                        Setting item = (Setting) items.elementAt(selectedIndex);
                        if ((item.type & 0x800) != 0 || (item.type & 0x1000) != 0)
                        {
                            int numberOfTabs = item.options.length;
                            int tabWidth = (this.fieldWidth - this.dashWidth*(numberOfTabs - 1)) / numberOfTabs;

                            //should move to the tab to select
                            for (int j = 0; j < item.options.length; j++)
                            {
                                // Tab positions are measured from the field start that onUpdate
                                // uses, with each tab taking tabWidth plus one dash. The first tab
                                // whose right edge lies past x is chosen.
                                if (x < (wideLayout ? this.contentWidth - this.fieldWidth - margin : this.contentWidth / 2 - this.fieldWidth / 2) + (j + 1) * (tabWidth + this.dashWidth))
                                {
                                    item.selectedIndex = j;
                                    items.setElementAt(item, selectedIndex);
                                    break;
                                }
                            }
                        }
                        // The repaint moves the highlight to the tapped row. The tap does not open
                        // inputs or toggle values.
                        onUpdate();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final void setSelectedIndex(int index)
    {
    }

    public final boolean hasPendingAction()
    {
        return actionPending;
    }

    /**
     * Writes returned text into the focused row. For choice and tab rows it replaces the selected
     * option's text rather than value. Null input is ignored.
     */
    public final void setValue(String value)
    {
        if (value == null)
            return;

        Setting item = (Setting) items.elementAt(selectedIndex);

        if ((item.type & 0x1a00) != 0)
        {
            item.options[item.selectedIndex] = value;
        } else
        {
            item.value = value;
        }

        items.setElementAt(item, selectedIndex);
    }

    /**
     * index is a row index into items, not the focused row, so callers can read any row's chosen
     * option.
     */
    public final int getOptionIndex(int index)
    {
        Setting item = (Setting) this.items.elementAt(index);
        return item.selectedIndex;
    }

    /**
     * Sets the chosen option of the focused row. The index is not range-checked here.
     */
    public final void setOptionIndex(int index) {
        Setting item = (Setting) items.elementAt(selectedIndex);
        item.selectedIndex = index;
        items.setElementAt(item, selectedIndex);
    }

    public final boolean isOptionListOpen() {
        return optionListOpen;
    }

    /**
     * Before writing its tag, each tab row's options are joined with '|' into value, so options
     * "a" and "b" give "a|b". Each row then adds one buildTag entry keyed by its title.
     */
    public final String serialize()
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<form>");
        for (int i = 0; i < items.size(); i++)
        {
            Setting item = ((Setting) items.elementAt(i));
            if((item.type & 0x1000) != 0 || (item.type & 0x800) != 0)
            {
                StringBuffer joined = new StringBuffer("");
                for (int j = 0; j < item.options.length; j++) {
                    joined.append(item.options[j]);
                    if (j < item.options.length - 1) {
                        joined.append('|');
                    }
                }
                item.value = joined.toString();
            }
            xml.append((Object) BitmapFont.buildTag(String.valueOf(item.title), item.value));
        }
        xml.append("</form>");
        return xml.toString();
    }
    
}
