package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BaseScreen;
import com.fenravan.baonet.BitmapFont;
import com.fenravan.baonet.InputTextBox;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The reading controller (gameState 6). It asks the server for content with the cf request (vt =
 * one of the VT_ codes, which the news server follows), shows the loading bar on the current view
 * while it waits, parses the reply into the shared ContentCache and pushes the view for it.
 * Each content kind has one slot in the cache, so a stack of view ids is enough for Back: it
 * rebuilds the view below from the cache without a new request. Back from the first view leaves
 * to the site grid. Keys: arrows move in the view; fire, '5' and the left soft key (when there is
 * no server menu) select; the left soft key opens the server menu or popup; their shortcut keys
 * run the action ids directly; right soft key is Back.
 */
public final class ScreenManager extends BaseScreen {

    /** The vt of the cf request; also the ids of the views they build. */
    public static final int VT_CHANNELS = 1;
    public static final int VT_NEWS = 2;
    public static final int VT_ARTICLE = 3;
    public static final int VT_IMAGES = 4;
    public static final int VT_TABLE = 5;
    public static final int VT_FORM = 6;
    public static final int VT_CATALOG = 7;
    /** A catalog code that opens the calendar with the weather of the startup reply (no request). */
    public static final int VT_CALENDAR = 8;
    /** Menu action ids that send no cf. */
    public static final int ACT_FAV_NEWS = 21;
    public static final int ACT_FAV_IMAGE = 22;
    public static final int ACT_BRIEF = 23;

    /** View ids of views that need no request: one picture, the site icon grid. */
    private static final int V_PICTURE = 10;
    private static final int V_SITES = 9;
    /** Pending kind of a reply that only confirms (favourites, a sent form). */
    private static final int SENT = 100;
    /** Items per page of the paged lists (the cf ic). */
    private static final int PAGE = 10;

    /**
     * Parallel stacks indexed by depth: view id, the selection restored on Back, and the title.
     * The top view is at depth - 1.
     */
    private final int[] stack = new int[16];
    private final int[] sel = new int[16];
    private final String[] titles = new String[16];
    private int depth;
    /**
     * What goes with the shared cache (BaoNetCanvas.contentCache), which outlives this controller: the
     * site whose channel page it holds, the menu of the last reply of each kind (by view id),
     * whether the lists may have further pages and what the picture list is of.
     */
    private static int pageSite = -1;
    /**
     * Indexed by view id (the highest used is ACT_BRIEF, 23). The picture view reuses the
     * VT_IMAGES slot.
     */
    private static final MenuConfig[] menuOf = new MenuConfig[24];
    private static boolean newsMore, imageMore;
    private static int imagePi, imageCi;
    private static String imageNi;

    /** The content kind of the request waiting for its reply, and the title of the view it opens. */
    private int pending;
    private String next;

    private NewsItem opened;
    private int listCi, tableCi, formCi, picture;
    private String tableReply;
    private Vector form;

    /**
     * 111 opens the article of the selected link ad, 112 the catalog, 113 the site grid without a
     * request, and 5 opens site 5. Any other value opens the selected site.
     */
    public ScreenManager(int st) {
        super(st);
        ContentCache cache = BaoNetCanvas.contentCache;
        switch (cache.newsType) {
        case 111:
            AdItem ad = (AdItem) BaoNetCanvas.settings.linkAds.get(new Integer(DeviceChecker.linkAdIndex));
            next = ad == null ? null : ad.title;
            request(VT_ARTICLE, 111, 0, 0, ad == null ? "0" : ad.imageUrl, null);
            break;
        case 112:
            next = BaoNetCanvas.getText(4, 6);
            request(VT_CATALOG, 112, 0, 0, "0", null);
            break;
        case 113:
            push(V_SITES, BaoNetCanvas.getText(4, 2));
            break;
        case 5:
            Object index = ContentCache.siteIndexById.get(new Integer(5));
            openSite(5, index == null ? null : ContentCache.getSiteName(((Integer) index).intValue()));
            break;
        default:
            SiteInfo site = ContentCache.getSite(ContentCache.selectedSite);
            openSite(site.id, site.name);
            break;
        }
    }

