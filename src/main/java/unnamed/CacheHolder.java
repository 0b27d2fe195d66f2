/*
 * Holds three object pools that each keep at most 256 released entries, plus a fixed array of 32
 * view entry slots.
 */
package unnamed;

import android.support.v4.util.Pools;

public class CacheHolder {
    public Pools.Pool<CacheEntry> stringCache = new Pools.SimplePool<>(256);

    public Pools.Pool<CacheEntry> shapeCache = new Pools.SimplePool<>(256);

    public Pools.Pool<ViewEntry> viewCache = new Pools.SimplePool<>(256);

    public ViewEntry[] viewSlots = new ViewEntry[32];
}
