/*
 * Shows the items of a Hashtable keyed by Integer index as a paged grid of thumbnails, rows times
 * columns cells per page. init picks the grid shape and spacing from the screen size, clamps the
 * starting index and splits it into pageStart plus selectedCell. onUpdate clears the back buffer
 * and calls drawGrid, which paints each cell and stores its top-left corner in gridBounds;
 * handlePointer later hit-tests against those stored corners. onKeyAction moves the selection
 * within a page or flips whole pages with a slide transition. A page flip repaints everything,
 * while other moves only erase the previous cell and draw the new frame.
 */
package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BaoNetCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGridView extends BaseCanvas
{
	private int rows;
	private int columns;
	private int cellSize;
	/**
	 * Horizontal pitch of one column; each cell image is centred inside its pitch.
	 */
	private int cellStep;
	private int spacing;
	private int startX = 0;
	private int gap = 5;
	/**
	 * Top-left x and y of each cell on the current page, indexed by row * columns + col, in
	 * content coordinates. Only cells that hold an item are written on a draw.
	 */
	private int[][] gridBounds;
	
	/**
	 * Items keyed by Integer global index, starting at 0.
	 */
	private Hashtable items;
	private int itemCount;
	
	/**
	 * Global index selected before the latest move, so a partial redraw knows which cell to erase.
	 */
	private int lastSelected;

	/**
	 * Position within the current page, from 0 to rows * columns - 1; the global index is
	 * pageStart + selectedCell.
	 */
	private int selectedCell;
	/**
	 * Global index of the page's first cell, kept a multiple of rows * columns by init,
	 * setSelectedIndex and the page-flip steps.
	 */
	private int pageStart;
	
	public ImageGridView(Hashtable items)
	{
		this.items = items;
		// In low-memory mode, pending loads are cancelled when free heap is already under the
		// limit, before this view requests its own thumbnails.
		if (BaoNetCanvas.lowMemory && Runtime.getRuntime().freeMemory() < BaoNetCanvas.heapLimit)
			BaoNetCanvas.session.cancelLoading();
		
		needsRedraw = true;
	}
	
	public final void init(int selectedIndex)
	{
		try
		{
			BaoNetCanvas.instance.ensureBoldFont();
			
			this.cellSize = NewsImageLoader.imageSize;
			
			// Columns and rows follow the screen size.
			if (BaoNetCanvas.screenWidth <= 208)
			{
				// For example, 176x220 gets 3 columns but 176x240 gets 2.
				if (BaoNetCanvas.screenWidth < 176 || BaoNetCanvas.screenHeight > 220)
					this.columns = 2;
				else
					this.columns = 3;
			}
			else if (BaoNetCanvas.screenWidth <= 240)
			{
				this.columns = 3;
			}
			else if (BaoNetCanvas.screenWidth <= 360)
			{
				this.columns = 4;
			}
			else
			{
				this.columns = 5;
			}
			
			if (BaoNetCanvas.screenHeight <= 128)
			{
				this.rows = 1;
			}
			else if (BaoNetCanvas.screenHeight < 320)
			{
				this.rows = 2;
			}
			else if (BaoNetCanvas.screenHeight <= 360)
			{
				this.rows = 3;
			}
			else if (BaoNetCanvas.screenHeight <= 480)
			{
				this.rows = 4;
			}
			else if (BaoNetCanvas.screenHeight <= 600)
			{
				this.rows = 5;
			}
			else
			{
				this.rows = 6;
			}
			
			// With contentWidth 240 and 3 columns, each column is 80 px wide.
			this.cellStep = this.contentWidth / this.columns;
			
			// Footer and header heights
			if (BaseCanvas.fastRedraw == false || this.needsRedraw == false)
			{
				this.panelHeight = 0;
			}
			
			this.startX = 0;
			
			// Vertical space left after header, footer and the cell images, shared among rows+1
			// gaps; with contentHeight 300, popupOffset 20, footer 0, cellSize 60 and 2 rows, spacing
			// is (300-20-120)/3 = 53.
			this.spacing = (this.contentHeight - (this.panelHeight) - this.popupOffset - this.cellSize * this.rows) / (this.rows + 1);
			// A single row is centred vertically, with equal space above and below the one image.
			if (BaoNetCanvas.screenHeight <= 128)
			{
				this.spacing = (this.contentHeight - (this.panelHeight) - this.popupOffset - this.cellSize) / 2;
				this.gap = this.spacing; 
			}
			else
			{
				// Tight layouts and screens up to 160 px high fall back to a fixed 2 px spacing
				// and margin.
				if (this.spacing < 3 || BaoNetCanvas.screenHeight <= 160)
				{
					this.spacing = 2;
					this.gap = 2;
				}
				else 
				{
					// Small spacing is raised to 6 and the whole block is centred instead: with
					// 135 px free, cellSize 60 and 2 rows, spacing 5 becomes 6 and gap is (135 -
					// 132) / 2 = 1.
					if (this.spacing <= 6)
					{
						this.spacing = 6;
						this.gap = (this.contentHeight - (this.panelHeight) - this.popupOffset - (this.cellSize + this.spacing) * this.rows) / 2;
					}
					else
					{
						this.spacing = (this.contentHeight - (this.panelHeight) - this.popupOffset - this.cellSize * this.rows) / (this.rows + 1);
						// Top margin equals the row spacing, so the space above the first row
						// matches the space between rows.
						this.gap = this.spacing;
					}
				}
			}

			this.gridBounds = new int[this.rows * this.columns][2];
			
			this.itemCount = this.items.size();
			// An empty map leaves selectedIndex at -1 here, then the next branch is skipped, so
			// the page math below starts from -1.
			if (selectedIndex > (this.itemCount - 1))
			{
				selectedIndex = this.itemCount - 1;
			}
			else if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
			
			// With 2 rows, 3 columns and index 8, selectedCell is 8 % 6 = 2 and pageStart is 6.
			this.selectedCell = selectedIndex % (this.rows * this.columns);
			this.pageStart = selectedIndex - this.selectedCell;
		}
		catch (Exception e)
		{
		}
	}
	
	public final void onUpdate()
	{
		if (backBuffer == null)
			backBuffer = Image.createImage(contentWidth, contentHeight);
		
		Graphics g = backBuffer.getGraphics();
		g.setClip(0, 0, contentWidth, contentHeight);
		g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, contentWidth, contentHeight);
		
		this.drawGrid(g, false);
	}
	
	private void drawGrid(Graphics g, boolean partial)
	{
		try
		{
			Image thumbImage;
			int x, y;
			for (int row = 0; row < this.rows; row++)
			{
				// With gap 20, spacing 20, cellSize 60 and popupOffset 20, row 0 sits at y 40 and
				// row 1 at 20 + 80 + 20 + 2 = 122.
				y = gap + row * (spacing + cellSize) + this.popupOffset;
				if (row > 0)
				{
					y += 2;
				}
				
				for (int col = 0; col < this.columns; col++)
				{
					// Centres the image in its column: with cellStep 80 and cellSize 60, column 1
					// starts at 80 + 40 - 30 = 90.
					x = startX + col * cellStep + cellStep / 2 - cellSize / 2;
					
					int index = this.pageStart + row * this.columns + col;
					// Cells past the last item are left unpainted and their gridBounds entries
					// keep earlier values.
					if (index < this.itemCount)
					{
						this.gridBounds[row * this.columns + col][0] = x;
						this.gridBounds[row * this.columns + col][1] = y;
						// With partial set, only the item at lastSelected is redrawn; the
						// selection frame below is still drawn for whatever cell is selected.
						if ((partial && index != this.lastSelected) == false)
						{
							// Draw thumb image
							BaseItem item = (BaseItem) this.items.get(new Integer(index));
							if (item == null)
							{
								// The continue also skips the selection frame for this cell.
								continue;
							}
							thumbImage = NewsImageLoader.getImage(item.getImageUrl());
							// An uncached thumbnail is requested from the session; until it
							// arrives a thin placeholder border is drawn.
							if (thumbImage == null)
								BaoNetCanvas.session.requestImage(item.getImageUrl());
							
							if (partial)
							{
								g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
								// Clears a 4 px ring around the cell so the old selection frame is
								// erased.
								g.setClip(x - 4, y - 4, cellSize + 8, cellSize + 8);
								g.fillRect(x - 4, y - 4, cellSize + 8, cellSize + 8);
							}
							g.setClip(x, y, cellSize, cellSize);
							if (thumbImage != null)
							{
								if (BaoNetCanvas.screenWidth >= 240)
									g.drawImage(thumbImage, x, y, Graphics.TOP | Graphics.LEFT);
								else
									g.drawImage(thumbImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
							}
							else
								this.drawBorder(g, x - 2, y - 2, cellSize + 1, cellSize + 1, 1, 0x8DCAD4);
						}
					}
					
					// The frame is drawn on partial redraws too, so the newly selected cell is
					// framed without repainting its image.
					if (row * this.columns + col == this.selectedCell)
					{
						if (BaoNetCanvas.screenWidth >= 240)
							this.drawBorder(g, x - 4, y - 4, cellSize + 3, cellSize + 3, 4, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
						else
							this.drawBorder(g, x - 2, y - 2, cellSize + 1, cellSize + 1, 3, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][52]);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public final void onKeyAction(int keyCode)
	{
		boolean redrawWholeCanvas = false;
		// Saved before moving so the partial redraw below erases the cell that was selected.
		this.lastSelected = this.getSelectedIndex();
		
		if ((keyCode & 0x2001) != 0)
		{
			// Moving up stops at the top row; vertical moves never change page.
			if (this.selectedCell > this.columns - 1)
			{
				this.selectedCell -= this.columns;
			}
		}
		else if ((keyCode & 0x80002) != 0)
		{
			// Moving down needs both a row below on this page and an item at the index one row
			// further on.
			if (this.selectedCell < (this.rows * this.columns) - this.columns &&
				(this.pageStart + this.selectedCell) < (this.itemCount - this.columns))
			{
				this.selectedCell += this.columns;
			}
			
		}
		else if ((keyCode & 0x8004) != 0)
		{
			if (this.selectedCell % this.columns > 0)
				this.selectedCell--;
			else
			{
				// At the first column, moving left flips to the previous page if there is one and
				// lands on the last column of the same row: with 3 columns, cell 3 becomes 5.
				if (this.pageStart > this.rows * this.columns  - 1)
				{
					this.pageStart -= this.rows * this.columns;
					this.selectedCell = this.selectedCell / this.columns * this.columns + this.columns - 1;
					startTransition(BaseCanvas.slideBack);
					redrawWholeCanvas = true;
				}
			}
		}
		else if ((keyCode & 0x20008) != 0)
		{
			// Moving right needs a next column and an existing next item; otherwise it tries to
			// flip to the next page.
			if ((this.selectedCell % this.columns < this.columns - 1) && (this.pageStart + this.selectedCell < this.itemCount - 1))
				this.selectedCell++;
			else
			{
				// Flips only when items exist beyond this page. With 6 cells per page, 8 items and
				// cell 5 selected, pageStart becomes 6 and 6 + 5 > 7, so the selection moves to
				// the last item, cell 1.
				if (this.pageStart < this.itemCount - this.rows * this.columns)
				{
					this.pageStart += this.rows * this.columns;
					if (this.pageStart + this.selectedCell > this.itemCount - 1)
						this.selectedCell = this.itemCount - this.pageStart - 1;
					else
						this.selectedCell = this.selectedCell / this.columns * this.columns;
					
					startTransition(BaseCanvas.slideForward);
					redrawWholeCanvas = true;
				}
			}
		}
		
		if (redrawWholeCanvas)
		{
			// Before repainting a whole page in low-memory mode, pending loads are cancelled if
			// the loader reports no memory to spare.
			if (BaoNetCanvas.lowMemory && NewsImageLoader.hasMemory() == false)
			{
				BaoNetCanvas.session.cancelLoading();
			}
			
			this.onUpdate();
		}
		else
		{
			// Without a back buffer there is nothing to patch, so a full draw is done.
			if (this.backBuffer == null)
				this.onUpdate();
			else
				this.drawGrid(backBuffer.getGraphics(), true);
		}
	}
	
	public final boolean handlePointer(int x, int y)
	{
		// The base class gets the first chance at the tap.
		if (super.handlePointer(x, y))
		{
			return true;
		}
		else
		{
			if (isPointInContent(x, y))
			{
				this.lastSelected = this.getSelectedIndex();
				
				// Column ranges come from the first-row entries, since every row of a column
				// shares the same x.
				for (int col = 0; col < this.columns; col++)
				{
					int cellX = this.gridBounds[col][0];
					int cellRight = cellX + cellSize;
					
					if (x >= cellX && x <= cellRight)
					{
						for (int row = 0; row < this.rows; row++)
						{
							// Stored y values already include the top offset, so only the header
							// height is added to compare with screen coordinates.
							int cellY = this.gridBounds[row * this.columns + col][1] + BaseCanvas.menuHeight;
							int cellBottom = cellY + cellSize;
							// The tapped cell must also hold an item, or the tap is ignored.
							if (y >= cellY && y <= cellBottom && (this.pageStart + row * this.columns + col) < this.itemCount)
							{
								this.selectedCell = row * this.columns + col;
							
								// A tap repaints the whole page instead of the partial patch used
								// for keys.
								this.onUpdate();
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public final int getSelectedIndex()
	{
		return (this.pageStart + this.selectedCell);
	}
	
	public final void setSelectedIndex(int index)
	{
		// Unlike init, the index is not clamped to the item count.
		this.selectedCell = index % (this.rows * this.columns);
		this.pageStart = index - this.selectedCell;
	}
	
	public final void release(int transition)
	{
		super.release(transition);
		
		this.items = null;
		// In low-memory mode, leaving the grid also cancels any image loads still pending.
		if (BaoNetCanvas.lowMemory)
			BaoNetCanvas.session.cancelLoading();
	}
}