    private void request(int vt, int pi, int gi, int ci, String ni, String rd) {
        pending = vt;
        // The loading bar is shown before sending; the reply comes back through onData.
        currentScreen.showInputScreen();
        // The page size goes only with the paged lists (news, pictures).
        BaoNetCanvas.session.sendContentFeedback(vt, pi, gi, ci, ni, vt == VT_NEWS || vt == VT_IMAGES ? PAGE : 0, rd);
    }

    private void openSite(int id, String name) {
        next = name;
        ChannelListCanvas.focusArea = 1;
        // NavigationScreen may set newsType before entering, so the site of the cached page is kept here.
        if (pageSite == id && ContentCache.isCatalogLoaded(id) && BaoNetCanvas.contentCache.hotNews != null) {
            push(VT_CHANNELS, name);
            return;
        }
        BaoNetCanvas.contentCache.newsType = id;
        // newsType is set before the request so that apply can record it in pageSite.
        request(VT_CHANNELS, id, 0, 0, "0", ContentCache.getRecentNewsIds(0));
    }

    /** A catalog entry opens what its clg code names: a news list, pictures, a table or a form. */
    private void openCatalog(int i) {
        ContentCache cache = BaoNetCanvas.contentCache;
        CatalogEntry entry = (CatalogEntry) cache.catalog.get(new Integer(i));
        if (entry == null) {
            return;
        }
        int id = CatalogEntry.getId(cache.catalog, i);
        int clg = VT_NEWS;
        try {
            clg = Integer.parseInt(entry.getCategory());
        } catch (Exception e) {
            // a missing code opens a news list
        }
        next = CatalogEntry.getTitleAt(cache.catalog, i);
        switch (clg) {
        case VT_CALENDAR:
            push(VT_CALENDAR, next);
            break;
        case VT_IMAGES:
            openImages(cache.newsType, id, "0");
            break;
        case VT_TABLE:
            tableCi = id;
            request(VT_TABLE, 0, 0, id, "0", null);
            break;
        case VT_FORM:
            formCi = id;
            request(VT_FORM, 0, 0, id, "0", null);
            break;
        default:
            // The 112 list has no site: its news items keep their own pi/ci.
            ContentCache.catalogIndex = cache.newsType == 112 ? -1 : i;
            if (ContentCache.isItemLoaded(id)) {
                push(VT_NEWS, next);
                return;
            }
            listCi = id;
            // loadedCount 0 marks a first page; apply uses it to tell a first page from a further
            // one.
            cache.loadedCount = 0;
            request(VT_NEWS, cache.newsType, 0, id, "0", ContentCache.getRecentNewsIds(0));
            break;
        }
    }

    private void openImages(int pi, int ci, String ni) {
        BaoNetCanvas.contentCache.loadedCount = 0;
        imagePi = pi;
        imageCi = ci;
        imageNi = ni;
        request(VT_IMAGES, pi, 0, ci, ni, null);
    }

    private void openArticle(NewsItem item) {
        opened = item;
        // The article takes the title of the view it is opened from.
        next = titles[depth - 1];
        if (ContentCache.isCurrentNews(item.newsId)) {
            push(VT_ARTICLE, next);
            return;
        }
        request(VT_ARTICLE, item.siteId, 0, item.categoryId, String.valueOf(item.newsId), null);
    }

