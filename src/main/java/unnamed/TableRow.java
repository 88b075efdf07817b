package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;

public final class TableRow
{
	public int id;
	public String title;
	public String content;
	
	public String image;
	public int imageAlign;
	public int imageWidth;
	
	public int[] imageOffsets;
	public int textWidth;
	public int textX;
	public int[] textOffsets;
	
	public int[] overlayOffsets;
	public int overlayWidth;
	public int overlayHeight;
	
	public int contentWidth;
	public int contentHeight;
	
	public int lineHeight;
	
	public int paddingY;
	public int paddingX;
	
	private TableRow(int newsId, String header, String body)
	{
		this.id = newsId;
		this.title = header;
		this.content = body;
	}
	
	private TableRow(String header, String body)
	{
		this.title = header;
		this.content = body;
	}
	
	public static final Hashtable parse(String xmlContent)
	{
		Hashtable coll = new Hashtable();
		int index = 0;
		boolean hasImageUrl = false;

		try
		{
			// The feed-wide header data is stored under key -1; news items use keys 0, 1, 2 and so
			// on.
			TableRow headerItem = new TableRow(BitmapFont.getTagValue(xmlContent, "in"), BitmapFont.getTagValue(xmlContent, "iv"));
			headerItem.image= BitmapFont.getTagValue(xmlContent, "ino");
			if (headerItem.image != null)
			{
				headerItem.imageWidth = BitmapFont.getTagInt(xmlContent, "inow");
				headerItem.imageAlign = BitmapFont.getTagInt(xmlContent, "inoa");
				// Width comes as a percentage of screen width; 50 on a 240-pixel screen gives 120.
				headerItem.imageWidth = BaoNetCanvas.screenWidth * headerItem.imageWidth / 100;
				hasImageUrl = true;
			}
			
			headerItem.textX = BitmapFont.getTagInt(xmlContent, "inw");
			headerItem.textWidth = BitmapFont.getTagInt(xmlContent, "ina");
			
			headerItem.overlayHeight = BitmapFont.getTagInt(xmlContent, "ivw");
			headerItem.overlayWidth = BitmapFont.getTagInt(xmlContent, "iva");
			
			// textX and overlayHeight are percentages of screen width as well; textWidth and
			// overlayWidth stay raw.
			headerItem.textX = BaoNetCanvas.screenWidth * headerItem.textX / 100;
			headerItem.overlayHeight = BaoNetCanvas.screenWidth * headerItem.overlayHeight / 100;
			
			headerItem.contentWidth = BitmapFont.getTagInt(xmlContent, "inc");
			headerItem.contentHeight = BitmapFont.getTagInt(xmlContent, "ivc");
				
			coll.put(new Integer(-1), headerItem);
			
			String startTag = BitmapFont.openTag("n");
			int startIndex = xmlContent.indexOf(startTag);
			TableRow newsItem = null;
			
			// Items are read only when the opening tag lies past position 0, which holds since
			// header tags come first.
			while (startIndex > 0)
			{
				newsItem = new TableRow(BitmapFont.getTagIntFrom(xmlContent, "ni", startIndex), 
												BitmapFont.getTagValueFrom(xmlContent, "nt", startIndex), BitmapFont.getTagValueFrom(xmlContent, "nc", startIndex));
				// Per-item images are read only when the header names an image.
				if (hasImageUrl)
				{
					newsItem.image = BitmapFont.getTagValueFrom(xmlContent, "ino", startIndex);
				}
					
				coll.put(new Integer(index++), newsItem);
				startIndex = xmlContent.indexOf(startTag, startIndex + startTag.length());
				newsItem = null;
			}
		}
		catch (Exception ez)
		{
		}
		
		return coll;
	}
}
