package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of items (history rows, contacts, package categories, transfer records) handed from one
 * screen to the next as an extra.
 */
public class CategoryList implements Serializable {

    public ArrayList items = new ArrayList();

    public void add(Object item) {
        items.add(item);
    }

    public ArrayList getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }
}
