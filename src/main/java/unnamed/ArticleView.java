package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;
import javax.microedition.lcdui.Graphics;

public final class ArticleView extends BaseCanvas {
	
	private BaseItem item;
	
	private int[] titleOffsets;     		// Start and end index of every title line
	private int    titleLines;	        	// Number of lines required for drawing the article title.
	private int[] lineBounds;        		// nLines*2; string index of every line's start and end
	private int    lineCount;        		// Number of lines required for drawing the content. 
	private int    visibleLines;      		// Visible lines in a view page.
	
	private int scrollStep;  				// Pixels moving step for each repaint.
	private int touchStep;    				// For dragging only
	private int scrollRemaining;    		// Pixels left for the smooth scroll
	
	private int pageScroll;   				// Pixels moving while pointer up/down.
	private int viewHeight;   				// Full view height.
	
	private boolean stepAdjusted;    		// Whether already adjusted the scrolling related values according to actual repaint time
	private int    scrollFrames;     		// Frame counter for the autofire
	
	private String imageUrl;				// Reusable url for the images
	private byte   articleType;    			// Type of the article. Related to the logic for fetching images.
	private int    imageNumber;
	private String baseUrl;
	
	private int pageCount;
	private int currentPage;

	// Pages
	private int pageOffset;     			// Page offset. when the page height cannot contains the whole line
	private boolean pendingDownRender;      // True if current page is partly rendered when scrolling down.
	private boolean pendingUpRender;        // True if previous page is partly rendered.

	// Every column represents a page. Rows: start line, lines count, content height, 
	// start view offset, end view offset, extra offset.
	private int[][] pageTable;              // 6*pageCount the pages offset information.
	
	private int imageLimit;      			// Max number of images to show
	private int contentEnd;
	
	private int pointerBase = 0;
	private int dragAccumulator = 0;
	private int lastPointerY = 0;

	private static int lineGap = 3;    		// Additional gap between lines
	private static int margin = 8;        	// Margin for the text display
	private static int imageLineHeight = 0;	// Height given to an image line when pages are measured
		
	public ArticleView( BaseItem article, byte type, String host ){
		item = article;
		articleType = type;
		baseUrl = host;
	}

