/*
 * Shows one news item as a scrollable page: title, optional highlight badge, time text, optional
 * image and wrapped body text, all painted into a back buffer. init wraps the title and body into
 * line-offset arrays and sizes the scroll bar from the line counts. onUpdate draws the full first
 * screen while scrollPos is 0 and only body lines from scrollPos onward otherwise. onKeyAction
 * changes scrollPos and always repaints. handlePointer frames the title when it is tapped on the
 * first screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;

/**
 * The canvas showing the brief of a single news item.
 * 
 */
public final class NewsBriefView extends BaseCanvas
{
	private BaseItem item;
	private String imagePath;
	/**
	 * Height of the image drawn on the first screen, or 0 when none was drawn; the first downward
	 * key step depends on it.
	 */
	private int imageHeight;
	private int topMargin = 10;
	private int padding = 8;
	private int[] titleOffsets;
	private int titleLines;
	private int[] bodyOffsets;
	private int bodyLines;
	/**
	 * First body line shown once scrolled; 0 means the first screen with title and extras.
	 */
	private int scrollPos;
	/**
	 * Body lines that fit on a scrolled screen.
	 */
	private int visibleLines;
	
	// Constructors
	public NewsBriefView(BaseItem item, String backupImage)
	{
		this.item = item;
		// The imagePath is always null from this constructor, so the image branch in onUpdate is not
		// reached from it.
		this.imagePath = null;
	}
	
