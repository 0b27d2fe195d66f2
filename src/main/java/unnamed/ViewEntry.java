package unnamed;

/** An entry kept in CacheHolder's view cache and view slots. */
public class ViewEntry {
}
