/*
 * Abstract base for screens that lays out a content area between an optional top bar and a soft
 * key bar, then paints each frame through paintScreen. A subclass draws its content into the
 * static backBuffer. paintScreen then stacks the title bar, buffer-side overlays chosen by
 * screenId (tab strip, menu, popup, message box, progress panel), the buffer itself, and finally
 * soft keys, touch icons and cursor on top. Pointer taps go through handlePointer, which tries
 * menu rows, popup rows and tabs in turn. Slides between screens move the old buffer into
 * snapshotImage via startTransition or release, and updateTransition then steps both images
 * across, one frame at a time.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold state shared by every instance, notably backBuffer, snapshotImage, menuHeight
 * and the transition settings, so a new screen's constructor and an old screen's release affect
 * each other; instance fields hold the layout, labels and selection of one screen.
 */
public abstract class BaseCanvas {
    public static int transitionState;
    public static int keyState;
    private static int sharedFlags;
    public static int pointerState;
    /**
     * Chooses which overlay paintScreen draws into the buffer and how handlePointer routes taps:
     * 306 draws and hits the menu, 308 the popup, 201 the progress panel, and 203, 301 and 305 a
     * message box. 200, the constructor's value, allows tab hits and shows the setSoftKeys labels.
     */
    public int screenId;
    /**
     * When true, the top bar shows a bordered box with the title of the link AdItem instead of the
     * themed bar and title; nothing in this class sets it.
     */
    public boolean hasTitleBar;
    /**
     * Twice the regular font's cell height plus 6, set in the constructor; screen 201 uses it both
     * as the height of the progress area and as how far the text panel is lifted above that area.
     */
    protected int titleHeight;
    private String messageTitle;
    private String messageBody;
    /**
     * Number of wrapped lines in messageBody, returned by wrapText in showMessage; paintMessageBox
     * draws exactly this many rows.
     */
    private int messageLineCount;
    /**
     * Start and end character offsets of each wrapped line, stored as pairs at indices 2i and
     * 2i+1; showMessage allocates 202 entries and release drops the array.
     */
    private int[] messageLineEnds;
    /**
     * Given to showMessage: 2 selects screen 305 and any other value screen 301, while 3 makes
     * paintScreen draw the box with header colour 19 instead of 18.
     */
    private int messageType;
    /**
     * Reset at the start of every handleItemTouch and set only when a tap landed on a tab slot
     * rather than in an arrow area.
     */
    public boolean itemHit;
    /**
     * Index into items of the highlighted tab, seeded by setMenuFrom and changed by
     * handleItemTouch, selectPrevious and selectNext.
     */
    public int selectedIndex;
    /**
     * Width in pixels of one tab; setMenuFrom sets it from cellWidth, and paintItemList may widen
     * it once when the spare width between tabs is large.
     */
    private int itemWidth;
    /**
     * Height of the tab strip at the top of the buffer, the regular font's cell height plus 8;
     * taps count as tab hits only within this band below menuHeight.
     */
    private int itemAreaHeight;
    public String[] items;
    /**
     * How many tabs fit at once, 2, 3 or 4 depending on screen width and never more than
     * items.length, chosen in setMenuFrom.
     */
    private int visibleCount;
    /**
     * Index of the item in the leftmost tab slot; selectPrevious and selectNext slide it so the
     * selection stays inside the window of visibleCount slots.
     */
    private int firstVisible;
    /**
     * Left x edges of the visible tab slots plus one closing edge, visibleCount + 1 entries. It
     * stays null until paintItemList first lays out the strip, so handleItemTouch ignores taps
     * before that first paint.
     */
    private int[] itemBounds;
    /**
     * Highlighted popup row; handlePointer sets it from the tap's y and setMenuFrom resets it to
     * 0.
     */
    public int popupSelected;
    private int popupWidth;
    /**
     * Top of the popup in buffer coordinates; a negative value anchors the popup to the bottom of
     * the content instead, and any value is clamped so the popup ends at contentHeight at most.
     */
    private int popupYOffset;
    private int popupX;
    public String[] popupItems;
    /**
     * One shortcut character per popup row, drawn right-aligned when its code is above zero; it is
     * indexed alongside popupItems, so it needs at least as many entries.
     */
    private char[] popupShortcuts;
    /**
     * Highlighted menu row; handlePointer maps the tap's y to it on screen 306.
     */
    public int menuSelected;
    /**
     * Width of the menu box, measured from its left edge at x 0; only taps with x below it can hit
     * menu rows.
     */
    private int menuItemWidth;
    public String[] menuItems;
    public int[] menuIconIds;
    private char[] menuShortcuts;
    public static boolean transitionsEnabled;
    /**
     * 0 means no slide, while slideForward (1) and slideBack (-1) select the direction; set by
     * startTransition or release and read by the next constructor and by updateTransition.
     */
    private static int transitionType;
    /**
     * Split position in pixels along the slide axis; the snapshot and the new buffer are placed on
     * either side of it.
     */
    private int transitionSize;
    /**
     * Top-left corners at which paintScreen draws snapshotImage (A) and backBuffer (B) during a
     * slide, recomputed from transitionSize by the constructor and updateTransition.
     */
    private int imageAX;
    private int imageAY;
    private int imageBX;
    private int imageBY;
    /**
     * Progress caption of screen 201, rebuilt on every frame that screen paints.
     */
    private static String signalText;
    public long lastUpdateTime;
    /**
     * Zeroed at construction and incremented once per paintScreen call.
     */
    public int frameCount;
    public int drawTime;
    /**
     * Off-screen image of the content area shared by all screens. Subclasses draw into it,
     * paintScreen overlays menus and panels on it and then copies it to the display, and
     * startTransition and release set it to null so createBackBuffer makes a fresh one.
     */
    public static Image backBuffer;
    /**
     * The previous screen's back buffer, kept only while a slide runs; updateTransition drops it
     * when the slide finishes.
     */
    private static Image snapshotImage;
    /**
     * Drawn at clipX, clipY on top of the buffer, after either the slide or the plain copy.
     */
    public static Image overlayImage;
    public int clipX;
    public int clipY;
    /**
     * Height of the top bar, shared by all screens: barHeight + 2 outside full-screen mode,
     * otherwise 0. Each constructor and resetLayout rewrites it, so creating a screen changes the
     * layout of screens that already exist.
     */
    public static int menuHeight;
    /**
     * Extra downward shift for the popup hit area and for the help text; setMenuFrom sets it to
     * the tab strip height so both sit below the strip.
     */
    public int popupOffset;
    /**
     * Screen position of the content area's top-left corner; originY is set to menuHeight whenever
     * the layout is computed.
     */
    private int originX;
    private int originY;
    protected int scrollPos;
    /**
     * Vertical shift of the buffer on screen. paintScreen draws the buffer at originY +
     * scrollOffset, while the overlay painters subtract scrollOffset from their y, so menus and
     * panels stay fixed at the bottom of the visible area as the content scrolls.
     */
    public int scrollOffset;
    /**
     * Size of the content area in pixels; in landscape the constructor swaps screen width and
     * height here, and paintScreen rotates the buffer with regionTransform.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Set by setDivider to draw a pair of horizontal arrows at dividerY, the left one at
     * dividerStart and the right one mirrored at contentWidth - dividerStart; nothing here clears
     * it.
     */
    private boolean hasDivider;
    private int dividerStart;
    private int dividerY;
    /**
     * On touch screens, draws a pair of vertical arrows near the right edge of the display.
     */
    public boolean hasHint;
    /**
     * Marquee counter read by paintTextPanel, which resets it to 0 when it reaches four times the
     * overflow; this class never advances it.
     */
    public int textScrollOffset;
    /**
     * Width of the text panel, the full content width, so the panel starts at x 0.
     */
    private int panelWidth;
    /**
     * Height of the text panel: the regular and default font cell heights plus 4, then plus 2 on
     * screens at least 208 tall and 4 more on screens at least 360 tall.
     */
    public int panelHeight;
    /**
     * Start and length, in pixels, of the highlighted span on the scroll indicator line drawn for
     * ArticleView and NewsBriefView.
     */
    public int scrollBarTop;
    public int scrollBarLength;
    /**
     * Chooses border colour 46 rather than 45 for the link ad box in the top bar.
     */
    public boolean titleHighlight;
    /**
     * Together with needsRedraw, lets screen 200 repaint the text panel into the buffer each
     * frame.
     */
    public static boolean fastRedraw;
    public static boolean adsViewed;
    public boolean needsRedraw;
    /**
     * Full-screen mode drops the top bar and soft key bar from the layout and skips painting soft
     * keys.
     */
    public static boolean fullScreenMode;
    public static boolean isLandscape;
    /**
     * Transform passed to drawRegion for every landscape draw: the slide images, the back buffer
     * and the cursor.
     */
    public static int regionTransform;
    public static int slideBack;
    public static int slideForward;
    /**
     * Turned on by setCursor; paintScreen then draws images[0] at the cursor, but only on keypad
     * input.
     */
    private boolean hasCursor;
    public int cursorX;
    public int cursorY;
    public String title;
    public int menuLeft;
    public int menuTop;
    /**
     * Labels for screen 200's soft keys, set by setSoftKeys, setMenuFrom and setCenterSoftKey.
     */
    private String softKeyLeft;
    private String softKeyRight;
    private String centerSoftKey;
    /**
     * Labels for the soft keys of other screens, set by setScreen, showInputScreen and
     * setBottomLabels.
     */
    private String bottomLeftLabel;
    private String bottomRightLabel;
    private String pendingLabel;
    /**
     * When primaryText is non-empty, the text panel shows it, with secondaryText above it;
     * otherwise the panel shows a welcome AdItem.
     */
    public String primaryText;
    public String secondaryText;
    /**
     * Filled lazily by paintHelpText from getText(8, 2); an empty string hides the help text.
     */
    private String helpText;

