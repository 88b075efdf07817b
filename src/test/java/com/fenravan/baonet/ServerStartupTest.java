package com.fenravan.baonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.NewsServer;

/** Start-up against the stand-in news server and its data folder: the site grid, logos, a site's page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartupTest {
    private static NewsServer server;
    private static Phone phone;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        server = Phone.server(0);
        phone = Phone.start(server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private boolean onGrid() throws Exception {
        return phone.get("NavigationScreen", "screen").equals(1) && "HomeScreen".equals(phone.viewName())
                && phone.controller().getClass().getSimpleName().equals("NavigationScreen");
    }

    @Test
    public void a_startupReachesTheGridWithTheSitesOfTheDataAndTheirLogos() throws Exception {
        assertTrue("site grid", Phone.await(20000, this::onGrid));
        assertTrue(server.lastRequest("startupInfo").contains("<ver>4.0.0</ver>"));
        assertTrue("new user id", (Integer) phone.get("DeviceChecker", "userId") >= 100);
        Hashtable<?, ?> sites = (Hashtable<?, ?>) phone.get("ContentCache", "sitesByIndex");
        assertEquals(6, sites.size());
        String[] codes = {"MBN", "TNV", "TTH", "TT24", "KTS", "GTV"};
        int[] ids = {0, 2, 5, 12, 17, 23};
        for (int i = 0; i < codes.length; i++) {
            Object site = phone.call("ContentCache", "getSite", i);
            assertEquals(codes[i], phone.get(site, "code"));
            assertEquals(ids[i], phone.get(site, "id"));
        }
        assertEquals("Tin Nhanh Việt", phone.get(phone.call("ContentCache", "getSite", 1), "name"));
        assertTrue("logo over the image socket",
                Phone.await(20000, () -> phone.call("NewsImageLoader", "getImage", "/LOGOS/TNV.png") != null));
    }

    @Test
    public void b_aSiteOpensItsChannelPageAndBackReturnsToTheGrid() throws Exception {
        assertTrue("site grid", Phone.await(20000, this::onGrid));
        phone.key(Phone.FIRE); // the first select of a first run opens the settings
        assertEquals(45, phone.get("NavigationScreen", "screen"));
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(onGrid());
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.call(phone.view(), "getContentHeight"));
        phone.key(Phone.FIRE);
        assertTrue("channel page", Phone.await(20000, () -> "ChannelListCanvas".equals(phone.viewName())));
        assertTrue(server.lastRequest("cf").contains("<vt>1</vt><pi>2</pi>"));
        Object network = phone.get("com.fenravan.baonet.BaoNetCanvas", "network");
        Hashtable<?, ?> catalog = (Hashtable<?, ?>) phone.get(network, "catalog");
        String[] channels = {"Thời sự", "Thế giới", "Ảnh"};
        assertEquals(channels.length, catalog.size());
        for (int i = 0; i < channels.length; i++) {
            assertEquals(channels[i], phone.call("CatalogParser", "getTitleAt", catalog, i));
        }
        assertEquals(3, ((Hashtable<?, ?>) phone.get(network, "hotNews")).size());
        phone.key(Phone.RIGHT_SOFT);
        assertTrue("back on the grid", Phone.await(5000, this::onGrid));
    }
}
