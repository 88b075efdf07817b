package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.App;

/**
 * Scrolling list of numbered rows taken from a table keyed by Integer index 0..size-1.
 * getSelectedIndex() is scrollOffset + selectedPos.
 */
public final class RichListView extends BaseCanvas
{

    private Hashtable items;

    private int itemCount;
    private int selectedPos;
    private int scrollOffset;
    private int itemHeight;
    private int visibleCount;
    
    private boolean atEnd;

    private boolean dragging;
    private int dragDistance;
    private int lastPointerY;
    private int extraHeight;

    public RichListView(Hashtable items) {
        dragDistance = 0;
        lastPointerY = 0;
        this.items = items;
    }

    public final void init(int selectedIndex) {
        App.instance.ensureBoldFont();
        // Each row holds a title line and a subtitle line plus 4 pixels of padding, for example 12
        // + 14 + 4 = 30.
        itemHeight = App.instance.getFont().getHeight() + App.instance.getLargeFont().getHeight() + 4;
        itemCount = items.size();
        // Counts a partial row at the bottom, for example (200 - 20) / 30 + 1 = 7.
        visibleCount = (height - contentY) / itemHeight + 1;
        selectedPos = selectedIndex;
        // The cursor stays at least one row above the last visible row, and the list scrolls
        // instead. With visibleCount 7 and index 10, selectedPos is 5 and scrollOffset is 5.
        if (selectedPos > visibleCount - 2) {
            selectedPos = visibleCount - 2;
            scrollOffset = selectedIndex - selectedPos;
        } else {
            scrollOffset = 0;
        }
        atEnd = false;
        (new StringBuffer()).append("Init rich list view done. Selected index = ").append(selectedIndex).toString();
    }

    public final void render() {
        if (buffer == null) {
            buffer = Image.createImage(width, height);
        }
        Graphics g;
        (g = buffer.getGraphics()).setClip(0, 0, width, height);
        g.setColor(App.themeColors[App.colorTheme][0]);
        g.fillRect(0, 0, width, height);

        // Reset on every frame; only a wrapped selected title sets it, and every row drawn after
        // that row is shifted down by it.
        extraHeight = 0;
        // The second bound stops rows past the last item when the list is scrolled near its end.
        for (int i = 0; i < visibleCount && i < itemCount - scrollOffset; i++) {
            int yy;
            BaseItem bean;
            if ((bean = (BaseItem) items.get(new Integer(scrollOffset + i))) != null) {
                
                yy = i * itemHeight + contentY;
                String sNum = (new StringBuffer()).append(scrollOffset + i + 1).append(". ").append(bean.getTitle()).toString();
                int iXOff;
                if (bean.hasIcon()) {
                    iXOff = 18;
                } else {
                    iXOff = 2;
                }
                if (selectedPos == i && isFocused() && !dragging) {
                    int xArr[];
                    int iLines;
                    if ((iLines = App.instance.getBoldFont().wrapText(bean.getTitle(), xArr = new int[48], width - 15, 48, 0, false)) > 1) {
                        // Wrapped title: the selected row grows and pushes the rows below down
                        extraHeight = App.instance.getBoldFont().getHeight() * (iLines - 1) - App.instance.getSmallBoldFont().getHeight() + 5;
                        g.setColor(App.themeColors[App.colorTheme][21]);
                        g.setClip(0, yy, width, itemHeight + extraHeight);
                        g.fillRect(0, yy, width, itemHeight + extraHeight);
                        String sNum2 = (new StringBuffer()).append(scrollOffset + i + 1).append(". ").toString();
                        App.instance.getBoldFont().drawString(g, 3, yy + itemHeight / 4 + 1, sNum2, -1, 8);
                        int iStart = App.instance.getBoldFont().stringWidth(sNum2, -1) - 2;
                        App.instance.getBoldFont().drawWrapped(g, iStart + 3, yy + itemHeight / 4 + 1, bean.getTitle(), 0, iLines, visibleCount, xArr, 8);
                    } else {
                        g.setColor(App.themeColors[App.colorTheme][21]);
                        g.setClip(0, yy, width, itemHeight);
                        g.fillRect(0, yy, width, itemHeight);
                        App.instance.getBoldFont().drawString(g, 5, yy + itemHeight / 4 + 2, sNum, -1, 8);
                        App.instance.getSmallBoldFont().drawString(g, width - iXOff, yy + 3 * itemHeight / 4, bean.getSubtitle(), -1, 12);
                    }
                } else {
                    // Odd rows get a stripe fill; even rows keep the background from the full
                    // clear above.
                    if (i % 2 == 1) {
                        g.setColor(App.themeColors[App.colorTheme][22]);
                        g.setClip(0, yy + extraHeight, width, itemHeight);
                        g.fillRect(0, yy + extraHeight, width, itemHeight);
                    } else {
                        g.setClip(0, yy + extraHeight, width, itemHeight);
                    }
                    App.instance.getFont().drawString(g, 5, yy + itemHeight / 4 + 2 + extraHeight, sNum, -1, 8);
                    App.instance.getSmallFont().drawString(g, width - iXOff, yy + 3 * itemHeight / 4 + extraHeight, bean.getSubtitle(), -1, 12);
                }
                if (bean.hasIcon()) {
                    drawItemIcon(g, 0, yy + App.instance.getFont().getHeight() + 5);
                }

            }
        }
        // Items are still looked up by key, so the empty message depends only on the size read in
        // init.
        if (itemCount <= 0) {
            drawEmptyMessage(g);
        }
    }

