package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because this is Serializable, every AttachmentItem in items must be serializable too, or
 * serialization fails. label is the only mutable field and stays null until setLabel is called.
 */
public class ItemModel implements Serializable{
    public String label;
    public final String title;
    public final String subtitle;
    public final int count;
    public final ArrayList<AttachmentItem> items;

    public boolean isEnabled() {
        return enabled;
    }

    public final boolean enabled;

    public ItemModel(boolean enabled, int count, String title, String subtitle, ArrayList<AttachmentItem> items) {
        this.enabled=enabled;
        this.count = count;
        this.title = title;
        this.subtitle = subtitle;
        // The list is stored without copying, so later changes by the caller show through
        // getItems.
        this.items = items;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<AttachmentItem> getItems() {
        return items;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
