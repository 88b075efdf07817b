package com.fenravan.baonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** The command menu on the site grid (left soft key): open, site list, arrange, My Box, settings, utilities. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridTest {
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
        phone.key(Phone.FIRE); // the first select of a first run opens the settings
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(phone.onGrid());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Record n of the record store "/bn.dat", as raw bytes.
     */
    private byte[] record(int n) throws Exception {
        return (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", n);
    }

    /** Opens the command menu and selects entry n (1..6), stepping down (the menu wraps). */
    private void menu(int n) throws Exception {
        phone.key(Phone.LEFT_SOFT);
        // 306 is the screenId the command menu shows while it is open.
        assertEquals(306, phone.get(phone.view(), "screenId"));
        // menuSelected counts from 0. Six entries wrap, so at most six DOWN presses reach any
        // entry.
        for (int i = 0; i < 6 && !phone.get(phone.view(), "menuSelected").equals(n - 1); i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(n - 1, phone.get(phone.view(), "menuSelected"));
        phone.key(Phone.FIRE);
    }

    private void openedInReading(int newsType) throws Exception {
        assertTrue("reading", Phone.await(5000, () -> phone.controller().getClass().getSimpleName().equals("ScreenManager")));
        assertEquals(newsType, phone.get(phone.get(CANVAS, "contentCache"), "newsType"));
        phone.key('0');
        assertTrue("back on the grid", Phone.await(5000, phone::onGrid));
    }

    @Test
    public void a_openSiteListUtilitiesAndSettings() throws Exception {
        phone.key(Phone.DOWN); // TT24, the first of the second row
        menu(1);
        assertEquals(3, phone.get("ContentCache", "selectedSite"));
        openedInReading(12);
        menu(2);
        openedInReading(113);
        menu(6);
        openedInReading(112);
        menu(5);
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(phone.onGrid());
    }

    @Test
    public void b_arrangeSwapsSitesAndSavesRecord3() throws Exception {
        phone.key(Phone.DOWN); // TT24
        menu(3);
        assertEquals(true, phone.call(phone.view(), "isDragging"));
        phone.key(Phone.RIGHT); // TT24 and KTS change places
        phone.key('*'); // leaving arrange mode saves the order
        assertEquals(false, phone.call(phone.view(), "isDragging"));
        // Record 3 holds the grid order after the swap. The whole array is compared, so any change
        // in order fails.
        assertArrayEquals(new byte[] {6, 0, 2, 5, 17, 12, 23}, record(3));
        assertEquals("KTS", phone.get(phone.call("ContentCache", "getSite", 3), "code"));
    }

    @Test
    public void c_myBoxAddRemoveAndEmpty() throws Exception {
        // The 5-site feed has fewer than 11 new sites, so the rebuilt record 6 stays empty.
        assertEquals(0, record(6)[0]);
        phone.key(Phone.LEFT); // KTS
        menu(4);
        assertEquals(phone.text(4, 7).replace("%site%", "Kinh Tế Số"), phone.get(phone.view(), "messageBody"));
        // The added site fills the first byte of record 6.
        assertEquals(17, record(6)[0]);
        phone.key(Phone.LEFT); // closes the message
        phone.key(Phone.UP);
        phone.key(Phone.FIRE); // the My Box tile
        assertEquals(true, phone.get("HomeScreen", "customOrder"));
        assertEquals(1, ((Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex")).size());
        menu(4); // "- My Box" removes KTS
        assertEquals(0, ((Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex")).size());
        // Removing the only site clears all 20 bytes of record 6.
        assertArrayEquals(new byte[20], record(6));
        // Every one of these keys on an empty My Box must leave the grid showing.
        for (int key : new int[] {Phone.RIGHT, Phone.DOWN, Phone.FIRE}) { // an empty My Box
            phone.key(key);
            assertTrue(phone.onGrid());
        }
        // errors() holds everything printed since the JVM started, so an exception printed by an
        // earlier test fails this check too.
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
        // With no site to open, entry 1 leaves the controller unchanged.
        menu(1); // nothing to open: the menu stays
        assertEquals("NavigationScreen", phone.controller().getClass().getSimpleName());
        phone.key(Phone.RIGHT_SOFT); // closes the menu
        assertTrue(phone.onGrid());
        phone.key(Phone.RIGHT_SOFT); // leaves My Box
        assertEquals(false, phone.get("HomeScreen", "customOrder"));
        // Leaving My Box brings back the six sites of the normal grid.
        assertEquals(6, ((Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex")).size());
    }

    @Test
    public void d_aFullMyBoxTakesNoMoreSites() throws Exception {
        phone.key(Phone.DOWN); // KTS
        // Every one of the 20 My Box slots is non-zero, so there is no room for one more.
        byte[] full = new byte[20];
        Arrays.fill(full, (byte) 40);
        // The bytes are set only in memory; record 6 must not be overwritten with them.
        phone.set("ContentCache", "siteOrderBytes", full);
        menu(4);
        assertEquals(phone.text(4, 8), phone.get(phone.view(), "messageBody"));
        assertFalse(Arrays.equals(full, record(6)));
    }

    @Test
    public void e_aHeldKeyRepeatsOnlyAfterASecond() throws Exception {
        // Test d left its message open; the first LEFT closes it.
        phone.key(Phone.LEFT); // closes the message
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT); // the first column
        int before = (Integer) phone.call(phone.view(), "getSelectedIndex");
        // A 400-ms hold is under the one-second repeat delay, so the selection moves exactly one
        // step.
        phone.key(Phone.RIGHT, 400);
        assertEquals(before + 1, phone.call(phone.view(), "getSelectedIndex"));
    }
}
