package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.App;

/**
 * Paged icon grid. firstIndex is the first item of the current page and is always a multiple of
 * rows*cols, and cursor is the slot 0..rows*cols-1 inside that page.
 */
public final class GripView extends BaseCanvas
{

    private Hashtable items;

    private int itemCount;
    private int rows;
    private int cols;
    private int lastSelected;
    private int firstIndex;
    private int cursor;
    private int cellWidth;
    private int labelHeight;
    private int iconSize;
    private int[][] cellPositions;
    /**
     * Static, so the last init sets the gap for every instance.
     */
    private static int gap = 5;
    private boolean dirty = false;
    private int rowGap;
    private int colOffset;

    public GripView(Hashtable items) {
        this.items = items;
        footerEnabled = true;
    }

    public final void init(int selectedIndex) {
        try {
            App.instance.ensureBoldFont();
            labelHeight = App.instance.getFont().getHeight() + 2;
            iconSize = App.images[1].getHeight();

            // Set columns
            if (App.screenWidth <= 208) {
                if (App.screenWidth >= 176 && App.screenHeight <= 220) {
                    cols = 3;
                } else {
                    cols = 2;
                }
            } else if (App.screenWidth <= 240) {
                cols = 3;
            } else if (App.screenWidth <= 360) {
                cols = 4;
            } else {
                cols = 5;
            }


            // Set rows
            if (App.screenHeight <= 128) {
                rows = 1;
            } else if (App.screenHeight < 320) {
                rows = 2;
            } else if (App.screenHeight < 480) {
                rows = 3;
            } else if (App.screenHeight < 800) {
                rows = 4;
            } else {
                rows = 5;
            }
            cellWidth = width / cols;

            if (!footerVisible || !footerEnabled) {
                footerHeight = 0;
            }

            rowGap = 0;
            // Vertical pitch added to each icon: free height shared among rows+1 gaps, plus the
            // label. For example (300 - 0 - (40 + 14) * 2) / 3 + 14 = 78.
            colOffset = (height - footerHeight - (iconSize + labelHeight) * rows) / (rows + 1) + labelHeight;
            // Tiny or overfull screens fall back to a tight fixed layout.
            if (colOffset < 0 || App.screenHeight <= 160) {
                colOffset = 3;
                gap = 3;
            } else {
                if (colOffset < labelHeight || App.screenHeight <= 200) {
                    colOffset = labelHeight / 2;
                    gap = 5;
                } else {
                    gap = 8;
                }
            }
            cellPositions = new int[rows * cols][2];
            itemCount = items.size();

            // Set the correct selected position
            if (selectedIndex > itemCount - 1) {
                selectedIndex = itemCount - 1;
            } else if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            // Splits an index into page and slot. With 6 slots, index 14 gives cursor 2 and
            // firstIndex 12.
            cursor = selectedIndex % (rows * cols);
            firstIndex = selectedIndex - cursor;
            (new StringBuffer()).append("Init grip view done.").append(" Row = ").append(rows).append(" Col = ").append(cols).toString();
        } catch (Exception ex) {
            (new StringBuffer()).append("Init grip view done").append(ex.getMessage()).toString();
        }
    }

    public final void render() {
        if (buffer == null) {
            buffer = Image.createImage(width, height);
        }
        Graphics g;
        // Fill the buffer image
        (g = buffer.getGraphics()).setClip(0, 0, width, height);
        g.setColor(App.themeColors[App.colorTheme][0]);
        g.fillRect(0, 0, width, height);
        drawGrid(g, false);
    }

    /**
     * Draws only the previous selection plus the new cursor frame, so there is no full clear on
     * moves that stay inside the page.
     */
    private void redrawSelected() {
        if (buffer == null) {
            render();
        } else {
            drawGrid(buffer.getGraphics(), true);
        }
    }