	public final void init(int index)
	{
		try
		{
			this.titleOffsets = new int[10];
			// Title wrapping uses an offset array of 10 entries; the body uses 121 entries.
			this.titleLines = BaoNetCanvas.instance.getFont().wrapText(this.item.getTitle(), this.titleOffsets, this.contentWidth, 10, 0, false);
			
			this.bodyOffsets = new int[120 + 1];
			this.bodyLines = BaoNetCanvas.instance.getLargeFont().wrapText(this.item.getBody(), this.bodyOffsets, this.contentWidth, 120 + 1, 0, false);

			this.scrollPos = 0;
			// Body lines that fit below popupOffset, less one line.
			this.visibleLines = (this.contentHeight - this.popupOffset) / BaoNetCanvas.instance.getLargeFont().getCellHeight() - 1;
			// The bar is the visible share of all lines, title + body + 1: with visibleLines 10,
			// titleLines 2, bodyLines 37 and contentWidth 240, it is 10 * 240 / 40 = 60 px, capped
			// at contentWidth.
			this.scrollBarLength = this.visibleLines * this.contentWidth / (this.titleLines + this.bodyLines + 1);
			if (this.scrollBarLength > this.contentWidth)
			{
				this.scrollBarLength = this.contentWidth;
			}
			this.scrollBarTop = 0;
			
			// With large body fonts of 18 px or more, the top margin grows to one title-font line.
			if (BaoNetCanvas.instance.getLargeFont().getCellHeight() >= 18)
				this.topMargin = BaoNetCanvas.instance.getFont().getCellHeight();
			
			if (this.contentWidth < 176)
			{
				this.padding = 4;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public final void onUpdate()
	{
		if (this.backBuffer == null)
			this.backBuffer = Image.createImage(this.contentWidth, this.contentHeight);
		
		Graphics g = this.backBuffer.getGraphics();
		g.setClip(0, 0, contentWidth, contentHeight);
		g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, contentWidth, contentHeight);
		
		// Vẽ tiêu đề và nội dung
		try
		{
			int x = this.padding;
			int y = this.topMargin + this.popupOffset;
			
			// Highlighted items keep the time text further from the right edge.
			final int rightMargin = this.item.isHighlighted() ? 18 : 12;
			
			if (this.scrollPos == 0)
			{	
				this.scrollBarTop = 0;
				BaoNetCanvas.instance.getFont().drawLines(g, x, y, this.item.getTitle(), 0, this.titleLines, this.titleLines, this.titleOffsets, 8);
				// Baseline for what follows the title: title lines plus one more top margin.
				int contentStartY = y + BaoNetCanvas.instance.getFont().getCellHeight() * this.titleLines + this.topMargin;
				
				if (this.item.isHighlighted())
				{
					// Vẽ đường kẻ mờ mờ
					paintBadge(g, 0, contentStartY - BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 - 2);
				}
				
				// Vẽ nguồn tin
				if (this.item.getTimeText() != null && this.item.getTimeText().length() > 0)
				{
					BaoNetCanvas.instance.getDefaultFont().drawString(g, this.contentWidth - rightMargin, contentStartY, this.item.getTimeText(), -1, 12);
	
					// Screens up to 176 px high get 5 px less space below the time text.
					if (BaoNetCanvas.screenHeight <= 176)
						contentStartY += BaoNetCanvas.instance.getDefaultFont().getCellHeight() + 5;
					else
						contentStartY += BaoNetCanvas.instance.getDefaultFont().getCellHeight() + 5 + 5;
				}
				
				// Vẽ ảnh minh họa
				if (this.imagePath != null)
				{
					if (NewsImageLoader.getImage(this.imagePath) != null)
					{
						int width = NewsImageLoader.getImage(this.imagePath).getWidth();
						this.imageHeight = NewsImageLoader.getImage(this.imagePath).getHeight();
						g.drawImage(NewsImageLoader.getImage(this.imagePath), (this.contentWidth - width) / 2, contentStartY, Graphics.TOP | Graphics.LEFT);
						
						contentStartY += this.imageHeight + 10;
					}
					else
					{
						BaoNetCanvas.session.requestImage(this.imagePath);
						
						this.imageHeight = 0;
					}
				}
				
				// On the first screen the title takes some of the room, so the body stops
				// visibleLines - titleLines - 1 lines after scrollPos.
				BaoNetCanvas.instance.getLargeFont().drawLines(g, x, contentStartY, this.item.getBody(), this.scrollPos, this.scrollPos + visibleLines - this.titleLines - 1, 
																			this.bodyLines, this.bodyOffsets, 8);
			}
			else
			{
				BaoNetCanvas.instance.getLargeFont().drawLines(g, x, y, this.item.getBody(), this.scrollPos, this.scrollPos + visibleLines, 
				this.bodyLines, this.bodyOffsets, 8);
				
				// Places the bar in proportion to lines already passed: scrollPos 10, titleLines
				// 2, bodyLines 37 and width 240 give 13 * 240 / 40 = 78, pulled back so the bar
				// never runs past contentWidth.
				this.scrollBarTop = (this.scrollPos + this.titleLines + 1) * this.contentWidth / (this.bodyLines + this.titleLines + 1);
				if (this.scrollBarTop + this.scrollBarLength > this.contentWidth)
				{
					this.scrollBarTop = this.contentWidth - this.scrollBarLength;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public final boolean handlePointer(int x, int y)
	{
		if (super.handlePointer(x, y))
		{
			return true;
		}
		else
		{
			if (this.isPointInContent(x, y))
			{
				// Hits only on the first screen, above the end of the title in screen coordinates
				// that include menuHeight, and within the side padding.
				if (this.scrollPos == 0 && 
					(y < this.topMargin + this.popupOffset + BaoNetCanvas.instance.getFont().getCellHeight() * this.titleLines + BaseCanvas.menuHeight) && (x > this.padding) && (x < this.contentWidth - (this.padding << 1)))
				{
					Graphics g = this.backBuffer.getGraphics();
					
					// The frame goes straight into the back buffer without a repaint, so it stays
					// until the next onUpdate.
					this.drawBorder(g, this.padding - 4, this.topMargin + this.popupOffset - BaoNetCanvas.instance.getFont().getCellHeight() / 2 - 2, this.contentWidth - ((this.padding - 4) << 1), 
									BaoNetCanvas.instance.getFont().getCellHeight() * this.titleLines + 8, 1, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][50]); 
					return true;
				}
			}
		}
		
		return false;
	}
	
	public final boolean onPointerDrag(int x, int y)
	{
		return false;
	}
	
	public final void onKeyAction(int keyCode)
	{
		if ((keyCode & 0x2001) != 0)
		{
			if (this.scrollPos > 0)
			{
				// Up scrolls two lines at a time, never below 0.
				this.scrollPos -= 2;
				if (this.scrollPos < 0)
					this.scrollPos = 0;
			}
		}
		else if ((keyCode & 0x80002) != 0)
		{
			// When an image was shown, the first down step moves one line, leaving the
			// first-screen layout.
			if (this.imageHeight > 0 && this.scrollPos == 0)
			{
				this.scrollPos++;
			}
			else
			{
				// The highest scrollPos is bodyLines + titleLines + 1 - visibleLines: with 37, 2
				// and 10 it is 30, so a step from 29 to 31 is clamped to 30.
				if (this.scrollPos < this.bodyLines + this.titleLines + 1 - this.visibleLines)
				{
					this.scrollPos += 2;
					if (this.scrollPos > this.bodyLines + this.titleLines + 1 - this.visibleLines)
					{
						this.scrollPos = this.bodyLines + this.titleLines + 1 - this.visibleLines;
					}
				}
			}
		}
		
		// Repaints after every key, even one that changed nothing.
		this.onUpdate();
	}
	
	public final int getSelectedIndex()
	{
		// Returns the news id of the item, not a position in a list.
		return this.item.getNewsId();
	}
	
	public final void setSelectedIndex(int index)
	{}
	
	public final void release(int transition)
	{
		super.release(transition);
		
		this.item = null;
		this.titleOffsets = null;
		this.bodyOffsets = null;
	}
}
