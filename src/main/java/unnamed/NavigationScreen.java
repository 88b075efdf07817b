package unnamed;

import com.fenravan.baonet.BaoNet;
import com.fenravan.baonet.Clock;
import com.fenravan.baonet.Globals;
import com.fenravan.baonet.ScreenController;
import com.fenravan.baonet.SmsSender;
import com.fenravan.baonet.Storage;
import com.fenravan.baonet.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NavigationScreen extends ScreenController {

  public static int screen = 1;

  private int menuIndex;

  private String pendingUrl;

  public NavigationScreen(int param)
  {
    super(param);
    pendingUrl = null;

    ViewState.isPageForward = false;
    ViewState.isManualInput = false;
    ViewState.listOffset = 0;
    menuIndex = 0;

    // Unregistered devices always go through registration first, whatever screen was saved.
    if (!Globals.settings.registered) {
      // Not registered yet: show the loading view and request registration
      onSelect(4, 0, true);
      enterScreen(3);
      return;
    }

    // Screen 10 resumes directly into the ad request state.
    if (screen == 10) {
      enterScreen(23);
      return;
    }

    onSelect(1, 0, true);
  }

  public final void paint(final Graphics g)
  {
    if (currentScreen != null) currentScreen.paint(g, Globals.themeColors[Globals.colorTheme][0]);
  }

  public final void onKey(int key)
  {
    switch (screen) {
    case 1:
      if ((Globals.pressedKeys & 0x40) != 0) {

        if (MainMenuView.myBoxMode) {
          ((MainMenuView)currentScreen).refreshSites();
          onSelect(1, ViewState.slideBack, true);
          return;
        }

        if (currentScreen.statusCode == 200) {
          onSelect(22, ViewState.slideForward, true);
          return;
        }
        break;
      }

      if ((Globals.pressedKeys & 0x20) != 0) {

        if (Storage.created) {
          Storage.created = false;
          onSelect(45, ViewState.slideForward, true);
          return;
        }

        if (((MainMenuView)currentScreen).hasBoxItems()) {
          currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 6));
          currentScreen.onKey(4194304);
          return;
        }

        setScreenCommands(3);
        return;
      }

      if ((Globals.pressedKeys & 0x1000) != 0) {
        Globals.network.operatorType = 5;
        switchTo(6, ViewState.slideForward);
        return;
      }

      if ((Globals.pressedKeys & 0x100000) == 0) {

        if ((Globals.pressedKeys & 0x200000) != 0) {

          // The first press only marks ads as seen and redraws the menu. A second press opens the
          // ad view starting at the first ad.
          if (ViewState.adsViewed) {
            AppState.adIndex = AppState.firstAdIndex;
            onSelect(8, 0, true);
            return;
          }

          ViewState.adsViewed = true;
          AppState.adIndex = AppState.firstAdIndex;
          onSelect(1, 0, true);
          return;
        }

        if ((Globals.pressedKeys & 0x800000) != 0) {
          openSiteList();
          return;
        }

        if ((Globals.pressedKeys & 0x400000) != 0) {

          if (((MainMenuView)currentScreen).hasBoxItems()) {
            currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 6));
          } else {
            currentScreen.setSoftKeys(Globals.getText(2, 1), "");
          }

          currentScreen.onKey(key);
          return;
        }

        // Passes through keys other than select, except the 0x400000 and 0x800000 codes, which are
        // handled above.
        if ((Globals.pressedKeys & 0x10000) == 0 && (Globals.pressedKeys & 0x10) == 0) {

          if ((key & 0x400000) == 0 && (key & 0x800000) == 0) {
            currentScreen.onKey(key);
            return;
          }
          return;
        }

        // Open selected site
        if (Storage.created) {
          Storage.created = false;
          onSelect(45, ViewState.slideForward, true);
          return;
        }

        if (currentScreen.adAvailable) {
          openAdLink();
          return;
        }

        if (Globals.isTouchInput() && ((MainMenuView)currentScreen).hasBoxItems()) {
          ((MainMenuView)currentScreen).startSync();
          return;
        }

        SiteDirectory.cacheVersion = currentScreen.getSelectedIndex();
        SiteInfo info = SiteDirectory.getSite(currentScreen.getSelectedIndex());

        // Site id 0 is the paging row; it loads the next page instead of opening a site.
        switch (info.siteId) {
        case 0:
          ((MainMenuView)currentScreen).loadNextPage();
          onSelect(1, ViewState.slideForward, true);
          return;

        case 5:
          Globals.network.operatorType = info.siteId;
          break;

        default:
          break;
        }

        switchTo(6, ViewState.slideForward);
        return;
      }
      break;

    case 3:
      if ((Globals.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        // focusIndex is zero-based, while the cases number the command entries from 1.
        switch (currentScreen.focusIndex + 1) {
        case 1:
          {
            if (currentScreen.adAvailable) {
              openAdLink();
              return;
            }

            int siteId = SiteDirectory.getSiteId(currentScreen.getSelectedIndex());

            switch (siteId) {
            case 0:
              ((MainMenuView)currentScreen).loadNextPage();
              onSelect(1, ViewState.slideForward, true);
              break;

            case 5:
              Globals.network.operatorType = siteId;
              switchTo(6, ViewState.slideForward);
              break;

            default:
              switchTo(6, ViewState.slideForward);
              break;
            }
            break;
          }

        case 2:
          openSiteList();
          break;

        case 3:
          if (((MainMenuView)currentScreen).hasBoxItems()) {
            currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 6));
          } else {
            currentScreen.setSoftKeys(Globals.getText(2, 1), "");
          }

          setScreenCommands(1);
          currentScreen.onKey(4194304);
          break;

        case 4:
          {
            int index = currentScreen.getSelectedIndex();
            byte siteId = (byte)SiteDirectory.getSiteId(index);

            // Ids of 0 or less stand for non-site rows such as "next page", and they can't be
            // added or removed.
            if (siteId <= 0) return;

            if (MainMenuView.myBoxMode) {
              // Remove the site and shift the following ones down
              int length = SiteDirectory.sitesByIndex.size();

              // Removes the entry at index from both maps before renumbering. The loop below then
              // moves every later site down one slot, so indexes stay contiguous from 0.
              SiteDirectory.sitesByIndex.remove(new Integer(index));
              SiteDirectory.siteIndexById.remove(new Integer(siteId));

              for (int i = index; i < length - 1; i++) {
                SiteInfo site = SiteDirectory.getSite(i + 1);

                SiteDirectory.siteIndexById.put(new Integer(site.siteId), new Integer(i));
                SiteDirectory.sitesByIndex.put(new Integer(i), site);
              }

              // The last slot only needs clearing when entries were shifted. Removing the final
              // entry already left the map one shorter.
              if (index < length - 1) {
                SiteDirectory.sitesByIndex.remove(new Integer(length - 1));
                SiteDirectory.cacheVersion = index;
              } else {
                // After removing the last item the cached position moves to the new last index.
                // For example, with length 5 it becomes 3.
                SiteDirectory.cacheVersion = length - 2;
              }

              // Rewrites the whole order array from the renumbered map and zero-fills the unused
              // tail, so a zero or less marks a free slot.
              for (int i = 0; i < SiteDirectory.siteOrderBytes.length; i++) {
                if (i < SiteDirectory.sitesByIndex.size()) {
                  SiteDirectory.siteOrderBytes[i] = (byte)SiteDirectory.getSiteId(i);
                } else {
                  SiteDirectory.siteOrderBytes[i] = 0;
                }
              }

              SiteDirectory.saveSiteOrder();

              new StringBuffer().append("Remove site id from my box done: ").append(siteId)
                  .append(" current length = ").append(SiteDirectory.sitesByIndex.size()).toString();

              onSelect(1, 0, true);
              return;
            }

            boolean found = false;

            // Scans the whole array without breaking; only whether the id occurs matters.
            for (int i = 0; i < SiteDirectory.siteOrderBytes.length; i++) {
              if (siteId == SiteDirectory.siteOrderBytes[i]) {
                found = true;
              }
            }

            if (!found) {
              // Site not found so add it to the first unused slot
              for (int i = 0; i < SiteDirectory.siteOrderBytes.length; i++) {
                if (SiteDirectory.siteOrderBytes[i] <= 0) {
                  SiteDirectory.siteOrderBytes[i] = siteId;
                  SiteDirectory.saveSiteOrder();

                  new StringBuffer().append("Add site id to my box done: ").append(siteId).toString();
                  found = true;
                  break;
                }
              }
            }

            String message;
            // Returns to screen state 1 before showing the message, so the next key is handled by
            // the main menu branch.
            screen = 1;

            if (found) {
              message = TextUtil.replaceFirst(Globals.getText(4, 7), "%site%", SiteDirectory.getSiteName(index));

              currentScreen.showMessage(Globals.getText(22, 0), message,
                  Globals.instance.getLargeFont(), 1);
            } else {
              currentScreen.showMessage(Globals.getText(22, 0), Globals.getText(4, 8),
                  Globals.instance.getLargeFont(), 3);
            }

            currentScreen.refresh();
            break;
          }

        case 5:
          onSelect(45, ViewState.slideForward, true);
          break;

        // Ids 111, 112 and 113 select which list a fresh SiteDirectory loads before switching to
        // screen 6.
        case 6:
          SiteDirectory.cacheVersion = 0;
          SiteDirectory.listStart = 0;
          SiteDirectory.listPosition = 0;

          Globals.network = new SiteDirectory();
          Globals.network.operatorType = 112;

          switchTo(6, 0);
          break;

        default:
          break;
        }

        return;
      }

      currentScreen.onKey(key);
      return;

    case 4:
      if ((Globals.pressedKeys & 0x40) != 0) {
        Globals.running = false;
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        enterScreen(3);
        return;
      }

      currentScreen.onKey(key);
      return;

    case 5:
      if ((Globals.pressedKeys & 0x40) != 0) {
        AppState.browserPending = false;
        setScreenCommands(1);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        AppState.browserPending = false;

        if (BaoNet.instance.openMobileBrowser(Globals.settings.mobileUrl)) {
          Globals.running = false;
          return;
        }

        setScreenCommands(1);

        String message = Globals.getText(3, 2).concat(" ").concat(Globals.settings.mobileUrl);

        currentScreen.showMessage(Globals.getText(3, 0), message, Globals.instance.getLargeFont(), 3);
        return;
      }
      break;

    case 8:
      if ((Globals.pressedKeys & 0x40) != 0) {
        onSelect(1, ViewState.slideForward, true);
        return;
      }

      if ((Globals.pressedKeys & 0x8004) != 0) {
        // The ad index wraps backwards: from 0 it goes to the last ad. This assumes adList is not
        // empty.
        AppState.adIndex =
            (AppState.adIndex == 0
                ? (Globals.settings.adList.size() - 1)
                : (AppState.adIndex - 1));

        onSelect(8, ViewState.slideBack, true);
        return;
      }

      if ((Globals.pressedKeys & 0x20008) != 0) {
        // The ad index wraps forwards: after the last ad it returns to 0.
        AppState.adIndex =
            (AppState.adIndex == (Globals.settings.adList.size() - 1)
                ? 0
                : (AppState.adIndex + 1));

        onSelect(8, ViewState.slideForward, true);
        return;
      }

      if ((Globals.pressedKeys & 0x200000) != 0) {
        onSelect(1, 0, true);
        return;
      }
      break;

    case 10:
      if ((Globals.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        enterScreen(23);
        return;
      }
      break;

    case 11:
      if ((Globals.pressedKeys & 0x40) != 0) {
        AppState.userName = "";
        setScreenCommands(1);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        AppState.requestTime = System.currentTimeMillis();
        currentScreen.close();

        // The SMS is sent only once; after SmsSender.sent is set, confirming again just
        // re-requests status.
        if (!SmsSender.sent) {
          (new SmsSender(Globals.settings.msisdn,
              new StringBuffer(Globals.settings.serviceCode).append(' ').append(AppState.shortCode).append(' ')
                  .append(AppState.requestTime).append(' ').toString())).start2();

          new StringBuffer(Globals.settings.serviceCode).append(' ').append(AppState.shortCode).append(' ')
              .append(AppState.requestTime).append(' ').toString();
        }

        enterScreen(12);
        return;
      }
      break;

    case 12:
      if ((Globals.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        enterScreen(12);
      }
      break;

    case 22:
      if ((Globals.pressedKeys & 0x40) != 0) {
        Globals.running = false;
        return;
      }

      if ((Globals.pressedKeys & 0x20) != 0) {
        onSelect(1, ViewState.slideBack, true);
        return;
      }

      if (Globals.pendingKeys != 0) {
        currentScreen.onKey(key);
        return;
      }
      break;

    case 23:
      if ((Globals.pressedKeys & 0x40) != 0) {
        onSelect(1, 0, true);
        return;
      }

      if ((Globals.pressedKeys & 0x10030) != 0) {
        setScreenCommands(11);
        return;
      }

      if (Globals.pendingKeys != 0) {
        currentScreen.onKey(key);
        return;
      }
      break;

    case 45:
      if ((Globals.pressedKeys & 0x40) != 0) {

        // Back first closes an open option list. Only a second Back discards the changes.
        if (((OptionsView)currentScreen).isOptionListOpen()) {
          currentScreen.onKey(key);
          return;
        }

        // Discard changes by reloading the stored settings
        Storage.readData(Globals.dataPath, false);

        Globals.instance.loadFonts();
        Globals.instance.layoutBars();

        onSelect(1, ViewState.slideBack, true);
        return;
      }

      if (Globals.pressedKeys != 0) {

        int prevOption = ((OptionsView)currentScreen).getOptionIndex(currentScreen.getSelectedIndex());

        currentScreen.onKey(key);
        menuIndex = currentScreen.getSelectedIndex();

        // Navigation keys other than select and left/right only need clamping when a list is open.
        if ((Globals.pressedKeys & 0x10030) == 0
            && (Globals.pressedKeys & 0x8004) == 0
            && (Globals.pressedKeys & 0x20008) == 0) {

          if (((OptionsView)currentScreen).isOptionListOpen()
              && ((Globals.pressedKeys & 0x2001) != 0 || (Globals.pressedKeys & 0x80002) != 0)) {

            switch (menuIndex) {
            case 1:
              // The condition holds only for a negative tier, so a valid tier never resets the
              // option.
              if (0 > Globals.getFontTier()) {
                int tier = Globals.getFontTier();
                ((OptionsView)currentScreen).setOptionIndex(tier);
              }
              break;

            case 2:
              {
                int size;
                if ((size = convertSize(1, 0)) > Globals.getScreenSizeTier()) {
                  int tier = Globals.getScreenSizeTier();
                  ((OptionsView)currentScreen).setOptionIndex(convertSize(0, tier));
                }
                break;
              }

            case 3:
              if (0 > getMemoryLevel()) {
                int level = getMemoryLevel();
                ((OptionsView)currentScreen).setOptionIndex(level);
              }
              break;

            default:
              break;
            }
          }
        } else {
          int value;

          // Applies a change when the option value moved, or when select was pressed with the list
          // closed.
          if ((value = ((OptionsView)currentScreen).getOptionIndex(currentScreen.getSelectedIndex())) != prevOption
              || (Globals.pressedKeys & 0x10030) != 0 && !((OptionsView)currentScreen).isOptionListOpen()) {

            switch (menuIndex) {
            // Recreating SiteDirectory after a theme change rebuilds its lists with the new
            // colours.
            case 0: // Update theme immediately to display changes
              Globals.colorTheme = value;

              if (!Globals.lowMemory) {
                Globals.instance.loadFonts();
              }

              Globals.instance.layoutBars();
              Globals.network = new SiteDirectory();
              break;

            case 1: // Update font size
              Preferences.fontSize = value;

              // A font size above what the device supports is clamped, and the option list shows
              // the clamped value.
              if (value > Globals.getFontTier()) {
                Preferences.fontSize = Globals.getFontTier();
                ((OptionsView)currentScreen).setOptionIndex(Preferences.fontSize);
                break;
              }

              new StringBuffer().append("Set font size = ").append(Preferences.fontSize).toString();

              Globals.instance.loadFonts();
              Globals.instance.layoutBars();
              break;

            case 2: // Update image size
              // The image size is stored in pixels, not as an option index, so it is converted
              // both ways when clamping.
              if ((Preferences.imageSize = convertSize(1, value)) > Globals.getScreenSizeTier()) {
                Preferences.imageSize = Globals.getScreenSizeTier();
                ((OptionsView)currentScreen).setOptionIndex(convertSize(0, Preferences.imageSize));
              }
              break;

            case 3: // Update number of images
              Preferences.imageCount = value;

              if (value > getMemoryLevel()) {
                Preferences.imageCount = getMemoryLevel();
                ((OptionsView)currentScreen).setOptionIndex(Preferences.imageCount);
              }
              break;

            case 4: // Update view type
              // Low-memory devices are forced to the compact view whatever option is chosen.
              if (Globals.lowMemory) {
                Globals.largeScreen = 0;
                break;
              }

              Globals.largeScreen = value;
              break;

            default:
              break;
            }

            currentScreen.refresh();
          }
        }

        // Index 5 is the final "save" entry of the options list built in onSelect(45).
        if ((Globals.pressedKeys & 0x10030) != 0 && menuIndex == 5) { // Save changes
          Storage.saveData(Globals.dataPath);
          onSelect(1, 0, true);
        }
        return;
      }
      break;

    default:
      break;
    }
  }

  public final void onSelect(final int selIndex, final int releaseCode, final boolean direction)
  {
    // screen is set before the old view is released, so key handling already sees the new state.
    screen = selIndex;

    // Remove current screen
    if (currentScreen != null) {
      // The old view is released with the transition code before the new one is built.
      currentScreen.release(releaseCode);
      currentScreen = null;
    }

    switch (screen) {
    case 1:
      {
        String[] menu;
        char[] shortcuts = new char[(menu = new String[6]).length];

        for (int i = 0; i < menu.length; i++) {
          menu[i] = Globals.getText(4, i + 1);

          if (i + 1 == 1) {
            shortcuts[i] = '5';
          } else if (i + 1 == 2) {
            shortcuts[i] = '#';
          } else if (i + 1 == 3) {
            shortcuts[i] = '*';
          }
        }

        if (MainMenuView.myBoxMode) {
          // In box mode the fourth menu label shows '-' instead of '+' to signal removal.
          menu[3] = menu[3].replace('+', '-');
        }

        currentScreen = new MainMenuView();
        currentScreen.setMenu(128, menu, shortcuts, 0);
        currentScreen.setPosition(5, ViewState.viewHeight / 2);

        if (MainMenuView.myBoxMode) {
          currentScreen.setTitle("My Box");
          currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 6));
        } else {
          if (AppState.isBoxEnabled()) {
            currentScreen.setTitle(Globals.getText(11, 0));
          }

          currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 14));
        }

        if (AppState.pendingAdLink != null) {

          if (Storage.created && !Globals.lowMemory) {
            currentScreen.showMessage(Globals.getText(3, 0),
                new StringBuffer(AppState.pendingAdLink).append('}').append(Globals.getText(3, 3)).toString(),
                Globals.instance.getLargeFont(), 2);
            currentScreen.setSecondarySoftKeys(Globals.getText(2, 1), "");
          } else {
            Storage.created = false;

            currentScreen.showMessage(Globals.getText(3, 0), AppState.pendingAdLink,
                Globals.instance.getLargeFont(), 1);
          }

          AppState.pendingAdLink = null;
        }

        // The serialized menu state is replayed as a key only on screens at least 176 pixels wide.
        if (Globals.screenWidth >= 176) {
          currentScreen.onKey(((MainMenuView)currentScreen).serialize());
        }

        if (Globals.settings.adsById.size() > 0) {
          currentScreen.hasAds = true;
        }
        break;
      }

    case 4:
      if (Globals.screenHeight > 320) {
        currentScreen = new LoadingView(true);
      } else {
        currentScreen = new LoadingView(false);
      }

      currentScreen.init(0);
      currentScreen.setSoftKeys(Globals.getText(2, 5), Globals.getText(2, 14));
      break;

    case 8:
      if (Globals.settings.adList.size() > 0) {
        currentScreen = new ArticleView((AdItem)Globals.settings.adList.get(new Integer(AppState.adIndex)), null);

        currentScreen.init(0);

        currentScreen.setTitle((String)null);
        currentScreen.setSoftKeys("", Globals.getText(2, 6));
        break;
      }

      // With no ads, the main menu is shown instead; the recursion ends at case 1.
      onSelect(1, 0, direction);
      break;

    case 22:
      {
        ArticleData siteDetail = new ArticleData(0, "", 0, "");

        siteDetail.commentsText =
            TextUtil.replaceFirst(
                TextUtil.replaceFirst(Globals.getText(5, 1), "%u%", String.valueOf(Preferences.getUsedCount())),
                "%v%", String.valueOf(Preferences.getCapacity()));

        currentScreen = new InfoView(siteDetail, (byte)0, "");
        currentScreen.setTitle(Globals.getText(5, 0));

        currentScreen.init(0);

        currentScreen.setSoftKeys(Globals.getText(2, 13), Globals.getText(2, 12));
        break;
      }

    case 23:
      {
        ArticleData siteDetail = new ArticleData(0, Globals.getText(22, 1), 0, pendingUrl);

        currentScreen = new ArticleView(siteDetail, null);

        currentScreen.init(0);

        currentScreen.setTitle(Globals.getText(22, 0));
        currentScreen.setSoftKeys(Globals.getText(2, 15), Globals.getText(2, 6));
        break;
      }

    case 45:
      {
        // Clamps stored preferences to device limits before building the options, so each initial
        // index is valid.
        if (Preferences.fontSize > Globals.getFontTier()) {
          Preferences.fontSize = Globals.getFontTier();
        }

        if (Preferences.imageSize > Globals.getScreenSizeTier()) {
          Preferences.imageSize = Globals.getScreenSizeTier();
        }

        // The option list holds indexes, not pixel widths, so the stored size is converted to an
        // index here.
        int sizeIndex = convertSize(0, Preferences.imageSize);

        menuIndex = 0;
        Globals.network.pendingRequests = new Vector();

        Globals.network.pendingRequests.addElement(new OptionItem("theme", "Ch\u1ee7 \u0111\u1ec1", null, new String[]{
            "M\u1eb7c \u0111\u1ecbnh",
            "\u0110en c\u01a1 b\u1ea3n",
            "H\u1ed3ng nh\u1ea1t",
            "Ho\u00e0ng h\u00f4n",
            "Lam \u0111\u1eadm",
        }, 512, Globals.colorTheme));

        Globals.network.pendingRequests.addElement(new OptionItem("font", "C\u1ee1 ch\u1eef", null, new String[]{
            "Nh\u1ecf",
            "V\u1eeba",
            "L\u1edbn",
        }, 512, Preferences.fontSize));

        Globals.network.pendingRequests.addElement(new OptionItem("isize", "C\u1ee1 \u1ea3nh", null, new String[]{
            "128.X (r\u1ea5t nh\u1ecf)",
            "176.X (nh\u1ecf)",
            "240.X (v\u1eeba)",
            "320.X (l\u1edbn)",
            "360.X (r\u1ea5t l\u1edbn)",
        }, 512, sizeIndex));

        Globals.network.pendingRequests.addElement(new OptionItem("icount", "S\u1ed1 \u1ea3nh", null,
            new String[]{
                "0", "1", "2", "3", "4", "5", "T\u1ea5t c\u1ea3"
            },
            512, Preferences.imageCount));

        Globals.network.pendingRequests.addElement(new OptionItem("viewtype", "Giao di\u1ec7n", null,
            new String[]{
                "R\u00fat g\u1ecdn", "\u0110\u1ea7y \u0111\u1ee7"
            },
            512, Globals.largeScreen));

        Globals.network.pendingRequests.addElement(new OptionItem("ok", "L\u01b0u Thay \u0110\u1ed5i", null, null,
            1024, 0));

        currentScreen = new OptionsView(Globals.network.pendingRequests);
        currentScreen.init(menuIndex);

        currentScreen.setTitle(Globals.getText(4, 5));
        currentScreen.setSoftKeys(Globals.getText(2, 2), Globals.getText(2, 6));
        break;
      }

    default:
      screen = 1;

      currentScreen = new MainMenuView();
      currentScreen.setSoftKeys(Globals.getText(2, 3), Globals.getText(2, 14));
      break;
    }

    currentScreen.refresh();
  }

  private void setScreenCommands(final int index) {
    NavigationScreen.screen = index;

    String message;

    switch (index) {
    case 1:
      // Reuses an existing main menu and only sets its status; otherwise a new one is built.
      if (currentScreen != null && currentScreen instanceof MainMenuView) {
        currentScreen.setStatus(200);
        break;
      }

      onSelect(1, 0, false);
      break;

    case 2:
      currentScreen.setStatus(301);
      break;

    case 3:
      currentScreen.setStatus(306);
      break;

    case 5:
      message = TextUtil.replaceFirst(Globals.getText(3, 1), "%version%", AppState.appVersion);

      currentScreen.showMessage(Globals.getText(3, 0), message, Globals.instance.getLargeFont(), 2);

      currentScreen.setSecondarySoftKeys(Globals.getText(2, 1), Globals.getText(2, 8));
      break;

    case 10:
      currentScreen.showMessage(Globals.getText(30, 0), Globals.getText(30, 1), Globals.instance.getLargeFont(), 2);

      currentScreen.setSecondarySoftKeys(Globals.getText(2, 1), Globals.getText(2, 8));
      break;

    case 11:
      message = Globals.getText(30, 3);

      if (AppState.operatorType == 2) {
        message = Globals.getText(30, 2);
      }

      message = TextUtil.replaceFirst(message, "%msisdn%", Globals.settings.msisdn);

      currentScreen.showMessage(Globals.getText(30, 0), message, Globals.instance.getLargeFont(), 2);

      currentScreen.setSecondarySoftKeys(Globals.getText(2, 1), Globals.getText(2, 8));
      break;

    case 12:
      currentScreen.showMessage(Globals.getText(30, 0), Globals.getText(30, 4),
          Globals.instance.getLargeFont(), 2);

      currentScreen.setSecondarySoftKeys(Globals.getText(2, 2), Globals.getText(2, 6));
      break;

    default:
      break;
    }

    currentScreen.refresh();
  }

  public final int getSelected() {
    return screen;
  }

  public final void tick() {
    super.tick();

    // A pending browser request is prompted only while the main menu is active.
    if (AppState.browserPending && screen == 1) {
      setScreenCommands(5);
    }
  }

  private void enterScreen(final int index) {

    // beginRequest runs first; every case below then closes the view it installs.
    beginRequest(index, ViewState.slideForward);

    switch (index) {
    case 3:
      Globals.network = new SiteDirectory();
      currentScreen.close();
      Globals.settings.reset();
      // Settings are reset before the registration request so the parsed response starts from
      // defaults.
      Globals.sessionQueue.enqueue(AppState.pendingId, Globals.dataLoaded);
      return;

    case 12:
      currentScreen.close();

      Globals.sessionQueue.sendRequest(
          TextUtil.wrapInTag("un", AppState.userName)
              .append((Object)TextUtil.wrapInTag("cd", String.valueOf(AppState.requestTime))).toString(),
          101);
      break;

    case 23:
      currentScreen.close();

      Globals.sessionQueue.request(204);
      return;

    default:
      break;
    }
  }

  private void openAdLink() {

    if (Globals.settings.adsById.containsKey(new Integer(AppState.selectedAdId))) {

      String adUrl = ((AdItem)Globals.settings.adsById.get(new Integer(AppState.selectedAdId))).imageUrl;

      new StringBuffer().append("Select ads has link = ").append(adUrl).toString();

      // Only http links go to the external browser. Any other value requests the ad content
      // in-app, and if the browser fails to open, nothing further happens.
      if ((adUrl != null) && adUrl.startsWith("http")) {

        if (BaoNet.instance.openMobileBrowser(adUrl)) {
          Globals.running = false;
          return;
        }
      } else { // Request ad content
        SiteDirectory.cacheVersion = 0;
        SiteDirectory.listStart = 0;
        SiteDirectory.listPosition = 0;

        Globals.network = new SiteDirectory();
        Globals.network.operatorType = 111;

        switchTo(6, 0);
      }
    }
  }

  private void openSiteList() {

    SiteDirectory.cacheVersion = 0;
    SiteDirectory.listStart = 0;
    SiteDirectory.listPosition = 0;

    Globals.network = new SiteDirectory();
    Globals.network.operatorType = 113;

    switchTo(6, 0);
  }

  public final void onData(byte[] data) {

    String response = TextUtil.decodeUtf8(data);

    switch (getScreenId()) {
    case 3:
      SiteDirectory.parseSiteList(response);

      Globals.settings.parseSettings(response);

      if (Globals.settings.registered) {

        // Settings are persisted only once the response marks the device as registered. An
        // unregistered reply falls through to the error message below.
        Storage.saveData(Globals.dataPath);

        // Calculate difference between server and client time
        Clock.timerOffset = (int)(Globals.settings.serverTime - System.currentTimeMillis());

        Globals.gameEngine.updateTimer(Clock.getTime());

        new StringBuffer().append("Timer offset = ").append(Clock.timerOffset).toString();

        tick2();
        return;
      }

      currentScreen.showMessage(Globals.getText(7, 0), Globals.getText(7, 1),
          Globals.instance.getLargeFont(), 3);

      currentScreen.setStatus(203);
      currentScreen.setSecondarySoftKeys(Globals.getText(2, 12), Globals.getText(2, 13));
      return;

    case 12:
      Globals.settings.parseSubscription(response);

      // Reaching the last step returns to the main menu before the message is shown, because
      // onSelect replaces currentScreen and would discard an earlier message.
      if (AppState.currentStep == AppState.lastStep) {

        onSelect(1, 0, true);

        currentScreen.showMessage(Globals.getText(30, 0), Globals.getText(30, 5),
            Globals.instance.getLargeFont(), 1);
        return;
      }

      setScreenCommands(12);
      break;

    case 23:
      pendingUrl = AdItem.extractAd(response);

      // A null ad result falls back to the main menu state instead of opening an empty article.
      if (pendingUrl != null) {
        onSelect(23, ViewState.slideForward, true);
        return;
      }

      setScreenCommands(1);
      return;

    default:
      break;
    }
  }

  // step 0 maps an image size to its option index, step 1 maps an option index to a size
  private static final int convertSize(int step, int index)
  { int value = -1;

    // Builds a string and discards it; only the branch selected by step decides the result, and
    // any other step returns -1.
    new StringBuffer().append("Request: ").append(step).append(" : ").append(index).toString();

    if (step == 0) {
      switch (index) {
      case 128:
        value = 0;
        break;

      case 176:
        value = 1;
        break;

      case 240:
        value = 2;
        break;

      case 320:
        value = 3;
        break;

      case 360:
        value = 4;
        break;
      default:
        // Unknown sizes fall back to option index 1, the 176 entry, so the options list always
        // gets a valid index.
        value = 1;

        new StringBuffer().append("Value request: ").append(index).toString();
      }
    } else if (step == 1) {
      switch (index) {
      case 0:
        value = 128;
        break;

      case 1:
        value = 176;
        break;

      case 2:
        value = 240;
        break;

      case 3:
        value = 320;
        break;

      case 4:
        value = 360;
        break;

      default:
        new StringBuffer().append("Index request: ").append(index).toString();

        // An out-of-range option index maps to the device's own size tier rather than a fixed
        // width.
        value = Globals.getScreenSizeTier();
      }
    }

    return value;
  }

  private static int getMemoryLevel()
  {

    // Low-memory devices are capped at one image whatever memorySize reports.
    if (Globals.lowMemory) {
      return 1;
    }

    int level;

    // Memory thresholds give the highest allowed image count: below 1024000 allows 1, below
    // 1536000 allows 2, below 4000000 allows 3, and anything larger allows 6, the "all images"
    // entry of the count option.
    if (Globals.memorySize < 4000000) {
      if (Globals.memorySize < 1024000) {
        level = 1;
      } else if (Globals.memorySize < 1536000) {
        level = 2;
      } else {
        level = 3;
      }

    } else {
      level = 6;
    }

    return level;
  }
}