    private void drawGrid(Graphics g, boolean removable) {
        try {
            for (int i = 0; i < rows; i++) {
                int yPos = (colOffset + iconSize) * i + gap + contentY;
                if (i > 0) {
                    // Rows after the first sit 2 pixels lower.
                    yPos += 2;
                }
                for (int j = 0; j < cols; j++) {
                    int xPos = 0 + cellWidth * j + cellWidth / 2 - iconSize / 2;
                    int xx = xPos;
                    int yy = yPos;
                    int iIndex;
                    if ((iIndex = firstIndex + i * cols + j) < itemCount) {
                        // Cached for hit testing in pointerPressed; these positions stay valid
                        // only for the last drawn page.
                        cellPositions[i * cols + j][0] = xPos;
                        cellPositions[i * cols + j][1] = yPos;
                        // A partial redraw only repaints the previously selected cell
                        if (!removable || iIndex == lastSelected) {
                            NewsItem bean;
                            if ((bean = (NewsItem) items.get(new Integer(iIndex))) != null) {
                                Image icon;
                                if ((icon = NewsImageLoader.getImage(bean.getIconUrl())) == null) {
                                    // Before asking the network, the first four items try a
                                    // bundled image named after the last path segment, including
                                    // the slash, on screens at least 176 wide.
                                    if (!NewsImageLoader.isImageCached(bean.getIconUrl()) && App.screenWidth >= 176 && iIndex < 4 && bean.getIconUrl().indexOf('/') != -1) {
                                        if ((icon = App.loadImage(bean.getIconUrl().substring(bean.getIconUrl().lastIndexOf('/')))) != null) {
                                            NewsImageLoader.cacheImage(bean.getIconUrl(), icon);
                                            (new StringBuffer()).append("Found local image: ").append(bean.getIconUrl()).toString();
                                        }
                                    }
                                    if (icon == null) {
                                        App.session.requestImage(bean.getIconUrl());
                                    }
                                }
                                // Clears a one-pixel border so that an old selection frame does
                                // not remain after a partial redraw.
                                if (removable) {
                                    g.setColor(App.themeColors[App.colorTheme][0]);
                                    g.setClip(xPos - 1, yPos - 1, iconSize + 2, iconSize + 2);
                                    g.fillRect(xPos - 1, yPos - 1, iconSize + 2, iconSize + 2);
                                }
                                g.setClip(xPos, yPos, iconSize, iconSize);
                                g.drawImage(App.images[1], xx, yy, 20);
                                if (icon != null) {
                                    g.drawImage(icon, xx + 4, yy + 4, 20);
                                }
                                String iconLabel = null;
                                if (App.screenHeight >= 220) {
                                    // Labels are limited to 9 characters: 8 characters plus "..",
                                    // and the short name is preferred when present.
                                    if (bean.getName().length() > 9) {
                                        if (bean.getShortName() != null) {
                                            iconLabel = bean.getShortName();
                                        } else {
                                            iconLabel = bean.getName();
                                        }
                                        if (iconLabel.length() > 9) {
                                            iconLabel = iconLabel.substring(0, 8).concat("..");
                                        }
                                    } else {
                                        iconLabel = bean.getName();
                                    }
                                    g.setClip(xPos - cellWidth / 2 + iconSize / 2, yPos + iconSize, cellWidth, labelHeight + 2);
                                    if (removable) {
                                        g.setColor(App.themeColors[App.colorTheme][0]);
                                        g.fillRect(xPos - cellWidth / 2 + iconSize / 2, yPos + iconSize, cellWidth, labelHeight + 2);
                                    }
                                    App.instance.getFont().drawString(g, xPos + iconSize / 2 + 2, yPos + iconSize + labelHeight / 2 + 2, iconLabel, -1, 10);
                                }

                            } else {
                                (new StringBuffer()).append("Error newpaper bean is null at ").append(iIndex).toString();
                                continue;
                            }
                        }
                    }
                    // Draw selected item
                    if (i * cols + j == cursor) {
                        if (App.images[7] != null) {
                            g.setClip(xPos - 1, yPos - 1, iconSize + 2, iconSize + 2);
                            g.drawImage(App.images[7], xPos - 1, yPos - 1, 20);
                        } else if (App.screenWidth >= 240) {
                            drawFrame(g, xPos - 2, yPos - 2, iconSize + 4, iconSize + 4, 4, App.themeColors[App.colorTheme][52]);
                        } else {
                            drawFrame(g, xPos - 1, yPos - 1, iconSize + 2, iconSize + 2, 3, App.themeColors[App.colorTheme][52]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            (new StringBuffer()).append("Render main menu ERROR: ").append(ex.getMessage()).toString();
        }
    }

    public final void handleKey(int keyEvent) {
        boolean redraw;
        redraw = false;
        // Remembers the old selection so that redrawSelected can repaint over its frame.
        lastSelected = getSelectedIndex();
        if ((keyEvent & 0x2001) != 0) {
            // UP
            if (cursor > cols - 1) {
                cursor -= cols;
            }
        } else if ((keyEvent & 0x80002) != 0) {
            // DOWN
            if (cursor < rows * cols - cols && firstIndex + cursor < itemCount - cols) {
                cursor += cols;
            }
        } else if ((keyEvent & 0x8004) != 0) {
            // LEFT
            if (cursor % cols > 0) {
                cursor--;
            } else if (firstIndex > rows * cols - 1) {
                //only flash when there is page flipping
                redraw = true;
                firstIndex -= rows * cols;
                // Moves to the last column of the same row on the previous page.
                cursor = cursor / cols * cols + cols - 1;
                flash(BaseCanvas.PAGE_PREVIOUS);
            }
        } else if ((keyEvent & 0x20008) != 0) {
            // RIGHT
            if (cursor % cols < cols - 1 && firstIndex + cursor < itemCount - 1) {
                cursor++;
            } else if (firstIndex < itemCount - rows * cols) {
                //only flash when there is page flipping
                redraw = true;
                firstIndex += rows * cols;
                // The last page can be partial, so the cursor is clamped onto its final item.
                // Otherwise it moves to the first column of the row.
                if (firstIndex + cursor > itemCount - 1) {
                    cursor = itemCount - firstIndex - 1;
                } else {
                    cursor = cursor / cols * cols;
                }
                flash(BaseCanvas.PAGE_NEXT);
            }
        }
        // Update help text
        helpTitle = ((NewsItem) items.get(new Integer(getSelectedIndex()))).getName();
        helpText = ((NewsItem) items.get(new Integer(getSelectedIndex()))).getDescription();
        if (redraw) {
            render();
        } else {
            redrawSelected();
        }
    }

    public final boolean pointerPressed(int x, int y) {
        if (super.pointerPressed(x, y)) {
            return true;
        }
        if (isInside(x, y)) {
            int itemX;
            int itemY;
            int xx;
            int yy;
            lastSelected = getSelectedIndex();
            for (int i = 0; i < rows * cols && firstIndex + i < itemCount; i++) {
                itemX = cellPositions[i][0];
                itemY = cellPositions[i][1];
                xx = itemX + iconSize;
                yy = itemY + iconSize + labelHeight;
                // The hit box includes the label under the icon, and its edges are exclusive.
                if (x > itemX && x < xx && y > itemY && y < yy) {
                    (new StringBuffer()).append("Pointer selected main item: ").append(cursor).toString();
                    cursor = i;
                    helpTitle = ((NewsItem) items.get(new Integer(getSelectedIndex()))).getName();
                    helpText = ((NewsItem) items.get(new Integer(getSelectedIndex()))).getDescription();
                    render();
                    return true;
                }
            }
        }
        return false;
    }

    public final int getSelectedIndex() {
        return firstIndex + cursor;
    }

    /**
     * Needs rows and cols from init first; with rows*cols still 0, the modulo throws.
     */
    public final void setSelectedIndex(int selectedIndex) {
        cursor = selectedIndex % (rows * cols);
        firstIndex = selectedIndex - cursor;
    }

}
