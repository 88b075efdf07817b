/*
 * Draws a scrollable three-column table from a Hashtable of TableRow objects into the back buffer.
 * The header row is stored under key -1 and data rows under keys 0 upward. init reads the header's
 * alignment flags and counts the data rows, and must run before onUpdate. onUpdate lays out the
 * header band, computes the column x positions, wraps and caches the text of each visible row, and
 * paints rows until the content height is filled. onKeyAction moves the highlight or the scroll
 * offset using the count of rows the previous paint drew, then repaints.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;

public final class TableView extends BaseCanvas {

	private int rowHeight;

	private int rowCount;

	private int scrollOffset;

	/**
	 * Position of the highlight counted from the first drawn row, not from the start of the table;
	 * getSelectedIndex adds scrollOffset to it.
	 */
	private int selectedRow;

	/**
	 * Number of data rows, not counting the header entry at key -1.
	 */
	private int totalRows;

	private Hashtable rows;

	/**
	 * These three flags come from bit 8 of the header's column alignments. They ask for that
	 * column's text to be vertically centred when it has fewer lines than the tallest cell in its
	 * row.
	 */
	private boolean showCenteredNo;

	private boolean showCenteredName;

	private boolean showCenteredValue;

	private boolean singleLineValue;

	private TableRow headerRow = null;

	public TableView(Hashtable rows) {
	    this.rows = rows;
	}

	/**
	 * The index argument is not used. Any exception, such as one from a missing header entry, is
	 * swallowed, and totalRows then keeps its previous value, which is 0 on a fresh view.
	 */
	public final void init(int index) {
		try {
		    BaoNetCanvas.instance.ensureBoldFont();
			headerRow = (TableRow) rows.get(new Integer(-1));
			singleLineValue = false;
			if((headerRow.firstAlign & 8) != 0){
			    showCenteredNo = true;
			    // Bit 8 is cleared from the header, so the alignment later handed to drawLines and
			    // to the x position logic no longer carries it.
			    headerRow.firstAlign ^= 8;
			}
			if((headerRow.secondAlign & 8) != 0){
                showCenteredName = true;
                headerRow.secondAlign ^= 8;
            }
			if((headerRow.thirdAlign & 8) != 0){
                showCenteredValue = true;
                headerRow.thirdAlign ^= 8;
            }
			// One is subtracted for the header entry, so a table holding only the header has 0
			// data rows.
			totalRows = rows.size() - 1;
		} catch (Exception e) {
		}
	}

	/**
	 * The back buffer is allocated once at content size and fully repainted on every call. Each
	 * cell is clipped to its own column so text cannot spill into its neighbours.
	 */
	public final void onUpdate() {
		if (backBuffer == null) {
			backBuffer = Image.createImage(contentWidth, contentHeight);
		}
		Graphics g = backBuffer.getGraphics();
		g.setClip(0, 0, contentWidth, contentHeight);
		g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, contentWidth, contentHeight);

		try {
		    int rowOffset = 0;
		    int colOffset = 1;
			int curY = popupOffset + 1;
			// Screens wider than 320 pixels get a 2-pixel inset at the left and right edges
			// instead of 1.
			if(BaoNetCanvas.screenWidth > 320) colOffset = 2;
			// This is the header band height; each data row overwrites rowHeight with its own
			// height below.
			rowHeight = BaoNetCanvas.instance.getLargeFont().getCellHeight() + 10;
			g.setClip(colOffset, curY, contentWidth - 2 * colOffset, rowHeight);
			g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][24]);
			g.fillRect(colOffset, curY, contentWidth - 2 * colOffset, rowHeight);
			g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
			g.drawLine(colOffset, curY, contentWidth - colOffset, curY);
			// The column widths are firstWidth for the first column, secondWidth for the second
			// and thirdWidth for the third. The header band is drawn only when there is a title or
			// content.
			if (headerRow.title != null || headerRow.content != null) {
				if (headerRow.firstWidth > 0) {
					g.setClip(colOffset + 2, curY, headerRow.firstWidth - 4, rowHeight);
					BaoNetCanvas.instance.getLargeFont().drawString(g, headerRow.firstWidth / 2, curY + rowHeight / 2, headerRow.firstText, 0xFFFFFFFF,
							10);
				}
				g.setClip(colOffset + 2 + headerRow.firstWidth, curY, headerRow.secondWidth - 3, rowHeight);
				BaoNetCanvas.instance.getLargeFont().drawString(g, headerRow.firstWidth + headerRow.secondWidth / 2, curY + rowHeight / 2, headerRow.title,
						0xFFFFFFFF, 10);
				g.setClip(colOffset + 2 + headerRow.firstWidth + headerRow.secondWidth, curY, headerRow.thirdWidth - 3, rowHeight);
				BaoNetCanvas.instance.getLargeFont().drawString(g,
						colOffset + 1 + headerRow.firstWidth + headerRow.secondWidth + headerRow.thirdWidth / 2,
						curY + rowHeight / 2, headerRow.content, 0xFFFFFFFF, 10);
				g.setClip(colOffset + 1, curY, contentWidth - 2 * colOffset, curY + rowHeight);
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
				if (headerRow.lineBeforeSecond != 0 && headerRow.firstWidth > 0) {
					g.drawLine(headerRow.firstWidth, curY + 1, headerRow.firstWidth, curY + rowHeight);
				}
				if (headerRow.lineBeforeThird != 0) {
					g.drawLine(headerRow.firstWidth + headerRow.secondWidth, curY + 1, headerRow.firstWidth + headerRow.secondWidth, curY + rowHeight);
				}
				// curY advances past the band only when the header text was drawn; otherwise the
				// first data row is painted over the band that was already filled.
				curY += rowHeight;
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
				g.setClip(colOffset + 1, curY, contentWidth - 2 * colOffset, curY + 1);
				g.drawLine(colOffset, curY, contentWidth - colOffset, curY);
			}

			// Alignment bits: 2 centres, 4 right-aligns, and anything else left-aligns 3 pixels
			// in. For example, a centred first column with firstWidth 40 and colOffset 1 gives (40
			// + 1) / 2 = 20.
			int noX = 1;
			if (headerRow.firstWidth > 0) {
				if ((headerRow.firstAlign & 2) != 0) {
					noX = headerRow.firstWidth + colOffset;
					noX = noX / 2;
				} else if ((headerRow.firstAlign & 4) != 0) {
					noX = colOffset + headerRow.firstWidth - 3;
				} else {
					noX = colOffset + 3;
				}
			}
            int nameX = 1;
			if ((headerRow.secondAlign & 2) != 0) {
                nameX = colOffset + 1 + headerRow.firstWidth + headerRow.secondWidth / 2;
            } else if ((headerRow.secondAlign & 4) != 0) {
                nameX = colOffset + 1 + headerRow.firstWidth + headerRow.secondWidth - 3;
            } else {
                nameX = colOffset + 1 + headerRow.firstWidth + 3;
            }
            int valueX = 1;
            if ((headerRow.thirdAlign & 2) != 0) {
                valueX = colOffset + headerRow.firstWidth + headerRow.secondWidth
                        + 1 + headerRow.thirdWidth / 2;
            } else if ((headerRow.thirdAlign & 4) != 0) {
                valueX = contentWidth - colOffset - 1;
            } else if((headerRow.thirdAlign & 1) != 0){
                // value column is drawn as a single unwrapped line, centered
                valueX = colOffset + 1 + headerRow.firstWidth + headerRow.secondWidth
                + headerRow.thirdWidth / 2;
                // Together with rewriting thirdAlign to 2, this lasts. Later updates take the
                // centred branch above, which gives the same x, while singleLineValue stays true
                // until init resets it.
                singleLineValue = true;
                headerRow.thirdAlign = 2;
            } else {
                valueX = colOffset + 1 + headerRow.firstWidth + headerRow.secondWidth + 3;
            }
			// Rows are painted while vertical space remains, and at most totalRows - scrollOffset
			// of them; for example, 12 data rows with scrollOffset 9 draw no more than 3.
			for (int i = 0; curY < contentHeight; i++) {
				if(i >= totalRows - scrollOffset) break;
				TableRow row = (TableRow)rows.get(new Integer(scrollOffset+i));
				// Wrap results are cached on each row. They are recomputed when the arrays are
				// absent or the middle column width has changed, with secondWidth stored on the row as
				// the marker for that width.
				if (row.secondLineBreaks == null || row.thirdLineBreaks == null
						|| row.secondWidth != headerRow.secondWidth) {
					if (headerRow.firstWidth > 0) {
						row.firstLineBreaks = new int[10];
						// A first cell starting with '~' is wrapped without the marker across
						// nearly the full table width, because such a row is painted below as one
						// spanning cell.
						if(row.firstText != null && row.firstText.charAt(0) == '~') {
						    row.firstLineCount = BaoNetCanvas.instance.getLargeFont()
                            .wrapText(row.firstText.substring(1), row.firstLineBreaks,
                                    contentWidth - colOffset, 10, rowOffset,false);
						} else {
						    row.firstLineCount = BaoNetCanvas.instance.getLargeFont()
	                            .wrapText(row.firstText, row.firstLineBreaks,
	                                    headerRow.firstWidth, 10, rowOffset,false);
						}
					}
					row.secondLineBreaks = new int[10];
					row.secondLineCount = BaoNetCanvas.instance.getLargeFont()
					.wrapText(row.title, row.secondLineBreaks,
							headerRow.secondWidth, 10, rowOffset,false);
					// In single-line mode the value is not wrapped: the break array marks the
					// whole string, from 0 to its length, as one line.
					if(singleLineValue) {
					    row.thirdLineBreaks = new int[4];
					    row.thirdLineBreaks[0] = 0;
					    row.thirdLineBreaks[1] = row.content.length();
					    row.thirdLineCount = 1;
					} else {
					    row.thirdLineBreaks = new int[10];
	                    row.thirdLineCount = BaoNetCanvas.instance.getLargeFont()
	                    .wrapText(row.content, row.thirdLineBreaks,
	                            headerRow.thirdWidth, 10, rowOffset,false);
					}
					row.secondWidth = headerRow.secondWidth;
					// The row is put back under its own key; it is the same object that get
					// returned.
					rows.put(new Integer(scrollOffset + i), row);
				}
				// a row whose first cell starts with '~' spans the whole table width
				if(row.firstLineCount > 0 && row.firstText.charAt(0)=='~'){
	                // A spanning row gets a fixed height, cell height plus 8, and uses theme
	                // colours 26 and 25 instead of the striped ones.
	                rowHeight = BaoNetCanvas.instance.getLargeFont().getCellHeight() + 8;
	                if (selectedRow == i) {
	                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][26]);
	                } else {
	                    g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][25]);
	                }
	                g.setClip(colOffset + 1, curY + 1, contentWidth - 2 * colOffset - 1, rowHeight - 1);
	                g.fillRect(colOffset + 1, curY + 1, contentWidth - 2 * colOffset - 1, rowHeight - 1);
	                g.setClip(colOffset + 1, curY, contentWidth - 2 * colOffset, rowHeight);
	                BaoNetCanvas.instance.getLargeFont().drawLines(g, colOffset + 3, curY + 5,
	                        row.firstText.substring(1), 0, row.firstLineCount, row.firstLineCount, row.firstLineBreaks, 0);
				    }else {
					// Row height follows the tallest of the three wrapped cells; for example, a
					// cell height of 16 and at most 2 lines give (16 + 3) * 2 + 3 = 41 pixels.
					int maxLines = row.firstLineCount > row.secondLineCount ? row.firstLineCount
							: row.secondLineCount;
					maxLines = row.thirdLineCount > maxLines ? row.thirdLineCount
							: maxLines;
					rowHeight = (BaoNetCanvas.instance.getLargeFont()
					        .getCellHeight() + 3) * maxLines + 3;
					// Striping uses i, the position on screen, so a row's stripe colour flips each
					// time the table scrolls by one row.
					if (selectedRow == i) {
						g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][31]);
					} else if (i % 2 == 0) {
						g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][30]);
					} else {
						g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][29]);
					}
					g.setClip(colOffset + 1, curY + 1, contentWidth - 2 * colOffset - 1, rowHeight - 1);
					g.fillRect(colOffset + 1, curY + 1, contentWidth - 2 * colOffset - 1, rowHeight - 1);
					g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
                    if (headerRow.lineBeforeSecond != 0 && headerRow.firstWidth > 0) {
                        g.drawLine(headerRow.firstWidth, curY + 1, headerRow.firstWidth, curY + rowHeight);
                    }
                    if (headerRow.lineBeforeThird != 0) {
                        g.drawLine(headerRow.firstWidth + headerRow.secondWidth, curY + 1, headerRow.firstWidth + headerRow.secondWidth, curY + rowHeight);
                    }
					int noOffsetY = 0;
					int nameOffsetY = 0;
					int valueOffsetY = 0;
					// The else-if chain centres at most one column per row: the first of number,
					// name and value whose flag is set and whose cell is shorter. For example, a
					// maximum of 3 lines, 1 line in the cell and a cell height of 16 give an
					// offset of (2 * 16) / 2 = 16.
					if(showCenteredNo && row.firstLineCount < maxLines){
					    noOffsetY = ((maxLines - row.firstLineCount) *
					            BaoNetCanvas.instance.getLargeFont().getCellHeight())/2;
					}else if(showCenteredName && row.secondLineCount < maxLines){
					    nameOffsetY = ((maxLines - row.secondLineCount) *
                                BaoNetCanvas.instance.getLargeFont().getCellHeight())/2;
					}else if(showCenteredValue && row.thirdLineCount < maxLines){
					    valueOffsetY = ((maxLines - row.thirdLineCount) *
                                BaoNetCanvas.instance.getLargeFont().getCellHeight())/2;
					}

					if (headerRow.firstWidth > 0) {
						g.setClip(colOffset + 1, curY,
								headerRow.firstWidth - 3, rowHeight);
						BaoNetCanvas.instance.getLargeFont().drawLines(g, noX,
								curY + 3 + noOffsetY, row.firstText, 0, row.firstLineCount, row.firstLineCount, row.firstLineBreaks, headerRow.firstAlign);
					}
					g.setClip(colOffset + 1 + headerRow.firstWidth, curY,
							headerRow.secondWidth - 3, rowHeight);
					BaoNetCanvas.instance.getLargeFont().drawLines(g, nameX,
							curY + 3 + nameOffsetY, row.title, 0, row.secondLineCount,
							row.secondLineCount, row.secondLineBreaks, headerRow.secondAlign);
					g.setClip(colOffset + 1 + headerRow.firstWidth
							+ headerRow.secondWidth, curY, headerRow.thirdWidth,
							rowHeight);
					BaoNetCanvas.instance.getLargeFont().drawLines(g, valueX, curY + 3 + valueOffsetY,
							row.content, 0, row.thirdLineCount, row.thirdLineCount,
							row.thirdLineBreaks, headerRow.thirdAlign);
				}
				curY += rowHeight;
				// The number of rows drawn is kept for onKeyAction to decide between moving the
				// highlight and scrolling.
				rowCount = i + 1;
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
				g.setClip(colOffset, curY, contentWidth - 2 * colOffset, curY + 1);
				g.drawLine(colOffset, curY, contentWidth - colOffset, curY);
			}
			// The outer left and right borders are drawn last, so they run from the top of the
			// table to the bottom of the final painted row.
			g.setClip(0, popupOffset + 1, contentWidth, contentHeight);
			g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
			g.drawLine(colOffset, popupOffset + 1, colOffset, curY);
			g.drawLine(contentWidth - colOffset, popupOffset + 1, contentWidth
					- colOffset, curY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bits in 0x2001 move up and bits in 0x80002 move down; any other direction only repaints.
	 * Going up, the highlight rises to the first drawn row, after which the table scrolls back one
	 * row at a time.
	 */
	public final void onKeyAction(int direction) {
		if ((direction & 0x2001) != 0) {
			if (selectedRow > 0) {
				selectedRow--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
		} else if ((direction & 0x80002) != 0) {
			// rowCount comes from the previous paint. With exactly two rows drawn, the highlight
			// may reach the second. Otherwise it stops one short of the last drawn row, which may
			// be cut off, and further presses scroll until the absolute selection reaches
			// totalRows - 1. For example, with 6 rows drawn the highlight stops at position 4.
			if(rowCount == 2 && selectedRow < rowCount - 1) selectedRow++;
			else if (selectedRow < rowCount - 2 && (selectedRow + scrollOffset) < totalRows - 1) {
				selectedRow++;
			} else if ((selectedRow + scrollOffset) < totalRows - 1) {
				scrollOffset++;
			}
		}
		onUpdate();

	}

	/**
	 * Absolute index into the data rows, equal to the Hashtable key of the highlighted row.
	 */
	public final int getSelectedIndex() {
		return scrollOffset + selectedRow;
	}
	
	public final int getScrollOffset(){
	    return scrollOffset;
	}

	public final void setSelectedIndex(int index) {
	}

	/**
	 * Restores a position such as one read earlier through getScrollOffset and getSelectedIndex;
	 * both values are stored as given, without range checks.
	 */
	public final void setScrollState(int scrollOffset, int selectedRow){
	    this.scrollOffset = scrollOffset;
	    this.selectedRow = selectedRow;
	}

	public final void release(int transition) {
	    super.release(transition);
		if(rows != null) {
            // This empties the Hashtable passed to the constructor, because the view holds that
            // same object, so the caller's table is emptied too.
            rows.clear();
            rows = null;
        }
		headerRow = null;
	}
}
