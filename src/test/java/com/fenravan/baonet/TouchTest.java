/*
 * Drives the running BaoNet app through Phone with simulated taps, drags and keys, against a
 * NewsServer, and reads the app's fields by reflection to check how the canvas turns touch into
 * actions. The methods run in name order and share one phone, so each test starts where the
 * previous one left off, normally on the site grid. By that order, "f_aDragS…" runs before
 * "f_aDragT…" and "g_aD…" runs before "g_aP…". Some tests change the content cache in place. Tap
 * positions are computed from the views' own layout fields rather than fixed pixels, with x alone
 * telling the soft keys apart: 20 is left, 150 is '*', 220 is right.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** Touch input as BaoNetCanvas maps it: bottom-bar soft keys, taps on the grid and on lists, drags. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    /**
     * The fully qualified canvas name for reflective reads and writes; the other lookups use short
     * class names.
     */
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    private static NewsServer server;
    private static Phone phone;
    private static int bar; // y of the bottom bar

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
        // The screen is 320 px high, so this is the middle of the bottom bar; with a barHeight of
        // 30 it is 305.
        bar = 320 - (Integer) phone.get(CANVAS, "barHeight") / 2;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The centre of grid tile i (on the first page) in screen coordinates. */
    private int[] tile(int i) throws Exception {
        Object grid = phone.view();
        int[] slot = ((int[][]) phone.get(grid, "slotPositions"))[i];
        // slotPositions gives each tile's top-left corner below the top menu. Adding half a
        // column, half a cell and menuHeight gives the tile's centre in screen coordinates.
        return new int[] {slot[0] + (Integer) phone.get(grid, "columnWidth") / 2,
            slot[1] + (Integer) phone.get("BaseCanvas", "menuHeight") + (Integer) phone.get(grid, "cellSize") / 2};
    }

    @Test
    public void a_theFirstTapSwitchesToTouchAndListsTakeTapsAndDrags() throws Exception {
        phone.tap(20, bar); // left soft key; a first run opens the settings
        // The tap, not a key press, switched the canvas to touch input; every later test relies on
        // this.
        assertEquals(1, phone.get(CANVAS, "inputMode"));
        byte[] r1 = (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r1));
        // The saved setting is the int that follows the first 20 bytes of record 1 in /bn.dat.
        in.skipBytes(20);
        assertEquals(1, in.readInt()); // inputMode is saved at once
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.drag(120, 280, 120, 240); // dragging up acts as the down key
        // The upward drag moved the selection from the first row to index 1.
        assertEquals(1, phone.call(phone.view(), "getSelectedIndex"));
        int[] row = ((int[][]) phone.get(phone.view(), "rowBounds"))[3];
        // rowBounds[3] holds the top and bottom of row 3 below the menu, so their midpoint plus
        // menuHeight is that row's centre on screen.
        phone.tap(200, (row[0] + row[1]) / 2 + (Integer) phone.get("BaseCanvas", "menuHeight"));
        assertEquals(3, phone.call(phone.view(), "getSelectedIndex"));
        assertEquals(true, phone.call(phone.view(), "isOptionListOpen")); // a tap selects
        phone.tap(220, bar); // right soft key: closes the list
        assertEquals(false, phone.call(phone.view(), "isOptionListOpen"));
        phone.tap(220, bar); // and leaves
        assertTrue(phone.onGrid());

        phone.tap(20, bar); // the command menu
        assertEquals(306, phone.get(phone.view(), "screenId"));
        // Each command menu row is one font cell plus 5 px high.
        int rowHeight = (Integer) phone.call(phone.call(phone.get(CANVAS, "instance"), "getFont"), "getCellHeight") + 5;
        int menuBottom = 320 - (Integer) phone.get(CANVAS, "barHeight");
        // menuBottom is the top of the bottom bar, so one and a half rows above it is the middle
        // of the second-to-last row, the fifth of six.
        phone.tap(60, menuBottom - rowHeight - rowHeight / 2); // the fifth of six rows: settings
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.tap(220, bar);
        assertTrue(phone.onGrid());
    }

    @Test
    public void b_aTapOnATileOpensIt() throws Exception {
        int[] kts = tile(4);
        phone.tap(kts[0], kts[1]);
        assertTrue("reading", Phone.await(5000, () -> phone.controller().getClass().getSimpleName().equals("ScreenManager")));
        // Index 4 on the first page opens site 4.
        assertEquals(4, phone.get("ContentCache", "selectedSite"));
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));
    }

    @Test
    public void c_tapsInAnEmptyMyBox() throws Exception {
        int[] myBox = tile(0);
        phone.tap(myBox[0], myBox[1]); // My Box, empty with this feed
        assertEquals(true, phone.get("HomeScreen", "customOrder"));
        phone.tap(myBox[0], myBox[1]); // no tile there
        phone.tap(220, bar); // still answers: leaves My Box
        assertEquals(false, phone.get("HomeScreen", "customOrder"));
        // No exception may show in the collected errors, so the tap on the empty slot was ignored
        // without failing.
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }

    @Test
    public void d_arrangeByDragging() throws Exception {
        int[] from = tile(4), to = tile(5);
        phone.tap(150, bar); // '*': arrange mode
        assertEquals(true, phone.call(phone.view(), "isDragging"));
        phone.drag(from[0], from[1], to[0], to[1]); // KTS onto GTV
        // Site index 5 now holds KTS, so the dragged tile took the target slot.
        assertEquals("KTS", phone.get(phone.call("ContentCache", "getSite", 5), "code"));
        phone.tap(150, bar); // '*' again leaves and saves the order
        assertEquals(false, phone.call(phone.view(), "isDragging"));
        // Leaving arrange mode has written the new order to record 3 of /bn.dat.
        assertArrayEquals(new byte[] {6, 0, 2, 5, 12, 23, 17},
                (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 3));
    }

    @Test
    public void e_theRightSoftKeyOpensTheExitScreenAndTheLeftOneGoesBack() throws Exception {
        phone.tap(220, bar);
        assertEquals(22, phone.get("NavigationScreen", "screen"));
        phone.tap(20, bar);
        assertTrue(phone.onGrid());
    }

    @Test
    public void f_aDragTurnedBackAfterTheArticleBounceGoesOnFromThere() throws Exception {
        // Builds a ContentCache apart from the running app and parses a single news item into its
        // currentNews.
        Object cache = phone.type("ContentCache").newInstance();
        phone.call(cache, "parseNews", "<r><n><ni>9073</ni><nt>T</nt><nd>0</nd><nb>b</nb><nc>Một\rHai</nc><pi>2</pi><ci>21</ci></n></r>", null);
        Object article = phone.type("ArticleView").getConstructor(phone.type("BaseItem"), byte.class, String.class)
                .newInstance(phone.get(cache, "currentNews"), (byte) 1, "TNV");
        // frameRate is saved before init and onUpdate and restored after them, so whatever they
        // set on the canvas does not carry into later tests.
        Object rate = phone.get(CANVAS, "frameRate");
        phone.call(article, "init", 0);
        phone.call(article, "onUpdate");
        phone.set(CANVAS, "frameRate", rate);
        phone.call(article, "handlePointer", 120, 150);
        for (int y : new int[] {160, 170, 180, 170}) { // 30 px of bounce at the top, then 10 px back
            phone.call(article, "onPointerDrag", 120, y);
        }
        // The finger went 10, 20 and 30 px down (bounce at the top), then 10 px back up. An offset
        // of 20 is the 30 px of bounce less the 10 px turned back, so the return counts from the
        // bounce rather than from the press point.
        assertEquals(20, phone.get(article, "scrollOffset"));
    }

    @Test
    public void g_aPictureFollowsTheFingerStepByStep() throws Exception {
        // Putting a 160×600 image into the loader's cache lets the view find it without the
        // server; the finally block removes it so later views never see it.
        Hashtable<Object, Object> images = (Hashtable<Object, Object>) phone.get("NewsImageLoader", "images");
        images.put("/TEST/tall.png", phone.call("javax.microedition.lcdui.Image", "createImage", 160, 600));
        try {
            Object view = phone.type("NewsImageView").getConstructors()[0].newInstance(1, "/TEST/tall.png", "Chú thích", "T", false, false);
            phone.call(view, "init", 0);
            phone.call(view, "onUpdate");
            phone.call(view, "handlePointer", 120, 200);
            for (int y : new int[] {190, 180, 170}) {
                phone.call(view, "onPointerDrag", 120, y);
            }
            // Three 10 px upward steps give -30, so the picture moved with each step.
            assertEquals(-30, phone.get(view, "scrollY"));
        } finally {
            images.remove("/TEST/tall.png");
        }
    }

    @Test
    public void h_aDragLongAfterATapOnTheScrollArrowKeepsThePageMoving() throws Exception {
        phone.key('1'); // site 5, a grouped page
        assertTrue(Phone.await(15000, () -> "PageScrollView".equals(phone.viewName()) && phone.get(phone.view(), "screenId").equals(200)));
        Object page = phone.view();
        int bottom = 320 - (Integer) phone.get(CANVAS, "barHeight");
        phone.drag(120, 200, 120, bottom - 2); // the cursor goes where the finger is lifted
        phone.tap(236, bottom - 10); // the down arrow: the page scrolls
        // A nonzero start time shows the arrow tap began a timed scroll.
        assertTrue((Long) phone.get(page, "scrollTimingStart") > 0);
        // Waits 250 ms for each scroll step of a page plus a 500 ms margin. For example,
        // pageScroll 100 and scrollStep 20 give 250·100/20 + 500 = 1750 ms.
        Thread.sleep(250L * (Integer) phone.get(page, "pageScroll") / (Integer) phone.get(page, "scrollStep") + 500);
        phone.drag(120, 200, 120, 150);
        // Long after the arrow scroll, the drag still finds the page in timed scrolling.
        assertEquals(true, phone.get(page, "scrollTimed"));
        assertFalse(Phone.errors(), Phone.errors().contains("ArithmeticException"));
    }

    /** Waits until the reading view is on screen and idle (state 200). */
    private void shows(String view) throws Exception {
        // Waits up to 15 s; on failure the message names the view that was showing instead.
        assertTrue(view + " (on " + phone.viewName() + ")",
                Phone.await(15000, () -> view.equals(phone.viewName()) && phone.get(phone.view(), "screenId").equals(200)));
    }

    private int selected() throws Exception {
        return (Integer) phone.call(phone.view(), "getSelectedIndex");
    }

    /** Top of the channel page's catalog, in screen coordinates. */
    private int catalogY() throws Exception {
        Object v = phone.view();
        // Adds up the offsets down to the first catalog row: the menu, the margin, the header, the
        // list offset and any popup offset.
        return (Integer) phone.get("BaseCanvas", "menuHeight") + (Integer) phone.get("ChannelListCanvas", "leftMargin")
                + (Integer) phone.get(v, "headerHeight") + (Integer) phone.get("ChannelListCanvas", "listOffset") + (Integer) phone.get(v, "popupOffset");
    }

    @Test
    public void f_aDragScrollsTheChannelPageAndTheNewsListARowPerRowDragged() throws Exception {
        int[] gtv = tile(5); // two hot news titles
        phone.tap(gtv[0], gtv[1]);
        shows("ChannelListCanvas");
        Object hot = phone.get(phone.get(CANVAS, "contentCache"), "hotNews");
        int title = (Integer) phone.call(phone.call(phone.get(CANVAS, "instance"), "getSmallestFittingFont"), "getCellHeight") + 2;
        // One font cell plus 2 px per title: menuHeight + 2 + 2.5 titles is the middle of a third
        // title row. There are only two hot titles, so this tap falls below them.
        phone.tap(120, (Integer) phone.get("BaseCanvas", "menuHeight") + 2 + title * 5 / 2); // where a third title would be
        shows("ArticleView"); // the last title's
        // The opened article is the second hot title, the last one shown.
        assertEquals(phone.get(phone.call(hot, "get", 1), "newsId"), phone.get(phone.get(phone.view(), "item"), "newsId"));
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));

        int[] tnv = tile(1);
        phone.tap(tnv[0], tnv[1]);
        shows("ChannelListCanvas");
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> catalog = (Hashtable<Object, Object>) phone.get(phone.get(CANVAS, "contentCache"), "catalog");
        for (int i = 3; i < 20; i++) {
            // Keys 3 to 19 alternately copy entries 0 and 1, for example i=4 gives (5)%2=1 and
            // i=19 gives (20)%2=0, so the catalog has 20 entries and the last is a copy of entry
            // 0.
            catalog.put(i, catalog.get((i + 1) % 2)); // news channels enough to scroll, the last one Thời sự
        }
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));
        phone.tap(tnv[0], tnv[1]); // the page again, from the cache
        shows("ChannelListCanvas");
        int row = (Integer) phone.get(phone.view(), "rowHeight");
        // Three and a half rows down is the middle of the fourth row.
        int y = catalogY() + row * 7 / 2;
        phone.drag(120, y, 120, y - row * 5 / 2); // two and a half rows up
        // Two and a half rows dragged scrolled two whole rows; the half row is not counted.
        assertEquals(2, phone.get(phone.view(), "catalogTop"));
        // Stops on index 19, the last of the 20 entries, with at most 30 presses.
        for (int i = 0; i < 30 && selected() < 19; i++) {
            phone.key(Phone.DOWN); // to the end
        }
        int rows = (Integer) phone.get(phone.view(), "visibleRows");
        int bottom = (Integer) phone.get("BaseCanvas", "menuHeight") + (Integer) phone.get(phone.view(), "contentHeight") - 1;
        // Taps the middle of the last visible row, clamped to the last content pixel so the tap
        // never lands on the bottom bar.
        phone.tap(120, Math.min(catalogY() + (rows - 1) * row + row / 2, bottom)); // under the last channel
        assertTrue("a news list", Phone.await(15000, () -> phone.viewName().equals("RichListView") && phone.get(phone.view(), "screenId").equals(200)));
        assertEquals(21, phone.get(phone.get(CANVAS, "contentCache"), "selectedChannel")); // the last one's

        row = (Integer) phone.get(phone.view(), "itemHeight");
        y = (Integer) phone.get("BaseCanvas", "menuHeight") + row * 7 / 2;
        phone.drag(120, y, 120, y - row * 5 / 2);
        // The same two-and-a-half-row drag on the news list gives an offset of two items.
        assertEquals(2, phone.get(phone.view(), "scrollOffset"));
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));
        phone.set("ScreenManager", "pageSite", -1); // the page held a doctored catalog
    }

    @Test
    public void g_aDragScrollsTheUtilitiesARowPerRowDragged() throws Exception {
        // The earlier test may have left the phone elsewhere.
        if (!phone.onGrid()) {
            phone.key('0');
        }
        assertTrue(Phone.await(5000, phone::onGrid));
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.UP); // "Tiện ích"
        phone.key(Phone.FIRE);
        shows("HashtableListView");
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> catalog = (Hashtable<Object, Object>) phone.get(phone.get(CANVAS, "contentCache"), "catalog");
        // Keys 3 to 19 copy entry 0, giving 20 entries.
        for (int i = 3; i < 20; i++) {
            catalog.put(i, catalog.get(0));
        }
        phone.key(Phone.FIRE);
        shows("TableView");
        phone.key(Phone.RIGHT_SOFT); // the list again, with 20 entries
        shows("HashtableListView");
        int row = (Integer) phone.get(phone.view(), "itemHeight");
        int y = (Integer) phone.get("BaseCanvas", "menuHeight") + row * 7 / 2;
        phone.drag(120, y, 120, y - row * 5 / 2);
        // Two and a half rows dragged up scrolled two whole rows here as well.
        assertEquals(2, phone.get(phone.view(), "firstVisible"));
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));
    }
}
