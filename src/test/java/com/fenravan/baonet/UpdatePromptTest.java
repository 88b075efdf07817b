/*
 * Starts the app against a server that offers version 4.1.0 and an update link. The test checks
 * that the startup request sent 4.0.0 and that the prompt shows text (3,1) with %version% filled
 * in. It then checks that FIRE quits the app after passing the link to the platform, which the
 * test sees through MicroEmulator's message listener.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import stub.NewsServer;

/** The update prompt (screen 5) when the startup reply names a newer version. */
public class UpdatePromptTest {
    /**
     * A copy-on-write list, so the test can stream it while the listener adds entries.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startWithANewerVersionOnTheServer() throws Exception {
        // Registered before the phone starts so no message is missed.
        Message.addListener((level, title, text, e) -> messages.add(text)); // MicroEmulator's platformRequest
        server = Phone.server(0);
        // Against the app's 4.0.0, NewsServer.newer finds 4 = 4 and then 1 > 0, so the startup
        // reply carries v and vl.
        server.setConfig("version", "4.1.0");
        server.setConfig("updateUrl", "http://baonet.example/baonet.jad");
        phone = Phone.start(server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void selectOpensTheUpdateLinkAndQuits() throws Exception {
        assertTrue("update prompt", Phone.await(20000, () -> phone.get("NavigationScreen", "screen").equals(5)));
        assertTrue(server.lastRequest("startupInfo").contains("<ver>4.0.0</ver>"));
        assertEquals(phone.text(3, 1).replace("%version%", "4.1.0"), phone.get(phone.view(), "messageBody"));
        phone.key(Phone.FIRE);
        assertTrue("quit", Phone.await(5000, () -> phone.get("com.fenravan.baonet.BaoNet", "instance") == null));
        // The link has to appear at the end of a message, after a colon.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(": http://baonet.example/baonet.jad")));
    }
}
