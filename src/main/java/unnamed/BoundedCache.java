package unnamed;

/**
 * A Cache that holds at most capacity objects. Not thread-safe.
 */
public class BoundedCache<T> implements Cache<T> {
    private final Object[] pool;
    private int size;

    public BoundedCache(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        pool = new Object[capacity];
    }

    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
        if (size == 0) {
            return null;
        }
        size--;
        T instance = (T) pool[size];
        pool[size] = null;
        return instance;
    }

    @Override
    public boolean release(T instance) {
        if (size == pool.length) {
            return false;
        }
        pool[size++] = instance;
        return true;
    }
}
