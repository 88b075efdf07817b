/*
 * Starts the phone on a port where nothing listens and checks the retry dialog, then uses the
 * running phone to test the rules that start-up relies on. Those tests call its classes directly:
 * lunar dates, the record 1 round trip, the tag reader, soft keys, site-list parsing, brief-list
 * paging and glyph drawing. No order is fixed, so each test sets up what it checks.
 * record1RoundTrip and siteListPutsMyBoxFirstAndEndsAtASiteWithoutCode change static fields of the
 * shared phone.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up with no server, and the rules it rests on: lunar dates, record 1, the tag reader, the font
 * sheets, the parsers.
 */
public class StartupTest {
    private static Phone phone;

    @BeforeClass
    public static void startWithoutServer() throws Exception {
        // Binds to port 0 to get a free port, then closes the socket, so the phone's start-up
        // requests find no server on it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        phone = Phone.start(port);
        assertTrue("startup calendar", Phone.await(20000, () -> "CalendarView".equals(phone.viewName())));
    }

    @Test
    public void startupRequestIsRetriedFourTimesThenTheUserIsAsked() throws Exception {
        // Screen 4 is showing while the start-up request is pending; the message begins with the
        // startupInfo header and <ch>0</ch>.
        assertEquals(4, phone.get("NavigationScreen", "screen"));
        byte[] sent = (byte[]) phone.get("NewsImageLoader", "pendingMessage");
        assertTrue(new String(sent, "UTF-8").startsWith("<startupInfo src=\"j2me\" dest=\"baonet\"><ch>0</ch>"));
        // Waits up to 30 s for dialog 203, which comes after four attempts.
        assertTrue("retry dialog", Phone.await(30000, () -> phone.get(phone.view(), "screenId").equals(203)));
        assertEquals(4, phone.get(phone.controller(), "retryCount"));
    }

    /**
     * Builds a TimeFormatter and sets it to noon in GMT+7 on the given date; Calendar months start
     * at 0, hence m - 1.
     */
    private String[] lunar(int y, int m, int d) throws Exception {
        Object calendar = phone.type("com.fenravan.baonet.TimeFormatter").newInstance();
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        phone.call(calendar, "setDate", c.getTimeInMillis());
        return new String[] {String.valueOf(phone.get(calendar, "dayText")), (String) phone.get(calendar, "lunarText")};
    }

    @Test
    public void lunarNewYearsAndTheLeapMonthOf2025() throws Exception {
        // The day after "1/" is read as a lunar day and month. 10 Feb 2024, 29 Jan 2025 and 17 Feb
        // 2026 each give 1/1, and 16 Feb 2026 gives 29/12, the day before.
        assertTrue(lunar(2024, 2, 10)[1].startsWith("1/1}"));
        assertTrue(lunar(2025, 1, 29)[1].startsWith("1/1}"));
        assertTrue(lunar(2026, 2, 17)[1].startsWith("1/1}"));
        assertTrue(lunar(2026, 2, 16)[1].startsWith("29/12}"));
        // In 2025, 25 Jun is 1/6, 25 Jul is 1/6 nhuận (the leap month) and 23 Aug is 1/7.
        assertTrue(lunar(2025, 6, 25)[1].startsWith("1/6}"));
        assertTrue(lunar(2025, 7, 25)[1].startsWith("1/6 nhuận}"));
        assertTrue(lunar(2025, 8, 23)[1].startsWith("1/7}"));
    }

    @Test
    public void record1RoundTrip() throws Exception {
        // Saves four fields, zeroes them, reads them back with readData(..., false) and expects
        // the saved values.
        phone.set("DeviceChecker", "userId", 4242);
        phone.set("DeviceChecker", "provinceId", 24);
        phone.set("com.fenravan.baonet.BaoNetCanvas", "colorTheme", 3);
        phone.set("NewsImageLoader", "thumbnailSize", 320);
        assertEquals(true, phone.call("com.fenravan.baonet.RecordStorage", "saveData", "/bn.dat"));
        phone.set("DeviceChecker", "userId", 0);
        phone.set("DeviceChecker", "provinceId", 0);
        phone.set("com.fenravan.baonet.BaoNetCanvas", "colorTheme", 0);
        phone.set("NewsImageLoader", "thumbnailSize", 128);
        phone.call("com.fenravan.baonet.RecordStorage", "readData", "/bn.dat", false);
        assertEquals(4242, phone.get("DeviceChecker", "userId"));
        assertEquals(24, phone.get("DeviceChecker", "provinceId"));
        assertEquals(3, phone.get("com.fenravan.baonet.BaoNetCanvas", "colorTheme"));
        assertEquals(320, phone.get("NewsImageLoader", "thumbnailSize"));
        // Only the theme is put back; the other three fields keep the restored values.
        phone.set("com.fenravan.baonet.BaoNetCanvas", "colorTheme", 0);
    }

    @Test
    public void tagReaderTakesTheFirstNonEmptyValue() throws Exception {
        String font = "com.fenravan.baonet.BitmapFont";
        String reply = "<r><a>x</a><n><ni>7</ni><nt></nt></n><n><ni>8</ni><nt>T</nt></n></r>";
        // The first <ni> gives "7"; the substring starting at "<a>" checks a tag at the very start
        // of the string.
        assertEquals("7", phone.call(font, "getTagValue", reply, "ni"));
        assertEquals("x", phone.call(font, "getTagValue", reply.substring(3), "a")); // a tag at the start
        assertNull(phone.call(font, "getTagValue", reply, "r"));
        // Here the first <nt> is empty, so getTagValue gives null instead of moving on to the
        // second one.
        assertNull(phone.call(font, "getTagValue", reply, "nt"));
        // indexOf("<n>", 20) skips the first <n> at offset 11 and lands on the second, whose <nt>
        // is "T" and <ni> is 8.
        assertEquals("T", phone.call(font, "getTagValueFrom", reply, "nt", reply.indexOf("<n>", 20)));
        assertEquals(8, phone.call(font, "getTagIntFrom", reply, "ni", reply.indexOf("<n>", 20)));
        // getTagInt gives -1 both for a value that is not a number ("x") and for a tag that is
        // absent.
        assertEquals(-1, phone.call(font, "getTagInt", reply, "a"));
        assertEquals(-1, phone.call(font, "getTagInt", reply, "zz"));
    }