	public final void init( int index ){
		if( articleType == 1 ){
			if( NewsImageLoader.imagesPerArticle == 6 ){
				imageLimit = item.getImageCount();
			}
			else{
				imageLimit = NewsImageLoader.imagesPerArticle < item.getImageCount() ? 
							 NewsImageLoader.imagesPerArticle : item.getImageCount();
			}
		}
		else{
			imageLimit = NewsImageLoader.imagesPerArticle;
		}
		
		// imageLineHeight comes from the screen height. It is the pixel height given to each image
		// line when pages are measured.
		imageLineHeight = contentHeight - 10;
		
		hasHint = true;
		
		BaoNetCanvas.frameRate = 40;
		if( BaoNetCanvas.isTouchInput() ){
			BaoNetCanvas.frameRate = 250;
		}

		titleOffsets = new int[ 11 ];
		titleLines = BaoNetCanvas.instance.getFont().wrapText( 
				item.getTitle(), titleOffsets, contentWidth, 5, 0, false );
		
		lineBounds = new int[2010];

		lineCount = BaoNetCanvas.instance.getLargeFont().wrapTextWithImages
				( item.getCommentsText(), lineBounds, contentWidth, 1000, false,
					(byte)imageLimit );
		
		// The 1000 guard keeps the four extra lines inside lineBounds, which is sized 2010 for
		// 1000 lines plus the extras.
		if( item.getCaption() != null &&  lineCount < 1000 ){

			lineCount += 4;
			
			// Appends four lines whose start and end are both 1. Being equal and positive, they
			// count and draw as empty half-height lines, which leaves room for the author name
			// drawn on the last page.
			for( int k = lineCount - 4; k < lineCount; ++k ){
				lineBounds[ ( k << 1 ) + 1 ] = 1;
				lineBounds[ k << 1 ] = 1;			
			}
		}

		// The off-screen buffer is two screens tall. On landscape screens up to 320 wide it grows
		// by width/height. For example, 320x240 gives 480*320/240 = 640.
		viewHeight = contentHeight << 1;
		pageScroll = contentHeight / 3;
		scrollStep = 15;
		scrollFrames = 0;
		
		if( BaoNetCanvas.screenWidth > BaoNetCanvas.screenHeight
				&& BaoNetCanvas.screenWidth <= 320 ){
			viewHeight = viewHeight * BaoNetCanvas.screenWidth / BaoNetCanvas.screenHeight;
		}

		if( BaoNetCanvas.isTouchInput() ){
			// Drag step scales with screen height, 20 px at a height of 320.
			touchStep = 20 * contentHeight / 320;
		}
		
		visibleLines = contentHeight / ( BaoNetCanvas.instance.getLargeFont().getCellHeight() + lineGap ) + 1;

		currentPage = 0;

		// Calculate the split pages according to the lines.
		int pageHeight = 0;
		int pageNumber = 0;
		boolean nextPageSet = false;       // Whether next page cache set. 
		int lineHeight = BaoNetCanvas.instance.getLargeFont().getCellHeight();

		// Sizing guess only: lines per page minus two, plus one page per image, plus three spare.
		// The loop below fills the table and pageCount is then reset to the pages actually used.
		pageCount = ( lineCount + titleLines + 1 )/ ( visibleLines - 2 ) + imageLimit + 3;

		pageTable = new int[6][pageCount];

		pageTable[0][0] = 0;
		pageTable[3][0] = 0;
		// Row 4 holds the scrollOffset at the bottom of a page's buffer. height - viewHeight is the most
		// negative scroll of a full buffer.
		pageTable[4][0] = contentHeight - viewHeight;
		pageTable[5][0] = 0;		
	
		for( int k = 0; k < lineCount; ++k ){
			
			// Skip lines without an end position.
			if( lineBounds[ (k << 1) + 1 ] <= 0 ){
				continue;
			}
			
			if( lineBounds[ k << 1 ] == lineBounds[ ( k << 1 ) + 1 ] ){
				// This is a empty line, smaller that a normal line.
				pageHeight += lineHeight / 2;
			}
			else{
				// A line of one or two digits is the number of an image.
				if( lineBounds[ ( k << 1 ) + 1 ] - lineBounds[ k << 1 ] <= 2
						&& item.getCommentsText().charAt( lineBounds[ ( k << 1 ) ] ) >= '0'
						&& item.getCommentsText().charAt( lineBounds[ ( k << 1 ) ] ) <= '9'){
					// Do not need to check the next character
					try {
						imageNumber = Integer.parseInt( item.getCommentsText().substring( 
								lineBounds[ ( k << 1 ) ], lineBounds[ ( k << 1 ) + 1 ] ));
						
						// An image is given imageLineHeight pixels (height - 10), whatever its real
						// size, for paging. With imagesPerArticle 6 every image number counts, whatever
						// the limit.
						if( imageNumber <= imageLimit
								|| NewsImageLoader.imagesPerArticle == 6 ){
							pageHeight += imageLineHeight;
						}

					} catch (NumberFormatException e) {
						pageHeight += lineHeight + lineGap;
					}
				}
				else{
					pageHeight += lineHeight + lineGap;
				}
			}
			
			// When current content covered a whole page, mark where the next page starts.
			if( nextPageSet == false ){
				
				// The next page starts once content passes one screen less than the buffer
				// (viewHeight - height). On page 0 the title height and one line are also taken
				// off, so the title counts against that space.
				if( ( pageNumber == 0 
						&& pageHeight > viewHeight - contentHeight - 	// We need some margins here
							titleLines * BaoNetCanvas.instance.getFont().getCellHeight() -
							lineHeight )
						|| pageHeight > viewHeight - contentHeight ){

					// New page information set here.
					pageTable[0][ pageNumber + 1 ] = k;
					pageTable[3][ pageNumber + 1 ] = 0;	
					pageTable[4][ pageNumber + 1 ] = contentHeight - viewHeight;
					pageTable[5][ pageNumber + 1 ] = 0;
					
					nextPageSet = true;

				}
			}

			// Close the current page when the view is full
			if( ( pageNumber == 0 && 
					pageHeight > viewHeight - titleLines * 
					BaoNetCanvas.instance.getFont().getCellHeight() - lineHeight )
					|| pageHeight > viewHeight - lineHeight - lineGap
					|| k == lineCount - 1 ){
				
				// Set the paging here.
				pageTable[1][ pageNumber ] = k - pageTable[0][pageNumber];
				pageTable[2][ pageNumber ] = pageHeight;

				if( k == lineCount - 1 ){
					break;
				}
				
				// Reset and start a new page cycle
				pageNumber += 1;
				nextPageSet = false;
				pageHeight = 0;
				
				// Restart the scan at the line recorded as the next page's start. Pages overlap,
				// so lines between that start and k are measured again for the new page. The -1
				// cancels the loop's ++k.
				k = pageTable[0][pageNumber] - 1;
			}
		}
		
		pageCount = pageNumber + 1;

		if( contentWidth < 176 ){
			margin = 4;
		}

		// Pager 
		scrollBarLength = contentWidth / pageCount;
		if( scrollBarLength > contentWidth ){
			scrollBarLength = contentWidth;
		}
		scrollBarTop = 0;

		imageNumber = -1;
		imageUrl = null;
	}
	
