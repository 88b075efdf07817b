package com.fenravan.baonet;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageFactory;

/**
 * Bitmap font support
 */
public class BitmapFont {
    /** The image containing the font glyphs */
    private Image glyphImage;
    /** The width of each cell in the image */
    private int cellWidth;
    /** The height of each cell in the image */
    private int cellHeight;
    /** Number of pixels between each character */
    private int spacing;
    /** Width of each glyph */
    private byte[] glyphWidths;

    /**
     * The effect to apply to the image, 0 for none
     */
    private int effect;

    /**
     * Create a bitmap font given source image and paramters for its usage.
     * 
     * @param imageFileName
     *            the image name to load the font from. The image must have the exact same amount of space for each
     *            character, and it must be a grid-aligned.
     * @param charWidth
     *            the width of each character cell.
     * @param charHeight
     *            the height of each character cell.
     * @param spacing
     *            to be added after each character.
     * @param glyphWidths
     *            the width of each character inside a character box.
     * @param effect
     *            the effect to apply to the loaded image, 0 for none.
     */
    BitmapFont(String imageFileName, int charWidth, int charHeight, int spacing, byte[] glyphWidths, int effect) {
        this.effect = effect;

        if (this.effect != 0) {
            this.glyphImage = BaoNetCanvas.loadImage(imageFileName);
            this.glyphImage = ImageFactory.applyEffect(this.glyphImage, this.effect);
        } else {
            this.glyphImage = BaoNetCanvas.loadImage(imageFileName);
        }

        this.cellWidth = charWidth;
        this.cellHeight = charHeight;
        this.spacing = spacing;
        this.glyphWidths = glyphWidths;
    }

    /**
     * Get the index of the glyph of the passed character
     * 
     * @param ch
     *            character whose properties to be retrieved
     * @return -1 if not available else index
     */
    private int glyphIndex(char ch) {
        switch (ch) {
        case '`':
            return 87;
        case 'w':
            return 64;
        case '!':
            return 4;
        case '/':
            return 55;
        case '$':
            return 1;
        case '?':
            return 27;
        case ';':
            return 31;
        case 'W':
            return 15;
        case 'M':
            return 43;
        case 'K':
            return 45;
        default:
            // Printable ASCII maps straight onto the first 95 cells, so 'A' (65) is glyph 33. The
            // cases above send those characters to other cells instead.
            if (ch >= 32 && ch <= 126)
                return ch - 32;
            else {
                // Vietnamese letters follow the printable ASCII glyphs
                String vietnameseChars = "\u00e0\u00e1\u1ea3\u00e3\u1ea1\u00e8\u00e9\u1ebb\u1ebd\u1eb9\u00ea\u1ec1\u1ebf\u1ec3\u1ec5\u1ec7\u00ec\u00ed\u1ec9\u0129\u1ecb\u00f2\u00f3\u1ecf\u00f5\u1ecd\u00f4\u1ed3\u1ed1\u1ed5\u1ed7\u1ed9\u01a1\u1edd\u1edb\u1edf\u1ee1\u1ee3\u00f9\u00fa\u1ee7\u0169\u1ee5\u01b0\u1eeb\u1ee9\u1eed\u1eef\u1ef1\u1ef3\u00fd\u1ef7\u1ef9\u1ef5\u00c0\u00c1\u1ea2\u00c3\u1ea0\u00c8\u00c9\u1eba\u1ebc\u1eb8\u00ca\u1ec0\u1ebe\u1ec2\u1ec4\u1ec6\u00d2\u00d3\u1ece\u00d5\u1ecc\u00d4\u1ed2\u1ed0\u1ed4\u1ed6\u1ed8\u01a0\u1edc\u1eda\u1ede\u1ee0\u1ee2\u00d9\u00da\u1ee6\u0168\u1ee4\u00cc\u01af\u00cd\u1eea\u1ec8\u1ee8\u0128\u1eec\u1eca\u1eee\u00b0\u1ef0\u1ef2\u00dd\u1ef6\u1ef8\u1ef4\u0103\u1eb1\u1eaf\u1eb3\u1eb5\u1eb7\u00e2\u1ea7\u1ea5\u1ea9\u1eab\u1ead\u0111\u0102\u1eb0\u1eae\u1eb2\u1eb4\u1eb6\u00c2\u1ea6\u1ea4\u1ea8\u1eaa\u1eac\u0110";
                for (int i = 0; i < vietnameseChars.length(); ++i)
                {
                    // The letters take the cells after the 95 ASCII glyphs, so the first letter in
                    // the list is glyph 95.
                    if (vietnameseChars.charAt(i) == ch)
                        return i + 95;
                }
                // A character with no glyph gets -1. Callers treat it as zero width, and
                // drawString skips it.
                return -1;
            }
        }

    }

