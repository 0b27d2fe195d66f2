package unnamed;

/** A widget that owns dependency nodes. */
public interface Parent {
}
