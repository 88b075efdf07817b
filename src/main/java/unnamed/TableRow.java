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
	
	private TableRow(int id, String title, String content)
	{
		this.id = id;
		this.title = title;
		this.content = content;
	}
	
	private TableRow(String title, String content)
	{
		this.title = title;
		this.content = content;
	}
	
	public static final Hashtable parse(String xmlContent)
	{
		Hashtable rows = new Hashtable();
		int index = 0;
		boolean hasFirstColumn = false;

		try
		{
			// The header row, with the column headings and layout, is stored under key -1; the rows
			// use keys 0, 1, 2 and so on.
			TableRow header = new TableRow(BitmapFont.getTagValue(xmlContent, "in"), BitmapFont.getTagValue(xmlContent, "iv"));
			header.image = BitmapFont.getTagValue(xmlContent, "ino");
			if (header.image != null)
			{
				header.imageWidth = BitmapFont.getTagInt(xmlContent, "inow");
				header.imageAlign = BitmapFont.getTagInt(xmlContent, "inoa");
				// Width comes as a percentage of screen width; 50 on a 240-pixel screen gives 120.
				header.imageWidth = BaoNetCanvas.screenWidth * header.imageWidth / 100;
				hasFirstColumn = true;
			}
			
			header.textX = BitmapFont.getTagInt(xmlContent, "inw");
			header.textWidth = BitmapFont.getTagInt(xmlContent, "ina");
			
			header.overlayHeight = BitmapFont.getTagInt(xmlContent, "ivw");
			header.overlayWidth = BitmapFont.getTagInt(xmlContent, "iva");
			
			// The second and third column widths are percentages of screen width as well; the
			// alignment flags stay raw.
			header.textX = BaoNetCanvas.screenWidth * header.textX / 100;
			header.overlayHeight = BaoNetCanvas.screenWidth * header.overlayHeight / 100;
			
			header.contentWidth = BitmapFont.getTagInt(xmlContent, "inc");
			header.contentHeight = BitmapFont.getTagInt(xmlContent, "ivc");
				
			rows.put(new Integer(-1), header);
			
			String startTag = BitmapFont.openTag("n");
			int startIndex = xmlContent.indexOf(startTag);
			TableRow row = null;
			
			// Rows are read only when the opening tag lies past position 0, which holds since
			// header tags come first.
			while (startIndex > 0)
			{
				row = new TableRow(BitmapFont.getTagIntFrom(xmlContent, "ni", startIndex), 
												BitmapFont.getTagValueFrom(xmlContent, "nt", startIndex), BitmapFont.getTagValueFrom(xmlContent, "nc", startIndex));
				// A row's first column is read only when the header names a first column.
				if (hasFirstColumn)
				{
					row.image = BitmapFont.getTagValueFrom(xmlContent, "ino", startIndex);
				}
					
				rows.put(new Integer(index++), row);
				startIndex = xmlContent.indexOf(startTag, startIndex + startTag.length());
				row = null;
			}
		}
		catch (Exception e)
		{
		}
		
		return rows;
	}
}
