/*
 * Shows the catalog as a scrolling list of items, each with a title row, a main news row with a
 * thumbnail and wrapped title, and up to three sub-headline rows, all read from the shared content
 * cache. init splits the catalog into overlapping pages sized for one off-screen buffer, onUpdate
 * paints the current page into that buffer, and scrollOffset picks the visible band of it. A
 * virtual cursor, moved by keys or touch, chooses the highlighted row through updateSelection,
 * which repaints only the old and new rows. Key scrolls are animated by updateTransition, which
 * also tunes the scroll speed once from measured timing; touch drags move the band directly,
 * switch pages at its edges and spring back from overscroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * scrollOffset, cursorX, cursorY, frameCount, drawTime, contentHeight and the back buffer are
 * inherited from BaseCanvas; scrollOffset runs from 0 at the page top to contentHeight -
 * pageCacheHeight at its bottom, and up to 30 px beyond either end during a touch overscroll.
 */
public final class PageScrollView extends BaseCanvas {
    /**
     * Number of title lines drawn before the ".." suffix; it also sizes the line-break arrays in
     * drawRow.
     */
    private static int maxTitleLines = 2;
    /**
     * These four spacing values are static, so every instance shares them; init raises them on
     * screens at least 360 px wide, and subItemPadding again on touch input. itemRowPadding is the
     * inset of text and thumbnail, and twice it pads the main row and the bottom of each item.
     */
    private static int itemRowPadding = 2;
    /**
     * Added to the font cell height to give the catalog title row height.
     */
    private static int itemExtraHeight = 8;
    /**
     * Gap below the main row, before the first sub-row.
     */
    private static int lineSpacing = 4;
    /**
     * Added to the default font cell height for each sub-row.
     */
    private static int subItemPadding = 2;
    /**
     * Item whose row is currently painted highlighted in the back buffer, or -1 when none is. With
     * the level and offset below it lets updateSelection repaint that exact row plain before
     * highlighting another.
     */
    private int renderedItemIndex;
    /**
     * Level of that row: -1 catalog title, 0 main row, 1 to 3 a sub-row.
     */
    private int renderedItemLevel;
    /**
     * Top y of that row in page coordinates, that is, inside the back buffer.
     */
    private int renderedItemOffset;
    /**
     * Filled once by init for up to 48 pages; the second index is the page number.
     */
    private int[][] pageOffsets;
    /**
     * Pages in use in pageOffsets; init leaves at least 1.
     */
    private int pageOffsetCount;
    /**
     * Page now painted in the buffer; getSelectedIndex returns it.
     */
    private int currentPageIndex;
    /**
     * y in the buffer just below what onUpdate drew; on the last page a down key stops scrolling
     * once this line is on screen.
     */
    private int contentBottom;
    /**
     * Height of the main row's thumbnail and text box: two font lines plus 2, or one font line and
     * two default-font lines plus 2 on wide screens.
     */
    private int itemContentHeight;
    /**
     * Width kept for the thumbnail, its size plus 2; main-row text starts after it only when the
     * image is loaded.
     */
    private int itemContentWidth;
    // offsets for pageOffsets: 0 = first index; 1 = total count; 2 = total height; 3 = scroll offset when entering from the page above; 4 = scroll offset when entering from the page below
    private int pageCacheHeight;
    /**
     * Distance one key scroll moves the page, at least three font lines; updateTransition may
     * shrink it while tuning.
     */
    private int pageScroll;
    /**
     * Animated scroll still to run: positive moves content down toward offset 0, negative up.
     * updateTransition spends it scrollStep per tick.
     */
    private int scrollDistance;
    /**
     * Pixels per animation tick and per cursor move; starts at 15 and is tuned by onKeyAction and
     * updateTransition.
     */
    private int scrollStep;
    /**
     * Set after the first timed key scroll and never cleared in this class, so the timing in
     * updateTransition runs once per view.
     */
    private boolean scrollTimed;
    /**
     * Time the key scroll being timed started, or 0 when none is.
     */
    private long scrollTimingStart;
    /**
     * Makes the drawTime-based step tuning in onKeyAction run only once.
     */
    private boolean stepAdjusted;
    /**
     * Largest movement taken from one drag event; set only on touch input, e.g. 30 for a 480 px
     * view.
     */
    private int maxScrollStep;
    /**
     * Counts repeats of a held up or down key; past 8 the cursor moves 2 * scrollStep + 5 per
     * repeat.
     */
    private int keyHoldCount;
    /**
     * Catalog entry count, read once in init.
     */
    private int catalogSize;
    /**
     * scrollOffset when the touch began or the page last changed; drags inside a page set
     * scrollOffset to this plus touchDeltaAccum.
     */
    private int touchStartOffset;
    /**
     * Sum of the clamped drag deltas since touchStartOffset was set.
     */
    private int touchDeltaAccum;
    /**
     * Last pointer y, so each drag event measures only its own movement.
     */
    private int lastTouchY;

