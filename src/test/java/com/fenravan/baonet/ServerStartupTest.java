/*
 * Runs the phone against a NewsServer and against raw sockets. The tests run in name order on one
 * shared phone. a and b check the site grid, the site codes and ids, the logo download and a
 * site's channel page. c and d bypass the NewsServer: serve starts a loopback ServerSocket whose
 * daemon thread accepts connections and hands each one to a Handler on its own thread. With it the
 * tests feed SocketClient and HttpFetcher replies that are cut short or late. Closing the
 * ServerSocket at the end of each try block makes accept throw, which ends the accept thread.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** Start-up against the stand-in news server and its data folder: the site grid, logos, a site's page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartupTest {
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Requires all three to hold: screen 1, a HomeScreen view and a NavigationScreen controller.
     */
    private boolean onGrid() throws Exception {
        return phone.get("NavigationScreen", "screen").equals(1) && "HomeScreen".equals(phone.viewName())
                && phone.controller().getClass().getSimpleName().equals("NavigationScreen");
    }

    @Test
    public void a_startupReachesTheGridWithTheSitesOfTheDataAndTheirLogos() throws Exception {
        assertTrue("site grid", Phone.await(20000, this::onGrid));
        assertTrue(server.lastRequest("startupInfo").contains("<ver>4.0.0</ver>"));
        // A freshly issued user id is expected to be at least 100.
        assertTrue("new user id", (Integer) phone.get("DeviceChecker", "userId") >= 100);
        Hashtable<?, ?> sites = (Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex");
        assertEquals(6, sites.size());
        // Index i in these arrays is the grid position: index 1 is TNV with id 2.
        String[] codes = {"MBN", "TNV", "TTH", "TT24", "KTS", "GTV"};
        int[] ids = {0, 2, 5, 12, 17, 23};
        for (int i = 0; i < codes.length; i++) {
            Object site = phone.call("ContentCache", "getSite", i);
            assertEquals(codes[i], phone.get(site, "code"));
            assertEquals(ids[i], phone.get(site, "id"));
        }
        assertEquals("Tin Nhanh Việt", phone.get(phone.call("ContentCache", "getSite", 1), "name"));
        // The logo arrives over its own connection, so the test polls until getImage stops
        // returning null.
        assertTrue("logo over the image socket",
                Phone.await(20000, () -> phone.call("NewsImageLoader", "getImage", "/LOGOS/TNV.png") != null));
    }

    @Test
    public void b_aSiteOpensItsChannelPageAndBackReturnsToTheGrid() throws Exception {
        assertTrue("site grid", Phone.await(20000, this::onGrid));
        phone.key(Phone.FIRE); // the first select of a first run opens the settings
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        // Leaves the first-run settings and returns to the grid.
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(onGrid());
        // Moves the selection from index 0 to 1, TNV with id 2, which is why the cf request
        // carries <pi>2</pi>.
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.call(phone.view(), "getSelectedIndex"));
        phone.key(Phone.FIRE);
        assertTrue("channel page", Phone.await(20000, () -> "ChannelListCanvas".equals(phone.viewName())));
        assertTrue(server.lastRequest("cf").contains("<vt>1</vt><pi>2</pi>"));
        // The channel data is read from the canvas's contentCache: three catalog titles in order
        // and three hot items.
        Object network = phone.get("com.fenravan.baonet.BaoNetCanvas", "contentCache");
        Hashtable<?, ?> catalog = (Hashtable<?, ?>) phone.get(network, "catalog");
        String[] channels = {"Thời sự", "Thế giới", "Ảnh"};
        assertEquals(channels.length, catalog.size());
        for (int i = 0; i < channels.length; i++) {
            assertEquals(channels[i], phone.call("CatalogEntry", "getTitleAt", catalog, i));
        }
        assertEquals(3, ((Hashtable<?, ?>) phone.get(network, "hotNews")).size());
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("back on the grid", Phone.await(5000, this::onGrid));
    }

    /** A server on a free port whose every connection is handled by handler on its own thread. */
    private static ServerSocket serve(Handler handler) throws IOException {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        ServerSocket raw = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // Loops until close() on the ServerSocket makes accept throw an IOException, which
                // lands in the outer catch.
                while (true) {
                    Socket s = raw.accept();
                    new Thread(() -> {
                        // The try-with-resources closes the connection once the handler returns,
                        // so the client sees end of stream right after the last bytes written.
                        try (Socket c = s) {
                            handler.handle(c.getInputStream(), c.getOutputStream());
                        } catch (Exception e) {
                            // the client went away
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon, the accept thread cannot keep the JVM alive if a socket is left open.
        t.setDaemon(true);
        t.start();
        return raw;
    }

    interface Handler {
        void handle(InputStream in, OutputStream out) throws Exception;
    }

    /**
     * OutputStream.write keeps only the low 8 bits of each int. The flush pushes a partial reply
     * out before the handler sleeps or returns.
     */
    private static void write(OutputStream out, int... bytes) throws IOException {
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }

    /**
     * Waits up to 10 s for a state code of at least 2, then reads it again, so it returns the
     * current code even if the wait ran out. In these tests 2 follows a whole reply and 3 a cut or
     * timed-out one.
     */
    private int state(Object client) throws Exception {
        Phone.await(10000, () -> (Integer) phone.call(client, "getStateCode") >= 2);
        return (Integer) phone.call(client, "getStateCode");
    }

    @Test
    public void c_aReplyCutShortFailsAndTheNextRequestTakesANewConnection() throws Exception {
        try (ServerSocket raw = serve((in, out) -> {
            DataInputStream data = new DataInputStream(in);
            // Each frame is 0x82, then a big-endian unsigned 16-bit length, then the payload. One
            // connection serves requests until the cut case returns.
            while (true) {
                data.readUnsignedByte(); // 0x82
                byte[] request = new byte[data.readUnsignedShort()];
                data.readFully(request);
                String r = new String(request, StandardCharsets.US_ASCII);
                // The bytes 0 and 32 promise a 32-byte body; only "<r>" follows before the socket
                // closes.
                if (r.equals("cut")) { // 32 bytes promised, 3 sent
                    write(out, 0x82, 0, 32, '<', 'r', '>');
                    return;
                } else if (r.equals("slow")) { // 11 bytes, the last 8 after the client gave up
                    write(out, 0x82, 0, 11, '<', 'r');
                    Thread.sleep(800);
                    write(out, 'x');
                    Thread.sleep(200);
                    write(out, 0x82, 0, 5, 'S', 'T', 'A', 'L', 'E');
                } else {
                    // Any other request, such as "again", gets a whole 5-byte FRESH frame.
                    write(out, 0x82, 0, 5, 'F', 'R', 'E', 'S', 'H');
                }
            }
        })) {
            // The arguments are host, port, a time in milliseconds (5000 here, 500 for slow) and
            // the request bytes; the client is itself a Thread.
            java.lang.reflect.Constructor<?> c = phone.type("SocketClient").getConstructor(String.class, int.class, int.class, byte[].class);
            Thread cut = (Thread) c.newInstance("127.0.0.1", raw.getLocalPort(), 5000, "cut".getBytes());
            cut.start();
            assertEquals(3, state(cut));
            phone.call(cut, "disconnect");
            Thread slow = (Thread) c.newInstance("127.0.0.1", raw.getLocalPort(), 500, "slow".getBytes());
            slow.start();
            assertEquals(3, state(slow)); // timed out in the body
            // The STALE frame goes out about 1000 ms after the slow request. Waiting here lets it
            // reach the old connection, so a FRESH reply shows that the resend did not read it.
            Thread.sleep(500);
            phone.call(slow, "send", (Object) "again".getBytes());
            assertEquals(2, state(slow));
            assertEquals("FRESH", new String((byte[]) phone.call(slow, "getResponse"), StandardCharsets.US_ASCII));
            phone.call(slow, "disconnect");
        }
    }

    @Test
    public void d_anHttpDownloadEndsItsThreadAndFailsWhenCutShort() throws Exception {
        try (ServerSocket raw = serve((in, out) -> {
            // Reads the request head one char at a time up to the blank line and ignores any body.
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                head += (char) in.read();
            }
            // For /cut, Content-Length says 100 but only the 5 bytes of "hello" are sent before
            // the socket closes.
            String length = head.startsWith("POST /cut ") ? "100" : "5"; // /cut promises 100 bytes
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\nhello").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        })) {
            // HttpFetcher takes a URL and a time in milliseconds and runs as a Thread.
            java.lang.reflect.Constructor<?> c = phone.type("HttpFetcher").getConstructor(String.class, int.class);
            String url = "http://127.0.0.1:" + raw.getLocalPort();
            Thread ok = (Thread) c.newInstance(url + "/ok", 5000);
            ok.start();
            // join gives up after 5 s, so isAlive being false shows that the download thread ended
            // by itself.
            ok.join(5000);
            assertFalse("the download thread ends", ok.isAlive());
            assertEquals(2, phone.get(ok, "state"));
            assertEquals("hello", new String((byte[]) phone.get(ok, "data"), StandardCharsets.US_ASCII));
            Thread cut = (Thread) c.newInstance(url + "/cut", 5000);
            cut.start();
            cut.join(5000);
            // A body shorter than its Content-Length ends in state 4, where the full reply gave 2.
            assertEquals(4, phone.get(cut, "state"));
        }
    }
}
