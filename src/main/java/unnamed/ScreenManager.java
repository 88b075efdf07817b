package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BaseScreen;
import com.fenravan.baonet.BitmapFont;

import javax.microedition.lcdui.Graphics;

/**
 * The reading controller (gameState 6). It asks the server for content with the cf request, shows
 * the loading bar on the current view while it waits, parses the reply into the shared
 * ContentCache and builds the view for it. Back leaves to the site grid.
 */
public final class ScreenManager extends BaseScreen {

    /** Content kinds: the vt value of the cf request. The news server answers each one. */
    public static final int VT_CHANNELS = 1;

    /** The view on screen, one of the VT_ values, or -1 before the first reply. */
    private int view = -1;

    /** The content kind of the request waiting for its reply. */
    private int pending;

    public ScreenManager(int st) {
        super(st);
        SiteInfo site = ContentCache.getSite(ContentCache.cacheVersion);
        BaoNetCanvas.network.newsType = site.id;
        request(VT_CHANNELS, site.id, 0, 0, "0");
    }

    private void request(int vt, int pi, int gi, int ci, String ni) {
        pending = vt;
        currentScreen.showInputScreen();
        BaoNetCanvas.session.sendContentFeedback(vt, pi, gi, ci, ni, NewsImageLoader.sourceType, null);
    }

    public final void onData(byte[] data) {
        String response = BitmapFont.decodeUtf8(data);
        if (response == null || response.indexOf("<st>103</st>") != -1) {
            currentScreen.showMessage(BaoNetCanvas.getText(7, 0), BaoNetCanvas.getText(7, 1), BaoNetCanvas.instance.getLargeFont(), 3);
            currentScreen.setScreen(203);
            currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 12), BaoNetCanvas.getText(2, 13));
            return;
        }
        switch (pending) {
        case VT_CHANNELS:
            BaoNetCanvas.network.parseChannelList(response);
            onSelect(VT_CHANNELS, BaseCanvas.softKeyHeight, true);
            break;
        default:
            break;
        }
    }

    public final void onSelect(int viewId, int slide, boolean unused) {
        view = viewId;
        currentScreen.resetScreen(slide);
        switch (viewId) {
        case VT_CHANNELS:
            currentScreen = new ChannelListCanvas(null);
            currentScreen.onCommand(0);
            currentScreen.setTitle(ContentCache.getSiteName(ContentCache.cacheVersion));
            currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 2), BaoNetCanvas.getText(2, 6));
            break;
        default:
            break;
        }
        currentScreen.onUpdate();
    }

    public final int getSelected() {
        return view;
    }

    public final void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paintScreen(g, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
        }
    }

    public final void onKey(int key) {
        if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
            setValue(3, BaseCanvas.slideNone);
            return;
        }
        currentScreen.onKeyAction(key);
    }
}
