/*
 * Starts the MIDlet against a socket that accepts connections but never replies, so the startup
 * screen stays on its waiting state (screenId 201) until RIGHT_SOFT moves the keys to the calendar
 * (200). The tests share that phone and run in name order: they step the canvas's calendar engine
 * with keys and taps, read its year, month and selectedDay through selected(), and check the
 * special-day stack. c_ then closes the silent socket and starts a real news server on the same
 * port, so the startup request sent again on FIRE reaches the grid.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/**
 * The calendar of the startup screen (screen 4), browsed while the server keeps silent and the
 * user has cancelled the wait; then the startup request is sent again to the stand-in server.
 * The weather of the selected day is shown by the calendar of the utilities (ReadingTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarTest {
    private static final String CANVAS = "com.fenravan.baonet.BaoNetCanvas";
    /**
     * Bound to the loopback address that Phone.start writes as SOCKET-HOST.
     */
    private static ServerSocket silent;
    /**
     * The accepted sockets stay open so the app's request hangs; c_ closes them.
     */
    private static final List<Socket> held = new CopyOnWriteArrayList<>();
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startAgainstASilentServer() throws Exception {
        silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // The loop ends when silent.close() makes accept throw.
                    held.add(silent.accept()); // reads nothing, answers nothing
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so it cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        phone = Phone.start(silent.getLocalPort());
        assertTrue("waiting for the startup reply", Phone.await(20000,
                () -> "CalendarView".equals(phone.viewName()) && phone.get(phone.view(), "screenId").equals(201)));
        phone.key(Phone.RIGHT_SOFT); // stops waiting: the keys now go to the calendar
        assertEquals(200, phone.get(phone.view(), "screenId"));
    }

    @AfterClass
    public static void stop() throws IOException {
        silent.close();
        // server is null if c_ never got to start it.
        if (server != null) {
            server.stop();
        }
    }

    private LocalDate selected() throws Exception {
        // LocalDate.of throws if the engine's fields do not form a valid date.
        Object engine = phone.get(CANVAS, "calendar");
        return LocalDate.of((Integer) phone.get(engine, "year"), (Integer) phone.get(engine, "month"),
                (Integer) phone.get(engine, "selectedDay"));
    }

    private void step(int key, LocalDate expected) throws Exception {
        phone.key(key);
        assertEquals(expected, selected());
    }

    /** The lunar text of a day, from a calendar of its own. */
    private String lunar(LocalDate day) throws Exception {
        // A separate TimeFormatter, so the canvas's calendar is left unchanged; noon at UTC+7
        // keeps the instant inside that day in the +7 zone used at 234.
        Object other = phone.type("com.fenravan.baonet.TimeFormatter").newInstance();
        phone.call(other, "setDate", day.atTime(12, 0).toInstant(ZoneOffset.ofHours(7)).toEpochMilli());
        return (String) phone.get(other, "lunarText");
    }

    @Test
    public void a_keysStepDaysWeeksMonthsAndYears() throws Exception {
        LocalDate today = selected();
        assertEquals(LocalDate.now(ZoneOffset.ofHours(7)), today);
        step(Phone.LEFT, today.minusDays(1));
        step(Phone.RIGHT, today);
        step(Phone.DOWN, today.plusDays(7));
        step(Phone.UP, today);
        step('3', today.plusMonths(1));
        // This is not always today: from Jan 31, plusMonths(1) gives Feb 28 or 29, and
        // minusMonths(1) then gives Jan 28 or 29.
        step('1', today.plusMonths(1).minusMonths(1));
        step('9', today.plusYears(1));
        assertEquals(lunar(today.plusYears(1)), phone.get(phone.get(CANVAS, "calendar"), "lunarText"));
        step('7', today);
        step('*', today);
    }

    @Test
    public void ab_aTapOnADayOfTheWideGridSelectsThatDay() throws Exception {
        Object engine = phone.get(CANVAS, "calendar");
        // Shifts by 15 minus the current day, e.g. +12 from the 3rd.
        phone.call(engine, "moveCursor", 15 - selected().getDayOfMonth(), 0, 0);
        LocalDate fifteenth = selected();
        // A second CalendarView built with true and laid out by init and onUpdate; the canvas's
        // calendar engine still records the tap.
        Object grid = phone.type("CalendarView").getConstructor(boolean.class).newInstance(true); // as on tall screens
        phone.call(grid, "init", 0);
        phone.call(grid, "onUpdate");
        assertEquals(true, phone.get(grid, "wide"));
        // Day 1 sits at slot weekOffset, so the 20th is 19 slots later; with weekOffset 3, slot 22
        // is in week row 3, column 1.
        int slot = (Integer) phone.get(grid, "weekOffset") + 19; // the 20th
        int w = (Integer) phone.get(grid, "cellWidth"), h = (Integer) phone.get(grid, "cellHeight");
        // Aims at the centre of the cell; the extra row of height h lies above the first week row.
        phone.call(grid, "handlePointer", 2 + slot % 7 * w + w / 2,
                (Integer) phone.get("BaseCanvas", "menuHeight") + 2 + (slot / 7 + 1) * h + h / 2);
        assertEquals(fifteenth.withDayOfMonth(20), selected());
        phone.key('*');
    }

    @Test
    public void b_theSpecialDayEntryFollowsTheSelectedDay() throws Exception {
        LocalDate day = selected();
        // Month steps first, then weeks while the day is above 8, then single days: from Sept 20,
        // UP twice gives the 6th and LEFT four times gives the 2nd.
        for (; day.getMonthValue() < 9; day = day.plusMonths(1)) {
            phone.key('3');
        }
        for (; day.getMonthValue() > 9; day = day.minusMonths(1)) {
            phone.key('1');
        }
        for (; day.getDayOfMonth() > 8; day = day.minusDays(7)) {
            phone.key(Phone.UP);
        }
        for (; day.getDayOfMonth() > 2; day = day.minusDays(1)) {
            phone.key(Phone.LEFT);
        }
        for (; day.getDayOfMonth() < 2; day = day.plusDays(1)) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(LocalDate.of(day.getYear(), 9, 2), selected()); // National Day, a special day
        Hashtable<?, ?> stack = (Hashtable<?, ?>) phone.get(phone.get(CANVAS, "settings"), "welcomeStack");
        // The server has never answered, so the stack holds only the special-day entry, with adId
        // 0.
        assertEquals(1, stack.size());
        Object entry = stack.get(0);
        assertEquals(0, phone.get(entry, "adId"));
        assertEquals("Quốc khánh", phone.get(entry, "title"));
        assertEquals(0, phone.get("DeviceChecker", "stackIndex"));
        phone.key(Phone.RIGHT);
        // Stepping off the 2nd removes the entry.
        assertEquals(0, stack.size());
        phone.key('*');
    }

    @Test
    public void c_theStartupRequestIsSentAgainOnSelect() throws Exception {
        int port = silent.getLocalPort();
        // Freeing the port and dropping the held connections lets the new server bind to the same
        // port that the MIDlet's settings name.
        silent.close();
        for (Socket s : held) {
            s.close();
        }
        server = Phone.server(port);
        phone.key(Phone.FIRE); // sends the startup request again
        assertTrue("site grid", Phone.await(30000, phone::onGrid));
    }

    @Test
    public void d_weatherThatStartsWithItsTagIsRead() throws Exception {
        // Entries are keyed by their wf text, and the "oC" in wt comes back as "°C" in
        // temperature.
        Hashtable<?, ?> weather = (Hashtable<?, ?>) phone.call("WeatherInfo", "parse",
                "<w><wf>Hà Nội</wf><wi>3</wi><wt>25-31oC</wt></w><w><wf>Huế</wf><wi>5</wi><wt>27-33oC</wt></w>");
        assertEquals(2, weather.size());
        assertEquals("25-31°C", phone.get(weather.get("Hà Nội"), "temperature"));
    }
}
