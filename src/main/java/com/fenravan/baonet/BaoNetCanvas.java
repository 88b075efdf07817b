/*
 * Runs the app's full-screen canvas. A worker thread started by start() reads stored data, probes
 * the handset and memory, and loads fonts, text and images while painting a splash progress bar.
 * It then repaints at a fixed rate until running turns false, and finally draws an exit message
 * and quits. Key and pointer callbacks on the event thread record input as bit masks in shared
 * static fields; each frame the loop folds them into pendingKeys and pressedKeys, and paint hands
 * them to the current screen. paint also swaps screens when the current one asks, and restarts a
 * loader request that has run long with little progress. Most state is static, so screens read
 * sizes, fonts, colours and key masks directly.
 */
package com.fenravan.baonet;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.ChannelListCanvas;
import unnamed.ContentCache;
import unnamed.DeviceChecker;
import unnamed.HomeScreen;
import unnamed.NavigationScreen;
import unnamed.ScreenManager;

public final class BaoNetCanvas extends Canvas implements Runnable
{

    /**
     * Set by the static initializer and again at the start of run(), so it names the canvas whose
     * thread is running. Static code such as mapKeyCode reaches getGameAction through it.
     */
    public static BaoNetCanvas instance;

    /**
     * Screen that receives paint, keys, ticks and data each frame. When it is null, the next paint
     * builds one for gameState. BaseScreen.currentScreen is a separate static field that paint and
     * the pointer callbacks read alongside it.
     */
    public static BaseScreen currentScreen;

    public static TimeFormatter calendar;

    /**
     * Created in run() once startup ends. paint uses it to stop and resend slow requests, and
     * switchScreen clears its images before entering state 6 on low memory.
     */
    public static unnamed.NewsImageLoader session;

    public static DeviceChecker settings;

    public static ContentCache contentCache;

    /**
     * Read from getWidth and getHeight at the start of run(), possibly raised for one device type
     * there, and replaced by sizeChanged.
     */
    public static int screenWidth = 240;

    public static int screenHeight = 320;

    /**
     * Height of the top and bottom bars as set by layoutBars. classifyPointer uses it to find taps
     * on the soft-key bar, the title bar and the right-edge strip.
     */
    public static int barHeight = 20;

    public static int emptyLineHeight;

    /**
     * The default stays on screens 176 wide or less. layoutBars and, for wide screens with the
     * largest font size, loadFonts replace it.
     */
    public static int cellWidth = 50;

    /**
     * Set by run() when startup is done. The frame loop ends when it turns false.
     */
    public static boolean running;

    /**
     * Set after three minutes without a key reaching the screen. Every key and pointer callback
     * clears it.
     */
    private static boolean paused = false;

    /**
     * The loop starts a frame once more than 1000 / frameRate ms have passed, so 25 gives 40 ms.
     * At exactly 40, handleFrameAction resends held keys every frame.
     */
    public static int frameRate = 25;

    /**
     * Set by loadFonts when measured memory is under 1,024,000. Afterwards layoutBars skips
     * building the bar strip, getFontForColor returns the plain font and ensureBoldFont does
     * nothing.
     */
    public static boolean lowMemory = false;

    /**
     * Set by screen width at the end of startup: 70,000 below 176, 100,000 below 240, otherwise
     * 300,000.
     */
    public static int heapLimit = 100000;

    /**
     * readData reads this file first. The file at fallbackDataPath is read only when no user id
     * was found, and its credential is then copied here.
     */
    public static String dataPath = "/bn.dat";

    private static String fallbackDataPath = "/0bn20.dat";

    /**
     * 1 on screens at least 360 wide, otherwise 0; set during device probing.
     */
    public static int fullView = 0;

    /**
     * Indexed by deviceType - 11 to fill an empty stored vendor name after probing.
     */
    private static String vendorNames[] = {
        "Nokia", "SonyEricssion", "Samsung", "Motorola", "Lg", "Siemens", "Nec", "Sun", 
        "Intent", "BlackBerry", "AvioQmobile"
    };

    /**
     * -1 means not probed. run() probes only while this is not positive, and then saves the data
     * file. mapKeyCode, the soft-key finders and the transition rules branch on it.
     */
    public static int deviceType = -1;

    /**
     * Raw key codes that mapKeyCode turns into -201 (left) and -202 (right). Probing may replace
     * these defaults.
     */
    public static int rightSoftKey = -7;

    public static int leftSoftKey = -6;

    /**
     * Heap estimate from detectMemory, 500,000 until probing runs. It chooses the font set, images
     * per article, whether /dfts.png loads, and both size tiers.
     */
    public static int memorySize = 0x7a120;

    /**
     * isTouchInput treats 1 and 2 as touch. The first pointer press sets 1 and saves the data
     * file.
     */
    public static int inputMode = 0;

    public static int maxItems = 250;

    /**
     * Key mask the current frame sees, copied from heldKeys in the run loop.
     */
    public static int pendingKeys;

    /**
     * Working mask while a callback runs: each callback builds a one-key mask here and merges the
     * saved state back. Each frame resets it to heldKeys.
     */
    private static int keyState;

    /**
     * Keys newly down this frame: pendingKeys without the bits of the previous frame.
     */
    public static int pressedKeys;

    private static int prevKeys;

    /**
     * Last action code pressed or tapped. keyPressed drops a repeat of it that comes before its
     * release, and pointerReleased releases whatever it holds.
     */
    private static int lastKey = 0;

    /**
     * Lets keyPressed tell a fresh press of the same key from a repeated press event.
     */
    private static int lastReleasedKey = 0;

    /**
     * Direction locked in for the current drag. A drag that turns to another direction sets no bit
     * until the pointer is released.
     */
    private static int dragKey = 0;

    /**
     * Keys counted as down. A press sets its bit; a release clears it at once only if a frame has
     * already seen the bit.
     */
    private static int heldKeys = 0;

    /**
     * Bits released before any frame saw them. The next frame still reports them once, then clears
     * them.
     */
    private static int releasedKeys = 0;

    /**
     * Held bits a frame has already copied. A release clears a bit from heldKeys immediately only
     * when it is marked here.
     */
    private static int stickyKeys = 0;

    /**
     * keyState saved before a callback swaps in a one-key mask; merged back at the end of the
     * callback.
     */
    private static int previousKeyState = 0;

    /**
     * Press point and origin of classifyPointer's drag distance; -1 after a key press or pointer
     * release.
     */
    private static int pointerX;

    private static int pointerY;

    /**
     * Point of the last accepted drag step, -1 until one happens. Near it, small moves are ignored
     * while the total drag is short.
     */
    private static int dragX;

    private static int dragY;

    /**
     * Set when reading the data file yields a welcome message.
     */
    public static boolean dataLoaded = false;

    /**
     * 1 on the splash (set by the constructor), 3 or 6 while screens run, 99 while the exit text
     * is drawn.
     */
    private static int gameState;

    /**
     * Per-glyph width tables for the bitmap fonts. Each one is passed with its image and cell size
     * in loadFontSet and ensureBoldFont, and an image must always be paired with the same table.
     */
    private static byte smallFontWidths[] = {
        3, 7, 4, 7, 3, 11, 8, 2, 4, 4, 5, 7, 3, 4, 3, 11, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7,
        7, 7, 7, 3, 12, 7, 8, 9, 9, 8, 7, 9, 9, 3, 6, 9, 7, 8, 9, 9, 8, 9, 9, 8, 7, 9, 7, 3, 7, 7, 7, 3, 3, 3, 5, 7,
        9, 7, 7, 6, 7, 7, 3, 7, 7, 3, 3, 6, 3, 11, 7, 7, 7, 7, 4, 7, 3, 7, 5, 4, 5, 5, 5, 4, 3, 4, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 3, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 7, 7, 7,
        7, 7, 8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 3, 10, 3, 10, 3, 10, 3, 10, 3, 10, 5, 10, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9
    };

    private static byte smallBoldFontWidths[] = {
        4, 8, 6, 9, 5, 14, 11, 4, 6, 6, 8, 11, 4, 6, 4, 13, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 7,
        11, 11, 11, 5, 10, 10, 8, 8, 9, 7, 6, 8, 9, 5, 6, 11, 7, 8, 8, 9, 8, 9, 9, 8, 7, 8, 9, 8, 9, 9, 7, 6, 8, 6,
        11, 8, 11, 8, 8, 7, 8, 8, 5, 8, 8, 3, 4, 7, 3, 11, 8, 8, 8, 8, 6, 7, 6, 8, 8, 7, 7, 8, 7, 7, 7, 7, 11, 8, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 3, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 10, 10, 10, 10, 10, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 9,
        9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 8, 8, 8, 8, 8, 5, 9, 5, 9, 5, 9, 5, 9, 5, 9, 0, 9, 9, 9,
        9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10
    };

    private static byte font100Widths[] = {
        3, 7, 2, 8, 3, 13, 11, 2, 5, 5, 7, 9, 3, 5, 3, 15, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7,
        9, 9, 9, 3, 14, 11, 9, 10, 11, 8, 8, 11, 11, 5, 6, 14, 8, 12, 12, 11, 8, 11, 10, 8, 9, 11, 11, 4, 11, 11, 9,
        5, 4, 4, 8, 8, 11, 7, 8, 6, 8, 7, 6, 7, 7, 3, 3, 8, 3, 11, 7, 8, 8, 8, 5, 6, 4, 7, 7, 3, 7, 7, 6, 6, 2, 6,
        9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 3, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 7, 7, 7, 7, 7, 9, 9, 9, 9, 9, 9, 7, 7, 7, 7, 7, 11, 11, 11, 11, 11, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 5, 13, 5, 13, 5,
        13, 5, 13, 5, 13, 5, 13, 11, 11, 11, 11, 11, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 11, 11, 11, 11, 11, 11,
        11, 11, 11, 11, 11, 11, 11
    };

    private static byte narrowBoldFontWidths[] = {
        4, 8, 7, 11, 5, 14, 11, 4, 5, 5, 8, 9, 4, 5, 4, 14, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 4, 7,
        9, 9, 9, 4, 15, 9, 9, 7, 10, 8, 7, 9, 10, 5, 5, 12, 7, 9, 10, 10, 9, 10, 9, 8, 8, 10, 9, 6, 9, 8, 7, 5, 6,
        5, 9, 6, 13, 8, 9, 7, 9, 8, 5, 9, 9, 4, 4, 8, 4, 14, 9, 9, 9, 9, 6, 7, 6, 9, 8, 5, 8, 8, 7, 5, 6, 5, 9, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4, 4, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10,
        10, 10, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 11, 5, 11, 5,
        11, 5, 11, 5, 11, 0, 11, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 10
    };

    private static byte font120Widths[] = {
        5, 8, 3, 9, 4, 15, 13, 3, 6, 5, 8, 10, 4, 5, 4, 18, 8, 7, 8, 7, 8, 8, 8, 8, 8, 8, 3, 8,
        11, 11, 11, 4, 16, 13, 11, 12, 13, 10, 10, 14, 13, 5, 7, 16, 10, 13, 13, 13, 11, 13, 13, 10, 11, 13, 13, 5,
        13, 13, 11, 6, 5, 5, 8, 10, 13, 8, 9, 8, 10, 8, 8, 9, 9, 4, 3, 9, 4, 14, 9, 9, 9, 10, 6, 7, 5, 9, 9, 3, 9,
        9, 8, 8, 2, 7, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 5, 6, 4, 9, 9, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 13, 13, 13, 13, 13, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 5, 15, 5, 15, 5, 15, 6, 15, 5, 15, 7, 15, 13, 13, 13, 13, 13, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 10, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13
    };

