/*
 * Draws centred digit strings from one horizontal strip image recoloured through PngLoader,
 * cutting each digit out with a clip rectangle while spaces only advance the pen.
 */
package com.fenravan.baonet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitFont
{
    /**
     * The colour is fixed, so the strip loads through PngLoader with palette index 0 set to that
     * colour's red, green and blue bytes; cells are fixed at 23 by 30 pixels with 3 pixels between
     * glyphs, and only the path and width table come from the arguments.
     */
    DigitFont(String fontImgPath, int viewTop, int fontHeight, int lineSpacing, byte charWidthTable[], int targetFontColor)
    {
        color = 16711680; 
        if(0xffffff != color)
        {
            byte colorTable[] = new byte[8];
            colorTable[0] = 0;
            colorTable[1] = (byte)(color >> 16);
            colorTable[2] = (byte)(color >> 8);
            colorTable[3] = (byte)color;
            fontImage = (new PngLoader(fontImgPath, colorTable, 1)).getImage();
        }
        else
        {
            fontImage = BaoNetCanvas.loadImage(fontImgPath);
        }
        cellWidth  = 23;
        cellHeight = 30;
        height = 30;
        hSpacing = 3;
        charWidths = charWidthTable;
        padding = 0;
    }

    public final int getHeight()
    {
        return height;
    }
 
    /**
     * First pass: each digit advances hSpacing plus its charWidths entry, a space 3 + 23/2 = 14,
     * any other character 0; half the sum is taken off x and 15 off y to centre the text.
     */
    public final int drawString(Graphics g, int x, int y, String str, int offsetX, int spaceBetweenChars)
    {
        if(fontImage != null? null != str: false)
        {
            int imgIndex = 0;
            int len = str.length();
            int pos = len;
            int width =  0;
            if (-1 == pos) 
            {
                pos = str.length();
            }
            for (int charIndex = 0;  charIndex < pos;  ++charIndex)
            {
                char c = str.charAt(charIndex);
                int charLen;
                if (' ' == c)
                {
                    charLen = hSpacing + (cellWidth >> 1);
                }
                else
                {
                    imgIndex = digitIndex(c);
                    charLen = -1 == imgIndex ? 0 : hSpacing + charWidths[imgIndex];
                }
                width += charLen;
            }
            int posx = x - (width / 2);
            int posy = y - (height / 2);
            int startX = posx;
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            for(int i = 0; i < len; ++i)
            {
                char currentChar;
                imgIndex = digitIndex(currentChar = str.charAt(i));
                if(-1 == imgIndex)
                {
                    if(' ' == currentChar)
                    {
                        posx += hSpacing + (cellWidth >> 1);
                    }
                }
                else
                {
                    // The saved clip is restored before each glyph so clips do not accumulate;
                    // shifting the strip left 23 pixels per digit and anchoring top-left (20 in
                    // MIDP) leaves only that digit's cell visible.
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    g.clipRect(posx, posy, charWidths[imgIndex], height);
                    g.drawImage(fontImage, posx - cellWidth * (imgIndex % 14), posy - 0 * cellHeight, 20);
                    posx += hSpacing + charWidths[imgIndex];
                }
            }
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            // The returned width equals the first pass's sum; 0 when the image or string is null.
            return posx - startX;
        }
        return 0;
    }
    
    /**
     * '0' to '9' map to cells 0 to 9; every other code gives -1.
     */
    private static int digitIndex(int unicode)
    {
        if (unicode >= 0x0030 && unicode <= 0x0039)
        {
            return unicode - 0x0030;
        }
        return -1;
    }
    private int cellWidth;
    private int cellHeight;
    private int height;
    private Image fontImage;
    private int hSpacing; 
    private byte charWidths[]; 
    private int color;
    private int padding = 0;
}
