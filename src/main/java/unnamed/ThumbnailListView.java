/*
 * Shows a vertically scrolling list of items. Each row holds a square thumbnail, a numbered
 * wrapped title and, when showDetails is set, the item's body line. init derives the row height
 * from the thumbnail size and places the starting selection. onUpdate paints the visible rows into
 * the back buffer and requests thumbnails that are not yet loaded; onKeyAction and handlePointer
 * move the selection and repaint. Selection is held as firstIndex, the first shown item, plus
 * selectedRow relative to it, and pressing down on the last item raises a flag that
 * hasPendingAction reports.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;

public final class ThumbnailListView extends BaseCanvas {

	private static int textPadding = 2;

	private static int iconOffset = 2;

	private int rowHeight;

	private int visibleRows;

	private int firstIndex;

	private int selectedRow;

	private int itemCount;

	/**
	 * Set when down is pressed while the last item is selected, and cleared by up and by any down
	 * press that moves the selection.
	 */
	private boolean atBottom;

	private Hashtable items;

	private int renderCount;

	private boolean showDetails;

	public ThumbnailListView(Hashtable items, boolean showDetails) {
		this.items = items;
		this.showDetails = showDetails;
	}

	public final void init(int index) {
		BaoNetCanvas.instance.ensureBoldFont();
		// Rows are 5 pixels taller than the square icon, which is drawn thumbSize wide and
		// high.
		this.rowHeight = BaoNetCanvas.thumbSize + 5;
		this.itemCount = items.size();
		// Counts one extra row so a partly visible row at the bottom still gets drawn. For
		// example, contentHeight 320, popupOffset 40 and rowHeight 45 give 280/45 = 6, plus 1 = 7.
		this.visibleRows = ((contentHeight - popupOffset) / rowHeight) + 1;
		this.selectedRow = index;
		// A start index past the end falls back to the first item.
		if(index>=items.size()){
		    this.selectedRow = index = 0;
		}
		// For example, visibleRows 7 and index 10 give selectedRow 5 and firstIndex 5, which keeps
		// the highlight off the last, possibly partial row. Indexes up to visibleRows - 2 are
		// shown from the top of the list. The last branch covers index 1 when visibleRows is 2 or
		// less, and index 0 when visibleRows is 1 or less.
		if (selectedRow > 1 && selectedRow > visibleRows - 2) {
			selectedRow = visibleRows - 2;
			firstIndex = index - selectedRow;
		} else if (selectedRow <= visibleRows - 2) {
			selectedRow = index;
			firstIndex = 0;
		} else {
			selectedRow = 0;
			firstIndex = 0;
		}
		atBottom = false;
	}

	public final void onUpdate() {
		if (backBuffer == null) {
			backBuffer = Image.createImage(contentWidth, contentHeight);
		}
		Graphics g = backBuffer.getGraphics();
		g.setClip(0, 0, contentWidth, contentHeight);
		g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, contentWidth, contentHeight);
		renderCount = 0;
		for (int i = 0; i < visibleRows; i++) {
			if(i >= itemCount - firstIndex) break;
			// Rows sit at fixed rowHeight steps below popupOffset; a missing item leaves its slot
			// as plain background.
			final int y = i * rowHeight + popupOffset;
			final BaseItem item = (BaseItem) items.get(new Integer(firstIndex + i));
			if (item == null) {
				continue;
			}
			// Items are numbered from 1 by absolute position, so firstIndex 5 and i 0 give "6. "
			// before the title.
			String label = new StringBuffer().append(firstIndex + i + 1).append(". ").append(item.getTitle()).toString();
			int[] lineOffsets = new int[10];
			// Text wraps to the width left after the thumbnail column, which is rowHeight wide.
			int textLines = BaoNetCanvas.instance.getFont().wrapText(label, lineOffsets,
					contentWidth - rowHeight, textPadding, 0, false);
			if (selectedRow == i) {
				g.setColor(0x3686CA);
				g.setClip(0, y, contentWidth, rowHeight);
				g.fillRect(0, y, contentWidth, rowHeight);
				BaoNetCanvas.instance.getBoldFont().drawLines(g, rowHeight + iconOffset, y + (BaoNetCanvas.instance.getBoldFont().getCellHeight()/2)+2, label, 0,
						textLines, textPadding, lineOffsets, 8);
				if(showDetails && item.getBody() != null){
				    BaoNetCanvas.instance.getRegularFontAlt().drawString(g, rowHeight + iconOffset, y + rowHeight - (BaoNetCanvas.instance.getRegularFontAlt().getCellHeight()/2)-2, item.getBody(), 0xFFFFFFFF, 8);
				}
				// The popup follows the selected row's y, placed 133 pixels in from the right
				// edge.
				setPopupPosition(contentWidth - 128 - 5, y);
			} else {
			    BaoNetCanvas.instance.getFont().drawLines(g, rowHeight + iconOffset, y + (BaoNetCanvas.instance.getBoldFont().getCellHeight()/2)+2, label, 0,
                        textLines, textPadding, lineOffsets, 8);
			    if(showDetails && item.getBody() != null){
                    BaoNetCanvas.instance.getDefaultFont().drawString(g, rowHeight + iconOffset, y + rowHeight - (BaoNetCanvas.instance.getDefaultFont().getCellHeight()/2)-2, item.getBody(), 0xFFFFFFFF, 8);
                }
			}
			g.setClip(iconOffset, y + iconOffset, BaoNetCanvas.thumbSize, BaoNetCanvas.thumbSize);
			if (NewsImageLoader.getImage(item.getImageUrl()) != null) {
				g.drawImage(NewsImageLoader.getImage(item.getImageUrl()), iconOffset, y + iconOffset + 1,
						Graphics.TOP | Graphics.LEFT);
			} else {
				// While the image is not cached, a request is made on every repaint and a
				// placeholder square in theme colour 12 is drawn in its place.
				BaoNetCanvas.session.requestImage(item.getImageUrl());
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][12]);
				g.fillRect(iconOffset, y + iconOffset, BaoNetCanvas.thumbSize, BaoNetCanvas.thumbSize);
			}
			g.setClip(0, 0, contentWidth, contentHeight);
			g.setColor(0xE9E9E9);
			g.drawLine(0, y + rowHeight, 0 + contentWidth, y + rowHeight);
			g.setColor(0xDCDCDC);
			g.drawLine(0, y + rowHeight + 1, 0 + contentWidth, y + rowHeight + 1);
			if (item.isHighlighted() && BaoNetCanvas.images[4] != null) {
				g.setClip(contentWidth - BaoNetCanvas.images[4].getWidth() - 1, y + 2, BaoNetCanvas.images[4].getWidth(),
						BaoNetCanvas.images[4].getHeight());
				g.drawImage(BaoNetCanvas.images[4],
						contentWidth - BaoNetCanvas.images[4].getWidth() - 1, y + 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, contentWidth, contentHeight);
			}
		}
		if(itemCount <= 0) {
			paintHelpText(g);
		}
	}

	public final void onKeyAction(int direction) {
		if ((direction & 0x2001) != 0) {
			atBottom = false;
			if (selectedRow > 0) {
				selectedRow--;
			} else if (firstIndex > 0) {
				firstIndex--;
			}
		} else if ((direction & 0x80002) != 0) {
			// Pressing down on the last item sets atBottom and returns without a repaint.
			if ((firstIndex + this.selectedRow) == (itemCount - 1)) {
				atBottom = true;
				return;
			}
			atBottom = false;
			// The highlight moves down to position visibleRows - 2, and after that the list
			// scrolls. For example, 20 items and 7 visible rows allow firstIndex up to 14, where
			// position 5 holds the last item, index 19.
			if (selectedRow < visibleRows - 2 && (selectedRow + firstIndex) < itemCount - 1) {
				selectedRow++;
			} else if (firstIndex < itemCount - visibleRows + 1) {
				firstIndex++;
			}
		}
		onUpdate();
	}

	public final boolean handlePointer(int x, int y) {
		// The base class handles the tap first, then item touch handling; only a tap left
		// unhandled by both and inside the content area changes the selection here.
		if(super.handlePointer(x, y)) return true;
		if(handleItemTouch(x, y)) return true;
		if (isPointInContent(x, y)) {
			// The tap's y becomes a position below the menu and popup offsets, and the selection
			// changes only when the tap falls outside the current row. For example, py 100 with
			// rowHeight 45 selects position 2, which is then clamped to the last item.
			int py = y - menuHeight - popupOffset;
			if(py < selectedRow * rowHeight) selectedRow = py / rowHeight;
			else if (py >= (selectedRow + 1) * rowHeight) selectedRow = py / rowHeight;
			if (selectedRow + firstIndex > itemCount - 1) selectedRow = itemCount - 1 - firstIndex;
			onUpdate();
			return true;
		}
		return false;
	}

	public final int getSelectedIndex() {
		return firstIndex + selectedRow;
	}

	/**
	 * Selects an absolute index by showing the list from the top; the index is not checked against
	 * itemCount or visibleRows.
	 */
	public final void setSelectedIndex(int index) {
		firstIndex = 0;
		selectedRow = index;
	}

	public final boolean hasPendingAction() {
		return atBottom;
	}

	public final void release(int transition) {
		super.release(transition);
		// Only the reference is dropped; the Hashtable itself is left as the caller passed it.
		items = null;
	}
}
