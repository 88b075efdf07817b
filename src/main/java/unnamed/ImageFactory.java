package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Static helpers: garbage collection, glyph recolouring, translucent images, id lists and text
 * normalisation.
 */
public final class ImageFactory {
    /**
     * The Vietnamese letters of the font (as in BitmapFont.glyphIndex) and, at the same index,
     * the ASCII letter each one is shown as without its marks.
     */
    private static final String ACCENTED = "\u00e0\u00e1\u1ea3\u00e3\u1ea1\u00e8\u00e9\u1ebb\u1ebd\u1eb9\u00ea\u1ec1\u1ebf\u1ec3\u1ec5\u1ec7\u00ec\u00ed\u1ec9\u0129\u1ecb\u00f2\u00f3\u1ecf\u00f5\u1ecd\u00f4\u1ed3\u1ed1\u1ed5\u1ed7\u1ed9\u01a1\u1edd\u1edb\u1edf\u1ee1\u1ee3\u00f9\u00fa\u1ee7\u0169\u1ee5\u01b0\u1eeb\u1ee9\u1eed\u1eef\u1ef1\u1ef3\u00fd\u1ef7\u1ef9\u1ef5\u00c0\u00c1\u1ea2\u00c3\u1ea0\u00c8\u00c9\u1eba\u1ebc\u1eb8\u00ca\u1ec0\u1ebe\u1ec2\u1ec4\u1ec6\u00d2\u00d3\u1ece\u00d5\u1ecc\u00d4\u1ed2\u1ed0\u1ed4\u1ed6\u1ed8\u01a0\u1edc\u1eda\u1ede\u1ee0\u1ee2\u00d9\u00da\u1ee6\u0168\u1ee4\u00cc\u01af\u00cd\u1eea\u1ec8\u1ee8\u0128\u1eec\u1eca\u1eee\u00b0\u1ef0\u1ef2\u00dd\u1ef6\u1ef8\u1ef4\u0103\u1eb1\u1eaf\u1eb3\u1eb5\u1eb7\u00e2\u1ea7\u1ea5\u1ea9\u1eab\u1ead\u0111\u0102\u1eb0\u1eae\u1eb2\u1eb4\u1eb6\u00c2\u1ea6\u1ea4\u1ea8\u1eaa\u1eac\u0110";
    /**
     * Must keep the same length and order as ACCENTED, because normalize maps each character by
     * its index in one string to the other.
     */
    private static final String PLAIN = "aaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyyAAAAAEEEEEEEEEEEOOOOOOOOOOOOOOOOOUUUUUIUIUIUIUIU\u00b0UYYYYYaaaaaaaaaaaadAAAAAAAAAAAAD";

    /** Set false while a view is released and true when a slide ends; nothing reads it yet. */
    private static boolean caching = true;

    /**
     * Runs the garbage collector; a full pass also gives it 50 ms to finish.
     */
    public static void gc(boolean full) {
        System.gc();
        if (full) {
            waitFor(50);
        }
    }

    public static void waitFor(long ms) {
        try {
            // An interrupt only ends the wait early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Recolours a glyph sheet: every pixel that is not fully transparent gets the colour rgb and
     * keeps its alpha. Returns img itself when it is null or memory runs out.
     */
    public static Image applyEffect(Image img, int rgb) {
        if (img == null) {
            return img;
        }
        try {
            int width = img.getWidth();
            int height = img.getHeight();
            // One int per pixel; an OutOfMemoryError here returns the original image.
            int[] pixels = new int[width * height];
            img.getRGB(pixels, 0, width, 0, 0, width, height);
            int colour = rgb & 0xFFFFFF;
            for (int i = 0; i < pixels.length; i++) {
                // Semi-transparent edge pixels keep their alpha, so antialiasing survives the
                // recolour.
                int alpha = pixels[i] & 0xFF000000;
                if (alpha != 0) {
                    pixels[i] = alpha | colour;
                }
            }
            return Image.createRGBImage(pixels, width, height, true);
        } catch (OutOfMemoryError err) {
            return img;
        }
    }

    /**
     * Creates a w x h image filled with the colour rgb at the given alpha (0 - 255).
     */
    public static Image createAlphaImage(int w, int h, int rgb, int alpha) {
        int[] pixels = new int[w * h];
        // The alpha must be 0 - 255 because it is shifted unmasked into the top byte; for example,
        // 128 with 0xFF0000 gives 0x80FF0000.
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static void setCaching(boolean enabled) {
        caching = enabled;
    }

    /**
     * This class keeps no cache of its own, so only the optional collection is left to do.
     */
    public static void releaseCache(boolean gcNow) {
        if (gcNow) {
            gc(true);
        }
    }

    /**
     * Returns the text lower-cased and/or with the Vietnamese letters mapped to ASCII (for
     * example "Kh\u00e1c" gives "khac"). A null text gives "".
     */
    public static String normalize(String s, boolean lower, boolean stripAccents) {
        if (s == null) {
            return "";
        }
        if (stripAccents) {
            StringBuffer buffer = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                int index = ACCENTED.indexOf(ch);
                // Characters not found in ACCENTED pass through unchanged.
                buffer.append(index != -1 ? PLAIN.charAt(index) : ch);
            }
            s = buffer.toString();
        }
        if (lower) {
            // Lower-casing runs after the mapping, so the mapped capitals are lowered as well.
            s = s.toLowerCase();
        }
        return s;
    }

    /**
     * Parses a comma-separated id list such as "1,2,3,". A null or empty text gives an empty
     * array.
     */
    public static long[] parseIds(String s) {
        if (s == null || s.length() == 0) {
            return new long[0];
        }
        // Each non-empty id needs at least one digit plus a separator, so length / 2 + 1 slots
        // always suffice. "1,2,3," gives 4 slots and uses 3.
        long[] ids = new long[s.length() / 2 + 1];
        int count = 0;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(',', start);
            if (end == -1) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (part.length() > 0) {
                // A part that is not a number throws NumberFormatException out of parseIds.
                ids[count++] = Long.parseLong(part);
            }
            start = end + 1;
        }
        long[] result = new long[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    /**
     * Adds id as the newest (last) entry. When ordered, an id already in the list is moved to the
     * end; otherwise it is appended only when absent. A null list counts as empty.
     */
    public static long[] addId(long[] ids, long id, boolean ordered) {
        if (ids == null) {
            ids = new long[0];
        }
        int found = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                found = i;
                break;
            }
        }
        if (found != -1) {
            if (!ordered) {
                // The same array is returned unchanged.
                return ids;
            }
            // Moves the id to the end: {5, 7, 9} with 7 gives {5, 9, 7}. The length stays the
            // same.
            long[] result = new long[ids.length];
            System.arraycopy(ids, 0, result, 0, found);
            System.arraycopy(ids, found + 1, result, found, ids.length - found - 1);
            result[ids.length - 1] = id;
            return result;
        }
        long[] result = new long[ids.length + 1];
        System.arraycopy(ids, 0, result, 0, ids.length);
        result[ids.length] = id;
        return result;
    }
}