    private static byte largeBoldFontWidths[] = {
        5, 9, 8, 12, 5, 16, 12, 4, 6, 6, 9, 10, 4, 6, 4, 17, 10, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 5, 8, 10, 10, 10, 5, 17, 11, 11, 9, 11, 9, 9, 11, 11, 6, 6, 14, 8, 10, 12, 12, 10, 12, 10, 9, 10,
        11, 10, 7, 10, 9, 9, 6, 7, 6, 10, 7, 15, 10, 11, 8, 11, 10, 6, 10, 11, 5, 5, 9, 5, 16, 11, 11, 11, 11, 7, 8,
        7, 11, 9, 6, 9, 9, 9, 6, 7, 6, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 5, 5,
        5, 5, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12,
        12, 12, 12, 9, 9, 9, 9, 9, 11, 11, 11, 11, 11, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 11, 11, 11, 11, 11, 6, 12, 6, 12, 6, 12, 6, 12, 6, 12, 0, 12, 9, 9,
        9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        12
    };

    private static byte font144Widths[] = {
        6, 10, 4, 11, 5, 18, 16, 3, 7, 7, 10, 13, 5, 7, 4, 21, 10, 9, 10, 9, 10, 9, 10, 10, 10,
        10, 4, 9, 13, 13, 13, 4, 20, 16, 13, 14, 15, 12, 12, 16, 15, 7, 9, 19, 12, 16, 16, 16, 12, 16, 15, 12, 13,
        15, 16, 6, 16, 16, 12, 7, 6, 6, 10, 12, 17, 10, 11, 9, 12, 9, 10, 11, 12, 6, 4, 12, 6, 18, 12, 11, 11, 12,
        8, 8, 6, 12, 12, 5, 11, 11, 9, 9, 3, 8, 12, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 6, 6, 7,
        6, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 11, 11, 11, 11, 11, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15, 15, 15, 15, 7, 18, 7, 18, 7, 18, 8, 18, 7, 18,
        8, 18, 16, 16, 16, 16, 16, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 12, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16
    };

    private static byte veryLargeBoldFontWidths[] = {
        6, 12, 11, 17, 7, 22, 17, 6, 8, 8, 12, 14, 6, 8, 6, 23, 14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 7, 11, 14, 14, 14, 7, 22, 15, 14, 12, 15, 12, 12, 15, 16, 8, 8, 19, 11, 15, 16, 16, 14, 16, 14, 12,
        13, 15, 15, 11, 16, 15, 12, 8, 11, 8, 14, 9, 23, 13, 14, 11, 14, 13, 9, 14, 15, 7, 7, 14, 7, 22, 15, 14, 14,
        14, 9, 11, 9, 15, 14, 8, 15, 14, 12, 9, 9, 9, 14, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 7, 7, 7, 7, 7, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 16, 16, 16, 16, 16, 16, 15, 15, 15, 15,
        15, 18, 18, 18, 18, 18, 18, 14, 14, 14, 14, 14, 15, 15, 15, 15, 15, 12, 12, 12, 12, 12, 12, 12, 13, 13, 12,
        12, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 17, 15, 15, 15, 15, 15, 8, 18, 8, 18, 8,
        18, 8, 18, 8, 18, 10, 18, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 14, 15, 15,
        15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16
    };

    private static byte font172Widths[] = {
        6, 12, 4, 13, 6, 22, 19, 3, 8, 8, 11, 15, 6, 8, 5, 25, 13, 11, 13, 12, 13, 12, 13, 13,
        12, 13, 5, 11, 15, 15, 15, 6, 23, 19, 16, 17, 18, 16, 14, 19, 19, 7, 10, 24, 15, 19, 19, 18, 14, 18, 18, 13,
        15, 19, 19, 8, 19, 19, 15, 8, 7, 7, 11, 14, 19, 12, 13, 11, 14, 11, 11, 12, 14, 7, 5, 13, 7, 20, 14, 13, 13,
        14, 9, 9, 7, 14, 12, 5, 13, 13, 12, 11, 3, 10, 14, 12, 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11,
        11, 11, 7, 7, 7, 8, 7, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
        14, 15, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 19, 19, 19, 19, 19, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 19, 19, 19, 19, 7, 22, 7, 22, 7,
        22, 8, 22, 7, 22, 9, 22, 19, 19, 19, 19, 19, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 14, 19, 19, 19,
        19, 19, 19, 19, 19, 19, 19, 19, 19, 19
    };

    private static byte hugeBoldFontWidths[] = {
        6, 13, 12, 18, 8, 24, 18, 6, 9, 9, 13, 15, 6, 9, 6, 27, 15, 15, 15, 15, 15, 15, 15, 15,
        15, 15, 7, 12, 15, 15, 15, 7, 24, 17, 16, 13, 16, 13, 12, 16, 17, 9, 9, 20, 12, 16, 18, 17, 15, 17, 16, 13,
        14, 17, 17, 12, 17, 16, 13, 9, 12, 9, 15, 10, 24, 15, 16, 12, 16, 14, 10, 16, 16, 8, 8, 15, 7, 24, 16, 16,
        16, 16, 10, 12, 10, 16, 15, 9, 16, 15, 13, 10, 10, 10, 15, 15, 15, 15, 15, 15, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 8, 8, 8, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 18, 18, 18, 18, 18, 18, 16, 16,
        16, 16, 16, 19, 19, 19, 19, 19, 19, 15, 15, 15, 15, 15, 17, 17, 17, 17, 17, 13, 13, 13, 13, 13, 13, 13, 14,
        14, 13, 13, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 19, 19, 19, 19, 19, 19, 17, 17, 17, 17, 17, 9, 20,
        9, 20, 9, 20, 9, 20, 9, 20, 11, 20, 16, 16, 16, 16, 16, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16,
        17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17
    };

    /**
     * Ten glyph widths for the sheet loaded by createSoftButton.
     */
    private static byte fnbWidths[] = {
        21, 19, 21, 21, 23, 21, 22, 21, 23, 22
    };

    /**
     * Bold font tinted with theme slot 1. Null only for font set -1, when getFont falls back to
     * regularFont.
     */
    private BitmapFont boldFont;

    /**
     * The same bold glyphs tinted with slot 3, created only when slots 1 and 3 differ.
     * releaseBoldFontAlt drops it and ensureBoldFont rebuilds it.
     */
    private BitmapFont boldFontAlt;

    /**
     * Null for set -1 and for set 0 under 1,536,000 bytes; getLargeFont then returns regularFont.
     */
    private BitmapFont largeFont;

    private BitmapFont mediumFont;

    /**
     * Set by every font set, so it is the final fallback for every getter.
     */
    private BitmapFont regularFont;

    public DigitFont softButton;

    /**
     * Parallel arrays filled by loadTextFile from /apptext.txt: line i has id textIds[i] and text
     * textStrings[i], for up to 200 lines. run() nulls textStrings on exit, after which getText
     * returns null.
     */
    private static int textIds[] = new int[200];

    private static StringBuffer textStrings[] = new StringBuffer[200];

    /**
     * Shared image slots: 0 holds /plus.png on the splash and /pointer.png afterwards, 1 holds
     * /dft.png, 2 /nv.png or /nvb.png by width, 3 the bar strip from layoutBars, 7 /dfts.png when
     * memory exceeds 1,024,000. run() nulls the array on exit.
     */
    public static Image images[] = new Image[9];

    /**
     * 45, raised to 60 on screens at least 240 wide.
     */
    public static int thumbSize = 45;

    /**
     * Holds /splash.png during startup and, inside layoutBars, the strip being built; null
     * otherwise.
     */
    private Image splashImage;

    /**
     * Row of themeColors and column of /bars.png in use. Fonts take their tints from it when
     * loaded, so after a change the fonts and bar strip keep the old colours until loadFonts and
     * layoutBars run again.
     */
    public static int colorTheme = 1;

    /**
     * Average RGB brightness of theme slots 1, 3 and 4, recomputed by loadFonts. getFontForColor
     * compares against these three.
     */
    private static int darkLuma = 0;

    private static int lightLuma = 255;

    private static int midLuma = 144;

    /**
     * One row per theme, indexed by colorTheme. Columns are colour slots read by index: 0 the
     * background fill, 1 to 3 the font tints, 4 the mid colour, and 8 to 11 the splash progress
     * bar.
     */
    public static int themeColors[][] = {
        {
            16777215, 3757974, 0, 16777215, 15726331, 11127039, 11917311, 3238597, 11389695,
            16777215, 6784995, 12632319, 15137787, 16777215, 14803425, 13947080, 16752128, 16672258, 26265, 16711680,
            16672258, 3573450, 15462393, 16777164, 16777215, 14869218, 16508612, 15726331, 14983757, 14869759, 16777215,
            16508612, 16777215, 6722787, 5673456, 16777215, 13292774, 14869218, 12895428, 5673456, 16777215, 16777215,
            14437177, 14983757, 16511226, 16777215, 16094584, 16777215, 16777215, 15461348, 13228017, 16672258,
            16672258
        },

        {
            1052688, 15658734, 12303283, 15658734, 4934475, 2434341, 6710886, 16756495, 8618883, 1579032, 16751624,
            15658734, 0, 3487029, 3487029, 10855845, 16090112, 11389695, 16090112, 11284996, 4484808, 16091919, 2500134,
            1782857, 1782857, 5658198, 16091145, 4934475, 2434341, 0, 1579032, 16743168, 2500134, 15137787, 3573450, 0,
            16777215, 16777215, 16777215, 16091919, 0, 1579032, 2434341, 2434341, 0, 0, 15137787, 1381653, 0, 8158332,
            6710886, 16090112, 16672258
        },

        {
            15921906, 10563078, 9711110, 16777215, 16770019, 15125708, 15125708, 15685466, 13421772, 16053492,
            15685466, 16094613, 16777215, 16770019, 16770019, 16770019, 16090112, 15815511, 14790025, 13384745,
            15685466, 15815511, 16446428, 16435365, 16435365, 16446428, 16777215, 16770019, 16435365, 16446428,
            16777215, 16231340, 16777215, 16770019, 3573450, 0, 16770019, 16770019, 16770019, 15815511, 16770018,
            16770018, 15125708, 16740466, 16511226, 16777215, 16094584, 16777215, 16777215, 15461348, 13228017,
            15619930, 15685466
        },

        {
            3673600, 16777215, 16777215, 16777215, 15036672, 13394944, 13394944, 16772778, 12794123, 3673600, 15036672,
            8200965, 8200965, 12794123, 12794123, 15036672, 16777215, 15036672, 12794123, 12794123, 12794123, 12794123,
            5774088, 15036672, 15036672, 6710886, 12794123, 8200965, 8200965, 3673600, 5774088, 12794123, 3673600,
            15036672, 3573450, 0, 8200965, 8200965, 8200965, 12794123, 2624000, 12794123, 12794123, 12794123, 2624000,
            12794123, 2624000, 1381653, 3673600, 8158332, 8200965, 15036672, 15036672
        },

        {
            16777215, 3368652, 0, 16777215, 4951545, 3176941, 11917311, 3238597, 11389695, 16777215, 6784995, 12632319,
            16119285, 14474460, 14935011, 16053492, 16119285, 16735581, 4886011, 14240312, 5017338, 5017338, 16119285,
            16777164, 16777215, 15395839, 16508612, 11717105, 14983757, 14869759, 16777215, 16508612, 16777215, 5083390,
            5673456, 16777215, 15066597, 15066597, 15066597, 5017338, 16777215, 16777215, 14740735, 14740735, 16511226,
            16777215, 5083390, 5083390, 16777215, 15461348, 12632256, 5083390, 5083390
        }

    };

    /**
     * Non-null once start() has run, so further calls do not start a second loop.
     */
    private volatile Thread thread;

    private static long now;

    /**
     * Start time of the last frame, for the 1000 / frameRate spacing.
     */
    private static long lastRepaintTime;

    private static long actionNow;

    /**
     * Last time a key reached the screen. The three-minute idle pause and the key-repeat delays
     * both count from it.
     */
    private static long lastActionTime;

    private static long frameCount;

    /**
     * True after a fresh press until its first repeat, so the first repeat waits 1000 ms and later
     * ones 125 ms.
     */
    private static boolean pendingAction;

    /**
     * Splash progress; paint fills progressValue / progressMax of the bar. run() sets the maximum
     * to 100, adds steps totalling 90, then sets the value to 100.
     */
    private int progressValue;

    private int progressMax;

    public static boolean inputBusy = false;