	public final void onUpdate(){
		
		createBackBuffer( contentWidth, viewHeight );

		Graphics g = backBuffer.getGraphics();
		
		g.setClip( 0, 0, contentWidth, viewHeight );
		
		g.setColor( BaoNetCanvas.themeColors[ BaoNetCanvas.colorTheme ][ 0 ] );
		g.fillRect( 0, 0, contentWidth, viewHeight );

		try{
			int renderX = margin;
			int renderY = BaoNetCanvas.instance.getFont().getCellHeight() + lineGap + pageOffset - scrollPos;
			
			int dateMargin = 12;
			if( item.isHighlighted() ){
				dateMargin += 6;
			}
			
			if( currentPage == 0 ){
				scrollBarTop = 0;
				
				BaoNetCanvas.instance.getFont().drawLines( g, renderX, renderY, 
						item.getTitle(), 0, titleLines, titleLines, titleOffsets, 8 );
				
				renderY += BaoNetCanvas.instance.getFont().getCellHeight() * titleLines + lineGap;
				
				if( item.isHighlighted() ){
					paintBadge( g, 0, renderY - 
							BaoNetCanvas.instance.getDefaultFont().getCellHeight() / 2 - 2 );
					g.setClip( 0, 0, contentWidth, viewHeight );
				}
				
				BaoNetCanvas.instance.getDefaultFont().drawString(
						g, contentWidth - dateMargin, renderY, item.getTimeText(), -1, 12 );
				
				renderY += BaoNetCanvas.instance.getDefaultFont().getCellHeight() + 5;
				
				if( BaoNetCanvas.screenHeight > 176 ){
					renderY += 5;
				}
		
				drawPage( g, renderX, renderY, contentWidth, 
						item.getCommentsText(), lineBounds, BaoNetCanvas.instance.getLargeFont() );
			}
			else{
				drawPage( g, renderX, renderY, contentWidth, 
						item.getCommentsText(), lineBounds, BaoNetCanvas.instance.getLargeFont() );
			}
			
			scrollBarTop = currentPage * contentWidth / pageCount - scrollOffset * ( contentWidth / pageCount ) / contentHeight;
			if( scrollBarTop < 0 ){
				scrollBarTop = 0; 
			}
			else if( scrollBarTop + scrollBarLength > contentWidth ){
				scrollBarTop = contentWidth - scrollBarLength;
			}

		}catch( Exception e){
		}
		
	}
	
