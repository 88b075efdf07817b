package unnamed;

/**
 * One news site of the site list: id, names, website, code, type and the path of its logo.
 */
public final class SiteInfo {
    public int id;
    public String name, shortName, website, code;
    public int typeId;
    public String logoPath;

    /**
     * All fields stay at their defaults, 0 or null, until assigned directly.
     */
    public SiteInfo() {
    }
}