    @Test
    public void softKeysOfAnIntentPhoneDiffer() throws Exception { // platform "intent": device type 19
        Object canvas = phone.get("com.fenravan.baonet.BaoNetCanvas", "instance");
        // For device type 19 the left and right soft-key codes must differ.
        assertNotEquals(phone.call(canvas, "findLeftSoftKey", 19), phone.call(canvas, "findRightSoftKey", 19));
    }

    @Test
    public void siteListPutsMyBoxFirstAndEndsAtASiteWithoutCode() throws Exception {
        // The fourth <p> has no <pk>, which the test name marks as the end of the list.
        phone.call("ContentCache", "parseSiteList", "<startupInfo><pl>"
                + "<p><pi>2</pi><pn>Tin moi</pn><ps>Moi</ps><pw>a.example</pw><pk>TM</pk><ti>0</ti></p>"
                + "<p><pi>3</pi><pn>The thao</pn><ps>TT</ps><pw>b.example</pw><pk>TT</pk><ti>1</ti></p>"
                + "<p><pi>6</pi><pn>Late</pn><ps>L</ps><pw>d.example</pw><pk>LT</pk><ti>1</ti></p>"
                + "<p><pi>4</pi><pn>No code</pn><ps>N</ps><pw>c.example</pw><ti>1</ti></p></pl></startupInfo>");
        Hashtable<?, ?> sites = (Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex");
        // Four entries: MBN at index 0, then the three entries that come before the one without a
        // code.
        assertEquals(4, sites.size());
        assertEquals("MBN", phone.call("ContentCache", "getSiteCode", 0));
        assertEquals(2, phone.call("ContentCache", "getSiteId", 1));
        assertEquals(1, phone.get(phone.call("ContentCache", "getSite", 1), "typeId"));
        // getSiteCode is called with 6, the <pi> of Late; getSiteId is called with index 4, one
        // past the last of the four.
        assertEquals("LT", phone.call("ContentCache", "getSiteCode", 6));
        assertEquals(-1, phone.call("ContentCache", "getSiteId", 4));
    }

    @Test
    public void briefListPagesAppendAfterTheLoadedItems() throws Exception {
        // A new ContentCache, so loadedCount starts from this test alone.
        Object cache = phone.type("ContentCache").newInstance();
        String page = "<r><nl><n><ni>1</ni><nt>A</nt><nd>0</nd><nb>a</nb><pi>2</pi><ci>1</ci></n>"
                + "<n><ni>2</ni><nt>B</nt><nd>0</nd><nb>b</nb><pi>2</pi><ci>1</ci></n></nl></r>";
        phone.call(cache, "parseItemBriefList", page);
        assertEquals(2, phone.get(cache, "loadedCount"));
        // Replacing ">1<" also changes both <ci> values; the second page therefore has ids 3 and 4
        // with titles A and B.
        phone.call(cache, "parseItemBriefList", page.replace(">1<", ">3<").replace(">2</ni>", ">4</ni>"));
        Hashtable<?, ?> items = (Hashtable<?, ?>) phone.get(cache, "items");
        assertEquals(4, items.size());
        // The second page lands at keys 2 and 3, after the two items already loaded: key 2 holds
        // id 3 and key 3 holds title B.
        assertEquals(3, phone.get(items.get(2), "newsId"));
        assertEquals("B", phone.get(items.get(3), "title"));
    }

    /** Draws str with a font built as BaoNetCanvas builds it; whether the first column drawn has ink. */
    private boolean firstColumnInked(String sheet, int cellWidth, int cellHeight, String widths, String str)
            throws Exception {
        // A private constructor taking the sheet, cell width and height, an int, a width table and
        // an int; the width table is the canvas static named by widths.
        java.lang.reflect.Constructor<?> c = phone.type("com.fenravan.baonet.BitmapFont").getDeclaredConstructor(
                String.class, int.class, int.class, int.class, byte[].class, int.class);
        c.setAccessible(true);
        Object font = c.newInstance(sheet, cellWidth, cellHeight, 0, phone.get("com.fenravan.baonet.BaoNetCanvas", widths), 0);
        // A new mutable MIDP image starts white, so any pixel that is not white, ignoring alpha,
        // is ink.
        Object image = phone.call("javax.microedition.lcdui.Image", "createImage", 40, 40);
        phone.call(font, "drawString", phone.call(image, "getGraphics"), 10, 0, str, -1, 0);
        int[] column = new int[40];
        // Reads the column at x = 10, where drawing starts, into the 40-int array: offset 0, scan
        // length 1, from (10, 0), width 1, height 40.
        phone.call(image, "getRGB", column, 0, 1, 10, 0, 1, 40);
        for (int rgb : column) {
            if ((rgb & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void glyphsWiderThanTheirCellStartInTheCellBefore() throws Exception {
        // "m" in the 10×16 sheet and "M" in the 11×18 sheet must both leave ink in column 10.
        assertTrue(firstColumnInked("/fbs.png", 10, 16, "smallBoldFontWidths", "m"));
        assertTrue(firstColumnInked("/f100.png", 11, 18, "font100Widths", "M"));
    }
}
