package unnamed;

/** An entry kept in CacheHolder's string and shape caches. */
public class CacheEntry {
}