	// Deal with the special lines. Return the y position below the drawn content.
	private int drawPage( Graphics g, int x, int y, int w, String text, 
			int[] lineBounds, BitmapFont font ){
		
		int renderY = y;

		int pageBegin = pageTable[0][ currentPage ];
		int pageEnd = pageTable[0][ currentPage ] + pageTable[1][ currentPage ];
	
		if( currentPage < pageCount - 1 ){
			// Cleared before drawing so a page that never reaches the next page's first line
			// leaves offset 0.
			pageTable[3][ currentPage + 1 ] = 0;
		}

		// Stops when the buffer is full (less the pending offset) or the lines run out.
		for( int k = pageBegin; renderY - y < viewHeight - pageOffset && k < lineCount; ++k ){

			// On reaching the first line of the next page, record how far that page's top is drawn
			// in this buffer. Row 3 becomes the scrollOffset to start the next page at, so it lines up
			// with what is on screen now.
			if( currentPage < pageCount - 1 && k == pageTable[0][ currentPage + 1 ] ){
				
				int drawnHeight = renderY - y;	
				if( currentPage == 0 ){
					drawnHeight += titleLines * BaoNetCanvas.instance.getFont().getCellHeight() + font.getCellHeight();
				}

				// Set the beginning of next page
				if( drawnHeight < viewHeight - contentHeight ){
					// Example: viewHeight 640, height 320, drawnHeight 200 gives -(320 - 200) =
					// -120.
					pageTable[3][ currentPage + 1 ] = -( viewHeight - contentHeight - drawnHeight );
				
				}
				else{
					// The next page starts past the usable buffer. The negative overflow in row 5
					// makes a later key or drag shift the buffer by that amount and render again,
					// and sets the pending flags.
					pageTable[5][ currentPage ] = viewHeight - contentHeight - drawnHeight;
				}
				pageTable[4][ currentPage ] = - drawnHeight;
			}

			if( lineBounds[ ( k << 1 ) + 1 ] > 0 ){
				if( lineBounds[ k << 1 ] == lineBounds[ ( k << 1 ) + 1 ] ){
					// This is a empty line, smaller that a normal line.
					renderY += font.getCellHeight() / 2;
				}
				else if( lineBounds[ ( k << 1 ) + 1 ] - lineBounds[ k << 1 ] <= 2
						&& text.charAt( lineBounds[ ( k << 1 ) ] ) >= '0'
						&& text.charAt( lineBounds[ ( k << 1 ) ] ) <= '9'
						&& text.charAt( lineBounds[ ( k << 1 ) + 1 ] - 1 ) >= '0'
						&& text.charAt( lineBounds[ ( k << 1 ) + 1 ] - 1 ) <= '9' ){
					// A line of one or two digits holds an image number. Other short lines are text,
					// as init measures them. Draw the news image here.
					imageNumber = Integer.parseInt( 
							text.substring( lineBounds[ ( k << 1 ) ], lineBounds[ ( k << 1 ) + 1 ] ) );

					// An image over the limit is neither drawn nor requested, except with
					// imagesPerArticle 6. imageUrl is then null.
					if( imageNumber > imageLimit
							&& NewsImageLoader.imagesPerArticle != 6 ){
						// No need reload
						imageUrl = null;
					}
					else{
						switch( articleType ){
							case 4:{
								imageUrl = new StringBuffer( "/ADS/" ).append( 
										item.getNewsId() ).append( '/' ).append( 
												imageNumber ).toString();
								break;
							}
							default:{					
								imageUrl = NewsImageLoader.newsThumbPath( baseUrl, item.getNewsId(),
										imageNumber );
								break;
							}
						}
					}

					if( NewsImageLoader.getImage( imageUrl) != null ){
						g.drawImage( NewsImageLoader.getImage( imageUrl), w / 2 - 
								NewsImageLoader.getImage( imageUrl).getWidth() / 2, renderY, 
								Graphics.TOP | Graphics.LEFT );
						renderY += NewsImageLoader.getImage( imageUrl).getHeight() + 8;
					}
					else if( imageNumber <= imageLimit
							|| NewsImageLoader.imagesPerArticle == 6 ){
						BaoNetCanvas.session.requestImage( imageUrl );
					}
				}
				else{
					if( text.charAt( lineBounds[ ( k << 1 ) ] ) == '~' ){
						// Display the headers here
						BaoNetCanvas.instance.getFont().drawString( 
								g, x, renderY, text.substring( lineBounds[ ( k << 1 ) ] + 1, 
										lineBounds[ ( k << 1 ) + 1 ] ), 
										-1, 8 ); 
						// Header lines use the title font. The difference is added here, so with
						// the common step below the advance equals the title font cell height.
						renderY += BaoNetCanvas.instance.getFont().getCellHeight() - font.getCellHeight();
					}
					else if( articleType == 0 ){
						BaoNetCanvas.instance.getFont().drawString( 
								g, BaoNetCanvas.screenWidth / 2, renderY, text.substring( 
										lineBounds[ ( k << 1 ) ], lineBounds[ ( k << 1 ) + 1 ] ), 
										-1, 10 );
						renderY += BaoNetCanvas.instance.getFont().getCellHeight() - font.getCellHeight();
					}
					else{
						font.drawString( g, x, renderY, text.substring( 
								lineBounds[ ( k << 1 ) ], lineBounds[ ( k << 1 ) + 1 ] ), 
								-1, 8 );	
					}
					
					renderY += font.getCellHeight() + lineGap;
				}
			}
		}
			
		// At end of the content. Draw the author name
		if( currentPage == pageCount - 1 ){
			if( item.getCaption() != null ){
				// The author name is drawn one title-font line above the end, over the four blank
				// lines added in init.
				int authorY = renderY - BaoNetCanvas.instance.getFont().getCellHeight();

				BaoNetCanvas.instance.getFont().drawString( g, contentWidth - x, authorY,
						item.getCaption(), -1, 4 );
				renderY = authorY + BaoNetCanvas.instance.getFont().getCellHeight();
			}
			contentEnd = renderY;
			// Short content still gets a scroll end past the screen, so the bounce limits work.
			if( contentEnd < contentHeight ){
				contentEnd = contentHeight + 50;
			}
		}

		return renderY;
	}
	