    /**
     * Computes the content area from the screen size and mode flags, sizes the text panel and
     * title area, and places the two slide images for any transition requested before this screen
     * was created. Example, portrait 240x320 with barHeight 20, not full screen: menuHeight 22,
     * originY 22, content 240x278.
     */
    public BaseCanvas() {
        super();
        this.hasHint = false;
        this.messageLineCount = 0;
        this.titleHighlight = false;
        this.needsRedraw = false;
        this.hasCursor = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.title = "";
        this.softKeyLeft = null;
        this.softKeyRight = null;
        this.centerSoftKey = null;
        this.bottomLeftLabel = null;
        this.bottomRightLabel = null;
        this.pendingLabel = null;
        this.primaryText = null;
        this.secondaryText = null;
        this.helpText = null;
        this.transitionSize = 0;
        this.screenId = 200;
        // Full screen uses the whole display; landscape swaps the dimensions so contentWidth runs
        // along the physical height.
        if (BaseCanvas.fullScreenMode) {
            BaseCanvas.menuHeight = 0;
            this.originX = 0;
            this.originY = 0;
            if (BaseCanvas.isLandscape) {
                this.contentWidth = BaoNetCanvas.screenHeight;
                this.contentHeight = BaoNetCanvas.screenWidth;
            }
            else {
                this.contentWidth = BaoNetCanvas.screenWidth;
                this.contentHeight = BaoNetCanvas.screenHeight;
            }
        }
        else {
            // The two pixels beyond barHeight hold the separator lines the top bar draws at y 1
            // and menuHeight - 1.
            BaseCanvas.menuHeight = BaoNetCanvas.barHeight + 2;
            this.originX = 0;
            this.originY = BaseCanvas.menuHeight;
            this.contentWidth = BaoNetCanvas.screenWidth;
            this.contentHeight = BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight - this.originY;
        }
        this.scrollPos = 0;
        this.scrollOffset = 0;
        this.scrollBarLength = 0;
        this.scrollBarTop = 0;
        this.textScrollOffset = 0;
        this.needsRedraw = false;
        this.panelWidth = this.contentWidth;
        // Example, regular cell 14 and default cell 12 on a 320-tall screen: 14 + 12 + 4 = 30,
        // plus 2 for a height of at least 208, gives 32.
        this.panelHeight = BaoNetCanvas.instance.getFont().getCellHeight() + BaoNetCanvas.instance.getDefaultFont().getCellHeight() + 4;
        if (BaoNetCanvas.screenHeight >= 360) {
            this.panelHeight += 4;
        }
        if (BaoNetCanvas.screenHeight >= 208) {
            this.panelHeight += 2;
        }
        this.hasDivider = false;
        this.titleHeight = (BaoNetCanvas.instance.getFont().getCellHeight() << 1) + 6;
        // Start positions match updateTransition's. A forward slide starts at the full extent,
        // with the snapshot at the origin and the new buffer one extent past the far edge. A back
        // slide starts at 0, with the new buffer one extent before the origin. transitionType is
        // static, so it comes from the startTransition or release that ran before this
        // constructor.
        if (BaseCanvas.transitionsEnabled) {
            if (BaseCanvas.transitionType == BaseCanvas.slideForward) {
                if (BaseCanvas.isLandscape) {
                    this.transitionSize = this.contentHeight;
                    this.imageAX = this.originX;
                    this.imageAY = this.originY - (this.contentHeight - this.transitionSize);
                    this.imageBX = this.originX;
                    this.imageBY = this.originY + this.transitionSize;
                }
                else {
                    this.transitionSize = this.contentWidth;
                    this.imageAX = this.originX - (this.contentWidth - this.transitionSize);
                    this.imageAY = this.originY;
                    this.imageBX = this.originX + this.transitionSize;
                    this.imageBY = this.originY;
                }
            }
            else if (BaseCanvas.isLandscape) {
                this.transitionSize = 0;
                this.imageAX = this.originX;
                this.imageAY = this.originY + this.transitionSize;
                this.imageBX = this.originX;
                this.imageBY = this.originY - this.contentHeight + this.transitionSize;
            }
            else {
                this.transitionSize = 0;
                this.imageAX = this.originX + this.transitionSize;
                this.imageAY = this.originY;
                this.imageBX = this.originX - this.contentWidth + this.transitionSize;
                this.imageBY = this.originY;
            }
        }
        this.frameCount = 0;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * The argument is ignored; the flag is cleared in every case.
     */
    public final void clearNeedsRedraw(final boolean unused) {
        this.needsRedraw = false;
    }

    /**
     * None of the five abstract methods is called from this class; each screen supplies them.
     */
    public abstract void init(final int index);

    public abstract void onUpdate();

    public abstract void onKeyAction(final int key);

    public abstract int getSelectedIndex();

    public abstract void setSelectedIndex(final int index);

    /**
     * Tries three tap targets in order and stops at the first hit: menu rows on screen 306, popup
     * rows on screen 308, then tabs through handleItemTouch. With no hit it returns false only on
     * screen 200, so any other screen reports the tap as consumed.
     */
    public boolean handlePointer(final int x, final int y) {
        int menuHit;
        if (this.screenId == 306) {
            // Row height is the large font cell plus 5 below width 176 and the regular font cell
            // plus 5 from 176 up.
            int rowHeight = BaoNetCanvas.instance.getLargeFont().getCellHeight() + 5;
            if (BaoNetCanvas.screenWidth >= 176) {
                rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 5;
            }
            final int barTop = BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight;
            // Menu rows stack upward from the top of the soft key bar. Example, barTop 300,
            // rowHeight 20, four items: a tap at y 295 gives (300 - 295) / 20 = 0 and selects row
            // 3, the last, while y 221 gives 3 and selects row 0.
            if (x < this.menuItemWidth && y > barTop - rowHeight * this.menuItems.length && y < barTop) {
                this.menuSelected = this.menuItems.length - 1 - (barTop - y) / rowHeight;
                menuHit = 1;
            }
            else {
                menuHit = 0;
            }
        }
        else {
            menuHit = 0;
        }
        if (menuHit != 0) {
            return true;
        }
        int popupHit;
        // Recomputes the popup box exactly as paintPopup places it, then adds menuHeight and
        // popupOffset to turn buffer y into screen y. Example, rowHeight 16 and three items:
        // boxHeight 49; with popupYOffset -1 and contentHeight 278 the box starts at 229, so
        // popupTop is 251 plus popupOffset.
        if (this.screenId == 308 && this.popupItems != null) {
            final int rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 4;
            final int boxHeight = rowHeight * this.popupItems.length + 1;
            int boxY = this.contentHeight - boxHeight;
            if (this.popupYOffset >= 0) {
                boxY = this.popupYOffset;
                if (boxY + boxHeight > this.contentHeight) {
                    boxY = this.contentHeight - boxHeight;
                }
            }
            final int popupTop = boxY + BaseCanvas.menuHeight + this.popupOffset;
            if (x >= this.popupX && x <= this.popupX + this.popupWidth && y >= popupTop && y < popupTop + boxHeight - 1) {
                // The bound above excludes the box's last pixel row, so y - popupTop stays below
                // rows times rowHeight and the quotient stays below popupItems.length.
                this.popupSelected = (y - popupTop) / rowHeight;
                popupHit = 1;
            }
            else {
                popupHit = 0;
            }
        }
        else {
            popupHit = 0;
        }
        if (popupHit != 0) {
            return true;
        }
        if (this.handleItemTouch(x, y)) {
            return true;
        }
        if (this.screenId == 200) {
            return false;
        }
        return true;
    }

    public boolean onPointerDrag(final int x, final int y) {
        return false;
    }

    public boolean onPointerReleased(final int y) {
        return false;
    }

    /**
     * Strict comparisons exclude the edges: x 0, y equal to menuHeight, and the pixel rows at
     * contentWidth and at menuHeight + contentHeight fall outside.
     */
    public final boolean isPointInContent(final int x, final int y) {
        return y > BaseCanvas.menuHeight && y < this.contentHeight + BaseCanvas.menuHeight && x > 0 && x < this.contentWidth;
    }

    /**
     * Maps a tap in the tab strip to a tab. Slot i covers x from just after itemBounds[i] up to
     * itemBounds[i + 1]. A tap more than one pixel left of the first edge selects the previous
     * item, and more than one pixel right of the last edge the next. Example, bounds 12, 86, 160,
     * 234: x 50 picks slot 0, x 5 steps back, and x 11 or 235 hit nothing.
     */
    public final boolean handleItemTouch(final int x, final int y) {
        this.itemHit = false;
        if (this.screenId != 200) {
            return false;
        }
        if (this.itemBounds == null) {
            return false;
        }
        // The band is the tab strip just below the top bar, from menuHeight exclusive to
        // menuHeight + itemAreaHeight inclusive.
        if (y <= BaseCanvas.menuHeight) {
            return false;
        }
        if (y > BaseCanvas.menuHeight + this.itemAreaHeight) {
            return false;
        }
        for (int i = 0; i < this.visibleCount; ++i) {
            if (x > this.itemBounds[i] && x <= this.itemBounds[i + 1]) {
                this.itemHit = true;
                // Slots are window positions, so the item index is firstVisible + i.
                this.selectedIndex = this.firstVisible + i;
                return true;
            }
        }
        if (x < this.itemBounds[0] - 1) {
            this.selectPrevious();
            return true;
        }
        if (x > this.itemBounds[this.itemBounds.length - 1] + 1) {
            this.selectNext();
            return true;
        }
        return false;
    }

    public boolean hasPendingAction() {
        return false;
    }

    /**
     * Also sets the bottom soft key labels for the ids that have them, fetched through getText
     * with first argument 2; any other id keeps the current labels.
     */
    public final void setScreen(final int screenId) {
        this.screenId = screenId;
        switch (this.screenId) {
            case 201: {
                this.bottomLeftLabel = "";
                this.bottomRightLabel = BaoNetCanvas.getText(2, 6);
                break;
            }
            case 203: {
                this.bottomLeftLabel = BaoNetCanvas.getText(2, 12);
                this.bottomRightLabel = BaoNetCanvas.getText(2, 13);
                break;
            }
            case 301: {
                this.bottomLeftLabel = BaoNetCanvas.getText(2, 1);
                this.bottomRightLabel = null;
                break;
            }
            case 305: {
                this.bottomLeftLabel = BaoNetCanvas.getText(2, 12);
                this.bottomRightLabel = BaoNetCanvas.getText(2, 13);
                break;
            }
            case 306: {
                this.bottomLeftLabel = BaoNetCanvas.getText(2, 2);
                this.bottomRightLabel = BaoNetCanvas.getText(2, 6);
                break;
            }
            case 308: {
                this.bottomLeftLabel = BaoNetCanvas.getText(2, 2);
                this.bottomRightLabel = BaoNetCanvas.getText(2, 6);
                break;
            }
        }
    }

    /**
     * Whether a view draws its selection: always on a keypad, and on a touch screen while touch
     * input is busy.
     */
    public static boolean isSelectionShown() {
        return !BaoNetCanvas.isTouchInput() || BaoNetCanvas.inputBusy;
    }

    /**
     * Paints one frame in layers, each drawn over the last: background, top bar, overlays drawn
     * into the back buffer for the current screenId, the buffer or the two slide images,
     * overlayImage, the scroll indicator, soft keys and divider arrows, touch icons, then the
     * cursor. Overlays go into the shared buffer itself, so each frame they overwrite those pixels
     * of the subclass's content.
     */
    public final void paintScreen(final Graphics graphics, final int backgroundColor) {
        ++this.frameCount;
        // The painters in this class leave their own clips set, so each frame starts from the full
        // display.
        graphics.setClip(0, 0, BaoNetCanvas.screenWidth, BaoNetCanvas.screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, BaoNetCanvas.screenWidth, BaoNetCanvas.screenHeight);
        if (this.hasTitleBar) {
            // The title bar shows the AdItem keyed by DeviceChecker.linkAdIndex; without that key
            // nothing is drawn there.
            if (BaoNetCanvas.settings.linkAds.containsKey(new Integer(DeviceChecker.linkAdIndex))) {
                // The box is inset 15 pixels on each side and 2 from the top, and is 2 pixels
                // shorter than the top bar.
                final int boxHeight = BaseCanvas.menuHeight - 2;
                final String title = ((AdItem) BaoNetCanvas.settings.linkAds.get(new Integer(DeviceChecker.linkAdIndex))).title;
                if (this.titleHighlight) {
                    this.fillBorderedRect(graphics, 15, 2, BaoNetCanvas.screenWidth - 30, boxHeight, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][46], BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][44]);
                }
                else {
                    this.fillBorderedRect(graphics, 15, 2, BaoNetCanvas.screenWidth - 30, boxHeight, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][45], BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][44]);
                }
                // The text clip sits 2 pixels inside the box on each side, so a long title is cut
                // inside the 1-pixel border.
                graphics.setClip(17, 2, BaoNetCanvas.screenWidth - 30 - 4, boxHeight);
                BaoNetCanvas.instance.getFont().drawString(graphics, BaoNetCanvas.screenWidth / 2, 1 + BaseCanvas.menuHeight / 2, title, -1, 10);
            }
        }
        else if (!BaseCanvas.fullScreenMode && BaseCanvas.menuHeight > 0) {
            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
            graphics.drawLine(0, 1, BaoNetCanvas.screenWidth, 1);
            // Falls back to a flat fill in theme colour 4 when memory is low or the bar image is
            // missing; the soft key bar makes the same choice.
            if (BaoNetCanvas.lowMemory || BaoNetCanvas.images[3] == null) {
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]);
                graphics.fillRect(0, 1, this.contentWidth, BaseCanvas.menuHeight);
            }
            else {
                graphics.drawImage(BaoNetCanvas.images[3], 0, 1, 20);
            }
            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][5]);
            graphics.drawLine(0, BaseCanvas.menuHeight - 1, BaoNetCanvas.screenWidth, BaseCanvas.menuHeight - 1);
            // A null title shows the getText(2, 0) string instead; release sets title to null.
            if (this.title != null) {
                BaoNetCanvas.instance.getFontForColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]).drawString(graphics, BaoNetCanvas.screenWidth / 2, BaseCanvas.menuHeight / 2 - 1, this.title, -1, 10);
            }
            else {
                BaoNetCanvas.instance.getFontForColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]).drawString(graphics, BaoNetCanvas.screenWidth / 2, BaseCanvas.menuHeight / 2 - 1, BaoNetCanvas.getText(2, 0), -1, 10);
            }
        }
        if (BaseCanvas.backBuffer != null) {
            // Fonts switch at width 176, the default font below it and the regular font from there
            // up; the menu uses the same switch.
            if (this.items != null && this.items.length > 0) {
                if (BaoNetCanvas.screenWidth < 176) {
                    this.paintItemList(BaseCanvas.backBuffer.getGraphics(), BaoNetCanvas.instance.getDefaultFont());
                }
                else {
                    this.paintItemList(BaseCanvas.backBuffer.getGraphics(), BaoNetCanvas.instance.getFont());
                }
            }
            final int screenId = this.screenId;
            switch (screenId) {
                case 200: {
                    // Offset 0 puts the panel flush with the bottom of the visible content.
                    if (BaseCanvas.fastRedraw && this.needsRedraw) {
                        this.paintTextPanel(BaseCanvas.backBuffer.getGraphics(), 0);
                    }
                    break;
                }
                // The text panel is lifted by titleHeight, and the progress area fills the gap
                // below it: a border in colour 8, an inner fill in colour 9, a caption, and the
                // bar.
                case 201: {
                    this.paintTextPanel(BaseCanvas.backBuffer.getGraphics(), this.titleHeight);
                    final Graphics bufferGraphics = BaseCanvas.backBuffer.getGraphics();
                    final int contentWidth = this.contentWidth;
                    final int areaHeight = this.titleHeight;
                    final int areaTop = this.contentHeight - areaHeight - this.scrollOffset;
                    bufferGraphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][8]);
                    bufferGraphics.setClip(0, areaTop, contentWidth, areaHeight);
                    bufferGraphics.fillRect(0, areaTop, contentWidth, areaHeight);
                    bufferGraphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][9]);
                    bufferGraphics.setClip(2, areaTop + 2, contentWidth - 4, areaHeight - 3);
                    bufferGraphics.fillRect(2, areaTop + 2, contentWidth - 4, areaHeight - 3);
                    // progress bar width from the loader's percentage
                    int barWidth = (contentWidth - 12) * NewsImageLoader.getProgress() / 100;
                    // Example, a 240-wide content gives a 228-pixel track: 50 percent fills 114,
                    // and 1 percent gives 2, raised to 4 so the filled part is at least 4 pixels.
                    if (barWidth > contentWidth - 12) {
                        barWidth = contentWidth - 12;
                    }
                    if (barWidth < 4) {
                        barWidth = 4;
                    }
                    BaseCanvas.signalText = BaoNetCanvas.getText(1, 1);
                    // On deviceType 20 the caption gets a connection prefix, chosen by whether
                    // requestMode is 2.
                    if (BaoNetCanvas.deviceType == 20) {
                        if (NewsImageLoader.requestMode == 2) {
                            BaseCanvas.signalText = new StringBuffer().append("(WIFI) ").append(BaseCanvas.signalText).toString();
                        }
                        else {
                            BaseCanvas.signalText = new StringBuffer().append("(GPRS/3G) ").append(BaseCanvas.signalText).toString();
                        }
                    }
                    BaoNetCanvas.instance.getFont().drawString(bufferGraphics, contentWidth / 2, areaTop + 4 + BaoNetCanvas.instance.getFont().getCellHeight() / 2, BaseCanvas.signalText, -1, 10);
                    // The full-width track is drawn in colour 11 first and the filled part in
                    // colour 10 over it, both 8 pixels tall.
                    bufferGraphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][11]);
                    bufferGraphics.fillRect(6, areaTop + 8 + BaoNetCanvas.instance.getFont().getCellHeight(), contentWidth - 12, 8);
                    bufferGraphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][10]);
                    bufferGraphics.fillRect(6, areaTop + 8 + BaoNetCanvas.instance.getFont().getCellHeight(), barWidth, 8);
                    break;
                }
                case 203: {
                    this.paintMessage(BaseCanvas.backBuffer.getGraphics());
                    break;
                }
                case 301:
                case 305: {
                    // messageType 3 switches to paintMessage, which differs only in using header
                    // colour 19; other types use 18.
                    if (this.messageType == 3) {
                        this.paintMessage(BaseCanvas.backBuffer.getGraphics());
                        break;
                    }
                    this.paintMessageBox(BaseCanvas.backBuffer.getGraphics(), this.contentWidth, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][18], this.messageTitle, BaoNetCanvas.instance.getBoldFont(), this.messageBody, this.messageLineCount, this.messageLineEnds, BaoNetCanvas.instance.getLargeFont(), 10);
                    break;
                }
                case 306: {
                    if (BaoNetCanvas.screenWidth < 176) {
                        this.paintMenu(BaseCanvas.backBuffer.getGraphics(), BaoNetCanvas.instance.getDefaultFont(), BaoNetCanvas.instance.getRegularFontAlt());
                        break;
                    }
                    this.paintMenu(BaseCanvas.backBuffer.getGraphics(), BaoNetCanvas.instance.getFont(), BaoNetCanvas.instance.getBoldFont());
                    break;
                }
                case 308: {
                    this.paintPopup(BaseCanvas.backBuffer.getGraphics());
                    break;
                }
            }
        }
        // During a slide each image is drawn inside its own clip. Landscape swaps the clip's width
        // and height and draws through drawRegion with regionTransform as the transform.
        if (BaseCanvas.transitionType != 0 && BaseCanvas.snapshotImage != null) {
            if (BaseCanvas.isLandscape) {
                graphics.setClip(this.imageAX, this.imageAY, this.contentHeight, this.contentWidth);
                graphics.drawRegion(BaseCanvas.snapshotImage, 0, 0, BaseCanvas.snapshotImage.getWidth(), BaseCanvas.snapshotImage.getHeight(), BaseCanvas.regionTransform, this.imageAX, this.imageAY, 20);
            }
            else {
                graphics.setClip(this.imageAX, this.imageAY, this.contentWidth, this.contentHeight);
                graphics.drawImage(BaseCanvas.snapshotImage, this.imageAX, this.imageAY, 20);
            }
            // The new buffer is drawn only once createBackBuffer has made it; until then only the
            // snapshot slides.
            if (BaseCanvas.backBuffer != null) {
                if (BaseCanvas.isLandscape) {
                    graphics.setClip(this.imageBX, this.imageBY, this.contentHeight, this.contentWidth);
                    graphics.drawRegion(BaseCanvas.backBuffer, 0, 0, BaseCanvas.backBuffer.getWidth(), BaseCanvas.backBuffer.getHeight(), BaseCanvas.regionTransform, this.imageBX, this.imageBY, 20);
                }
                else {
                    graphics.setClip(this.imageBX, this.imageBY, this.contentWidth, this.contentHeight);
                    graphics.drawImage(BaseCanvas.backBuffer, this.imageBX, this.imageBY, 20);
                }
            }
        }
        else if (BaseCanvas.backBuffer != null) {
            if (BaseCanvas.isLandscape) {
                graphics.setClip(this.originX, this.originY, this.contentHeight + 1, this.contentWidth);
                graphics.drawRegion(BaseCanvas.backBuffer, 0, -this.scrollOffset, BaseCanvas.backBuffer.getWidth(), this.contentHeight, BaseCanvas.regionTransform, 0, 0, 20);
            }
            else {
                graphics.setClip(this.originX, this.originY, this.contentWidth + 1, this.contentHeight);
                graphics.drawImage(BaseCanvas.backBuffer, this.originX, this.originY + this.scrollOffset, 20);
            }
        }
        // The overlay is clipped to its own size at clipX, clipY, so it covers the buffer without
        // spilling past its bounds.
        if (BaseCanvas.overlayImage != null) {
            graphics.setClip(this.clipX, this.clipY, BaseCanvas.overlayImage.getWidth(), BaseCanvas.overlayImage.getHeight());
            graphics.drawImage(BaseCanvas.overlayImage, this.clipX, this.clipY, 20);
        }
        // Article-style views on screen 200 get a 3-pixel indicator: a background line in colour
        // 6, a line in colour 0, and the highlighted span in colour 7, starting at scrollBarTop
        // and running scrollBarLength pixels. Portrait draws it along the bottom of the content,
        // landscape down the left edge.
        if (this.screenId == 200 && (this instanceof ArticleView || this instanceof NewsBriefView)) {
            if (BaseCanvas.isLandscape) {
                graphics.setClip(0, 0, 3, BaoNetCanvas.screenHeight);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][6]);
                graphics.drawLine(2, 0, 2, BaoNetCanvas.screenHeight);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                graphics.drawLine(1, 0, 1, BaoNetCanvas.screenHeight);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][7]);
                graphics.drawLine(1, this.scrollBarTop, 1, this.scrollBarTop + this.scrollBarLength);
            }
            else {
                // In full screen the line sits at the bottom of the display, since no soft key bar
                // is reserved.
                int lineBottom = BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight;
                if (BaseCanvas.fullScreenMode) {
                    lineBottom += BaoNetCanvas.barHeight;
                }
                graphics.setClip(0, lineBottom - 3, BaoNetCanvas.screenWidth, 3);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][6]);
                graphics.drawLine(0, lineBottom - 2, BaoNetCanvas.screenWidth, lineBottom - 2);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                graphics.drawLine(0, lineBottom - 1, BaoNetCanvas.screenWidth, lineBottom - 1);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][7]);
                graphics.drawLine(this.scrollBarTop, lineBottom - 1, this.scrollBarTop + this.scrollBarLength, lineBottom - 1);
            }
        }
        // Screen 200 shows the setSoftKeys labels and an optional centre label; other screens show
        // the bottom labels from setScreen or setBottomLabels.
        if (!BaseCanvas.fullScreenMode) {
            if (this.screenId == 200) {
                this.paintSoftKeys(graphics, this.softKeyLeft, this.softKeyRight, this.centerSoftKey);
            }
            else {
                this.paintSoftKeys(graphics, this.bottomLeftLabel, this.bottomRightLabel, null);
            }
            if (this.hasDivider) {
                this.paintScrollArrows(graphics, this.dividerStart, this.dividerY, this.contentWidth - this.dividerStart, this.dividerY);
            }
        }
        if (BaoNetCanvas.isTouchInput()) {
            if (this.hasHint) {
                this.paintVerticalArrows(graphics, BaoNetCanvas.screenWidth - 8, (BaoNetCanvas.barHeight + BaoNetCanvas.screenHeight / 4) / 2, BaoNetCanvas.screenWidth - 8, 7 * BaoNetCanvas.screenHeight / 8 - BaoNetCanvas.barHeight / 2);
            }
            // While either icon is null both are loaded again, so a failed load is retried on
            // every touch frame. The icons are centred (anchor 3) in the soft key bar at 3/8 and
            // 5/8 of the width.
            if (BaoNetCanvas.images[4] == null || BaoNetCanvas.images[5] == null) {
                BaoNetCanvas.images[4] = BaoNetCanvas.loadImage("/starb.png");
                BaoNetCanvas.images[5] = BaoNetCanvas.loadImage("/pound.png");
            }
            if (BaoNetCanvas.images[4] != null && BaoNetCanvas.images[5] != null) {
                graphics.setClip(0, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight, BaoNetCanvas.screenWidth, BaoNetCanvas.screenHeight);
                graphics.drawImage(BaoNetCanvas.images[5], BaoNetCanvas.screenWidth * 3 / 8, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight / 2, 3);
                graphics.drawImage(BaoNetCanvas.images[4], BaoNetCanvas.screenWidth * 5 / 8, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight / 2, 3);
            }
        }
        // Landscape turns the cursor position along with the buffer: it is drawn at x contentWidth
        // - cursorY and y cursorX, in a clip with the image's width and height swapped.
        if (!BaoNetCanvas.isTouchInput() && this.hasCursor && BaoNetCanvas.images[0] != null) {
            if (BaseCanvas.isLandscape) {
                graphics.setClip(this.contentWidth - this.cursorY, this.cursorX, BaoNetCanvas.images[0].getHeight(), BaoNetCanvas.images[0].getWidth());
                graphics.drawRegion(BaoNetCanvas.images[0], 0, 0, BaoNetCanvas.images[0].getWidth(), BaoNetCanvas.images[0].getHeight(), BaseCanvas.regionTransform, this.contentWidth - this.cursorY, this.cursorX, 20);
            }
            else {
                graphics.setClip(this.cursorX, this.cursorY, BaoNetCanvas.images[0].getWidth(), BaoNetCanvas.images[0].getHeight());
                graphics.drawImage(BaoNetCanvas.images[0], this.cursorX, this.cursorY, 20);
            }
        }
    }

    /**
     * Creates the shared back buffer only when none exists; startTransition and release clear
     * it to force a new one. After a second OutOfMemoryError it stays null.
     */
    protected static void createBackBuffer(final int width, final int height) {
        if (BaseCanvas.backBuffer == null) {
            try {
                BaseCanvas.backBuffer = Image.createImage(width, height);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // free cached images and try once more
                try {
                    BaoNetCanvas.session.clearAllImages();
                    BaseCanvas.backBuffer = Image.createImage(width, height);
                }
                catch (OutOfMemoryError secondError) {}
            }
        }
    }

    /**
     * Recomputes the layout with no top bar. Example, portrait 240x320 with barHeight 20: content
     * 240x300, or 240x320 in full screen. menuHeight is static, so this also removes the top bar
     * for every other screen.
     */
    public final void resetLayout() {
        BaseCanvas.menuHeight = 0;
        this.originX = 0;
        this.originY = 0;
        if (BaseCanvas.isLandscape) {
            this.contentWidth = BaoNetCanvas.screenHeight;
            this.contentHeight = BaoNetCanvas.screenWidth - BaoNetCanvas.barHeight;
        }
        else {
            this.contentWidth = BaoNetCanvas.screenWidth;
            this.contentHeight = BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight;
        }
        if (BaseCanvas.fullScreenMode) {
            this.contentHeight += BaoNetCanvas.barHeight;
        }
    }

    /**
     * Nothing in this class turns the cursor off once it is set.
     */
    public final void setCursor(final int cursorX, final int cursorY) {
        this.hasCursor = true;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }

    /**
     * Draws the soft key bar: a separator at its top, the bar image or a flat fill, then the left
     * and right labels in the colour-4 font and an optional centre label in the default font. Null
     * labels are drawn as empty, and the side margin shrinks from 4 pixels to 1 below width 176.
     */
    private void paintSoftKeys(final Graphics graphics, String left, String right, final String center) {
        int margin = 4;
        if (left == null) {
            left = "";
        }
        if (right == null) {
            right = "";
        }
        if (BaoNetCanvas.screenWidth < 176) {
            margin = 1;
        }
        graphics.setClip(0, 0, BaoNetCanvas.screenWidth, BaoNetCanvas.screenHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][5]);
        graphics.drawLine(0, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight, BaoNetCanvas.screenWidth, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight);
        if (BaoNetCanvas.lowMemory || BaoNetCanvas.images[3] == null) {
            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]);
            graphics.fillRect(0, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight + 1, this.contentWidth, BaoNetCanvas.barHeight + 1);
        }
        else {
            graphics.drawImage(BaoNetCanvas.images[3], 0, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight + 1, 20);
        }
        BaoNetCanvas.instance.getFontForColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]).drawString(graphics, margin, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight / 2 - 1, left, -1, 8);
        BaoNetCanvas.instance.getFontForColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][4]).drawString(graphics, BaoNetCanvas.screenWidth - margin, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight / 2 - 1, right, -1, 12);
        if (center != null && center.length() > 0) {
            BaoNetCanvas.instance.getDefaultFont().drawString(graphics, BaoNetCanvas.screenWidth / 2 + 1, BaoNetCanvas.screenHeight - BaoNetCanvas.barHeight / 2 - 1, center, -1, 10);
        }
    }

    /**
     * Draws the tab strip at the top of the buffer: a background band with a bottom line, left and
     * right scroll arrows, and one tab per visible slot. The selected tab is filled and the rest
     * outlined, each with its item label centred.
     */
    private void paintItemList(final Graphics graphics, final BitmapFont font) {
        graphics.setClip(0, 0, this.contentWidth, this.itemAreaHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][40]);
        graphics.fillRect(0, 0, this.contentWidth, this.itemAreaHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][42]);
        graphics.drawLine(0, this.itemAreaHeight - 1, this.contentWidth, this.itemAreaHeight - 1);
        if (this.items == null) {
            return;
        }
        if (this.itemBounds == null) {
            // lay out the visible tabs once, spreading the spare width between them
            this.itemBounds = new int[this.visibleCount + 1];
            int gap;
            // Example, contentWidth 240, three slots, itemWidth 60, regular cell 14: the first gap
            // is 20, over 10, so itemWidth becomes (240 - 28 - 4) / 3 = 69 and the gap 11. That is
            // over 5, so the strip is centred with (11 - 5) * 3 / 2 = 9, the gap becomes 5, and
            // the first edge is 12. The edges then run 12, 86, 160, 234.
            if ((gap = (this.contentWidth - this.visibleCount * this.itemWidth) / this.visibleCount) > 10) {
                this.itemWidth = (this.contentWidth - (font.getCellHeight() << 1) - 4) / this.visibleCount;
                gap = (this.contentWidth - this.visibleCount * this.itemWidth) / this.visibleCount;
            }
            // Gaps are kept between 3 and 5 pixels; a gap under 3 is raised to 3 and leaves the
            // first edge at 1.
            if (gap > 5) {
                this.itemBounds[0] = (gap - 5) * this.visibleCount / 2;
                gap = 5;
            }
            else if (gap < 3) {
                gap = 3;
            }
            this.itemBounds[0] += gap - 2;
            for (int i = 1; i <= this.visibleCount; ++i) {
                this.itemBounds[i] = this.itemBounds[i - 1] + gap + this.itemWidth;
            }
        }
        // The arrows sit halfway into the left margin and mirrored on the right: at 4 and 236 for
        // a first edge of 12 on a 240-wide strip.
        this.paintScrollArrows(graphics, this.itemBounds[0] / 2 - 2, this.itemAreaHeight / 2, this.contentWidth - this.itemBounds[0] / 2 + 2, this.itemAreaHeight / 2);
        // The loop also stops at items.length, so a window near the end never reads past the
        // array.
        for (int j = this.firstVisible; j < this.firstVisible + this.visibleCount && j < this.items.length; ++j) {
            final int tabX = this.itemBounds[j - this.firstVisible];
            if (j == this.selectedIndex) {
                graphics.setClip(tabX, 0, this.contentWidth, this.itemAreaHeight);
                // The selected tab is one pixel wider on each side, with a 2-pixel border in
                // colour 17 around a fill in colour 41.
                this.fillBorderedRect(graphics, tabX - 1, 1, this.itemWidth + 2, this.itemAreaHeight - 3, 2, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][17], BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][41]);
            }
            else {
                graphics.setClip(tabX, 0, this.contentWidth, this.itemAreaHeight);
                drawBorder(graphics, tabX, 2, this.itemWidth, this.itemAreaHeight - 5, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][43]);
            }
            font.drawString(graphics, tabX + this.itemWidth / 2, this.itemAreaHeight / 2 - 1, this.items[j], -1, 10);
        }
    }

    /**
     * Draws the menu as a box of rows anchored to the bottom of the visible content, with
     * selectedFont and a colour-39 bar for the selected row. A double line follows the first row
     * and the second-to-last, single lines follow the others, and none follows the last. Example,
     * five rows: doubles after rows 0 and 3, singles after 1 and 2.
     */
    private void paintMenu(final Graphics graphics, final BitmapFont font, final BitmapFont selectedFont) {
        final int rowHeight = font.getCellHeight() + 5;
        final int menuItemWidth = this.menuItemWidth;
        final int boxHeight = rowHeight * this.menuItems.length + 4;
        final int boxY = this.contentHeight - this.scrollOffset - boxHeight;
        graphics.setClip(0, 0, this.contentWidth, this.contentHeight - this.scrollOffset);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][32]);
        graphics.fillRect(0, boxY, menuItemWidth, boxHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][33]);
        graphics.drawRect(0, boxY, menuItemWidth, boxHeight);
        int rowY = boxY + 2;
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i == this.menuSelected) {
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][39]);
                graphics.fillRect(2, rowY + 2, menuItemWidth - 3, rowHeight - 3);
                selectedFont.drawString(graphics, 8, rowY + rowHeight / 2, this.menuItems[i], -1, 8);
            }
            else {
                font.drawString(graphics, 8, rowY + rowHeight / 2, this.menuItems[i], -1, 8);
            }
            // A shortcut character with code 0 means none; any other is drawn right-aligned 8
            // pixels inside the box.
            if (this.menuShortcuts[i] > '\0') {
                if (i == this.menuSelected) {
                    selectedFont.drawString(graphics, menuItemWidth - 8, rowY + rowHeight / 2, String.valueOf(this.menuShortcuts[i]), -1, 12);
                }
                else {
                    font.drawString(graphics, menuItemWidth - 8, rowY + rowHeight / 2, String.valueOf(this.menuShortcuts[i]), -1, 12);
                }
            }
            rowY += rowHeight;
            if (i == 0 || i == this.menuItems.length - 2) {
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][37]);
                graphics.drawLine(1, rowY, menuItemWidth - 2, rowY);
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][38]);
                graphics.drawLine(1, ++rowY, menuItemWidth - 2, rowY);
            }
            else {
                if (i >= this.menuItems.length - 1) {
                    continue;
                }
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][36]);
                graphics.drawLine(1, rowY, menuItemWidth - 2, rowY);
            }
        }
    }

    /**
     * A negative popupYOffset anchors the popup to the bottom of the content; paintPopup and
     * handlePointer clamp any other value the same way.
     */
    public final void setPopupPosition(final int popupX, final int popupYOffset) {
        this.popupX = popupX;
        this.popupYOffset = popupYOffset;
    }

    /**
     * Draws the popup at popupX with one row per popupItems entry, bold text on a colour-39 bar
     * for the selected row, and a separator under every row. Example, contentHeight 278 and
     * boxHeight 49: popupYOffset 250 would end at 299, so the box is clamped up to 229.
     */
    private void paintPopup(final Graphics graphics) {
        final int rowHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 4;
        final int popupWidth = this.popupWidth;
        final int boxHeight = rowHeight * this.popupItems.length + 1;
        final int popupX = this.popupX;
        int rowY = this.contentHeight - boxHeight;
        if (this.popupYOffset >= 0) {
            rowY = this.popupYOffset;
            if (rowY + boxHeight > this.contentHeight) {
                rowY = this.contentHeight - boxHeight;
            }
        }
        graphics.setClip(0, 0, this.contentWidth, this.contentHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][32]);
        graphics.fillRect(popupX, rowY, popupWidth, boxHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][33]);
        graphics.drawRect(popupX, rowY, popupWidth, boxHeight);
        for (int i = 0; i < this.popupItems.length; ++i) {
            if (i == this.popupSelected) {
                graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][39]);
                graphics.fillRect(popupX + 2, rowY + 2, popupWidth - 3, rowHeight - 3);
                BaoNetCanvas.instance.getBoldFont().drawString(graphics, popupX + 5, rowY + rowHeight / 2, this.popupItems[i], -1, 8);
            }
            else {
                BaoNetCanvas.instance.getFont().drawString(graphics, popupX + 5, rowY + rowHeight / 2, this.popupItems[i], -1, 8);
            }
            if (this.popupShortcuts[i] > '\0') {
                if (i == this.popupSelected) {
                    BaoNetCanvas.instance.getBoldFont().drawString(graphics, popupX + popupWidth - 5, rowY + rowHeight / 2, String.valueOf(this.popupShortcuts[i]), -1, 12);
                }
                else {
                    BaoNetCanvas.instance.getFont().drawString(graphics, popupX + popupWidth - 5, rowY + rowHeight / 2, String.valueOf(this.popupShortcuts[i]), -1, 12);
                }
            }
            graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][36]);
            // Java evaluates arguments left to right, so rowY advances to the next row before either
            // y value is read.
            graphics.drawLine(popupX + 1, rowY += rowHeight, popupX + popupWidth - 2, rowY);
        }
    }

    /**
     * Wraps the body to contentWidth minus 8 pixels and stores the line offsets for
     * paintMessageBox. It then switches to screen 305 for messageType 2 or 301 otherwise, which
     * also sets the matching bottom labels.
     */
    public final void showMessage(final String messageTitle, final String messageBody, final BitmapFont font, final int messageType) {
        this.messageTitle = messageTitle;
        this.messageBody = messageBody;
        this.messageLineEnds = new int[202];
        this.messageLineCount = font.wrapText(messageBody, this.messageLineEnds, this.contentWidth - 8, 100, 0, false);
        this.messageType = messageType;
        if (messageType == 2) {
            this.setScreen(305);
        }
        else {
            this.setScreen(301);
        }
    }

    /**
     * Used by screen 203 and by messageType 3; unlike the 301 and 305 path, it uses header colour
     * 19.
     */
    private void paintMessage(final Graphics graphics) {
        this.paintMessageBox(graphics, this.contentWidth, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][19], this.messageTitle, BaoNetCanvas.instance.getBoldFont(), this.messageBody, this.messageLineCount, this.messageLineEnds, BaoNetCanvas.instance.getLargeFont(), 10);
    }

    /**
     * Draws a titled message box at the bottom of the content, above scrollOffset. The header is
     * the title font's cell height plus 10, followed by a bevelled body of lineCount text rows
     * plus 14. boxWidth is the box width, centred in contentWidth.
     */
    private void paintMessageBox(final Graphics graphics, final int boxWidth, final int headerColor, final String title, final BitmapFont titleFont, final String text, final int lineCount, final int[] lineEnds, final BitmapFont textFont, final int unused) {
        final int headerHeight = titleFont.getCellHeight() + 10;
        final int bodyHeight = textFont.getCellHeight() * lineCount + 14;
        final int boxX = (this.contentWidth - boxWidth) / 2;
        // Example, bold cell 12, large cell 14, three lines, contentHeight 278 and scrollOffset 0:
        // header 22, body 56, so the box starts at y 200 and ends at the content bottom.
        final int boxY = this.contentHeight - headerHeight - bodyHeight - this.scrollOffset;
        graphics.setClip(0, -this.scrollOffset, this.contentWidth, this.contentHeight - this.scrollOffset);
        graphics.setColor(headerColor);
        graphics.fillRect(boxX + 1, boxY, boxWidth - 2, headerHeight);
        titleFont.drawString(graphics, this.contentWidth / 2, boxY + headerHeight / 2, title, -1, 10);
        final int bodyY = boxY + headerHeight;
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][12]);
        graphics.fillRect(boxX, bodyY, boxWidth, bodyHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][13]);
        graphics.drawLine(boxX, bodyY, boxX + boxWidth - 1, bodyY);
        graphics.drawLine(boxX, bodyY, boxX, bodyY + bodyHeight - 1);
        graphics.drawLine(boxX, bodyY + bodyHeight - 1, boxX + boxWidth - 1, bodyY + bodyHeight - 1);
        graphics.drawLine(boxX + boxWidth - 1, bodyY, boxX + boxWidth - 1, bodyY + bodyHeight - 1);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][14]);
        graphics.drawLine(boxX + 1, bodyY + 1, boxX + boxWidth - 1 - 1, bodyY + 1);
        graphics.drawLine(boxX + 1, bodyY + 1, boxX + 1, bodyY + bodyHeight - 1 - 1);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][15]);
        graphics.drawLine(boxX + 2, bodyY + bodyHeight - 1 - 1, boxX + boxWidth - 1 - 1, bodyY + bodyHeight - 1 - 1);
        graphics.drawLine(boxX + boxWidth - 1 - 1, bodyY + 1, boxX + boxWidth - 1 - 1, bodyY + bodyHeight - 1 - 1);
        // The first row's centre is half a text cell plus 3 pixels below the body's top.
        int lineY = bodyY + (textFont.getCellHeight() / 2 + 3);
        // Lines are centred on a point 4 pixels right of the content's centre.
        final int textX = this.contentWidth / 2 + 4;
        // lineEnds holds start/end offsets of each wrapped line; empty lines get a fixed height
        for (int i = 0; i < lineCount; ++i) {
            if (lineEnds[(i << 1) + 1] > 0) {
                textFont.drawString(graphics, textX, lineY, text.substring(lineEnds[i << 1], lineEnds[(i << 1) + 1]), -1, 10);
            }
            if (lineEnds[i << 1] == lineEnds[(i << 1) + 1]) {
                lineY += BaoNetCanvas.emptyLineHeight;
            }
            else {
                lineY += textFont.getCellHeight();
            }
        }
    }

    /**
     * Draws the bordered panel at the bottom of the content, lifted offset pixels above it; screen
     * 201 passes titleHeight to leave room for the progress bar. With primaryText set it shows
     * that text, with secondaryText above it when present. Otherwise it shows the current welcome
     * AdItem.
     */
    private void paintTextPanel(final Graphics graphics, int offset) {
        int left = (this.contentWidth - this.panelWidth) / 2;
        final int panelY = this.contentHeight - this.panelHeight - offset - this.scrollOffset;
        graphics.setClip(0, panelY, this.contentWidth, panelY + this.panelWidth);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][12]);
        graphics.fillRect(left, panelY, this.panelWidth, this.panelHeight);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][13]);
        graphics.drawLine(left, panelY, left + this.panelWidth - 1, panelY);
        graphics.drawLine(left, panelY, left, panelY + this.panelHeight - 1);
        graphics.drawLine(left, panelY + this.panelHeight - 1, left + this.panelWidth - 1, panelY + this.panelHeight - 1);
        graphics.drawLine(left + this.panelWidth - 1, panelY, left + this.panelWidth - 1, panelY + this.panelHeight - 1);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][14]);
        graphics.drawLine(left + 1, panelY + 1, left + this.panelWidth - 1 - 1, panelY + 1);
        graphics.drawLine(left + 1, panelY + 1, left + 1, panelY + this.panelHeight - 1 - 1);
        graphics.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][15]);
        graphics.drawLine(left + 2, panelY + this.panelHeight - 1 - 1, left + this.panelWidth - 1 - 1, panelY + this.panelHeight - 1 - 1);
        graphics.drawLine(left + this.panelWidth - 1 - 1, panelY + 1, left + this.panelWidth - 1 - 1, panelY + this.panelHeight - 1 - 1);
        // A non-empty primaryText uses a one-line layout without secondaryText, and two lines with
        // it.
        if (this.primaryText != null && this.primaryText.length() > 0) {
            final int textWidth = this.contentWidth - left - 5;
            if (this.secondaryText == null) {
                // text wider than the panel scrolls back and forth with textScrollOffset
                offset = BaoNetCanvas.instance.getFont().stringWidth(this.primaryText, -1) - textWidth;
                if (offset <= 0) {
                    offset = 3;
                }
                else {
                    // The marquee cycle runs over 4 times the overflow, here held in offset. While
                    // textScrollOffset is below twice the overflow the shift runs from +overflow
                    // down to -overflow, then it climbs back to +overflow, and at exactly 4 times
                    // the overflow the counter restarts. Example, overflow 20: offset 0 gives
                    // +20, 40 gives -20, 60 gives 0, and 80 resets. Text that fits is drawn
                    // shifted by 3.
                    if (this.textScrollOffset == 0 || this.textScrollOffset == offset * 4) {
                        this.textScrollOffset = 0;
                    }
                    if (this.textScrollOffset < offset * 2) {
                        offset = -this.textScrollOffset + offset;
                    }
                    else if (this.textScrollOffset < offset * 4) {
                        offset = this.textScrollOffset - offset * 3;
                    }
                }
                BaoNetCanvas.instance.getFont().drawString(graphics, left + textWidth / 2 + offset, panelY + this.panelHeight / 2, this.primaryText, -1, 10);
                return;
            }
            // Two-line layout: secondary text in the default font on the upper line, primary text
            // in the regular font below. Screens up to 208 tall pull both lines up, and screens up
            // to 320 tall pull the lower line up by 2.
            int upperY = panelY + BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 + 3;
            int lowerY = upperY + BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 + 2 + BaoNetCanvas.instance.getFont().getCellHeight() / 2;
            if (BaoNetCanvas.screenHeight <= 208) {
                upperY -= 2;
                lowerY -= 5;
            }
            else if (BaoNetCanvas.screenHeight <= 320) {
                lowerY -= 2;
            }
            // Both lines share one shift, based on the larger of their two overflows, so they
            // scroll together; text that fits is centred with no shift.
            int shift = BaoNetCanvas.instance.getFont().stringWidth(this.primaryText, -1) - textWidth;
            final int secondaryOverflow = BaoNetCanvas.instance.getDefaultFont().stringWidth(this.secondaryText, -1) - textWidth;
            if (shift < secondaryOverflow) {
                shift = secondaryOverflow;
            }
            if (shift <= 0) {
                shift = 0;
            }
            else {
                if (this.textScrollOffset == 0 || this.textScrollOffset == shift * 4) {
                    this.textScrollOffset = 0;
                }
                if (this.textScrollOffset < shift * 2) {
                    shift = -this.textScrollOffset + shift;
                }
                else if (this.textScrollOffset < shift * 4) {
                    shift = this.textScrollOffset - shift * 3;
                }
            }
            BaoNetCanvas.instance.getDefaultFont().drawString(graphics, left + textWidth / 2 + shift, upperY, this.secondaryText, -1, 10);
            BaoNetCanvas.instance.getFont().drawString(graphics, left + textWidth / 2 + shift, lowerY, this.primaryText, -1, 10);
            return;
        }
        else {
            // Looks up the welcome item at DeviceChecker.stackIndex. When that key is missing it
            // moves the index to size() - 1, stores it and tries again, and draws no text if that
            // fails too.
            AdItem adItem = (AdItem) BaoNetCanvas.settings.welcomeStack.get(new Integer(DeviceChecker.stackIndex));
            if (adItem == null) {
                DeviceChecker.stackIndex = BaoNetCanvas.settings.welcomeStack.size() - 1;
                adItem = (AdItem) BaoNetCanvas.settings.welcomeStack.get(new Integer(DeviceChecker.stackIndex));
                if (adItem == null) {
                    return;
                }
            }
            // A cached image is drawn in a square of side panelHeight - 6 at the panel's left,
            // inset as if 36 pixels wide, and the text area moves right past it. Example,
            // panelHeight 40: margin 2, square 34. An image not yet cached is requested, and the
            // text uses the full width this frame.
            if (adItem.imageUrl != null && adItem.imageUrl.length() > 0) {
                if (NewsImageLoader.getImage(adItem.imageUrl) != null) {
                    final int imageMargin = (this.panelHeight - 36) / 2;
                    graphics.setClip(left + 3, panelY + 3, this.panelHeight - 6, this.panelHeight - 6);
                    graphics.drawImage(NewsImageLoader.getImage(adItem.imageUrl), left + 3 + imageMargin, panelY + 3 + imageMargin, 20);
                    left += this.panelHeight - 6;
                }
                else {
                    BaoNetCanvas.session.requestImage(adItem.imageUrl);
                }
            }
            final int textWidth = this.contentWidth - left - 5;
            graphics.setClip(left + 3, panelY + 2, textWidth, this.panelHeight - 4);
            final String label = adItem.getTimeText();
            // The title is drawn alone when the time text is null or empty, on one line with the
            // same marquee as primaryText; when both are present, the time text goes above and the
            // title below.
            if (adItem.title != null && (label == null || "".equals(label))) {
                offset = BaoNetCanvas.instance.getFont().stringWidth(adItem.title, -1) - textWidth;
                if (offset <= 0) {
                    offset = 3;
                }
                else {
                    if (this.textScrollOffset == 0 || this.textScrollOffset == offset * 4) {
                        this.textScrollOffset = 0;
                    }
                    if (this.textScrollOffset < offset * 2) {
                        offset = -this.textScrollOffset + offset;
                    }
                    else if (this.textScrollOffset < offset * 4) {
                        offset = this.textScrollOffset - offset * 3;
                    }
                }
                BaoNetCanvas.instance.getFont().drawString(graphics, left + textWidth / 2 + offset, panelY + this.panelHeight / 2, adItem.title, -1, 10);
                return;
            }
            // Reached with a null title, which draws no text.
            if (adItem.title == null || label == null) {
                return;
            }
            int upperY = panelY + BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 + 3;
            int lowerY = upperY + BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 + 2 + BaoNetCanvas.instance.getFont().getCellHeight() / 2;
            if (BaoNetCanvas.screenHeight <= 208) {
                upperY -= 2;
                lowerY -= 5;
            }
            else if (BaoNetCanvas.screenHeight <= 320) {
                lowerY -= 2;
            }
            int shift = BaoNetCanvas.instance.getFont().stringWidth(adItem.title, -1) - textWidth;
            final int labelOverflow = BaoNetCanvas.instance.getDefaultFont().stringWidth(label, -1) - textWidth;
            if (shift < labelOverflow) {
                shift = labelOverflow;
            }
            if (shift <= 0) {
                shift = 0;
            }
            else {
                if (this.textScrollOffset == 0 || this.textScrollOffset == shift * 4) {
                    this.textScrollOffset = 0;
                }
                if (this.textScrollOffset < shift * 2) {
                    shift = -this.textScrollOffset + shift;
                }
                else if (this.textScrollOffset < shift * 4) {
                    shift = this.textScrollOffset - shift * 3;
                }
            }
            BaoNetCanvas.instance.getDefaultFont().drawString(graphics, left + textWidth / 2 + shift, upperY, label, -1, 10);
            BaoNetCanvas.instance.getFont().drawString(graphics, left + textWidth / 2 + shift, lowerY, adItem.title, -1, 10);
        }
    }

    /**
     * Draws an outline thickness pixels thick, at least 1, inward from the rectangle's edges. The
     * clip is left set to the rectangle, which also trims lines that run one pixel past it.
     */
    public static void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height, int thickness, final int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        if (thickness <= 0) {
            thickness = 1;
        }
        for (int i = 0; i < thickness; ++i) {
            graphics.drawLine(x, y + i, x + width, y + i);
            graphics.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
            graphics.drawLine(x + i, y, x + i, y + height);
            graphics.drawLine(x + width - i - 1, y, x + width - i - 1, y + height);
        }
    }

    /**
     * Fills the rectangle, then outlines it through drawBorder, leaving the clip set to the
     * rectangle.
     */
    public final void fillBorderedRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int thickness, final int borderColor, final int fillColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        drawBorder(graphics, x, y, width, height, thickness, borderColor);
    }

    /**
     * Turns on the divider arrows that paintScreen draws outside full screen; nothing here turns
     * them off.
     */
    public final void setDivider(final int dividerStart, final int dividerY) {
        this.hasDivider = true;
        this.dividerStart = dividerStart;
        this.dividerY = dividerY;
    }

    /**
     * Each arrow shows a band one quarter of images[2]'s width wide. The left arrow shows the
     * image's first quarter at x leftX. The right one draws the image a full width left of rightX,
     * so its last quarter lands in the clip just left of rightX. A negative coordinate skips that
     * arrow, and the clip is reset only after the right arrow.
     */
    public final void paintScrollArrows(final Graphics graphics, final int leftX, final int leftY, final int rightX, final int rightY) {
        final int width = BaoNetCanvas.images[2].getWidth();
        if (leftX >= 0 && leftY >= 0) {
            graphics.setClip(leftX, leftY - width / 2, width / 4, width);
            graphics.drawImage(BaoNetCanvas.images[2], leftX, leftY - width / 2, 20);
        }
        if (rightX >= 0 && rightY >= 0) {
            graphics.setClip(rightX - width / 4, rightY - width / 2, width / 4, width);
            graphics.drawImage(BaoNetCanvas.images[2], rightX - width, rightY - width / 2, 20);
            graphics.setClip(0, 0, this.contentWidth, this.contentHeight);
        }
    }

    /**
     * Vertical counterpart. The top arrow shows the image's top band, a quarter of its width tall.
     * The bottom one shows the band starting 3/4 of the width plus 1 down, placed at y bottomY.
     * The clip is always reset.
     */
    public final void paintVerticalArrows(final Graphics graphics, final int topX, final int topY, final int bottomX, final int bottomY) {
        final int width = BaoNetCanvas.images[2].getWidth();
        if (topX >= 0 && topY >= 0) {
            graphics.setClip(topX - width / 2, topY, width, width / 4);
            graphics.drawImage(BaoNetCanvas.images[2], topX - width / 2, topY, 20);
        }
        if (bottomX >= 0 && bottomY >= 0) {
            graphics.setClip(bottomX - width / 2, bottomY, width, width / 4);
            graphics.drawImage(BaoNetCanvas.images[2], bottomX - width / 2, bottomY - width * 3 / 4 - 1, 20);
        }
        graphics.setClip(0, 0, this.contentWidth, this.contentHeight);
    }

    /**
     * images[8] is treated as a strip of square frames whose side is the image height. The given
     * frame is shifted into the clip; for example, height 10 and frame 2 draw the strip 20 pixels
     * left. Returns the frame side.
     */
    public final int paintIndicator(final Graphics graphics, final int x, final int y, final int frame) {
        final int height = BaoNetCanvas.images[8].getHeight();
        if (x >= 0 && y >= 0) {
            graphics.setClip(x, y, height, height);
            graphics.drawImage(BaoNetCanvas.images[8], x - frame * height, y, 20);
        }
        graphics.setClip(0, 0, this.contentWidth, this.contentHeight);
        return height;
    }

    /**
     * Right-aligned one pixel inside contentWidth and shifted by dx. The clip is restored to the
     * area above scrollOffset.
     */
    public final void paintBadge(final Graphics graphics, final int dx, final int y) {
        if (BaoNetCanvas.images[4] != null) {
            graphics.setClip(this.contentWidth - BaoNetCanvas.images[4].getWidth() - 1 + dx, y + 2, BaoNetCanvas.images[4].getWidth(), BaoNetCanvas.images[4].getHeight());
            graphics.drawImage(BaoNetCanvas.images[4], this.contentWidth - BaoNetCanvas.images[4].getWidth() - 1 + dx, y + 2, 20);
            graphics.setClip(0, 0, this.contentWidth, this.contentHeight - this.scrollOffset);
        }
    }

    /**
     * Fetches the help text once from getText(8, 2) and keeps it; an empty string then suppresses
     * drawing. The text is wrapped to contentWidth into a 10-entry offset array and drawn centred
     * from y 10 plus popupOffset, below the tab strip when one is set.
     */
    public final void paintHelpText(final Graphics graphics) {
        final int[] lineEnds = new int[10];
        if (this.helpText == null) {
            this.helpText = BaoNetCanvas.getText(8, 2);
        }
        else if (this.helpText.length() <= 0) {
            return;
        }
        final int lineCount = BaoNetCanvas.instance.getFont().wrapText(this.helpText, lineEnds, this.contentWidth, 10, 0, false);
        BaoNetCanvas.instance.getFont().drawLines(graphics, this.contentWidth / 2, 10 + this.popupOffset, this.helpText, 0, lineCount, lineCount, lineEnds, 10);
    }

    /**
     * Also clears the centre label, so setCenterSoftKey must come after this call to take effect.
     */
    public final void setSoftKeys(final String softKeyLeft, final String softKeyRight) {
        this.softKeyLeft = softKeyLeft;
        this.softKeyRight = softKeyRight;
        this.centerSoftKey = null;
    }

    public final void setCenterSoftKey(final String centerSoftKey) {
        this.centerSoftKey = centerSoftKey;
    }

    /**
     * Also clears pendingLabel.
     */
    public final void setBottomLabels(final String bottomLeftLabel, final String bottomRightLabel) {
        this.bottomLeftLabel = bottomLeftLabel;
        this.bottomRightLabel = bottomRightLabel;
        this.pendingLabel = null;
    }

    /**
     * Steps the slide by one frame. With transitionType equal to slideForward (1) the split
     * shrinks from the full extent through 7/8, 3/4 and 1/2 to 0. With slideBack (-1) it grows
     * from 0 through 1/2, 3/4 and 7/8 to the full extent. For an extent of 240 that gives 240,
     * 210, 180, 120, 0, or 0, 120, 180, 210, 240. Landscape measures the extent along
     * contentHeight.
     */
    public void updateTransition() {
        if (BaseCanvas.transitionType != 0) {
            int extent = this.contentWidth;
            if (BaseCanvas.isLandscape) {
                extent = this.contentHeight;
            }
            // A forward slide runs while the split is above 0, a back slide while it is below the
            // extent.
            if (this.transitionSize > 0 && BaseCanvas.transitionType == BaseCanvas.slideForward) {
                if (this.transitionSize == extent) {
                    this.transitionSize = extent - (extent >> 3);
                }
                else if (this.transitionSize > extent - (extent >> 2)) {
                    this.transitionSize = extent - (extent >> 2);
                }
                else if (this.transitionSize > extent - (extent >> 1)) {
                    this.transitionSize = extent - (extent >> 1);
                }
                else {
                    this.transitionSize = 0;
                }
                // Forward: the snapshot moves toward the near edge and off it, and the new buffer
                // follows from the far side with its leading edge at the split; landscape moves
                // along y.
                if (BaseCanvas.isLandscape) {
                    this.imageAX = this.originX;
                    this.imageAY = this.originY - (this.contentHeight - this.transitionSize);
                    this.imageBX = this.originX;
                    this.imageBY = this.originY + this.transitionSize;
                }
                else {
                    this.imageAX = this.originX - (this.contentWidth - this.transitionSize);
                    this.imageAY = this.originY;
                    this.imageBX = this.originX + this.transitionSize;
                    this.imageBY = this.originY;
                }
            }
            else if (this.transitionSize < extent && BaseCanvas.transitionType == BaseCanvas.slideBack) {
                if (this.transitionSize == 0) {
                    this.transitionSize = extent >> 1;
                }
                else if (this.transitionSize < extent * 3 / 4) {
                    this.transitionSize = extent * 3 / 4;
                }
                else if (this.transitionSize < extent * 7 / 8) {
                    this.transitionSize = extent * 7 / 8;
                }
                else {
                    this.transitionSize = extent;
                }
                // Back: the snapshot moves toward the far side and the new buffer enters from the
                // near edge, its trailing edge at the split; landscape moves along y.
                if (BaseCanvas.isLandscape) {
                    this.imageAX = this.originX;
                    this.imageAY = this.originY + this.transitionSize;
                    this.imageBX = this.originX;
                    this.imageBY = this.originY - this.contentHeight + this.transitionSize;
                }
                else {
                    this.imageAX = this.originX + this.transitionSize;
                    this.imageAY = this.originY;
                    this.imageBX = this.originX - this.contentWidth + this.transitionSize;
                    this.imageBY = this.originY;
                }
            }
            else if (BaseCanvas.snapshotImage != null) {
                BaseCanvas.snapshotImage = null;
                ImageFactory.setCaching(true);
            }
        }
    }

    /**
     * Acts only when transitions are enabled. It hands the current buffer to snapshotImage and
     * clears backBuffer so the next createBackBuffer makes a new one. It sets the starting split
     * from contentWidth: full for forward, 0 for back, and other types keep the current split.
     */
    public final void startTransition(final int type) {
        if (BaseCanvas.transitionsEnabled) {
            BaseCanvas.transitionType = type;
            BaseCanvas.snapshotImage = BaseCanvas.backBuffer;
            BaseCanvas.backBuffer = null;
            if (BaseCanvas.transitionType == BaseCanvas.slideForward) {
                this.transitionSize = this.contentWidth;
            }
            else if (BaseCanvas.transitionType == BaseCanvas.slideBack) {
                this.transitionSize = 0;
            }
        }
    }

    /**
     * Same labels as setScreen(201), but set through setBottomLabels, which also clears
     * pendingLabel.
     */
    public final void showInputScreen() {
        this.screenId = 201;
        this.setBottomLabels("", BaoNetCanvas.getText(2, 6));
    }

    /**
     * Ends this screen's use of the shared buffer. With transitions on and a non-zero
     * pendingTransition, the buffer is kept as the slide snapshot, unless memorySize is under
     * 4000000 and free heap is below heapLimit, which cancels the slide. In every case backBuffer
     * is cleared, the labels, texts and menu and popup arrays are dropped, and ImageFactory
     * caching is turned off.
     */
    public void release(final int pendingTransition) {
        if (BaseCanvas.transitionsEnabled) {
            BaseCanvas.transitionType = pendingTransition;
            if (pendingTransition != 0) {
                // skip the slide animation when memory is short
                if (BaoNetCanvas.memorySize < 4000000 && Runtime.getRuntime().freeMemory() < BaoNetCanvas.heapLimit) {
                    BaseCanvas.transitionType = 0;
                }
                else {
                    BaseCanvas.snapshotImage = BaseCanvas.backBuffer;
                }
            }
        }
        BaseCanvas.backBuffer = null;
        this.messageTitle = null;
        this.messageBody = null;
        this.messageLineEnds = null;
        this.pendingLabel = null;
        this.bottomLeftLabel = null;
        this.bottomRightLabel = null;
        this.softKeyLeft = null;
        this.softKeyRight = null;
        this.title = null;
        this.menuItems = null;
        this.popupItems = null;
        this.primaryText = null;
        this.secondaryText = null;
        this.helpText = null;
        ImageFactory.setCaching(false);
    }

    /**
     * Wraps from the first item to the last and shows the final window. Example, five items and
     * three slots: stepping back from 0 gives index 4 and firstVisible 2, showing items 2 to 4.
     */
    public final void selectPrevious() {
        if (this.selectedIndex == 0) {
            this.selectedIndex = this.items.length - 1;
            this.firstVisible = this.items.length - 1 - this.visibleCount + 1;
            return;
        }
        --this.selectedIndex;
        if (this.selectedIndex < this.firstVisible) {
            this.firstVisible = this.selectedIndex;
        }
    }

    /**
     * Wraps from the last item to 0 and resets the window. Example, three slots with firstVisible
     * 1: moving from 3 to 4 passes the window end at 3, so firstVisible becomes 2.
     */
    public final void selectNext() {
        if (this.selectedIndex == this.items.length - 1) {
            this.selectedIndex = 0;
            this.firstVisible = 0;
            return;
        }
        ++this.selectedIndex;
        if (this.selectedIndex > this.firstVisible + this.visibleCount - 1) {
            this.firstVisible = this.selectedIndex - this.visibleCount + 1;
        }
    }

    /**
     * Width starts at 128, and only when contentWidth is over 320 does it widen to the widest item
     * plus 50. The menuWidth and selected arguments are not read.
     */
    public final void setMenu(final int menuWidth, final String[] menuItems, final char[] menuShortcuts, final int selected) {
        this.menuItemWidth = 128;
        this.menuItems = menuItems;
        this.menuShortcuts = menuShortcuts;
        this.menuSelected = 0;
        if (menuItems != null && this.contentWidth > 320) {
            for (int i = 0; i < menuItems.length; ++i) {
                final int width = BaoNetCanvas.instance.getFont().stringWidth(menuItems[i], -1) + 40 + 10;
                if (width > this.menuItemWidth) {
                    this.menuItemWidth = width;
                }
            }
        }
    }

    /**
     * Copies a MenuConfig into this screen: soft keys, menu, popup and tab strip. On content wider
     * than 320 the menu widens to the widest item plus 50. For the strip, height and tab width
     * come from the regular font cell plus 8 and from cellWidth, replacing the config values
     * assigned just before, and the window is placed so the selected tab is in the last visible
     * slot.
     */
    public final void setMenuFrom(final MenuConfig menuConfig) {
        this.menuLeft = menuConfig.backTextTop;
        this.menuTop = menuConfig.backAction;
        this.softKeyLeft = menuConfig.leftSoftkey;
        this.softKeyRight = menuConfig.rightSoftkey;
        this.menuItemWidth = menuConfig.menuWidth;
        this.menuItems = menuConfig.menuItemNames;
        this.menuShortcuts = menuConfig.menuItemKeys;
        this.menuIconIds = menuConfig.menuItemIds;
        this.menuSelected = 0;
        if (this.contentWidth > 320 && this.menuItems != null) {
            for (int i = 0; i < this.menuItems.length; ++i) {
                final int width = BaoNetCanvas.instance.getFont().stringWidth(this.menuItems[i], -1) + 40 + 10;
                if (width > this.menuItemWidth) {
                    this.menuItemWidth = width;
                }
            }
        }
        this.popupItems = menuConfig.popupItemNames;
        this.popupShortcuts = menuConfig.popupItemKeys;
        this.popupWidth = menuConfig.popupWidth;
        this.popupSelected = 0;
        this.items = menuConfig.menuBarItemNames;
        if (this.items != null && this.items.length > 0) {
            this.itemAreaHeight = menuConfig.menuBarHeight;
            this.itemWidth = menuConfig.menuBarWidth;
            this.selectedIndex = menuConfig.menuBarIndex;
            this.itemWidth = BaoNetCanvas.cellWidth;
            this.itemAreaHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 8;
            this.visibleCount = 3;
            if (BaoNetCanvas.screenWidth < 176) {
                this.visibleCount = ((this.items.length > 2) ? 2 : this.items.length);
            }
            else if (BaoNetCanvas.screenWidth < 360) {
                this.visibleCount = ((this.items.length > 3) ? 3 : this.items.length);
            }
            else {
                this.visibleCount = ((this.items.length > 4) ? 4 : this.items.length);
            }
            // Example, three slots: selected 4 gives firstVisible 2, while selected 1 gives -1,
            // raised to 0.
            this.firstVisible = this.selectedIndex - this.visibleCount + 1;
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
            // Moves the popup hit area and the help text below the strip.
            this.popupOffset = this.itemAreaHeight;
        }
    }

    static {
        // Static defaults: transitions on with no slide pending, fastRedraw on, portrait and not
        // full screen, and the directions slideBack -1 and slideForward 1, which the constructor
        // and updateTransition compare against transitionType.
        BaseCanvas.transitionState = 0;
        BaseCanvas.keyState = 0;
        BaseCanvas.sharedFlags = 0;
        BaseCanvas.pointerState = 0;
        BaseCanvas.transitionsEnabled = true;
        BaseCanvas.transitionType = 0;
        BaseCanvas.signalText = "";
        BaseCanvas.menuHeight = 0;
        BaseCanvas.fastRedraw = true;
        BaseCanvas.adsViewed = false;
        BaseCanvas.fullScreenMode = false;
        BaseCanvas.isLandscape = false;
        BaseCanvas.regionTransform = 0;
        BaseCanvas.slideBack = -1;
        BaseCanvas.slideForward = 1;
    }
}
