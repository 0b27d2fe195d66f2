package unnamed;

/** A Parent whose nodes measure along the horizontal axis. */
public interface HorizontalParent extends Parent {
}
