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

    public final void layout(int screenWidth) {
        BaoNetCanvas.instance.beginLayout();
        resetView();
        scrollY = 0;
        imageHeight = 0;
        flingSpeed = height / 4;
        scrollVelocity = 0;
        scrollStep = 10;
        try {
            if (!sideLayout) {
                if (bodyText != null) {
                    lineOffsets = new int[10];
                    lineCount = BaoNetCanvas.instance.getBodyFont().wrapTextToWidth(bodyText, lineOffsets, width - 16, 10, 0, false);
                    textHeight = (BaoNetCanvas.instance.getBodyFont().getCellHeight() << 1) + 2;
                    if (lineCount > 2) {
                        bodyText = bodyText.substring(0, lineOffsets[3]).concat("..");
                        lineOffsets[3] = lineOffsets[3] + 2;
                    }
                }
                if (BaoNetCanvas.memorySize >= 1024000 && (gradientImage == null || gradientImage.getWidth() < width)) {
                    gradientImage = ImageFactory.createAlphaImage(width, textHeight, 0x00FFFFFF, 80);
                }
            } else if (bodyText != null) {
                lineOffsets = new int[36];
                lineCount = BaoNetCanvas.instance.getBodyFont().wrapTextToWidth(bodyText, lineOffsets, (width << 1) / 3, 18, 0, false) + 1;
                textHeight = BaoNetCanvas.instance.getBodyFont().getCellHeight() * lineCount + 8;
                if (BaoNetCanvas.memorySize >= 1024000) {
                    if (gradientImage != null && gradientImage.getWidth() <= (width << 1) / 3) {
                        return;
                    }
                    gradientImage = null;
                    gradientImage = ImageFactory.createAlphaImage((width << 1) / 3, textHeight, 0x00FFFFFF, 100);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void renderToImage() {
        new StringBuffer().append("Render news image view: ").append(imageKey).toString();
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(width, height);
        }
        Graphics g = offscreenImage.getGraphics();
        g.setClip(0, 0, width, height);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, width, height);
        try {
            int yPos = 5 + topOffset;
            if (NewsImageLoader.getImage(imageKey) != null) {
                imageWidth = NewsImageLoader.getImage(imageKey).getWidth();
                imageHeight = NewsImageLoader.getImage(imageKey).getHeight();
                int delta = height - textHeight - bottomMargin - imageHeight;
                int yOff = (delta < 0) ? 0 : (height - bottomMargin - imageHeight) / 2;
                g.drawImage(NewsImageLoader.getImage(imageKey), width / 2 - imageWidth / 2, yPos + yOff + scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                yPos += BaoNetCanvas.instance.getTitleFont().getCellHeight() / 2;
                BaoNetCanvas.instance.getTitleFont().drawString(g, width / 2 + 3, yPos, BaoNetCanvas.getText(1, 2), 0xFFFFFFFF, 10);
            }
            if (showOverlay) {
                drawOverlay(g, -10, 5);
            }
            if (bodyText != null && bodyText.length() > 1) {
                if (!sideLayout) {
                    if (gradientImage != null) {
                        g.setClip(0, height - textHeight, width, textHeight);
                        g.drawImage(gradientImage, 0, height - textHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(2, height - textHeight, width - 2, textHeight);
                    BaoNetCanvas.instance.getBodyFont().drawLineRange(g, width / 2 + 5, height - textHeight, bodyText, 0, lineCount, 2, lineOffsets, 2);
                    return;
                }
                if (gradientImage != null) {
                    g.setClip(width / 3 - 5, height - textHeight - 8, (width << 1) / 3, textHeight);
                    g.drawImage(gradientImage, width / 3 - 5, height - textHeight - 8, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(width / 3 - 5, height - textHeight - 8, (width << 1) / 3, textHeight);
                BaoNetCanvas.instance.getTitleFont().drawString(g, width / 3 + 3 - 5, height - textHeight - 6, caption, 0xFFFFFFFF, 0);
                int captionHeight = BaoNetCanvas.instance.getTitleFont().getCellHeight() + 5;
                BaoNetCanvas.instance.getBodyFont().drawLineRange(g, width / 3 + 3 - 5, (height - textHeight) + captionHeight - 6, bodyText, 0, lineCount, lineCount, lineOffsets, 0);
            }
        } catch (Exception e) {
            new StringBuffer().append("Render news image view ERROR: ").append(e.getMessage()).toString();
        }
    }

    public final void handleKeyScroll(int keyCode) {
        if (scrollY > 0 || (NewsImageLoader.getImage(imageKey) == null)) {
            return;
        }
        int maxScroll = height - textHeight - bottomMargin;
        // up key mask
        if ((keyCode & 0x2001) != 0) {
            if (scrollY < 0) {
                scrollVelocity = flingSpeed;
            } else {
                new StringBuffer().append("Process nothing up: ").append(scrollY).toString();
            }
        // down key mask
        } else if ((keyCode & 0x80002) != 0) {
            if (scrollY > maxScroll - imageHeight) {
                scrollVelocity = -flingSpeed;
            } else {
                new StringBuffer().append("Process nothing down: ").append(scrollY).toString();
            }
        }
    }

    public final boolean onPointerPressed(int x, int y) {
        lastPointerY = y;
        dragDelta = 0;
        return super.onPointerPressed(x, y);
    }

    public final boolean onPointerReleased(int x) {
        dragDelta = 0;
        return false;
    }

    public final boolean onPointerDragged(int x, int y) {
        dragDelta += y - lastPointerY;
        int maxScroll = height - textHeight - bottomMargin;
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

    public final int getNewsId() {
        return newsId;
    }

    public final void setShowOverlay(int flag) {
        if (flag == 1) {
            showOverlay = true;
        } else {
            showOverlay = false;
        }
    }

    public final void updateScroll() {
        super.updateScroll();
        if (scrollVelocity > 0) {
            scrollVelocity -= scrollStep;
            scrollY += scrollStep;
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollVelocity < 0) {
                scrollVelocity = 0;
            }
            new StringBuffer().append("Move up splash page: ").append(scrollVelocity).append(":").append(scrollY).toString();
            renderToImage();
        } else if (scrollVelocity < 0) {
            scrollY -= scrollStep;
            scrollVelocity += scrollStep;
            if (scrollVelocity > 0) {
                scrollVelocity = 0;
            }
            renderToImage();
            new StringBuffer().append("Move down splash page: ").append(scrollVelocity).append(":").append(scrollY).toString();
        }
    }

    public final void release(int flags) {
        bodyText = null;
        imageKey = null;
        lineOffsets = null;
        super.release(flags);
    }
}
