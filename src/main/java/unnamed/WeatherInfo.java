/*
 * Holds one location's weather, with an icon code and a temperature text, and parses tagged text
 * into a Hashtable keyed by location name. Each w record yields one entry, and a later record with
 * the same name replaces an earlier one.
 */
package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BitmapFont;

public final class WeatherInfo
{
	private String name;
	public int iconCode;
	public String temperature;
	
	private WeatherInfo(String provinceName, int weatherCode, String temperature)
	{
		this.name = provinceName;
		this.iconCode = weatherCode;
		this.temperature = temperature;
	}
	
	public final String getIconPath()
	{
		// Icon code 3 gives "/WEATHER/3.png".
		return new StringBuffer().append("/WEATHER/").append(this.iconCode).append(".png").toString();
	}
			
	public static Hashtable parse(String xmlContent)
	{
		Hashtable weatherByName = new Hashtable();
		
		try
		{
			WeatherInfo item;
			String startTag = BitmapFont.openTag("w");
			int startIndex = xmlContent.indexOf(startTag);
			
			while (startIndex >= 0)
			{
				item = new WeatherInfo(BitmapFont.getTagValueFrom(xmlContent, "wf", startIndex), BitmapFont.getTagIntFrom(xmlContent, "wi", startIndex),
						BitmapFont.getTagValueFrom(xmlContent, "wt", startIndex).replace('o', '°'));

				// The shared icon code is taken from the first parsed record only while it is
				// still 0 or less.
				if (DeviceChecker.weatherIconCode <= 0)
					DeviceChecker.weatherIconCode = item.iconCode;
				
				weatherByName.put(item.name, item);
				
				item = null;
				startIndex = xmlContent.indexOf(startTag, startIndex + startTag.length());
			}
		}
		catch (Exception e)
		{
		}
		
		return weatherByName;
	}
}