	public final void onKeyAction( int keyCode ){
		
		if( !stepAdjusted ){
			if( frameCount > 2 && drawTime < 150 ){
				// Scroll step is about pageScroll per 200 ms of repaint time, clamped to 5..15.
				// Example: pageScroll 100, repaint 50 ms gives 100/4 = 25, clamped to 15. This
				// runs once; slow repaints (150 ms or more) keep the default.
				scrollStep = pageScroll / ( 200 / drawTime );

				if( scrollStep > 15 ){
					scrollStep = 15;
				}
				else if( scrollStep < 5 ){
					scrollStep = 5;
				}
				if( BaoNetCanvas.isTouchInput() ){
					touchStep = 20 * contentHeight / 320;
				}
	
				stepAdjusted = true;
			}
			else{
				stepAdjusted = true;
			}
		}
		
		if( ( 0x2001 & keyCode ) != 0 ) {
			
			// Held keys reset the autofire counter. Above 11 frames, updateTransition jumps the
			// remaining distance at once.
			if( ( 0x2001 & BaoNetCanvas.pressedKeys ) != 0 ) {
				scrollFrames = 0;
			}
			else{
				++scrollFrames;
			}
			
			// Scroll within the buffer while room is left above; it is clamped so scrollOffset never goes
			// past 0.
			if( scrollOffset < -scrollStep ){
				scrollRemaining = pageScroll;
				if( scrollOffset + scrollRemaining > 0 ){
					scrollRemaining = -scrollOffset;
				}

			}
			else{		
				// A page with a negative row-5 overflow is first redrawn with the offset removed
				// before moving to the previous page.
				if( pendingUpRender && pageTable[5][currentPage ] < -scrollStep ){
					pendingUpRender = false;
					pageOffset = 0;
					scrollOffset += pageTable[5][currentPage];
					
					onUpdate();
					
					scrollRemaining = pageScroll;
					if( scrollOffset + scrollRemaining > 0 ){
						scrollRemaining = -scrollOffset;
					}
				}
				else if( currentPage > 0 ){
					currentPage -= 1;
					
					pageOffset = pageTable[5][currentPage];
					if( pageOffset < 0 ){
						pendingUpRender = true;
					}
					else{
						pendingUpRender = false;
					}

					scrollRemaining = pageScroll;
					// Opens the previous page at its bottom, offset by any overflow.
					scrollOffset = pageTable[4][currentPage] - pageOffset;

					onUpdate();
				}
			}
		}
		else if( ( 0x80002 & keyCode ) != 0 ) {

			if( ( 0x80002 & BaoNetCanvas.pressedKeys ) != 0 ) {
				scrollFrames = 0;
			}
			else{
				++scrollFrames;
			}
			
			if( scrollOffset > contentHeight - viewHeight + scrollStep ){
				scrollRemaining = -pageScroll;
				if( scrollRemaining + scrollOffset < contentHeight - viewHeight ){
					scrollRemaining = contentHeight - viewHeight - scrollOffset;
				}
				else if( scrollRemaining + scrollOffset < contentHeight - viewHeight + pageScroll / 2 ){
					scrollRemaining = contentHeight - viewHeight - scrollOffset;
				}
				
			}
			else{
				if( pendingDownRender && pageTable[5][ currentPage ] < -scrollStep ){
					pageOffset = pageTable[5][ currentPage ];		
					pendingDownRender = false;
					
					scrollOffset -= pageOffset;
	
					scrollRemaining = -pageScroll;
					if( scrollRemaining + scrollOffset < contentHeight - viewHeight ){
						scrollRemaining = contentHeight - viewHeight - scrollOffset;
					}
					else if( scrollRemaining + scrollOffset < contentHeight - viewHeight + pageScroll / 2 ){
						scrollRemaining = contentHeight - viewHeight - scrollOffset;
					}					
					
					onUpdate();
							
					// pageOffset only applies for the render just done. The buffer now holds the
					// shifted content, so it is reset.
					pageOffset = 0;
				}
				else if( currentPage < pageCount - 1 ){
					currentPage += 1;
					
					pageOffset = 0;
					scrollOffset = pageTable[3][currentPage];
					scrollRemaining = -pageScroll;
					
					onUpdate();
						
					if( pageTable[5][currentPage] < 0 ){
						pendingDownRender = true;
					}
					else{
						pendingDownRender = false;
					}
				}
			}
		}

		// The pager bar follows the page index plus the position within the page, clamped to the
		// track.
		scrollBarTop = currentPage * contentWidth / pageCount - 
			scrollOffset * contentWidth / pageCount / viewHeight; 

		if( scrollBarTop < 0 ){
			scrollBarTop = 0; 
		}
		else if( scrollBarTop + scrollBarLength > contentWidth ){
			scrollBarTop = contentWidth - scrollBarLength;
		}
	}

