/*
 * Turns a tagged text response into a menu description made of softkey labels, a back setting and
 * up to three item lists: an action menu, a popup menu and a menu bar. parseMenu reads the
 * single-value tags first. It then scans each repeated group by walking the occurrences of its
 * opening tag and reading that group's fields from each occurrence's position. The collected items
 * are copied into exactly sized arrays. One set of scratch arrays serves all three groups, so each
 * group is copied out before the next one starts.
 */
package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.BitmapFont;

/**
 * Plain holder filled by parseMenu; each group's arrays and width stay at their defaults (null or
 * 0) when that group's opening tag is not found.
 */
public final class MenuConfig {
    public String responseText;
    public String leftSoftkey;
    public String rightSoftkey;
    public int backTextTop;
    public int backAction;
    public int menuWidth;
    public String[] menuItemNames;
    public char[] menuItemKeys;
    public int[] menuItemIds;
    public int popupWidth;
    public String[] popupItemNames;
    public char[] popupItemKeys;
    public int[] popupItemIds;
    public int menuBarHeight;
    public int menuBarWidth;
    public int menuBarIndex;
    public String[] menuBarItemNames;
    public int[] menuBarItemIds;
    
    public static MenuConfig parseMenu(String text) {
        try {
            MenuConfig menu = new MenuConfig();
            menu.backTextTop = BitmapFont.getTagInt(text, "vtf");
            menu.leftSoftkey = BitmapFont.getTagValue(text, "skl");
            menu.backAction = BitmapFont.getTagInt(text, "vtb");
            menu.rightSoftkey = BitmapFont.getTagValue(text, "skr");
            // A negative back action rejects the whole response before any item is parsed.
            if (menu.backAction < 0) {
                return null;
            }
            
            // Capacity 11 caps every group at 11 items; the break checks below silently drop any
            // further occurrences.
            String[] itemNames = new String[11];
            char[] itemKeys = new char[11];
            int[] itemIds = new int[11];
            int itemCount = 0;
            
            // Parse menu actions
            String openTag = BitmapFont.openTag("ma");
            int pos = text.indexOf(openTag);
            // The test is pos > 0 rather than >= 0, so an opening tag at index 0 counts as absent.
            // Once the loop is entered it runs at least once, so a present group always has at
            // least one item.
            if (pos > 0) {
                while (pos > 0) {
                    if (itemCount >= 11) {
                        break;
                    }
                    itemNames[itemCount] = BitmapFont.getTagValueFrom(text, "man", pos);
                    itemKeys[itemCount] = BitmapFont.getTagChar(text, "mas", pos);
                    itemIds[itemCount] = BitmapFont.getTagIntFrom(text, "mai", pos);
                    itemCount++;
                    // The search resumes past the current opening tag so the same occurrence is
                    // not found again; with pos 20 and a 4-character tag, it continues from 24.
                    pos = text.indexOf(openTag, pos + openTag.length());
                }
                
                // The width is read once from the whole text, not per item; zero or a negative
                // value falls back to 128.
                menu.menuWidth = BitmapFont.getTagInt(text, "maw");
                if (menu.menuWidth <= 0) {
                    menu.menuWidth = 128;
                }

                menu.menuItemNames = new String[itemCount];
                menu.menuItemKeys = new char[itemCount];
                menu.menuItemIds = new int[itemCount];
                
                for (int i = 0; i < itemCount; i++) {
                    menu.menuItemNames[i] = itemNames[i];
                    menu.menuItemKeys[i] = itemKeys[i];
                    menu.menuItemIds[i] = itemIds[i];
                }
            }

            // Parse popup menu
            itemCount = 0;
            openTag = BitmapFont.openTag("pu");
            pos = text.indexOf(openTag);
            if (pos > 0) {
                while (pos > 0) {
                    if (itemCount >= 11) {
                        break;
                    }
                    itemNames[itemCount] = BitmapFont.getTagValueFrom(text, "pun", pos);
                    itemKeys[itemCount] = BitmapFont.getTagChar(text, "pus", pos);
                    itemIds[itemCount] = BitmapFont.getTagIntFrom(text, "put", pos);
                    itemCount++;
                    pos = text.indexOf(openTag, pos + openTag.length());
                }
                
                menu.popupWidth = BitmapFont.getTagInt(text, "puw");
                if (menu.popupWidth <= 0) {
                    // The popup width falls back to 70 under the same rule as the menu width.
                    menu.popupWidth = 70;
                }

                menu.popupItemNames = new String[itemCount];
                menu.popupItemKeys = new char[itemCount];
                menu.popupItemIds = new int[itemCount];
                
                for (int i = 0; i < itemCount; i++) {
                    menu.popupItemNames[i] = itemNames[i];
                    menu.popupItemKeys[i] = itemKeys[i];
                    menu.popupItemIds[i] = itemIds[i];
                }
            }
            
            // Parse menu bar
            itemCount = 0;
            openTag = BitmapFont.openTag("mn");
            pos = text.indexOf(openTag);
            if (pos > 0) {
                while (pos > 0) {
                    if (itemCount >= 11) {
                        break;
                    }
                    itemNames[itemCount] = BitmapFont.getTagValueFrom(text, "mnn", pos);
                    // Menu bar items carry no key character, so itemKeys is left untouched here.
                    itemIds[itemCount] = BitmapFont.getTagIntFrom(text, "mid", pos);
                    itemCount++;
                    pos = text.indexOf(openTag, pos + openTag.length());
                }
                
                // The selected index gets no default and is stored as read.
                menu.menuBarIndex = BitmapFont.getTagInt(text, "mni");
                menu.menuBarWidth = BitmapFont.getTagInt(text, "mnw");
                if (menu.menuBarWidth <= 0) {
                    menu.menuBarWidth = BaoNetCanvas.cellWidth;
                }
                menu.menuBarHeight = BitmapFont.getTagInt(text, "mnh");
                if (menu.menuBarHeight <= 0) {
                    // The height defaults to the font cell height plus 8; a cell height of 12
                    // gives 20.
                    menu.menuBarHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 8;
                }
                
                menu.menuBarItemNames = new String[itemCount];
                menu.menuBarItemIds = new int[itemCount];
                
                for (int i = 0; i < itemCount; i++) {
                    menu.menuBarItemNames[i] = itemNames[i];
                    menu.menuBarItemIds[i] = itemIds[i];
                }
            }
            
            return menu;
        } catch (Exception e) {
            return null;
        }
    }
}
