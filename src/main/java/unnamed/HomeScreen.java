/*
 * Shows the site list as a paged grid of logo cells with optional labels, moved through by keys or
 * pointer, with a reorder mode that swaps sites. The constructor picks rows and columns from the
 * screen size and works out the vertical gaps. onUpdate repaints everything into backBuffer
 * through paintGrid; refresh repaints only the cell at lastIndex plus the highlight. The selection
 * is pageOffset, the first index on the page, plus selectedSlot, the slot within it. Every swap
 * writes both ContentCache.sitesByIndex and siteIndexById so each stays the inverse of the other.
 * Custom order swaps in a reduced table pair built from siteOrderBytes until exitCustomOrder
 * restores the full pair.
 */
package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BaseScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends BaseCanvas
{
    /**
     * Static, so the value the last constructor computed is shared by every instance and read by
     * paintGrid and onPointerReleased.
     */
    private static int topMargin = 5;
    private int cellSize;
    private int labelHeight;
    private int firstGap;
    private int rowGap;
    private int labelGap;
    private int rowCount;
    private int columnCount;
    private int columnWidth;
    private int itemCount;
    /**
     * Slot within the current page, 0 to rowCount*columnCount-1, or -1 after setSelectedIndex with
     * a negative index.
     */
    private int selectedSlot;
    /**
     * Kept a multiple of rowCount*columnCount by every update in this class, so pageOffset /
     * (rowCount*columnCount) is the zero-based page number.
     */
    private int pageOffset;
    /**
     * For each slot on a page, [0] is the left edge of its column and [1] the top of its cell.
     * paintGrid fills it, and indexAt and onPointerDrag read it for hit testing.
     */
    private int[][] slotPositions;
    private boolean dragMode = false;
    /**
     * Index selected before the current move. refresh repaints this cell to erase its old
     * highlight, and reorder swaps it with the new selection.
     */
    private int lastIndex;
    private int dragTarget;
    /**
     * Index of the cell pressed to start a drag, or -1 when none. Key actions and commitDrag reset
     * it.
     */
    private int pressedIndex;
    public static boolean customOrder = false;

    public HomeScreen()
    {
        try
        {
            // The allSitesByIndex/allSiteIndexById pair is set only while the custom list is shown. Outside
            // that mode, put the full list back.
            if (!customOrder && ContentCache.allSitesByIndex != null)
            {
                ContentCache.sitesByIndex = ContentCache.allSitesByIndex;
                ContentCache.siteIndexById = ContentCache.allSiteIndexById;
                ContentCache.allSitesByIndex = null;
                ContentCache.allSiteIndexById = null;
            }
            BaoNetCanvas.instance.ensureBoldFont();
            setTitle(null);
            // Two extra pixels above the font cell height.
            labelHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 2;
            // Cell size comes from the height of images[1], the frame drawn around each logo.
            cellSize = BaoNetCanvas.images[1].getHeight();
            // Grid size depends on the screen dimensions
            if (BaoNetCanvas.screenWidth <= 208)
            {
                // Example: 176 wide and 208 high gives 3 columns, while 176 wide and 320 high
                // gives 2.
                if (BaoNetCanvas.screenWidth >= 176 && BaoNetCanvas.screenHeight <= 220)
                {
                    columnCount = 3;
                }
                else
                {
                    columnCount = 2;
                }
            }
            else if (BaoNetCanvas.screenWidth <= 240)
            {
                columnCount = 3;
            }
            else if (BaoNetCanvas.screenWidth <= 360)
            {
                columnCount = 4;
            }
            else
            {
                columnCount = 5;
            }
            // Example: a height of 320 gives 3 rows.
            if (BaoNetCanvas.screenHeight <= 128)
            {
                rowCount = 1;
            }
            else if (BaoNetCanvas.screenHeight < 300)
            {
                rowCount = 2;
            }
            else if (BaoNetCanvas.screenHeight < 480)
            {
                rowCount = 3;
            }
            else if (BaoNetCanvas.screenHeight < 800)
            {
                rowCount = 4;
            }
            else
            {
                rowCount = 5;
            }
            columnWidth = contentWidth / columnCount;
            // Without fastRedraw panelHeight is zeroed, so the gaps below use the full content
            // height.
            if (!fastRedraw)
            {
                panelHeight = 0;
            }
            else
            {
                needsRedraw = true;
            }
            // Example: contentHeight 280, panelHeight 0, cellSize 50, labelHeight 16, 3 rows gives
            // gapWithLabel (280-198)/4 = 20 and gapWithoutLabel (280-150)/4 = 32.
            int gapWithLabel = (contentHeight - panelHeight - (cellSize + labelHeight) * rowCount) / (rowCount + 1);
            int gapWithoutLabel = (contentHeight - panelHeight - cellSize * rowCount) / (rowCount + 1);
            firstGap = 0;
            rowGap = (contentHeight - panelHeight - (cellSize + labelHeight) * rowCount) / (rowCount + 1);
            labelGap = 2;
            // Shrink or drop the labels when there is not enough vertical space
            if (gapWithoutLabel >= 3 && BaoNetCanvas.screenHeight > 160)
            {
                // Labels are dropped when the label-free gap is under about
                // labelHeight*rows/(rows+1). In the example that threshold is 16-4 = 12; 32
                // passes, and gapWithLabel 20 reaches the last branch, giving topMargin 20 and
                // rowGap 36.
                if (gapWithoutLabel < labelHeight - labelHeight / (rowCount + 1))
                {
                    topMargin = gapWithoutLabel;
                    rowGap = gapWithoutLabel;
                    labelHeight = 0;
                }
                else if (gapWithLabel < 3)
                {
                    // Tight fits shrink the margins, and at a gap of 1 or less the label loses 2
                    // px and sits 1 px closer. rowGap then includes the label height, so the row
                    // stride stays rowGap + cellSize.
                    if (gapWithLabel <= 1)
                    {
                        topMargin = 2;
                        labelHeight -= 2;
                        rowGap = gapWithLabel + labelHeight;
                        labelGap = 1;
                    }
                    else
                    {
                        topMargin = 3;
                        rowGap = gapWithLabel + labelHeight;
                    }
                }
                else
                {
                    topMargin = rowGap;
                    rowGap += labelHeight;
                }
            }
            else
            {
                // Screens 160 px high or less, or a gap under 3 px, get no labels and 1 px row
                // gaps.
                topMargin = 2;
                rowGap = 1;
                labelHeight = 0;
            }
            slotPositions = new int[rowCount * columnCount][2];
            itemCount = ContentCache.sitesByIndex.size();
            // Clamps selectedSite to the item range before the page is derived from it.
            if (ContentCache.selectedSite > itemCount - 1)
            {
                ContentCache.selectedSite = itemCount - 1;
            }
            else if (ContentCache.selectedSite < 0)
            {
                ContentCache.selectedSite = 0;
            }
            // Example: page size 6 and selectedSite 14 give selectedSlot 2 and pageOffset 12.
            selectedSlot = ContentCache.selectedSite % (rowCount * columnCount);
            pageOffset = ContentCache.selectedSite - selectedSlot;
            return;
        }
        catch (Exception e)
        {
        }
    }

    public final void init(int i)
    {
    }

    /**
     * Creates the back buffer once at content size, clears it to theme color 0 and paints every
     * visible cell.
     */
    public final void onUpdate()
    {
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(contentWidth, contentHeight);
        }
        Graphics graphics = backBuffer.getGraphics();
        graphics.setClip(0, 0, contentWidth, contentHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        graphics.fillRect(0, 0, contentWidth, contentHeight);
        paintGrid(graphics, false);
    }

    /**
     * Repaints in place for selection moves and falls back to a full paint when no buffer exists
     * yet.
     */
    private void refresh()
    {
        if (backBuffer == null)
        {
            onUpdate();
            return;
        }
        paintGrid(backBuffer.getGraphics(), true);
    }

    /**
     * Walks the page's slots row by row. With updateOnly false every cell is drawn; with true only
     * the cell at lastIndex is redrawn, while the highlight is drawn on selectedSlot in both
     * modes. Drawing stops entirely at the first slot past the last item, so trailing slots on the
     * last page stay background.
     */
    private void paintGrid(Graphics graphics, boolean updateOnly)
    {
        try
        {
            for (int row = 0; row < rowCount; row++)
            {
                // Every row after the first is pushed down 2 px. onPointerReleased uses the same
                // formula, so the two must change together.
                int rowY = (rowGap + cellSize) * row + topMargin;
                if (row > 0)
                {
                    rowY += 2;
                }
                for (int col = 0; col < columnCount; col++)
                {
                    // Centers the cell in its column. Example: columnWidth 80 and cellSize 50 give
                    // cellX 95 for column 1, and the stored left edge is 95-15 = 80.
                    int cellX = columnWidth * col + columnWidth / 2 - cellSize / 2;
                    slotPositions[row * columnCount + col][0] = cellX - (columnWidth - cellSize) / 2;
                    slotPositions[row * columnCount + col][1] = rowY;
                    int index = pageOffset + row * columnCount + col;
                    // Returning ends the whole paint, rows below included, since later slots only
                    // have larger indices.
                    if (index >= itemCount)
                    {
                        return;
                    }
                    // In update mode only the previously selected cell is repainted
                    if (!updateOnly || index == lastIndex)
                    {
                        SiteInfo site = ContentCache.getSite(index);
                        if (site == null)
                        {
                            continue;
                        }
                        // Logo lookup order: the image cache, then a bundled "/" + code + ".png"
                        // for type 2 sites or ids below 40 (below 80 on screens at least 240
                        // wide), cached unless lowMemory. If still missing, it is requested from
                        // the session on every paint until it arrives.
                        Image image = NewsImageLoader.getImage(site.logoPath);
                        if (image == null && !NewsImageLoader.isImageCached(site.logoPath))
                        {
                            if (site.typeId == 2 || BaoNetCanvas.screenWidth < 240 && site.id < 40
                                    || BaoNetCanvas.screenWidth >= 240 && site.id < 80)
                            {
                                image = BaoNetCanvas.loadImage("/".concat(site.code).concat(".png"));
                            }
                            if (image != null && !BaoNetCanvas.lowMemory)
                            {
                                NewsImageLoader.cacheImage(site.logoPath, image);
                            }
                        }
                        if (image == null)
                        {
                            BaoNetCanvas.session.requestImage(site.logoPath);
                        }
                        // Update mode first clears the old frame and any old highlight before
                        // redrawing.
                        if (updateOnly)
                        {
                            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                            // The erased area extends 6 px to each side so the old border and the
                            // scroll arrows drawn at cellX - 6 and cellX + cellSize + 6 are
                            // cleared, and 2 px above for the top of the border.
                            graphics.setClip(cellX - 6, rowY - 2, cellSize + 12, cellSize + 3);
                            graphics.fillRect(cellX - 6, rowY - 2, cellSize + 12, cellSize + 3);
                        }
                        graphics.setClip(cellX, rowY, cellSize, cellSize);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(cellX + 2, rowY + 2, cellSize - 4, cellSize - 4);
                        // Anchor 20 is TOP|LEFT. The frame image sits at the cell corner, the
                        // white inset is 2 px in, and the logo is 4 px in.
                        graphics.drawImage(BaoNetCanvas.images[1], cellX, rowY, 20);
                        if (image != null)
                        {
                            graphics.drawImage(image, cellX + 4, rowY + 4, 20);
                        }
                        // Labels are not drawn while the title bar holds focus.
                        if (labelHeight > 0 && !titleHighlight)
                        {
                            String label = pickLabel(site, columnWidth);
                            graphics.setClip(cellX - columnWidth / 2 + cellSize / 2, rowY + cellSize, columnWidth, labelHeight + 2);
                            if (updateOnly)
                            {
                                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                                graphics.fillRect(cellX - columnWidth / 2 + cellSize / 2, rowY + cellSize, columnWidth, labelHeight + labelGap);
                            }
                            BaoNetCanvas.instance.getFont().drawString(graphics,
                                    cellX + cellSize / 2, rowY + cellSize + labelHeight / 2 + labelGap, label, -1, 10);
                        }
                    }
                    // Highlight of the selected cell
                    if (row * columnCount + col == selectedSlot && !titleHighlight && isSelectionShown())
                    {
                        if (BaoNetCanvas.images[7] != null)
                        {
                            drawBorder(graphics, cellX - 1, rowY - 1, cellSize + 2, cellSize + 2, 2,
                                    BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                            drawBorder(graphics, cellX + 1, rowY + 1, cellSize - 2, cellSize - 2, 2, 0xFFFFFF);
                            graphics.setClip(cellX - 1, rowY - 1, cellSize + 2, cellSize + 2);
                            graphics.drawImage(BaoNetCanvas.images[7], cellX - 1, rowY - 1, 20);
                        }
                        else if (BaoNetCanvas.screenWidth >= 240)
                        {
                            drawBorder(graphics, cellX - 2, rowY - 2, cellSize + 4, cellSize + 4, 4,
                                    BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
                        }
                        else
                        {
                            drawBorder(graphics, cellX - 1, rowY - 1, cellSize + 2, cellSize + 2, 3,
                                    BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
                        }

                        // With labels, the selected label is redrawn in bold on a filled bar 10 px
                        // wider than the text. Without labels, scroll arrows are drawn 6 px either
                        // side of the cell instead.
                        if (labelHeight > 0)
                        {
                            String label = pickLabel(ContentCache.getSite(index), columnWidth);
                            int labelWidth = BaoNetCanvas.instance.getFont().stringWidth(label, -1) + 10;
                            graphics.setClip(cellX - columnWidth / 2 + cellSize / 2, rowY + cellSize, columnWidth, labelHeight + labelGap);
                            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                            graphics.fillRect(cellX - labelWidth / 2 + cellSize / 2, rowY + cellSize + 4, labelWidth, labelHeight - 2);
                            BaoNetCanvas.instance.getBoldFont().drawString(graphics,
                                    cellX + cellSize / 2, rowY + cellSize + labelHeight / 2 + labelGap, label, -1, 10);
                        }
                        else
                        {
                            paintScrollArrows(graphics, cellX - 6, rowY + cellSize / 2, cellX + cellSize + 6, rowY + cellSize / 2);
                        }
                        // In reorder mode images[2] is drawn centered on the selected cell; anchor
                        // 3 is HCENTER|VCENTER.
                        if (dragMode)
                        {
                            graphics.setClip(cellX - 1, rowY - 1, cellSize + 2, cellSize + 2);
                            graphics.drawImage(BaoNetCanvas.images[2], cellX + cellSize / 2, rowY + cellSize / 2, 3);
                        }
                    }
                }
            }
            return;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Type 2 sites use shortName if it fits with 4 px to spare, otherwise name. Other sites use
     * name if it is non-empty and fits with 2 px to spare, otherwise code.
     */
    private static String pickLabel(SiteInfo site, int width)
    {
        if (site.typeId == 2)
        {
            if (BaoNetCanvas.instance.getFont().stringWidth(site.shortName, -1) + 4 < width)
            {
                return site.shortName;
            }
            return site.name;
        }
        if (site.name != null && site.name.length() > 0)
        {
            if (BaoNetCanvas.instance.getFont().stringWidth(site.name, -1) + 2 < width)
            {
                return site.name;
            }
            return site.code;
        }
        return site.code;
    }

    /**
     * Key bits are tested in order, so one call handles a single direction or the reorder toggle.
     * lastIndex is taken before moving so refresh can erase the old highlight and reorder can swap
     * it. A page flip or swap sets changed, which forces a full repaint; otherwise only the old
     * and new cells are redrawn.
     */
    public final void onKeyAction(int key)
    {
        overlayImage = null;
        pressedIndex = -1;
        int changed = 0;
        lastIndex = getSelectedIndex();
        // Up
        if ((key & 0x2001) != 0)
        {
            // From the top row, up moves focus to the title bar if there is one; otherwise nothing
            // happens.
            if (selectedSlot > columnCount - 1)
            {
                selectedSlot -= columnCount;
            }
            else if (hasTitleBar)
            {
                titleHighlight = true;
            }
        }
        // Down
        else if ((key & 0x80002) != 0)
        {
            if (titleHighlight)
            {
                titleHighlight = false;
            }
            else if (selectedSlot < rowCount * columnCount - columnCount && pageOffset + selectedSlot < itemCount - columnCount)
            {
                selectedSlot += columnCount;
            }
        }
        // Left
        else if ((key & 0x8004) != 0)
        {
            if (titleHighlight)
            {
                titleHighlight = false;
            }
            else if (BaoNetCanvas.isTouchInput())
            {
                if ((BaoNetCanvas.pressedKeys & 0x8004) != 0 && pageOffset > rowCount * columnCount - 1)
                {
                    pageOffset -= rowCount * columnCount;
                    // Lands on the last column of the same row. Example: 3 columns and slot 4 give
                    // 4/3*3+2 = 5.
                    selectedSlot = selectedSlot / columnCount * columnCount + columnCount - 1;
                    startTransition(BaseCanvas.slideBack);
                    changed = 1;
                }
            }
            else if (selectedSlot % columnCount > 0)
            {
                selectedSlot--;
            }
            else if (pageOffset > rowCount * columnCount - 1)
            {
                pageOffset -= rowCount * columnCount;
                selectedSlot = selectedSlot / columnCount * columnCount + columnCount - 1;
                startTransition(BaseCanvas.slideBack);
                changed = 1;
            }
            else if (selectedSlot == 0 && !customOrder)
            {
            }
        }
        // Right
        else if ((key & 0x20008) != 0)
        {
            if (titleHighlight)
            {
                // In the title bar, right cycles linkAdIndex through the linkAds indices and
                // wraps to 0.
                if (DeviceChecker.linkAdIndex < 0)
                {
                    DeviceChecker.linkAdIndex = 0;
                }
                else if (++DeviceChecker.linkAdIndex > BaoNetCanvas.settings.linkAds.size() - 1)
                {
                    DeviceChecker.linkAdIndex = 0;
                }
            }
            else if (BaoNetCanvas.isTouchInput())
            {
                if ((BaoNetCanvas.pressedKeys & 0x20008) != 0 && pageOffset < itemCount - rowCount * columnCount)
                {
                    pageOffset += rowCount * columnCount;
                    // If the new page is too short for the slot, the selection moves to its last
                    // item. Example: 14 items, page size 6, new pageOffset 12 and slot 4 give 16 >
                    // 13, so slot 1. Otherwise it moves to the first column of the same row.
                    if (pageOffset + selectedSlot > itemCount - 1)
                    {
                        selectedSlot = itemCount - pageOffset - 1;
                    }
                    else
                    {
                        selectedSlot = selectedSlot / columnCount * columnCount;
                    }
                    startTransition(BaseCanvas.slideForward);
                    changed = 1;
                }
            }
            else if (selectedSlot % columnCount < columnCount - 1 && pageOffset + selectedSlot < itemCount - 1)
            {
                selectedSlot++;
            }
            else if (pageOffset < itemCount - rowCount * columnCount)
            {
                pageOffset += rowCount * columnCount;
                if (pageOffset + selectedSlot > itemCount - 1)
                {
                    selectedSlot = itemCount - pageOffset - 1;
                }
                else
                {
                    selectedSlot = selectedSlot / columnCount * columnCount;
                }
                startTransition(BaseCanvas.slideForward);
                changed = 1;
            }
        }
        // Toggle reorder mode; leaving it saves the order
        else if ((key & 0x400000) != 0 && !titleHighlight)
        {
            dragMode = !dragMode;
            if (!dragMode)
            {
                if (customOrder)
                {
                    // Writes the current site ids by position and pads the rest of the array with
                    // zeros, which enterCustomOrder skips.
                    for (int i = 0; i < ContentCache.siteOrderBytes.length; i++)
                    {
                        if (i < ContentCache.sitesByIndex.size())
                        {
                            ContentCache.siteOrderBytes[i] = (byte) ContentCache.getSiteId(i);
                        }
                        else
                        {
                            ContentCache.siteOrderBytes[i] = 0;
                        }
                    }
                    ContentCache.saveSiteOrder();
                }
                else
                {
                    ContentCache.saveSiteList();
                }
            }
        }
        // In reorder mode, moving the selection swaps the two sites
        if (dragMode && lastIndex != getSelectedIndex())
        {
            int currentIndex = getSelectedIndex();
            // Outside custom order the first siteSlots indices are fixed. A move into or out of
            // them just moves the selection, with no swap.
            if (!customOrder && (currentIndex < ContentCache.siteSlots || lastIndex < ContentCache.siteSlots))
            {
                setSelectedIndex(currentIndex);
            }
            else
            {
                SiteInfo lastSite = ContentCache.getSite(lastIndex);
                SiteInfo currentSite = ContentCache.getSite(currentIndex);
                // Both tables are updated so siteIndexById keeps mapping each id to its new
                // position. newsType takes the moved site's id.
                ContentCache.sitesByIndex.put(new Integer(lastIndex), currentSite);
                ContentCache.sitesByIndex.put(new Integer(currentIndex), lastSite);
                ContentCache.siteIndexById.put(new Integer(lastSite.id), new Integer(currentIndex));
                ContentCache.siteIndexById.put(new Integer(currentSite.id), new Integer(lastIndex));
                ContentCache.selectedSite = currentIndex;
                BaoNetCanvas.contentCache.newsType = lastSite.id;
                BaoNetCanvas.contentCache.catalog = null;
                changed = 1;
            }
        }
        // Site id 0 (the My Box tile) or -1 (no site at this index, as in an empty My Box) clears
        // the info texts.
        if (ContentCache.getSiteId(getSelectedIndex()) <= 0)
        {
            primaryText = null;
            secondaryText = null;
        }
        else
        {
            BaseScreen.lastTick = System.currentTimeMillis();
            primaryText = ContentCache.getSite(getSelectedIndex()).shortName;
            secondaryText = ContentCache.getSite(getSelectedIndex()).website;
        }
        // On screens at least 176 wide, a page change or swap also updates the center soft key
        // with the page label.
        if (changed != 0)
        {
            if (BaoNetCanvas.screenWidth >= 176)
            {
                setCenterSoftKey(pageLabel());
            }
            onUpdate();
            return;
        }
        refresh();
    }

    /**
     * The base class gets the pointer first. A tap on a cell selects it and records it as
     * pressedIndex for a later drag, then repaints fully.
     */
    public final boolean handlePointer(int pointerX, int pointerY)
    {
        if (super.handlePointer(pointerX, pointerY))
        {
            return true;
        }
        if (isPointInContent(pointerX, pointerY))
        {
            lastIndex = getSelectedIndex();
            int slot = indexAt(pointerX, pointerY);
            if (slot != -1)
            {
                setSelectedIndex(slot);
                pressedIndex = slot;
                if (ContentCache.getSiteId(getSelectedIndex()) == 0)
                {
                    primaryText = null;
                    secondaryText = null;
                }
                else
                {
                    primaryText = ContentCache.getSite(getSelectedIndex()).shortName;
                    secondaryText = ContentCache.getSite(getSelectedIndex()).website;
                }
                onUpdate();
                return true;
            }
        }
        return false;
    }

    /**
     * Outside reorder mode, the selected cell is repainted into the back buffer without any
     * highlight: background, frame, logo and label. The return is always false.
     */
    public final boolean onPointerReleased(int key)
    {
        // An empty My Box has no selected cell to redraw.
        if (!dragMode && ContentCache.getSite(getSelectedIndex()) != null)
        {
            // Example: row 1 with rowGap 36, cellSize 50 and topMargin 20 gives 86 + 20 + 2 = 108.
            int rowY = (rowGap + cellSize) * (selectedSlot / columnCount) + topMargin;
            int cellX = columnWidth * (selectedSlot % columnCount) + columnWidth / 2 - cellSize / 2;
            if (selectedSlot / columnCount > 0)
            {
                rowY += 2;
            }
            Graphics graphics = backBuffer.getGraphics();
            SiteInfo site = ContentCache.getSite(getSelectedIndex());
            graphics.setClip(cellX, rowY, cellSize, cellSize);
            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
            graphics.fillRect(cellX, rowY, cellSize, cellSize);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(cellX + 2, rowY + 2, cellSize - 4, cellSize - 4);
            graphics.drawImage(BaoNetCanvas.images[1], cellX, rowY, 20);
            if (NewsImageLoader.getImage(site.logoPath) != null)
            {
                graphics.drawImage(NewsImageLoader.getImage(site.logoPath), cellX + 4, rowY + 4, 20);
            }
            if (labelHeight > 0)
            {
                String label = pickLabel(site, columnWidth);
                graphics.setClip(cellX - columnWidth / 2 + cellSize / 2, rowY + cellSize, columnWidth, labelHeight + 2);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                graphics.fillRect(cellX - columnWidth / 2 + cellSize / 2, rowY + cellSize, columnWidth, labelHeight + 2);
                BaoNetCanvas.instance.getFont().drawString(graphics,
                        cellX + cellSize / 2, rowY + cellSize + labelHeight / 2 + 2, label, -1, 10);
            }
        }
        return false;
    }

    /**
     * Acts only in reorder mode after a press on a cell. Once commitDrag clears pressedIndex,
     * further drag events are ignored until the next press.
     */
    public final boolean onPointerDrag(int pointerX, int pointerY)
    {
        if (!dragMode)
        {
            return false;
        }
        if (pressedIndex < 0)
        {
            return false;
        }
        // Dragging past the right edge moves to the next page
        if (pointerX > slotPositions[columnCount - 1][0] + (columnWidth + cellSize) / 2 && dragTarget - rowCount * columnCount < pressedIndex)
        {
            if (pageOffset < itemCount - rowCount * columnCount)
            {
                pageOffset += rowCount * columnCount;
                if (pageOffset + selectedSlot > itemCount - 1)
                {
                    selectedSlot = itemCount - pageOffset - 1;
                }
                else
                {
                    selectedSlot = selectedSlot / columnCount * columnCount;
                }
                // The first slot reached on the new page becomes the target and is swapped with
                // the pressed site at once.
                dragTarget = getSelectedIndex();
                startTransition(BaseCanvas.slideForward);
                commitDrag();
                return true;
            }
        }
        else
        {
            // Inside the grid, or once the target is already a page before the pressed cell, the
            // cell under the pointer becomes the target and the highlight follows it.
            if (pointerX >= slotPositions[0][0] + (columnWidth - cellSize) / 2 || dragTarget + rowCount * columnCount <= pressedIndex)
            {
                int slot = indexAt(pointerX, pointerY);
                if (slot != -1 && slot != dragTarget)
                {
                    dragTarget = slot;
                    lastIndex = getSelectedIndex();
                    setSelectedIndex(dragTarget);
                    refresh();
                }
                SiteInfo site = ContentCache.getSite(getSelectedIndex());
                if (site != null)
                {
                    // The floating copy of the selected site's logo is built once per drag; key
                    // actions and commitDrag clear it. clipX and clipY place it up and left of the
                    // pointer, overlapping it by 5 px.
                    if (overlayImage == null)
                    {
                        overlayImage = Image.createImage(cellSize + 2, cellSize + 2);
                        Graphics graphics = overlayImage.getGraphics();
                        drawBorder(graphics, 0, 0, cellSize + 2, cellSize + 2, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                        if (NewsImageLoader.getImage(site.logoPath) != null)
                        {
                            graphics.drawImage(NewsImageLoader.getImage(site.logoPath), overlayImage.getWidth() / 2, overlayImage.getHeight() / 2, 3);
                        }
                        else
                        {
                            graphics.drawImage(BaoNetCanvas.images[1], overlayImage.getWidth() / 2, overlayImage.getHeight() / 2, 3);
                        }
                        if (BaoNetCanvas.images[7] != null)
                        {
                            graphics.drawImage(BaoNetCanvas.images[7], overlayImage.getWidth() / 2, overlayImage.getHeight() / 2, 3);
                        }
                    }
                    clipX = pointerX - overlayImage.getWidth() + 5;
                    clipY = pointerY - overlayImage.getHeight() + 5;
                }
                return true;
            }
            // Dragging past the left edge moves to the previous page
            if (pageOffset > rowCount * columnCount - 1)
            {
                pageOffset -= rowCount * columnCount;
                selectedSlot = selectedSlot / columnCount * columnCount + columnCount - 1;
                dragTarget = getSelectedIndex();
                startTransition(BaseCanvas.slideForward);
                commitDrag();
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the sites at pressedIndex and dragTarget under the same fixed-slot rule as key
     * reordering. If either is -1 it returns without clearing anything.
     */
    public final void commitDrag()
    {
        if (pressedIndex == -1 || dragTarget == -1)
        {
            return;
        }
        if (pressedIndex != dragTarget)
        {
            if (!customOrder && (dragTarget < ContentCache.siteSlots || pressedIndex < ContentCache.siteSlots))
            {
                setSelectedIndex(pressedIndex);
            }
            else
            {
                SiteInfo pressedSite = ContentCache.getSite(pressedIndex);
                SiteInfo targetSite = ContentCache.getSite(dragTarget);
                ContentCache.sitesByIndex.put(new Integer(pressedIndex), targetSite);
                ContentCache.sitesByIndex.put(new Integer(dragTarget), pressedSite);
                ContentCache.siteIndexById.put(new Integer(pressedSite.id), new Integer(dragTarget));
                ContentCache.siteIndexById.put(new Integer(targetSite.id), new Integer(pressedIndex));
                setSelectedIndex(dragTarget);
                ContentCache.selectedSite = dragTarget;
                BaoNetCanvas.contentCache.newsType = pressedSite.id;
                BaoNetCanvas.contentCache.catalog = null;
                onUpdate();
            }
        }
        pressedIndex = -1;
        overlayImage = null;
    }

    /**
     * A column is found from the first-row x span of slotPositions, and a row from the cell plus
     * label height. Both are offset by menuHeight and popupOffset before comparing with the
     * pointer. Bounds are inclusive, so a shared column edge matches the left column. The result
     * is an absolute site index, or -1 for gaps and slots past the last item.
     */
    private int indexAt(int pointerX, int pointerY)
    {
        for (int col = 0; col < columnCount; col++)
        {
            int left = slotPositions[col][0];
            int right = left + columnWidth;
            if (pointerX >= left && pointerX <= right)
            {
                for (int row = 0; row < rowCount; row++)
                {
                    int top = slotPositions[row * columnCount + col][1] + menuHeight + popupOffset;
                    int bottom = top + cellSize + labelHeight;
                    if (pointerY >= top && pointerY <= bottom && pageOffset + row * columnCount + col < itemCount)
                    {
                        return row * columnCount + col + pageOffset;
                    }
                }
            }
        }
        return -1;
    }

    public final boolean isDragging()
    {
        return dragMode;
    }

    public final int getSelectedIndex()
    {
        return pageOffset + selectedSlot;
    }

    /**
     * A negative index gives slot -1 and page 0, so getSelectedIndex then returns -1.
     */
    public final void setSelectedIndex(int index)
    {
        if (index >= 0)
        {
            selectedSlot = index % (rowCount * columnCount);
            pageOffset = index - selectedSlot;
        }
        else
        {
            selectedSlot = -1;
            pageOffset = 0;
        }
    }

    /**
     * Example: page size 6, pageOffset 12 and 14 items give "T3/3". With no items, (0-1)/6 is 0 in
     * integer division, so "T1/1".
     */
    public final String pageLabel()
    {
        return new StringBuffer("T").append(pageOffset / (rowCount * columnCount) + 1).append('/').append((itemCount - 1) / (rowCount * columnCount) + 1).toString();
    }

    /**
     * Keeps the full tables in allSitesByIndex and allSiteIndexById, without overwriting ones
     * already saved. It then builds contiguous positions from siteOrderBytes in array order,
     * skipping keys of 0 or less and ids missing from the full list. Example: bytes {5, 0, 9} with
     * both ids known put 5 at 0 and 9 at 1.
     */
    public final void enterCustomOrder()
    {
        if (!customOrder)
        {
            customOrder = true;
            Hashtable byIndex = new Hashtable();
            Hashtable indexById = new Hashtable();
            if (ContentCache.allSitesByIndex == null)
            {
                ContentCache.allSitesByIndex = ContentCache.sitesByIndex;
                ContentCache.allSiteIndexById = ContentCache.siteIndexById;
            }
            int position = 0;
            for (int index = 0; index < ContentCache.siteOrderBytes.length; index++)
            {
                byte siteKey = ContentCache.siteOrderBytes[index];
                if (siteKey > 0 && ContentCache.allSiteIndexById.containsKey(new Integer(siteKey)))
                {
                    SiteInfo site = (SiteInfo) ContentCache.allSitesByIndex.get((Integer) ContentCache.allSiteIndexById.get(new Integer(siteKey)));
                    indexById.put(new Integer(site.id), new Integer(position));
                    byIndex.put(new Integer(position++), site);
                }
            }
            ContentCache.sitesByIndex = byIndex;
            ContentCache.siteIndexById = indexById;
            selectedSlot = 0;
            pageOffset = 0;
            ContentCache.selectedSite = 0;
            itemCount = ContentCache.sitesByIndex.size();
        }
    }

    /**
     * Restores the full tables, clears the cached catalog, images and hot news, and selects the
     * first site. The saved references stay set until the next HomeScreen constructor clears them.
     */
    public final void exitCustomOrder()
    {
        if (customOrder)
        {
            ContentCache.sitesByIndex = ContentCache.allSitesByIndex;
            ContentCache.siteIndexById = ContentCache.allSiteIndexById;
            BaoNetCanvas.contentCache.catalog = null;
            BaoNetCanvas.contentCache.images = null;
            BaoNetCanvas.contentCache.hotNews = null;
            selectedSlot = 0;
            pageOffset = 0;
            ContentCache.selectedSite = 0;
            itemCount = ContentCache.sitesByIndex.size();
            customOrder = false;
        }
    }
}