	public final boolean handlePointer( int x, int y ){
		if( super.handlePointer( x, y ) ){
			return true;
		}

		lastPointerY = y;
		
		// The view position at the press becomes the base, so a new drag goes on from the current
		// position, also after a bounce-back or a key scroll.
		pointerBase = scrollOffset;
		dragAccumulator = 0;
		
		return false;
	}

	public final boolean onPointerReleased( int y ) {	

			scrollRemaining = y - lastPointerY;
				if( scrollRemaining > scrollStep ){
					scrollRemaining = scrollStep;
				}
				else if( scrollRemaining < -scrollStep ){
					scrollRemaining = -scrollStep;
				}

		return false;
	}

	public final boolean onPointerDrag( int x, int y ){
		
		int dragOffset = y - lastPointerY;
		if( dragOffset > touchStep ){
			dragOffset = touchStep;
		}
		else if( dragOffset < -touchStep ){
			dragOffset = -touchStep;
		}
		
		dragAccumulator += dragOffset;
		
		// Bounce effect
		if( currentPage == 0 && scrollOffset >= 0 && dragOffset > 0 ){
			
			dragAccumulator = 0;
			scrollOffset += dragOffset;
			if( scrollOffset > 30 ){
				scrollOffset = 30;
			}
			pointerBase = scrollOffset;

		}
		else if( currentPage == pageCount - 1 && scrollOffset <= contentHeight - contentEnd &&  dragOffset < 0 ){

			dragAccumulator = 0;
			scrollOffset += dragOffset;

			if( scrollOffset < contentHeight - contentEnd - 30 ){
				scrollOffset = contentHeight - contentEnd - 30;
			}
			pointerBase = scrollOffset;

		}
		else if( dragOffset > 0 ){
			if( scrollOffset < 0 ){
				
				// Free dragging sets scrollOffset to base plus accumulated (capped) steps, not to an
				// absolute pointer position.
				scrollOffset = pointerBase + dragAccumulator;
				
			}			
			else{
				if( pendingUpRender && pageTable[5][currentPage ] < -touchStep){
					pendingUpRender = false;
					pageOffset = 0;
					scrollOffset += pageTable[5][currentPage];
					
					onUpdate();
					
					scrollRemaining = dragOffset;
					pointerBase = scrollOffset;
					dragAccumulator = 0;
				}
				else if( currentPage > 0 ){
					currentPage -= 1;

					pageOffset = pageTable[5][currentPage];
					if( pageOffset < 0 ){
						pendingUpRender = true;
					}
					else{
						pendingUpRender = false;
					}
					scrollOffset = pageTable[4][currentPage] - pageOffset;
							
					onUpdate();

					scrollRemaining = dragOffset;
					pointerBase = scrollOffset;
					dragAccumulator = 0;
				}
			}
		}
		else{		
			if( scrollOffset > contentHeight - viewHeight ){
				
				scrollOffset = pointerBase + dragAccumulator;
			}
			else{
				if( pendingDownRender && pageTable[5][ currentPage ] < -touchStep ){
					pageOffset = pageTable[5][ currentPage ];		
					pendingDownRender = false;
					
					scrollOffset -= pageOffset;
	
					onUpdate();
							
					pageOffset = 0;

					scrollRemaining = dragOffset;
					pointerBase = scrollOffset;
					dragAccumulator = 0;
				}
				else if( currentPage < pageCount - 1 ){
					currentPage += 1;
					
					pageOffset = 0;
					scrollOffset = pageTable[3][currentPage];
			
					onUpdate();
					
					if( pageTable[5][currentPage] < 0 ){
						pendingDownRender = true;
					}
					else{
						pendingDownRender = false;
					}

					scrollRemaining = dragOffset;
					pointerBase = scrollOffset;
					dragAccumulator = 0;
				}
			}
		}

		lastPointerY = y;
		
		scrollBarTop = currentPage * contentWidth / pageCount - 
			scrollOffset * contentWidth / pageCount / viewHeight;
		if( scrollBarTop < 0 ){
			scrollBarTop = 0; 
		}
		else if( scrollBarTop + scrollBarLength > contentWidth ){
			scrollBarTop = contentWidth - scrollBarLength;
		}

		return true;
	}
	
