/*
 * Holds the news content that the app shares through BaoNetCanvas.contentCache, together with
 * static site tables and the histories of read news and seen images. parseSiteList turns a tagged
 * site feed into slot-indexed tables and merges in the order saved in record storage. The getSite*
 * lookups read those tables, and the instance parse methods fill catalog, items, images and
 * currentNews from server text. loadedCount decides whether a parsed page replaces the current
 * table or is appended to it. Both histories are loaded from storage on first use and the whole
 * array is written back after each change.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;
import com.fenravan.baonet.RecordStorage;

import java.util.Hashtable;
import java.util.Vector;

public final class ContentCache {

    /**
     * Number of leading slots, counting My Box at slot 0, that take sites in feed order;
     * parseSiteList recomputes it from the screen size, so with 3, feed sites fill slots 1 and 2.
     */
    public static int siteSlots = 5;
    /**
     * Starts at -1, so isCatalogLoaded fails until a type is set; parseNews also uses it as the
     * site id of a news item built without a base.
     */
    public int newsType = -1;
    public int itemCount;
    public int selectedChannel = -1;
    public int selectedItem = -1;
    /**
     * Shared paging counter for items and images: zero makes the next brief or image list replace
     * the table, and any other value appends under keys starting at it.
     */
    public int loadedCount = 0;
    public int channelTotal;
    public Hashtable catalog = null;
    public Hashtable items = null;
    public Hashtable itemTable;
    public NewsItem currentNews = null;
    public String lastUrl;
    public Hashtable hotNews = null;
    public Hashtable images;
    /**
     * Slot index to SiteInfo, rebuilt by parseSiteList with My Box at slot 0; the index lookups
     * below dereference it unchecked, so it must be built first.
     */
    public static Hashtable sitesByIndex;
    /**
     * Raw bytes of record 6; a reset fills it with up to 20 site ids, and unused bytes stay zero.
     */
    public static byte[] siteOrderBytes;
    /**
     * Site id to slot index, the inverse of sitesByIndex.
     */
    public static Hashtable siteIndexById;
    /**
     * When allSiteIndexById is non-null, getSiteCode, getSiteAlias and parseNews look sites up in
     * this pair of tables instead of the slot tables.
     */
    public static Hashtable allSitesByIndex;
    public static Hashtable allSiteIndexById;
    public static int selectedSite;
    public Vector settingsForm;
    /**
     * Ids of read news, loaded from record 4 on first use; an empty array means loading was tried,
     * so storage is not read again.
     */
    public static long[] newsHistory;
    private static long[] imageHistory;
    /**
     * parseChannelList resets it to 0, and a negative value makes parseItemBriefList pass true as
     * the cached flag.
     */
    public static int catalogIndex;
    /**
     * After an appended page it points at the last item of the previous page, so the view can
     * resume there.
     */
    public static int newsIndex;
    public static int pendingCount;
    public static Hashtable pendingItems = new Hashtable();
    public static int imageIndex;
    public static int spareCounter;

    /**
     * Returns null for an index with no site.
     */
    public static SiteInfo getSite(int index) {
        return (SiteInfo) sitesByIndex.get(new Integer(index));
    }

    public static String getSiteName(int index) {
        if (sitesByIndex.containsKey(new Integer(index))) {
            return ((SiteInfo) sitesByIndex.get(new Integer(index))).name;
        }
        return null;
    }

    /**
     * Returns -1 for an unmapped index, and saveSiteList writes that value as a byte.
     */
    public static int getSiteId(int index) {
        if (sitesByIndex.containsKey(new Integer(index))) {
            return ((SiteInfo) sitesByIndex.get(new Integer(index))).id;
        }
        return -1;
    }

    /**
     * Looks up through allSiteIndexById and allSitesByIndex when that table exists. Otherwise it uses
     * siteIndexById and sitesByIndex. Returns null when the id is not mapped.
     */
    public static String getSiteCode(int siteId) {
        if (allSiteIndexById != null) {
            if (allSiteIndexById.get(new Integer(siteId)) != null) {
                return ((SiteInfo) allSitesByIndex.get(allSiteIndexById.get(new Integer(siteId)))).code;
            }
            return null;
        }
        if (siteIndexById.get(new Integer(siteId)) != null) {
            return ((SiteInfo) sitesByIndex.get(siteIndexById.get(new Integer(siteId)))).code;
        }
        return null;
    }

    /**
     * Takes the same lookup path as getSiteCode but returns shortName.
     */
    public static String getSiteAlias(int siteId) {
        if (allSiteIndexById != null) {
            if (allSiteIndexById.get(new Integer(siteId)) != null) {
                return ((SiteInfo) allSitesByIndex.get(allSiteIndexById.get(new Integer(siteId)))).shortName;
            }
            return null;
        }
        if (siteIndexById.get(new Integer(siteId)) != null) {
            return ((SiteInfo) sitesByIndex.get(siteIndexById.get(new Integer(siteId)))).shortName;
        }
        return null;
    }

    /**
     * Reads the images table of the shared cache, not of this instance, and turns the stored
     * imageUrl into a thumbnail name.
     */
    public static String getImageUrl(int index) {
        if (BaoNetCanvas.contentCache.images == null || BaoNetCanvas.contentCache.images.get(new Integer(index)) == null) {
            return null;
        }
        NewsItem item = (NewsItem) BaoNetCanvas.contentCache.images.get(new Integer(index));
        return NewsImageLoader.thumbnailName(item.imageUrl);
    }

    public static String getImageUrlForSize(int index, int size) {
        if (BaoNetCanvas.contentCache.images == null || BaoNetCanvas.contentCache.images.get(new Integer(index)) == null) {
            return null;
        }
        NewsItem item = (NewsItem) BaoNetCanvas.contentCache.images.get(new Integer(index));
        return NewsImageLoader.imageNameWithSize(item.imageUrl, size);
    }

    /**
     * True only when the shared content cache holds a catalog for this exact news type. A catalog
     * from another type counts as not loaded.
     */
    public static boolean isCatalogLoaded(int newsType) {
        if (BaoNetCanvas.contentCache == null || BaoNetCanvas.contentCache.newsType != newsType) {
            return false;
        }
        if (BaoNetCanvas.contentCache.catalog == null) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isCatalogLoaded, applied to the channel and the items table.
     */
    public static boolean isItemLoaded(int selectedChannel) {
        if (BaoNetCanvas.contentCache == null || BaoNetCanvas.contentCache.selectedChannel != selectedChannel) {
            return false;
        }
        if (BaoNetCanvas.contentCache.items == null) {
            return false;
        }
        return true;
    }

    /**
     * False when no news is open; otherwise compares the open item's id.
     */
    public static boolean isCurrentNews(int newsId) {
        if (BaoNetCanvas.contentCache == null || BaoNetCanvas.contentCache.currentNews == null) {
            return false;
        }
        if (BaoNetCanvas.contentCache.currentNews.newsId != newsId) {
            return false;
        }
        return true;
    }

    /**
     * Fills slots in this order: the first siteSlots-1 named sites with positive ids in feed
     * order, then the remaining sites in saved order, then sites new to the saved list in feed
     * order. Example with siteSlots 3, saved list 0,20,12 and feed 5,8,12,20,30: 5 and 8 take
     * slots 1 and 2, 20 and 12 take slots 3 and 4, and 30 takes slot 5.
     */
    public static void parseSiteList(String data) {
        if (data == null) {
            return;
        }
        byte[] savedList;
        boolean resetOrder = false;
        int orderPos = 0;
        // A missing or empty record 6, or one whose first byte is zero, starts a fresh 20-byte
        // order that is filled during the loop and written back at the end.
        siteOrderBytes = RecordStorage.readRecord(BaoNetCanvas.dataPath, 6);
        if (siteOrderBytes == null || siteOrderBytes.length <= 0 || siteOrderBytes[0] == 0) {
            resetOrder = true;
            siteOrderBytes = new byte[20];
        }
        Hashtable order = new Hashtable();
        if (siteIndexById == null) {
            siteIndexById = new Hashtable();
        }
        // Record 3 holds a count byte followed by one id byte per slot; its entries are merged
        // into the current id map so that the loop can tell new sites from known ones.
        savedList = RecordStorage.readRecord(BaoNetCanvas.dataPath, 3);
        if (savedList != null && savedList.length > 1) {
            byte count = savedList[0];
            for (int i = 0; i < count; i++) {
                siteIndexById.put(new Integer(savedList[i + 1]), new Integer(i));
                order.put(new Integer(i), new Integer(savedList[i + 1]));
            }
        }
        int slotPos = 1;
        sitesByIndex = new Hashtable();
        Hashtable newSiteIndexById = new Hashtable();
        Hashtable sites = new Hashtable();
        Hashtable extraSites = new Hashtable();
        // Width up to 208 gives 3 slots when the width is at least 176 and the height at most 220,
        // otherwise 2; up to 240 gives 3, up to 360 gives 4, wider gives 5; a small device gets 0,
        // so no site takes a slot in feed order.
        if (BaoNetCanvas.screenWidth <= 208) {
            if (BaoNetCanvas.screenWidth >= 176 && BaoNetCanvas.screenHeight <= 220) {
                siteSlots = 3;
            } else {
                siteSlots = 2;
            }
        } else if (BaoNetCanvas.screenWidth <= 240) {
            siteSlots = 3;
        } else if (BaoNetCanvas.screenWidth <= 360) {
            siteSlots = 4;
        } else {
            siteSlots = 5;
        }
        if (DeviceChecker.isSmallDevice()) {
            siteSlots = 0;
        }
        try {
            int extraCount = 0;
            // A missing closing pl tag gives -1, which stops the loop before its first pass, so no
            // sites are parsed.
            int listStart = data.indexOf(BitmapFont.openTag("pl"));
            int endData = data.indexOf(BitmapFont.closeTag("pl"));
            String sitePrefix = BitmapFont.openTag("p");
            int sitePos = data.indexOf(sitePrefix, listStart);
            // Each pass reads the tags after the current p tag, then moves to the next p tag; the
            // loop stops when that tag lies past the closing pl tag or none is left.
            while (sitePos > 0 && sitePos < endData) {
                SiteInfo site = new SiteInfo();
                site.id = BitmapFont.getTagIntFrom(data, "pi", sitePos);
                site.name = BitmapFont.getTagValueFrom(data, "pn", sitePos);
                site.shortName = BitmapFont.getTagValueFrom(data, "ps", sitePos);
                site.website = BitmapFont.getTagValueFrom(data, "pw", sitePos);
                site.code = BitmapFont.getTagValueFrom(data, "pk", sitePos);
                site.typeId = BitmapFont.getTagIntFrom(data, "ti", sitePos);
                site.logoPath = NewsImageLoader.logoPath(site.code);
                // On low-memory devices ids 7 and 10 are dropped before any table or order byte
                // sees them.
                if (BaoNetCanvas.lowMemory && (site.id == 7 || site.id == 10)) {
                    sitePos = data.indexOf(sitePrefix, sitePos + sitePrefix.length());
                    continue;
                }
                if (site.typeId <= 0) {
                    site.typeId = 1;
                }
                // Entries without a positive id or a name get no slot, but the order-byte step
                // below still checks them.
                if (site.id > 0) {
                    if (site.name != null) {
                        if (slotPos < siteSlots) {
                            newSiteIndexById.put(new Integer(site.id), new Integer(slotPos));
                            sitesByIndex.put(new Integer(slotPos), site);
                            ++slotPos;
                        } else {
                            sites.put(new Integer(site.id), site);
                            // Only ids absent from the saved list count as new; they are keyed 0,
                            // 1, 2… in feed order.
                            if (siteIndexById.get(new Integer(site.id)) == null) {
                                extraSites.put(new Integer(extraCount++), site);
                            }
                        }
                    }
                }
                // A rebuilt My Box takes the special sites (ids below 11 or above 89) only once more
                // than 10 new sites were seen, i.e. on a first start with a large feed. A box the
                // user emptied (saved as zeros, so rebuilt at every start) is not refilled at later
                // starts, where few sites are new.
                if (resetOrder && (site.id <= 10 || site.id >= 90) && orderPos < siteOrderBytes.length && extraCount > 10) {
                    siteOrderBytes[orderPos++] = (byte) site.id;
                }
                sitePos = data.indexOf(sitePrefix, sitePos + sitePrefix.length());
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
        // If the loop above stops on an exception, the slots below are still built from the sites
        // read so far.
        int i;
        // Walks the saved order; ids missing from this feed, or already placed in a leading slot,
        // are not in sites and are skipped, so no site gets two slots.
        for (i = 0; i < order.size(); ++i) {
            SiteInfo site = (SiteInfo) sites.get(order.get(new Integer(i)));
            if (site == null) {
                continue;
            }
            newSiteIndexById.put(new Integer(site.id), new Integer(slotPos));
            sitesByIndex.put(new Integer(slotPos), site);
            ++slotPos;
        }
        // New sites come after all saved ones, in feed order.
        for (i = 0; i < extraSites.size(); ++i) {
            SiteInfo site = (SiteInfo) extraSites.get(new Integer(i));
            newSiteIndexById.put(new Integer(site.id), new Integer(slotPos));
            sitesByIndex.put(new Integer(slotPos), site);
            ++slotPos;
        }
        if (resetOrder) {
            saveSiteOrder();
        }
        // Drops the merged map and adopts the one built in this call, so ids missing from the feed
        // lose their mapping.
        siteIndexById.clear();
        siteIndexById = newSiteIndexById;
        // My Box always takes slot 0 with id 0; feed sites start at slot 1, so nothing is
        // overwritten.
        SiteInfo mybox = new SiteInfo();
        mybox.id = 0;
        mybox.name = "My Box";
        mybox.shortName = "MyBox";
        mybox.website = "";
        mybox.code = "MBN";
        mybox.typeId = 2;
        mybox.logoPath = NewsImageLoader.logoPath(mybox.code);
        sitesByIndex.put(new Integer(0), mybox);
        siteIndexById.put(new Integer(0), new Integer(0));
        // Record 3 is rewritten, with My Box in slot 0, only when new sites appeared, so an
        // unchanged feed leaves the stored order untouched.
        if (extraSites.size() > 0) {
            saveSiteList();
        }
        // Only the temporary tables are cleared; the SiteInfo objects live on in sitesByIndex.
        sites.clear();
        order.clear();
        extraSites.clear();
    }

    /**
     * Clamps a missing or negative channel total to 0, resets catalogIndex, and replaces both
     * catalog and hotNews. It does not set newsType.
     */
    public final void parseChannelList(String data) {
        if (data == null) {
            return;
        }
        channelTotal = BitmapFont.getTagInt(data, "cht");
        if (channelTotal < 0) {
            channelTotal = 0;
        }
        catalogIndex = 0;
        catalog = CatalogEntry.parseList(data, true);
        hotNews = NewsItem.parseNewsList(data, true, true);
    }

    /**
     * Pages a brief news list. With 10 items on the first page, loadedCount becomes 10 and
     * newsIndex 0; a second page of 5 sets newsIndex to 9, stores the items under keys 10 to 14
     * and leaves loadedCount at 15.
     */
    public final void parseItemBriefList(String data) {
        if (data == null) {
            return;
        }
        if (items == null) {
            items = new Hashtable();
        } else if (loadedCount == 0) {
            items.clear();
        }
        boolean cached;
        // The cached flag passed to the parser is true when there is no catalog or catalogIndex is
        // negative.
        cached = catalog == null || catalogIndex < 0;
        if (loadedCount == 0) {
            items = NewsItem.parseNewsList(data, cached, false);
            loadedCount = items.size();
            newsIndex = 0;
        } else {
            newsIndex = loadedCount - 1;
            Hashtable extra = NewsItem.parseNewsList(data, cached, false);
            // Relies on the parsed page being keyed 0 to size-1, and renumbers it after the items
            // already loaded.
            for (int i = 0; i < extra.size(); ++i) {
                items.put(new Integer(loadedCount++), extra.get(new Integer(i)));
            }
            extra.clear();
        }
    }

    /**
     * Resets loadedCount so the next brief or image list starts a fresh table; a full list
     * replaces items, and any other list replaces itemTable.
     */
    public final void parseItemList(String data, boolean isFullList) {
        if (data == null) {
            return;
        }
        loadedCount = 0;
        if (isFullList) {
            if (items != null) {
                items.clear();
                items = null;
            }
            items = TableRow.parse(data);
            return;
        }
        if (itemTable != null) {
            itemTable.clear();
            itemTable = null;
        }
        itemTable = TableRow.parse(data);
    }

    /**
     * Clears currentNews first, so it stays null when data is null, has no news tag, or fails to
     * parse. A null base is built from the header tags and the current type
     * and channel.
     */
    public final void parseNews(String data, NewsItem base) {
        try {
            currentNews = null;
            if (data == null) {
                return;
            }
            // The header tags ni, nt, nd and nb supply the id, title, date and body of the new
            // base.
            if (base == null) {
                base = new NewsItem(BitmapFont.getTagInt(data, "ni"), BitmapFont.getTagValue(data, "nt"), BitmapFont.getTagInt(data, "nd"), BitmapFont.getTagValue(data, "nb"));
                base.siteId = BaoNetCanvas.contentCache.newsType;
                base.categoryId = BaoNetCanvas.contentCache.selectedChannel;
            }
            // currentNews is built only when the response contains an n tag.
            int newsTagStart = data.indexOf(BitmapFont.openTag("n"));
            if (newsTagStart >= 0) {
                currentNews = new NewsItem(base.newsId, base.title, base.dateValue, base.body, BitmapFont.getTagValue(data, "nc"), BitmapFont.getTagValue(data, "na"));
                currentNews.siteId = base.siteId;
                currentNews.categoryId = base.categoryId;
                // For news type 1, the time text gets a site prefix, looked up with the same
                // tables as getSiteCode but taking the full name.
                if (BaoNetCanvas.contentCache.newsType == 1 && currentNews.timeText != null && currentNews.timeText.length() > 0) {
                    String siteName;
                    int siteId = currentNews.siteId;
                    siteName = allSiteIndexById != null ? (allSiteIndexById.get(new Integer(siteId)) != null ? ((SiteInfo) allSitesByIndex.get(allSiteIndexById.get(new Integer(siteId)))).name : null) : (siteIndexById.get(new Integer(siteId)) != null ? ((SiteInfo) sitesByIndex.get(siteIndexById.get(new Integer(siteId)))).name : null);
                    // The site code replaces the name when no name is found, the screen is
                    // narrower than 176, or the name has more than 10 characters; a 12-character
                    // name therefore becomes the code.
                    if (siteName == null || BaoNetCanvas.screenWidth < 176 || siteName.length() > 10) {
                        siteName = getSiteCode(currentNews.siteId);
                    }
                    // A site unknown here, e.g. one skipped on a low-memory device, adds no prefix.
                    if (siteName != null) {
                        currentNews.timeText = siteName.concat(", ").concat(currentNews.timeText);
                    }
                }
                // Priority is read only for site ids below 11.
                if (currentNews.siteId < 11) {
                    currentNews.priority = BitmapFont.getTagIntFrom(data, "pr", newsTagStart);
                }
                // A positive pi tag overrides the site and category from base. This runs after the
                // prefix, so the prefix uses base's site while the thumbnail paths use the new
                // one.
                if (BitmapFont.getTagInt(data, "pi") > 0) {
                    currentNews.siteId = BitmapFont.getTagInt(data, "pi");
                    currentNews.categoryId = BitmapFont.getTagInt(data, "ci");
                }
                currentNews.highlighted = base.highlighted;
                // The image count is given in braces at the end of the comments text
                int bracketOpen = currentNews.commentsText.lastIndexOf('{') + 1;
                if (bracketOpen > 0) {
                    int bracketClose = currentNews.commentsText.indexOf('}', bracketOpen);
                    if (bracketClose > bracketOpen) {
                        currentNews.imageCount = Integer.parseInt(currentNews.commentsText.substring(bracketOpen, bracketClose));
                    } else {
                        currentNews.imageCount = 0;
                    }
                }
                // Requests at most NewsImageLoader.imagesPerArticle thumbnails, numbered from 1.
                int maxImages = NewsImageLoader.imagesPerArticle < currentNews.imageCount ? NewsImageLoader.imagesPerArticle : currentNews.imageCount;
                // With imagesPerArticle 3 and imageCount 5, images 1 to 3 are requested.
                for (int i = 1; i <= maxImages; ++i) {
                    String imgPath = NewsImageLoader.newsThumbPath(getSiteCode(currentNews.siteId), base.newsId, i);
                    BaoNetCanvas.session.requestImage(imgPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages image lists the same way as parseItemBriefList, with imageIndex pointing at the last
     * image of the previous page.
     */
    public final void parseImageList(String data) {
        if (data == null) {
            return;
        }
        if (images == null) {
            images = new Hashtable();
        } else if (loadedCount == 0) {
            images.clear();
        }
        if (loadedCount == 0) {
            imageIndex = 0;
            images = NewsItem.parseImages(data);
            loadedCount = images.size();
        } else {
            imageIndex = loadedCount - 1;
            Hashtable extra = NewsItem.parseImages(data);
            for (int i = 0; i < extra.size(); ++i) {
                images.put(new Integer(loadedCount++), extra.get(new Integer(i)));
            }
            extra.clear();
        }
    }

    /**
     * Walks the history backwards from the newest id after skipping offset entries, and emits at
     * most 11 ids, each followed by a comma. With history 1,2,3,4,5 and offset 1 it returns
     * "4,3,2,1,"; an offset at or beyond the length gives "".
     */
    public static String getRecentNewsIds(int offset) {
        int i;
        StringBuffer buf = new StringBuffer("");
        if (newsHistory == null) {
            try {
                newsHistory = RecordStorage.readLongs(BaoNetCanvas.dataPath, 4);
            } catch (Exception e) {
                // Ignore
            }
            if (newsHistory == null) {
                newsHistory = new long[0];
                return "";
            }
        }
        int count = 0;
        i = newsHistory.length - offset - 1;
        while (i >= 0) {
            buf.append(newsHistory[i]).append(',');
            ++count;
            if (count >= 11) {
                break;
            }
            --i;
        }
        return buf.toString();
    }

    /**
     * Loads the history on first use like getRecentNewsIds, then scans it linearly.
     */
    public static boolean isNewsRead(int newsId) {
        if (newsHistory == null) {
            try {
                newsHistory = RecordStorage.readLongs(BaoNetCanvas.dataPath, 4);
            } catch (Exception e) {
                // Ignore
            }
            if (newsHistory == null) {
                newsHistory = new long[0];
                return false;
            }
        }
        for (int i = 0; i < newsHistory.length; ++i) {
            if (newsHistory[i] != (long) newsId) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * ImageFactory.addId merges the id, and the whole array is rewritten to record 4; any
     * exception gives false.
     */
    public static boolean addNewsId(int newsId, boolean ordered) {
        try {
            newsHistory = ImageFactory.addId(newsHistory, newsId, ordered);
            RecordStorage.writeLongs(BaoNetCanvas.dataPath, newsHistory, 4);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If parsing throws, the old history stays; if only the write throws, memory holds the new ids
     * while storage keeps the old ones.
     */
    public static void loadNewsIds(String value) {
        try {
            newsHistory = ImageFactory.parseIds(value);
            RecordStorage.writeLongs(BaoNetCanvas.dataPath, newsHistory, 4);
        } catch (Exception e) {
            // Ignore
        }
    }

    public static boolean isImageSeen(int imageNumber, int newsId, int siteId) {
        if (imageHistory == null) {
            try {
                imageHistory = RecordStorage.readLongs(BaoNetCanvas.dataPath, 5);
            } catch (Exception e) {
                // Ignore
            }
            if (imageHistory == null) {
                imageHistory = new long[0];
                return false;
            }
        }
        // The site, news and image numbers are packed into one stored value
        long combined = siteId * 100000000000L + newsId * 100 + imageNumber;
        for (int i = 0; i < imageHistory.length; ++i) {
            if (imageHistory[i] != combined) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static boolean markImageSeen(int imageNumber, int newsId, int siteId, boolean ordered) {
        try {
            // Packs the value the same way as isImageSeen so a marked image is found there: site
            // 3, news 4567 and image 2 give 300000456702.
            long combined = siteId * 100000000000L + newsId * 100 + imageNumber;
            imageHistory = ImageFactory.addId(imageHistory, combined, ordered);
            RecordStorage.writeLongs(BaoNetCanvas.dataPath, imageHistory, 5);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same replace-and-store steps as loadNewsIds, applied to record 5.
     */
    public static void loadImageIds(String value) {
        try {
            imageHistory = ImageFactory.parseIds(value);
            RecordStorage.writeLongs(BaoNetCanvas.dataPath, imageHistory, 5);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Writes the count byte and then the id of each slot 0 to size-1; this assumes slots are
     * consecutive, which parseSiteList produces, and writes -1 for any gap.
     */
    public static void saveSiteList() {
        if (sitesByIndex == null) {
            return;
        }
        byte count = (byte) (sitesByIndex.size());
        byte[] data = new byte[count + 1];
        data[0] = count;
        for (int i = 0; i < sitesByIndex.size(); ++i) {
            data[i + 1] = (byte) (getSiteId(i));
        }
        RecordStorage.writeRecord(BaoNetCanvas.dataPath, data, 3);
    }

    /**
     * Writes record 6 only when the array is non-empty, so a missing order is never stored.
     */
    public static void saveSiteOrder() {
        if (siteOrderBytes == null) {
            return;
        }
        if (siteOrderBytes.length <= 0) {
            return;
        }
        RecordStorage.writeRecord(BaoNetCanvas.dataPath, siteOrderBytes, 6);
    }

    /**
     * Drops the content tables, the open news and lastUrl. itemTable, newsType, selectedChannel,
     * loadedCount and the static tables are kept, and isCatalogLoaded now returns false because
     * catalog is null.
     */
    public final void clear() {
        if (catalog != null) {
            catalog.clear();
            catalog = null;
        }
        if (items != null) {
            items.clear();
            items = null;
        }
        if (hotNews != null) {
            hotNews.clear();
            hotNews = null;
        }
        if (images != null) {
            images.clear();
            images = null;
        }
        currentNews = null;
        lastUrl = null;
    }

}