    public final void handleKey(int k) {
        // Bit masks combine the key code and game action, checked first for up and then for down.
        if ((k & 0x2001) != 0) {
            atEnd = false;
            if (selectedPos > 0) {
                selectedPos--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if ((k & 0x80002) != 0) {
            // At the last item, down only raises atEnd and does not redraw, so the caller can
            // react, for example by loading more.
            if (scrollOffset + selectedPos == itemCount - 1) {
                atEnd = true;
                return;
            }
            atEnd = false;
            if (selectedPos < visibleCount - 2 && selectedPos + scrollOffset < itemCount - 1) {
                selectedPos++;
            } else if (scrollOffset < itemCount - visibleCount + 1) {
                scrollOffset++;
            }
        }
        render();
    }

    public final boolean pointerPressed(int x, int y) {
        lastPointerY = y;
        dragDistance = 0;
        dragging = false;
        if (super.pointerPressed(x, y)) {
            return true;
        } else if (isInside(x, y)) {
            int yy;
            // Rows above the selection are at fixed heights, while rows below it are offset by the
            // grown height of the selected row.
            if ((yy = y - screenY - contentY) < selectedPos * itemHeight) {
                selectedPos = yy / itemHeight;
            } else if (yy >= (selectedPos + 1) * itemHeight + extraHeight) {
                selectedPos = (yy - extraHeight) / itemHeight;
            }
            // Clamps a tap below the last item onto that last item.
            if (selectedPos + scrollOffset > itemCount - 1) {
                selectedPos = itemCount - 1 - scrollOffset;
            }
            (new StringBuffer()).append("Pointer selected rich list item: ").append(selectedPos).toString();
            render();
            return true;
        } else {
            return false;
        }
    }

    public final boolean pointerReleased(int y) {
        dragDistance = 0;
        if (dragging && !atEnd) {
            render();
            return true;
        } else {
            return false;
        }
    }

    public final boolean pointerDragged(int x, int y) {
        // Each drag of a full row height scrolls the list by one item
        dragDistance += y - lastPointerY;
        // One scroll step uses up the whole accumulated distance, so a long drag must cross
        // another full row height before it scrolls again.
        if (dragDistance > itemHeight) {
            dragging = true;
            dragDistance = 0;
            atEnd = false;
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            render();
            return false;
        } else if (dragDistance < -itemHeight) {
            dragging = true;
            dragDistance = 0;
            if (scrollOffset < itemCount - visibleCount + 1) {
                scrollOffset++;
                render();
                return false;
            } else {
                atEnd = true;
                render();
                return true;
            }
        } else {
            // The base point only moves while under the threshold, so the distance keeps adding up
            // from the last step.
            lastPointerY = y;
            return true;
        }
    }

    public final void setSelectedIndex(int selectedIndex) {
    }

    public final void release(int k) {
        super.release(k);
        items = null;
    }

    public final int getSelectedIndex() {
        return scrollOffset + selectedPos;
    }

    public final boolean isAtEnd() {
        return atEnd;
    }

}
