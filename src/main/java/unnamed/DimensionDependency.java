/*
 * A dependency node that holds a dimension for one axis: horizontal when the widget is a
 * HorizontalParent, vertical otherwise. resolve accepts only its first value and then calls update
 * on every dependent.
 */
package unnamed;

public class DimensionDependency extends DependencyNode {

    public int dimension;

    public DimensionDependency(Parent companionWidget) {
        super(companionWidget);
        if (companionWidget instanceof HorizontalParent) {
            type = Type.HORIZONTAL_DIMENSION;
        } else {
            type = Type.VERTICAL_DIMENSION;
        }
    }

    @Override
    public void resolve(int value) {
        // Later calls stop here, so the first value sticks and dependents are notified once.
        if (resolved) {
            return;
        }
        resolved = true;
        this.value = value;
        for (DependencyListener node : dependents) {
            node.update(node);
        }
    }
}
