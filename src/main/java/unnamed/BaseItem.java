package unnamed;

/**
 * Common base of the list items (news, ads, catalog entries). Only the title is required; the
 * other accessors return empty defaults unless a subclass overrides them.
 */
public abstract class BaseItem {

    /**
     * Subclasses override the getters for whatever they show beyond a title; null or 0 means there
     * is nothing to show.
     */
    public abstract String getTitle();

    public int getNewsId() {
        return 0;
    }

    public String getTimeText() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCommentsText() {
        return null;
    }

    public String getCaption() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public boolean isHighlighted() {
        return false;
    }

    public int getImageCount() {
        return 0;
    }
}
