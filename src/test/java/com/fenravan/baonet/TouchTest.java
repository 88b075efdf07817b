package com.fenravan.baonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** Touch input as BaoNetCanvas maps it: bottom-bar soft keys, taps on the grid and on lists, drags. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    private static NewsServer server;
    private static Phone phone;
    private static int bar; // y of the bottom bar

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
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
        return new int[] {slot[0] + (Integer) phone.get(grid, "columnWidth") / 2,
            slot[1] + (Integer) phone.get("BaseCanvas", "menuHeight") + (Integer) phone.get(grid, "cellSize") / 2};
    }

    @Test
    public void a_theFirstTapSwitchesToTouchAndListsTakeTapsAndDrags() throws Exception {
        phone.tap(20, bar); // left soft key; a first run opens the settings
        assertEquals(1, phone.get(CANVAS, "inputMode"));
        byte[] r1 = (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r1));
        in.skipBytes(20);
        assertEquals(1, in.readInt()); // inputMode is saved at once
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.drag(120, 280, 120, 240); // dragging up acts as the down key
        assertEquals(1, phone.call(phone.view(), "getContentHeight"));
        int[] row = ((int[][]) phone.get(phone.view(), "rowBounds"))[3];
        phone.tap(200, (row[0] + row[1]) / 2 + (Integer) phone.get("BaseCanvas", "menuHeight"));
        assertEquals(3, phone.call(phone.view(), "getContentHeight"));
        assertEquals(true, phone.call(phone.view(), "isOptionListOpen")); // a tap selects
        phone.tap(220, bar); // right soft key: closes the list
        assertEquals(false, phone.call(phone.view(), "isOptionListOpen"));
        phone.tap(220, bar); // and leaves
        assertTrue(phone.onGrid());

        phone.tap(20, bar); // the command menu
        assertEquals(306, phone.get(phone.view(), "screenId"));
        int rowHeight = (Integer) phone.call(phone.call(phone.get(CANVAS, "instance"), "getFont"), "getCellHeight") + 5;
        int menuBottom = 320 - (Integer) phone.get(CANVAS, "barHeight");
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
        assertEquals(4, phone.get("ContentCache", "cacheVersion"));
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
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }

    @Test
    public void d_arrangeByDragging() throws Exception {
        int[] from = tile(4), to = tile(5);
        phone.tap(150, bar); // '*': arrange mode
        assertEquals(true, phone.call(phone.view(), "isDragging"));
        phone.drag(from[0], from[1], to[0], to[1]); // KTS onto GTV
        assertEquals("KTS", phone.get(phone.call("ContentCache", "getSite", 5), "code"));
        phone.tap(150, bar); // '*' again leaves and saves the order
        assertEquals(false, phone.call(phone.view(), "isDragging"));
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
}
