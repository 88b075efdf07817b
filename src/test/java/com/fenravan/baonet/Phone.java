package com.fenravan.baonet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the BaoNet MIDlet headless in MicroEmulator (a 240x320 phone) and reaches into it by
 * reflection: the MIDlet's classes live in MicroEmulator's own class loader.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the MIDlet with its sockets pointed at 127.0.0.1:port. */
    static Phone start(int port) throws Exception {
        File jad = File.createTempFile("baonet", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-1: BaoNet, , com.fenravan.baonet.BaoNet\nMIDlet-Name: BaoNet\nMIDlet-Vendor: Fenravan\n"
                + "MIDlet-Version: 4.0.0\nSOCKET-HOST: 127.0.0.1\nSOCKET-PORT: " + port
                + "\nIMAGE-HOST: 127.0.0.1\nIMAGE-PORT: " + port + "\n");
        w.close();
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", System.getProperty("baonet.classes"),
                "com.fenravan.baonet.BaoNet", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    Class<?> type(String name) throws Exception {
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
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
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

    /** Presses and releases a key as the phone's keypad would. */
    void key(int code) throws Exception {
        Object canvas = get("com.fenravan.baonet.BaoNetCanvas", "instance");
        call(canvas, "keyPressed", code);
        Thread.sleep(120);
        call(canvas, "keyReleased", code);
        Thread.sleep(150);
    }

    void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Waits up to ms for the condition; returns whether it came true. */
    static boolean await(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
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