    public final void onData(byte[] data) {
        // A null reply, an st 103 reply, or a reply apply rejects shows the error message with
        // state 203.
        String reply = data == null ? null : BitmapFont.decodeUtf8(data);
        try {
            if (reply != null && reply.indexOf("<st>103</st>") < 0 && apply(reply)) {
                return;
            }
        } catch (Exception e) {
            // a reply that does not parse is shown as an error below
        }
        currentScreen.showMessage(BaoNetCanvas.getText(7, 0), BaoNetCanvas.getText(7, 1), BaoNetCanvas.instance.getLargeFont(), 3);
        currentScreen.setScreen(203);
        currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 12), BaoNetCanvas.getText(2, 13));
    }

    /** Parses the reply to the pending request and shows it; false when it holds no content. */
    private boolean apply(String reply) {
        ContentCache cache = BaoNetCanvas.contentCache;
        MenuConfig m = MenuConfig.parseMenu(reply);
        int kind = pending;
        // more is true only for a further page of news or pictures.
        boolean more = kind == VT_NEWS ? cache.loadedCount > 0 : kind == VT_IMAGES && cache.loadedCount > 0;
        // Only content kinds have menu slots, so a SENT reply leaves the menus alone.
        if (kind <= VT_CATALOG && (m != null || !more)) {
            menuOf[kind] = m; // a further page keeps the list's menu unless it brings one
        }
        switch (kind) {
        case VT_CHANNELS:
        case VT_CATALOG:
            cache.parseChannelList(reply);
            if (cache.catalog.size() + cache.hotNews.size() == 0) {
                return false;
            }
            // Lists, article and pictures cached so far belong to the previous site.
            cache.items = null;
            cache.images = null;
            cache.currentNews = null;
            cache.selectedChannel = -1;
            pageSite = cache.newsType;
            break;
        case VT_NEWS:
            if (reply.indexOf("<nl>") < 0) {
                return false;
            }
            int before = more ? cache.items.size() : 0;
            if (!more) {
                cache.selectedChannel = listCi; // the parser gives the items this channel
            }
            cache.parseItemBriefList(reply);
            // A full page means another page may follow; a shorter page ends paging.
            newsMore = cache.items.size() - before >= PAGE;
            if (more) {
                // A further page rebuilds the same view in place. The selection moves one step
                // onto the first new entry, but only if any arrived.
                build(0, currentScreen.getSelectedIndex() + (cache.items.size() > before ? 1 : 0));
                return true;
            }
            break;
        case VT_ARTICLE:
            cache.parseNews(reply, opened);
            if (cache.currentNews == null) {
                return false;
            }
            ContentCache.addNewsId(cache.currentNews.newsId, true);
            if (opened != null) {
                opened.highlighted = true;
            }
            break;
        case VT_IMAGES:
            int had = more ? cache.images.size() : 0;
            cache.parseImageList(reply);
            imageMore = cache.images.size() - had >= PAGE;
            if (more) {
                build(0, currentScreen.getSelectedIndex() + (cache.images.size() > had ? 1 : 0));
                return true;
            }
            break;
        case VT_TABLE:
            cache.parseItemList(reply, false);
            // A reply without entry -1 counts as empty.
            if (cache.itemTable.get(new Integer(-1)) == null) {
                return false;
            }
            tableReply = reply;
            // A table picked from the menu bar replaces the table view already on top instead of
            // pushing a new one.
            if (depth > 0 && stack[depth - 1] == VT_TABLE) {
                build(0, 0);
                return true;
            }
            break;
        case VT_FORM:
            form = Setting.parse(reply);
            if (form.size() == 0) {
                return false;
            }
            break;
        case SENT:
            // State 200 returns the view to normal. The ms text, when present, is shown as a
            // message.
            currentScreen.setScreen(200);
            currentScreen.onUpdate();
            String ms = BitmapFont.getTagValue(reply, "ms");
            if (ms != null) {
                currentScreen.showMessage(BaoNetCanvas.getText(22, 0), ms, BaoNetCanvas.instance.getLargeFont(), 1);
            }
            return true;
        default:
            return false;
        }
        push(kind, next);
        return true;
    }

    private void push(int viewId, String title) {
        if (depth > 0) {
            // Saves the covered view's selection so Back can restore it.
            sel[depth - 1] = currentScreen.getSelectedIndex();
        }
        stack[depth] = viewId;
        titles[depth++] = title;
        build(BaseCanvas.slideForward, 0);
    }

    private void back() {
        BaoNetCanvas.session.releaseUnusedImages();
        // Back from the first view leaves the controller. Unused images are released first in
        // every case.
        if (--depth <= 0) {
            depth = 0;
            setValue(3, 0);
            return;
        }
        build(BaseCanvas.slideBack, sel[depth - 1]);
    }

    /** Rebuilds the view on top of the stack from the cache; '#' comes here too. */
    public final void onSelect(int viewId, int slide, boolean unused) {
        if (depth > 0) {
            build(slide, currentScreen.getSelectedIndex());
        }
    }

    private void build(int slide, int index) {
        int v = stack[depth - 1];
        ContentCache cache = BaoNetCanvas.contentCache;
        // Read before release, so the new view can keep showing the loading bar.
        boolean loading = currentScreen.screenId == 201;
        currentScreen.release(slide);
        BaseCanvas c;
        switch (v) {
        case VT_CHANNELS:
            // A page with channelTotal 3 uses the paged view.
            c = cache.channelTotal == 3 ? (BaseCanvas) new PageScrollView(null) : new ChannelListCanvas(null);
            break;
        case VT_CATALOG:
            c = new HashtableListView(cache.catalog);
            break;
        case VT_NEWS:
            if (BaoNetCanvas.fullView == 1) {
                // The detailed list shows each news item's picture beside it.
                for (int i = 0; i < cache.items.size(); i++) {
                    NewsItem item = (NewsItem) cache.items.get(new Integer(i));
                    if (item != null && item.imageUrl == null) {
                        item.imageUrl = NewsImageLoader.newsImagePath(ContentCache.getSiteCode(item.siteId), item.newsId);
                    }
                }
                c = new ThumbnailListView(cache.items, true);
            } else {
                c = new RichListView(cache.items);
            }
            break;
        case VT_ARTICLE:
            c = new ArticleView(cache.currentNews, cache.newsType == 111 ? (byte) 4 : (byte) 1, ContentCache.getSiteCode(cache.currentNews.siteId));
            break;
        case VT_IMAGES:
            c = new ImageGridView(cache.images);
            break;
        case V_PICTURE:
            NewsItem p = (NewsItem) cache.images.get(new Integer(picture));
            String key = ContentCache.getImageUrl(picture);
            if (NewsImageLoader.getImage(key) == null) {
                BaoNetCanvas.session.requestImage(key);
            }
            boolean seen = ContentCache.isImageSeen(p.imageCount, p.newsId, p.siteId);
            ContentCache.markImageSeen(p.imageCount, p.newsId, p.siteId, true);
            p.highlighted = true;
            c = new NewsImageView(p.newsId, key, p.title, p.caption, false, seen);
            break;
        case VT_TABLE:
            cache.parseItemList(tableReply, false);
            c = new TableView(cache.itemTable);
            break;
        case VT_FORM:
            c = new FormView(form);
            break;
        case ACT_BRIEF:
            c = new NewsBriefView(opened, null);
            break;
        case VT_CALENDAR:
            c = new CalendarView(BaoNetCanvas.screenHeight > 320);
            break;
        default:
            c = new GripView(ContentCache.sitesByIndex);
            break;
        }
        currentScreen = c;
        MenuConfig m = menuOf[v == V_PICTURE ? VT_IMAGES : v];
        if (m != null) {
            c.setMenuFrom(m);
            if (m.menuBarItemIds != null) {
                for (int i = 0; i < m.menuBarItemIds.length; i++) {
                    // Preselects the menu-bar entry of the table on show.
                    if (m.menuBarItemIds[i] == tableCi) {
                        c.selectedIndex = i;
                    }
                }
            }
        }
        c.init(index);
        if (v == VT_TABLE) {
            ((TableView) c).setScrollState(index, 0);
        }
        if (m != null && m.popupItemNames != null) {
            // Right-aligns the popup with a 5 px margin.
            c.setPopupPosition(c.contentWidth - m.popupWidth - 5, -1);
        }
        boolean hasMenu = m != null && (m.menuItemNames != null || m.popupItemNames != null);
        c.setTitle(titles[depth - 1]);
        // The server's labels take precedence. Without them, the left key uses text 2/3 when a
        // menu exists and text 2/2 otherwise.
        c.setSoftKeys(hasMenu && m.leftSoftkey != null ? m.leftSoftkey : BaoNetCanvas.getText(2, hasMenu ? 3 : 2),
                m != null && m.rightSoftkey != null ? m.rightSoftkey : BaoNetCanvas.getText(2, 6));
        captions();
        if (loading) {
            c.showInputScreen();
        }
        c.onUpdate();
    }

    /** The picture grid's panel shows the selected picture's caption and news title. */
    private void captions() {
        if (stack[depth - 1] == VT_IMAGES) {
            NewsItem p = (NewsItem) BaoNetCanvas.contentCache.images.get(new Integer(currentScreen.getSelectedIndex()));
            currentScreen.primaryText = p == null ? null : p.title;
            currentScreen.secondaryText = p == null ? null : p.caption;
        }
    }

    public final int getSelected() {
        return depth > 0 ? stack[depth - 1] : -1;
    }

    public final void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paintScreen(g, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        }
    }

    /** InputTextBox returns the typed text here. */
    public final void refresh() {
        if (currentScreen instanceof FormView && InputTextBox.lastText != null) {
            ((FormView) currentScreen).setValue(InputTextBox.lastText);
            currentScreen.onUpdate();
        }
    }

    public final void onKey(int key) {
        int pressed = BaoNetCanvas.pressedKeys;
        BaseCanvas c = currentScreen;
        if ((pressed & 0xA00000) != 0) {
            return; // '0' and '#' belong to BaoNetCanvas
        }
        if (depth == 0) {
            if ((pressed & 0x40) != 0) {
                setValue(3, 0);
            }
            return;
        }
        int v = stack[depth - 1];
        MenuConfig m = menuOf[v == V_PICTURE ? VT_IMAGES : v];
        int state = c.screenId;
        // States 306 (menu), 308 (popup) and 309 (menu bar) take only close and select keys; state
        // 309 also closes on 0x80002.
        if (state == 306 || state == 308 || state == 309) {
            if ((pressed & 0x40) != 0 || (state == 309 && (pressed & 0x80002) != 0)) {
                c.setScreen(200);
                c.onUpdate();
            } else if ((pressed & 0x10030) != 0) {
                c.setScreen(200);
                c.onUpdate();
                if (state == 309) {
                    // A menu-bar choice requests that table.
                    tableCi = m.menuBarItemIds[c.selectedIndex];
                    request(VT_TABLE, 0, 0, tableCi, "0", null);
                } else {
                    run(state == 306 ? c.menuIconIds[c.menuSelected] : m.popupItemIds[c.popupSelected]);
                }
            }
            return;
        }
        // Keys are ignored while loading or while a message is shown.
        if (state != 200) {
            return;
        }
        if ((pressed & 0x40) != 0) {
            // In a form, Back closes an open option list before leaving.
            if (v == VT_FORM && ((FormView) c).isOptionListOpen()) {
                c.onKeyAction(0x10030);
            } else {
                back();
            }
            return;
        }
        // The left soft key opens the popup when there is one, otherwise the menu.
        if (m != null && (pressed & 0x20) != 0 && (m.popupItemNames != null || m.menuItemNames != null)) {
            c.setScreen(m.popupItemNames != null ? 308 : 306);
            return;
        }
        // Forms get every key; shortcuts are not checked there.
        if (m != null && v != VT_FORM) {
            int action = shortcut(m.menuItemKeys, m.menuItemIds, pressed, v);
            if (action < 0) {
                action = shortcut(m.popupItemKeys, m.popupItemIds, pressed, v);
            }
            if (action >= 0) {
                run(action);
                return;
            }
        }
        if (v == VT_FORM) {
            c.onKeyAction(key);
            if (c.hasPendingAction()) {
                request(VT_FORM, 0, 0, formCi, "0", ((FormView) c).serialize());
                // Set after request, which set pending to VT_FORM, so the reply is handled as a
                // confirmation.
                pending = SENT;
            }
            return;
        }
        // In a table, these keys step the menu-bar selection and open the bar (state 309).
        if (v == VT_TABLE && c.items != null && (key & 0x2800C) != 0) {
            if ((key & 0x8004) != 0) {
                c.selectPrevious();
            } else {
                c.selectNext();
            }
            c.setScreen(309);
            return;
        }
        if ((pressed & 0x10030) != 0) {
            select(v, c);
            return;
        }
        ContentCache cache = BaoNetCanvas.contentCache;
        if (v == V_PICTURE && (key & 0x2800C) != 0) {
            int to = picture + ((key & 0x8004) != 0 ? -1 : 1);
            if (to >= 0 && to < cache.images.size()) {
                picture = to;
                // Keeps the grid's saved selection on the current picture, so Back returns to it.
                sel[depth - 2] = to;
                build((key & 0x8004) != 0 ? BaseCanvas.slideBack : BaseCanvas.slideForward, 0);
            }
            return;
        }
        // Kept so a key that did not move the selection at the last picture can ask for the next
        // page.
        int was = c.getSelectedIndex();
        c.onKeyAction(key);
        if (v == VT_NEWS && c.hasPendingAction() && newsMore) {
            cache.loadedCount = cache.items.size();
            // The page number is loadedCount / PAGE: 20 items already loaded asks for page 2.
            request(VT_NEWS, cache.newsType, cache.loadedCount / PAGE, cache.selectedChannel, "0", ContentCache.getRecentNewsIds(0));
        } else if (v == VT_IMAGES && imageMore && imageNi != null && (key & 0xA000A) != 0
                && was == c.getSelectedIndex() && was == cache.images.size() - 1) {
            cache.loadedCount = cache.images.size();
            request(VT_IMAGES, imagePi, cache.loadedCount / PAGE, imageCi, imageNi, null);
        }
        captions();
    }

    /** The action id whose shortcut key was pressed, or -1. Arrow digits the view uses are skipped. */
    private static int shortcut(char[] keys, int[] ids, int pressed, int v) {
        for (int i = 0; keys != null && i < keys.length; i++) {
            char ch = keys[i];
            // '1' maps to 0x1000 and '9' to 0x100000; other characters give 0 and never match. '2'
            // (0x2000) and '8' (0x80000) are always skipped. '4' (0x8000) and '6' (0x20000) are
            // skipped in the views they scroll.
            int bit = ch == '*' ? 0x400000 : ch >= '1' && ch <= '9' ? 0x1000 << (ch - '1') : 0;
            boolean sideways = v != VT_ARTICLE && v != VT_NEWS && v != ACT_BRIEF && v != VT_CATALOG;
            if ((pressed & bit) != 0 && (bit & 0x82000) == 0 && (!sideways || (bit & 0x28000) == 0)) {
                return ids[i];
            }
        }
        return -1;
    }

    private void select(int v, BaseCanvas c) {
        ContentCache cache = BaoNetCanvas.contentCache;
        int i = c.getSelectedIndex();
        NewsItem item = selectedNews();
        switch (v) {
        case VT_CHANNELS:
            if (item != null) {
                openArticle(item);
            } else if (c instanceof PageScrollView) {
                // A rendered level below 0 means a catalog entry is focused; otherwise it is a hot
                // news item.
                if (((PageScrollView) c).getRenderedItem() >= 0 && ((PageScrollView) c).getRenderedLevel() < 0) {
                    openCatalog(((PageScrollView) c).getRenderedItem());
                }
            } else if (ChannelListCanvas.focusArea == 3) {
                openCatalog(i);
            }
            break;
        case VT_CATALOG:
            openCatalog(i);
            break;
        case VT_NEWS:
        case ACT_BRIEF:
            if (item != null) {
                openArticle(item);
            }
            break;
        case VT_ARTICLE:
            // The article's pictures are built locally without a request; a null imageNi stops
            // picture paging.
            if (cache.currentNews.imageCount > 0 && cache.newsType != 111) {
                cache.images = NewsItem.expandImages(cache.currentNews);
                imageNi = null;
                push(VT_IMAGES, titles[depth - 1]);
            }
            break;
        case VT_IMAGES:
            if (i >= 0 && i < cache.images.size()) {
                picture = i;
                push(V_PICTURE, titles[depth - 1]);
            }
            break;
        case V_SITES:
            SiteInfo site = ContentCache.getSite(i);
            if (site != null && site.id > 0) {
                ContentCache.selectedSite = i;
                openSite(site.id, site.name);
            }
            break;
        default:
            break;
        }
    }

    /** The news item the view has selected: a hot news, a list entry, the brief or the article. */
    private NewsItem selectedNews() {
        ContentCache cache = BaoNetCanvas.contentCache;
        BaseCanvas c = currentScreen;
        Hashtable table = cache.hotNews;
        int key = c.getSelectedIndex();
        switch (stack[depth - 1]) {
        case VT_CHANNELS:
            if (c instanceof PageScrollView) {
                PageScrollView p = (PageScrollView) c;
                // item * 10 + level matches the list * 10 + position keys from parseNewsList.
                key = p.getRenderedLevel() < 0 ? -1 : p.getRenderedItem() * 10 + p.getRenderedLevel();
            } else if (ChannelListCanvas.focusArea == 3) {
                key = -1;
            }
            break;
        case VT_NEWS:
            table = cache.items;
            break;
        case ACT_BRIEF:
            return opened;
        case VT_ARTICLE:
            return cache.currentNews;
        default:
            return null;
        }
        return key < 0 || table == null ? null : (NewsItem) table.get(new Integer(key));
    }

    /** Runs a menu, popup or shortcut action id. */
    private void run(int id) {
        ContentCache cache = BaoNetCanvas.contentCache;
        int v = stack[depth - 1];
        NewsItem item = selectedNews();
        // The picture shown, or the one selected in the grid; null in other views.
        NewsItem p = v == V_PICTURE ? (NewsItem) cache.images.get(new Integer(picture))
                : v == VT_IMAGES ? (NewsItem) cache.images.get(new Integer(currentScreen.getSelectedIndex())) : null;
        switch (id) {
        case VT_ARTICLE:
            if (item != null && v != VT_ARTICLE) {
                openArticle(item);
            }
            break;
        case ACT_BRIEF:
            if (item != null && v != VT_ARTICLE) {
                opened = item;
                push(ACT_BRIEF, titles[depth - 1]);
            }
            break;
        case VT_IMAGES:
            if (v == VT_ARTICLE) {
                next = titles[depth - 1];
                // ci 0 with the news id as ni requests this article's pictures.
                openImages(cache.currentNews.siteId, 0, String.valueOf(cache.currentNews.newsId));
            }
            break;
        case ACT_FAV_NEWS:
            if (item != null) {
                // The reply only confirms the change.
                pending = SENT;
                currentScreen.showInputScreen();
                BaoNetCanvas.session.sendFavoriteNewsUpdate(item.newsId, item.categoryId, item.siteId);
            }
            break;
        case ACT_FAV_IMAGE:
            if (p != null) {
                pending = SENT;
                currentScreen.showInputScreen();
                BaoNetCanvas.session.sendFavoriteImageUpdate(p.imageCount, p.newsId, p.categoryId, p.siteId, p.title);
            }
            break;
        default:
            break;
        }
    }
}
