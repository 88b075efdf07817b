/*
 * Runs the home grid and the modes around it as one state machine keyed by the static screen
 * field. Those modes are the command menu, settings form, ad viewer, exit summary, and the
 * registration and update prompts. onKey reads the canvas's pressedKeys bitmask and, for each
 * mode, either forwards the key to currentScreen or switches modes. onSelect tears down the
 * current view and builds a new one, while setScreenCommands changes mode but keeps the view and
 * only overlays a sub-screen or message. enterScreen sends a server request after setValueQuiet,
 * and onData handles the reply by switching on getValue(), so the ids 3, 12 and 23 must match in
 * both methods.
 */
package unnamed;

import com.fenravan.baonet.BaoNet;
import com.fenravan.baonet.TimeFormatter;
import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BaseScreen;
import com.fenravan.baonet.SmsSender;
import com.fenravan.baonet.RecordStorage;
import com.fenravan.baonet.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only one view is live at a time, in the inherited currentScreen, which onSelect nulls before
 * building the next.
 */
public final class NavigationScreen extends BaseScreen {

  /**
   * Current mode id, public and static so it outlives instances and the constructor can branch on
   * it; 1 is the home grid. onSelect and setScreenCommands write it, and tick reads it to decide
   * whether the update prompt may appear.
   */
  public static int screen = 1;

  /**
   * Row selected in the settings form of mode 45. Rows 0 to 5 are theme, font size, image size,
   * image count, view type and save, in the order onSelect adds them, and onKey's mode 45 cases
   * rely on that order.
   */
  private int menuIndex;

  /**
   * Filled from the ads reply in onData and read by onSelect(23); null until a reply with an ad
   * arrives.
   */
  private String pendingUrl;

  /**
   * Resets the canvas layout flags, then picks the first view. Without startup data it shows the
   * calendar and sends the startup request; with a saved mode of 10 it sends the ads request;
   * otherwise it shows the home grid.
   */
  public NavigationScreen(int param)
  {
    super(param);
    pendingUrl = null;

    BaseCanvas.fullScreenMode = false;
    BaseCanvas.isLandscape = false;
    BaseCanvas.regionTransform = 0;
    menuIndex = 0;

    if (!BaoNetCanvas.settings.startupLoaded) {
      // Not registered yet: show the loading view and request registration
      onSelect(4, 0, true);
      // The reply to this request is handled in onData under id 3, which saves the data and calls
      // markChanged on success.
      enterScreen(3);
      return;
    }

    // A saved mode of 10, the registration prompt, skips the grid and asks for ads at once; onData
    // then opens mode 23 or falls back to the grid's commands.
    if (screen == 10) {
      enterScreen(23);
      return;
    }

    onSelect(1, 0, true);
  }

