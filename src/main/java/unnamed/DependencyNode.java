package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of a widget (owner, may be null) that is resolved once and then passed on to the nodes
 * that depend on it.
 */
public class DependencyNode implements DependencyListener {

    public enum Type {
        UNKNOWN,
        HORIZONTAL_DIMENSION,
        VERTICAL_DIMENSION
    }

    public final Parent owner;
    public Type type = Type.UNKNOWN;
    public boolean resolved;
    public int value;
    public final List<DependencyListener> dependents = new ArrayList<>();

    public DependencyNode(Parent owner) {
        this.owner = owner;
    }

    /** Sets the value once and tells every dependent. Later calls are ignored. */
    public void resolve(int value) {
        if (resolved) {
            return;
        }
        resolved = true;
        this.value = value;
        for (DependencyListener dependent : dependents) {
            dependent.update(this);
        }
    }

    /** A plain node has nothing to work out from others; nodes that do override this. */
    @Override
    public void update(DependencyListener node) {
    }
}
