/*
 * Parses tagged text into a table of catalog entries keyed by zero-based position, then looks up
 * an entry's id or plain title by that position. parseList starts at each "c" open tag and reads
 * the "cn", "ci" and "clg" values found from there, optionally putting a 1-based "N. " number in
 * front of the title. getTitleAt removes that number again, so callers get the bare name. Both
 * lookups return -1 or "" when the table is null or the position has no entry.
 */
package unnamed;

import java.util.Hashtable;

import com.fenravan.baonet.BitmapFont;

public final class CatalogEntry extends BaseItem
{
    private int id;
    public String title;
    private String category;

    /**
     * Entries are built only inside parseList, which sets category right after construction.
     */
    private CatalogEntry(int id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public final String getSummary()
    {
        return null;
    }

    public final String getCategory()
    {
        return category;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getUrl()
    {
        return null;
    }

    /**
     * Keys are Integer 0, 1, 2… in the order the tags appear. With numbered true the third entry's
     * title is "3. " plus its cn value. Any exception, such as from null text, ends parsing and
     * returns the entries read so far, which may be none.
     */
    public static final Hashtable parseList(String text, boolean numbered)
    {
        Hashtable catalog = new Hashtable();
        try
        {
            int index = 0;
            String catalogStartTag = BitmapFont.openTag("c");
            // A tag at position 0 is read too. Each search resumes after the previous tag.
            for (int catalogItemStart = text.indexOf(catalogStartTag); catalogItemStart >= 0; catalogItemStart = text.indexOf(catalogStartTag, catalogItemStart + catalogStartTag.length()))
            {
                StringBuffer title;
                if (numbered)
                {
                    title = new StringBuffer("").append(index + 1).append(". ");
                }
                else
                {
                    title = new StringBuffer("");
                }
                title.append(BitmapFont.getTagValueFrom(text, "cn", catalogItemStart));
                CatalogEntry item;
                (item = new CatalogEntry(BitmapFont.getTagIntFrom(text, "ci", catalogItemStart), title.toString())).category = BitmapFont.getTagValueFrom(text, "clg", catalogItemStart);
                // index grows only after a put, so keys stay contiguous from 0 and match the
                // numbering prefix.
                catalog.put(new Integer(index), item);
                index++;
            }
        }
        catch (Exception e)
        {
        }
        return catalog;
    }

    /**
     * Returns -1 when the table is null or holds no entry at that position.
     */
    public static int getId(Hashtable catalogTable, int index)
    {
        if (catalogTable == null)
        {
            return -1;
        }
        CatalogEntry item;
        if ((item = (CatalogEntry) catalogTable.get(new Integer(index))) != null)
        {
            return item.id;
        }
        return -1;
    }

    public static String getTitleAt(Hashtable catalogTable, int index)
    {
        if (catalogTable == null)
        {
            return "";
        }
        CatalogEntry item;
        if ((item = (CatalogEntry) catalogTable.get(new Integer(index))) != null)
        {
            // Strip the "N. " numbering prefix parseList gave this entry, so entry 11 "12. News"
            // gives "News".
            String prefix = new StringBuffer().append(index + 1).append(". ").toString();
            // Only the exact prefix for this position is removed; a title without it is returned
            // unchanged.
            if (item.title.startsWith(prefix))
            {
                return item.title.substring(prefix.length());
            }
            return item.title;
        }
        return "";
    }
}
