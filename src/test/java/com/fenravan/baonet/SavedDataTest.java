/*
 * Checks what the exit screen shows and what the file RMS keeps across a restart. The tests run in
 * name order and build on each other through the static phone, server, userId and home. a0 reads
 * the site order saved at the first start. a changes the theme, the site order and My Box, then
 * registers. b quits through the exit screen. c starts a new phone on the same files and reads
 * those values back. d swaps in an old-format store and restarts. Renaming a test changes that
 * order and breaks the later ones.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/**
 * The exit screen, and what RMS keeps over a restart: the MIDlet runs with MicroEmulator's file
 * RMS under a temporary user.home, quits through the exit screen and is started again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedDataTest {
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    private static NewsServer server;
    private static Phone phone;
    private static int userId;
    private static Path home;

    @BeforeClass
    public static void startWithFileRms() throws Exception {
        home = Files.createTempDirectory("baonet-home");
        // Must be set before Phone.start, or the file RMS would not sit under the temporary
        // directory that the cleanup deletes.
        System.setProperty("user.home", home.toString()); // MicroEmulator keeps its config and RMS there
        server = Phone.server(0);
        // The "--rms file" option keeps records on disk, so they outlive the quit in b and can be
        // read again in c and d.
        phone = Phone.start(server.getPort(), "--rms", "file");
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
        userId = (Integer) phone.get("DeviceChecker", "userId");
    }

    @AfterClass
    public static void stopServerAndClean() throws IOException {
        server.stop();
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order puts every child before its directory; File.delete does not remove a
            // directory that still has entries.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Replaces the static phone, so the previous MIDlet must already have quit, as b and c make
     * sure it has.
     */
    private void startAgain() throws Exception {
        phone = Phone.start(server.getPort(), "--rms", "file");
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
    }

    /**
     * The first right soft key opens exit screen 22 and the second quits. A null BaoNet.instance
     * is taken as the sign that the MIDlet has ended.
     */
    private void exitThroughTheExitScreen() throws Exception {
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(22, phone.get("NavigationScreen", "screen"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("quit", Phone.await(5000, () -> phone.get("com.fenravan.baonet.BaoNet", "instance") == null));
    }

    /**
     * Assumes server.register was already called for the current userId; otherwise the wait for
     * screen 301 times out.
     */
    private void register() throws Exception {
        phone.key('9');
        phone.key(Phone.FIRE);
        assertTrue("terms", Phone.await(10000, () -> phone.get("NavigationScreen", "screen").equals(23)));
        phone.keys("55");
        assertTrue("registered", Phone.await(10000, () -> phone.onGrid() && phone.get(phone.view(), "screenId").equals(301)));
        phone.key(Phone.LEFT); // closes the message
    }

    private static byte[] record(int n) throws Exception {
        return (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", n);
    }

    @Test
    public void a0_theFirstStartSavesTheWholeSiteOrder() throws Exception {
        // After the leading 6 come site ids 0, 2, 5, 12, 17 and 23 in grid order.
        assertArrayEquals(new byte[] {6, 0, 2, 5, 12, 17, 23}, record(3)); // My Box and the five sites
    }

    @Test
    public void a_theFirstRunSavesSettingsOrderMyBoxAndLogin() throws Exception {
        phone.key(Phone.FIRE); // the first run's settings
        phone.key(Phone.RIGHT); // theme 2
        phone.keys("88888");
        phone.key(Phone.FIRE); // Save
        phone.key(Phone.DOWN); // TT24
        // From MBN, TNV, TTH, TT24, KTS, GTV this gives KTS at index 3 and TT24 at 4, which c
        // checks after the restart.
        phone.keys("*6*"); // arranged after KTS
        phone.key(Phone.LEFT_SOFT);
        phone.keys("888");
        phone.key(Phone.FIRE); // TT24 into My Box
        phone.key(Phone.LEFT); // closes the message
        // Must come before register(), which waits for the registered screen.
        server.register(userId);
        register();
        assertTrue(phone.onGrid());
    }

    @Test
    public void b_theExitScreenShowsTheTrafficAndQuits() throws Exception {
        // Exits by hand instead of through exitThroughTheExitScreen, because the view and text of
        // screen 22 are checked between the two presses.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(22, phone.get("NavigationScreen", "screen"));
        assertEquals("ArticleView", phone.viewName());
        // Text 1 of group 5 with %u% filled from getReceivedKb and %v% from getBytesPerMs, both
        // read at the moment of the check.
        String text = phone.text(5, 1).replace("%u%", String.valueOf(phone.call("NewsImageLoader", "getReceivedKb")))
                .replace("%v%", String.valueOf(phone.call("NewsImageLoader", "getBytesPerMs")));
        assertEquals(text, phone.get(phone.get(phone.view(), "item"), "commentsText"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("quit", Phone.await(5000, () -> phone.get("com.fenravan.baonet.BaoNet", "instance") == null));
        // After the quit the canvas is left with gameState 99 and running false.
        assertEquals(99, phone.get(CANVAS, "gameState"));
        assertEquals(false, phone.get(CANVAS, "running"));
    }

    @Test
    public void c_aRestartReadsThemBack() throws Exception {
        // Everything below comes from the files that the first phone wrote in a and b.
        startAgain();
        assertEquals(false, phone.get("com.fenravan.baonet.RecordStorage", "created"));
        assertEquals(userId, phone.get("DeviceChecker", "userId"));
        assertTrue(server.lastRequest("startupInfo").contains("<id>" + userId + "</id>"));
        assertEquals(2, phone.get(CANVAS, "colorTheme"));
        assertEquals(true, phone.call(phone.get(CANVAS, "settings"), "isUserLoggedIn")); // reads record 2
        assertEquals("C" + userId, phone.get("DeviceChecker", "credentialToken"));
        assertEquals("KTS", phone.get(phone.call("ContentCache", "getSite", 3), "code"));
        assertEquals("TT24", phone.get(phone.call("ContentCache", "getSite", 4), "code"));
        phone.key(Phone.FIRE); // the My Box tile
        // The My Box tile shows the custom order saved in a, with TT24 first.
        assertEquals(true, phone.get("HomeScreen", "customOrder"));
        assertEquals("TT24", phone.get(phone.call("ContentCache", "getSite", 0), "code"));
        // Leaves My Box for the grid first, since exitThroughTheExitScreen expects screen 22 after
        // a single right soft key.
        phone.key(Phone.RIGHT_SOFT);
        exitThroughTheExitScreen();
    }

    /** Record 1 of the old store: 17 ints with the user id, district, province and status at 5 to 8. */
    private static byte[] oldRecord1() throws Exception {
        // The doc comment counts from 1: index 4 is the fifth int (user id 4242) and index 6 the
        // seventh (province 24), 68 bytes in all.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int i = 0; i < 17; i++) {
            out.writeInt(i == 4 ? 4242 : i == 6 ? 24 : 0);
        }
        return b.toByteArray();
    }

    @Test
    public void d_anOldStoreIsMigrated() throws Exception {
        // With the current store gone, the restart can only find data in the old store
        // "/0bn20.dat".
        RecordStore.deleteRecordStore("/bn.dat");
        RecordStore old = RecordStore.openRecordStore("/0bn20.dat", true);
        // r2 is the old credential, with fields separated by '|'.
        byte[] r1 = oldRecord1(), r2 = "1700000000123|OLD|K1|Nam".getBytes(StandardCharsets.US_ASCII);
        old.addRecord(r1, 0, r1.length);
        old.addRecord(r2, 0, r2.length);
        old.closeRecordStore();
        // Registers the migrated id so the server accepts the start-up that follows.
        server.register(4242);
        startAgain();
        assertEquals(4242, phone.get("DeviceChecker", "userId"));
        assertEquals(24, phone.get("DeviceChecker", "provinceId"));
        // The token and id in the request come from the old records; the request itself is the
        // failure message.
        assertTrue(server.lastRequest("startupInfo"),
                server.lastRequest("startupInfo").contains("<c>OLD</c><id>4242</id>"));
        assertTrue(server.lastRequest("startupInfo").contains("<cd>1700000000123</cd>"));
        byte[] credential = (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 2);
        // The old credential is carried into record 2 byte for byte.
        assertEquals("1700000000123|OLD|K1|Nam", new String(credential, StandardCharsets.US_ASCII));
    }
}
