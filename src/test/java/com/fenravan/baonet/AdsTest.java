/*
 * Drives the running MIDlet through Phone to check ad rotation, the ad viewer, ad parsing and link
 * ads. All tests share one server and one phone started in startOnTheGrid, and run in name order,
 * so each test starts where the previous one left the app, normally on the grid. A Message
 * listener collects every text MicroEmulator reports, which d_ searches for the browser request.
 * awaitRotation syncs the tests to the 6-s tick so that index checks are not disturbed by a
 * rotation halfway through.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import stub.NewsServer;

/** The ads: event ads in the bottom panel and the ad viewer, link ads in the title bar. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    /**
     * Fully qualified because Phone.type puts "unnamed." before any name without a dot.
     */
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    /**
     * A copy-on-write list, so d_ can stream it while the listener is still adding texts.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        Message.addListener((level, title, text, e) -> messages.add(text)); // MicroEmulator's platformRequest
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        // The first run shows the settings on the first select, so FIRE then RIGHT_SOFT close them
        // and leave the tests on the grid.
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
        phone.key(Phone.FIRE); // the first select of a first run opens the settings
        phone.key(Phone.RIGHT_SOFT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Static fields are read from unnamed.DeviceChecker, since the name has no dot.
     */
    private int stackIndex() throws Exception {
        return (Integer) phone.get("DeviceChecker", "stackIndex");
    }

    private int linkIndex() throws Exception {
        return (Integer) phone.get("DeviceChecker", "linkAdIndex");
    }

    /** Waits for the next 6-s rotation; the keys that follow then have 6 s to themselves. */
    private void awaitRotation() throws Exception {
        // The value is boxed, so the wait compares with equals; 8 s leaves room beyond one 6-s
        // period.
        long tick = (Long) phone.get("com.fenravan.baonet.BaseScreen", "lastTick");
        assertTrue("rotation", Phone.await(8000, () -> !phone.get("com.fenravan.baonet.BaseScreen", "lastTick").equals(tick)));
    }

    private String title(Object ad) throws Exception {
        return (String) phone.get(ad, "title");
    }

    @Test
    public void a_panelAndTitleBarRotateEverySixSeconds() throws Exception {
        // Both tables hold two entries, which is why the next index is 1 - i.
        assertEquals(2, ((Hashtable<?, ?>) phone.get(phone.get(CANVAS, "settings"), "welcomeStack")).size());
        assertEquals(2, ((Hashtable<?, ?>) phone.get(phone.get(CANVAS, "settings"), "linkAds")).size());
        awaitRotation();
        int event = stackIndex(), link = linkIndex();
        long start = System.currentTimeMillis();
        awaitRotation();
        // The gap between two consecutive ticks must be over 5 s.
        assertTrue(System.currentTimeMillis() - start > 5000);
        // With two entries, 0 goes to 1 and 1 wraps to 0.
        assertEquals(1 - event, stackIndex()); // both advance, or wrap to 0
        assertEquals(1 - link, linkIndex());
    }

    @Test
    public void b_zeroTwiceOpensTheAdViewer() throws Exception {
        // Synced to a tick so that "00" and the checks finish before the next rotation moves the
        // index.
        awaitRotation();
        phone.keys("00");
        assertEquals(8, phone.get("NavigationScreen", "screen"));
        Object events = phone.get(phone.get(CANVAS, "settings"), "welcomeStack");
        assertEquals("Đêm nhạc mùa hè", title(phone.get(phone.view(), "item")));
        phone.key(Phone.RIGHT);
        assertEquals("Giải chạy Hồ Gươm", title(phone.get(phone.view(), "item")));
        phone.key(Phone.RIGHT);
        // RIGHT on the last entry wraps to 0, and LEFT on 0 wraps back to 1.
        assertEquals(0, stackIndex());
        phone.key(Phone.LEFT);
        assertEquals(1, stackIndex());
        // The viewer shows the very stack entry, not a copy with equal fields.
        assertEquals(phone.call(events, "get", 1), phone.get(phone.view(), "item"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(phone.onGrid());
    }

    /** Focuses the title bar and steps to the link ad with this link. */
    private void focusLinkAd(String link) throws Exception {
        awaitRotation();
        phone.key(Phone.UP);
        assertEquals(true, phone.get(phone.view(), "titleHighlight"));
        Object links = phone.get(phone.get(CANVAS, "settings"), "linkAds");
        // At most two RIGHT presses, which is enough to reach either of the two link ads; it stops
        // once the current ad's imageUrl matches.
        for (int i = 0; i < 2 && !link.equals(phone.get(phone.call(links, "get", linkIndex()), "imageUrl")); i++) {
            phone.key(Phone.RIGHT);
        }
    }

    @Test
    public void c_aLinkAdWithoutHttpOpensItsContent() throws Exception {
        focusLinkAd("KM1");
        phone.key(Phone.FIRE);
        assertTrue("reading", Phone.await(5000, () -> phone.controller().getClass().getSimpleName().equals("ScreenManager")));
        // Link "KM1" has no http prefix, so FIRE loads its content with newsType 111.
        assertEquals(111, phone.get(phone.get(CANVAS, "contentCache"), "newsType"));
        assertTrue("the ad's content", Phone.await(10000, () -> "ArticleView".equals(phone.viewName())));
        phone.key('0');
        assertTrue(Phone.await(5000, phone::onGrid));
    }

    @Test
    public void c1_adsThatStartWithTheirTagAreRead() throws Exception {
        Hashtable<Object, Object> events = new Hashtable<>(), links = new Hashtable<>();
        // The entry with ac 0 ends up in events and the one with ac 1 in links, each under key 0.
        phone.call("AdItem", "parseAds", events, links,
                "<a><ai>7</ai><ac>0</ac><at>Ưu đãi</at></a><a><ai>8</ai><ac>1</ac><at>Khuyến mãi</at></a>");
        assertEquals("Ưu đãi", phone.get(events.get(0), "title"));
        assertEquals(8, phone.get(links.get(0), "adId"));
    }

    @Test
    public void d_anHttpLinkAdOpensTheBrowserAndQuits() throws Exception {
        focusLinkAd("http://baonet.example/");
        phone.key(Phone.FIRE);
        // An http link ad ends the MIDlet: BaoNet.instance becomes null and gameState is 99.
        assertTrue("quit", Phone.await(5000, () -> phone.get("com.fenravan.baonet.BaoNet", "instance") == null));
        assertEquals(99, phone.get(CANVAS, "gameState"));
        // On failure the whole list of collected texts is printed.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(": http://baonet.example/")));
    }
}
