/*
 * Holds one news entry or one image entry, and builds Hashtables of them from tagged text.
 * parseNewsList walks each news tag, reads fields by tag name from that position, fills in site,
 * category, read state and time text, and keys each item by category and position, starting a new
 * category whenever a news tag lies past the current list-close tag. parseImages keys image
 * entries 0, 1, 2 and so on, requesting the first three images; expandImages turns one item with
 * imageCount images into one entry per image, taking each caption from commentsText. Every parser
 * swallows exceptions and returns what it built up to that point.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;
import com.fenravan.baonet.TimeFormatter;
import java.util.Hashtable;

public final class NewsItem extends BaseItem {
    public int newsId;
    public int siteId;
    public int categoryId;
    public String title;
    public int dateValue;
    public String timeText;
    public String body;
    public String commentsText;
    public String caption;
    public String imageUrl;
    public boolean highlighted;
    public int priority;
    public int imageCount;

    public NewsItem(int newsId, String title, int dateValue, String body) {
        this.newsId = newsId;
        this.title = title;
        this.dateValue = dateValue;
        this.body = body;
        // The display time is derived from dateValue once, here; parseNewsList may later replace
        // or prefix it.
        this.timeText = TimeFormatter.formatTime(dateValue);
    }

    public NewsItem(int newsId, String title, int dateValue, String body, String commentsText, String caption) {
        this.newsId = newsId;
        this.title = title;
        this.dateValue = dateValue;
        this.body = body;
        this.commentsText = commentsText;
        this.caption = caption;
        this.timeText = TimeFormatter.formatTime(dateValue);
    }

    /**
     * Builds an image entry: the label goes into title and highlighted starts true.
     */
    private NewsItem(String label, String unusedBody, boolean ignored) {
        this.title = label;
        this.imageUrl = null;
        this.highlighted = true;
    }

    public final int getNewsId() { return newsId; }
    public final String getTitle() { return title; }
    public final String getTimeText() { return timeText; }
    public final String getBody() { return body; }
    public final String getCommentsText() { return commentsText; }
    public final String getCaption() { return caption; }
    public final String getImageUrl() { return imageUrl; }
    public final boolean isHighlighted() { return highlighted; }
    public final int getImageCount() { return imageCount; }

    /**
     * Finds the caption for one image in commentsText. Tracing "1}Sunset{2}Beach}" for image 1:
     * the marker "1}" is at 0, start is 2, the next '}' is at 10 but the '{' at 8 comes first, so
     * the result is "Sunset". Returns null when the item, the text or the marker is missing.
     */
    private static String extractImageComment(NewsItem newsItem, int imageIndex) {
        String result = null;
        try {
            if (newsItem == null || newsItem.commentsText == null) {
                return null;
            }
            // 123 is the buffer capacity here, so the marker is the index followed by '}'
            String marker = new StringBuffer(123).append(imageIndex).append('}').toString();
            int markerPos = newsItem.commentsText.indexOf(marker);
            // An image with no marker has no comment.
            if (markerPos < 0) {
                return null;
            }
            int start = markerPos + marker.length();
            // Extra closing braces right after the marker are skipped; running past the end throws
            // and yields null.
            while (newsItem.commentsText.charAt(start) == '}') {
                start++;
            }
            int nextBrace = newsItem.commentsText.indexOf('{', start);
            int end = newsItem.commentsText.indexOf('}', start);
            if (end > 0 && end > nextBrace && nextBrace != -1) {
                end = nextBrace;
            }
            // Captions over 145 characters give null; those of 112 to 145 are cut to 111
            // characters.
            if (end - start > 145) {
                end = -1;
            } else if (end - start > 111) {
                end = start + 111;
            }
            // With no closing '}', end is -1 and the result stays null.
            if (end > 0) {
                result = newsItem.commentsText.substring(start, end);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Hashtable parseNewsList(String source, boolean useSplash, boolean preloadImages) {
        Hashtable result = new Hashtable();
        try {
            int categoryIndex = 0;
            int itemIndex = 0;
            String newsOpen = BitmapFont.openTag("n");
            int newsPos = source.indexOf(newsOpen);
            String listClose = BitmapFont.closeTag("nl");
            int listPos = source.indexOf(listClose);
            while (newsPos >= 0) {
                NewsItem item = new NewsItem(
                    BitmapFont.getTagIntFrom(source, "ni", newsPos),
                    BitmapFont.getTagValueFrom(source, "nt", newsPos),
                    BitmapFont.getTagIntFrom(source, "nd", newsPos),
                    BitmapFont.getTagValueFrom(source, "nb", newsPos));

                // Site and category come from the item's tags with useSplash or news type 1,
                // otherwise from the current cache selection.
                if (useSplash || BaoNetCanvas.contentCache.newsType == 1) {
                    item.siteId = BitmapFont.getTagIntFrom(source, "pi", newsPos);
                    item.categoryId = BitmapFont.getTagIntFrom(source, "ci", newsPos);

                    if (item.dateValue > 0) {
                        String siteName = ContentCache.getSiteName(item.siteId);
                        // The short site code replaces the name when the name is unknown, the
                        // screen is narrower than 176, or the name is over 10 characters.
                        if (siteName == null || BaoNetCanvas.screenWidth < 176 || siteName.length() > 10) {
                            siteName = ContentCache.getSiteCode(item.siteId);
                        }
                        // A site unknown here adds no prefix.
                        if (siteName != null) {
                            item.timeText = new StringBuffer(siteName).append(", ").append(item.timeText).toString();
                        }
                    }
                } else {
                    item.siteId = BaoNetCanvas.contentCache.newsType;
                    item.categoryId = BaoNetCanvas.contentCache.selectedChannel;
                }

                if (ContentCache.isNewsRead(item.newsId)) {
                    item.highlighted = true;
                }
                // Undated items whose site id lies outside 11 to 89 show the "nst" text with the
                // priority appended, e.g. "abc" and priority 5 become "abc 5 XU"; an empty text
                // becomes " 5 XU".
                if (item.dateValue <= 0 && (item.siteId < 11 || item.siteId > 89)) {
                    item.timeText = BitmapFont.getTagValueFrom(source, "nst", newsPos);
                    if (item.timeText == null) {
                        item.timeText = "";
                    }
                    item.priority = BitmapFont.getTagIntFrom(source, "pr", newsPos);
                    if (item.priority >= 0 && item.timeText.length() > 0) {
                        item.timeText = new StringBuffer(item.timeText).append(' ').append(item.priority).append(" XU").toString();
                    } else if (item.priority >= 0) {
                        item.timeText = new StringBuffer(" ").append(item.priority).append(" XU").toString();
                    }
                }

                // Key is categoryIndex times 10 plus itemIndex, so the third item of the second
                // category is 12.
                result.put(new Integer(categoryIndex * 10 + itemIndex), item);
                // Only the first item of each of the first five categories has its image
                // requested, and only if not already loaded.
                if (preloadImages && itemIndex == 0 && categoryIndex >= 0 && categoryIndex < 5) {
                    String url = NewsImageLoader.newsImagePath(ContentCache.getSiteCode(item.siteId), item.newsId);
                    if (NewsImageLoader.getImage(url) == null) {
                        BaoNetCanvas.session.requestImage(url);
                    }
                }

                itemIndex++;
                newsPos = source.indexOf(newsOpen, newsPos + newsOpen.length());
                // Passing the current list-close tag starts the next category and moves to its
                // close tag.
                if (newsPos > listPos) {
                    categoryIndex++;
                    itemIndex = 0;
                    listPos = source.indexOf(listClose, listPos + listClose.length());
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Hashtable parseImages(String source) {
        Hashtable list = new Hashtable();
        try {
            int index = 0;
            String imgOpen = BitmapFont.openTag("img");
            int pos = source.indexOf(imgOpen);
            while (pos >= 0) {
                NewsItem item = new NewsItem(
                    BitmapFont.getTagValueFrom(source, "icm", pos),
                    null, true);
                item.siteId = BitmapFont.getTagIntFrom(source, "pi", pos);
                item.categoryId = BitmapFont.getTagIntFrom(source, "ci", pos);
                item.newsId = BitmapFont.getTagIntFrom(source, "ni", pos);
                item.imageCount = BitmapFont.getTagIntFrom(source, "im", pos);
                item.caption = BitmapFont.getTagValueFrom(source, "nt", pos);
                // The image address combines the "pk" value, the news id and imageCount.
                item.imageUrl = NewsImageLoader.newsImagePathWithSize(BitmapFont.getTagValueFrom(source, "pk", pos), item.newsId, item.imageCount);
                // Priority is read only for site ids below 11; otherwise it stays 0.
                if (item.siteId < 11) {
                    item.priority = BitmapFont.getTagIntFrom(source, "pr", pos);
                }
                // Only the first three images are requested up front.
                if (index < 3) {
                    BaoNetCanvas.session.requestImage(item.imageUrl);
                }
                list.put(new Integer(index), item);
                pos = source.indexOf(imgOpen, pos + imgOpen.length());
                index++;
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static Hashtable expandImages(NewsItem newsItem) {
        Hashtable result = new Hashtable();
        try {
            if (newsItem == null || newsItem.imageCount <= 0) {
                return result;
            }
            // Image numbers run 1 to imageCount while keys run from 0, so image 1 is stored under
            // key 0.
            for (int i = 1; i <= newsItem.imageCount; i++) {
                String comment = extractImageComment(newsItem, i);
                NewsItem imageItem = new NewsItem(comment, null, true);
                imageItem.siteId = newsItem.siteId;
                imageItem.categoryId = newsItem.categoryId;
                imageItem.newsId = newsItem.newsId;
                imageItem.imageCount = i;
                // An entry is highlighted when the cache reports that image of this news item as
                // already seen.
                imageItem.highlighted = ContentCache.isImageSeen(i, newsItem.newsId, newsItem.siteId);
                imageItem.imageUrl = NewsImageLoader.newsImagePathWithSize(
                    ContentCache.getSiteCode(imageItem.siteId), imageItem.newsId, imageItem.imageCount);
                result.put(new Integer(i - 1), imageItem);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
