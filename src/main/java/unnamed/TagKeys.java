package unnamed;

import com.zaltefen.rtap.rommobile.R;

/**
 * Keys for View.setTag(int, Object) / getTag(int). Each is an app resource id, as setTag requires.
 */
public final class TagKeys {

    private TagKeys() {
    }

    public static final int childrenAlpha = R.id.children_alpha_tag;
}