    public final int getCellHeight() {
        return cellHeight;
    }

    /**
     * Get width of each character's cell
     */
    public final int getCellWidth() {
        return cellWidth;
    }

    /**
     * return the width of the character on screen if to be drawn
     * 
     * @param ch
     *            character to be drawn
     * @return 0 if not found else char width
     */
    public final int charAdvance(char ch) {
        // A space is half a cell wide plus the spacing. With cellWidth 10 and spacing 1 that is 6.
        if (' ' == ch)
            return spacing + (cellWidth >> 1);
        int glyphIndex = glyphIndex(ch);
        if (-1 == glyphIndex)
            return 0;
        return spacing + glyphWidths[glyphIndex];
    }

    /**
     * calculate the width of the string to be drawn with font
     * 
     * @param str
     *            string to be drawn
     * @param count
     *            length of string. equivalent to {passed string}.length() if -1 passed. 0 for return 0
     * @return width of string to be drawn
     */
    public final int stringWidth(String str, int count) {
        // When count is -1 the whole string is measured. Any other count must not be longer than
        // the string.
        if (-1 == count) // get the whole length
            count = str.length();

        int width = 0;
        for (int i = 0; i < count; ++i)
            width += charAdvance(str.charAt(i));
        return width;
    }

    /**
     * draw text with font on a single line.
     * 
     * @param g
     *            graphics object to draw on
     * @param x
     *            position to draw at
     * @param y
     *            position to draw at
     * @param str
     *            string to be drawn
     * @param count
     *            not used, the whole string is drawn
     * @param anchor
     *            bit flags: 1 skips measuring the string, 2 centers horizontally, 4 aligns right, 8 centers
     *            vertically, 16 aligns bottom
     * @return width drawn. 0 if image failed to load or string is null
     */
    public final int drawString(Graphics g, int x, int y, String str, int count, int anchor) {
        if (null == glyphImage || null == str)
            return 0;

        int strWidth = 0;
        count = str.length();

        // With bit 1 set, strWidth is -1. Centring then moves x by -1/2, which is 0, and right
        // alignment moves x one pixel right.
        if (0 != (1 & anchor))
            strWidth = -1;
        else if (0 != (anchor & 6))
            strWidth = stringWidth(str, count);

        if (0 != (anchor & 2))
            x -= strWidth / 2;
        else if (0 != (anchor & 4))
            x -= strWidth;

        int height = cellHeight;
        if (0 != (anchor & 8))
            y -= height / 2;
        else if (0 != (anchor & 0x10))
            y -= height;

        int startX = x;

        // The caller's clip is saved so that it can be reset before each glyph and restored at the
        // end.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        for (int i = 0; i < count; ++i) {
            char ch = str.charAt(i);
            int diff = 0;
            int glyphIndex = ' ' == ch ? -1 : glyphIndex(ch);
            if (-1 == glyphIndex) { // space or missing character, only spaces advance
                if (' ' == ch) {
                    x += spacing + (cellWidth >> 1);
                }
                continue;
            }

            // A glyph is shifted within its cell only when it is wider than the cell minus the
            // spacing.
            if (glyphWidths[glyphIndex] > (cellWidth - spacing))// this character is wider than its cell
            {
                diff = glyphWidths[glyphIndex] - cellWidth;// shift the glyph within its cell
            }
            // clipRect only intersects with the current clip. Without this reset the clip would
            // shrink with every glyph until nothing is drawn.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            g.clipRect(x, y, glyphWidths[glyphIndex], cellHeight);
            // The glyph sheet is 23 cells wide. Glyph 30 sits at column 7, row 1, so the sheet is
            // drawn 7 cells left and 1 cell up from x, y, and the clip shows only that cell.
            g.drawImage(glyphImage, (x - cellWidth * (glyphIndex % 23) + diff), (y - cellHeight * (glyphIndex / 23)),
                    Graphics.TOP | Graphics.LEFT);
            x += spacing + glyphWidths[glyphIndex];

        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);// restore clip
        // The result is the distance advanced, including the spacing after the last glyph.
        return x - startX; //return the size of the drawn string on X value
    }

    /**
     * Draw the wrapped lines from startLine up to endLine (at most lineCount).
     */
    public final void drawLines(Graphics g, int x, int y, String str, int startLine, int endLine, int lineCount,
            int[] lineBreaks, int anchor) {
        if (endLine > lineCount)
            endLine = lineCount;
        for (int line = startLine; line < endLine; ++line) {
            // lineBreaks stores each line as a pair: start at index 2*line and end at 2*line+1. A
            // line whose end is 0 is not drawn.
            if (lineBreaks[(line << 1) + 1] > 0)
                drawString(g, x, y, str.substring(lineBreaks[line << 1], lineBreaks[(line << 1) + 1]), -1, anchor);
            // A line whose start equals its end still moves down one cell. Other lines also get a
            // 3 pixel gap.
            if (lineBreaks[line << 1] == lineBreaks[(line << 1) + 1])
                y += cellHeight;
            else
                y += cellHeight + 3;
        }
    }

    /**
     * Draw the wrapped lines from the first one up to endLine (at most lineCount), appending suffix to the last
     * line. firstLine and anchor are not used.
     */
    public final void drawLinesWithSuffix(Graphics g, int x, int y, String str, String suffix, int firstLine,
            int endLine, int lineCount, int[] lineBreaks, int anchor) {
        if (endLine > lineCount)
            endLine = lineCount;
        for (int line = 0; line < endLine; ++line) {
            if (lineBreaks[(line << 1) + 1] > 0) {
                // The suffix is added only when lineCount falls within endLine. If the lines are
                // cut off earlier, no suffix is drawn.
                if (line == lineCount - 1)
                    drawString(g, x, y,
                            str.substring(lineBreaks[line << 1], lineBreaks[(line << 1) + 1]).concat(suffix), -1, 8);
                else
                    drawString(g, x, y, str.substring(lineBreaks[line << 1], lineBreaks[(line << 1) + 1]), -1, 8);
            }
            if (lineBreaks[line << 1] == lineBreaks[(line << 1) + 1])
                y += cellHeight;
            else
                y += cellHeight + 3;
        }
    }

    /**
     * Draw the wrapped lines, highlighting the text between '[' and ']'. The brackets themselves are not drawn.
     */
    public final void drawHighlightedLines(Graphics g, int x, int y, String str, int unusedStart, int endLine,
            int lineCount, int[] lineBreaks, int unusedOffset, int unusedWidth, boolean unusedFlag, int anchor) {
        // bracketOpen carries an open '[' over to later lines, so a highlight can end on a
        // following line.
        int bracketOpen = 0;
        if (endLine > lineCount)
            endLine = lineCount;
        for (int line = 0; line < endLine; ++line) {
            if (lineBreaks[(line << 1) + 1] > 0) {
                String text = str.substring(lineBreaks[line << 1], lineBreaks[(line << 1) + 1]);
                int highlightStart = text.indexOf("[") + 1;
                int highlightEnd = text.indexOf(']');
                if (highlightStart > 0 && highlightEnd != -1) {
                    // Each bracket is replaced by '\n'. That character has no glyph and no
                    // advance, so the brackets take no width and are not drawn.
                    text = text.replace('[', '\n').replace(']', '\n');
                    // The offsets are pixel widths of the text before each bracket, measured after
                    // the brackets are replaced.
                    highlightStart = stringWidth(text.substring(0, highlightStart), -1);
                    highlightEnd = stringWidth(text.substring(0, highlightEnd), -1);
                } else if (highlightStart > 0) {
                    // highlight continues on the next line
                    text = text.replace('[', '\n');
                    bracketOpen = 1;
                    highlightStart = stringWidth(text.substring(0, highlightStart), -1);
                    highlightEnd = stringWidth(text, -1);
                } else if (highlightEnd != -1 && bracketOpen != 0) {
                    text = text.replace(']', '\n');
                    bracketOpen = 0;
                    highlightStart = 0;
                    highlightEnd = stringWidth(text.substring(0, highlightEnd), -1);
                }
                // On a line that has neither bracket, highlightStart is 0 and highlightEnd is -1,
                // so nothing is filled.
                if (highlightStart > 0 || highlightEnd != -1) {
                    int left = highlightStart + x;
                    int right = highlightEnd + x;
                    g.setColor(16773544);
                    g.fillRect(left, y, right - left, cellHeight);
                    g.setColor(1118668);
                    g.drawLine(left, y + cellHeight - 2, right, y + cellHeight - 2);
                }
                drawString(g, x, y, text, -1, anchor);
            }
            if (lineBreaks[line << 1] == lineBreaks[(line << 1) + 1])
                y += cellHeight;
            else
                y += cellHeight + 3;
        }
    }

    /**
     * Split the text into lines no wider than maxWidth, skipping the images after the first maxImages ones. The
     * start and end of each line are stored in lineBreaks, followed by the widest line width.
     * 
     * @return number of lines
     */
    public final int wrapTextWithImages(String str, int[] lineBreaks, int maxWidth, int unusedHeight,
            boolean unusedFlag, byte maxImages) {
        if (str == null)
            return 0;
        int lineStart = 0;
        int pos = 0;
        int breakPos = -1;
        int lines = 0;
        int lineWidth = 0;
        int widthAtBreak = 0;
        byte imageCount = 0;
        try {
            int maxLineWidth = 0;
            while (pos < str.length()) {
                char ch = str.charAt(pos);
                int width = lineWidth + charAdvance(ch);
                // '\r', '{' and '}' always end a line. '~' is allowed through but adds no width.
                if ('\r' != ch && '}' != ch && '{' != ch && width <= maxWidth) {
                    if ('~' != ch) {
                        lineWidth = width;
                        if (' ' == ch) {
                            // A break point is just after the last space that still fits, and its
                            // width includes that space.
                            breakPos = pos + 1;
                            widthAtBreak = lineWidth;
                        }
                    }
                    ++pos;
                    continue;
                }
                // Images beyond maxImages are skipped up to and past their closing '}' and any '}'
                // right after it. The line restarts after them and no line is recorded.
                if (maxImages > 0 && '{' == ch && ++imageCount > maxImages) {
                    for (pos = str.indexOf('}', pos) + 1; pos < str.length() - 1 && str.charAt(pos) == '}'; ++pos) {
                    }
                    lineStart = pos;
                    breakPos = -1;
                    lineWidth = 0;
                    widthAtBreak = 0;
                    continue;
                }
                // When a word overflows, the line goes back to the last space. A word with no
                // space before it is cut at the overflow point.
                if ('\r' != ch && '}' != ch && '{' != ch && ' ' != ch && breakPos >= 0) {
                    pos = breakPos;
                    lineWidth = widthAtBreak;
                }
                // lineBreaks must hold 2*(lines+1) ints, because the widest width is stored after
                // the last pair. If it is too short, the catch below returns the lines counted so
                // far.
                if (lineBreaks != null) {
                    lineBreaks[lines * 2] = lineStart;
                    lineBreaks[lines * 2 + 1] = pos;
                }
                if (lineWidth > maxLineWidth)
                    maxLineWidth = lineWidth;
                // skip one line break, one image mark and repeated spaces
                int seen = 0;
                char first = ch;
                do {
                    char next = str.charAt(pos);
                    if ('\r' == next) {
                        if (0 != (1 & seen))
                            break;
                        seen |= 1;
                    } else if ('}' == next) {
                        if (0 != (2 & seen))
                            break;
                        seen |= 2;
                    } else if ('{' == next) {
                        if (0 != (2 & seen))
                            break;
                        seen |= 2;
                    } else if (' ' != next || first != next) {
                        break;
                    }
                    ++pos;
                } while (pos < str.length());
                // Wrapping stops at 1000 lines, and the width entry is then not written.
                if (++lines == 1000)
                    return lines;
                lineStart = pos;
                breakPos = -1;
                lineWidth = 0;
                widthAtBreak = 0;
            }
            // Text left over after the last break becomes the final line.
            if (pos != lineStart) {
                if (lineBreaks != null) {
                    lineBreaks[lines * 2] = lineStart;
                    lineBreaks[lines * 2 + 1] = pos;
                }
                if (lineWidth > maxLineWidth)
                    maxLineWidth = lineWidth;
                ++lines;
            }
            if (lineBreaks != null) {
                // The entry after the last line holds the widest line width and a 0.
                lineBreaks[lines * 2] = maxLineWidth;
                lineBreaks[lines * 2 + 1] = 0;
            }
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Split the text into at most maxLines lines no wider than maxWidth. The start and end of each line are stored
     * in lineBreaks, followed by the widest line width.
     * 
     * @return number of lines
     */
    public final int wrapText(String str, int[] lineBreaks, int maxWidth, int maxLines, int unusedArg,
            boolean unusedFlag) {
        if (str != null && str.length() != 0) {
            int lineStart = 0;
            int pos = 0;
            int breakPos = -1;
            int lines = 0;
            int lineWidth = 0;
            int widthAtBreak = 0;
            try {
                int maxLineWidth = 0;
                while (pos < str.length()) {
                    char ch = str.charAt(pos);
                    int width = lineWidth + charAdvance(ch);
                    // This works like wrapTextWithImages but without skipping images, and it is
                    // capped at maxLines.
                    if ('\r' != ch && '}' != ch && '{' != ch && width <= maxWidth) {
                        if ('~' != ch) {
                            lineWidth = width;
                            if (' ' == ch) {
                                breakPos = pos + 1;
                                widthAtBreak = lineWidth;
                            }
                        }
                        ++pos;
                        continue;
                    }
                    if ('\r' != ch && '}' != ch && '{' != ch && ' ' != ch && breakPos >= 0) {
                        pos = breakPos;
                        lineWidth = widthAtBreak;
                    }
                    if (lineBreaks != null) {
                        lineBreaks[lines * 2] = lineStart;
                        lineBreaks[lines * 2 + 1] = pos;
                    }
                    if (lineWidth > maxLineWidth)
                        maxLineWidth = lineWidth;
                    // skip one line break, one image mark and repeated spaces
                    int seen = 0;
                    char first = ch;
                    do {
                        char next = str.charAt(pos);
                        if ('\r' == next) {
                            if (0 != (1 & seen))
                                break;
                            seen |= 1;
                        } else if ('}' == next) {
                            if (0 != (2 & seen))
                                break;
                            seen |= 2;
                        } else if ('{' == next) {
                            if (0 != (2 & seen))
                                break;
                            seen |= 2;
                        } else if (' ' != next || first != next) {
                            break;
                        }
                        ++pos;
                    } while (pos < str.length());
                    // When maxLines is reached, the width entry after the last pair is not
                    // written. A maxLines of 0 or less never stops early.
                    if (++lines == maxLines)
                        return lines;
                    lineStart = pos;
                    breakPos = -1;
                    lineWidth = 0;
                    widthAtBreak = 0;
                }
                if (pos != lineStart) {
                    if (lineBreaks != null) {
                        lineBreaks[lines * 2] = lineStart;
                        lineBreaks[lines * 2 + 1] = pos;
                    }
                    if (lineWidth > maxLineWidth)
                        maxLineWidth = lineWidth;
                    ++lines;
                }
                if (lineBreaks != null) {
                    lineBreaks[lines * 2] = maxLineWidth;
                    lineBreaks[lines * 2 + 1] = 0;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (Exception e) {
            }
            return lines;
        }
        return 0;
    }

    public BitmapFont() {
    }

    /**
     * Get the text between the given tag and the next '<'
     * 
     * @return null if not found or empty
     */
    public static String getTagValue(String xml, String tagName) {
        String open = openTag(tagName);
        int start = xml.indexOf(open) + open.length();
        int end = xml.indexOf('<', start);
        // A missing tag makes start open.length()-1, and a tag at index 0 makes it equal to
        // open.length(). The check rejects a missing tag and an empty value. Only the first
        // occurrence is read.
        if (start >= open.length() && start < end)
            return xml.substring(start, end);
        return null;
    }

    /**
     * @return the int value of the tag, -1 if missing or invalid
     */
    public static int getTagInt(String xml, String tagName) {
        String value = getTagValue(xml, tagName);
        try {
            if (value == null)
                return -1;
            // A non-numeric value is reported as -1, the same as a missing tag, so a stored -1
            // cannot be told apart.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Get the text between the given tag, searched from fromIndex, and the next '<'
     * 
     * @return null if not found or empty
     */
    public static String getTagValueFrom(String xml, String tagName, int fromIndex) {
        String open = openTag(tagName);
        // fromIndex lets callers step through repeated tags. The same bounds rule as getTagValue
        // applies.
        int start = xml.indexOf(open, fromIndex) + open.length();
        int end = xml.indexOf('<', start);
        if (start >= open.length() && start < end)
            return xml.substring(start, end);
        return null;
    }

    /**
     * @return the int value of the tag searched from fromIndex, -1 if missing or invalid
     */
    public static int getTagIntFrom(String xml, String tagName, int fromIndex) {
        String value = getTagValueFrom(xml, tagName, fromIndex);
        try {
            if (value == null)
                return -1;
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return the single character value of the tag searched from fromIndex, ' ' if missing or not one character
     */
    public static char getTagChar(String xml, String tagName, int fromIndex) {
        String value = getTagValueFrom(xml, tagName, fromIndex);
        try {
            // A value that is longer than one character is reported as a space, the same as a
            // missing one.
            if (value == null || value.length() != 1)
                return ' ';
            return value.charAt(0);
        } catch (Exception e) {
            return ' ';
        }
    }

    public static String openTag(String tagName) {
        return new StringBuffer("<").append(tagName).append('>').toString();
    }

    public static String closeTag(String tagName) {
        return new StringBuffer("</").append(tagName).append('>').toString();
    }

    public static StringBuffer buildTag(String tagName, String value) {
        return new StringBuffer("<").append(tagName).append('>').append(value).append("</").append(tagName)
                .append(">");
    }

    /**
     * Build a tag whose value has '&', '<' and '>' escaped
     */
    public static StringBuffer buildEscapedTag(String tagName, String value, boolean unusedFlag) {
        if (value != null) {
            // The extra 50 chars leave room for the tags and some escapes before the buffer grows.
            StringBuffer buffer = new StringBuffer(value.length() + 50);
            buffer.append("<").append(tagName).append('>');
            for (int i = 0; i < value.length(); ++i) {
                char ch = value.charAt(i);
                switch (ch) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                default:
                    buffer.append(ch);
                    break;
                }
            }
            buffer.append("</").append(tagName).append(">");
            return buffer;
        }
        // A null value is appended as the text "null".
        return new StringBuffer("<").append(tagName).append('>').append(value).append("</").append(tagName)
                .append(">");
    }

    public static StringBuffer buildIntTag(String tagName, int value) {
        return new StringBuffer("<").append(tagName).append('>').append(value).append("</").append(tagName)
                .append(">");
    }

    /**
     * Replace the first occurrence of target with replacement
     */
    public static String replaceFirst(String str, String target, String replacement) {
        int index = str.indexOf(target);
        if (index != -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(str.substring(0, str.indexOf(target)));
            buffer.append(replacement);
            buffer.append(str.substring(str.indexOf(target) + target.length()));
            return buffer.toString();
        }
        return str;
    }

    /**
     * Split the string on '|'; the separator argument is not used.
     */
    public static String[] split(String str, char separator) {
        // A leading or trailing '|' is padded with a space so that the loop sees a non-empty field
        // at each end.
        if (str.charAt(0) == '|')
            str = " ".concat(str);
        if (str.charAt(str.length() - 1) == '|')
            str = str.concat(" ");
        // At most 33 fields fit. More throws ArrayIndexOutOfBoundsException.
        String[] parts = new String[33];
        int start = 0;
        int end = str.indexOf('|');
        int count = 0;
        // The loop stops at the first empty field ("||"). From there, the rest of the string,
        // separators included, becomes the last field.
        for (; start >= 0 && end > start; start = end + 1, end = str.indexOf('|', start)) {
            parts[count] = str.substring(start, end);
            ++count;
        }
        if (start < str.length())
            parts[count++] = str.substring(start, str.length());
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = parts[i];
            parts[i] = null;
        }
        return result;
    }

    public static String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Returning null means the platform lacks UTF-8, so callers must handle null.
            return null;
        }
    }
}
