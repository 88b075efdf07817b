/*
 * Tests settings screen 45 in name order on one shared phone. a opens the settings on the first
 * run's FIRE, changes the theme and saves. b opens the settings from the menu with a small memory
 * size, checks the font and image-size clamps and the option list, then leaves without saving.
 * fontAndBars takes a snapshot before a change and assertReloaded compares it by object identity
 * afterwards. b relies on a having saved theme 2 to record 1.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** The settings (screen 45): values apply live, clamps, Save writes record 1, Back reads it again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The font and the bar image now in use, to see them reloaded. */
    private Object[] fontAndBars() throws Exception {
        // Holds the canvas font and image 3 of the canvas images; only their identity matters to
        // assertReloaded.
        return new Object[] {phone.call(phone.get(CANVAS, "instance"), "getFont"), ((Object[]) phone.get(CANVAS, "images"))[3]};
    }

    private void assertReloaded(Object[] before) throws Exception {
        Object[] now = fontAndBars();
        assertNotSame("fonts", before[0], now[0]);
        assertNotSame("bars", before[1], now[1]);
    }

    /**
     * The option currently chosen on the given row of the settings view.
     */
    private int option(int row) throws Exception {
        return (Integer) phone.call(phone.view(), "getOptionIndex", row);
    }

    /** Record 1: 17 big-endian ints. */
    private int[] record1() throws Exception {
        // Record 1 must hold at least 68 bytes; a shorter record makes readInt throw EOFException.
        byte[] r = (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
        int[] v = new int[17];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    @Test
    public void a_aThemeAppliesLiveAndSaveWritesRecord1() throws Exception {
        phone.key(Phone.FIRE); // a first run opens the settings
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        Object[] before = fontAndBars();
        Object cache = phone.get(CANVAS, "contentCache");
        phone.key(Phone.RIGHT); // the theme after the default 1
        assertEquals(2, phone.get(CANVAS, "colorTheme"));
        assertReloaded(before);
        // A theme change also replaces the canvas's contentCache object.
        assertNotSame(cache, phone.get(CANVAS, "contentCache"));
        phone.keys("88888"); // down to "Save"
        phone.key(Phone.FIRE);
        assertTrue(phone.onGrid());
        int[] r = record1();
        // In this layout index 6 holds the theme, 9 the thumbnail size and 13 the user id; the old
        // store used by SavedDataTest keeps the id at index 4.
        assertEquals(2, r[6]);
        assertEquals(phone.get("DeviceChecker", "userId"), r[13]);
        assertEquals(phone.get("NewsImageLoader", "thumbnailSize"), r[9]);
    }

    @Test
    public void b_clampsReloadAListClosesWithBackAndBackUndoes() throws Exception {
        // Kept to show that leaving without saving restores them from record 1.
        int memory = (Integer) phone.get(CANVAS, "memorySize");
        int quality = (Integer) phone.get("NewsImageLoader", "fontSize");
        phone.set(CANVAS, "memorySize", 1200000); // font tier 0, image sizes up to 176
        phone.key(Phone.LEFT_SOFT);
        // Presses DOWN at most six times until menu entry 4 is selected; if it never is, the
        // screen 45 assertion fails instead of the loop running on.
        for (int i = 0; i < 6 && !phone.get(phone.view(), "menuSelected").equals(4); i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE); // "Settings"
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.key(Phone.RIGHT); // theme 3, live
        assertEquals(3, phone.get(CANVAS, "colorTheme"));
        phone.key(Phone.DOWN);
        Object[] before = fontAndBars();
        phone.key(Phone.RIGHT); // a bigger font than the tier allows
        // The font stays at option 0 and fontSize stays 0, yet the fonts and bars are still
        // reloaded.
        assertEquals(0, option(1));
        assertEquals(0, phone.get("NewsImageLoader", "fontSize"));
        assertReloaded(before);
        phone.key(Phone.DOWN);
        // On row 2, option 1 is 176, the largest size this tier allows.
        assertEquals(1, option(2)); // 176
        phone.key(Phone.FIRE); // opens the list of image sizes
        phone.key(Phone.DOWN); // 240, over the tier
        assertEquals(true, phone.call(phone.view(), "isOptionListOpen"));
        // DOWN moves within the open list, but the chosen option stays 1 because 240 is over the
        // tier.
        assertEquals(1, option(2));
        phone.key(Phone.RIGHT_SOFT); // closes the list only
        assertEquals(false, phone.call(phone.view(), "isOptionListOpen"));
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        before = fontAndBars();
        phone.key(Phone.RIGHT_SOFT); // leaves without saving: record 1 is read again
        assertTrue(phone.onGrid());
        // Theme 2 is the value saved in a, not the live 3. memorySize also returns to its earlier
        // value, undoing the 1200000 set at the start of b.
        assertEquals(2, phone.get(CANVAS, "colorTheme"));
        assertEquals(quality, phone.get("NewsImageLoader", "fontSize"));
        assertEquals(memory, phone.get(CANVAS, "memorySize"));
        assertReloaded(before);
    }
}
