/*
 * Draws a paged grid of site icons with labels into an off-screen buffer and moves a selection
 * frame over it by keys or taps. init sizes the grid from the screen dimensions and must run
 * before any drawing or input. The page is described by firstIndex, the index of its first item,
 * and cursor, the cell within it in row-major order. A move within the page repaints only the old
 * and new frames through redrawSelected, while a page flip or tap repaints everything through
 * onUpdate. Drawing records each cell's position in cellPositions for later hit testing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;

public final class GripView extends BaseCanvas
{

    /**
     * Keyed by Integer item position starting at 0; each value is read as a SiteInfo.
     */
    private Hashtable items;

    private int itemCount;
    private int rows;
    private int cols;
    /**
     * Absolute index selected before the latest key or tap, so a partial redraw can repaint that
     * cell and erase its old frame.
     */
    private int lastSelected;
    /**
     * Absolute index of the first cell on the shown page; init and page flips keep it a multiple
     * of rows * cols.
     */
    private int firstIndex;
    /**
     * Cell within the page, counted row by row from 0 up to rows * cols - 1.
     */
    private int cursor;
    private int cellWidth;
    private int labelHeight;
    private int iconSize;
    /**
     * Top-left corner of each cell's icon in buffer coordinates, filled during drawing and read by
     * handlePointer.
     */
    private int[][] cellPositions;
    /**
     * Static, so the value set by the latest init is shared by every GripView; it is the top
     * margin of the first row.
     */
    private static int gap = 5;
    private boolean dirty = false;
    private int rowGap;
    /**
     * Space from one row's icon bottom to the next row's icon top, which must also hold the label.
     */
    private int rowPitch;

    public GripView(Hashtable items) {
        this.items = items;
        needsRedraw = true;
    }

    /**
     * Any exception here stops the rest of the setup silently, leaving later fields at their
     * previous values.
     */
    public final void init(int selectedIndex) {
        try {
            BaoNetCanvas.instance.ensureBoldFont();
            labelHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 2;
            iconSize = BaoNetCanvas.images[1].getHeight();

            // Set columns
            if (BaoNetCanvas.screenWidth <= 208) {
                // Among screens up to 208 wide, only those at least 176 wide and at most 220 tall
                // get three columns; e.g. 176x208 gives 3 and 176x240 gives 2.
                if (BaoNetCanvas.screenWidth >= 176 && BaoNetCanvas.screenHeight <= 220) {
                    cols = 3;
                } else {
                    cols = 2;
                }
            } else if (BaoNetCanvas.screenWidth <= 240) {
                cols = 3;
            } else if (BaoNetCanvas.screenWidth <= 360) {
                // E.g. a width of 320 gives four columns and 480 gives five.
                cols = 4;
            } else {
                cols = 5;
            }


            // Set rows
            if (BaoNetCanvas.screenHeight <= 128) {
                // E.g. a height of 240 gives two rows, 320 gives three and 800 or more gives five.
                rows = 1;
            } else if (BaoNetCanvas.screenHeight < 320) {
                rows = 2;
            } else if (BaoNetCanvas.screenHeight < 480) {
                rows = 3;
            } else if (BaoNetCanvas.screenHeight < 800) {
                rows = 4;
            } else {
                rows = 5;
            }
            cellWidth = contentWidth / cols;

            // panelHeight is kept only when fastRedraw and needsRedraw are both true; otherwise
            // the layout uses the full content height.
            if (!fastRedraw || !needsRedraw) {
                panelHeight = 0;
            }

            rowGap = 0;
            // Splits the height left after all icons and labels into rows + 1 equal gaps and adds
            // one label height; e.g. contentHeight 300, panelHeight 0, iconSize 40, labelHeight 14
            // and rows 2 give (300 - 108) / 3 + 14 = 78.
            rowPitch = (contentHeight - panelHeight - (iconSize + labelHeight) * rows) / (rows + 1) + labelHeight;
            // Negative space or a screen at most 160 tall falls back to a 3-pixel pitch and
            // margin; a pitch shorter than a label, or a screen at most 200 tall, gets half a
            // label height.
            if (rowPitch < 0 || BaoNetCanvas.screenHeight <= 160) {
                rowPitch = 3;
                gap = 3;
            } else {
                if (rowPitch < labelHeight || BaoNetCanvas.screenHeight <= 200) {
                    rowPitch = labelHeight / 2;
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
            // Splits the clamped index into page start and offset; e.g. a 2x3 grid and index 14
            // give cursor 2 and firstIndex 12. With no items the index becomes -1, giving cursor
            // -1 and firstIndex 0.
            cursor = selectedIndex % (rows * cols);
            firstIndex = selectedIndex - cursor;
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the buffer lazily at content size, fills the background and draws every cell on the
     * page.
     */
    public final void onUpdate() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(contentWidth, contentHeight);
        }
        Graphics g;
        // Fill the buffer image
        (g = backBuffer.getGraphics()).setClip(0, 0, contentWidth, contentHeight);
        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        g.fillRect(0, 0, contentWidth, contentHeight);
        drawGrid(g, false);
    }

    /**
     * Used for moves that stay on the same page; with no buffer yet it falls back to a full
     * repaint.
     */
    private void redrawSelected() {
        if (backBuffer == null) {
            onUpdate();
        } else {
            drawGrid(backBuffer.getGraphics(), true);
        }
    }

    /**
     * With partial set, only the cell at lastSelected is repainted, but the frame at cursor is
     * still drawn over whatever is there.
     */
    private void drawGrid(Graphics g, boolean partial) {
        try {
            for (int i = 0; i < rows; i++) {
                // Row top is the margin plus whole icon-and-pitch steps, with 2 extra pixels for
                // every row after the first.
                int yPos = (rowPitch + iconSize) * i + gap + popupOffset;
                if (i > 0) {
                    yPos += 2;
                }
                for (int j = 0; j < cols; j++) {
                    // Centres the icon in its cell; e.g. cellWidth 80 and iconSize 40 give xPos
                    // 20, 100 and 180 across three columns.
                    int xPos = 0 + cellWidth * j + cellWidth / 2 - iconSize / 2;
                    int index;
                    if ((index = firstIndex + i * cols + j) < itemCount) {
                        // Cached for hit testing in handlePointer; these positions stay valid
                        // only for the last drawn page.
                        cellPositions[i * cols + j][0] = xPos;
                        cellPositions[i * cols + j][1] = yPos;
                        // A partial redraw only repaints the previously selected cell
                        if (!partial || index == lastSelected) {
                            SiteInfo site;
                            if ((site = (SiteInfo) items.get(new Integer(index))) != null) {
                                Image icon;
                                if ((icon = NewsImageLoader.getImage(site.logoPath)) == null) {
                                    // Before asking the network, the first four items on screens
                                    // at least 176 wide try a bundled image named by the path's
                                    // last segment, leading '/' included, and cache it if found.
                                    if (!NewsImageLoader.isImageCached(site.logoPath) && BaoNetCanvas.screenWidth >= 176 && index < 4 && site.logoPath.indexOf('/') != -1) {
                                        if ((icon = BaoNetCanvas.loadImage(site.logoPath.substring(site.logoPath.lastIndexOf('/')))) != null) {
                                            NewsImageLoader.cacheImage(site.logoPath, icon);
                                        }
                                    }
                                    if (icon == null) {
                                        // Anything still missing is requested through the session;
                                        // this pass draws the frame without the logo.
                                        BaoNetCanvas.session.requestImage(site.logoPath);
                                    }
                                }
                                // Clears a two-pixel border so that an old selection frame does
                                // not remain after a partial redraw.
                                if (partial) {
                                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                                    g.setClip(xPos - 2, yPos - 2, iconSize + 4, iconSize + 4);
                                    g.fillRect(xPos - 2, yPos - 2, iconSize + 4, iconSize + 4);
                                }
                                g.setClip(xPos, yPos, iconSize, iconSize);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so xPos and yPos are
                                // the top-left corner; the logo sits 4 pixels inside the frame
                                // image.
                                g.drawImage(BaoNetCanvas.images[1], xPos, yPos, 20);
                                if (icon != null) {
                                    g.drawImage(icon, xPos + 4, yPos + 4, 20);
                                }
                                String iconLabel = null;
                                // Labels are drawn only on screens at least 220 tall.
                                if (BaoNetCanvas.screenHeight >= 220) {
                                    // Names over 9 characters switch to shortName when there is
                                    // one, and anything still over 9 is cut to 8 characters plus
                                    // ".."; e.g. "Technology" with no shortName becomes
                                    // "Technolo..".
                                    if (site.name.length() > 9) {
                                        if (site.shortName != null) {
                                            iconLabel = site.shortName;
                                        } else {
                                            iconLabel = site.name;
                                        }
                                        if (iconLabel.length() > 9) {
                                            iconLabel = iconLabel.substring(0, 8).concat("..");
                                        }
                                    } else {
                                        iconLabel = site.name;
                                    }
                                    // The label clip spans the whole cell width under the icon,
                                    // centred on the icon.
                                    g.setClip(xPos - cellWidth / 2 + iconSize / 2, yPos + iconSize, cellWidth, labelHeight + 2);
                                    if (partial) {
                                        g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
                                        g.fillRect(xPos - cellWidth / 2 + iconSize / 2, yPos + iconSize, cellWidth, labelHeight + 2);
                                    }
                                    BaoNetCanvas.instance.getFont().drawString(g, xPos + iconSize / 2 + 2, yPos + iconSize + labelHeight / 2 + 2, iconLabel, -1, 10);
                                }

                            } else {
                                // A missing SiteInfo skips the rest of this cell, including the
                                // selection frame.
                                continue;
                            }
                        }
                    }
                    // Draw selected item
                    if (i * cols + j == cursor) {
                        // Uses images[7] as the frame when it is loaded, else a drawn border 4
                        // pixels thick on screens at least 240 wide and 3 thick on narrower ones.
                        if (BaoNetCanvas.images[7] != null) {
                            g.setClip(xPos - 1, yPos - 1, iconSize + 2, iconSize + 2);
                            g.drawImage(BaoNetCanvas.images[7], xPos - 1, yPos - 1, 20);
                        } else if (BaoNetCanvas.screenWidth >= 240) {
                            drawBorder(g, xPos - 2, yPos - 2, iconSize + 4, iconSize + 4, 4, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
                        } else {
                            drawBorder(g, xPos - 1, yPos - 1, iconSize + 2, iconSize + 2, 3, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Direction groups are tested in order, so only the first one matching keyEvent acts.
     * lastSelected is captured before moving so the partial redraw can erase the old frame.
     */
    public final void onKeyAction(int keyEvent) {
        boolean redraw;
        redraw = false;
        lastSelected = getSelectedIndex();
        if ((keyEvent & 0x2001) != 0) {
            // UP
            if (cursor > cols - 1) {
                cursor -= cols;
            }
        } else if ((keyEvent & 0x80002) != 0) {
            // DOWN
            if (cursor < rows * cols - cols && firstIndex + cursor < itemCount - cols) {
                // Moves down only from a row other than the last and only when an item exists
                // below; e.g. 10 items, 3 columns, firstIndex 6 and cursor 1 stay put since index
                // 10 does not exist.
                cursor += cols;
            }
        } else if ((keyEvent & 0x8004) != 0) {
            // LEFT
            if (cursor % cols > 0) {
                cursor--;
            } else if (firstIndex > rows * cols - 1) {
                //only flash when there is page flipping
                redraw = true;
                // From the first column this flips to the previous page and lands in the last
                // column of the same row; e.g. with 3 columns cursor 3 becomes 5.
                firstIndex -= rows * cols;
                cursor = cursor / cols * cols + cols - 1;
                startTransition(BaseCanvas.slideBack);
            }
        } else if ((keyEvent & 0x20008) != 0) {
            // RIGHT
            if (cursor % cols < cols - 1 && firstIndex + cursor < itemCount - 1) {
                cursor++;
            } else if (firstIndex < itemCount - rows * cols) {
                //only flash when there is page flipping
                redraw = true;
                // Flips forward only when the next page holds an item, landing in the first column
                // of the same row or on the last item if that cell is empty; e.g. 8 items in a 2x3
                // grid with cursor 5 on page 0 give firstIndex 6 and cursor 1.
                firstIndex += rows * cols;
                if (firstIndex + cursor > itemCount - 1) {
                    cursor = itemCount - firstIndex - 1;
                } else {
                    cursor = cursor / cols * cols;
                }
                startTransition(BaseCanvas.slideForward);
            }
        }
        // Update help text
        primaryText = ((SiteInfo) items.get(new Integer(getSelectedIndex()))).name;
        secondaryText = ((SiteInfo) items.get(new Integer(getSelectedIndex()))).website;
        // A page flip changes every cell and needs a full repaint; otherwise only the old and new
        // frames are redrawn.
        if (redraw) {
            onUpdate();
        } else {
            redrawSelected();
        }
    }

    /**
     * Hit testing uses cellPositions from the last draw, shifted by menuHeight from buffer to
     * screen coordinates; each box covers the icon and the label below it with its edges excluded.
     * A hit selects that cell and repaints fully.
     */
    public final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y)) {
            return true;
        }
        if (isPointInContent(x, y)) {
            int itemX;
            int itemY;
            int right;
            int bottom;
            lastSelected = getSelectedIndex();
            for (int i = 0; i < rows * cols && firstIndex + i < itemCount; i++) {
                itemX = cellPositions[i][0];
                itemY = cellPositions[i][1] + menuHeight;
                right = itemX + iconSize;
                bottom = itemY + iconSize + labelHeight;
                if (x > itemX && x < right && y > itemY && y < bottom) {
                    cursor = i;
                    primaryText = ((SiteInfo) items.get(new Integer(getSelectedIndex()))).name;
                    secondaryText = ((SiteInfo) items.get(new Integer(getSelectedIndex()))).website;
                    onUpdate();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Absolute item index, the page start plus the cell offset.
     */
    public final int getSelectedIndex() {
        return firstIndex + cursor;
    }

    /**
     * Same split as in init, but the index is not clamped to the item range.
     */
    public final void setSelectedIndex(int selectedIndex) {
        cursor = selectedIndex % (rows * cols);
        firstIndex = selectedIndex - cursor;
    }

}
