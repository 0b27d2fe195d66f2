/*
 * Animates a view group's children instead of the group itself. set writes the alpha to each
 * current direct child and stores it in a view tag, and get reads that tag back, returning 1 when
 * it was never set.
 */
package unnamed;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * Property utilized for animating the ONLY viewgroup children's alpha
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup viewGroup) {
        Float childrenAlpha = (Float) viewGroup.getTag(TagKeys.childrenAlpha);
        if (childrenAlpha != null) {
            return childrenAlpha;
        }
        return 1f;
    }

    @Override
    public void set(ViewGroup viewGroup, Float alpha) {
        // The tag is written before the loop, so get reports the new value even for a group with
        // no children; children added later keep their own alpha.
        viewGroup.setTag(TagKeys.childrenAlpha, alpha);
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            child.setAlpha(alpha);
        }
    }
}
