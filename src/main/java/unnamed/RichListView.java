/*
 * Shows a scrolling, numbered list of BaseItem titles with their time text, drawn into an
 * off-screen buffer. The window of visibleCount rows starts at scrollOffset, and selectedPos is
 * the selected row within it. When the selected title wraps, that row grows by extraHeight and
 * pushes the rows below it down, which tap mapping also takes into account. Keys, taps and drags
 * move the selection or scroll; trying to go past the last item sets atEnd, reported through
 * hasPendingAction.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;

public final class RichListView extends BaseCanvas
{

    private Hashtable items;

    private int itemCount;
    /**
     * Row of the selection within the visible window, counted from 0.
     */
    private int selectedPos;
    /**
     * Index of the item drawn in the top row.
     */
    private int scrollOffset;
    private int itemHeight;
    /**
     * Rows that fit fully, plus one more partly visible row.
     */
    private int visibleCount;
    
    private boolean atEnd;

    private boolean dragging;
    private int dragDistance;
    private int lastPointerY;
    /**
     * Pixels the selected row grows by when its title wraps; set in onUpdate and used for the rows
     * below it and in handlePointer.
     */
    private int extraHeight;

    public RichListView(Hashtable items) {
        dragDistance = 0;
        lastPointerY = 0;
        this.items = items;
    }

    /**
     * Row height is the regular font height plus the large font height plus 4 pixels.
     */
    public final void init(int selectedIndex) {
        BaoNetCanvas.instance.ensureBoldFont();
        itemHeight = BaoNetCanvas.instance.getFont().getCellHeight() + BaoNetCanvas.instance.getLargeFont().getCellHeight() + 4;
        itemCount = items.size();
        visibleCount = (contentHeight - popupOffset) / itemHeight + 1;
        selectedPos = selectedIndex;
        // Keeps the selection no lower than the second-to-last row so it is fully visible; e.g.
        // visibleCount 6 and selectedIndex 9 give selectedPos 4 and scrollOffset 5.
        if (selectedPos > visibleCount - 2) {
            selectedPos = visibleCount - 2;
            scrollOffset = selectedIndex - selectedPos;
        } else {
            scrollOffset = 0;
        }
        atEnd = false;
    }

    public final void onUpdate() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(contentWidth, contentHeight);
        }
        Graphics g;
        (g = backBuffer.getGraphics()).setClip(0, 0, contentWidth, contentHeight);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, contentWidth, contentHeight);

        // Reset every pass, so rows above the selected one draw unshifted and rows after it shift
        // by the value set at the selected row.
        extraHeight = 0;
        for (int i = 0; i < visibleCount && i < itemCount - scrollOffset; i++) {
            int y;
            BaseItem item;
            if ((item = (BaseItem) items.get(new Integer(scrollOffset + i))) != null) {
                
                y = i * itemHeight + popupOffset;
                String label = (new StringBuffer()).append(scrollOffset + i + 1).append(". ").append(item.getTitle()).toString();
                int timeInset;
                // Highlighted items place their time text 18 pixels from the right edge instead of
                // 2.
                if (item.isHighlighted()) {
                    timeInset = 18;
                } else {
                    timeInset = 2;
                }
                // The selected row is highlighted only while isSelectionShown allows it and no
                // drag is in progress.
                if (selectedPos == i && isSelectionShown() && !dragging) {
                    int lineOffsets[];
                    int textLines;
                    if ((textLines = BaoNetCanvas.instance.getBoldFont().wrapText(item.getTitle(), lineOffsets = new int[48], contentWidth - 15, 48, 0, false)) > 1) {
                        // Wrapped title: the selected row grows and pushes the rows below down
                        extraHeight = BaoNetCanvas.instance.getBoldFont().getCellHeight() * (textLines - 1) - BaoNetCanvas.instance.getRegularFontAlt().getCellHeight() + 5;
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                        g.setClip(0, y, contentWidth, itemHeight + extraHeight);
                        g.fillRect(0, y, contentWidth, itemHeight + extraHeight);
                        String numberText = (new StringBuffer()).append(scrollOffset + i + 1).append(". ").toString();
                        // In the wrapped layout the number is drawn on its own, the title lines
                        // start after its width, and no time text is drawn.
                        BaoNetCanvas.instance.getBoldFont().drawString(g, 3, y + itemHeight / 4 + 1, numberText, -1, 8);
                        int numberWidth = BaoNetCanvas.instance.getBoldFont().stringWidth(numberText, -1) - 2;
                        BaoNetCanvas.instance.getBoldFont().drawLines(g, numberWidth + 3, y + itemHeight / 4 + 1, item.getTitle(), 0, textLines, visibleCount, lineOffsets, 8);
                    } else {
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                        g.setClip(0, y, contentWidth, itemHeight);
                        g.fillRect(0, y, contentWidth, itemHeight);
                        BaoNetCanvas.instance.getBoldFont().drawString(g, 5, y + itemHeight / 4 + 2, label, -1, 8);
                        BaoNetCanvas.instance.getRegularFontAlt().drawString(g, contentWidth - timeInset, y + 3 * itemHeight / 4, item.getTimeText(), -1, 12);
                    }
                } else {
                    // Odd rows get the alternate background; even rows keep the base fill.
                    if (i % 2 == 1) {
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][22]);
                        g.setClip(0, y + extraHeight, contentWidth, itemHeight);
                        g.fillRect(0, y + extraHeight, contentWidth, itemHeight);
                    } else {
                        g.setClip(0, y + extraHeight, contentWidth, itemHeight);
                    }
                    BaoNetCanvas.instance.getFont().drawString(g, 5, y + itemHeight / 4 + 2 + extraHeight, label, -1, 8);
                    BaoNetCanvas.instance.getDefaultFont().drawString(g, contentWidth - timeInset, y + 3 * itemHeight / 4 + extraHeight, item.getTimeText(), -1, 12);
                }
                if (item.isHighlighted()) {
                    // The selected row's badge stays put, while badges on the other rows follow
                    // extraHeight.
                    paintBadge(g, 0, y + (selectedPos == i ? 0 : extraHeight) + BaoNetCanvas.instance.getFont().getCellHeight() + 5);
                }

            }
        }
        // An empty list shows help text instead of rows.
        if (itemCount <= 0) {
            paintHelpText(g);
        }
    }

    /**
     * Upward keys move the selection up and scroll only from the top row; every handled key path
     * except the end-of-list case redraws.
     */
    public final void onKeyAction(int keys) {
        if ((keys & 0x2001) != 0) {
            atEnd = false;
            if (selectedPos > 0) {
                selectedPos--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if ((keys & 0x80002) != 0) {
            // On the last item a downward key only sets atEnd and returns without redrawing.
            if (scrollOffset + selectedPos == itemCount - 1) {
                atEnd = true;
                return;
            }
            atEnd = false;
            // The selection moves down to the second-to-last visible row, then the list scrolls
            // instead; scrollOffset stops at itemCount - visibleCount + 1, e.g. 20 items and 6
            // rows allow offsets up to 15.
            if (selectedPos < visibleCount - 2 && selectedPos + scrollOffset < itemCount - 1) {
                selectedPos++;
            } else if (scrollOffset < itemCount - visibleCount + 1) {
                scrollOffset++;
            }
        }
        onUpdate();
    }

    /**
     * A press resets drag tracking and records the start y for onPointerDrag.
     */
    public final boolean handlePointer(int x, int y) {
        lastPointerY = y;
        dragDistance = 0;
        dragging = false;
        if (super.handlePointer(x, y)) {
            return true;
        } else if (isPointInContent(x, y)) {
            int py;
            // Taps above the selected row map straight to a row; taps below its grown area
            // subtract extraHeight first; a tap inside it keeps the selection. E.g. itemHeight 30,
            // selectedPos 2 and extraHeight 21: py 100 keeps row 2, py 120 gives (120 - 21) / 30 =
            // 3.
            if ((py = y - menuHeight - popupOffset) < selectedPos * itemHeight) {
                selectedPos = py / itemHeight;
            } else if (py >= (selectedPos + 1) * itemHeight + extraHeight) {
                selectedPos = (py - extraHeight) / itemHeight;
            }
            // A tap below the last item selects the last item.
            if (selectedPos + scrollOffset > itemCount - 1) {
                selectedPos = itemCount - 1 - scrollOffset;
            }
            onUpdate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Repaints after a drag unless the end was reached, and returns true only in that case.
     */
    public final boolean onPointerReleased(int y) {
        dragDistance = 0;
        if (dragging && !atEnd) {
            onUpdate();
            return true;
        } else {
            return false;
        }
    }

    public final boolean onPointerDrag(int x, int y) {
        // Each drag of a full row height scrolls the list by one item
        dragDistance += y - lastPointerY;
        lastPointerY = y;
        if (dragDistance > itemHeight) {
            dragging = true;
            dragDistance = 0;
            atEnd = false;
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            onUpdate();
            return false;
        } else if (dragDistance < -itemHeight) {
            dragging = true;
            dragDistance = 0;
            // At the bottom limit the drag sets atEnd and returns true instead of scrolling.
            if (scrollOffset < itemCount - visibleCount + 1) {
                scrollOffset++;
                onUpdate();
                return false;
            } else {
                atEnd = true;
                onUpdate();
                return true;
            }
        } else {
            return true;
        }
    }

    public final void setSelectedIndex(int selectedIndex) {
    }

    /**
     * Drops the item table after the base class has released its resources.
     */
    public final void release(int transition) {
        super.release(transition);
        items = null;
    }

    public final int getSelectedIndex() {
        return scrollOffset + selectedPos;
    }

    /**
     * True after the last downward key or upward drag tried to go past the end of the list.
     */
    public final boolean hasPendingAction() {
        return atEnd;
    }

}
