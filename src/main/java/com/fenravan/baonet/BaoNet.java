package com.fenravan.baonet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceChecker;
import unnamed.NewsImageLoader;

/**
 * BaoNet MIDlet
 * Entry point for the BaoNet midlet.
 *
 */
public class BaoNet extends MIDlet {
    /**
     * The singleton instance of the BaoNet app
     */
    public static BaoNet instance = null;

    public static boolean isCanvas = true;

    /**
     * Constructor
     */
    public BaoNet() {
    }

    /**
     * Start the midlet
     */
    public void startApp() {
        // Save the current instance for calling from static functions
        instance = this;

        // Get the platform
        try {
            DeviceChecker.platform = System.getProperty("microedition.platform");
            // Later code can test the platform string without a null check, because a missing
            // property becomes an empty string.
            if (DeviceChecker.platform == null) {
                DeviceChecker.platform = "";
            }
        } catch (Exception e) {
            // continue
        }

        // Get app parameters
        DeviceChecker.latestVersion = getProperty("MIDlet-Version", "4.0.0");
        // Integer.parseInt throws NumberFormatException on a non-numeric JAD value, and nothing
        // here catches it, so startApp fails before the canvas is shown.
        DeviceChecker.plusFlag = Integer.parseInt(getProperty("BAONET-PLUS", "0"));
        DeviceChecker.vendorName = getProperty("USER-DEVICE", "");
        DeviceChecker.refId = getProperty("USER-REFID", "84999999011");

        // Get socket parameters
        NewsImageLoader.channelId = Integer.parseInt(getProperty("BAONET-CHANNEL", "0"));
        // All socket and image settings fall back to built-in defaults when the JAD leaves them
        // out or empty.
        NewsImageLoader.serverHost = getProperty("SOCKET-HOST", "203.0.113.10");
        NewsImageLoader.serverPort = Integer.parseInt(getProperty("SOCKET-PORT", "13579"));
        NewsImageLoader.imageHost = getProperty("IMAGE-HOST", "203.0.113.10");
        NewsImageLoader.imagePort = Integer.parseInt(getProperty("IMAGE-PORT", "13579"));

        // Start the app
        BaoNetCanvas.instance.start();

        // Display the canvas
        Display.getDisplay(this).setCurrent(BaoNetCanvas.instance);
    }

    /**
     * Clearing the held keys stops a key pressed before the pause from still counting as down
     * after resume.
     */
    public void pauseApp() {
        // Reset the held keys
        BaoNetCanvas.resetKeys();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Change displayable to another
     * 
     * @param d
     *            ignored if null
     */
    public static void setDisplayable(Displayable d) {
        if (d != null) {
            // This needs instance, which is set only in startApp and cleared by quitApp.
            Display.getDisplay(instance).setCurrent(d);
        }
    }

    /**
     * Quit the BaoNet app
     */
    public static void quitApp() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } catch (Exception e) {
            // continue anyway
        }
        // After this, setDisplayable and quitApp throw NullPointerException until startApp runs
        // again.
        instance = null;
    }

    /**
     * Get the JAD property.
     * 
     * @param key The key to retrieve
     * @param defaultValue The default value to use if the property is not found
     * @return The value for the key
     */
    public String getProperty(String key, String defaultValue) {
        String value = getAppProperty(key);

        // An empty attribute counts as missing, so a blank JAD entry still gets the default.
        if (value == null || value.length() == 0) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Open a mobile browser.
     * @param url The URL to open.
     * @return true if the browser may be opened, false if not.
     */
    public boolean openMobileBrowser(String url) {
        // Launch the url
        try {
            platformRequest(url);
            return true;
        } catch (Exception e) {
            // do nothing
        }
        // This is reached only when platformRequest threw.
        return false;
    }

    /**
     * Make a call to a phone number
     */
    public void makeCall(String phoneNumber) {
        // Launch the phone number to call
        try {
            // The number is passed on unchanged after the "tel:" prefix.
            platformRequest("tel:" + phoneNumber);
        } catch (Exception e) {
            // do nothing
        }
    }
}
