package unnamed;

/** Told when a node it depends on has been resolved. */
public interface DependencyListener {
    void update(DependencyListener node);
}
