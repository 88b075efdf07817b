/*
 * Paints a channel screen into an off-screen back buffer: a header with up to three hot news
 * titles beside a picture, and a catalog list below it in one or two columns. init works out the
 * layout from the font, the content size and the cached counts, and clamps the starting selection.
 * onUpdate repaints everything, while repaintPartial redraws only the header or the list after a
 * key move. The key, tap and drag handlers move focus among three areas held in the static
 * focusArea. Each selection is kept as a row relative to a scroll top, and getSelectedIndex turns
 * it back into an absolute index.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChannelListCanvas extends BaseCanvas {
    /**
     * Static, so the value set by one init call carries over to later instances. It is 5 with hot
     * news and -5 without.
     */
    private static int listOffset = 5;
    /**
     * Also static, and init only ever raises it while hot news exists. It is both the picture's
     * inset and the left text margin of catalog rows.
     */
    private static int leftMargin = 3;
    // 1 = hot news picture, 2 = hot news titles, 3 = catalog
    public static int focusArea = 1;
    
    /**
     * Side length of each per-row icon in the wide header, set to the font cell height.
     */
    private int  imageSize;    
    /**
     * Side length of the square picture area, which is the thumbnail size; it is 0 when there is
     * no hot news, so the list starts near the top.
     */
    private int headerHeight;    
    private int hotnewsCount;    
    /**
     * Absolute index of the first hot news title on screen.
     */
    private int hotnewsTop;    
    /**
     * Row of the focused title within the three shown (0 to 2), or -1 when titles lack focus.
     */
    private int hotnewsSelected;    
    /**
     * Absolute index of the hot news item whose picture is drawn.
     */
    private int hotnewsIndex;    
    private int rowHeight;
    /**
     * Rows that fit below the header, counting one partly visible row; keyboard moves stop one row
     * short of it.
     */
    private int visibleRows;
    private int itemCount;    
    /**
     * Absolute index of the first catalog item drawn; it moves in steps of two in two-column mode.
     */
    private int catalogTop;    
    /**
     * Selected item relative to catalogTop, or -1 when the catalog lacks focus.
     */
    private int catalogSelected;    
    private boolean twoColumn = false;
    private boolean dragging;
    /**
     * Vertical movement summed since the last scroll step; it is reset on each press and after
     * each step.
     */
    private int dragDistance = 0;
    private int lastPointerY = 0;

    public ChannelListCanvas( String str ) {
    }

    /**
     * Sets up layout and selection before the first paint. selectedIndex is an absolute catalog
     * index, and any value outside 0 to itemCount - 1 selects the first row. Any exception ends
     * setup where it happened, without reporting it.
     */
    public final void init( int selectedIndex ) {
        try {
            BaoNetCanvas.instance.ensureBoldFont();
            
            hotnewsCount = BaoNetCanvas.contentCache.hotNews.size();
            if ( hotnewsCount > 0 ) {
                headerHeight = BaoNetCanvas.thumbSize;
                imageSize = BaoNetCanvas.instance.getFont().getCellHeight();
                // Widens the margin so the picture sits centred beside three text lines. For
                // example, a cell height of 16, headerHeight 40 and leftMargin 3 give 48 > 46, so
                // leftMargin becomes (48 - 40) / 2 = 4.
                if ( (3 * (BaoNetCanvas.instance.getFont().getCellHeight())) > (headerHeight + (leftMargin << 1)) ) {
                    leftMargin = (BaoNetCanvas.instance.getFont().getCellHeight() * 3 - headerHeight) / 2;
                }
                listOffset = 5;
            }
            else {
                headerHeight = 0;
                leftMargin = 5;
                listOffset = -5;
            }
            // Two columns are used only on landscape screens at least 320 wide, and never when the
            // channel total is 1 or 4.
            if (contentWidth >= 320 && contentWidth > contentHeight) {
                twoColumn = true;
            }
            if (BaoNetCanvas.contentCache.channelTotal == 1 || BaoNetCanvas.contentCache.channelTotal == 4) {
                twoColumn = false;
            }
            itemCount = BaoNetCanvas.contentCache.catalog.size();
            rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 10;
            // One extra row is counted for the partly visible row at the bottom. For example,
            // height 320, leftMargin 3, headerHeight 40, popupOffset 20 and rowHeight 24 give 257 /
            // 24 + 1 = 11.
            visibleRows = (contentHeight - leftMargin - headerHeight - popupOffset) / rowHeight + 1;
            if ( visibleRows < 2 ) {
                visibleRows = 2;
            }

            if ( selectedIndex < itemCount && selectedIndex >= 0 ) {
                catalogSelected = selectedIndex;
                if (twoColumn) {
                    // When the selected row lies past the last full row, it is pinned to the
                    // second-to-last visible row, keeping its column, and the rest goes into
                    // catalogTop. For example, with visibleRows 11 and index 25: 12 > 10, so
                    // catalogSelected = 22 - 4 + 1 = 19 and catalogTop = 6.
                    if ( (catalogSelected / 2) > visibleRows - 1) {
                        catalogSelected = (visibleRows << 1) - 4 + catalogSelected % 2;
                        catalogTop = selectedIndex - catalogSelected;
                    }
                    else {
                        catalogTop = 0;
                    }
                }
                else {
                    // Single-column version of the same pinning. With visibleRows 11 and index 15,
                    // catalogSelected becomes 9 and catalogTop 6.
                    if ( catalogSelected > visibleRows - 2 ) {
                        catalogSelected = visibleRows - 2;
                        catalogTop = selectedIndex - catalogSelected;
                    }
                    else {
                        catalogTop = 0;
                    }
                }                
            } 
            else {
                catalogSelected = 0;
                catalogTop = 0;
            }
            
            // focusArea is static and still holds the area from earlier use. Areas 1 and 2 clear
            // the catalog selection computed above, and area 3 keeps it.
            if ( focusArea == 1 ) {
                hotnewsIndex = 0;
                hotnewsSelected = -1;
                catalogSelected = -1;
            }
            else if ( focusArea == 2 ) {
                hotnewsIndex = 0;
                hotnewsSelected = 0;
                catalogSelected = -1;
            }
            else if ( focusArea == 3 ) {
                hotnewsSelected = -1;
            }
            // The picture cannot keep focus when overlayImage is set or the channel total is 4.
            // Focus moves to the first hot news title instead.
            if ( (overlayImage != null || BaoNetCanvas.contentCache.channelTotal == 4) && focusArea == 1 ) {
                focusArea = 2;
                hotnewsSelected = 0;
            }
        }
        catch ( Exception e ) {
        }
    }

    /**
     * Creates the back buffer on first use at content size, fills it with theme colour 0 and
     * paints the header and then the list. An exception ends painting for that frame and leaves
     * whatever was drawn so far.
     */
    public final void onUpdate() {
        if ( backBuffer == null ) {
            backBuffer = Image.createImage(contentWidth, contentHeight);
        }
        Graphics g = backBuffer.getGraphics();
        g.setClip(0, 0, contentWidth, contentHeight);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, contentWidth, contentHeight);
        try {
            if ( hotnewsCount > 0 ){
                // A channel total of 4 switches the header to the icon-per-row layout without the
                // large picture.
                if ( BaoNetCanvas.contentCache.channelTotal == 4 ) {
                    paintHotnewsWide(g);
                }
                else {
                    paintHotnews(g);   
                }
            }
            if (twoColumn) {
                paintCatalogWide(g);
            }
            else {
                paintCatalog(g);
            }
        }
        catch (Exception e) {
        } 
    }

    /**
     * Redraws only the parts that changed into the existing buffer. Without a buffer it falls back
     * to a full onUpdate, because there is nothing to draw over.
     */
    private void repaintPartial( boolean paintHotnews, boolean paintCatalog ) {
        if ( backBuffer == null ) {
            onUpdate();
            return;
        }
        Graphics g = backBuffer.getGraphics();
        if ( paintHotnews ) {
            if ( BaoNetCanvas.contentCache.channelTotal == 4 ) {
                paintHotnewsWide(g);
            }
            else {
                paintHotnews(g);   
            }
        }
        if ( paintCatalog ) {
            if (twoColumn) {
                // Clears everything from the list top to the bottom before the two-column redraw.
                g.setClip(0, popupOffset + headerHeight + listOffset, contentWidth, contentHeight - popupOffset - headerHeight - listOffset);
                g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                g.fillRect(0, popupOffset + headerHeight + listOffset, contentWidth, contentHeight - popupOffset - headerHeight - listOffset);
                paintCatalogWide(g);
            }
            else {
                paintCatalog(g);
            }
        }
    }

    /**
     * Draws up to three titles starting at hotnewsTop, the picture for hotnewsIndex, and a border
     * around the picture while it holds focus.
     */
    private void paintHotnews( Graphics g ) {
        int lastImageHeight = headerHeight;
        if ( BaoNetCanvas.contentCache.hotNews != null ) {
            BitmapFont font;
            // Uses the default font when three lines of the smallest fitting font would be taller
            // than the picture. For example, a cell height of 15 gives 45 > 40, so the default
            // font is used.
            if ( (BaoNetCanvas.instance.getSmallestFittingFont().getCellHeight() * 3) > headerHeight ){
                font = BaoNetCanvas.instance.getDefaultFont();
            }
            else {
               font = BaoNetCanvas.instance.getSmallestFittingFont();
            }
            // Text starts 5 pixels right of the picture, and each row is one cell plus 2 pixels
            // tall, beginning 2 pixels below the top inset.
            int textX = leftMargin + headerHeight + 5;
            int textWidth = contentWidth - textX - 2;
            int textH = font.getCellHeight() + 2;
            for ( int i = 0; i < 3 && i < BaoNetCanvas.contentCache.hotNews.size(); ++i ) {
                NewsItem hotnewsItem = (NewsItem) BaoNetCanvas.contentCache.hotNews.get(new Integer(hotnewsTop + i));
                int itemY = textH * i + 2 + popupOffset;
                // A focused title is drawn on colour 23 with the dash replaced by scroll arrows at
                // the dash's centre. Other titles are cleared to the background and keep a leading
                // "- ".
                if ( hotnewsSelected == i ) {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][23]);
                    g.setClip(textX, itemY, textWidth, textH);
                    g.fillRect(textX, itemY, textWidth, textH);
                    int prefixWidth = font.stringWidth("- ", -1);
                    font.drawString(g, textX + prefixWidth, itemY, hotnewsItem.title, -1, 0);
                    paintScrollArrows(g, -1, -1, textX + prefixWidth / 2, itemY + font.getCellHeight() / 2);
                }
                else {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                    g.setClip(textX, itemY, textWidth, textH);
                    g.fillRect(textX, itemY, textWidth, textH);
                    font.drawString(g, textX, itemY, new StringBuffer().append("- ").append(hotnewsItem.title).toString(), -1, 0);
                }
                
                // Only the row of the item whose picture is shown fetches an image. An image that
                // is not yet loaded is requested from the session and appears on a later paint.
                if ( hotnewsIndex - hotnewsTop == i ) {
                    int imageY = leftMargin + popupOffset;
                    String siteCode = ContentCache.getSiteCode(hotnewsItem.siteId);
                    String imageKey = NewsImageLoader.newsImagePath(siteCode, hotnewsItem.newsId);
                    if ( NewsImageLoader.getImage(imageKey) != null ) {
                        lastImageHeight = NewsImageLoader.getImage(imageKey).getHeight();
                        g.setClip(leftMargin, imageY, headerHeight, headerHeight);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left
                        // corner lands at the given point.
                        g.drawImage(NewsImageLoader.getImage(imageKey), leftMargin, imageY, 20);
                    }
                    else {
                        BaoNetCanvas.session.requestImage(imageKey);
                    }
                }                
            }
        }
        // Both selections being -1 means the picture holds focus. The border height follows the
        // loaded image, capped at headerHeight, or headerHeight itself when no image was drawn.
        if ( catalogSelected == -1 && hotnewsSelected == -1 ) {
            if ( lastImageHeight > headerHeight ) {
                lastImageHeight = headerHeight;
            }
            drawBorder(g, leftMargin - 2, leftMargin - 2 + popupOffset, headerHeight + 4, lastImageHeight + 4, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
        }
    }

    /**
     * Header layout for a channel total of 4. Every row shows one shared icon named after the news
     * type, followed by the title. The focused row uses colour 21, and no picture or border is
     * drawn.
     */
    private void paintHotnewsWide( Graphics g ) {
        if ( BaoNetCanvas.contentCache.hotNews != null && BaoNetCanvas.contentCache.hotNews.size() > 0 ) {
            int textX = leftMargin;
            int textWidth = contentWidth - textX - 2;
            int textH = BaoNetCanvas.instance.getSmallestFittingFont().getCellHeight() + 2;
            int textItemX = leftMargin +imageSize+ leftMargin;
            String imageKey = new StringBuffer("").append(BaoNetCanvas.contentCache.newsType).append(".png").toString();
            for ( int i = 0; i < 3 && i < BaoNetCanvas.contentCache.hotNews.size(); ++i ) {
                NewsItem hotnewsItem = (NewsItem) BaoNetCanvas.contentCache.hotNews.get(new Integer(hotnewsTop + i));
                int itemY = textH * i +2 + popupOffset;
                if ( hotnewsSelected == i ) {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                    g.setClip(textX, itemY, textWidth, textH);
                    g.fillRect(textX, itemY, textWidth, textH);
                    BaoNetCanvas.instance.getSmallestFittingFont().drawString(g, textX + textItemX, itemY, hotnewsItem.title, -1, 0);
                }
                else {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                    g.setClip(textX, itemY, textWidth, textH);
                    g.fillRect(textX, itemY, textWidth, textH);
                    BaoNetCanvas.instance.getSmallestFittingFont().drawString(g, textX + textItemX, itemY, hotnewsItem.title, -1, 0);
                }
                if ( NewsImageLoader.getImage(imageKey) != null ) {
                    g.setClip(leftMargin, itemY+1, imageSize, imageSize);
                    g.drawImage(NewsImageLoader.getImage(imageKey), leftMargin, itemY+1, 20);
                }
                else {
                    // When the shared icon is not loaded, scroll arrows are drawn in its place on
                    // every row.
                    paintScrollArrows(g, -1, -1, textX + textItemX / 2, itemY + BaoNetCanvas.instance.getSmallestFittingFont().getCellHeight() / 2);
                }
            }
        }
    }

    /**
     * Draws up to visibleRows entries starting at catalogTop, with each title centred vertically
     * in its row, then clears the area below the last row.
     */
    private void paintCatalog( Graphics g ) {
        int itemY = 0;
        for ( int i = 0; i < visibleRows && i < itemCount - catalogTop; ++i ) {
            // The list starts below the top inset, the picture header, the margin and listOffset.
            // handlePointer uses the same sum to map a tap to a row.
            itemY = rowHeight * i + leftMargin + headerHeight + listOffset + popupOffset;
            CatalogEntry catalogItem = (CatalogEntry) BaoNetCanvas.contentCache.catalog.get(new Integer(catalogTop + i));
            // The highlight is drawn only while isSelectionShown() is true and no drag is in progress.
            if ( catalogSelected == i && isSelectionShown() && !dragging ) {
                g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                g.setClip(0, itemY, contentWidth, rowHeight);
                g.fillRect(0, itemY, contentWidth, rowHeight);
                BaoNetCanvas.instance.getBoldFont().drawString(g, 0 + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
            }
            else {
                g.setClip(0, itemY, contentWidth, rowHeight);
                // Unselected rows alternate between colour 22 on even rows and colour 0 on odd
                // rows.
                if ( i % 2 == 0 ) {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][22]);
                    g.fillRect(0, itemY, contentWidth, rowHeight);
                }
                else {
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                    g.fillRect(0, itemY, contentWidth, rowHeight);
                }
                BaoNetCanvas.instance.getFont().drawString(g, 0 + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
            }
            
        }
        // Moves itemY from the top of the last row drawn to its bottom. If no row was drawn, itemY
        // is 0, so clearing starts at rowHeight.
        itemY += rowHeight;
        if ( itemY < contentHeight ) {
            g.setClip(0, itemY, contentWidth, contentHeight - itemY);
            g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
            g.fillRect(0, itemY, contentWidth, contentHeight - itemY);
        }
    }

    /**
     * Lays items out two per row: even i on the left, in a cell half the width less 8, and odd i
     * from the middle rightwards. Row i / 2 sets the y position, so item 5 sits on row 2 in the
     * right column.
     */
    private void paintCatalogWide( Graphics g ) {
        int itemX = 0;
        int itemY = 0;
        for ( int i = 0; i < (visibleRows << 1) && i < itemCount - catalogTop; ++i ) {
            itemY = rowHeight * (i / 2) + leftMargin + headerHeight + listOffset + popupOffset;
            CatalogEntry catalogItem = (CatalogEntry) BaoNetCanvas.contentCache.catalog.get(new Integer(catalogTop + i));
            if ( i % 2 == 0 ) {
                itemX = 0;
                int width = this.contentWidth / 2 -8;
                if ( catalogSelected == i && isSelectionShown() && !dragging ) {
                    g.setClip(itemX, itemY, width, rowHeight);
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                    g.fillRect(itemX, itemY, width, rowHeight);
                    BaoNetCanvas.instance.getBoldFont().drawString(g, itemX + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
                }
                else {
                    g.setClip(itemX, itemY, width, rowHeight);
                    // Striping tests i % 4 on the left and i % 4 == 1 on the right, so both cells
                    // of rows 0, 2, 4 and so on share colour 22. For example, items 4 and 5 form
                    // striped row 2.
                    if ( i % 4 == 0 ){
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][22]);
                        g.fillRect(itemX, itemY, width, rowHeight);
                    }
                    else {
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                        g.fillRect(itemX, itemY, width, rowHeight);
                    }
                    BaoNetCanvas.instance.getFont().drawString(g, itemX + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
                }
            }
            else {
                itemX = this.contentWidth / 2;
                int width = this.contentWidth;
                if ( catalogSelected == i && isSelectionShown() && !dragging ) {
                    g.setClip(itemX, itemY, width, rowHeight);
                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][21]);
                    g.fillRect(itemX, itemY, width, rowHeight);
                    BaoNetCanvas.instance.getBoldFont().drawString(g, itemX + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
                }
                else {
                    g.setClip(itemX, itemY, width, rowHeight);
                    if ( i % 4 == 1 ){
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][22]);
                        g.fillRect(itemX, itemY, width, rowHeight);
                    }
                    else {
                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                        g.fillRect(itemX, itemY, width, rowHeight);
                    }
                    BaoNetCanvas.instance.getFont().drawString(g, itemX + leftMargin, itemY + rowHeight / 2, catalogItem.title, -1, 8);
                }
            }
        }

        itemY += rowHeight;
        if (itemY < contentHeight) {
            g.setClip(itemX, itemY, this.contentWidth, contentHeight - itemY);
            g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
            g.fillRect(itemX, itemY, this.contentWidth, contentHeight - itemY);
        }
        
    }

    public final void setSelectedIndex(int index) {
    }

    /**
     * Handles one key event as a bit mask. A pending title-bar highlight takes the key first;
     * otherwise the key moves focus within or between the picture, the titles and the catalog, and
     * only the changed part is repainted.
     */
    public final void onKeyAction( int key ) {
        if ( titleHighlight ) {
            // While a back confirmation is pending, down or left cancels it. Right cycles
            // DeviceChecker.linkAdIndex through settings.linkAds, starting at 0 and wrapping past the
            // last entry.
            if ( (key & 0x80002) != 0 || (key & 0x8004) != 0 ) {
                titleHighlight = false;
                return;
            }
            if ( (key & 0x20008) != 0 ) {
                if (DeviceChecker.linkAdIndex < 0) {
                    DeviceChecker.linkAdIndex = 0;
                    return;
                }
                if (++DeviceChecker.linkAdIndex > BaoNetCanvas.settings.linkAds.size()-1) {
                    DeviceChecker.linkAdIndex = 0;
                }
            }
        }
        else {
            // With no hot news, focus is forced onto the catalog area.
            if ( hotnewsCount <= 0 ) {
                hotnewsSelected = -1;
                focusArea = 3;
            }
            // This is picture focus. Right moves to the first title, down moves to the first
            // catalog entry, and up highlights the title bar if there is one. Any of these ends in
            // a full repaint.
            if ( catalogSelected == -1 && hotnewsSelected == -1 ) {
                if ( (key & 0x20008) != 0 ) {
                    focusArea = 2;
                    hotnewsSelected = 0;
                }
                else if ( (key & 0x80002) != 0 ) {
                    focusArea = 3;
                    catalogSelected = 0;
                }
                else if ( (key & 0x2001) != 0 ) {
                    if (hasTitleBar) {
                        titleHighlight = true;
                    }
                }
                onUpdate();
                return;
            }
            if ( hotnewsSelected != -1 ) {
                focusArea = 2;
                if ( (key & 0x80002) != 0 ) {
                    // Down moves within the three visible titles, then scrolls them, and after the
                    // last title it passes focus to catalog row 0. For example, with 5 titles, top
                    // 1 and row 2: 3 < 4, so top becomes 2 and the index 4; the next down gives 4,
                    // which is not less than 4, so focus goes to the catalog.
                    if ( hotnewsSelected < 2 && hotnewsSelected + hotnewsTop < hotnewsCount - 1 ) {
                        ++hotnewsSelected;
                        hotnewsIndex = hotnewsSelected + hotnewsTop;
                    }
                    else if (hotnewsSelected +hotnewsTop < hotnewsCount -1) {
                        ++hotnewsTop;
                        hotnewsIndex = hotnewsSelected + hotnewsTop;
                    }
                    else {
                        hotnewsSelected = -1;
                        catalogSelected = 0;
                        hotnewsIndex = 0;
                        hotnewsTop = 0;
                        focusArea = 3;
                    }
                }
                else if ( (key & 0x2001) != 0 ) {
                    if ( hotnewsSelected > 0 ) {
                        --hotnewsSelected;
                        hotnewsIndex = hotnewsSelected + hotnewsTop;
                    }
                    else if ( hotnewsTop > 0 ) {
                        --hotnewsTop;
                        hotnewsIndex = hotnewsSelected + hotnewsTop;
                    }
                    else if (hasTitleBar) {
                        titleHighlight = true;
                    }
                }
                else if ( (key & 0x8004) != 0  && BaoNetCanvas.contentCache.channelTotal != 4 ) {
                    catalogSelected = -1;
                    catalogTop = 0;
                    hotnewsSelected = -1;
                    focusArea = 1;
                    hotnewsTop = 0;
                    hotnewsIndex = 0;
                }
                // Leaving for the catalog needs the whole screen redrawn. Moves inside the header
                // redraw only the header.
                if ( focusArea == 3 ) {
                    onUpdate();
                }
                else {
                    repaintPartial(true, false);
                }
                return;
            }
            if ( catalogSelected != -1 ) {
                focusArea = 3;
                if ( twoColumn ) {
                    if ( (key & 0x80002) != 0 ) {
                        // A move down is one row, or two items, and is allowed only while an item
                        // exists two positions ahead. For example, with 7 items, absolute 4 moves
                        // to 6 but absolute 5 stays. Once the row reaches visibleRows - 2, the
                        // list scrolls instead.
                        if ( (catalogSelected / 2) < (visibleRows - 2) && catalogSelected +catalogTop < itemCount - 2) {
                            catalogSelected += 2;
                        }
                        else if (catalogSelected +catalogTop < itemCount - 2) {
                            catalogTop += 2;
                        }
                    }
                    else if ( (key & 0x2001) != 0 ) {
                        if ( (catalogSelected / 2) > 0 ) {
                            catalogSelected -= 2;
                        }
                        else if ( catalogTop > 0 ) {
                            catalogTop -= 2;
                        }
                        else if ( hotnewsCount > 0 ) {
                            catalogSelected = -1;
                            catalogTop = 0;
                            hotnewsSelected = -1;
                            hotnewsTop = 0;
                            hotnewsIndex = 0;
                            // Going up from the top of the catalog returns to the picture, or to
                            // the first title when the picture cannot take focus. This matches
                            // init.
                            if ( overlayImage == null && BaoNetCanvas.contentCache.channelTotal != 4 ) {
                                focusArea = 1;
                            }
                            else {
                                hotnewsSelected = 0;
                                focusArea = 2;
                            }
                        }
                        else if (hasTitleBar) {
                            titleHighlight = true;
                        }
                    }
                    else if ( (key & 0x8004) != 0 ) {
                        if ( ((catalogSelected % 2) == 1) ) {
                            --catalogSelected;
                        }
                    }
                    else if ( (key & 0x20008) != 0 && ((catalogSelected % 2) == 0) && (catalogSelected +catalogTop < itemCount -1) ) {
                        ++catalogSelected;
                    }
                }
                else {
                    if ( (key & 0x80002) != 0 ) {
                        // The selection stops at row visibleRows - 2, the last full row, and
                        // further moves down scroll catalogTop until the last item is selected.
                        if ( (catalogSelected < visibleRows - 2) && (catalogSelected + catalogTop < itemCount - 1) ) {
                            ++catalogSelected;
                        }
                        else if (catalogSelected + catalogTop < itemCount - 1) {
                            ++catalogTop;
                        }
                    }
                    else if ( (key & 0x2001) != 0 ) {
                        itemHit = false;
                        if (catalogSelected > 0) {
                            --catalogSelected;
                        }
                        else if (catalogTop > 0) {
                            --catalogTop;
                        }
                        else if (hotnewsCount > 0) {
                            catalogSelected = -1;
                            catalogTop = 0;
                            hotnewsSelected = -1;
                            hotnewsTop = 0;
                            hotnewsIndex = 0;
                            if (overlayImage == null && BaoNetCanvas.contentCache.channelTotal != 4) {
                                focusArea = 1;
                            }
                            else {
                                hotnewsSelected = 0;
                                focusArea = 2;
                            }
                        }
                        else if (hasTitleBar) {
                            titleHighlight = true;
                        }
                    }
                }
                // When focus has left the catalog, the header is redrawn as well, so its new
                // highlight shows.
                if ( catalogSelected == -1 ) {
                    repaintPartial(true, true);
                }
                else {
                    repaintPartial(false, true);
                }
            }
        }
    }

    /**
     * Maps a press to a focus area and row. It also resets the drag state, so each press starts a
     * new gesture. The base class gets the press first and consumes it by returning true.
     */
    public final boolean handlePointer( int x, int y ) {
        lastPointerY = y;
        dragDistance = 0;
        dragging = false;
        if ( super.handlePointer(x, y) ) {
            return true;
        }
        if ( isPointInContent(x, y) ) {
            // Turns the screen y coordinate into a content coordinate that can be compared with
            // the list top used when painting.
            int relY = y - menuHeight;
            if ( relY < leftMargin + headerHeight + listOffset + popupOffset ) {
                itemHit = false;
                // A tap left of the picture's right edge gives focus to the picture and resets
                // both lists to their tops.
                if ( x < leftMargin + headerHeight ) {
                    catalogSelected = -1;
                    catalogTop = 0;
                    hotnewsSelected = -1;
                    hotnewsTop = 0;
                    hotnewsIndex = 0;
                    focusArea = 1;
                }
                else {
                   focusArea = 2;
                   // Title rows start 2 pixels below the top inset; a tap below the last title
                   // selects it.
                   hotnewsSelected = (relY - popupOffset - 2) / (BaoNetCanvas.instance.getSmallestFittingFont().getCellHeight() + 2);
                   if ( hotnewsSelected > 2 ) {
                       hotnewsSelected = 2;
                   }
                   // This also keeps the selection on the last title when fewer than three exist.
                   if ( hotnewsSelected + hotnewsTop > hotnewsCount - 1 ) {
                       hotnewsSelected = hotnewsCount - 1 - hotnewsTop;
                   }
                   hotnewsIndex = hotnewsSelected + hotnewsTop;
                }
            }
            else {
                itemHit = false;
                focusArea = 3;
                if ( twoColumn ) {
                    // The tapped row becomes an item pair, and the column is picked against half
                    // the screen width. For example, a list top of 68, rowHeight 24 and relY 130
                    // give row 2, which is item 4 on the left or 5 on the right.
                    catalogSelected = (relY - (leftMargin + headerHeight + listOffset + popupOffset)) / rowHeight;
                    if ( x < BaoNetCanvas.screenWidth / 2 ) {
                        catalogSelected <<= 1;
                    }
                    else {
                        catalogSelected = (catalogSelected << 1) + 1;
                    }
                    // A tap below the last item selects the last item.
                    if ( catalogSelected + catalogTop > itemCount - 1 ){
                        catalogSelected = itemCount - 1 - catalogTop;
                    }
                }
                else {
                    catalogSelected = (relY - (leftMargin + headerHeight + listOffset + popupOffset)) / rowHeight;
                    if ( catalogSelected + catalogTop > itemCount - 1 ) {
                        catalogSelected = itemCount - 1 - catalogTop;
                    }
                }
            }
            onUpdate();
            return true;
        }
        return false;
    }

    /**
     * Repaints and returns true only when the gesture scrolled the list. dragging stays set until
     * the next press, so this repaint still draws no highlight.
     */
    public final boolean onPointerReleased( int y ) {
        if ( dragging ) {
            onUpdate();
            return true;
        }
        return false;
    }
    
    /**
     * Scrolls one row each time the summed movement passes rowHeight in either direction, or two
     * items in two-column mode. catalogSelected is not changed, so the absolute selection moves
     * with the scroll. It returns false after a scroll step and true otherwise.
     */
    public final boolean onPointerDrag( int x, int y ) {
        dragDistance += y - lastPointerY;
        lastPointerY = y;
        // Dragging down shows earlier items, down to catalogTop 0.
        if (dragDistance > rowHeight) {
            dragging = true;
            dragDistance = 0;
            if (twoColumn) {
                if ( catalogTop > 0 ) {
                    catalogTop -= 2;
                }
            } else {
                if ( catalogTop > 0 ) {
                    catalogTop--;
                }
            }
            onUpdate();
            return false;
        }
        else if (dragDistance < -rowHeight) {
            dragging = true;
            dragDistance = 0;
            if (twoColumn) {
                // The scroll stops once the last item reaches the partly visible bottom row. With
                // 30 items and visibleRows 11, two-column mode stops at catalogTop 10; with 20
                // items, single-column mode also stops at 10.
                if ( catalogTop < itemCount - (visibleRows << 1) + 2 ) {
                    catalogTop += 2;
                }
            }
            else if ( catalogTop < itemCount - visibleRows + 1 ) {
                catalogTop++;
            }
            onUpdate();
            return false;
        }
        return true;
    }

    /**
     * Returns the absolute hot news index for the picture or title areas, the absolute catalog
     * index for the catalog, and -1 for any other focusArea value.
     */
    public final int getSelectedIndex() {
        if (focusArea == 1) {
            return hotnewsIndex;
        }
        if (focusArea == 2) {
            return hotnewsSelected + hotnewsTop;
        }
        if (focusArea == 3) {
            return catalogSelected + catalogTop;
        }
        return -1;
    }
}
