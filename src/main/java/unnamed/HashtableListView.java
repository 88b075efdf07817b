package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HashtableListView extends BaseCanvas {
	private int itemHeight;      // pixel height of each visible row
	private int visibleRows;     // how many rows fit on screen
	private int firstVisible;    // index of the topmost visible item
	private int selectedRow;     // highlighted row (0..visibleRows-1)
	private int itemCount;       // total items in the hashtable
	private Hashtable items;
	private boolean dragging;   // true while finger is dragging the list
	private int dragAccumulator;
	private int lastTouchY;

	public HashtableListView(final Hashtable data) {
		this.dragAccumulator = 0;
		this.lastTouchY = 0;
		this.items = data;
	}

	public final void init(final int preselectedIndex) {
		try {
			com.fenravan.baonet.BaoNetCanvas.instance.ensureBoldFont();
			// Calculate row height based on font size: bigger fonts = taller rows
			this.itemHeight = com.fenravan.baonet.BaoNetCanvas.instance.getFont().getCellHeight() + 10;  // +10 for vertical padding
			// Key data source size and computing visible rows based on screen area
			this.itemCount = this.items.size();
			// Compute how many rows fit in the view height below the top padding
			this.visibleRows = (this.contentHeight - this.popupOffset) / this.itemHeight + 1;
			// Set initial selection and scroll position so that desired item is visible
			this.selectedRow = preselectedIndex;
			// If the preselected item is below the screen, it goes on the second-to-last row, where
			// the keys keep the cursor, and the list scrolls to match.
			if (this.selectedRow > this.visibleRows - 2) {
				this.selectedRow = this.visibleRows - 2;
				this.firstVisible = preselectedIndex - this.selectedRow;
			} else {
				this.firstVisible = 0;
			}
		} catch (final Exception ex) {
		}
	}

	public final void onUpdate() {
		// Lazy-create offscreen buffer using view dimensions
		if (BaseCanvas.backBuffer == null) {
			BaseCanvas.backBuffer = Image.createImage(this.contentWidth, this.contentHeight);
		}
		final Graphics g = BaseCanvas.backBuffer.getGraphics();
		// Clear the whole buffer
		g.setClip(0, 0, this.contentWidth, this.contentHeight);
		g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, this.contentWidth, this.contentHeight);
		try {
			// Render each visible row: y offset + index into the page
			for (int i = 0; i < this.visibleRows
					&& i < this.itemCount - this.firstVisible; ++i) {
				final int y = this.itemHeight * i + this.popupOffset;
				final CatalogEntry item = (CatalogEntry) this.items.get(new Integer(this.firstVisible + i));
				// highlight the selected row unless the list is being dragged
				if (this.selectedRow == i && BaseCanvas.isSelectionShown() && !this.dragging) {
					g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][21]);
					g.setClip(0, y, this.contentWidth, this.itemHeight);
					g.fillRect(0, y, this.contentWidth, this.itemHeight);
					com.fenravan.baonet.BaoNetCanvas.instance.getBoldFont().drawString(g, 5, y + this.itemHeight / 2, item.title, -1, 8);
				} else {
					if (i % 2 == 1) {  // odd row: subtle background band
						g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][22]);
						g.setClip(0, y, this.contentWidth, this.itemHeight);
						g.fillRect(0, y, this.contentWidth, this.itemHeight);
					} else {  // even row: transparent, use screen default bg
						g.setClip(0, y, this.contentWidth, this.itemHeight);
					}
					com.fenravan.baonet.BaoNetCanvas.instance.getFont().drawString(g, 5, y + this.itemHeight / 2, item.title, -1, 8);
				}
			}
			// no items -> display empty
			if (this.itemCount <= 0) {
				this.paintHelpText(g);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onKeyAction(final int keys) {
		if ((keys & 0x2001/* up */) != 0) {
			if (this.selectedRow > 0) {
				--this.selectedRow;
			} else if (this.firstVisible > 0) {
				--this.firstVisible;
			}
		} else if ((keys & 0x80002/* down */) != 0) {
			// The cursor stops at the second-to-last row because the last row may be cut off. Past
			// that, down scrolls the list instead, up to one item of overscroll.
			if (this.selectedRow < this.visibleRows - 2 && this.selectedRow + this.firstVisible < this.itemCount - 1) {
				++this.selectedRow;
			} else if (this.firstVisible < this.itemCount - this.visibleRows + 1) {
				++this.firstVisible;
			}
		}
		this.onUpdate();
	}

	public final boolean handlePointer(final int pointX, final int pointY) {
		this.lastTouchY = pointY;
		this.dragAccumulator = 0;
		this.dragging = false;
		if (super.handlePointer(pointX, pointY)) {
			return true;
		}
		if (this.isPointInContent(pointX, pointY)) {
			// Maps the touch to a row and clamps it to the last real item, so a tap below the list
			// selects the last item.
			this.selectedRow = (pointY - BaseCanvas.menuHeight - this.popupOffset) / this.itemHeight;
			if (this.selectedRow + this.firstVisible > this.itemCount - 1) {
				this.selectedRow = this.itemCount - 1 - this.firstVisible;
			}
			this.onUpdate();
			return true;
		}
		return false;
	}

	public final boolean onPointerReleased(final int y) {
		this.dragAccumulator = 0;
		if (this.dragging) {
			this.onUpdate();
			return true;
		}
		return false;
	}

	public final boolean onPointerDrag(final int unused, final int pointY) {
		// The list moves one item each time the drag total passes a full row height; each move is
		// measured from the previous one.
		this.dragAccumulator += pointY - this.lastTouchY;
		this.lastTouchY = pointY;
		if (this.dragAccumulator > this.itemHeight) {
			this.dragging = true;
			this.dragAccumulator = 0;
			if (this.firstVisible > 0) {
				--this.firstVisible;
			}
			this.onUpdate();
			return false;
		}
		if (this.dragAccumulator < -this.itemHeight) {
			this.dragging = true;
			this.dragAccumulator = 0;
			if (this.firstVisible < this.itemCount - this.visibleRows + 1) {
				++this.firstVisible;
			}
			this.onUpdate();
			return false;
		}
		return true;
	}

	public final int getSelectedIndex() {
		return this.firstVisible + this.selectedRow;
	}

	public final void setSelectedIndex(final int index) {
	}

	public final void release(final int transition) {
		super.release(transition);
		this.items = null;
	}
}
