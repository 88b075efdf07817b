package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;

/**
 * One row of a table read from tagged text; the header row also carries each column's width,
 * alignment and line settings.
 */
public final class TableRow
{
	public int id;
	public String title;
	public String content;
	
	public String firstText;
	public int firstAlign;
	public int firstWidth;
	
	public int[] firstLineBreaks;
	public int secondAlign;
	public int secondWidth;
	public int[] thirdLineBreaks;
	
	public int[] secondLineBreaks;
	public int thirdAlign;
	public int thirdWidth;
	
	public int lineBeforeSecond;
	public int lineBeforeThird;
	
	public int thirdLineCount;
	
	public int secondLineCount;
	public int firstLineCount;
	
	private TableRow(int id, String title, String content)
	{
		this.id = id;
		this.title = title;
		this.content = content;
	}
	
	/**
	 * Used for the header, whose id stays 0.
	 */
	private TableRow(String title, String content)
	{
		this.title = title;
		this.content = content;
	}
	
	/**
	 * Any exception ends parsing and keeps the rows stored so far; a failure before the header is
	 * stored returns an empty table.
	 */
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
			header.firstText = BitmapFont.getTagValue(xmlContent, "ino");
			if (header.firstText != null)
			{
				header.firstWidth = BitmapFont.getTagInt(xmlContent, "inow");
				header.firstAlign = BitmapFont.getTagInt(xmlContent, "inoa");
				// Width comes as a percentage of screen width; 50 on a 240-pixel screen gives 120.
				header.firstWidth = BaoNetCanvas.screenWidth * header.firstWidth / 100;
				hasFirstColumn = true;
			}
			
			header.secondWidth = BitmapFont.getTagInt(xmlContent, "inw");
			header.secondAlign = BitmapFont.getTagInt(xmlContent, "ina");
			
			header.thirdWidth = BitmapFont.getTagInt(xmlContent, "ivw");
			header.thirdAlign = BitmapFont.getTagInt(xmlContent, "iva");
			
			// The second and third column widths are percentages of screen width as well; the
			// alignment flags stay raw.
			header.secondWidth = BaoNetCanvas.screenWidth * header.secondWidth / 100;
			header.thirdWidth = BaoNetCanvas.screenWidth * header.thirdWidth / 100;
			
			header.lineBeforeSecond = BitmapFont.getTagInt(xmlContent, "inc");
			header.lineBeforeThird = BitmapFont.getTagInt(xmlContent, "ivc");
				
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
					row.firstText = BitmapFont.getTagValueFrom(xmlContent, "ino", startIndex);
				}
					
				// Keys follow document order and are independent of each row's own id.
				rows.put(new Integer(index++), row);
				// The search resumes past the current opening tag so the same row is not read
				// twice.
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
