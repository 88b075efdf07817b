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
			com.fenravan.baonet.BaoNetCanvas.instance.ensureLoaded();
			// Calculate row height based on font size: bigger fonts = taller rows
			this.itemHeight = com.fenravan.baonet.BaoNetCanvas.instance.getRegularFont().getCellHeight() + 10;  // +10 for vertical padding
			// Key data source size and computing visible rows based on screen area
			this.itemCount = this.items.size();
			// Compute how many rows fit in the view height below the top padding
			this.visibleRows = (this.viewHeight - this.contentTop) / this.itemHeight + 1;
			// Set initial selection and scroll position so that desired item is visible
			this.selectedRow = preselectedIndex;
			// If the preselected item is below the screen, it goes on the last visible row and the
			// list scrolls to match.
			if (this.selectedRow > this.visibleRows - 1) {
				this.selectedRow = this.visibleRows - 1;
				this.firstVisible = preselectedIndex - this.selectedRow;
			} else {
				this.firstVisible = 0;
			}
		} catch (final Exception ex) {
			new StringBuffer().append("Init list view ERROR: ").append(ex.getMessage()).toString();
		}
	}

	public final void render() {
		// Lazy-create offscreen buffer using view dimensions
		if (this.buffer == null) {
			this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
		}
		final Graphics g = this.buffer.getGraphics();
		// Clear the whole buffer
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, this.viewWidth, this.viewHeight);
		try {
			// Render each visible row: y offset + index into the page
			for (int i = 0; i < this.visibleRows
					&& i < this.itemCount - this.firstVisible; ++i) {
				final int y = this.itemHeight * i + this.contentTop;
				final ListItem li = (ListItem) this.items.get(new Integer(this.firstVisible + i));
				// highlight the selected row unless the list is being dragged
				if (this.selectedRow == i && this.isTouchInput() && !this.dragging) {
					g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][21]);
					g.setClip(0, y, this.viewWidth, this.itemHeight);
					g.fillRect(0, y, this.viewWidth, this.itemHeight);
					com.fenravan.baonet.BaoNetCanvas.instance.getBoldFont().drawString(g, 5, y + this.itemHeight / 2, li.label, -1, 8);
				} else {
					if (i % 2 == 1) {  // odd row: subtle background band
						g.setColor(com.fenravan.baonet.BaoNetCanvas.themeColors[com.fenravan.baonet.BaoNetCanvas.colorTheme][22]);
						g.setClip(0, y, this.viewWidth, this.itemHeight);
						g.fillRect(0, y, this.viewWidth, this.itemHeight);
					} else {  // even row: transparent, use screen default bg
						g.setClip(0, y, this.viewWidth, this.itemHeight);
					}
					com.fenravan.baonet.BaoNetCanvas.instance.getRegularFont().drawString(g, 5, y + this.itemHeight / 2, li.label, -1, 8);
				}
			}
			// no items -> display empty
			if (this.itemCount <= 0) {
				this.drawEmpty(g);
			}
		} catch (final Exception ex) {
			new StringBuffer().append("Render bn list view ERROR: ").append(ex.getMessage()).toString();
			ex.printStackTrace();
		}
	}

	public final void scrollByKeys(final int keys) {
		if ((keys & 8193/* up */) != 0) {
			if (this.selectedRow > 0) {
				--this.selectedRow;
			} else if (this.firstVisible > 0) {
				--this.firstVisible;
			}
		} else if ((keys & 524290/* down */) != 0) {
			// The cursor stops at the second-to-last row because the last row may be cut off. Past
			// that, down scrolls the list instead, up to one item of overscroll.
			if (this.selectedRow < this.visibleRows - 2 && this.selectedRow + this.firstVisible < this.itemCount - 1) {
				++this.selectedRow;
			} else if (this.firstVisible < this.itemCount - this.visibleRows + 1) {
				++this.firstVisible;
			}
		}
		this.render();
	}

	public final boolean handlePress(final int pointX, final int pointY) {
		this.lastTouchY = pointY;
		this.dragAccumulator = 0;
		this.dragging = false;
		if (super.handlePress(pointX, pointY)) {
			return true;
		}
		if (this.contains(pointX, pointY)) {
			// Maps the touch to a row and clamps it to the last real item, so a tap below the list
			// selects the last item.
			this.selectedRow = (pointY - this.viewTop - this.contentTop) / this.itemHeight;
			if (this.selectedRow + this.firstVisible > this.itemCount - 1) {
				this.selectedRow = this.itemCount - 1 - this.firstVisible;
			}
			new StringBuffer().append("Pointer selected list item: ")
					.append(this.selectedRow).toString();
			this.render();
			return true;
		}
		return false;
	}

	public final boolean handleDragEnd(final int eventFlags) {
		this.dragAccumulator = 0;
		if (this.dragging) {
			this.render();
			return true;
		}
		return false;
	}

	public final boolean handleDragMove(final int unused, final int pointY) {
		// The list moves one item each time the drag total passes a full row height. lastTouchY is
		// not updated then, so later moves are measured from the same point.
		this.dragAccumulator += pointY - this.lastTouchY;
		if (this.dragAccumulator > this.itemHeight) {
			this.dragging = true;
			this.dragAccumulator = 0;
			if (this.firstVisible > 0) {
				--this.firstVisible;
			}
			this.render();
			return false;
		}
		if (this.dragAccumulator < -this.itemHeight) {
			this.dragging = true;
			this.dragAccumulator = 0;
			if (this.firstVisible < this.itemCount - this.visibleRows + 1) {
				++this.firstVisible;
			}
			this.render();
			return false;
		}
		this.lastTouchY = pointY;
		return true;
	}

	public final int getSelectedIndex() {
		return this.firstVisible + this.selectedRow;
	}

	public final void onShow(final int parentState) {
	}

	public final void release(final int parentState) {
		super.release(parentState);
		this.items = null;
	}
}