  /**
   * Passes the first colour of the current theme to the live view; the null check covers the gap
   * inside onSelect between releasing one view and building the next.
   */
  public final void paint(final Graphics g)
  {
    if (currentScreen != null) currentScreen.paintScreen(g, BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
  }

  /**
   * Handles one key event by mode. The bits tested come from the canvas's pressedKeys, while the
   * raw key is what gets forwarded to the view. In every mode shown, 0x40 acts as back and 0x10030
   * as select.
   */
  public final void onKey(int key)
  {
    switch (screen) {
    case 1:
      // Back on the grid leaves My Box first. Only the plain grid showing sub-screen 200, which
      // setScreenCommands(1) sets, goes on to the exit summary; otherwise back does nothing here.
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {

        if (HomeScreen.customOrder) {
          ((HomeScreen)currentScreen).exitCustomOrder();
          onSelect(1, BaseCanvas.slideBack, true);
          return;
        }

        if (currentScreen.screenId == 200) {
          onSelect(22, BaseCanvas.slideForward, true);
          return;
        }
        break;
      }

      // While the first-run flag from RecordStorage is set, this key opens the settings form once
      // and clears the flag. During a drag it restores the drag soft keys and sends the view
      // 0x400000; otherwise it opens the command menu of mode 3.
      if ((BaoNetCanvas.pressedKeys & 0x20) != 0) {

        if (RecordStorage.created) {
          RecordStorage.created = false;
          onSelect(45, BaseCanvas.slideForward, true);
          return;
        }

        if (((HomeScreen)currentScreen).isDragging()) {
          currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 6));
          currentScreen.onKeyAction(0x400000);
          return;
        }

        setScreenCommands(3);
        return;
      }

      // 0x1000 opens site id 5's content directly through setValue(6).
      if ((BaoNetCanvas.pressedKeys & 0x1000) != 0) {
        BaoNetCanvas.contentCache.newsType = 5;
        setValue(6, BaseCanvas.slideForward);
        return;
      }

      // Bit 0x100000 skips this whole block and reaches the else branch at the end of the case.
      if ((BaoNetCanvas.pressedKeys & 0x100000) == 0) {

        // The first press only marks the ads as viewed and rebuilds the grid; later presses open
        // the ad viewer of mode 8 from the first ad.
        if ((BaoNetCanvas.pressedKeys & 0x200000) != 0) {

          if (BaseCanvas.adsViewed) {
            DeviceChecker.stackIndex = 0;
            onSelect(8, 0, true);
            return;
          }

          BaseCanvas.adsViewed = true;
          DeviceChecker.stackIndex = 0;
          onSelect(1, 0, true);
          return;
        }

        if ((BaoNetCanvas.pressedKeys & 0x800000) != 0) {
          openSiteList();
          return;
        }

        // The soft keys are chosen from the drag state as it stands before the view handles the
        // key.
        if ((BaoNetCanvas.pressedKeys & 0x400000) != 0) {

          if (((HomeScreen)currentScreen).isDragging()) {
            currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 6));
          } else {
            currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 1), "");
          }

          currentScreen.onKeyAction(key);
          return;
        }

        // Any other key without the select bits 0x10000 or 0x10 goes to the grid, except raw keys
        // carrying 0x400000 or 0x800000, which are dropped here.
        if ((BaoNetCanvas.pressedKeys & 0x10000) == 0 && (BaoNetCanvas.pressedKeys & 0x10) == 0) {

          if ((key & 0x400000) == 0 && (key & 0x800000) == 0) {
            currentScreen.onKeyAction(key);
            return;
          }
          return;
        }

        // Open selected site
        if (RecordStorage.created) {
          RecordStorage.created = false;
          onSelect(45, BaseCanvas.slideForward, true);
          return;
        }

        // With the link ad title bar highlighted, select follows the ad instead of opening a site.
        if (currentScreen.titleHighlight) {
          openAdLink();
          return;
        }

        // On key input, a select during a drag is not committed here; it falls through and opens
        // the selected site.
        if (BaoNetCanvas.isTouchInput() && ((HomeScreen)currentScreen).isDragging()) {
          ((HomeScreen)currentScreen).commitDrag();
          return;
        }

        // selectedSite is recorded even when the lookup below finds no site.
        ContentCache.selectedSite = currentScreen.getSelectedIndex();
        SiteInfo info = ContentCache.getSite(currentScreen.getSelectedIndex());
        if (info == null) return; // an empty My Box has no site to open

        // Site id 0 is the My Box tile; it enters My Box instead of opening a site.
        switch (info.id) {
        case 0:
          ((HomeScreen)currentScreen).enterCustomOrder();
          onSelect(1, BaseCanvas.slideForward, true);
          return;

        case 5:
          BaoNetCanvas.contentCache.newsType = info.id;
          break;

        default:
          BaoNetCanvas.contentCache.newsType = info.id; // the site to open, not the one read last
          break;
        }

        setValue(6, BaseCanvas.slideForward);
        return;
      } else setScreenCommands(10); // '9', kept out of the grid keys above, opens the SMS registration
      break;

    case 3:
      // Back closes the command menu by returning to mode 1 without rebuilding the grid, since
      // setScreenCommands(1) only sets sub-screen 200 on an existing HomeScreen.
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        // menuSelected is zero-based, while the cases number the command entries from 1.
        switch (currentScreen.menuSelected + 1) {
        case 1:
          {
            if (currentScreen.titleHighlight) {
              openAdLink();
              return;
            }

            ContentCache.selectedSite = currentScreen.getSelectedIndex();
            // Unlike mode 1, which tests getSite for null, this path relies on getSiteId returning
            // -1 for an empty My Box.
            int siteId = ContentCache.getSiteId(currentScreen.getSelectedIndex());

            switch (siteId) {
            case 0:
              ((HomeScreen)currentScreen).enterCustomOrder();
              onSelect(1, BaseCanvas.slideForward, true);
              break;

            case 5:
              BaoNetCanvas.contentCache.newsType = siteId;
              setValue(6, BaseCanvas.slideForward);
              break;

            case -1: break; // an empty My Box has no site to open

            default:
              BaoNetCanvas.contentCache.newsType = siteId; // the site to open, not the one read last
              setValue(6, BaseCanvas.slideForward);
              break;
            }
            break;
          }

        case 2:
          openSiteList();
          break;

        case 3:
          // Mode 1 is restored first, then the view gets 0x400000, the same code the grid's 0x20
          // branch sends while dragging.
          if (((HomeScreen)currentScreen).isDragging()) {
            currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 6));
          } else {
            currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 1), "");
          }

          setScreenCommands(1);
          currentScreen.onKeyAction(0x400000);
          break;

        case 4:
          {
            int index = currentScreen.getSelectedIndex();
            // siteOrderBytes holds one byte per slot, so the id is narrowed; an id above 127
            // becomes negative and is turned away by the check below.
            byte siteId = (byte)ContentCache.getSiteId(index);

            // Ids of 0 or less stand for non-site tiles such as My Box, and they can't be
            // added or removed.
            if (siteId <= 0) return;

            // In My Box this command removes the selected site. sitesByIndex is keyed by position
            // and siteIndexById by id, so both maps are updated and every later site moves down
            // one position. Example: with four sites and index 1, key 1 is dropped, the sites at 2
            // and 3 move to 1 and 2, key 3 is removed and the selection stays at 1.
            if (HomeScreen.customOrder) {
              // Remove the site and shift the following ones down
              int length = ContentCache.sitesByIndex.size();

              ContentCache.sitesByIndex.remove(new Integer(index));
              ContentCache.siteIndexById.remove(new Integer(siteId));

              for (int i = index; i < length - 1; i++) {
                SiteInfo site = ContentCache.getSite(i + 1);

                ContentCache.siteIndexById.put(new Integer(site.id), new Integer(i));
                ContentCache.sitesByIndex.put(new Integer(i), site);
              }

              // When the last position is removed there is nothing to shift; its key went at the
              // start, and the selection moves to the new last site, length - 2.
              if (index < length - 1) {
                ContentCache.sitesByIndex.remove(new Integer(length - 1));
                ContentCache.selectedSite = index;
              } else {
                ContentCache.selectedSite = length - 2;
              }

              // siteOrderBytes is rewritten from the new order, with zeros in unused slots,
              // because the add path below treats zero or less as a free slot.
              for (int i = 0; i < ContentCache.siteOrderBytes.length; i++) {
                if (i < ContentCache.sitesByIndex.size()) {
                  ContentCache.siteOrderBytes[i] = (byte)ContentCache.getSiteId(i);
                } else {
                  ContentCache.siteOrderBytes[i] = 0;
                }
              }

              ContentCache.saveSiteOrder();

              // onSelect rebuilds the grid from the maps just changed.
              onSelect(1, 0, true);
              return;
            }

            // Outside My Box this command adds the site. It succeeds if the id is already in
            // siteOrderBytes or fits in the first free slot, and fails only when every slot holds
            // another site.
            boolean found = false;

            for (int i = 0; i < ContentCache.siteOrderBytes.length; i++) {
              if (siteId == ContentCache.siteOrderBytes[i]) {
                found = true;
              }
            }

            if (!found) {
              // Site not found so add it to the first unused slot
              for (int i = 0; i < ContentCache.siteOrderBytes.length; i++) {
                if (ContentCache.siteOrderBytes[i] <= 0) {
                  ContentCache.siteOrderBytes[i] = siteId;
                  ContentCache.saveSiteOrder();

                  found = true;
                  break;
                }
              }
            }

            String message;
            // The command menu ran in mode 3, so the mode returns to 1 before the result message
            // is shown on the same grid.
            screen = 1;

            if (found) {
              message = BitmapFont.replaceFirst(BaoNetCanvas.getText(4, 7), "%site%", ContentCache.getSiteName(index));

              currentScreen.showMessage(BaoNetCanvas.getText(22, 0), message,
                  BaoNetCanvas.instance.getLargeFont(), 1);
            } else {
              currentScreen.showMessage(BaoNetCanvas.getText(22, 0), BaoNetCanvas.getText(4, 8),
                  BaoNetCanvas.instance.getLargeFont(), 3);
            }

            currentScreen.onUpdate();
            break;
          }

        case 5:
          onSelect(45, BaseCanvas.slideForward, true);
          break;

        // Ids 111, 112 and 113 select which list a fresh ContentCache loads before switching to
        // screen 6.
        case 6:
          // These indices are static and belong to the class, so they are reset by hand before the
          // new ContentCache is created.
          ContentCache.selectedSite = 0;
          ContentCache.catalogIndex = 0;
          ContentCache.newsIndex = 0;

          BaoNetCanvas.contentCache = new ContentCache();
          BaoNetCanvas.contentCache.newsType = 112;

          setValue(6, 0);
          break;

        default:
          break;
        }

        return;
      }

      // Keys other than back and select move within the command menu inside the view.
      currentScreen.onKeyAction(key);
      return;

    // Mode 4 is the calendar shown while startup data loads: back clears the running flag and
    // select repeats the startup request.
    case 4:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        BaoNetCanvas.running = false;
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        enterScreen(3);
        return;
      }

      currentScreen.onKeyAction(key);
      return;

    // Mode 5 is the update prompt raised by tick. Both keys clear updateAvailable first; otherwise
    // tick would raise the prompt again once mode 1 returns.
    case 5:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        DeviceChecker.updateAvailable = false;
        setScreenCommands(1);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        DeviceChecker.updateAvailable = false;

        // If the browser opens the update URL, the running flag is cleared. If it fails, the
        // grid's commands come back with the URL appended to the message.
        if (BaoNet.instance.openMobileBrowser(BaoNetCanvas.settings.updateUrl)) {
          BaoNetCanvas.running = false;
          return;
        }

        setScreenCommands(1);

        String message = BaoNetCanvas.getText(3, 2).concat(" ").concat(BaoNetCanvas.settings.updateUrl);

        currentScreen.showMessage(BaoNetCanvas.getText(3, 0), message, BaoNetCanvas.instance.getLargeFont(), 3);
        return;
      }
      break;

    // Each step rebuilds the viewer through onSelect(8), which reads welcomeStack at stackIndex.
    // Forward wraps from the last ad to 0, so with three ads the order is 0, 1, 2, 0.
    case 8:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        onSelect(1, BaseCanvas.slideForward, true);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x8004) != 0) {
        // The ad index wraps backwards: from 0 it goes to the last ad. This assumes welcomeStack is not
        // empty.
        DeviceChecker.stackIndex =
            (DeviceChecker.stackIndex == 0
                ? (BaoNetCanvas.settings.welcomeStack.size() - 1)
                : (DeviceChecker.stackIndex - 1));

        onSelect(8, BaseCanvas.slideBack, true);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x20008) != 0) {
        DeviceChecker.stackIndex =
            (DeviceChecker.stackIndex == (BaoNetCanvas.settings.welcomeStack.size() - 1)
                ? 0
                : (DeviceChecker.stackIndex + 1));

        onSelect(8, BaseCanvas.slideForward, true);
        return;
      }

      // 0x200000 returns to the grid with a slide of 0.
      if ((BaoNetCanvas.pressedKeys & 0x200000) != 0) {
        onSelect(1, 0, true);
        return;
      }
      break;

    // Mode 10 is the registration prompt: select first asks for ads through enterScreen(23), and
    // the reply decides whether mode 23 is shown.
    case 10:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        enterScreen(23);
        return;
      }
      break;

    // Mode 11 confirms sending the registration SMS. credentialTime is taken once and used both in
    // the SMS text and in the verify request that enterScreen(12) sends, so the two agree.
    case 11:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        DeviceChecker.userName = "";
        setScreenCommands(1);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        DeviceChecker.credentialTime = System.currentTimeMillis();
        currentScreen.showInputScreen();

        // SmsSender.sent stops a repeated confirm from starting a second sender, while the verify
        // request is still sent each time.
        if (!SmsSender.sent) {
          (new SmsSender(BaoNetCanvas.settings.versionCode,
              new StringBuffer(BaoNetCanvas.settings.versionName).append(' ').append(DeviceChecker.userId).append(' ')
                  .append(DeviceChecker.credentialTime).append(' ').toString())).start();

          new StringBuffer(BaoNetCanvas.settings.versionName).append(' ').append(DeviceChecker.userId).append(' ')
              .append(DeviceChecker.credentialTime).append(' ').toString();
        }

        enterScreen(12);
        return;
      }
      break;

    // Mode 12 follows a failed verify; select sends the verify request again with the same user
    // name and credentialTime.
    case 12:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        setScreenCommands(1);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        enterScreen(12);
      }
      break;

    // Mode 22 is the exit summary: back clears the running flag, 0x20 returns to the grid and
    // other pending keys go to the view.
    case 22:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        BaoNetCanvas.running = false;
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x20) != 0) {
        onSelect(1, BaseCanvas.slideBack, true);
        return;
      }

      if (BaoNetCanvas.pendingKeys != 0) {
        currentScreen.onKeyAction(key);
        return;
      }
      break;

    // Mode 23 shows the ad fetched for registration; select moves on to the SMS prompt of mode 11.
    case 23:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {
        onSelect(1, 0, true);
        return;
      }

      if ((BaoNetCanvas.pressedKeys & 0x10030) != 0) {
        setScreenCommands(11);
        return;
      }

      if (BaoNetCanvas.pendingKeys != 0) {
        currentScreen.onKeyAction(key);
        return;
      }
      break;

    // Mode 45 is the settings form that onSelect builds.
    case 45:
      if ((BaoNetCanvas.pressedKeys & 0x40) != 0) {

        if (((FormView)currentScreen).isOptionListOpen()) {
          // FormView ignores Back while its list is open and closes the list on select.
          currentScreen.onKeyAction(0x10030);
          return;
        }

        // Discard changes by reloading the stored settings
        RecordStorage.readData(BaoNetCanvas.dataPath, false);

        // Fonts and bars are rebuilt because theme and font changes were applied live while the
        // form was open.
        BaoNetCanvas.instance.loadFonts();
        BaoNetCanvas.instance.layoutBars();

        onSelect(1, BaseCanvas.slideBack, true);
        return;
      }

      if (BaoNetCanvas.pressedKeys != 0) {

        // The option shown before the key is kept so that a change can be detected after the view
        // handles the key.
        int prevOption = ((FormView)currentScreen).getOptionIndex(currentScreen.getSelectedIndex());

        currentScreen.onKeyAction(key);
        menuIndex = currentScreen.getSelectedIndex();

        if ((BaoNetCanvas.pressedKeys & 0x10030) == 0
            && (BaoNetCanvas.pressedKeys & 0x8004) == 0
            && (BaoNetCanvas.pressedKeys & 0x20008) == 0) {

          // While the option list is open and 0x2001 or 0x80002 moves the highlight, the
          // highlighted option is clamped to the device limit at once.
          if (((FormView)currentScreen).isOptionListOpen()
              && ((BaoNetCanvas.pressedKeys & 0x2001) != 0 || (BaoNetCanvas.pressedKeys & 0x80002) != 0)) {

            switch (menuIndex) {
            case 1:
              // An option above the device's font tier is reset to that tier.
              if (((FormView)currentScreen).getOptionIndex(menuIndex) > BaoNetCanvas.getFontTier()) {
                ((FormView)currentScreen).setOptionIndex(BaoNetCanvas.getFontTier());
              }
              break;

            case 2:
              {
                // Example: with a screen size tier of 240, highlighting option 3 gives 320, which
                // is above 240, so the highlight moves to convertSize(0, 240), option 2.
                if (convertSize(1, ((FormView)currentScreen).getOptionIndex(menuIndex)) > BaoNetCanvas.getScreenSizeTier()) {
                  ((FormView)currentScreen).setOptionIndex(convertSize(0, BaoNetCanvas.getScreenSizeTier()));
                }
                break;
              }

            case 3:
              if (((FormView)currentScreen).getOptionIndex(menuIndex) > getMemoryLevel()) {
                ((FormView)currentScreen).setOptionIndex(getMemoryLevel());
              }
              break;

            default:
              break;
            }
          }
        } else {
          int value;

          // A setting is applied when select, 0x8004 or 0x20008 changed the option, or when select
          // is pressed with the list closed.
          if ((value = ((FormView)currentScreen).getOptionIndex(currentScreen.getSelectedIndex())) != prevOption
              || (BaoNetCanvas.pressedKeys & 0x10030) != 0 && !((FormView)currentScreen).isOptionListOpen()) {

            switch (menuIndex) {
            // Recreating ContentCache after a theme change rebuilds its lists with the new
            // colours.
            case 0: // Update theme immediately to display changes
              BaoNetCanvas.colorTheme = value;

              // In low memory the fonts are not reloaded for a theme change, but the bars are laid
              // out again either way.
              if (!BaoNetCanvas.lowMemory) {
                BaoNetCanvas.instance.loadFonts();
              }

              BaoNetCanvas.instance.layoutBars();
              BaoNetCanvas.contentCache = new ContentCache();
              break;

            case 1: // Update font size
              NewsImageLoader.fontSize = value;

              // Example: with a font tier of 1, choosing option 2 stores 1 and moves the form back
              // to option 1 before the fonts are reloaded.
              if (value > BaoNetCanvas.getFontTier()) {
                NewsImageLoader.fontSize = BaoNetCanvas.getFontTier();
                ((FormView)currentScreen).setOptionIndex(NewsImageLoader.fontSize);
                BaoNetCanvas.instance.loadFonts();
                BaoNetCanvas.instance.layoutBars();
                break;
              }

              BaoNetCanvas.instance.loadFonts();
              BaoNetCanvas.instance.layoutBars();
              break;

            case 2: // Update image size
              // thumbnailSize is stored in pixels while the form holds an option index, so
              // convertSize translates in both directions.
              if ((NewsImageLoader.thumbnailSize = convertSize(1, value)) > BaoNetCanvas.getScreenSizeTier()) {
                NewsImageLoader.thumbnailSize = BaoNetCanvas.getScreenSizeTier();
                ((FormView)currentScreen).setOptionIndex(convertSize(0, NewsImageLoader.thumbnailSize));
              }
              break;

            case 3: // Update number of images
              NewsImageLoader.imagesPerArticle = value;

              // On a device with 2000000 bytes of memory getMemoryLevel returns 3, so choosing 5
              // images stores 3 and moves the form to option 3.
              if (value > getMemoryLevel()) {
                NewsImageLoader.imagesPerArticle = getMemoryLevel();
                ((FormView)currentScreen).setOptionIndex(NewsImageLoader.imagesPerArticle);
              }
              break;

            case 4: // Update view type
              // Low-memory devices are held to view type 0 whatever option is chosen.
              if (BaoNetCanvas.lowMemory) {
                BaoNetCanvas.fullView = 0;
                break;
              }

              BaoNetCanvas.fullView = value;
              break;

            default:
              break;
            }

            currentScreen.onUpdate();
          }
        }

        if ((BaoNetCanvas.pressedKeys & 0x10030) != 0 && menuIndex == 5) { // Save changes
          // Only the save row writes the settings; leaving by back reloads them from storage
          // instead.
          RecordStorage.saveData(BaoNetCanvas.dataPath);
          onSelect(1, 0, true);
        }
        return;
      }
      break;

    default:
      break;
    }
  }

  /**
   * Switches to mode newScreen by releasing the current view with slide and building a fresh one.
   * direction is passed on only when mode 8 falls back to the grid. Every case leaves
   * currentScreen non-null for the final onUpdate.
   */
  public final void onSelect(final int newScreen, final int slide, final boolean direction)
  {
    screen = newScreen;

    // Remove current screen
    if (currentScreen != null) {
      currentScreen.release(slide);
      currentScreen = null;
    }

    switch (screen) {
    case 1:
      {
        // The six command labels come from text group 4, entries 1 to 6. Only the first three get
        // shortcut keys; the others keep the char default of zero.
        String[] menu = new String[6];
        char[] shortcuts = new char[menu.length];

        for (int i = 0; i < menu.length; i++) {
          menu[i] = BaoNetCanvas.getText(4, i + 1);

          if (i + 1 == 1) {
            shortcuts[i] = '5';
          } else if (i + 1 == 2) {
            shortcuts[i] = '#';
          } else if (i + 1 == 3) {
            shortcuts[i] = '*';
          }
        }

        // In My Box the fourth command removes a site instead of adding one, as onKey's command 4
        // does, so its label swaps '+' for '-'.
        if (HomeScreen.customOrder) {
          menu[3] = menu[3].replace('+', '-');
        }

        currentScreen = new HomeScreen();
        currentScreen.setMenu(128, menu, shortcuts, 0);
        currentScreen.setDivider(5, BaoNetCanvas.screenHeight / 2);

        if (HomeScreen.customOrder) {
          currentScreen.setTitle("My Box");
          currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 6));
        } else {
          if (DeviceChecker.isAccountActive()) {
            currentScreen.setTitle(BaoNetCanvas.getText(11, 0));
          }

          currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 14));
        }

        // The welcome message is shown once and then cleared. On first run with enough memory it
        // gets extra text and its own labels, and RecordStorage.created stays set so the next
        // select or 0x20 key opens settings; otherwise the flag is cleared here.
        if (DeviceChecker.welcomeMessage != null) {

          if (RecordStorage.created && !BaoNetCanvas.lowMemory) {
            currentScreen.showMessage(BaoNetCanvas.getText(3, 0),
                new StringBuffer(DeviceChecker.welcomeMessage).append('}').append(BaoNetCanvas.getText(3, 3)).toString(),
                BaoNetCanvas.instance.getLargeFont(), 2);
            currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 1), "");
          } else {
            RecordStorage.created = false;

            currentScreen.showMessage(BaoNetCanvas.getText(3, 0), DeviceChecker.welcomeMessage,
                BaoNetCanvas.instance.getLargeFont(), 1);
          }

          DeviceChecker.welcomeMessage = null;
        }

        // The page label is shown on the centre soft key only on screens at least 176 pixels wide.
        if (BaoNetCanvas.screenWidth >= 176) {
          currentScreen.setCenterSoftKey(((HomeScreen)currentScreen).pageLabel());
        }

        // A non-empty link ad table gives the grid a title bar, and onKey's titleHighlight tests
        // then route select to openAdLink.
        if (BaoNetCanvas.settings.linkAds.size() > 0) {
          currentScreen.hasTitleBar = true;
        }
        break;
      }

    case 4:
      // Screens taller than 320 pixels get the CalendarView(true) variant.
      if (BaoNetCanvas.screenHeight > 320) {
        currentScreen = new CalendarView(true);
      } else {
        currentScreen = new CalendarView(false);
      }

      currentScreen.init(0);
      currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 5), BaoNetCanvas.getText(2, 14));
      break;

    case 8:
      // welcomeStack is keyed by Integer index. With no ads the grid is built instead, so mode 8
      // never shows an empty viewer.
      if (BaoNetCanvas.settings.welcomeStack.size() > 0) {
        currentScreen = new NewsBriefView((AdItem)BaoNetCanvas.settings.welcomeStack.get(new Integer(DeviceChecker.stackIndex)), null);

        currentScreen.init(0);

        currentScreen.setTitle(null);
        currentScreen.setSoftKeys("", BaoNetCanvas.getText(2, 6));
        break;
      }

      onSelect(1, 0, direction);
      break;

    case 22:
      {
        // The exit summary reuses ArticleView with a blank NewsItem, whose commentsText has %u%
        // and %v% replaced by getReceivedKb() and getBytesPerMs().
        NewsItem exitDetail = new NewsItem(0, "", 0, "");

        exitDetail.commentsText =
            BitmapFont.replaceFirst(
                BitmapFont.replaceFirst(BaoNetCanvas.getText(5, 1), "%u%", String.valueOf(NewsImageLoader.getReceivedKb())),
                "%v%", String.valueOf(NewsImageLoader.getBytesPerMs()));

        currentScreen = new ArticleView(exitDetail, (byte)0, "");
        currentScreen.setTitle(BaoNetCanvas.getText(5, 0));

        currentScreen.init(0);

        currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 13), BaoNetCanvas.getText(2, 12));
        break;
      }

    case 23:
      {
        // The item is built from pendingUrl as onData stored it from the ads reply.
        NewsItem adDetail = new NewsItem(0, BaoNetCanvas.getText(22, 1), 0, pendingUrl);

        currentScreen = new NewsBriefView(adDetail, null);

        currentScreen.init(0);

        currentScreen.setTitle(BaoNetCanvas.getText(22, 0));
        currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 15), BaoNetCanvas.getText(2, 6));
        break;
      }

    case 45:
      {
        // The stored font and image sizes are clamped to the device tiers before the form is
        // filled, so the form opens on options the device allows.
        if (NewsImageLoader.fontSize > BaoNetCanvas.getFontTier()) {
          NewsImageLoader.fontSize = BaoNetCanvas.getFontTier();
        }

        if (NewsImageLoader.thumbnailSize > BaoNetCanvas.getScreenSizeTier()) {
          NewsImageLoader.thumbnailSize = BaoNetCanvas.getScreenSizeTier();
        }

        // A thumbnailSize that is not one of the five listed sizes maps to option 1.
        int sizeIndex = convertSize(0, NewsImageLoader.thumbnailSize);

        menuIndex = 0;
        // A new settingsForm vector is built each time, and its element order fixes the row
        // numbers that onKey's mode 45 switches on.
        BaoNetCanvas.contentCache.settingsForm = new Vector();

        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("theme", "Ch\u1ee7 \u0111\u1ec1", null, new String[]{
            "M\u1eb7c \u0111\u1ecbnh",
            "\u0110en c\u01a1 b\u1ea3n",
            "H\u1ed3ng nh\u1ea1t",
            "Ho\u00e0ng h\u00f4n",
            "Lam \u0111\u1eadm",
        }, 512, BaoNetCanvas.colorTheme));

        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("font", "C\u1ee1 ch\u1eef", null, new String[]{
            "Nh\u1ecf",
            "V\u1eeba",
            "L\u1edbn",
        }, 512, NewsImageLoader.fontSize));

        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("isize", "C\u1ee1 \u1ea3nh", null, new String[]{
            "128.X (r\u1ea5t nh\u1ecf)",
            "176.X (nh\u1ecf)",
            "240.X (v\u1eeba)",
            "320.X (l\u1edbn)",
            "360.X (r\u1ea5t l\u1edbn)",
        }, 512, sizeIndex));

        // Seven options, indices 0 to 6, which lets getMemoryLevel return 6 for the last one.
        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("icount", "S\u1ed1 \u1ea3nh", null,
            new String[]{
                "0", "1", "2", "3", "4", "5", "T\u1ea5t c\u1ea3"
            },
            512, NewsImageLoader.imagesPerArticle));

        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("viewtype", "Giao di\u1ec7n", null,
            new String[]{
                "R\u00fat g\u1ecdn", "\u0110\u1ea7y \u0111\u1ee7"
            },
            512, BaoNetCanvas.fullView));

        // The save row has no options; onKey treats select on row 5 as save.
        BaoNetCanvas.contentCache.settingsForm.addElement(new Setting("ok", "L\u01b0u Thay \u0110\u1ed5i", null, null,
            1024, 0));

        currentScreen = new FormView(BaoNetCanvas.contentCache.settingsForm);
        currentScreen.init(menuIndex);

        currentScreen.setTitle(BaoNetCanvas.getText(4, 5));
        currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 2), BaoNetCanvas.getText(2, 6));
        break;
      }

    // Unknown ids fall back to a bare grid in mode 1, with no menu or title.
    default:
      screen = 1;

      currentScreen = new HomeScreen();
      currentScreen.setSoftKeys(BaoNetCanvas.getText(2, 3), BaoNetCanvas.getText(2, 14));
      break;
    }

    currentScreen.onUpdate();
  }

  /**
   * Changes the mode to index without replacing the view, overlaying a sub-screen or message on
   * the current one. Only case 1 rebuilds the grid, when the view is not a HomeScreen; the other
   * cases assume a live currentScreen.
   */
  private void setScreenCommands(final int index) {
    NavigationScreen.screen = index;

    String message;

    switch (index) {
    case 1:
      // Sub-screen 200 on the grid is what mode 1's back handling tests for before it shows the
      // exit summary.
      if (currentScreen != null && currentScreen instanceof HomeScreen) {
        currentScreen.setScreen(200);
        break;
      }

      onSelect(1, 0, false);
      break;

    case 2:
      currentScreen.setScreen(301);
      break;

    case 3:
      currentScreen.setScreen(306);
      break;

    case 5:
      message = BitmapFont.replaceFirst(BaoNetCanvas.getText(3, 1), "%version%", DeviceChecker.latestVersion);

      currentScreen.showMessage(BaoNetCanvas.getText(3, 0), message, BaoNetCanvas.instance.getLargeFont(), 2);

      currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 1), BaoNetCanvas.getText(2, 8));
      break;

    case 10:
      currentScreen.showMessage(BaoNetCanvas.getText(30, 0), BaoNetCanvas.getText(30, 1), BaoNetCanvas.instance.getLargeFont(), 2);

      currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 1), BaoNetCanvas.getText(2, 8));
      break;

    case 11:
      message = BaoNetCanvas.getText(30, 3);

      // Account type 2 gets a different SMS text. Either way %msisdn% is filled from
      // settings.versionCode, the same value SmsSender is built with.
      if (DeviceChecker.accountType == 2) {
        message = BaoNetCanvas.getText(30, 2);
      }

      message = BitmapFont.replaceFirst(message, "%msisdn%", BaoNetCanvas.settings.versionCode);

      currentScreen.showMessage(BaoNetCanvas.getText(30, 0), message, BaoNetCanvas.instance.getLargeFont(), 2);

      currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 1), BaoNetCanvas.getText(2, 8));
      break;

    case 12:
      currentScreen.showMessage(BaoNetCanvas.getText(30, 0), BaoNetCanvas.getText(30, 4),
          BaoNetCanvas.instance.getLargeFont(), 2);

      currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 2), BaoNetCanvas.getText(2, 6));
      break;

    default:
      break;
    }

    currentScreen.onUpdate();
  }

  /**
   * Reports the current mode id from the static field.
   */
  public final int getSelected() {
    return screen;
  }

  /**
   * After the base tick, a pending update while the grid is showing switches to the update prompt;
   * mode 5's keys clear the flag, so the prompt is raised once per flag.
   */
  public final void tick() {
    super.tick();

    if (DeviceChecker.updateAvailable && screen == 1) {
      setScreenCommands(5);
    }
  }

  /**
   * Sets the request id through setValueQuiet, shows the loading state and sends the matching
   * request; onData receives the reply under the same id through getValue().
   */
  private void enterScreen(final int index) {

    // setValueQuiet runs first; every case below then puts the current view into the loading state.
    setValueQuiet(index, BaseCanvas.slideForward);

    switch (index) {
    // The startup request starts from a fresh ContentCache and cleared caches, which onData case 3
    // refills from the reply.
    case 3:
      BaoNetCanvas.contentCache = new ContentCache();
      currentScreen.showInputScreen();
      BaoNetCanvas.settings.clearCaches();
      BaoNetCanvas.session.sendStartupInfo(DeviceChecker.provinceId, BaoNetCanvas.dataLoaded);
      return;

    case 12:
      currentScreen.showInputScreen();

      // The verify body is two tags, un with the user name and cd with credentialTime, joined into
      // one string; 101 is passed as given.
      BaoNetCanvas.session.sendUserVerify(
          BitmapFont.buildTag("un", DeviceChecker.userName)
              .append((Object)BitmapFont.buildTag("cd", String.valueOf(DeviceChecker.credentialTime))).toString(),
          101);
      break;

    case 23:
      currentScreen.showInputScreen();

      BaoNetCanvas.session.sendAdsRequest(204);
      return;

    default:
      break;
    }
  }

  /**
   * Follows the link ad at DeviceChecker.linkAdIndex. An http URL goes to the browser and clears
   * the running flag if it opens; any other value loads list 111 in screen 6. A missing key or a
   * failed browser call leaves the view as it is.
   */
  private void openAdLink() {

    if (BaoNetCanvas.settings.linkAds.containsKey(new Integer(DeviceChecker.linkAdIndex))) {

      String adUrl = ((AdItem)BaoNetCanvas.settings.linkAds.get(new Integer(DeviceChecker.linkAdIndex))).imageUrl;

      if ((adUrl != null) && adUrl.startsWith("http")) {

        if (BaoNet.instance.openMobileBrowser(adUrl)) {
          BaoNetCanvas.running = false;
          return;
        }
      } else { // Request ad content
        ContentCache.selectedSite = 0;
        ContentCache.catalogIndex = 0;
        ContentCache.newsIndex = 0;

        BaoNetCanvas.contentCache = new ContentCache();
        BaoNetCanvas.contentCache.newsType = 111;

        setValue(6, 0);
      }
    }
  }

  /**
   * Loads list 113 in screen 6 from a fresh ContentCache, resetting the static selection and page
   * indices first.
   */
  private void openSiteList() {

    ContentCache.selectedSite = 0;
    ContentCache.catalogIndex = 0;
    ContentCache.newsIndex = 0;

    BaoNetCanvas.contentCache = new ContentCache();
    BaoNetCanvas.contentCache.newsType = 113;

    setValue(6, 0);
  }

  /**
   * Decodes a reply as UTF-8 and handles it by the id set in enterScreen; replies under any other
   * id are ignored.
   */
  public final void onData(byte[] data) {

    String response = BitmapFont.decodeUtf8(data);

    switch (getValue()) {
    case 3:
      // The site list and the startup data are parsed from the same response text.
      ContentCache.parseSiteList(response);

      BaoNetCanvas.settings.parseStartupInfo(response);

      if (BaoNetCanvas.settings.startupLoaded) {

        RecordStorage.saveData(BaoNetCanvas.dataPath);

        // Calculate difference between server and client time
        TimeFormatter.timerOffset = (BaoNetCanvas.settings.serverTime - System.currentTimeMillis());

        // Example: a server clock 5000 ms ahead of the device gives a timerOffset of 5000, and a
        // server clock behind it gives a negative offset.
        BaoNetCanvas.calendar.setDate(TimeFormatter.now());

        new StringBuffer().append("Timer offset = ").append(TimeFormatter.timerOffset).toString();

        markChanged();
        return;
      }

      // Without startup data, an error message is shown over sub-screen 203 with its own labels.
      currentScreen.showMessage(BaoNetCanvas.getText(7, 0), BaoNetCanvas.getText(7, 1),
          BaoNetCanvas.instance.getLargeFont(), 3);

      currentScreen.setScreen(203);
      currentScreen.setBottomLabels(BaoNetCanvas.getText(2, 12), BaoNetCanvas.getText(2, 13));
      return;

    case 12:
      BaoNetCanvas.settings.parseRegisterVerify(response);

      if (DeviceChecker.loginState == DeviceChecker.STATE_LOGGED_IN) {

        // The grid is rebuilt before the success message, so the message lands on the new view and
        // not on the one onSelect releases.
        onSelect(1, 0, true);

        currentScreen.showMessage(BaoNetCanvas.getText(30, 0), BaoNetCanvas.getText(30, 5),
            BaoNetCanvas.instance.getLargeFont(), 1);
        return;
      }

      // A failed verify leaves the mode at 12, where select retries.
      setScreenCommands(12);
      break;

    case 23:
      pendingUrl = AdItem.extractAd(response);

      // A null result means the reply held no ad, and the grid's commands return.
      if (pendingUrl != null) {
        onSelect(23, BaseCanvas.slideForward, true);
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

    // Only the branch selected by step decides the result; any other step returns -1.

    if (step == 0) {
      // Example: a thumbnail of 240 pixels maps to option 2, and any size not listed maps to
      // option 1.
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
        value = 1;
      }
    } else if (step == 1) {
      // Example: option 3 maps to 320 pixels, and an index outside 0 to 4 falls back to the
      // device's screen size tier.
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
        value = BaoNetCanvas.getScreenSizeTier();
      }
    }

    return value;
  }

  /**
   * Caps the image-count option by memory. Low-memory devices and those under 1024000 bytes get 1,
   * those under 1536000 get 2, those under 4000000 get 3, and the rest get 6, the last option.
   * Example: 1200000 bytes gives 2.
   */
  private static int getMemoryLevel()
  {

    if (BaoNetCanvas.lowMemory) {
      return 1;
    }

    int level;

    if (BaoNetCanvas.memorySize < 4000000) {
      if (BaoNetCanvas.memorySize < 1024000) {
        level = 1;
      } else if (BaoNetCanvas.memorySize < 1536000) {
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
