package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BitmapFont;
import com.fenravan.baonet.TimeFormatter;

/**
 * Holds the information of an ad item such as id, title, body and image url.
 */
public final class AdItem extends BaseItem {

	public int adId;

	private int linkFlag;

	private int dateValue;

	public String title;

	public String body;

	public String imageUrl;

	private String detailText;

	public AdItem(int id, int linkFlag, int time, String name, String content, String url, String detail) {
		this.adId = id;
		this.linkFlag = linkFlag;
		// The time is shown as a formatted time when the body is empty.
		this.dateValue = time;
		this.title = name;
		this.body = content;
		this.imageUrl = url;
		this.detailText = detail;
	}

	public final int getNewsId() {
		return adId;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * The body takes priority, and the formatted time is used only for a null or empty body.
	 */
	public final String getTimeText() {
		if (body != null && body.length() > 0) {
			return body;
		}
		return TimeFormatter.formatTime(dateValue);
	}

	public final String getBody() {
	    return detailText;
	}

	public final String getCommentsText() {
		return null;
	}

	public final String getCaption() {
	    return "";
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final boolean isHighlighted() {
		// Always false, so the list never draws a detail marker for ads.
		return false;
	}

	/**
	 * Parses the input string and collects the ads found in it. Ads with a
	 * link flag greater than zero go to linkAds, all others to eventAds.
	 * @param eventAds
	 *            Receives the ads without link flag
	 * @param linkAds
	 *            Receives the ads with link flag
	 * @param htmlContent
	 *            Input string for parsing
	 */
	public static void parseAds(Hashtable eventAds, Hashtable linkAds, String htmlContent) {
		try {
			String openAdTag = BitmapFont.openTag("a");
			int index = htmlContent.indexOf(openAdTag);
			int eventCount = 0;
			int linkCount = 0;
			// Each pass reads the ad's tags starting at the current opening tag, then searches for
			// the next opening tag after it.
			while (index >= 0) {
				int id = BitmapFont.getTagIntFrom(htmlContent, "ai", index);
				int adLinkFlag = BitmapFont.getTagIntFrom(htmlContent, "ac", index);
				int adTime = BitmapFont.getTagIntFrom(htmlContent, "ast", index);
				String adTitle = BitmapFont.getTagValueFrom(htmlContent, "at", index);
				String adBody = BitmapFont.getTagValueFrom(htmlContent, "as", index);
				String image = BitmapFont.getTagValueFrom(htmlContent, "al", index);
				String detail = BitmapFont.getTagValueFrom(htmlContent, "ait", index);
				AdItem adItem = new AdItem(id, adLinkFlag, adTime, adTitle, adBody, image, detail);

				// Each table gets its own consecutive keys starting at 0, matching the index-based
				// lookups in the list views.
				if (adItem.linkFlag > 0) {
					linkAds.put(new Integer(linkCount++), adItem);
				} else {
					eventAds.put(new Integer(eventCount++), adItem);
				}
				index = htmlContent.indexOf(openAdTag, index + openAdTag.length());
			}
		} catch (Exception e) {
			// no ads found, do nothing
		}
	}

	/**
	 * Returns null when the ad tag cannot be extracted.
	 */
	public static String extractAd(String htmlContent) {
		String event = null;
		try {
			event = BitmapFont.getTagValue(htmlContent, "ad");
		} catch (Exception e) {}
		return event;
	}
}
