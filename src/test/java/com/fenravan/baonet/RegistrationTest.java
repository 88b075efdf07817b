/*
 * Walks one user through SMS registration from the site grid and checks what each step leaves
 * behind: screens, server requests, the SMS log and the saved credential. A single phone and
 * NewsServer are started once for the class and shared by the test. The test drives screens 10,
 * 23, 11 and 12 with key presses and compares each message with the phone's own text table. It
 * then registers the user on the server and presses FIRE again to reach the registered message.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.NewsServer;

/** SMS registration from the grid: '9' → screen 10 → terms (23) → confirm (11) → one SMS → verify (12). */
public class RegistrationTest {
    private static File smsLog;
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        smsLog = File.createTempFile("sms", ".log");
        smsLog.deleteOnExit();
        // Must come before Phone.start below so that the log path is in place when the phone sends
        // its SMS.
        System.setProperty("baonet.sms.log", smsLog.getPath()); // read by the stand-in SMS device
        // The port the server ends up on is read back with getPort and handed to the phone.
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        // Polls onGrid for up to 20 s; the test itself assumes the grid is already showing.
        assertTrue("site grid", Phone.await(20000, phone::onGrid));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * True only when both hold: the navigation screen number is n and the current view's screenId
     * is 305. The int n is boxed, so equals compares Integer values.
     */
    private boolean screen(int n) throws Exception {
        return phone.get("NavigationScreen", "screen").equals(n) && phone.get(phone.view(), "screenId").equals(305);
    }

    @Test
    public void notRegisteredUntilTheServerKnowsTheUser() throws Exception {
        int userId = (Integer) phone.get("DeviceChecker", "userId");
        phone.key('9');
        assertTrue(screen(10));
        // Screens 10, 11 and the registered message are checked against text entries 1, 3 and 5 of
        // group 30.
        assertEquals(phone.text(30, 1), phone.get(phone.view(), "messageBody"));
        phone.key(Phone.FIRE);
        assertTrue("terms", Phone.await(10000, () -> phone.get("NavigationScreen", "screen").equals(23)));
        assertTrue(server.lastRequest("adsContentSelect").contains("<ai>204</ai>"));
        assertTrue(((String) phone.get(phone.get(phone.view(), "item"), "body")).startsWith("Dịch vụ BaoNet"));
        phone.key(Phone.FIRE);
        assertTrue(screen(11));
        // The %msisdn% placeholder is filled with 8055, the number that also heads the SMS log
        // line.
        assertEquals(phone.text(30, 3).replace("%msisdn%", "8055"), phone.get(phone.view(), "messageBody"));
        phone.key(Phone.FIRE);
        assertTrue("not registered", Phone.await(10000, () -> screen(12)));
        long time = (Long) phone.get("DeviceChecker", "credentialTime");
        // The log line is number, tab, then the body, a space and a newline; for user 123 and time
        // 456 it is "8055\tBN DK 123 456 \n".
        assertEquals("8055\tBN DK " + userId + " " + time + " \n", new String(Files.readAllBytes(smsLog.toPath()), StandardCharsets.UTF_8));
        assertTrue("SMS connection closed", Phone.await(2000, () -> org.microemu.cldc.sms.Connection.OPEN.get() == 0));
        assertTrue(server.lastRequest("userVerify").contains("<id>" + userId + "</id>"));
        assertTrue(server.lastRequest("userVerify").contains("<cd>" + time + "</cd>"));

        // The user becomes known only now, so the first verify stays on screen 12 and only this
        // second FIRE can reach 301.
        server.register(userId);
        phone.key(Phone.FIRE); // asks again
        assertTrue("registered", Phone.await(10000, () -> phone.onGrid() && phone.get(phone.view(), "screenId").equals(301)));
        assertEquals(phone.text(30, 5), phone.get(phone.view(), "messageBody"));
        assertEquals(true, phone.call(phone.get("com.fenravan.baonet.BaoNetCanvas", "settings"), "isUserLoggedIn"));
        byte[] credential = (byte[]) phone.call("com.fenravan.baonet.RecordStorage", "readRecord", "/bn.dat", 2);
        // Record 2 is time, "C"+id and "S"+id, each ending in '|': for user 123 and time 456 it
        // reads "456|C123|S123|".
        assertEquals(time + "|C" + userId + "|S" + userId + "|", new String(credential, StandardCharsets.US_ASCII));
        // A single line shows that asking again verified the user without sending a second SMS.
        assertEquals(1, Files.readAllLines(smsLog.toPath()).size()); // one SMS only
    }
}
