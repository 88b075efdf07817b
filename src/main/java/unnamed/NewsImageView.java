/*
 * Shows one news image full-screen with its text either in a band along the bottom or in a block
 * at the right, and lets the image scroll vertically by key fling or pointer drag. init wraps the
 * body text, sets textHeight and may build a shared translucent strip; it has to run before
 * onUpdate, which redraws everything into backBuffer using scrollY. Key presses only set
 * scrollVelocity, which updateTransition spends scrollStep pixels per tick, clamping scrollY and
 * repainting, while drags move scrollY directly. release drops the text, key and offsets before
 * the base class release.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NewsImageView extends BaseCanvas {
    private int newsId;
    private String imageKey;
    private String caption;
    private String bodyText;
    private int[] lineOffsets;
    private int lineCount;
    private int textHeight;
    private int scrollY;
    private int imageWidth;
    private int imageHeight;
    private int scrollStep;
    private int flingSpeed;
    private int scrollVelocity;
    private boolean showOverlay;
    private boolean sideLayout;
    /**
     * Static, so one strip is shared by every view; init rebuilds it only when it is missing or
     * narrower than needed.
     */
    private static Image gradientImage = null;
    private int dragDelta = 0;
    private int lastPointerY = 0;

    public NewsImageView(int newsId, String imageKey, String newsText, String caption, boolean unused1, boolean showOverlay) {
        this.newsId = newsId;
        this.imageKey = imageKey;
        this.caption = caption;
        this.bodyText = newsText;
        this.sideLayout = false;
        this.showOverlay = showOverlay;
    }

    public final void init(int index) {
        BaoNetCanvas.instance.ensureBoldFont();
        resetLayout();
        scrollY = 0;
        imageHeight = 0;
        // Distance a key fling travels: with contentHeight 320 it is 80, which updateTransition
        // spends as 8 ticks of scrollStep 10.
        flingSpeed = contentHeight / 4;
        scrollVelocity = 0;
        scrollStep = 10;
        try {
            if (!sideLayout) {
                if (bodyText != null) {
                    lineOffsets = new int[10];
                    // Wraps at most 10 lines into lineOffsets within contentWidth minus 16 pixels,
                    // and returns the number of lines found.
                    lineCount = BaoNetCanvas.instance.getLargeFont().wrapText(bodyText, lineOffsets, contentWidth - 16, 10, 0, false);
                    // The bottom band holds exactly two lines plus 2 pixels; a cell height of 14
                    // gives textHeight 30.
                    textHeight = (BaoNetCanvas.instance.getLargeFont().getCellHeight() << 1) + 2;
                    if (lineCount > 2) {
                        // Longer text is cut at lineOffsets[3] and given two dots, and that offset
                        // grows by 2 so the dots fall inside the drawn range.
                        bodyText = bodyText.substring(0, lineOffsets[3]).concat("..");
                        lineOffsets[3] = lineOffsets[3] + 2;
                    }
                }
                // The strip is built only when memorySize is at least 1024000; below that the text
                // is drawn without it.
                if (BaoNetCanvas.memorySize >= 1024000 && (gradientImage == null || gradientImage.getWidth() < contentWidth)) {
                    gradientImage = ImageFactory.createAlphaImage(contentWidth, textHeight, 0x00FFFFFF, 80);
                }
            } else if (bodyText != null) {
                lineOffsets = new int[36];
                // Side layout wraps into two thirds of the width, at most 18 lines, plus one line
                // for the caption drawn above the body.
                lineCount = BaoNetCanvas.instance.getLargeFont().wrapText(bodyText, lineOffsets, (contentWidth << 1) / 3, 18, 0, false) + 1;
                textHeight = BaoNetCanvas.instance.getLargeFont().getCellHeight() * lineCount + 8;
                if (BaoNetCanvas.memorySize >= 1024000) {
                    // The return only skips rebuilding the strip, since nothing follows it in
                    // init.
                    if (gradientImage != null && gradientImage.getWidth() >= (contentWidth << 1) / 3) {
                        return;
                    }
                    gradientImage = null;
                    gradientImage = ImageFactory.createAlphaImage((contentWidth << 1) / 3, textHeight, 0x00FFFFFF, 100);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void onUpdate() {
        if (backBuffer == null) {
            // Created once, at the content size, and reused on every repaint.
            backBuffer = Image.createImage(contentWidth, contentHeight);
        }
        Graphics g = backBuffer.getGraphics();
        g.setClip(0, 0, contentWidth, contentHeight);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, contentWidth, contentHeight);
        try {
            int yPos = 5 + popupOffset;
            if (NewsImageLoader.getImage(imageKey) != null) {
                imageWidth = NewsImageLoader.getImage(imageKey).getWidth();
                imageHeight = NewsImageLoader.getImage(imageKey).getHeight();
                int delta = contentHeight - textHeight - panelHeight - imageHeight;
                // If image, text band and panel all fit, the image is centred in the space above
                // the panel: contentHeight 320, panelHeight 40, imageHeight 200 and textHeight 30
                // give delta 50 and yOff (320-40-200)/2 = 40; otherwise it starts at the top.
                int yOff = (delta < 0) ? 0 : (contentHeight - panelHeight - imageHeight) / 2;
                g.drawImage(NewsImageLoader.getImage(imageKey), contentWidth / 2 - imageWidth / 2, yPos + yOff + scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Until the image is loaded, a text string from BaoNetCanvas is drawn in its
                // place.
                yPos += BaoNetCanvas.instance.getFont().getCellHeight() / 2;
                BaoNetCanvas.instance.getFont().drawString(g, contentWidth / 2 + 3, yPos, BaoNetCanvas.getText(1, 2), 0xFFFFFFFF, 10);
            }
            if (showOverlay) {
                paintBadge(g, -10, 5);
            }
            if (bodyText != null && bodyText.length() > 1) {
                if (!sideLayout) {
                    if (gradientImage != null) {
                        // The clip keeps the strip inside the bottom band of height textHeight.
                        g.setClip(0, contentHeight - textHeight, contentWidth, textHeight);
                        g.drawImage(gradientImage, 0, contentHeight - textHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(2, contentHeight - textHeight, contentWidth - 2, textHeight);
                    BaoNetCanvas.instance.getLargeFont().drawLines(g, contentWidth / 2 + 5, contentHeight - textHeight, bodyText, 0, lineCount, 2, lineOffsets, 2);
                    // Bottom layout is done, so the side-layout drawing below is skipped.
                    return;
                }
                if (gradientImage != null) {
                    g.setClip(contentWidth / 3 - 5, contentHeight - textHeight - 8, (contentWidth << 1) / 3, textHeight);
                    g.drawImage(gradientImage, contentWidth / 3 - 5, contentHeight - textHeight - 8, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(contentWidth / 3 - 5, contentHeight - textHeight - 8, (contentWidth << 1) / 3, textHeight);
                BaoNetCanvas.instance.getFont().drawString(g, contentWidth / 3 + 3 - 5, contentHeight - textHeight - 6, caption, 0xFFFFFFFF, 0);
                int captionHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 5;
                // Body lines start below the caption, one font cell plus 5 pixels further down.
                BaoNetCanvas.instance.getLargeFont().drawLines(g, contentWidth / 3 + 3 - 5, (contentHeight - textHeight) + captionHeight - 6, bodyText, 0, lineCount, lineCount, lineOffsets, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void onKeyAction(int keyCode) {
        // Keys do nothing while scrollY is above 0 or no image is loaded.
        if (scrollY > 0 || (NewsImageLoader.getImage(imageKey) == null)) {
            return;
        }
        // scrollY runs from maxScroll minus imageHeight (image bottom at the text band) up to 0
        // (image at its start).
        int maxScroll = contentHeight - textHeight - panelHeight;
        // up key mask
        if ((keyCode & 0x2001) != 0) {
            if (scrollY < 0) {
                scrollVelocity = flingSpeed;
            }
        // down key mask
        } else if ((keyCode & 0x80002) != 0) {
            if (scrollY > maxScroll - imageHeight) {
                scrollVelocity = -flingSpeed;
            }
        }
    }

    public final boolean handlePointer(int x, int y) {
        // A press records the drag origin so the first drag measures from here.
        lastPointerY = y;
        dragDelta = 0;
        return super.handlePointer(x, y);
    }

    public final boolean onPointerReleased(int y) {
        dragDelta = 0;
        return false;
    }

    public final boolean onPointerDrag(int x, int y) {
        // Each drag event moves by the change since the previous event, and only while scrollY is
        // still inside its range before the move.
        dragDelta = y - lastPointerY;
        int maxScroll = contentHeight - textHeight - panelHeight;
        if (dragDelta > 0) {
            if (scrollY < 0) {
                scrollY += dragDelta;
            }
        } else if (dragDelta < 0 && scrollY > maxScroll - imageHeight) {
            scrollY += dragDelta;
        }
        lastPointerY = y;
        return false;
    }

    /**
     * Returns the news id given to the constructor.
     */
    public final int getSelectedIndex() {
        return newsId;
    }

    public final void setSelectedIndex(int flag) {
        // Flag 1 shows the badge; every other value hides it.
        if (flag == 1) {
            showOverlay = true;
        } else {
            showOverlay = false;
        }
    }

    public final void updateTransition() {
        super.updateTransition();
        // Positive velocity moves the image down toward 0 one step per tick and repaints; velocity
        // 80 with step 10 finishes after 8 ticks.
        if (scrollVelocity > 0) {
            scrollVelocity -= scrollStep;
            scrollY += scrollStep;
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollVelocity < 0) {
                scrollVelocity = 0;
            }
            onUpdate();
        } else if (scrollVelocity < 0) {
            scrollY -= scrollStep;
            scrollVelocity += scrollStep;
            // Negative velocity stops at the lowest scroll position, where the image bottom meets
            // the text band.
            if (scrollY < contentHeight - textHeight - panelHeight - imageHeight) {
                scrollY = contentHeight - textHeight - panelHeight - imageHeight;
            }
            if (scrollVelocity > 0) {
                scrollVelocity = 0;
            }
            onUpdate();
        }
    }

    public final void release(int transition) {
        // References are cleared before the base class releases its own state.
        bodyText = null;
        imageKey = null;
        lineOffsets = null;
        super.release(transition);
    }
}
