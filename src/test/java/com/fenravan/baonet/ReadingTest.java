/*
 * Runs the reader end to end through JUnit on an emulated phone. One NewsServer and one Phone are
 * started before all tests and reach the site grid. Each UI test presses keys with phone.key and
 * waits with Phone.await until a named view sits at screenId 200. It then checks the last "cf"
 * request the server saw and fields read by reflection from the view, controller and ContentCache.
 * Tests run in method-name order on the shared phone, so some rely on the view the previous test
 * left, such as d after c. The closing tests call the parsers directly and restore in finally any
 * static they change.
 */
package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/**
 * Reading (ScreenManager, gameState 6) against the stand-in news server, driven by keys from the
 * site grid: channel page, news list and its pages, article and pictures, gallery, Back, '0' and
 * '#', server menus, a form, a table, favourites; then the parsing rules reading rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {
    /**
     * Shared by every test; lastRequest("cf") returns the latest request string, and favourites
     * and formValues return what the server kept for a user id.
     */
    private static NewsServer server;
    private static Phone phone;
    /**
     * The id DeviceChecker holds after startup, used to look up the favourites and form values the
     * server recorded for this phone.
     */
    private static int user;

    /**
     * Starts the server, boots the phone on its port and allows up to 20 s for the grid to appear
     * and go idle before any test runs.
     */
    @BeforeClass
    public static void startOnTheGrid() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
        assertTrue("site grid", Phone.await(20000, ReadingTest::onGrid));
        phone.key(Phone.FIRE); // the first select of a first run opens the settings
        // RIGHT_SOFT closes the settings again; the assert that follows does not wait, so the grid
        // must already be back when the key returns.
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(onGrid());
        user = (Integer) phone.get("DeviceChecker", "userId");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * All three must hold: the view class is HomeScreen, it is idle at screenId 200, and the
     * active controller is NavigationScreen.
     */
    private static boolean onGrid() throws Exception {
        return "HomeScreen".equals(phone.viewName()) && phone.get(phone.view(), "screenId").equals(200)
                && phone.controller().getClass().getSimpleName().equals("NavigationScreen");
    }

    /** Waits until the given reading view is on screen and idle (state 200). */
    private static void shows(String view) throws Exception {
        // The failure message names the current view, its screenId and the last request, so a 15 s
        // timeout shows where navigation stopped.
        assertTrue(view + " (on " + phone.viewName() + " " + phone.get(phone.view(), "screenId") + " after " + server.lastRequest("cf") + ")",
                Phone.await(15000, () -> view.equals(phone.viewName()) && phone.get(phone.view(), "screenId").equals(200)));
    }

    private static void home() throws Exception {
        // '0' is sent only when the grid is not already showing; in either case the grid must be
        // idle within 5 s.
        if (!onGrid()) {
            phone.key('0');
        }
        assertTrue("grid", Phone.await(5000, ReadingTest::onGrid));
    }

    /**
     * The static contentCache of BaoNetCanvas is the one the views read, so tests inspect its
     * items, images, catalog and itemTable, and some write into them.
     */
    private static Object contentCache() throws Exception {
        return phone.get("com.fenravan.baonet.BaoNetCanvas", "contentCache");
    }

    /**
     * Calls getSelectedIndex on whatever view is current. Its meaning follows the view: a row, a
     * grid slot or a picture index, and in the brief view of h it matches the item's newsId.
     */
    private static int selected() throws Exception {
        return (Integer) phone.call(phone.view(), "getSelectedIndex");
    }

    /** From the grid: the site in grid slot 1 (Tin Nhanh Việt, id 2, one-column page). */
    private static void openSite() throws Exception {
        openSlot(1);
    }

    /** From the grid menu: the utilities catalog. */
    private static void openUtilities() throws Exception {
        // Starts from home() so the fixed key sequence always begins on the grid, whatever view
        // the caller is on.
        home();
        phone.key(Phone.LEFT_SOFT); // grid menu
        // UP from the first entry of the grid menu wraps to its last entry.
        phone.key(Phone.UP); // wraps to "Tiện ích"
        phone.key(Phone.FIRE);
        shows("HashtableListView");
    }

    /** From the grid to the news list of the site's first channel (Thời sự, ci 21). */
    private static void openList() throws Exception {
        // openSite, openList and openArticle build on each other. Each one therefore starts on the
        // grid through home() inside pick.
        openSite();
        phone.key(Phone.DOWN); // from the hot-news picture to the catalog
        phone.key(Phone.FIRE);
        shows("RichListView");
    }

    private static void openArticle() throws Exception {
        openList();
        // The list can come back with a non-zero selection, for example after b moved past the
        // first page, so UP is pressed until index 0. FIRE then opens the first item, newsId 2001
        // in these tests.
        while (selected() > 0) {
            phone.key(Phone.UP);
        }
        phone.key(Phone.FIRE);
        shows("ArticleView");
    }

    @Test
    public void a_siteChannelListAndArticleWithItsPictures() throws Exception {
        openSite();
        // The request carries vt (view type), pi (site), gi (page), ci (channel), ni (news) and ic
        // (count). A site page is vt 1 with channel 0 and news 0.
        assertTrue(server.lastRequest("cf").contains("<vt>1</vt><pi>2</pi><gi>0</gi><ci>0</ci><ni>0</ni><ic>0</ic>"));
        assertTrue("read history sent", server.lastRequest("cf").contains("<rd>"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        shows("RichListView");
        // The list request asks for ic 10 items of channel 21, page 0. The next line checks the
        // cache holds exactly those 10.
        assertTrue(server.lastRequest("cf").contains("<vt>2</vt><pi>2</pi><gi>0</gi><ci>21</ci><ni>0</ni><ic>10</ic>"));
        assertEquals(10, ((Hashtable<?, ?>) phone.get(contentCache(), "items")).size());
        phone.key(Phone.FIRE);
        shows("ArticleView");
        // The article request is vt 3 for news 2001 of the same channel.
        assertTrue(server.lastRequest("cf").contains("<vt>3</vt><pi>2</pi><gi>0</gi><ci>21</ci><ni>2001</ni>"));
        Object article = phone.get(phone.view(), "item");
        assertTrue(((String) phone.call(article, "getCommentsText")).startsWith("Sáng nay, cây cầu mới bắc qua sông Hồng"));
        assertEquals(2, phone.get(article, "imageCount"));
        // Opening the article marks 2001 read. b later checks that this history is sent back as
        // "<rd>2001,".
        assertEquals(true, phone.call("ContentCache", "isNewsRead", 2001));
        // The article has two pictures, so the check covers at most two, or fewer if
        // imagesPerArticle is lower.
        int shown = Math.min(2, (Integer) phone.get("NewsImageLoader", "imagesPerArticle"));
        int size = (Integer) phone.get("NewsImageLoader", "thumbnailSize");
        for (int k = 1; k <= shown; k++) {
            // Picture names are /NEWS/TNV/<newsId>_<index>_<thumbnailSize>.jpg; with a
            // thumbnailSize of 96 the first would be /NEWS/TNV/2001_1_96.jpg.
            String name = "/NEWS/TNV/2001_" + k + "_" + size + ".jpg";
            assertTrue(name, Phone.await(15000, () -> phone.call("NewsImageLoader", "getImage", name) != null));
        }
    }

    @Test
    public void b_theNextPageIsAppendedAtTheEndOfTheList() throws Exception {
        // With 10 items loaded, DOWN on the last one asks for page 10 / 10 = 1. The new items are
        // appended under keys 10 to 19, and selection lands on key 10.
        openList();
        Hashtable<?, ?> items = (Hashtable<?, ?>) phone.get(contentCache(), "items");
        int loaded = items.size();
        while (selected() < loaded - 1) {
            phone.key(Phone.DOWN);
        }
        // This key must be the one that leaves the last row. Stopping one row early would not
        // trigger the page load.
        phone.key(Phone.DOWN); // past the last item
        assertTrue("next page", Phone.await(15000, () -> ((Hashtable<?, ?>) phone.get(contentCache(), "items")).size() > loaded));
        shows("RichListView");
        assertTrue(server.lastRequest("cf").contains("<vt>2</vt><pi>2</pi><gi>" + loaded / 10 + "</gi><ci>21</ci>"));
        assertTrue("read news sent", server.lastRequest("cf").contains("<rd>2001,"));
        items = (Hashtable<?, ?>) phone.get(contentCache(), "items");
        assertEquals(loaded + 10, items.size());
        // Key 10 is the first item of the second page, which the server numbers from 2011; this
        // holds because the first page had 10 items.
        assertEquals(2011, phone.get(items.get(10), "newsId"));
        assertEquals(loaded, selected());
    }

    @Test
    public void c_theGalleryStepsThroughTheArticlePictures() throws Exception {
        openArticle();
        // FIRE on an open article shows its gallery built from the cached article, two pictures
        // here.
        phone.key(Phone.FIRE);
        shows("ImageGridView");
        assertEquals(2, ((Hashtable<?, ?>) phone.get(contentCache(), "images")).size());
        phone.key(Phone.FIRE);
        shows("NewsImageView");
        int size = (Integer) phone.get("NewsImageLoader", "thumbnailSize");
        assertEquals("/NEWS/TNV/2001_1_" + size + ".jpg", phone.get(phone.view(), "imageKey"));
        assertTrue(((String) phone.get(phone.view(), "bodyText")).startsWith("Cây cầu mới"));
        // RIGHT steps to the next picture inside NewsImageView. Its key must change to index 2,
        // and it must then load and be marked seen.
        phone.key(Phone.RIGHT);
        shows("NewsImageView");
        String second = "/NEWS/TNV/2001_2_" + size + ".jpg";
        assertEquals(second, phone.get(phone.view(), "imageKey"));
        assertTrue("picture 2", Phone.await(15000, () -> phone.call("NewsImageLoader", "getImage", second) != null));
        // isImageSeen takes site 2, news 2001 and picture index 2.
        assertEquals(true, phone.call("ContentCache", "isImageSeen", 2, 2001, 2));
        // At the last picture RIGHT leaves the key unchanged, and LEFT then returns to picture 1.
        phone.key(Phone.RIGHT); // no third picture
        assertEquals(second, phone.get(phone.view(), "imageKey"));
        phone.key(Phone.LEFT);
        assertEquals("/NEWS/TNV/2001_1_" + size + ".jpg", phone.get(phone.view(), "imageKey"));
    }

    @Test
    public void d_backRebuildsFromTheCacheAndZeroAndHashAreHandled() throws Exception {
        // Depends on c leaving NewsImageView on screen; the first assert checks that before any
        // key.
        String last = server.lastRequest("cf");
        assertEquals("NewsImageView", phone.viewName());
        // Each RIGHT_SOFT must rebuild the previous view in this order. A fifth press reaches the
        // grid.
        String[] down = {"ImageGridView", "ArticleView", "RichListView", "ChannelListCanvas"};
        for (String view : down) {
            phone.key(Phone.RIGHT_SOFT);
            shows(view);
        }
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("back on the grid", Phone.await(5000, ReadingTest::onGrid));
        // assertSame compares identity, so any new request recorded on the way back fails it, even
        // one equal to the old text.
        assertSame("no request on the way back", last, server.lastRequest("cf"));

        openArticle();
        Object before = phone.view();
        // A new view object and the fullScreenMode flag show '#' rebuilt the article. The item
        // must be the very object cached as currentNews.
        phone.key('#'); // full screen: the article is rebuilt from the cache
        shows("ArticleView");
        assertTrue(phone.view() != before);
        assertEquals(true, phone.get("BaseCanvas", "fullScreenMode"));
        assertSame(phone.get(contentCache(), "currentNews"), phone.get(phone.view(), "item"));
        phone.key('0');
        assertTrue("'0' leaves reading", Phone.await(5000, ReadingTest::onGrid));
        assertEquals(false, phone.get("BaseCanvas", "fullScreenMode"));
        // This compares against the request captured before the Back presses. The reopening
        // through openArticle must therefore also have sent nothing and been served from the
        // cache.
        assertSame(last, server.lastRequest("cf"));
    }

    @Test
    public void e_theArticleMenuSavesAFavouriteAndItsShortcutOpensThePictureList() throws Exception {
        openArticle();
        phone.key(Phone.LEFT_SOFT);
        // screenId 306 is the article menu; its second entry saves the article as a favourite.
        assertEquals(306, phone.get(phone.view(), "screenId"));
        phone.key(Phone.DOWN); // "Lưu tin"
        phone.key(Phone.FIRE);
        // The server records a news favourite as site, channel and news id, here site 2, channel
        // 21, news 2001.
        assertTrue("favourite kept", Phone.await(15000, () -> server.favourites(user).contains("news 2 21 2001")));
        shows("ArticleView");
        phone.key('4'); // "Xem ảnh": the article's picture list from the server
        shows("ImageGridView");
        // The '4' shortcut fetches the picture list from the server with vt 4, news 2001 and ic
        // 10. This differs from c, where FIRE built the gallery from the cached article.
        assertTrue(server.lastRequest("cf").contains("<vt>4</vt><pi>2</pi><gi>0</gi><ci>0</ci><ni>2001</ni><ic>10</ic>"));
        Hashtable<?, ?> images = (Hashtable<?, ?>) phone.get(contentCache(), "images");
        assertEquals(2, images.size());
        phone.key(Phone.RIGHT);
        // The picture favourite adds the picture index, 2 after RIGHT, and its caption to the
        // site, channel and news ids.
        phone.key('7'); // "Lưu ảnh" for the selected picture
        assertTrue("picture favourite", Phone.await(15000,
                () -> server.favourites(user).contains("image 2 21 2001 2 Người dân đi bộ trên cầu trong ngày khánh thành")));
    }

    @Test
    public void f_aServerFormTakesTypedTextAndSendsIt() throws Exception {
        openUtilities();
        // The utilities catalog is requested as vt 7 of site 112.
        assertTrue(server.lastRequest("cf").contains("<vt>7</vt><pi>112</pi>"));
        phone.key(Phone.DOWN); // "Góp ý bạn đọc"
        phone.key(Phone.FIRE);
        shows("FormView");
        // The form is requested as vt 6 of channel 1122.
        assertTrue(server.lastRequest("cf").contains("<vt>6</vt><pi>0</pi><gi>0</gi><ci>1122</ci>"));
        phone.key(Phone.FIRE); // the name field opens the text box
        assertTrue("text box", Phone.await(5000, () -> phone.get("com.fenravan.baonet.InputTextBox", "current") != null));
        Object box = phone.get("com.fenravan.baonet.InputTextBox", "current");
        // setString then commandAction with the box's okCommand does what typing and pressing OK
        // would, without driving the text box by keys.
        phone.call(box, "setString", "Trần Thị Bích");
        phone.call(box, "commandAction", phone.get(box, "okCommand"), box);
        // Index 4 is the send button; DOWN passes the read-only row on the way.
        while (selected() < 4) {
            phone.key(Phone.DOWN); // to the send button, over the read-only row
        }
        phone.key(Phone.FIRE);
        assertTrue("form sent", Phone.await(15000, () -> "Trần Thị Bích".equals(server.formValues(user).get("ten"))));
        // The form goes out XML-escaped inside the rd element. The server stores it by field name,
        // "ten" for the typed field.
        assertTrue(server.lastRequest("cf").contains("<rd>&lt;form&gt;&lt;ten&gt;Trần Thị Bích&lt;/ten&gt;"));
        // dt was never typed, so the value the server received is the one the form already held.
        assertEquals("0900000000", server.formValues(user).get("dt"));
        // screenId 301 is the confirmation shown after sending.
        assertTrue("confirmation", Phone.await(5000, () -> phone.get(phone.view(), "screenId").equals(301)));
    }

    @Test
    public void g_aTableOpensFromTheUtilitiesWithItsTabs() throws Exception {
        openUtilities();
        phone.key(Phone.FIRE); // "Tỷ giá ngoại tệ"
        shows("TableView");
        // The first utility entry opens a table, requested as vt 5 of channel 1121, with seven
        // rows in itemTable.
        assertTrue(server.lastRequest("cf").contains("<vt>5</vt><pi>0</pi><gi>0</gi><ci>1121</ci>"));
        assertEquals(7, ((Hashtable<?, ?>) phone.get(contentCache(), "itemTable")).size());
        assertEquals("Tỷ giá ngoại tệ", ((String[]) phone.get(phone.view(), "items"))[0]);
        // RIGHT moves focus to the tab bar (screenId 309). FIRE there reloads a table that again
        // has seven rows.
        phone.key(Phone.RIGHT); // the tab bar
        assertEquals(309, phone.get(phone.view(), "screenId"));
        phone.key(Phone.FIRE);
        shows("TableView");
        assertEquals(7, ((Hashtable<?, ?>) phone.get(contentCache(), "itemTable")).size());
        // Two Backs go from the table to the utilities list and then to the grid.
        phone.key(Phone.RIGHT_SOFT);
        shows("HashtableListView");
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
    }

    @Test
    public void l_theCalendarOfTheUtilitiesShowsTheWeatherOfTheSelectedDay() throws Exception {
        openUtilities();
        phone.key(Phone.DOWN);
        // The third utility entry is the calendar. The request is captured before FIRE so
        // assertSame can show that opening it sent nothing.
        phone.key(Phone.DOWN); // "Lịch - Thời tiết"
        String sent = server.lastRequest("cf");
        phone.key(Phone.FIRE);
        shows("CalendarView");
        assertSame(sent, server.lastRequest("cf")); // the weather came with the startup reply
        // The weather for today and tomorrow comes from the startup reply; RIGHT moves the
        // selected day by one.
        assertEquals("28-35°C", phone.get(phone.get(phone.view(), "dayWeather"), "temperature"));
        phone.key(Phone.RIGHT); // tomorrow
        assertEquals("27-33°C", phone.get(phone.get(phone.view(), "dayWeather"), "temperature"));
        // After '3' the selected day has no weather entry, so dayWeather is null.
        phone.key('3'); // a month on: weather.txt has none
        assertNull(phone.get(phone.view(), "dayWeather"));
        phone.key('*');
        phone.key(Phone.RIGHT_SOFT);
        shows("HashtableListView");
    }

    @Test
    public void h_groupedPageSiteListAndBrief() throws Exception {
        home();
        // On the grid '1' opens site 5 directly. Its grouped page is a PageScrollView requested as
        // vt 1 of site 5.
        phone.key('1'); // site 5, a grouped page
        shows("PageScrollView");
        assertTrue(server.lastRequest("cf").contains("<vt>1</vt><pi>5</pi>"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
        // '#' on the grid opens the site list. RIGHT is pressed until index 1 is selected and FIRE
        // opens that site's channel page.
        phone.key('#'); // the site list
        shows("GripView");
        while (selected() != 1) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        shows("ChannelListCanvas");
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        shows("RichListView");
        phone.key('*'); // the popup's "Tóm tắt"
        shows("NewsBriefView");
        // The brief view opens on the first list item, whose newsId equals the brief view's
        // selected index.
        assertEquals(phone.get(phone.call(phone.get(contentCache(), "items"), "get", 0), "newsId"), selected());
        phone.key(Phone.RIGHT_SOFT);
        shows("RichListView");
        phone.key(Phone.LEFT_SOFT);
        // LEFT_SOFT in the list opens its menu (screenId 308). The first of the next two Backs
        // closes the menu and the second returns to the channel page.
        assertEquals(308, phone.get(phone.view(), "screenId"));
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        shows("ChannelListCanvas");
        phone.key(Phone.RIGHT_SOFT);
        shows("GripView");
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
    }

    @Test
    public void i_anUnknownChannelIsAnErrorAndBackKeepsThePage() throws Exception {
        openSite();
        // The catalog is the one the open site page uses, so replacing entry 0 changes which
        // channel DOWN and FIRE request.
        Hashtable<?, ?> catalog = (Hashtable<?, ?>) phone.get(contentCache(), "catalog");
        // a catalog entry the server does not know
        Hashtable<?, ?> unknown = (Hashtable<?, ?>) phone.call("CatalogEntry", "parseList", "<r><c><ci>999</ci><cn>X</cn><clg>2</clg></c></r>", false);
        // Entry 0 now names channel 999. The false flag goes with an <r>-wrapped string here,
        // while s_aCatalog passes true with bare <c> entries.
        phone.call(catalog, "put", 0, unknown.get(0));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // screenId 203 is the error dialog. It appears over the channel page, which stays the
        // current view.
        assertTrue("error dialog", Phone.await(15000, () -> phone.get(phone.view(), "screenId").equals(203)));
        assertEquals("ChannelListCanvas", phone.viewName());
        phone.key(Phone.RIGHT_SOFT);
        shows("ChannelListCanvas");
        // The page stays cached with the changed catalog, so the line after '0' clears pageSite to
        // make later tests fetch it again.
        phone.key('0');
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
        phone.set("ScreenManager", "pageSite", -1); // the page held a doctored catalog
    }

    @Test
    public void p_articleMarkupGivesTheImageCountAndThePictureNames() throws Exception {
        // A fresh ContentCache keeps this parse away from the shared cache the running views use.
        Object cache = phone.type("ContentCache").newInstance();
        int size = (Integer) phone.get("NewsImageLoader", "thumbnailSize");
        int count = (Integer) phone.get("NewsImageLoader", "imagesPerArticle");
        // With the limit at 2, pictures 1 and 2 are reported cached while picture 3 is not. The
        // old value is restored in finally so later tests see the usual limit.
        phone.set("NewsImageLoader", "imagesPerArticle", 2);
        try {
            // In nc, \r separates lines and {k} marks picture k. A caption follows its marker up
            // to the next brace, as "{2}Chú thích hai}" shows.
            phone.call(cache, "parseNews", "<r><n><ni>9071</ni><nt>T</nt><nd>0</nd><nb>b</nb>"
                    + "<nc>Một\r{1}Chú thích một}\r~Hai\r{2}Chú thích hai}\rBa{3}</nc><na>A</na><pi>2</pi><ci>21</ci></n></r>", null);
            Object news = phone.get(cache, "currentNews");
            // imageCount comes from the markers, {1} to {3}, so it is 3. caption takes the na
            // value.
            assertEquals(3, phone.get(news, "imageCount"));
            assertEquals("A", phone.get(news, "caption"));
            assertEquals(true, phone.call("NewsImageLoader", "isImageCached", "/NEWS/TNV/9071_1_" + size + ".jpg"));
            assertEquals(true, phone.call("NewsImageLoader", "isImageCached", "/NEWS/TNV/9071_2_" + size + ".jpg"));
            assertEquals(false, phone.call("NewsImageLoader", "isImageCached", "/NEWS/TNV/9071_3_" + size + ".jpg"));
            // expandImages turns the article into one gallery entry per picture. Entry 1 carries
            // the caption after {2}, and its imageCount holds the picture number 2.
            Hashtable<?, ?> gallery = (Hashtable<?, ?>) phone.call("NewsItem", "expandImages", news);
            assertEquals(3, gallery.size());
            assertEquals("Chú thích hai", phone.get(gallery.get(1), "title"));
            assertEquals(2, phone.get(gallery.get(1), "imageCount"));
        } finally {
            phone.set("NewsImageLoader", "imagesPerArticle", count);
        }
    }

    @Test
    public void j_theDetailedViewTypeListsTheNewsWithTheirPictures() throws Exception {
        home();
        // Four DOWNs in the grid menu reach the settings. In the settings, four DOWNs reach the
        // view type, RIGHT switches it to the detailed type, and DOWN then FIRE saves.
        phone.key(Phone.LEFT_SOFT); // grid menu, "Cài đặt"
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN); // "Giao diện"
        }
        phone.key(Phone.RIGHT); // "Đầy đủ"
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // save
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
        // The setting stays for the rest of the run. That is why s_channelPage accepts either a
        // Rich or a Thumbnail list.
        assertEquals(1, phone.get("com.fenravan.baonet.BaoNetCanvas", "fullView"));
        openSite();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        shows("ThumbnailListView");
        // The detailed list loads pictures at imageSize, not at the thumbnailSize used for article
        // pictures.
        String picture = "/NEWS/TNV/2001_1_" + phone.get("NewsImageLoader", "imageSize") + ".jpg";
        assertTrue(picture, Phone.await(15000, () -> phone.call("NewsImageLoader", "getImage", picture) != null));
        phone.key(Phone.FIRE);
        shows("ArticleView");
    }

    @Test
    public void k_aLinkAdOpensItsContentAsAnArticle() throws Exception {
        home();
        phone.key(Phone.UP); // the link ad in the title bar
        assertEquals(true, phone.get(phone.view(), "titleHighlight"));
        // The loop picks the ad whose imageUrl is KM1. It sets linkAdIndex to it and stamps
        // lastTick with the current time so the title bar does not rotate to another ad before
        // FIRE.
        Hashtable<?, ?> ads = (Hashtable<?, ?>) phone.get(phone.get("com.fenravan.baonet.BaoNetCanvas", "settings"), "linkAds");
        for (int i = 0; i < ads.size(); i++) {
            if ("KM1".equals(phone.get(ads.get(i), "imageUrl"))) {
                phone.set("com.fenravan.baonet.BaseScreen", "lastTick", System.currentTimeMillis()); // no rotation now
                phone.set("DeviceChecker", "linkAdIndex", i);
            }
        }
        phone.key(Phone.FIRE);
        shows("ArticleView");
        // The ad opens as an article request with vt 3 and site 111, using the ad's own string KM1
        // as the news id.
        assertTrue(server.lastRequest("cf").contains("<vt>3</vt><pi>111</pi><gi>0</gi><ci>0</ci><ni>KM1</ni>"));
        assertEquals("Khuyến mãi tháng 7", phone.get(phone.view(), "title"));
        // articleType is a byte, so it is unboxed from Byte before being compared with 4.
        assertEquals(4, (int) (Byte) phone.get(phone.view(), "articleType"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.await(5000, ReadingTest::onGrid));
    }

    @Test
    public void o_aPictureDroppedBeforeItArrivedIsFetchedWhenAskedAgain() throws Exception {
        Object session = phone.get("com.fenravan.baonet.BaoNetCanvas", "session");
        String name = "/NEWS/GTV/23001_2_" + phone.get("NewsImageLoader", "thumbnailSize") + ".jpg";
        // The same name is requested, cancelled before it arrives, then requested again. The
        // second request must still deliver the picture within 15 s.
        phone.call(session, "requestImage", name);
        phone.call(session, "cancelLoading"); // as ArticleView does when it is left
        phone.call(session, "requestImage", name);
        assertTrue(name, Phone.await(15000, () -> phone.call("NewsImageLoader", "getImage", name) != null));
    }

    @Test
    public void q_aMenuWithoutVtbIsRejected() throws Exception {
        String items = "<ma><man>Xem ảnh</man><mas>4</mas><mai>4</mai></ma><ma><man>Lưu tin</man><mas>7</mas><mai>21</mai></ma>";
        // Without vtb parseMenu returns null; with vtb 2 it builds a menu from the ma entries.
        assertNull(phone.call("MenuConfig", "parseMenu", "<r><skl>Menu</skl>" + items + "</r>"));
        Object menu = phone.call("MenuConfig", "parseMenu", "<r><vtb>2</vtb><skl>Menu</skl>" + items + "</r>");
        assertNotNull(menu);
        // For the second entry, mai 21 becomes its item id and mas 7 becomes the character '7'. No
        // popup entries are given, so popupItemNames stays null.
        assertEquals(21, ((int[]) phone.get(menu, "menuItemIds"))[1]);
        assertEquals('7', ((char[]) phone.get(menu, "menuItemKeys"))[1]);
        assertNull(phone.get(menu, "popupItemNames"));
    }

    @Test
    public void r_pictureListPagesAppendAndNameTheirPictures() throws Exception {
        Object cache = phone.type("ContentCache").newInstance();
        String page = "<r><img><icm>a</icm><pi>2</pi><ci>23</ci><ni>2001</ni><im>1</im><nt>T</nt><pk>TNV</pk></img>"
                + "<img><icm>b</icm><pi>2</pi><ci>23</ci><ni>2001</ni><im>2</im><nt>T</nt><pk>TNV</pk></img></r>";
        // A second parse appends rather than replaces. Two pages of two pictures give keys 0 to 3
        // and no key 4.
        phone.call(cache, "parseImageList", page);
        phone.call(cache, "parseImageList", page.replace("2001", "2002"));
        Hashtable<?, ?> images = (Hashtable<?, ?>) phone.get(cache, "images");
        assertEquals(4, images.size());
        int size = (Integer) phone.get("NewsImageLoader", "imageSize");
        // The picture URL is built from pk, ni, im and imageSize, and the title from icm. Key 3 is
        // news 2002, picture 2, with title b.
        assertEquals("/NEWS/TNV/2002_2_" + size + ".jpg", phone.get(images.get(3), "imageUrl"));
        assertEquals("b", phone.get(images.get(3), "title"));
        assertFalse(images.containsKey(4));
    }

    @Test
    public void s_aShortArticleLineIsTextUnlessItIsAllDigits() throws Exception {
        Object rate = phone.get("com.fenravan.baonet.BaoNetCanvas", "frameRate");
        try {
            // Each two-character line must take the same height as the same line with one more
            // letter. For example, "AB" must measure as "ABc" does, so it is laid out as text.
            for (String line : new String[] {"AB", "5a"}) { // as tall as a longer text line
                assertEquals(line, bodyHeight(line + "c"), bodyHeight(line));
            }
        } finally {
            // The static frameRate is read before the loop and put back afterwards, whether the
            // asserts pass or not.
            phone.set("com.fenravan.baonet.BaoNetCanvas", "frameRate", rate);
        }
    }

    /** The height ArticleView draws an article body "Một / line / Hai" in. */
    private static int bodyHeight(String line) throws Exception {
        // Each call parses into its own ContentCache. It builds an ArticleView for site code TNV,
        // initialises and updates it, then draws the body at 240 pixels wide in the large font.
        // The height drawPage returns is the result.
        Object cache = phone.type("ContentCache").newInstance();
        phone.call(cache, "parseNews", "<r><n><ni>9072</ni><nt>T</nt><nd>0</nd><nb>b</nb><nc>Một\r" + line
                + "\rHai</nc><pi>2</pi><ci>21</ci></n></r>", null);
        Object news = phone.get(cache, "currentNews");
        Object view = phone.type("ArticleView").getConstructor(phone.type("BaseItem"), byte.class, String.class)
                .newInstance(news, (byte) 1, "TNV");
        phone.call(view, "init", 0);
        phone.call(view, "onUpdate");
        return (Integer) phone.call(view, "drawPage", phone.call(phone.get(view, "backBuffer"), "getGraphics"), 0, 0, 240,
                phone.call(news, "getCommentsText"), phone.get(view, "lineBounds"),
                phone.call(phone.get("com.fenravan.baonet.BaoNetCanvas", "instance"), "getLargeFont"));
    }

    @Test
    public void s_aCatalogAndListsThatStartWithTheirTagAreRead() throws Exception {
        // These strings start directly with their entry tag, with no enclosing <r>. They must
        // still parse: two catalog entries, one news item and one picture.
        Hashtable<?, ?> catalog = (Hashtable<?, ?>) phone.call("CatalogEntry", "parseList",
                "<c><ci>21</ci><cn>Thời sự</cn></c><c><ci>22</ci><cn>Thế giới</cn></c>", true);
        assertEquals(2, catalog.size());
        assertEquals(21, phone.call("CatalogEntry", "getId", catalog, 0));
        Hashtable<?, ?> news = (Hashtable<?, ?>) phone.call("NewsItem", "parseNewsList",
                "<n><ni>1</ni><nt>A</nt><nd>0</nd><nb>a</nb></n>", false, false);
        assertEquals("A", phone.get(news.get(0), "title"));
        Hashtable<?, ?> images = (Hashtable<?, ?>) phone.call("NewsItem", "parseImages",
                "<img><icm>a</icm><pi>2</pi><ci>23</ci><ni>2001</ni><im>1</im><nt>T</nt><pk>TNV</pk></img>");
        assertEquals("a", phone.get(images.get(0), "title"));
    }

    @Test
    public void t_aPictureWithoutItsMarkerHasNoComment() throws Exception {
        // A NewsItem built directly, with markers {1} and {3} in its text but none for picture 2.
        Object article = phone.type("NewsItem").getConstructor(int.class, String.class, int.class, String.class, String.class, String.class)
                .newInstance(2001, "T", 0, "b", "Mở đầu{1}Cầu mới{3}", "Minh Anh");
        // imageCount is set by hand to 3, so expandImages returns three pictures even though only
        // two markers exist.
        phone.type("NewsItem").getField("imageCount").setInt(article, 3);
        Hashtable<?, ?> pictures = (Hashtable<?, ?>) phone.call("NewsItem", "expandImages", article);
        assertEquals("Cầu mới", phone.get(pictures.get(0), "title"));
        // Picture 1 takes the text after {1}, "Cầu mới". Picture 2 has no marker, so its title is
        // null.
        assertNull(phone.get(pictures.get(1), "title")); // no {2} in the text
    }

    @Test
    public void u_anArticleOfASiteNotOnTheGridIsBuiltWhole() throws Exception {
        Object shared = contentCache();
        // parseNews on a new cache reads newsType from the shared cache, so the test sets it there
        // and restores it in finally.
        java.lang.reflect.Field newsType = phone.type("ContentCache").getField("newsType");
        int type = newsType.getInt(shared);
        newsType.setInt(shared, 1); // a list whose items name their own sites; site 1 is not on the grid
        try {
            Object cache = phone.type("ContentCache").newInstance();
            // Here ni, nt, nd and nb sit directly under r, while nc and pr come inside n. The
            // built article still needs its time text and priority.
            phone.call(cache, "parseNews", "<r><ni>9</ni><nt>T</nt><nd>1751000000</nd><nb>b</nb>"
                    + "<n><nc>Bài{0}</nc><pr>3</pr></n></r>", null);
            Object article = phone.get(cache, "currentNews");
            // timeText must be TimeFormatter.formatTime applied to the nd value, and priority the
            // pr value 3.
            assertEquals(phone.call("com.fenravan.baonet.TimeFormatter", "formatTime", 1751000000), phone.get(article, "timeText"));
            assertEquals(3, phone.get(article, "priority"));
        } finally {
            newsType.setInt(shared, type);
        }
    }

    /** On the grid: selects slot s (1 Tin Nhanh Việt, 3 Thể Thao 24h, 5 Giải Trí Việt). */
    private static void pick(int s) throws Exception {
        // Moves vertically until the row matches, then horizontally, and gives up after nine keys.
        // With three columns, going from 0 to 5 takes DOWN to 3, then RIGHT twice.
        home();
        int columns = (Integer) phone.get(phone.view(), "columnCount");
        for (int i = 0; i < 9 && selected() != s; i++) {
            phone.key(selected() / columns != s / columns ? (selected() < s ? Phone.DOWN : Phone.UP) : selected() < s ? Phone.RIGHT : Phone.LEFT);
        }
    }

    private static void openSlot(int s) throws Exception {
        pick(s);
        phone.key(Phone.FIRE);
        shows("ChannelListCanvas");
    }

    @Test
    public void s_channelPageKeysKeepOneSelectionOnRealRows() throws Exception {
        // On this page RIGHT leaves the picture for the first of two titles. The second DOWN
        // passes the last title into the catalog (focusArea 3) at its first row.
        openSlot(5); // two hot news titles
        phone.key(Phone.RIGHT); // from the picture to the first title
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN); // past the last title: the first catalog row
        assertEquals(3, phone.get("ChannelListCanvas", "focusArea"));
        assertEquals(0, selected());

        // A site with four channels opens with focus on its titles (focusArea 2). Four DOWNs pass
        // its three titles and land on the second channel.
        openSlot(3); // channel total 4: the page opens on its titles
        assertEquals(2, phone.get("ChannelListCanvas", "focusArea"));
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN); // over the three titles to the second channel
        }
        phone.key(Phone.FIRE);
        assertTrue(Phone.await(15000, () -> phone.viewName().matches("(Rich|Thumbnail)ListView") && phone.get(phone.view(), "screenId").equals(200)));
        phone.key(Phone.RIGHT_SOFT);
        shows("ChannelListCanvas");
        // Back must restore focus to the catalog row that was opened, index 1, not to a title.
        assertEquals(3, phone.get("ChannelListCanvas", "focusArea")); // back on the channel, not on a title
        assertEquals(1, selected());
    }

    @Test
    public void s_theUtilitiesListComesBackToALowEntryAndStopsAtItsLast() throws Exception {
        openUtilities();
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> catalog = (Hashtable<Object, Object>) phone.get(contentCache(), "catalog");
        // Copies of entry 0 fill keys 3 to 19, giving 20 entries and more rows than one screen
        // holds.
        for (int i = 3; i < 20; i++) {
            catalog.put(i, catalog.get(0)); // more tables than fit on the screen
        }
        phone.key(Phone.FIRE);
        shows("TableView");
        phone.key(Phone.RIGHT_SOFT);
        shows("HashtableListView");
        int rows = (Integer) phone.get(phone.view(), "visibleRows");
        // visibleRows is the first index below the first screen. The selection is moved there, a
        // table is opened, and Back must return to that same index.
        while (selected() < rows) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        shows("TableView");
        phone.key(Phone.RIGHT_SOFT);
        shows("HashtableListView");
        assertEquals(rows, selected());
        // More DOWNs than needed are pressed, yet the selection must stop at 19, the last entry,
        // rather than wrap.
        for (int i = rows; i <= 20; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(19, selected());
        phone.key('0');
    }

    @Test
    public void s_aTableRowWithAnEmptyFirstColumnIsDrawnWithTheRowsAfterIt() throws Exception {
        openUtilities();
        phone.key(Phone.FIRE);
        shows("TableView");
        Object controller = phone.controller();
        // tableReply is a private field of the table controller holding the reply text, so it is
        // changed through setAccessible.
        java.lang.reflect.Field reply = controller.getClass().getDeclaredField("tableReply");
        reply.setAccessible(true);
        // Emptying the first column of the USD row and rebuilding with '#' must give 6 drawn rows
        // from the 7 parsed entries, with that row drawn together with the rows after it.
        reply.set(controller, ((String) reply.get(controller)).replace("<ino>USD</ino>", "<ino></ino>"));
        Object before = phone.view();
        phone.key('#'); // the table is rebuilt from its reply
        assertTrue(Phone.await(5000, () -> phone.view() != before));
        shows("TableView");
        assertEquals(6, phone.get(phone.view(), "rowCount"));
        phone.key('0');
    }

    @Test
    public void s_rightFromTheLastColumnTurnsToAPageOfOnePicture() throws Exception {
        openSlot(1);
        // The third DOWN on the site page reaches the site's picture entry.
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.DOWN); // "Ảnh": the site's pictures
        }
        phone.key(Phone.FIRE);
        shows("ImageGridView");
        int columns = (Integer) phone.get(phone.view(), "columns");
        int page = (Integer) phone.get(phone.view(), "rows") * columns;
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> images = (Hashtable<Object, Object>) phone.get(contentCache(), "images");
        // The images are padded to page + 1 entries, so index page sits alone on a second page.
        // With 3 columns and 3 rows, page is 9 and keys 0 to 9 exist.
        for (int i = images.size(); i <= page; i++) {
            images.put(i, images.get(0)); // one picture more than a page
        }
        // Opening a picture and going back makes the grid reopen with the padded images.
        phone.key(Phone.FIRE);
        shows("NewsImageView");
        phone.key(Phone.RIGHT_SOFT);
        shows("ImageGridView");
        // From index 0, one RIGHT per column walks past the last column. The final RIGHT turns to
        // the next page, whose only picture has index page.
        for (int i = 0; i < columns; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(page, selected());
        phone.key('0');
    }
}
