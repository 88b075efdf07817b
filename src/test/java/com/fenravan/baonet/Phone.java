package com.fenravan.baonet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.NewsServer;

/**
 * Runs the BaoNet MIDlet headless in MicroEmulator (a 240x320 phone) and reaches into it by
 * reflection: the MIDlet's classes live in MicroEmulator's own class loader.
 */
final class Phone {
    /**
     * Codes passed straight to keyPressed and keyReleased. Digits, '*' and '#' go as their char
     * codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Shared by every start in the JVM, so errors() is never reset between tests.
     */
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static { // a copy of System.err, where MicroEmulator prints what a paint or key handler throws
        final PrintStream out = System.err;
        // Each byte goes to the real System.err and into ERR. Autoflush makes it show at once.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                ERR.write(b);
            }
        }, true));
    }

    final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** The stand-in news server on the port (0: a free one), with the data of stubs/data. */
    static NewsServer server(int port) throws Exception {
        // The data directory comes from the property baonet.data; the default is relative to the
        // working directory.
        return NewsServer.start(port, new File(System.getProperty("baonet.data", "../stubs/data")));
    }

    /**
     * Starts the MIDlet with its sockets pointed at 127.0.0.1:port. Extra MicroEmulator arguments
     * (e.g. "--rms", "file") follow the defaults and override them. It waits for a new BaoNet
     * instance, so it also starts the MIDlet again after it quit.
     */
    static Phone start(int port, String... extra) throws Exception {
        // The MIDlet current before the start, so the loop below can tell when a new one has taken
        // its place.
        Object before = MIDletBridge.getCurrentMIDlet();
        File jad = File.createTempFile("baonet", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        // Both the news socket and the image host point at the same port of 127.0.0.1.
        w.write("MIDlet-1: BaoNet, , com.fenravan.baonet.BaoNet\nMIDlet-Name: BaoNet\nMIDlet-Vendor: Fenravan\n"
                + "MIDlet-Version: 4.0.0\nSOCKET-HOST: 127.0.0.1\nSOCKET-PORT: " + port
                + "\nIMAGE-HOST: 127.0.0.1\nIMAGE-PORT: " + port + "\n");
        w.close();
        // The record store is kept in memory, and the device screen is 240x320.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        // Extra arguments follow the defaults, so a later "--rms" wins.
        args.addAll(Arrays.asList(extra));
        args.addAll(Arrays.asList("--appclasspath", System.getProperty("baonet.classes"),
                "com.fenravan.baonet.BaoNet", "--propertiesjad", jad.getPath()));
        Headless.main(args.toArray(new String[0]));
        // Polls every 50 ms, 200 times (10 s), for a MIDlet other than before whose class ends in
        // ".BaoNet".
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith(".BaoNet")); i++) {
            Thread.sleep(50);
        }
        // Every later lookup goes through this class loader, since the app classes are not visible
        // from the test's own.
        return new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    Class<?> type(String name) throws Exception {
        // Names without a dot get the "unnamed." package. Loading runs the class's static
        // initializers.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    /** A static field of an app class, e.g. get("DeviceChecker", "userId"). */
    Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** A field of an app object. */
    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** Calls a static method (target a class name) or an instance method, found by name and arity. */
    Object call(Object target, String name, Object... args) throws Exception {
        // A String target always means a class name, so a String instance can never be the
        // receiver.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // The first method with a matching name and argument count wins, from the class upward.
        // Overloads with the same count are not told apart.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Through a method handle: after 15 reflective calls Method.invoke would generate
                    // an accessor class in the MIDlet's class loader, which cannot define it.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    // A static method takes no receiver, so only instance methods are bound to the
                    // target.
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(target);
                    }
                    try {
                        // invokeWithArguments boxes and unboxes as needed, e.g. an Integer for an
                        // int parameter.
                        return h.invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The first declaration found, from the class upward, wins, so a subclass field hides one
        // of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The view on screen (BaseScreen.currentScreen). */
    Object view() throws Exception {
        return get("com.fenravan.baonet.BaseScreen", "currentScreen");
    }

    /** The controller (BaoNetCanvas.currentScreen). */
    Object controller() throws Exception {
        return get("com.fenravan.baonet.BaoNetCanvas", "currentScreen");
    }

    String viewName() throws Exception {
        Object v = view();
        return v == null ? null : v.getClass().getSimpleName();
    }

    /** What was printed on System.err since the first start, e.g. stack traces of caught exceptions. */
    static String errors() {
        return ERR.toString();
    }

    /** Whether the site grid (NavigationScreen screen 1 over HomeScreen) is showing. */
    boolean onGrid() throws Exception {
        // NavigationScreen.screen is boxed, so it is compared by equals.
        return get("NavigationScreen", "screen").equals(1) && "HomeScreen".equals(viewName())
                && "NavigationScreen".equals(controller().getClass().getSimpleName());
    }

    /** Line k after id in /apptext.txt. */
    String text(int id, int k) throws Exception {
        return (String) call("com.fenravan.baonet.BaoNetCanvas", "getText", id, k);
    }

    /** Presses and releases a key as the phone's keypad would. */
    void key(int code) throws Exception {
        key(code, 120);
    }

    /** Presses a key, holds it for ms and releases it. */
    void key(int code, long ms) throws Exception {
        Object canvas = get("com.fenravan.baonet.BaoNetCanvas", "instance");
        // Key events run on the test thread, unlike drag, which goes through the event thread.
        call(canvas, "keyPressed", code);
        Thread.sleep(ms);
        call(canvas, "keyReleased", code);
        // 150 ms after the release lets the app react before the next key.
        Thread.sleep(150);
    }

    void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // A char widens to its code; e.g. '0' is sent as 48.
            key(digits.charAt(i));
        }
    }

    /** A tap at (x, y) on the touch screen. */
    void tap(int x, int y) throws Exception {
        drag(x, y, x, y);
    }

    /**
     * Presses at (x1, y1), moves to (x2, y2) in four steps and releases there. The events go through
     * MicroEmulator's event thread, as a touch screen's do, so they never overlap a paint.
     */
    void drag(int x1, int y1, int x2, int y2) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.pointerPressed(x1, y1);
        Thread.sleep(60);
        // No move steps for a tap. E.g. (0,0) to (40,80) drags through (10,20), (20,40), (30,60)
        // and (40,80).
        for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
            display.pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            Thread.sleep(60);
        }
        display.pointerReleased(x2, y2);
        Thread.sleep(200);
    }

    /** Waits up to ms for the condition; returns whether it came true. */
    static boolean await(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even with ms 0.
        do {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