    public final void start()
    {
        // Only the first call starts the worker; the thread field blocks a second loop.
        if(thread != null)
        {
            return;
        } else
        {
            thread = new Thread(this);
            thread.start();
            return;
        }
    }

    public final void layoutBars()
    {
        // Worked example: a 16-pixel font cell gives 18. On a 320-high screen it grows to 20; on a
        // screen 177 to 208 high it shrinks to 16 instead. The two height rules never both apply.
        int barH = getFont().getCellHeight() + 2;
        if(!lowMemory)
        {
            images[3] = loadImage("/bars.png");
            // /bars.png holds five equal columns, one per colorTheme, matching the five rows of
            // themeColors.
            int columnW = images[3].getWidth() / 5;
            int stripH = images[3].getHeight();
            int themeOffset = columnW * colorTheme;
            if(barH < 24 && screenHeight >= 220)
            {
                barH += 2;
            }
            if(screenHeight > 176 && screenHeight <= 208)
            {
                barH -= 2;
            }
            // Touch mode uses the full strip height. Any height is then capped at the strip
            // height, the most one column can fill.
            if(isTouchInput())
            {
                barH = stripH;
            }
            if(barH > stripH)
            {
                barH = stripH;
            }
            splashImage = Image.createImage(screenWidth, barH);
            Graphics g = splashImage.getGraphics();
            // Tiles the theme's column across the width. The loop runs while x is at most
            // screenWidth, so the last tile can start at the right edge and is cut off by the
            // image bounds. Example: 48-pixel columns on a 240-wide screen draw at x = 0, 48, and
            // so on up to 240.
            int x = 0;
            do
            {
                if(x > screenWidth)
                {
                    break;
                }
                g.setClip(x, 0, columnW, barH);
                // Anchor 6 is VCENTER|LEFT. Shifting by themeOffset puts the theme's column under the
                // clip window.
                g.drawImage(images[3], x - themeOffset, barH / 2, 6);
                x += columnW;
            } while(true);
            // The built strip replaces the source in slot 3, so each call reloads /bars.png
            // instead of tiling from an older strip.
            images[3] = splashImage;
            splashImage = null;
            unnamed.ImageFactory.gc(false);
        }
        // In low-memory mode no strip is built and the font height plus 2 is kept unchanged.
        barHeight = barH;
        // Worked example: width 360 gives (360 - 80) / 4 = 70, width 320 gives (320 - 40) / 3 =
        // 93, width 240 gives (240 - 30) / 3 = 70. At 176 or below the existing value stays.
        if(screenWidth >= 360)
        {
            cellWidth = (screenWidth - 80) / 4;
        } else
        if(screenWidth > 240)
        {
            cellWidth = (screenWidth - 40) / 3;
        } else
        if(screenWidth > 176)
        {
            cellWidth = (screenWidth - 30) / 3;
        }
    }