	public final int getSelectedIndex() {
		return currentPage;
	}

	public final void setSelectedIndex( int pageNumber ) {
		currentPage = pageNumber;
	}

	public final void updateTransition() {
		super.updateTransition();

		// In touch mode, only the bounce-back runs while no input is active; key-driven scrolling
		// is skipped.
		if( BaoNetCanvas.isTouchInput() && !BaoNetCanvas.inputBusy ){

			if( currentPage == 0 && scrollOffset > 0 ){
				scrollOffset -= 3;
				if( scrollOffset < 0 ){
					scrollOffset = 0;
				}
			}
			else if( currentPage == pageCount - 1
					&& scrollOffset < contentHeight - contentEnd ){
				scrollOffset += 3;
				if( scrollOffset > contentHeight - contentEnd ){
					scrollOffset = contentHeight - contentEnd;
				}
			}
			return;
		}

		if( scrollRemaining > 0 ){
		
			// After more than 11 autofire frames, the rest of the scroll is applied in one jump.
			if( scrollFrames > 11 ){
				scrollOffset += scrollRemaining;
				scrollRemaining = 0;
			}
			else{
				scrollOffset += scrollStep;
				scrollRemaining -= scrollStep;
			}
	
			if( scrollOffset > 0 ){
				scrollOffset = 0;
			}

			if( scrollRemaining < 0 ){
				scrollRemaining = 0;
			}
		}
		else if( scrollRemaining < 0 ){
		
			if( scrollFrames > 11 ){
				// The fire rate is fast, move the step larger.
				scrollOffset += scrollRemaining;
				scrollRemaining = 0;
			}
			else{
				scrollOffset -= scrollStep;
				scrollRemaining += scrollStep;
			}
	
			// scrollOffset never goes below -(viewHeight - height), the bottom of the buffer.
			if( scrollOffset < -( viewHeight - contentHeight ) ){
				scrollOffset = -( viewHeight - contentHeight );
			}

			if( scrollRemaining > 0 ){
				scrollRemaining = 0;
			}
		}
	}
	
	public final void release( int transition ){
		
		// Pending image requests are cleared before the references they use are dropped.
		BaoNetCanvas.session.cancelLoading();
		BaoNetCanvas.frameRate = 25;
		
		item = null;
		titleOffsets = null;
		lineBounds = null;
		imageUrl = null;
		pageTable = null;
		
		super.release( transition );
	}
}