    /**
     * The string argument is not used; all sizes and pages are set later in init.
     */
    public PageScrollView(final String unused) {
        this.touchStartOffset = 0;
        this.touchDeltaAccum = 0;
        this.lastTouchY = 0;
    }
    /**
     * Must run before onUpdate or any input handler, as they read the page table, sizes and
     * pageCacheHeight set here; the page argument is clamped to 0..pageOffsetCount-1 at the end.
     */
    public final void init(final int initialPageIdx) {
        com.fenravan.baonet.BaoNetCanvas.instance.ensureBoldFont();
        // Frame rate 40, or 250 on touch input; release sets it back to 25.
        com.fenravan.baonet.BaoNetCanvas.frameRate = 40;
        if (com.fenravan.baonet.BaoNetCanvas.isTouchInput()) {
            com.fenravan.baonet.BaoNetCanvas.frameRate = 250;
        }
        this.pageCacheHeight = contentHeight << 1;
        // One key scroll moves a third of the view, e.g. 106 px for a 320 px view, but never less
        // than three font lines (48 px for a 16 px font).
        this.pageScroll = contentHeight / 3;
        this.scrollDistance = 0;
        this.scrollStep = 15;
        this.keyHoldCount = 0;
        if (com.fenravan.baonet.BaoNetCanvas.isTouchInput()) {
            // Drag steps scale with the view: 20 px per 320 px of height.
            this.maxScrollStep = 20 * contentHeight / 320;
        }
        this.stepAdjusted = false;
        if (this.pageScroll < com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() * 3) {
            this.pageScroll = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() * 3;
        }
        this.scrollTimingStart = 0L;
        this.catalogSize = com.fenravan.baonet.BaoNetCanvas.contentCache.catalog.size();
        this.renderedItemIndex = 0;
        this.renderedItemLevel = -1;
        this.renderedItemOffset = 0;
        this.itemContentHeight = (com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() << 1) + 2;
        this.itemContentWidth = com.fenravan.baonet.BaoNetCanvas.thumbSize + 2;
        // Wide screens get a taller main row with room for a body line, and larger spacing.
        if (com.fenravan.baonet.BaoNetCanvas.screenWidth >= 360) {
            this.itemContentHeight = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight()
                    + (com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() << 1) + 2;
            this.itemRowPadding = 5;
            this.itemExtraHeight = 12;
            this.lineSpacing = 6;
            this.subItemPadding = 6;
        }
        if (com.fenravan.baonet.BaoNetCanvas.isTouchInput()) {
            this.subItemPadding = 8;
        }
        // Full height of an item with three sub-rows; page splitting and updateSelection both step
        // through items by this value.
        int itemHeight = this.rowHeight(3, true);
        // "itemHeight + 5 << 1" is (itemHeight + 5) * 2, since + binds tighter than <<; a 400 px
        // item in a 320 px view gives an 810 px buffer so a whole item fits on a page.
        if (itemHeight > this.contentHeight) {
            this.pageCacheHeight = itemHeight + 5 << 1;
        }
        int state = 0;
        int pageIdx = 0;
        int pageHeight = 0;
        // 48 columns; the loop stops at page 47 because it also writes column pageIdx + 1.
        this.pageOffsets = new int[5][48];
        // offsets for pageOffsets: 0 = first index; 1 = total count; 2 = total height; 3 = scroll offset when entering from the page above; 4 = scroll offset when entering from the page below
        this.pageOffsets[0][0] = 0;
        this.pageOffsets[3][0] = 0;
        int i = 0;
        // Pages are split by assuming every item takes the full height of a row with three
        // sub-items, so the page index is an estimate and onUpdate() may fill more or less than it.
        // For example, with a 320 px view and a 640 px cache, a 200 px row means the next page
        // starts at the item whose bottom passes 320 px, and this page ends once the total passes
        // 640 px.
        while (i < this.catalogSize) {
            pageHeight += itemHeight;
            if (state == 0 && pageHeight > this.pageCacheHeight - this.contentHeight) { // this one is for the next page
                // In the 320/640/200 case item 1's bottom reaches 400, so page 1 starts at item 1,
                // page 1's offset from above is -(320 - 200) = -120 and page 0's offset from below
                // is -200. Page 0 scrolled to its bottom shows y 320..640, which is y 120..440 of
                // page 1, so the switch keeps the same content on screen.
                this.pageOffsets[0][pageIdx + 1] = i;
                // down move for next page = total count h of this page - total h
                this.pageOffsets[3][pageIdx + 1] = -(this.pageCacheHeight - this.contentHeight - (pageHeight - itemHeight));
                // scroll offset of this page (not the next page)
                this.pageOffsets[4][pageIdx] = -itemHeight * (i - this.pageOffsets[0][pageIdx]);
                // State 1 means the next page's start is fixed; later items only lengthen this
                // page.
                state = 1;
            }
            // The count is i minus the page's first index, but onUpdate draws first..first+count
            // inclusive, so the item that overflowed is drawn as well. In the example item 3's
            // bottom at 800 passes 640, giving page 0 a count of 3 and a height of 800.
            if (pageHeight > this.pageCacheHeight || i == this.catalogSize - 1) {
                this.pageOffsets[1][pageIdx] = i - this.pageOffsets[0][pageIdx];
                this.pageOffsets[2][pageIdx] = pageHeight;
                // The last item ends the loop only if it fits; otherwise this page closes and
                // splitting resumes from the next page's start.
                if (i == this.catalogSize - 1 && pageHeight <= this.pageCacheHeight) {
                    break;
                }
                // Goes back to one before the next page's start, since ++i below lands on it;
                // items shared with this page are measured again for the new page (in the example
                // i returns to 1).
                i = this.pageOffsets[0][pageIdx + 1] - 1;
                pageHeight = 0;
                state = 0;
                ++pageIdx;
            }
            if (pageIdx >= 47) {
                break;
            }
            ++i;
        }
        // With an empty catalog the loop never runs and one page with count 0 remains.
        this.pageOffsetCount = pageIdx + 1;
        // Points the virtual cursor at the first item's main row: two thirds across the thumbnail
        // past the inset, and one font line plus two thirds of the content box below the menu.
        this.setCursor((this.itemContentWidth << 1) / 3 + this.itemRowPadding, menuHeight + com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + (this.itemContentHeight << 1) / 3);
        this.currentPageIndex = initialPageIdx;
        if (this.currentPageIndex < 0) {
            this.currentPageIndex = 0;
        } else if (this.currentPageIndex > this.pageOffsetCount - 1) {
            this.currentPageIndex = this.pageOffsetCount - 1;
        }
    }
    /**
     * Repaints the whole current page into the back buffer from y 0, with each row's height as
     * rowHeight measures it, so updateSelection can find rows by position.
     */
    public final void onUpdate() {
        // The buffer is requested at view width and full page height, not view height.
        createBackBuffer(this.contentWidth, this.pageCacheHeight);
        final Graphics pageGfx = backBuffer.getGraphics();
        pageGfx.setClip(0, 0, this.contentWidth, this.pageCacheHeight);
        pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][0]);
        pageGfx.fillRect(0, 0, this.contentWidth, this.pageCacheHeight);
        this.contentBottom = 0;
        int nextDrawY, startIndex, endIndex;
        nextDrawY = 0;
        startIndex = this.pageOffsets[0][this.currentPageIndex];
        endIndex = startIndex + this.pageOffsets[1][this.currentPageIndex];
        int level;
        rows:
        for (int index = startIndex; index <= endIndex; ++index) {
            level = -1;
            this.drawRow(pageGfx, index, level, nextDrawY, false);
            nextDrawY += com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + this.itemExtraHeight;
            // Once a row crosses the buffer bottom the rest of the item is skipped and
            // contentBottom keeps that y; later items start below the buffer as well.
            if (nextDrawY > this.pageCacheHeight) {
                this.contentBottom = nextDrawY;
                continue;
            }
            ++level;
            this.drawRow(pageGfx, index, level, nextDrawY, false);
            nextDrawY += this.itemContentHeight + (this.itemRowPadding << 1) + this.lineSpacing;
            if (nextDrawY > this.pageCacheHeight) {
                this.contentBottom = nextDrawY;
                continue;
            }
            // The bound is the size of the whole hotNews table, so at most three sub-rows are
            // drawn, and fewer only when the table holds fewer than four entries.
            for (int sub = 1; sub < com.fenravan.baonet.BaoNetCanvas.contentCache.hotNews.size(); ++sub) {
                if (sub >= 4) {
                    break;
                }
                this.drawRow(pageGfx, index, sub, nextDrawY, false);
                nextDrawY += com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding;
                if (nextDrawY > this.pageCacheHeight) {
                    this.contentBottom = nextDrawY;
                    continue rows;
                }
            }
            // Bottom padding of the item, matching the last 2 * itemRowPadding in rowHeight(3,
            // true).
            nextDrawY += this.itemRowPadding << 1;
            this.contentBottom = nextDrawY;
        }
    }
    /**
     * -1 gives the catalog row height. 0 adds the main row. 1..3 add that many sub-rows. With
     * inSelection the height is always three sub-rows plus extra padding, which matches the full
     * item step used by onUpdate().
     */
    private int rowHeight(final int itemType, final boolean inSelection) {
        // Each level's result is the bottom of that row measured from the item top. With font cell
        // 16, itemExtraHeight 8, itemContentHeight 34, itemRowPadding 2, lineSpacing 4, default
        // cell 14 and subItemPadding 2: -1 gives 24, 0 gives 66, 1 gives 82, 3 gives 114 and 3
        // with inSelection gives 118.
        int h = 0;
        if (itemType == -1) {
            h = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + this.itemExtraHeight;
        } else if (itemType == 0) {
            h = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight()
                    + this.itemExtraHeight + this.itemContentHeight + (this.itemRowPadding << 1) + this.lineSpacing;
        } else {
            if (!inSelection) {
                h = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight()
                        + this.itemExtraHeight + this.itemContentHeight + (this.itemRowPadding << 1) + this.lineSpacing
                        + itemType * (com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding);
            } else {
                h = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight()
                        + this.itemExtraHeight + this.itemContentHeight + (this.itemRowPadding << 1) + this.lineSpacing
                        + 3 * (com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding)
                        + (this.itemRowPadding << 1);
            }
        }
        return h;
    }
    /**
     * Maps cursorY to an item and row on the current page and moves the highlight there, drawing
     * straight into the back buffer so no full onUpdate is needed.
     */
    private void updateSelection() {
        // cursor position relative to the top of the page
        int startY = this.cursorY - menuHeight - this.scrollOffset;

        // calculate selected row index, level and its offset
        int itemHeight = this.rowHeight(3, true);
        int currentItemIndex, currentLevel = -1, currentItemOffset = 0;

        int startIndex = this.pageOffsets[0][this.currentPageIndex];
        int endIndex = startIndex + this.pageOffsets[1][this.currentPageIndex];
        int nextCurY = 0;
        currentItemIndex = startIndex;
        // Items are walked in equal steps; with 118 px items a startY of 300 falls in the third
        // item (236..354) at offset 64. A cursor below the last item leaves the highlight as it
        // is.
        for (int index = startIndex; index <= endIndex; ++index) {
            nextCurY += itemHeight;
            if (startY < nextCurY) {
                currentItemIndex = index;
                nextCurY -= itemHeight;
                currentItemOffset = startY - nextCurY; // calculate offset of selected item
                break;
            } else if (index == endIndex && startY >= nextCurY) {
                return;
            }
        }

        // calculate current level and its row offset
        final Graphics pageGfx = backBuffer.getGraphics();
        // level -1 is the catalog row
        if (currentItemOffset < this.rowHeight(-1, false)) {
            currentItemOffset = nextCurY; // equal to startY - currentItemOffset for current level
            currentLevel = -1;
        } else if (currentItemOffset < this.rowHeight(0, false)) {
            currentLevel = 0;
            currentItemOffset = nextCurY + this.rowHeight(-1, false);
        } else if (currentItemOffset < this.rowHeight(1, false)) {
            currentLevel = 1;
            currentItemOffset = nextCurY + this.rowHeight(0, false);
        } else if (currentItemOffset < this.rowHeight(2, false)) {
            currentLevel = 2;
            currentItemOffset = nextCurY + this.rowHeight(1, false);
        } else if (currentItemOffset < this.rowHeight(3, false)) {
            currentLevel = 3;
            currentItemOffset = nextCurY + this.rowHeight(2, false);
        } else {
            // In the item's bottom padding: clear the previous selected row, if any
            if (this.renderedItemIndex >= 0) {
                this.drawRow(pageGfx, this.renderedItemIndex, this.renderedItemLevel, this.renderedItemOffset, false);
                this.renderedItemIndex = -1;
            }
            return;
        }

        // Only a change of item or level repaints; moving inside the same row draws nothing.
        if (this.renderedItemIndex != currentItemIndex || this.renderedItemLevel != currentLevel) {
            if (this.renderedItemIndex >= 0) {
                // clear previous selecting; -1 if not selected at all
                this.drawRow(pageGfx, this.renderedItemIndex, this.renderedItemLevel, this.renderedItemOffset, false);
            }
            this.drawRow(pageGfx, currentItemIndex, currentLevel, currentItemOffset, true);
            this.renderedItemIndex = currentItemIndex;
            this.renderedItemLevel = currentLevel;
            this.renderedItemOffset = currentItemOffset;
        }
    }
    /**
     * Paints one row at startY in page coordinates, plain or highlighted; each branch clips to the
     * area it fills first, so repainting a row over its earlier state leaves neighbouring rows
     * untouched.
     */
    private void drawRow(final Graphics pageGfx, final int itemIndex, final int itemLevel, final int startY, final boolean inSelected) {
        if (itemLevel == -1) {
            // Catalog title rows come from contentCache.catalog keyed by the item index.
            final CatalogEntry catItem = (CatalogEntry) com.fenravan.baonet.BaoNetCanvas.contentCache.catalog.get(new Integer(itemIndex));
            pageGfx.setClip(0, startY, this.contentWidth, com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + this.itemExtraHeight);
            // A highlighted title uses theme colour 21 and the bold font; a plain one uses colour
            // 27 and the normal font.
            if (inSelected && isSelectionShown()) {
                pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][21]);
                pageGfx.fillRect(0, startY, this.contentWidth, com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + this.itemExtraHeight);
                com.fenravan.baonet.BaoNetCanvas.instance.getBoldFont().drawString(
                        pageGfx, this.itemRowPadding, startY + com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() / 2 + this.itemExtraHeight / 2,
                        catItem.title, -1, 8);
            } else {
                pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][27]);
                pageGfx.fillRect(0, startY, this.contentWidth, com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + this.itemExtraHeight);
                com.fenravan.baonet.BaoNetCanvas.instance.getFont().drawString(
                        pageGfx, this.itemRowPadding, startY + com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() / 2 + this.itemExtraHeight / 2,
                        catItem.title, -1, 8);
            }
        } else if (itemLevel == 0) {
            pageGfx.setClip(this.itemRowPadding - 1, startY, this.contentWidth - this.itemRowPadding + 1, this.itemContentHeight + (this.itemRowPadding << 1));
            pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][0]);
            pageGfx.fillRect(this.itemRowPadding - 1, startY, this.contentWidth - this.itemRowPadding + 1, this.itemContentHeight + (this.itemRowPadding << 1));
            // News rows are keyed as itemIndex * 10 + level, so item 3's main row is key 30 and
            // its second sub-row key 32; a missing entry leaves the row just cleared.
            final NewsItem menuItem = (NewsItem) com.fenravan.baonet.BaoNetCanvas.contentCache.hotNews.get(new Integer(itemIndex * 10 + itemLevel));
            if (menuItem != null) {
                final String iconKey = ContentCache.getSiteCode(menuItem.siteId);
                final String iconStorageId = NewsImageLoader.newsImagePath(iconKey, menuItem.newsId);
                int iconDrawWidth = 0;
                int iconOffsetY = 0;
                // A loaded thumbnail shorter than the box is centred, e.g. 20 px in a 34 px box is
                // offset (34 - 20) / 2 + 1 = 8; a taller one is clipped to itemContentHeight. With
                // no image the session is asked for it and the text takes the full width.
                if (NewsImageLoader.getImage(iconStorageId) != null) {
                    int iconHeight;
                    if ((iconHeight = NewsImageLoader.getImage(iconStorageId).getHeight()) <= this.itemContentHeight) {
                        iconOffsetY = (this.itemContentHeight - iconHeight) / 2 + 1;
                    } else {
                        iconHeight = this.itemContentHeight;
                    }
                    pageGfx.setClip(itemRowPadding, startY + itemRowPadding + iconOffsetY, itemContentWidth, iconHeight);
                    // Anchor 20 is Graphics.TOP | LEFT.
                    pageGfx.drawImage(NewsImageLoader.getImage(iconStorageId),
                            this.itemRowPadding + 1, startY + this.itemRowPadding + 1 + iconOffsetY, 20);
                    // A highlighted main row also gets a border around the thumbnail in theme
                    // colour 52.
                    if (inSelected && isSelectionShown()) {
                        drawBorder(pageGfx, this.itemRowPadding - 1, startY + this.itemRowPadding - 1 + iconOffsetY,
                                this.itemContentWidth + 2, iconHeight + 2, 2, com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][52]);
                    }
                    iconDrawWidth = this.itemContentWidth;
                } else {
                    com.fenravan.baonet.BaoNetCanvas.session.requestImage(iconStorageId);
                }
                // The highlight fill, theme colour 23, covers only the text area right of the
                // thumbnail.
                if (inSelected && isSelectionShown()) {
                    pageGfx.setClip(this.itemRowPadding + iconDrawWidth + 1, startY + this.itemRowPadding,
                            this.contentWidth - this.itemRowPadding - iconDrawWidth, this.itemContentHeight + this.itemRowPadding);
                    pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][23]);
                    pageGfx.fillRect(this.itemRowPadding + iconDrawWidth + 1, startY + this.itemRowPadding,
                            this.contentWidth - this.itemRowPadding - iconDrawWidth, this.itemContentHeight);
                }
                // Room for maxTitleLines + 1 lines. Text longer than two lines is drawn with a
                // ".." suffix.
                final int[] lineBreaks = new int[(maxTitleLines << 1) + 2];
                // Wrap width is the view minus the thumbnail and both insets.
                int lineCount = com.fenravan.baonet.BaoNetCanvas.instance.getFont().wrapText(menuItem.title,
                        lineBreaks, this.contentWidth - iconDrawWidth - (this.itemRowPadding << 1), (maxTitleLines) + 1, 0, false);
                pageGfx.setClip(iconDrawWidth + this.itemRowPadding + 5, startY + this.itemRowPadding,
                        this.contentWidth - this.itemRowPadding, this.itemContentHeight + this.itemRowPadding);
                com.fenravan.baonet.BaoNetCanvas.instance.getFont().drawLinesWithSuffix(pageGfx, iconDrawWidth + this.itemRowPadding + 5,
                        startY + this.itemRowPadding + com.fenravan.baonet.BaoNetCanvas.instance.getBoldFont().getCellHeight() / 2,
                        menuItem.title, ((lineCount > 2) ? ".." : " "), 0, lineCount, maxTitleLines, lineBreaks, 8);
                // On screens at least 360 px wide, a title that fits on one line leaves room to
                // show the body text below it in the default font, wrapped the same way.
                if (com.fenravan.baonet.BaoNetCanvas.screenWidth >= 360 && lineCount == 1 && menuItem.body != null) {
                    final int[] sublineBreaks = new int[(maxTitleLines << 1) + 2];
                    lineCount = com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().wrapText(menuItem.body,
                            sublineBreaks, this.contentWidth - iconDrawWidth - (this.itemRowPadding << 1), (maxTitleLines) + 1, 0, false);
                    com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().drawLinesWithSuffix(pageGfx, iconDrawWidth + this.itemRowPadding + 5,
                            startY + this.itemRowPadding + com.fenravan.baonet.BaoNetCanvas.instance.getBoldFont().getCellHeight() + com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2,
                            menuItem.body, ((lineCount > 2) ? ".." : " "), 0, lineCount, maxTitleLines, sublineBreaks, 8);
                }
            }
        } else {
            // Sub-rows show one headline each, indented past a "- " width.
            final NewsItem menuItem = (NewsItem) com.fenravan.baonet.BaoNetCanvas.contentCache.hotNews.get(new Integer(itemIndex * 10 + itemLevel));
            if (menuItem != null) {
                // The fill starts 3 px left of the text, and paintScrollArrows then draws at the
                // centre of the dash space.
                final int dashWidth = com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().stringWidth("- ", -1);
                pageGfx.setClip(0, startY, this.contentWidth, com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding);
                if (inSelected && isSelectionShown()) {
                    pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][23]);
                } else {
                    pageGfx.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][0]);
                }
                pageGfx.fillRect(this.itemRowPadding + dashWidth - 3, startY, this.contentWidth - this.itemRowPadding - dashWidth + 3, com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding);
                com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().drawString(pageGfx, this.itemRowPadding + dashWidth,
                        startY + (com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding) / 2, menuItem.title, -1, 8);
                this.paintScrollArrows(pageGfx, -1, -1, this.itemRowPadding + dashWidth / 2, startY + (com.fenravan.baonet.BaoNetCanvas.instance.getDefaultFont().getCellHeight() + this.subItemPadding) / 2);
            }
        }
    }
    /**
     * Up and down move the virtual cursor until it nears an edge of the view, then scroll inside
     * the page, then switch pages; left and right only move cursorX. Cursor moves inside the view
     * update the highlight at once.
     */
    public final void onKeyAction(final int keys) {
        // One-time step from drawTime: pageScroll 160 and drawTime 20 give 250 / 20 = 12 and 160 /
        // 12 = 13 px per tick, kept within 5..15.
        if (!this.stepAdjusted && this.frameCount > 2 && this.drawTime < 250) {
            this.scrollStep = this.pageScroll / (250 / this.drawTime);
            if (this.scrollStep > 15) {
                this.scrollStep = 15;
            } else if (this.scrollStep < 5) {
                this.scrollStep = 5;
            }
            if (com.fenravan.baonet.BaoNetCanvas.isTouchInput()) {
                this.maxScrollStep = 20 * contentHeight / 320;
            }
            this.stepAdjusted = true;
        }
        if ((keys & 0x2001/* up */) != 0) {
            // A set bit in pressedKeys restarts the hold count; otherwise the key counts as a
            // repeat.
            if ((com.fenravan.baonet.BaoNetCanvas.pressedKeys & 0x2001) != 0) {
                this.keyHoldCount = 0;
            } else {
                ++this.keyHoldCount;
            }
            // The cursor stops 5 px below the menu bar before scrolling starts.
            if (this.cursorY > menuHeight + 5) {
                if (this.keyHoldCount > 8) {
                    this.cursorY -= (this.scrollStep << 1) + 5;
                } else {
                    this.cursorY -= this.scrollStep;
                }
                this.updateSelection();
            } else if (this.scrollOffset < 0) {
                // Scrolls up by pageScroll, cut short so scrollOffset does not pass 0; parking the
                // cursor 5 px above the view makes the next press scroll again instead of moving
                // the cursor.
                this.scrollDistance = this.pageScroll;
                this.cursorY = menuHeight - 5;
                if (this.scrollOffset + this.scrollDistance > 0) {
                    this.scrollDistance = -this.scrollOffset;
                }
                // Only the first key scroll of the view is timed.
                if (!this.scrollTimed) {
                    this.scrollTimingStart = System.currentTimeMillis();
                }
            } else if (this.currentPageIndex > 0) {
                // The previous page is entered at its from-below offset, which shows the first
                // item of the page just left at the view top; the highlight record is reset to the
                // page's first item at offset 0 because onUpdate below repaints every row plain.
                --this.currentPageIndex;
                this.renderedItemIndex = this.pageOffsets[0][this.currentPageIndex];
                this.renderedItemOffset = 0;
                this.scrollOffset = this.pageOffsets[4][this.currentPageIndex];
                this.scrollDistance = this.pageScroll;
                this.cursorY = menuHeight - 5;
                this.onUpdate();
            } else {
                // On the first page at its top the key has no effect.
                return;
            }
        } else if ((keys & 0x80002/* down */) != 0) {
            if ((com.fenravan.baonet.BaoNetCanvas.pressedKeys & 0x80002) != 0) {
                this.keyHoldCount = 0;
            } else {
                ++this.keyHoldCount;
            }
            if (this.cursorY < this.contentHeight + menuHeight - 5) {
                if (this.keyHoldCount > 8) {
                    this.cursorY += (this.scrollStep << 1) + 5;
                } else {
                    this.cursorY += this.scrollStep;
                }
                this.updateSelection();
            } else if (this.scrollOffset > -(this.pageCacheHeight - this.contentHeight) + this.scrollStep) {
                // On the last page, e.g. with contentBottom 500 in a 320 px view, scrolling stops
                // once scrollOffset is below -180, as the drawn content's end is then on screen.
                if (this.currentPageIndex == this.pageOffsetCount - 1 && this.scrollOffset < this.contentHeight - this.contentBottom) {
                    return;
                }
                this.scrollDistance = -this.pageScroll;
                this.cursorY = this.contentHeight + menuHeight + 5;
                // Both branches aim at the page bottom: with pageCacheHeight - contentHeight 320,
                // offset -150 and pageScroll 160, -310 is within 80 px of -320, so the distance
                // becomes -170 and lands exactly on it.
                if (this.scrollDistance + this.scrollOffset < this.contentHeight - this.pageCacheHeight) {
                    this.scrollDistance = this.contentHeight - this.pageCacheHeight - this.scrollOffset;
                } else if (this.scrollDistance + this.scrollOffset < this.contentHeight - this.pageCacheHeight + this.pageScroll / 2) {
                    this.scrollDistance = this.contentHeight - this.pageCacheHeight - this.scrollOffset;
                }
                if (!this.scrollTimed) {
                    this.scrollTimingStart = System.currentTimeMillis();
                }
            } else if (this.currentPageIndex < this.pageOffsetCount - 1) {
                // The next page is entered at its from-above offset, so the same content stays on
                // screen.
                ++this.currentPageIndex;
                this.renderedItemIndex = this.pageOffsets[0][this.currentPageIndex];
                this.renderedItemOffset = 0;
                this.scrollOffset = this.pageOffsets[3][this.currentPageIndex];
                this.scrollDistance = -this.pageScroll;
                this.cursorY = this.contentHeight + menuHeight + 5;
                this.onUpdate();
            }
        } else if ((keys & 0x8004/* left */) != 0) {
            // Sideways keys only move cursorX within 5..contentWidth - 10 and do not change the
            // highlight.
            if (this.cursorX > 5) {
                this.cursorX -= this.scrollStep;
            }
        } else if ((keys & 0x20008/* right */) != 0) {
            if (this.cursorX < this.contentWidth - 10) {
                this.cursorX += this.scrollStep;
            }
        }
    }
    /**
     * BaseCanvas gets the touch first; otherwise the touch becomes a drag start and, inside the
     * content area, moves the cursor and highlight to the touched row.
     */
    public final boolean handlePointer(final int pointX, final int pointY) {
        if (super.handlePointer(pointX, pointY)) {
            return true;
        }
        // Starting a touch saves the current scroll, so the next drag moves relative to it, also
        // after a spring-back or a key scroll.
        this.lastTouchY = pointY;
        this.touchStartOffset = this.scrollOffset;
        this.touchDeltaAccum = 0;
        if (super.handlePointer(pointX, pointY)) {
            return true;
        }
        // cursorY is kept in screen coordinates including the menu bar; updateSelection subtracts
        // menuHeight.
        if (this.isPointInContent(pointX, pointY)) {
            this.cursorY = pointY;
            this.updateSelection();
            return true;
        }
        return false;
    }
    /**
     * Returns true only when the release is more than 15 px from cursorY and the cursor moves
     * there. With a step of 15, a release 8 px below the last drag point leaves 8 px of momentum
     * and one 40 px below leaves 15.
     */
    public final boolean onPointerReleased(final int pointY) {
        this.scrollDistance = pointY - this.lastTouchY;
        // A release gives momentum capped at one swipe step. updateTransition() then uses it up.
        if (this.scrollDistance > this.scrollStep) {
            this.scrollDistance = this.scrollStep;
        } else if (this.scrollDistance < -this.scrollStep) {
            this.scrollDistance = -this.scrollStep;
        }
        if (Math.abs(pointY - this.cursorY) > 15) {
            this.cursorY = pointY;
            return true;
        }
        return false;
    }
    /**
     * Each event moves at most maxScrollStep. Inside a page scrollOffset is set from
     * touchStartOffset plus the summed deltas, so the page follows the whole drag; at a page edge
     * the view switches page, repaints and starts a new drag base. Always returns true.
     */
    public final boolean onPointerDrag(final int unused, final int pointY) {
        int deltaY = pointY - this.lastTouchY;
        if (deltaY > this.maxScrollStep) {
            deltaY = this.maxScrollStep;
        } else if (deltaY < -this.maxScrollStep) {
            deltaY = -this.maxScrollStep;
        }
        this.touchDeltaAccum += deltaY;
        // Drags past the first page top or the last page bottom are an overscroll of up to 30 px.
        // updateTransition() springs this back by 3 px per tick.
        if (this.currentPageIndex == 0 && this.scrollOffset >= 0 && deltaY > 0) {
            this.touchDeltaAccum = 0;
            this.scrollOffset += deltaY;
            if (this.scrollOffset > 30) {
                this.scrollOffset = 30;
            }
            this.touchStartOffset = this.scrollOffset;
        } else if (this.currentPageIndex == this.pageOffsetCount - 1 && this.scrollOffset <= this.contentHeight - this.pageCacheHeight && deltaY < 0) {
            this.touchDeltaAccum = 0;
            this.scrollOffset += deltaY;
            if (this.scrollOffset < this.contentHeight - this.pageCacheHeight - 30) {
                this.scrollOffset = this.contentHeight - this.pageCacheHeight - 30;
            }
            this.touchStartOffset = this.scrollOffset;
        } else if (deltaY > 0) {
            if (this.scrollOffset < 0) {
                this.scrollOffset = this.touchStartOffset + this.touchDeltaAccum;
            } else if (this.currentPageIndex > 0) {
                --this.currentPageIndex;
                this.scrollOffset = this.pageOffsets[4][this.currentPageIndex];
                this.onUpdate();
                this.scrollDistance = deltaY;
                this.touchStartOffset = this.scrollOffset;
                this.touchDeltaAccum = 0;
            }
        } else if (this.scrollOffset > this.contentHeight - this.pageCacheHeight) {
            this.scrollOffset = this.touchStartOffset + this.touchDeltaAccum;
        } else if (this.currentPageIndex < this.pageOffsetCount - 1) {
            ++this.currentPageIndex;
            this.scrollOffset = this.pageOffsets[3][this.currentPageIndex];
            this.onUpdate();
            this.scrollDistance = deltaY;
            this.touchStartOffset = this.scrollOffset;
            this.touchDeltaAccum = 0;
        }
        this.lastTouchY = pointY;
        return true;
    }
    /**
     * On touch input with no input busy it only springs overscroll back 3 px per tick, so 30 px
     * returns in 10 ticks. Otherwise it runs scrollDistance down one scrollStep per tick, keeping
     * scrollOffset within -(pageCacheHeight - contentHeight)..0, and afterwards tunes the speed
     * once.
     */
    public final void updateTransition() {
        super.updateTransition();
        if (com.fenravan.baonet.BaoNetCanvas.isTouchInput() && !com.fenravan.baonet.BaoNetCanvas.inputBusy) {
            if (this.currentPageIndex == 0 && this.scrollOffset > 0) {
                this.scrollOffset -= 3;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.currentPageIndex == this.pageOffsetCount - 1 && this.scrollOffset < this.contentHeight - this.pageCacheHeight) {
                this.scrollOffset += 3;
                if (this.scrollOffset > this.contentHeight - this.pageCacheHeight) {
                    this.scrollOffset = this.contentHeight - this.pageCacheHeight;
                }
            }
            return;
        }
        // The last tick can move past the requested distance: 40 px with a step of 15 takes three
        // ticks and moves 45 px, unless offset 0 stops it first.
        if (this.scrollDistance > 0) {
            this.scrollOffset += this.scrollStep;
            this.scrollDistance -= this.scrollStep;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollDistance < 0) {
                this.scrollDistance = 0;
            }
        } else if (this.scrollDistance < 0) {
            this.scrollOffset -= this.scrollStep;
            this.scrollDistance += this.scrollStep;
            if (this.scrollOffset < -(this.pageCacheHeight - this.contentHeight)) {
                this.scrollOffset = -(this.pageCacheHeight - this.contentHeight);
            }
            if (this.scrollDistance > 0) {
                this.scrollDistance = 0;
            }
        } else if (!this.scrollTimed && this.scrollTimingStart > 0L) {
            final int timeOffset = (int) (System.currentTimeMillis() - this.scrollTimingStart);
            // scrollLoopCount is the time per tick of the scroll just made. The step is set so a
            // full scroll takes about 250 ms, multiplied out so a very short or long time cannot
            // divide by zero.
            final int scrollLoopCount = timeOffset / (this.pageScroll / this.scrollStep);
            // Slow scroll: pageScroll 160 at step 10 is 16 ticks; taking 400 ms gives 25 ms per
            // tick and a step of 160 * 25 / 250 = 16, capped at 15. If the step is already 15,
            // pageScroll shrinks by one step instead.
            if (timeOffset > 250) {
                if (this.scrollStep < 15) {
                    this.scrollStep = this.pageScroll * scrollLoopCount / 250;
                    if (this.scrollStep > 15) {
                        this.scrollStep = 15;
                    }
                } else {
                    this.pageScroll -= this.scrollStep;
                }
            } else if (timeOffset < 250 && this.scrollStep > 10) {
                this.scrollStep = this.pageScroll * scrollLoopCount / 250;
                if (this.scrollStep < 5) {
                    this.scrollStep = 5;
                }
            }
            this.scrollTimed = true;
            this.scrollTimingStart = 0L;
        }
    }
    /**
     * Returns the page index, the same kind of value init takes, not an item index.
     */
    public final int getSelectedIndex() {
        return this.currentPageIndex;
    }
    public final void setSelectedIndex(final int unused) {
    }
    /**
     * -1 when no row is highlighted.
     */
    public final int getRenderedItem() {
        return this.renderedItemIndex;
    }
    public final int getRenderedLevel() {
        return this.renderedItemLevel;
    }
    public final boolean hasPendingAction() {
        return false;
    }
    /**
     * Drops the page table and sets the shared frame rate to 25 after the higher rate init chose.
     */
    public final void release(final int transition) {
        super.release(transition);
        this.pageOffsets = null;
        com.fenravan.baonet.BaoNetCanvas.frameRate = 25;
    }
}