    public final void run()
    {
        // Startup order matters: stored data first, since probing is skipped when deviceType is
        // already positive; then probing; then fonts sized by the probed memory; then text and
        // images. advanceProgress repaints the splash between steps.
        screenWidth = getWidth();
        screenHeight = getHeight();
        emptyLineHeight = 10;
        instance = this;
        settings = new DeviceChecker();
        instance.progressValue = 0;
        instance.progressMax = 100;
        try
        {
            try
            {
                // Any failure while reading is swallowed. dataLoaded is set only if a welcome
                // message came back.
                RecordStorage.readData(dataPath, true);
                if(DeviceChecker.welcomeMessage != null)
                {
                    dataLoaded = true;
                }
            }
            catch(Throwable ethrow) { }
            // If the current data file held no user id, try the older file. Data found there is
            // migrated to the current path.
            if(DeviceChecker.userId <= 0)
            {
                try
                {
                    RecordStorage.readOldData(fallbackDataPath);
                    if(DeviceChecker.userId > 0)
                    {
                        DeviceChecker.loadCredential(fallbackDataPath, 2);
                        DeviceChecker.saveCredential(dataPath, 2);
                    }
                }
                catch(Throwable ethrow) { }
                (new StringBuffer()).append("Current baonet account type = ").append(DeviceChecker.accountType).toString();
            }
            instance.splashImage = loadImage("/splash.png");
            // /plus.png goes in images[0] only for the splash, where paint draws it beside the
            // splash image; it is released after startup.
            if(DeviceChecker.isPlusEnabled())
            {
                images[0] = loadImage("/plus.png");
            }
            instance.advanceProgress(10);
            // Probing runs only when deviceType is not positive. The data file is saved
            // afterwards, even when probing failed and the defaults below were used.
            if(deviceType <= 0)
            {
                try
                {
                    deviceType = instance.detectDevice();
                    leftSoftKey = instance.findLeftSoftKey(deviceType);
                    rightSoftKey = instance.findRightSoftKey(deviceType);
                    memorySize = detectMemory();
                    // fontSize 1 needs a screen over 176 wide and over 208 high; smaller screens
                    // get 0. loadFonts reads it next.
                    if(screenWidth > 176 && screenHeight > 208)
                    {
                        unnamed.NewsImageLoader.fontSize = 1;
                    } else
                    {
                        unnamed.NewsImageLoader.fontSize = 0;
                    }
                    // Thumbnail width follows screen width. Example: widths 240 and 300 give 240,
                    // 320 gives 320, 360 or more gives 360. lowMemory is read here before
                    // loadFonts sets it.
                    if(lowMemory || screenWidth < 176)
                    {
                        unnamed.NewsImageLoader.thumbnailSize = 128;
                    } else
                    if(screenWidth < 200)
                    {
                        unnamed.NewsImageLoader.thumbnailSize = 176;
                    } else
                    if(screenWidth < 320)
                    {
                        unnamed.NewsImageLoader.thumbnailSize = 240;
                    } else
                    if(screenWidth < 360)
                    {
                        unnamed.NewsImageLoader.thumbnailSize = 320;
                    } else
                    {
                        unnamed.NewsImageLoader.thumbnailSize = 360;
                    }
                    // One image per article in low-memory mode, two under 4,000,000 bytes,
                    // otherwise three.
                    if(lowMemory)
                    {
                        unnamed.NewsImageLoader.imagesPerArticle = 1;
                    } else
                    if(memorySize < 4000000)
                    {
                        unnamed.NewsImageLoader.imagesPerArticle = 2;
                    } else
                    {
                        unnamed.NewsImageLoader.imagesPerArticle = 3;
                    }
                    if(screenWidth >= 360)
                    {
                        fullView = 1;
                    } else
                    {
                        fullView = 0;
                    }
                    unnamed.NewsImageLoader.requestMode = 1;
                    // Fills an empty stored vendor name from the table at deviceType - 11.
                    // Example: deviceType 11 gives index 0, while 30 gives index 19, past the
                    // table, so the name stays empty.
                    if(DeviceChecker.vendorName == null || DeviceChecker.vendorName.length() <= 0)
                    {
                        if(deviceType - 11 < vendorNames.length)
                        {
                            DeviceChecker.vendorName = vendorNames[deviceType - 11];
                        }
                    }
                }
                catch(Exception e)
                {
                    deviceType = 30;
                    leftSoftKey = -6;
                    rightSoftKey = -7;
                    memorySize = 0x177000;
                }
                catch(Throwable e)
                {
                    deviceType = 30;
                    leftSoftKey = -6;
                    rightSoftKey = -7;
                    memorySize = 0x177000;
                }
                RecordStorage.saveData(dataPath);
            }
            // A vendor name containing this marker forces deviceType 21, which selects one of the
            // character key tables in mapKeyCode.
            if(DeviceChecker.vendorName != null && DeviceChecker.vendorName.indexOf("AVIO") != -1)
            {
                deviceType = 21;
            }
            // For type 11, a 176-wide screen that reports less than 176 high is treated as 208
            // high from here on.
            if(deviceType == 11)
            {
                if(screenWidth == 176 && screenHeight < 176)
                {
                    screenHeight = 208;
                }
            } else
            if(deviceType == 20)
            {
                BaseCanvas.transitionsEnabled = false;
            }
            // Page transitions are also turned off on screens under 176 wide and on type 14
            // narrower than 320.
            if(screenWidth < 176 || deviceType == 14 && screenWidth < 320)
            {
                BaseCanvas.transitionsEnabled = false;
            }
            // Fonts depend on memorySize and fontSize, so they must load after probing.
            instance.loadFonts();
            instance.advanceProgress(15);
            instance.createSoftButton();
            instance.advanceProgress(10);
            // /apptext.txt fills the tables that getText reads; the next file fills
            // TimeFormatter's tables.
            loadTextFile("/apptext.txt", textIds, textStrings);
            instance.advanceProgress(10);
            loadTextFile("/lucatext.txt", TimeFormatter.lucaIds, TimeFormatter.lucaStrings);
            instance.advanceProgress(10);
            // Screens under 176 wide drop /plus.png before the next splash repaint.
            if(screenWidth < 176)
            {
                images[0] = null;
            }
            instance.advanceProgress(10);
            images[1] = loadImage("/dft.png");
            // A second default image is loaded only when memory exceeds 1,024,000.
            if(memorySize > 0xfa000)
            {
                images[7] = loadImage("/dfts.png");
            }
            instance.advanceProgress(10);
            if(screenWidth >= 360)
            {
                images[2] = loadImage("/nvb.png");
            } else
            {
                images[2] = loadImage("/nv.png");
            }
            instance.advanceProgress(5);
            TimeFormatter.loadLucaData("/luca.dat");
            instance.advanceProgress(5);
            TimeFormatter.loadPtData("/pt.dat");
            instance.advanceProgress(5);
            // The steps so far add to 90; the bar jumps to full here.
            instance.progressValue = 100;
        }
        catch(OutOfMemoryError e)
        {
            (new StringBuffer()).append("Out of memory. Heap = ").append(Runtime.getRuntime().freeMemory()).toString();
        }
        catch(IllegalArgumentException e) { }
        // An out-of-memory or illegal-argument error above skips the remaining startup steps, but
        // everything from here on still runs. The splash and plus images are released, and slot 0
        // is reused for /pointer.png.
        splashImage = null;
        images[0] = null;
        images[0] = loadImage("/pointer.png");
        // layoutBars sizes the bars from getFont(), so it must follow loadFonts.
        layoutBars();
        unnamed.ImageFactory.gc(false);
        // Example: a 240-wide screen also sets the loader image size to 65 and thumbSize to 60.
        if(screenWidth < 176)
        {
            heapLimit = 70000;
        } else
        if(screenWidth < 240)
        {
            heapLimit = 100000;
        } else
        {
            unnamed.NewsImageLoader.imageSize = 65;
            heapLimit = 300000;
            thumbSize = 60;
        }
        session = new unnamed.NewsImageLoader();
        calendar = new TimeFormatter();
        // Clock seeded from device time; serverTime and lastSyncTime start equal, and calendar is
        // set to the same moment.
        settings.serverTime = (new Date()).getTime();
        settings.lastSyncTime = settings.serverTime;
        calendar.setDate(settings.serverTime);
        settings.initWelcomeStack();
        lastActionTime = System.currentTimeMillis();
        // State 3 with currentScreen still null makes the first paint after startup build a
        // NavigationScreen.
        gameState = 3;
        running = true;
        do
        {
            if(!running)
            {
                break;
            }
            // While paused the loop only sleeps in 100 ms steps; any input callback clears paused.
            // A frame that then delivers a key refreshes lastActionTime, so the loop keeps
            // running.
            if(paused)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception e) { }
            } else
            {
                now = System.currentTimeMillis();
                // Pause the loop after three minutes without input unless a screen is loading
                if(now - lastActionTime > 180000L)
                {
                    if(!BaseScreen.isLoading())
                    {
                        paused = true;
                    }
                    // inputBusy is cleared whenever the idle limit has passed, whether or not the
                    // loop pauses.
                    inputBusy = false;
                } else
                {
                    paused = false;
                }
                // Example: at 25 fps a frame starts once more than 40 ms have passed. Between
                // frames, for frame rates under 40, the loop sleeps 15 ms per check.
                if(now - lastRepaintTime > 1000 / frameRate)
                {
                    frameCount++;
                    // Folds the callbacks' results into this frame. Releases that came before any
                    // frame saw the key take effect now, every held bit is marked as seen, and
                    // pressedKeys keeps only bits absent last frame. Example: a key pressed and
                    // released between frames leaves heldKeys and releasedKeys set; this frame
                    // reports it in pendingKeys and pressedKeys, and the next frame clears it, so
                    // even the quickest tap lasts one frame.
                    heldKeys &= ~(stickyKeys & releasedKeys);
                    stickyKeys = heldKeys;
                    releasedKeys &= heldKeys;
                    keyState = heldKeys;
                    prevKeys = pendingKeys;
                    pendingKeys = keyState;
                    pressedKeys = pendingKeys & ~prevKeys;
                    lastRepaintTime = now;
                    try
                    {
                        repaint();
                    }
                    catch(Exception e)
                    {
                    }
                    // serviceRepaints waits for paint to finish, so the screen handles this
                    // frame's masks before the next fold.
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(15L);
                    }
                    catch(Exception e) { }
                } else
                if(frameRate < 40)
                {
                    try
                    {
                        Thread.sleep(15L);
                    }
                    catch(Exception e) { }
                }
            }
        } while(true);
        // State 99 makes paint draw only the exit text; it is painted before the text tables are
        // released below.
        gameState = 99;
        repaint();
        serviceRepaints();
        try
        {
            if(contentCache != null)
            {
                contentCache.clear();
            }
            if(calendar != null)
            {
                TimeFormatter.releaseTables();
            }
            if(settings != null)
            {
                settings.clearCaches();
            }
            if(session != null)
            {
                session.release();
            }
            // Static references are dropped so the objects can be collected before quitting;
            // getText returns null from now on.
            contentCache = null;
            calendar = null;
            settings = null;
            session = null;
            images = null;
            textStrings = null;
            largeFont = null;
            mediumFont = null;
            boldFont = null;
            boldFontAlt = null;
            unnamed.ImageFactory.gc(true);
        }
        catch(Exception e) { }
        try
        {
            // The exit text stays on screen for half a second before the app quits.
            Thread.sleep(500L);
        }
        catch(Exception e) { }
        BaoNet.quitApp();
    }

    protected final void paint(Graphics g)
    {
        // Nothing is drawn while BaoNet.isCanvas is false.
        if(!BaoNet.isCanvas)
        {
            return;
        }
        // Splash: theme background, /splash.png centred with anchor 20 (TOP|LEFT), and images[0]
        // centred on the splash image's right edge, then the progress bar. The 100 ms sleep makes
        // each advanceProgress call in run() take at least that long.
        if(gameState == 1)
        {
            fillBackground(g, themeColors[colorTheme][0]);
            if(splashImage != null)
            {
                g.setClip((screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, splashImage.getWidth(), splashImage.getHeight());
                g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 20);
                if(images[0] != null)
                {
                    g.setClip((screenWidth + splashImage.getWidth()) / 2 - images[0].getWidth() / 2, (screenHeight - splashImage.getHeight()) / 2, splashImage.getWidth(), splashImage.getHeight());
                    g.drawImage(images[0], (screenWidth + splashImage.getWidth()) / 2 - images[0].getWidth() / 2, (screenHeight - splashImage.getHeight()) / 2, 20);
                }
            }
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception e) { }
            // Loading progress bar at the bottom of the splash screen
            int barY = screenHeight - 14 - 1;
            int barW = screenWidth - 10;
            int barH = 14;
            // Example on a 240 by 320 screen: the bar sits at y 305 and is 230 by 14. At progress
            // 50, fillW is 115, and 111 pixels of slot-10 colour are drawn over the slot-11 track.
            // fillW is held between 4 and barW so the drawn width fillW - 4 is never negative.
            g.setColor(themeColors[colorTheme][8]);
            g.setClip(5, barY, barW, barH);
            g.fillRect(5, barY, barW, barH);
            g.setColor(themeColors[colorTheme][9]);
            g.setClip(6, barY + 1, barW - 2, barH - 2);
            g.fillRect(6, barY + 1, barW - 2, barH - 2);
            int fillW;
            if((fillW = barW * progressValue / progressMax) > barW)
            {
                fillW = barW;
            }
            if(fillW < 4)
            {
                fillW = 4;
            }
            g.setColor(themeColors[colorTheme][11]);
            g.fillRect(7, barY + 2, barW - 4, barH - 4);
            g.setColor(themeColors[colorTheme][10]);
            g.fillRect(7, barY + 2, fillW - 4, barH - 4);
            return;
        }
        if(gameState == 99)
        {
            // The exit text is the entry two after id 5. Screens under 176 wide use getLargeFont,
            // others getFont; the text is wrapped to screenWidth - 4 into at most 10 lines and
            // drawn from screenWidth / 2 at one third of the height.
            fillBackground(g, themeColors[colorTheme][0]);
            int lineBreaks[] = new int[10];
            String exitText;
            if((exitText = getText(5, 2)) != null)
            {
                int n;
                if(screenWidth < 176)
                {
                    n = getLargeFont().wrapText(exitText, lineBreaks, screenWidth - 4, 10, 0, false);
                    getLargeFont().drawLines(g, screenWidth / 2, screenHeight / 3, exitText, 0, n, 10, lineBreaks, 10);
                    return;
                }
                n = getFont().wrapText(exitText, lineBreaks, screenWidth - 4, 10, 0, false);
                getFont().drawLines(g, screenWidth / 2, screenHeight / 3, exitText, 0, n, 10, lineBreaks, 10);
            }
            return;
        }
        // The first frame after startup builds the screen for gameState.
        if(currentScreen == null)
        {
            switchScreen(gameState);
        }
        boolean isLoading = false;
        // While BaseScreen.currentScreen has screenId 202, every frame hands the loader's response
        // bytes to currentScreen after stopRetry.
        if(BaseScreen.currentScreen != null)
        {
            if(BaseScreen.currentScreen.screenId == 202)
            {
                isLoading = true;
            }
        }
        if(isLoading)
        {
            byte responseData[] = unnamed.NewsImageLoader.getResponseBytes();
            unnamed.NewsImageLoader.stopRetry();
            currentScreen.onData(responseData);
        } else
        if(BaseScreen.isLoading() && unnamed.NewsImageLoader.getProgress() < 40 && unnamed.NewsImageLoader.getRequestStartTime() > 0L && unnamed.NewsImageLoader.getRequestStartTime() < System.currentTimeMillis() - 15000L)
        {
            session.stopAll();
            unnamed.ImageFactory.waitFor(50L);
            session.stopAll();
            session.retryLastMessage();
        }
        // Background first, then the screen paints over it. If updateState returns false and a key
        // is down, handleFrameAction delivers keys; if it returns true, no keys are delivered this
        // frame.
        fillBackground(g, themeColors[colorTheme][0]);
        currentScreen.paint(g);
        if(!currentScreen.updateState())
        {
            if(pendingKeys != 0)
            {
                handleFrameAction();
            }
        }
        // Key 0 (bit 0x200000) on any screen other than 3 frees unused loader images and returns
        // to screen 3.
        if((pressedKeys & 0x200000) != 0)
        {
            if(currentScreen.initialValue != 3)
            {
                session.releaseUnusedImages();
                switchScreen(3);
            }
        }
        // Key '#' on screen 6 steps the display: full screen, then landscape (not in touch mode),
        // then normal. On other screens it only leaves those modes.
        if((pressedKeys & 0x800000) != 0)
        {
            if(currentScreen.initialValue == 6)
            {
                if(!BaseCanvas.fullScreenMode)
                {
                    BaseCanvas.fullScreenMode = true;
                } else
                if(!BaseCanvas.isLandscape && inputMode != 1)
                {
                    BaseCanvas.isLandscape = true;
                    BaseCanvas.regionTransform = 5;
                } else
                {
                    BaseCanvas.fullScreenMode = false;
                    BaseCanvas.isLandscape = false;
                    BaseCanvas.regionTransform = 0;
                }
                currentScreen.activateSelected();
            } else
            if(BaseCanvas.fullScreenMode || BaseCanvas.isLandscape)
            {
                BaseCanvas.fullScreenMode = false;
                BaseCanvas.isLandscape = false;
                BaseCanvas.regionTransform = 0;
                currentScreen.activateSelected();
            }
        }
        // A screen asks for another through changed and value; the switch takes effect after it
        // has painted this frame.
        if(currentScreen.changed)
        {
            switchScreen(currentScreen.value);
        }
        // Timing probes on BaseScreen.currentScreen: at frameCount 1 a start time is stored, at 2
        // drawTime is stored, and at 111 the time since the start is printed.
        if(BaseScreen.currentScreen != null)
        {
            if(BaseScreen.currentScreen.frameCount == 1)
            {
                BaseScreen.currentScreen.lastUpdateTime = System.currentTimeMillis();
            } else
            if(BaseScreen.currentScreen.frameCount == 2)
            {
                BaseScreen.currentScreen.drawTime = (int)(System.currentTimeMillis() - BaseScreen.currentScreen.lastUpdateTime);
            } else
            if(BaseScreen.currentScreen.frameCount == 111)
            {
                System.out.println((new StringBuffer()).append("Draw time for count = 111: ").append(System.currentTimeMillis() - BaseScreen.currentScreen.lastUpdateTime).toString());
            }
        }
        if(currentScreen != null)
        {
            // tick runs last, after any screen switch, so a newly built screen ticks in the frame
            // it was created.
            currentScreen.tick();
        }
    }

    private static void switchScreen(int state)
    {
        // Only states 3 and 6 have their own cases. Any other state sets gameState to 3 and builds
        // a NavigationScreen that still receives the requested state. On low memory, entering
        // state 6 first clears every loader image.
        gameState = state;
        switch(gameState)
        {
        case 3:
            currentScreen = new NavigationScreen(state);
            break;

        case 6:
            if(lowMemory)
            {
                session.clearAllImages();
            }
            currentScreen = new ScreenManager(state);
            break;

        default:
            gameState = 3;
            currentScreen = new NavigationScreen(state);
            break;
        }
    }

    private static void handleFrameAction()
    {
        // A fresh press sends only its new bits (pressedKeys); repeats send every held bit
        // (pendingKeys). Example at 25 fps: a held key goes out on the first frame, again after
        // more than 1000 ms, then after each gap over 125 ms, which is every fourth 40 ms frame.
        // At frameRate 40 a held key goes out every frame.
        actionNow = System.currentTimeMillis();
        if(pressedKeys != 0)
        {
            currentScreen.onKey(pressedKeys);
            lastActionTime = System.currentTimeMillis();
            pendingAction = true;
        } else
        if(frameRate == 40)
        {
            currentScreen.onKey(pendingKeys);
            lastActionTime = actionNow;
        } else
        if(pendingAction && actionNow - lastActionTime > 1000L)
        {
            // First repeat of a held key waits longer than the following ones
            currentScreen.onKey(pendingKeys);
            lastActionTime = actionNow;
            pendingAction = false;
        } else
        if(!pendingAction && actionNow - lastActionTime > 125L)
        {
            currentScreen.onKey(pendingKeys);
            lastActionTime = actionNow;
        }
    }

    private static void fillBackground(Graphics g, int c)
    {
        // The clip is reset to the whole screen first, because earlier drawing such as the splash
        // narrows it.
        g.setColor(c);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void advanceProgress(int step)
    {
        // Repaints and waits for paint, so each startup step shows on the splash at once; with
        // paint's 100 ms sleep, each call takes at least that long.
        progressValue += step;
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }

    public BaoNetCanvas()
    {
        // A non-zero progressMax keeps the splash division defined before run() sets 100;
        // gameState 1 makes paint draw the splash.
        progressValue = 0;
        progressMax = 1;
        setFullScreenMode(true);
        gameState = 1;
    }

    public final BitmapFont getFont()
    {
        // Prefers the slot-1 bold font; regularFont is returned only when no bold font was loaded,
        // as with set -1.
        if(boldFont != null)
        {
            return boldFont;
        } else
        {
            return regularFont;
        }
    }

    public final BitmapFont getBoldFont()
    {
        // Returns the slot-3 tint if present, otherwise getFont, so once loadFonts has run a font
        // always comes back.
        if(boldFontAlt != null)
        {
            return boldFontAlt;
        } else
        {
            return getFont();
        }
    }

    public final BitmapFont getFontForColor(int color)
    {
        // Low-memory mode has a single usable font.
        if(lowMemory)
        {
            return getFont();
        }
        // A colour equal to slot 4 uses the stored midLuma, which loadFonts computes the same way.
        // Example: brightness 128 with darkLuma 40 and lightLuma 230 gives 88 < 102, so
        // getBoldFont (the slot-3 tint) is returned; a colour nearer slot 3's brightness gets
        // getFont (the slot-1 tint).
        int lum = midLuma;
        if(color != themeColors[colorTheme][4])
        {
            lum = ((color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff)) / 3;
        }
        // Pick the font whose colour brightness is closer to the given colour
        if(Math.abs(darkLuma - lum) < Math.abs(lightLuma - lum))
        {
            return getBoldFont();
        }
        return getFont();
    }

    public final BitmapFont getLargeFont()
    {
        // With no large font (set -1, or set 0 under 1,536,000) regularFont is returned.
        if(largeFont != null)
        {
            return largeFont;
        } else
        {
            return regularFont;
        }
    }

    public final BitmapFont getDefaultFont()
    {
        return regularFont;
    }

    public final BitmapFont getRegularFontAlt()
    {
        return regularFont;
    }

    public final BitmapFont getSmallestFittingFont()
    {
        // Among the loaded sets, /f100.png (18 high) and /f120.png (20) qualify; /f144.png (25)
        // and /f172.png (30) make this return regularFont.
        if(getLargeFont().getCellHeight() <= 20)
        {
            return getLargeFont();
        } else
        {
            return regularFont;
        }
    }

    /**
     * Looks up the first entry with the given id and returns the string offset entries after it.
     * This lets one id head a group of consecutive lines. Returns null once the strings have been
     * released on exit.
     */
    public static String getText(int id, int offset)
    {
        if(textStrings != null)
        {
            StringBuffer strings[] = textStrings;
            int found = 0;
            // Example: getText(5, 2) finds the first line whose id is 5, at index i, and returns
            // line i + 2. With no match, found stays 0 and the offset counts from the first line.
            for(int idx = 0; idx < 200; idx++)
            {
                if(textIds[idx] == id)
                {
                    found = idx;
                    break;
                }
            }
            return strings[found + offset].toString();
        }
        return null;
    }

    protected final void showNotify()
    {
        // Showing or hiding the canvas clears all key state, so a key held across the change is
        // not left down.
        resetKeys();
    }

    protected final void hideNotify()
    {
        resetKeys();
    }

    public static void resetKeys()
    {
        // Clears every key mask and remembered key; the pointer origin and drag point are left as
        // they are.
        previousKeyState = 0;
        heldKeys = 0;
        releasedKeys = 0;
        stickyKeys = 0;
        lastKey = 0;
        lastReleasedKey = 0;
        dragKey = 0;
        prevKeys = 0;
        pendingKeys = 0;
        keyState = 0;
        pressedKeys = 0;
    }

    protected final void keyPressed(int keyCode)
    {
        // Any key wakes a paused loop.
        paused = false;
        int k = mapKeyCode(keyCode);
        // In landscape, arrows and keys 2, 4, 6 and 8 are rotated by remapKeyAction before the bit
        // is chosen.
        if(BaseCanvas.isLandscape)
        {
            k = remapKeyAction(k, BaseCanvas.regionTransform);
        }
        // A press of the last key with no release in between is a repeated press event and is
        // dropped.
        if(k == lastKey && k != lastReleasedKey)
        {
            inputBusy = false;
            return;
        }
        // A press that arrives while another callback holds inputBusy is dropped.
        if(inputBusy)
        {
            return;
        }
        inputBusy = true;
        lastKey = k;
        previousKeyState = keyState;
        keyState = 0;
        // Bit layout: up, down, left, right and fire use 0x1 to 0x10; left and right soft keys
        // 0x20 and 0x40; keys 1 to 9 use 0x1000 to 0x100000; key 0 0x200000; '*' 0x400000; '#'
        // 0x800000. An unmapped code leaves keyState 0 and changes no mask.
        switch(k)
        {
        case -201: 
            keyState |= 0x20;
            break;

        case -202: 
            keyState |= 0x40;
            break;

        case 201:
            keyState |= 0x1000;
            break;

        case 202:
            keyState |= 0x2000;
            break;

        case 203:
            keyState |= 0x4000;
            break;

        case 204:
            keyState |= 0x8000;
            break;

        case 205:
            keyState |= 0x10000;
            break;

        case 206:
            keyState |= 0x20000;
            break;

        case 207:
            keyState |= 0x40000;
            break;

        case 208:
            keyState |= 0x80000;
            break;

        case 209:
            keyState |= 0x100000;
            break;

        case 200:
            keyState |= 0x200000;
            break;

        case 211:
            keyState |= 0x800000;
            break;

        case 212:
            keyState |= 0x400000;
            break;

        case 221:
            keyState |= 1;
            break;

        case 222:
            keyState |= 2;
            break;

        case 223:
            keyState |= 4;
            break;

        case 224:
            keyState |= 8;
            break;

        case 225:
            keyState |= 0x10;
            break;

        default:
            break;
        }
        // Marks the bit held and clears any pending release or seen mark for it, so the next frame
        // reports it as newly pressed.
        heldKeys |= keyState;
        releasedKeys &= ~keyState;
        stickyKeys &= ~keyState;
        keyState |= previousKeyState;
        // A key press resets the pointer origin to -1.
        pointerX = -1;
        pointerY = -1;
        inputBusy = false;
    }

    protected final void keyReleased(int keyCode)
    {
        paused = false;
        int k = mapKeyCode(keyCode);
        if(BaseCanvas.isLandscape)
        {
            k = remapKeyAction(k, BaseCanvas.regionTransform);
        }
        if(inputBusy)
        {
            return;
        }
        inputBusy = true;
        // There is no repeat check on release; recording lastReleasedKey lets the next press of
        // this key count as fresh.
        lastReleasedKey = k;
        previousKeyState = keyState;
        // keyState becomes all ones minus the key's bit, so ~keyState below is exactly that bit.
        keyState = -1;
        switch(k)
        {
        case -201: 
            keyState &= ~0x20;
            break;

        case -202: 
            keyState &= ~0x40;
            break;

        case 201:
            keyState &= ~0x1000;
            break;

        case 202:
            keyState &= ~0x2000;
            break;

        case 203:
            keyState &= ~0x4000;
            break;

        case 204:
            keyState &= ~0x8000;
            break;

        case 205:
            keyState &= ~0x10000;
            break;

        case 206:
            keyState &= ~0x20000;
            break;

        case 207:
            keyState &= ~0x40000;
            break;

        case 208:
            keyState &= ~0x80000;
            break;

        case 209:
            keyState &= ~0x100000;
            break;

        case 200:
            keyState &= ~0x200000;
            break;

        case 211:
            keyState &= ~0x800000;
            break;

        case 212:
            keyState &= ~0x400000;
            break;

        case 221:
            keyState &= ~1;
            break;

        case 222:
            keyState &= ~2;
            break;

        case 223:
            keyState &= ~4;
            break;

        case 224:
            keyState &= ~8;
            break;

        case 225:
            keyState &= ~0x10;
            break;

        default:
            break;
        }
        // If a frame has already seen the key, its held bit clears now. Otherwise it stays held
        // and is marked in releasedKeys, and the next frame reports it once before clearing it.
        // Example: bit 0x1000 pressed and released between frames stays in heldKeys with
        // releasedKeys 0x1000.
        heldKeys &= ~(~keyState & stickyKeys);
        stickyKeys &= heldKeys;
        releasedKeys |= ~keyState;
        releasedKeys &= heldKeys;
        // Drops the released bit from the remembered state.
        keyState = keyState & previousKeyState;
        inputBusy = false;
    }

    private int mapKeyCode(int k)
    {
        // Checks run in order: digits, '#' and '*', then the two soft keys, then game actions,
        // then letter tables by device type. A code that matches nothing comes back unchanged and
        // sets no bit in the callbacks.
        switch(k)
        {
        case 48: // '0'
            return 200;

        case 49: // '1'
            return 201;

        case 50: // '2'
            return 202;

        case 51: // '3'
            return 203;

        case 52: // '4'
            return 204;

        case 53: // '5'
            return 205;

        case 54: // '6'
            return 206;

        case 55: // '7'
            return 207;

        case 56: // '8'
            return 208;

        case 57: // '9'
            return 209;

        case 35: // '#'
            return 211;

        case 42: // '*'
            return 212;
        }
        if(k == leftSoftKey)
        {
            return -201;
        }
        if(k == rightSoftKey)
        {
            return -202;
        }
        try
        {
            int ga;
            // Game actions UP, DOWN, LEFT, RIGHT and FIRE (Canvas values 1, 6, 2, 5, 8) become 221
            // to 225. getGameAction may throw IllegalArgumentException for a code with no meaning;
            // that case falls through to the letter tables.
            if((ga = instance.getGameAction(k)) == 1)
            {
                return 221;
            }
            if(ga == 6)
            {
                return 222;
            }
            if(ga == 2)
            {
                return 223;
            }
            if(ga == 5)
            {
                return 224;
            }
            if(ga == 8)
            {
                return 225;
            }
        }
        catch(IllegalArgumentException e) { }
        // QWERTY keyboards: map letters onto the numeric keypad actions
        if(deviceType == 20)
        {
            // Letters are matched by the name getKeyName returns. Each chain ends in k itself, so
            // a result different from k means a match. Example: w gives 201 (key 1), e gives 202,
            // r 203, and x gives 208.
            String l = getKeyName(k).toLowerCase();
            int mapped;
            if((mapped = "enter".equals(l) ? -201 : "backspace".equals(l) ? -202 : "space".equals(l) ? 224 : "p".equals(l) ? 223 : "a".equals(l) ? 212 : "q".equals(l) ? 211 : "w".equals(l) ? 201 : "r".equals(l) ? 203 : "d".equals(l) ? 205 : "z".equals(l) ? 207 : "c".equals(l) ? 209 : "s".equals(l) ? 204 : "f".equals(l) ? 206 : "e".equals(l) ? 202 : "x".equals(l) ? 208 : k) != k)
            {
                return mapped;
            }
        }
        if(deviceType == 11)
        {
            String l = getKeyName(k).toLowerCase();
            // For type 11 the raw code is also read as a character in either case; Enter can
            // arrive as 13 and backspace as 8. Example: g or G gives 205, key 5, and m gives 200,
            // key 0.
            char ch = (char)k;
            int mapped;
            if((mapped = "enter".equals(l) || k == 13 ? -201 : k == 8 ? -202 : "backspace".equals(l) ? -202 : ch == ' ' || ch == 'q' || ch == 'Q' ? 224 : ch == 'p' || ch == 'P' ? 223 : ch == 'u' || ch == 'U' ? 212 : ch == 'j' || ch == 'J' ? 211 : ch == 'r' || ch == 'R' ? 201 : ch == 't' || ch == 'T' ? 202 : ch == 'y' || ch == 'Y' ? 203 : ch == 'f' || ch == 'F' ? 204 : ch == 'g' || ch == 'G' ? 205 : ch == 'h' || ch == 'H' ? 206 : ch == 'v' || ch == 'V' ? 207 : ch == 'b' || ch == 'B' ? 208 : ch == 'n' || ch == 'N' ? 209 : ch == 'm' || ch == 'M' ? 200 : k) != k)
            {
                return mapped;
            }
        }
        if(deviceType == 21 || deviceType == 30)
        {
            // Types 21 and 30 match raw characters only: 10 is Enter and 8 backspace. Example: e,
            // r and t give keys 1 to 3, d, f and g keys 4 to 6, x, c and v keys 7 to 9.
            char ch = (char)k;
            int mapped;
            if((mapped = k == 10 ? -201 : k == 8 ? -202 : ch == ' ' || ch == 'q' || ch == 'Q' ? 224 : ch == 'p' || ch == 'P' ? 223 : ch == 'z' || ch == 'Z' || ch == '*' ? 212 : ch == 'b' || ch == 'B' || ch == '#' ? 211 : ch == 'e' || ch == 'E' ? 201 : ch == 'r' || ch == 'R' ? 202 : ch == 't' || ch == 'T' ? 203 : ch == 'd' || ch == 'D' ? 204 : ch == 'f' || ch == 'F' ? 205 : ch == 'g' || ch == 'G' ? 206 : ch == 'x' || ch == 'X' ? 207 : ch == 'c' || ch == 'C' ? 208 : ch == 'v' || ch == 'V' ? 209 : k) != k)
            {
                return mapped;
            }
        }
        return k;
    }

    private static int remapKeyAction(int k, int direction)
    {
        // Direction 5 is set together with landscape mode by the '#' handling in paint. It rotates
        // up or key 2 to left, left or key 4 to down, right or key 6 to up, and down or key 8 to
        // right. Any other direction returns k unchanged.
        if(direction == 5)
        {
            switch(k)
            {
            case 202:
            case 221:
                return 223;

            case 204:
            case 223:
                return 222;

            case 206:
            case 224:
                return 221;

            case 208:
            case 222:
                return 224;
            }
        } else
        if(direction == 5)
        {
            switch(k)
            {
            case 202:
            case 221:
                return 224;

            case 204:
            case 223:
                return 221;

            case 206:
            case 224:
                return 222;

            case 208:
            case 222:
                return 223;
            }
        }
        return k;
    }

    private int findLeftSoftKey(int type)
    {
        // By device type: 14 asks getKeyName about a few fixed codes, 30 scans codes -125 to 125,
        // 19 returns a fixed code, 16 checks one code. Anything unresolved returns -6. A name
        // counts when it contains SOFT together with 1 or LEFT.
        int k = 0;
        switch(type)
        {
        case 14:
            try
            {
                String s;
                if((s = getKeyName(-21).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("1") >= 0)
                {
                    return -21;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0)
                {
                    return -21;
                }
            }
            catch(Exception e) { }
            try
            {
                String s;
                if((s = getKeyName(21).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("1") >= 0)
                {
                    return 21;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0)
                {
                    return 21;
                }
            }
            catch(Exception e) { }
            try
            {
                String s;
                if((s = getKeyName(-20).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("1") >= 0)
                {
                    return -20;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0)
                {
                    return -20;
                }
            }
            catch(Exception e) { }
            break;

        case 30:
            try
            {
                // The whole scan shares one try, so the first code for which getKeyName throws
                // ends it. With nothing found k stays 0 and -6 is returned. The c == 0 step skips
                // code 0.
                for(int c = -125; c <= 125; c++)
                {
                    if(c == 0)
                    {
                        c++;
                    }
                    String s;
                    if((s = getKeyName(c).toUpperCase()).indexOf("SOFT") >= 0)
                    {
                        if(s.indexOf("1") >= 0)
                        {
                            k = c;
                            break;
                        }
                        if(s.indexOf("LEFT") >= 0)
                        {
                            k = c;
                            break;
                        }
                    }
                }

            }
            catch(Exception e) { }
            if(k == 0)
            {
                return -6;
            }
            return k;

        case 19:
            return 0xe001;

        case 16:
            try
            {
                String s;
                if((s = getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("1") >= 0)
                {
                    return -1;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0)
                {
                    return -1;
                }
            }
            catch(Exception e) { }
            break;
        }
        return -6;
    }

    private int findRightSoftKey(int type)
    {
        // Mirrors findLeftSoftKey, looking for SOFT with 2 or RIGHT; the type 30 scan and the type
        // 16 check also accept 4. Each branch returns the code written in it, and anything
        // unresolved returns -7.
        int k = 0;
        switch(type)
        {
        case 14:
            try
            {
                String s;
                if((s = getKeyName(21).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("2") >= 0)
                {
                    return -22;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0)
                {
                    return 22;
                }
            }
            catch(Exception e) { }
            try
            {
                String s;
                if((s = getKeyName(-22).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("2") >= 0)
                {
                    return -22;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0)
                {
                    return -21;
                }
            }
            catch(Exception e) { }
            try
            {
                String s;
                if((s = getKeyName(22).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("2") >= 0)
                {
                    return 22;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0)
                {
                    return -22;
                }
            }
            catch(Exception e) { }
            break;

        case 30:
            try
            {
                for(int c = -125; c <= 125; c++)
                {
                    if(c == 0)
                    {
                        c++;
                    }
                    String s;
                    if((s = getKeyName(c).toUpperCase()).indexOf("SOFT") >= 0)
                    {
                        if(s.indexOf("2") >= 0)
                        {
                            k = c;
                            break;
                        }
                        if(s.indexOf("4") >= 0)
                        {
                            k = c;
                            break;
                        }
                        if(s.indexOf("RIGHT") >= 0)
                        {
                            k = c;
                            break;
                        }
                    }
                }

            }
            catch(Exception e) { }
            if(k == 0)
            {
                return -7;
            }
            return k;

        case 19:
            return 0xe002;

        case 16:
            try
            {
                String s;
                if((s = getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0 && s.indexOf("4") >= 0)
                {
                    return -4;
                }
                if(s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0)
                {
                    return -4;
                }
            }
            catch(Exception e) { }
            break;
        }
        return -7;
    }

    private int detectDevice()
    {
        // Looks for known substrings in the standard microedition.platform property first. If none
        // match, it tries loading vendor API classes one by one, and the first that loads decides
        // the code. If no class loads, a key named SOFT at code 21 or -20 gives 14; every other
        // outcome, including any exception, gives 30.
        try
        {
            String platform;
            if((platform = System.getProperty("microedition.platform")) != null)
            {
                if(platform.indexOf("Nokia") != -1)
                {
                    return 11;
                }
                if(platform.indexOf("SonyEricsson") != -1)
                {
                    return 12;
                }
                if(platform.indexOf("SunMicrosystems") != -1)
                {
                    return 18;
                }
                if(platform.indexOf("intent") != -1)
                {
                    return 19;
                }
                if(platform.indexOf("Mot") != -1 || platform.indexOf("MOT") != -1)
                {
                    return 14;
                }
                if(platform.indexOf("MAUI") != -1)
                {
                    return 21;
                }
            }
            // Fall back to probing vendor-specific API classes
            try
            {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                return 11;
            }
            catch(Exception e1)
            {
                try
                {
                    Class.forName("com.samsung.util.Vibration");
                    return 13;
                }
                catch(Exception e2)
                {
                    try
                    {
                        Class.forName("com.motorola.multimedia.Vibrator");
                        return 14;
                    }
                    catch(Exception e3)
                    {
                        try
                        {
                            Class.forName("com.motorola.graphics.j3d.Effect3D");
                            return 14;
                        }
                        catch(Exception e4)
                        {
                            try
                            {
                                Class.forName("com.motorola.multimedia.Lighting");
                                return 14;
                            }
                            catch(Exception e5)
                            {
                                try
                                {
                                    Class.forName("com.motorola.multimedia.FunLight");
                                    return 14;
                                }
                                catch(Exception e6)
                                {
                                    try
                                    {
                                        Class.forName("com.siemens.mp.io.File");
                                        return 16;
                                    }
                                    catch(Exception e7)
                                    {
                                        try
                                        {
                                            Class.forName("mmpp.media.MediaPlayer");
                                            return 15;
                                        }
                                        catch(Exception e8)
                                        {
                                            try
                                            {
                                                Class.forName("mmpp.phone.Phone");
                                                return 15;
                                            }
                                            catch(Exception e9)
                                            {
                                                try
                                                {
                                                    Class.forName("mmpp.lang.MathFP");
                                                    return 15;
                                                }
                                                catch(Exception e10)
                                                {
                                                    try
                                                    {
                                                        Class.forName("mmpp.media.BackLight");
                                                        return 15;
                                                    }
                                                    catch(Exception e11)
                                                    {
                                                        try
                                                        {
                                                            Class.forName("net.rim.device.api.ui.UiApplication");
                                                            return 20;
                                                        }
                                                        catch(Exception e12)
                                                        {
                                                            try
                                                            {
                                                                // getKeyName may throw for these codes; that case
                                                                // ends at the final return of 30.
                                                                if(getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
                                                                {
                                                                    return 14;
                                                                }
                                                                if(getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0)
                                                                {
                                                                    return 14;
                                                                }
                                                                return 30;
                                                            }
                                                            catch(Exception e13) { }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return 30;
        }
        catch(Exception ex)
        {
            return 30;
        }
    }

    public static boolean isTouchInput()
    {
        if(inputMode != 1 && inputMode != 2)
        {
            return false;
        } else
        {
            return true;
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        paused = false;
        // Nothing can handle a tap during the splash, before the first screen exists.
        if(BaseScreen.currentScreen == null)
        {
            return;
        }
        // When the screen handles the drag itself, inputBusy stays set, so key presses and pointer
        // presses are dropped until pointerReleased clears it.
        if(BaseScreen.currentScreen.onPointerDrag(x, y))
        {
            inputBusy = true;
            return;
        }
        if(inputBusy)
        {
            return;
        }
        inputBusy = true;
        int k;
        // Distance is measured from the press point, so the drag becomes a direction once it is 8
        // pixels away in total; taps and unclassified moves set nothing.
        if((k = classifyPointer(pointerX, pointerY, x, y)) == 221 || k == 222 || k == 223 || k == 224)
        {
            // The first direction of a drag is locked in; a turn to another direction is ignored.
            if(dragKey != 0 && k != dragKey)
            {
                inputBusy = false;
                return;
            }
            dragKey = k;
            lastKey = k;
            previousKeyState = keyState;
            keyState = 0;
            switch(k)
            {
            case 221:
                keyState |= 1;
                break;

            case 222:
                keyState |= 2;
                break;

            case 223:
                keyState |= 4;
                break;

            case 224:
                keyState |= 8;
                break;

            default:
                break;
            }
            // Same bookkeeping as keyPressed: the direction bit becomes held and newly pressed for
            // the next frame.
            heldKeys |= keyState;
            releasedKeys &= ~keyState;
            stickyKeys &= ~keyState;
            keyState |= previousKeyState;
            // Remembering this step lets classifyPointer ignore moves under 5 pixels from it while
            // the total drag is below 10.
            dragX = x;
            dragY = y;
            inputBusy = false;
            return;
        } else
        {
            inputBusy = false;
            return;
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        paused = false;
        // Nothing can handle a tap during the splash, before the first screen exists.
        if(BaseScreen.currentScreen == null)
        {
            return;
        }
        if(inputBusy)
        {
            return;
        }
        inputBusy = true;
        // The first tap switches to touch mode and saves it; later layoutBars calls then use the
        // full strip height.
        if(inputMode != 1)
        {
            inputMode = 1;
            RecordStorage.saveData(dataPath);
        }
        int k;
        // A press is classified as a tap at one point, so only the tap rules of classifyPointer
        // apply. The drag state is reset for a new gesture.
        lastKey = k = classifyPointer(x, y, x, y);
        pointerX = x;
        pointerY = y;
        dragX = -1;
        dragY = -1;
        dragKey = 0;
        // Fire (225) is not pressed here; pointerReleased injects it on release.
        if(k == 225)
        {
            inputBusy = false;
            return;
        }
        // Only these codes set a bit on press; 0 and other results leave the masks alone. '#' and
        // '*' arrive as 35 and 42, the values classifyPointer returns, not 211 and 212.
        if(k == -201 || k == -202 || k == 42 || k == 35 || k == 201 || k == 203 || k == 205 || k == 207 || k == 209 || k == 223 || k == 224 || k == 221 || k == 222)
        {
            lastKey = k;
            previousKeyState = keyState;
            keyState = 0;
            switch(k)
            {
            case -201: 
                keyState |= 0x20;
                break;

            case -202: 
                keyState |= 0x40;
                break;

            case 42: // '*'
                keyState |= 0x400000;
                break;

            case 35: // '#'
                keyState |= 0x800000;
                break;

            case 201:
                keyState |= 0x1000;
                break;

            case 203:
                keyState |= 0x4000;
                break;

            case 205:
                keyState |= 0x10000;
                break;

            case 207:
                keyState |= 0x40000;
                break;

            case 209:
                keyState |= 0x100000;
                break;

            case 221:
                keyState |= 1;
                break;

            case 222:
                keyState |= 2;
                break;

            case 223:
                keyState |= 4;
                break;

            case 224:
                keyState |= 8;
                break;

            default:
                break;
            }
            heldKeys |= keyState;
            releasedKeys &= ~keyState;
            stickyKeys &= ~keyState;
            keyState |= previousKeyState;
        }
        inputBusy = false;
    }

    protected final void pointerReleased(int x, int y)
    {
        paused = false;
        // Nothing can handle a tap during the splash, before the first screen exists.
        if(BaseScreen.currentScreen == null)
        {
            return;
        }
        // Unlike the other callbacks this one does not check inputBusy: it always runs and clears
        // the flag at the end.
        inputBusy = true;
        pointerX = -1;
        pointerY = -1;
        // If the screen does not take the release and the tap was fire, the fire bit is pressed
        // here and the screen gets the same key handling paint would give it.
        if(!BaseScreen.currentScreen.onPointerReleased(y))
        {
            if(lastKey == 225)
            {
                previousKeyState = keyState;
                keyState = 0;
                keyState |= 0x10;
                heldKeys |= keyState;
                releasedKeys &= ~keyState;
                stickyKeys &= ~keyState;
                keyState |= previousKeyState;
                if(!currentScreen.updateState())
                {
                    if(pendingKeys != 0)
                    {
                        handleFrameAction();
                    }
                }
            }
        }
        // Releases whatever lastKey holds by the same rules as keyReleased. A fire bit pressed
        // just above has not been seen by any frame, so it stays held and marked released, and the
        // next frame still reports it once.
        lastReleasedKey = lastKey;
        previousKeyState = keyState;
        keyState = -1;
        switch(lastKey)
        {
        case -201: 
            keyState &= ~0x20;
            break;

        case -202: 
            keyState &= ~0x40;
            break;

        case 42: // '*'
            keyState &= ~0x400000;
            break;

        case 35: // '#'
            keyState &= ~0x800000;
            break;

        case 201:
            keyState &= ~0x1000;
            break;

        case 203:
            keyState &= ~0x4000;
            break;

        case 205:
            keyState &= ~0x10000;
            break;

        case 207:
            keyState &= ~0x40000;
            break;

        case 209:
            keyState &= ~0x100000;
            break;

        case 221:
            keyState &= ~1;
            break;

        case 222:
            keyState &= ~2;
            break;

        case 223:
            keyState &= ~4;
            break;

        case 224:
            keyState &= ~8;
            break;

        case 225:
            keyState &= ~0x10;
            break;

        default:
            break;
        }
        heldKeys &= ~(~keyState & stickyKeys);
        stickyKeys &= heldKeys;
        releasedKeys |= ~keyState;
        releasedKeys &= heldKeys;
        keyState = keyState & previousKeyState;
        // Ends the drag lock for the next gesture.
        dragKey = 0;
        inputBusy = false;
    }

    // Turns a tap (short move) into a soft key or screen action, a longer move into a direction
    private static int classifyPointer(int x1, int y1, int x2, int y2)
    {
        // d is the larger of |dx| and |dy|; below 8 the gesture is a tap at (x1, y1).
        int dx = x2 - x1;
        int dy = y2 - y1;
        int d;
        if((d = Math.abs(dx) >= Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) < 8)
        {
            // Bottom bar at width 240: left soft key for x up to 55, right soft key from 185, '#'
            // for 70 to 110, '*' for 130 to 170, key 5 for 100 to 140. The checks run in that
            // order, so 100 to 110 is '#' and 130 to 140 is '*'. Other x in the bar give 0.
            if(y1 >= screenHeight - barHeight && y1 <= screenHeight)
            {
                if(x1 <= screenWidth / 4 - 5 && x1 >= 0)
                {
                    return -201;
                }
                if(x1 <= screenWidth && x1 >= screenWidth * 3 / 4 + 5)
                {
                    return -202;
                }
                if(x1 <= screenWidth * 3 / 8 + 20 && x1 >= screenWidth * 3 / 8 - 20)
                {
                    return 35;
                }
                if(x1 <= screenWidth * 5 / 8 + 20 && x1 >= screenWidth * 5 / 8 - 20)
                {
                    return 42;
                }
                if(x1 <= screenWidth / 2 + 20 && x1 >= screenWidth / 2 - 20)
                {
                    return 205;
                }
            } else
            {
                // Top-bar taps give 0 until settings.startupLoaded. On a HomeScreen or
                // ChannelListCanvas with a title bar, the first tap sets titleHighlight and gives
                // up (221), and the next gives fire (225). Elsewhere the left eighth gives 223 and
                // the right eighth 224; at width 240 that is x up to 30 or from 210.
                if(y1 >= 0 && y1 <= barHeight + 1)
                {
                    if(settings.startupLoaded)
                    {
                        if(BaseScreen.currentScreen.hasTitleBar && (BaseScreen.currentScreen instanceof HomeScreen || BaseScreen.currentScreen instanceof ChannelListCanvas))
                        {
                            if(BaseScreen.currentScreen.titleHighlight)
                            {
                                return 225;
                            }
                            BaseScreen.currentScreen.titleHighlight = true;
                            return 221;
                        }
                        if(x1 >= 0 && x1 <= screenWidth / 8)
                        {
                            return 223;
                        }
                        if(x1 <= screenWidth && x1 >= 7 * screenWidth / 8)
                        {
                            return 224;
                        }
                    }
                    return 0;
                }
                // Outside HomeScreen, a strip barHeight wide at the right edge gives up in the top
                // quarter below the bar and down in the bottom quarter above the bottom bar.
                // Example at 240 by 320 with barHeight 20: x from 220, up for y 21 to 80, down for
                // y 240 to 299.
                if(!(BaseScreen.currentScreen instanceof HomeScreen) && x1 <= screenWidth && x1 >= screenWidth - barHeight)
                {
                    if(y1 >= barHeight + 1 && y1 <= screenHeight / 4)
                    {
                        return 221;
                    }
                    if(y1 >= 3 * screenHeight / 4 && y1 <= screenHeight - barHeight - 1)
                    {
                        return 222;
                    }
                }
                // handlePointer lets the screen claim the tap; a claimed tap becomes fire.
                if(BaseScreen.currentScreen.handlePointer(x1, y1))
                {
                    return 225;
                }
            }
            return 0;
        }
        // A drag of 8 or 9 pixels must also be 5 pixels from the last accepted step, so small
        // wobbles around the threshold produce no key.
        if(d < 10 && dragX != -1 && dragY != -1)
        {
            int ddx = x2 - dragX;
            int ddy = y2 - dragY;
            if((Math.abs(ddx) >= Math.abs(ddy) ? Math.abs(ddx) : Math.abs(ddy)) < 5)
            {
                return 0;
            }
        }
        // Horizontal wins ties. Each axis maps opposite to the finger: moving left gives 224
        // (right), right gives 223 (left), up gives 222 (down) and down gives 221 (up). Example:
        // from (100, 100) to (80, 105), d is 20, |dx| is larger and dx < 0, so 224.
        if(Math.abs(dx) >= Math.abs(dy))
        {
            if(dx < 0)
            {
                return 224;
            } else
            {
                return 223;
            }
        }
        if(dy < 0)
        {
            return 222;
        } else
        {
            return 221;
        }
    }

    protected final void sizeChanged(int w, int h)
    {
        // Full-screen mode is requested again on every change. Only a running app with a screen
        // and a built bar strip lays out again; in low-memory mode slot 3 stays null, so size
        // changes are ignored. The current screen's activateSelected then runs, as after the
        // display-mode change in paint.
        setFullScreenMode(true);
        if(BaseScreen.currentScreen == null)
        {
            return;
        }
        if(running)
        {
            if(w != screenWidth || h != screenHeight)
            {
                if(images[3] == null)
                {
                    return;
                }
                screenWidth = w;
                screenHeight = h;
                layoutBars();
                unnamed.ImageFactory.gc(false);
                currentScreen.activateSelected();
                return;
            }
        }
    }

    public final void createSoftButton()
    {
        // Built during startup right after the fonts, from /fnb.png and the ten widths in
        // fnbWidths.
        softButton = new DigitFont("/fnb.png", 23, 30, 3, fnbWidths, 0xff0000);
    }

    /**
     * Font choice is by measured memory, then screen size and fontSize. Thresholds: below
     * 1,024,000 (0xfa000) the single small font is used and lowMemory is set. Below 1,536,000
     * (0x177000) set 0 is used, and at 4,000,000 the next tier starts. Bigger screens move up by
     * two sets.
     */
    public final void loadFonts()
    {
        // Every font is dropped and collected before loading, so only one font set's images are
        // held at a time.
        regularFont = null;
        mediumFont = null;
        largeFont = null;
        boldFont = null;
        boldFontAlt = null;
        unnamed.ImageFactory.gc(false);
        // Example: 2,000,000 bytes with fontSize 1 loads set 1, which loadFontSet handles in its
        // default branch. A 480 by 640 screen with 5,000,000 bytes and fontSize 0 loads set 2.
        if(memorySize < 0xfa000)
        {
            loadFontSet(-1);
            lowMemory = true;
        } else
        if(memorySize < 0x177000)
        {
            loadFontSet(0);
        } else
        if(memorySize < 4000000)
        {
            if(unnamed.NewsImageLoader.fontSize == 0)
            {
                loadFontSet(0);
            } else
            if(unnamed.NewsImageLoader.fontSize == 1)
            {
                loadFontSet(1);
            } else
            {
                loadFontSet(2);
            }
        } else
        if(screenWidth <= 320)
        {
            if(unnamed.NewsImageLoader.fontSize == 0)
            {
                loadFontSet(0);
            } else
            if(unnamed.NewsImageLoader.fontSize == 1)
            {
                loadFontSet(1);
            } else
            {
                loadFontSet(2);
            }
        } else
        if(screenWidth > 360 && screenHeight > 360)
        {
            if(unnamed.NewsImageLoader.fontSize == 0)
            {
                loadFontSet(2);
            } else
            if(unnamed.NewsImageLoader.fontSize == 1)
            {
                loadFontSet(3);
            } else
            {
                loadFontSet(4);
            }
        } else
        if(unnamed.NewsImageLoader.fontSize == 0)
        {
            loadFontSet(2);
        } else
        if(unnamed.NewsImageLoader.fontSize == 1)
        {
            loadFontSet(3);
        } else
        {
            loadFontSet(4);
        }
        // A set that left regularFont null is followed by set 1 when memory exceeds 1,024,000,
        // then by set -1.
        if(regularFont == null)
        {
            if(memorySize > 0xfa000)
            {
                loadFontSet(1);
            }
            if(regularFont == null)
            {
                loadFontSet(-1);
            }
        }
        // Brightness is the plain average of the three channels. Example: 0x808080 gives (128 +
        // 128 + 128) / 3 = 128.
        int darkColor = themeColors[colorTheme][1];
        int lightColor = themeColors[colorTheme][3];
        int midColor = themeColors[colorTheme][4];
        darkLuma = ((darkColor >> 16 & 0xff) + (darkColor >> 8 & 0xff) + (darkColor & 0xff)) / 3;
        lightLuma = ((lightColor >> 16 & 0xff) + (lightColor >> 8 & 0xff) + (lightColor & 0xff)) / 3;
        midLuma = ((midColor >> 16 & 0xff) + (midColor >> 8 & 0xff) + (midColor & 0xff)) / 3;
        // On screens at least 360 wide with fontSize 2, cellWidth is the getFont width of a fixed
        // label plus 4, replacing layoutBars' value.
        if(screenWidth >= 360 && unnamed.NewsImageLoader.fontSize == 2)
        {
            cellWidth = getFont().stringWidth("Gia Vang", -1) + 4;
        }
    }

    private void loadFontSet(int set)
    {
        // Sets -1, 0, 2, 3 and 4 have their own cases; 1 and any other value use the default case.
        // Each set tints regular and large fonts with slot 2 and the bold font with slot 1, adding
        // the slot-3 bold only when slots 1 and 3 differ. Set -1 loads only a small regular font
        // with colour 0, so every other getter falls back to it.
        switch(set)
        {
        case -1: 
            regularFont = new BitmapFont("/fs.png", 9, 14, 0, smallFontWidths, 0);
            break;

        case 0:
            regularFont = new BitmapFont("/fs.png", 9, 14, 0, smallFontWidths, themeColors[colorTheme][2]);
            // Set 0 gets a large font only at 1,536,000 bytes or more.
            if(memorySize >= 0x177000)
            {
                largeFont = new BitmapFont("/f100.png", 11, 18, 0, font100Widths, themeColors[colorTheme][2]);
            }
            boldFont = new BitmapFont("/fbs.png", 10, 16, 0, smallBoldFontWidths, themeColors[colorTheme][1]);
            if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
            {
                boldFontAlt = new BitmapFont("/fbs.png", 10, 16, 0, smallBoldFontWidths, themeColors[colorTheme][3]);
            }
            break;

        case 2:
            regularFont = new BitmapFont("/f100.png", 11, 18, 0, font100Widths, themeColors[colorTheme][2]);
            largeFont = new BitmapFont("/f144.png", 16, 25, 0, font144Widths, themeColors[colorTheme][2]);
            boldFont = new BitmapFont("/fbl.png", 12, 22, 0, largeBoldFontWidths, themeColors[colorTheme][1]);
            if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
            {
                boldFontAlt = new BitmapFont("/fbl.png", 12, 22, 0, largeBoldFontWidths, themeColors[colorTheme][3]);
            }
            break;

        case 3:
            regularFont = new BitmapFont("/f120.png", 13, 20, 0, font120Widths, themeColors[colorTheme][2]);
            largeFont = new BitmapFont("/f144.png", 16, 25, 0, font144Widths, themeColors[colorTheme][2]);
            boldFont = new BitmapFont("/fbvl.png", 17, 27, -1, veryLargeBoldFontWidths, themeColors[colorTheme][1]);
            if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
            {
                boldFontAlt = new BitmapFont("/fbvl.png", 17, 27, -1, veryLargeBoldFontWidths, themeColors[colorTheme][3]);
            }
            break;

        case 4:
            regularFont = new BitmapFont("/f120.png", 13, 20, 0, font120Widths, themeColors[colorTheme][2]);
            largeFont = new BitmapFont("/f172.png", 19, 30, 0, font172Widths, themeColors[colorTheme][2]);
            boldFont = new BitmapFont("/fbh.png", 19, 30, -1, hugeBoldFontWidths, themeColors[colorTheme][1]);
            if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
            {
                boldFontAlt = new BitmapFont("/fbh.png", 19, 30, -1, hugeBoldFontWidths, themeColors[colorTheme][3]);
            }
            break;

        default:
            // The default set's regular font is /f100.png at 4,000,000 bytes or more, otherwise
            // /fs.png.
            if(memorySize >= 4000000)
            {
                regularFont = new BitmapFont("/f100.png", 11, 18, 0, font100Widths, themeColors[colorTheme][2]);
            } else
            {
                regularFont = new BitmapFont("/fs.png", 9, 14, 0, smallFontWidths, themeColors[colorTheme][2]);
            }
            largeFont = new BitmapFont("/f120.png", 13, 20, 0, font120Widths, themeColors[colorTheme][2]);
            boldFont = new BitmapFont("/fbn.png", 10, 18, 0, narrowBoldFontWidths, themeColors[colorTheme][1]);
            if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
            {
                boldFontAlt = new BitmapFont("/fbn.png", 10, 18, 0, narrowBoldFontWidths, themeColors[colorTheme][3]);
            }
            break;
        }
    }

    public final void releaseBoldFontAlt()
    {
        // After this, getBoldFont returns getFont until ensureBoldFont rebuilds the tint.
        if(boldFontAlt != null)
        {
            boldFontAlt = null;
        }
    }

    public final void ensureBoldFont()
    {
        // Rebuilds the slot-3 tint for the loaded bold font, which is identified by its cell size,
        // so the pairs below must match those in loadFontSet. Below 4,000,000 bytes, if free heap
        // is under 500,000, unused loader images are released and memory collected first.
        if(lowMemory)
        {
            return;
        }
        if(memorySize < 4000000)
        {
            if(Runtime.getRuntime().freeMemory() < 500000L)
            {
                session.releaseUnusedImages();
                unnamed.ImageFactory.gc(true);
            }
        }
        if(boldFontAlt == null)
        {
            if(boldFont != null)
            {
                if(themeColors[colorTheme][3] != themeColors[colorTheme][1])
                {
                    // A bold font whose cell size is not listed leaves boldFontAlt null.
                    if(boldFont.getCellWidth() == 10 && boldFont.getCellHeight() == 16)
                    {
                        boldFontAlt = new BitmapFont("/fbs.png", 10, 16, 0, smallBoldFontWidths, themeColors[colorTheme][3]);
                    } else
                    if(boldFont.getCellWidth() == 10 && boldFont.getCellHeight() == 18)
                    {
                        boldFontAlt = new BitmapFont("/fbn.png", 10, 18, 0, narrowBoldFontWidths, themeColors[colorTheme][3]);
                    } else
                    if(boldFont.getCellWidth() == 12 && boldFont.getCellHeight() == 22)
                    {
                        boldFontAlt = new BitmapFont("/fbl.png", 12, 22, 0, largeBoldFontWidths, themeColors[colorTheme][3]);
                    } else
                    if(boldFont.getCellWidth() == 17 && boldFont.getCellHeight() == 27)
                    {
                        boldFontAlt = new BitmapFont("/fbvl.png", 17, 27, -1, veryLargeBoldFontWidths, themeColors[colorTheme][3]);
                    } else
                    if(boldFont.getCellWidth() == 19 && boldFont.getCellHeight() == 30)
                    {
                        boldFontAlt = new BitmapFont("/fbh.png", 19, 30, -1, hugeBoldFontWidths, themeColors[colorTheme][3]);
                    }
                }
                return;
            }
        }
    }

    public static int getFontTier()
    {
        // Example: 2,000,000 bytes on a 240-wide screen gives 2, and on a 200-wide screen 1.
        // Exactly 1,536,000 bytes passes the first test but gives 1 at the third.
        if(memorySize < 0x177000 || screenWidth < 176)
        {
            return 0;
        }
        if(memorySize >= 4000000 && screenWidth >= 240)
        {
            return 2;
        }
        if(memorySize <= 0x177000 || screenWidth < 240)
        {
            return 1;
        } else
        {
            return 2;
        }
    }

    public static int getScreenSizeTier()
    {
        // A width class from memory alone, except that type 14 narrower than 320 always gives 128.
        // Example: 1,200,000 bytes gives 176.
        if(deviceType == 14 && screenWidth < 320)
        {
            return 128;
        }
        if(memorySize >= 4000000)
        {
            return 360;
        }
        if(memorySize >= 0x177000)
        {
            return 240;
        }
        if(memorySize >= 0xfa000)
        {
            return 176;
        } else
        {
            return 128;
        }
    }

    // Each line is a two-digit id, '#', then the text
    static int loadTextFile(String path, int ids[], StringBuffer strings[])
    {
        int fragments = 0;
        try
        {
            // At most 6500 bytes are read, so a longer file is cut there; the bytes are decoded as
            // UTF-8.
            byte buffer[] = new byte[6500];
            int length;
            byte bytes[] = new byte[length = readResource(path, buffer)];
            System.arraycopy(buffer, 0, bytes, 0, length);
            String text = new String(bytes, "UTF-8");
            int idDigit = 1;
            ids[0] = 0;
            for(int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if(idDigit < 2)
                {
                    if(c == '#')
                    {
                        idDigit = 2;
                        continue;
                    }
                    if(idDigit == 1)
                    {
                        // idDigit counts down the id digits: 1 means tens, 0 means units, and 2 means
                        // the id has ended. Digits are taken as c - '0' without checking.
                        ids[fragments] = ids[fragments] + (c - 48) * 10;
                    } else
                    {
                        ids[fragments] = ids[fragments] + (c - 48);
                    }
                    idDigit--;
                    // A fresh empty buffer is made at each id digit, so the text of a line starts
                    // empty.
                    strings[fragments] = new StringBuffer(1);
                    strings[fragments].setLength(0);
                    continue;
                }
                // Carriage returns are skipped, so CRLF line ends give the same result as plain
                // newlines.
                if(c == '\r')
                {
                    continue;
                }
                if(c == '\n')
                {
                    // A line beyond the arrays' length throws, and the catch ends the load with
                    // the lines read so far.
                    fragments++;
                    idDigit = 1;
                    ids[fragments] = 0;
                    continue;
                }
                strings[fragments].append(c);
            }

        }
        catch(Exception e) { }
        return fragments;
    }

    public static Image loadImage(String filePath)
    {
        // Any failure to create the image yields null rather than an exception.
        Image image = null;
        try
        {
            image = Image.createImage(filePath);
        }
        catch(Exception e)
        {
        }
        return image;
    }

    // Estimates usable heap by allocating 100 KB blocks until memory runs out
    private static int detectMemory()
    {
        try
        {
            // A total heap already above 4,000,000 is returned as is, without probing.
            Runtime.getRuntime().gc();
            int memory = (int)Runtime.getRuntime().totalMemory();
            if(memory > 4000000)
            {
                return memory;
            }
            Vector blocks = new Vector();
            int allocated = 0;
            // allocated is set before each attempt, so it includes the block that fails. Example:
            // if the fifth 102,400-byte block fails, the estimate is 5 × 102,400 = 512,000. At
            // most 60 blocks, 6,144,000 bytes, are tried.
            int count = 1;
            do
            {
                if(count > 60)
                {
                    break;
                }
                allocated = count;
                try
                {
                    byte block[];
                    (block = new byte[0x19000])[111] = 111;
                    blocks.addElement(block);
                }
                catch(OutOfMemoryError oe)
                {
                    (new StringBuffer()).append("Check memory full at: ").append(allocated * 0x19000).toString();
                    break;
                }
                catch(Exception e)
                {
                    break;
                }
                count++;
            } while(true);
            // Blocks are freed and collected before returning; the larger of total heap and
            // estimate is returned.
            blocks.removeAllElements();
            unnamed.ImageFactory.gc(true);
            if(allocated * 0x19000 > memory)
            {
                memory = allocated * 0x19000;
            }
            return memory;
        }
        catch(OutOfMemoryError oe)
        {
            // Any error during measuring yields 500,000.
            return 0x7a120;
        }
        catch(Exception e)
        {
            return 0x7a120;
        }
    }

    private static int readResource(String path, byte buffer[])
    {
        // Reads until end of stream or until the buffer is full, so a larger resource is cut at
        // the buffer size. Any exception returns the bytes read so far. path.getClass() is
        // String.class, and the leading '/' makes the path absolute within the resources.
        int filled = 0;
        try
        {
            DataInputStream in;
            int bytesRead;
            in = new DataInputStream(path.getClass().getResourceAsStream(path));
            do
            {
                bytesRead = in.read(buffer, filled, buffer.length - filled);
                if(bytesRead > 0)
                {
                    filled += bytesRead;
                }
            } while(bytesRead != -1 && filled < buffer.length);
            in.close();
            unnamed.ImageFactory.gc(false);
            return filled;
        }
        catch(Exception e)
        {
        }
        return filled;
    }

    static 
    {
        // A canvas exists as soon as the class loads; run() later points instance at the canvas
        // whose thread is running.
        instance = new BaoNetCanvas();
    }
}
