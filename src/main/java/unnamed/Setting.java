/*
 * Holds one setting, either a free text value or a list of choices with a selected index, and
 * builds a Vector of them from tagged text. parse starts one record at each n opening tag, reads
 * its child tags from that position, and turns the value into a choice list when the type flags
 * call for it.
 */
package unnamed;

import java.util.Vector;

import com.fenravan.baonet.BitmapFont;

public final class Setting
{
	public String title;
	public String text;
	public String value; // Value of setting
	
	public String[] options; // Array of options
	public int type; // Type flags
	public int selectedIndex;
	
	public Setting()
	{}
	
	public Setting(String title, String text, String value, String[] options, int type, int selectedIndex)
	{
		this.title = title;
		this.text = text;
		this.value = value;
		this.options = options;
		this.type = type;
		// A negative index leaves the default 0; a too-large index is cut to the last option, so 5
		// with 3 options becomes 2.
		if (selectedIndex >= 0 )
		{
			this.selectedIndex = selectedIndex;
			if (this.options != null)
			{
				if (this.selectedIndex > this.options.length - 1)
				{
					this.selectedIndex = this.options.length - 1;
				}
			}
		}
	}
	
	public static Vector parse(String xmlContent)
	{
		Vector settingList = new Vector();
		
		try
		{
			Setting newItem;
			String startTag = BitmapFont.openTag("n");
			int start = xmlContent.indexOf(startTag);
			
			// An opening tag at position 0 is read too.
			while (start >= 0)
			{
				newItem = new Setting();

				newItem.title = BitmapFont.getTagValueFrom(xmlContent, "ni", start);
				newItem.text = BitmapFont.getTagValueFrom(xmlContent, "nt", start);
				newItem.value = BitmapFont.getTagValueFrom(xmlContent, "nc", start);
				newItem.type = BitmapFont.getTagIntFrom(xmlContent, "iti", start);
				// Any of these type bits marks a choice setting: the value string is split on '|'
				// into options and the value is cleared.
				if ((newItem.type & 0x1a00) != 0)
				{
					newItem.options = BitmapFont.split(newItem.value, '|');
					newItem.value = null;
					newItem.selectedIndex = BitmapFont.getTagIntFrom(xmlContent, "its", start);
					if (newItem.selectedIndex < 0)
						newItem.selectedIndex = 0;
				}
				
				settingList.addElement(newItem);
				// The search resumes just past the current opening tag, so each record is read
				// once.
				start = xmlContent.indexOf(startTag, start + startTag.length());
			}
		}
		catch (Exception e)
		{
		}
		
		return settingList;
	}
}
