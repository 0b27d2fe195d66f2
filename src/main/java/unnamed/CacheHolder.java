package unnamed;

/**
 * Each cache is built with 256. viewSlots has 32 entries, null until filled.
 */
public class CacheHolder {
    public Cache<CacheEntry> stringCache = new BoundedCache<>(256);

    public Cache<CacheEntry> shapeCache = new BoundedCache<>(256);

    public Cache<ViewEntry> viewCache = new BoundedCache<>(256);

    public ViewEntry[] viewSlots = new ViewEntry[32];
}
