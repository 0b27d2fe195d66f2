package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Applies text attributes to a TextView: textAllCaps from its text appearance and from its own
 * attributes, and the view's drawable state to its compound drawables.
 */
public class TextHelper {
    private static final int[] APPEARANCE_ATTRS = { android.R.attr.textAppearance };
    private static final int[] ALL_CAPS_ATTRS = { android.R.attr.textAllCaps };

    public final TextView view;

    public TextHelper(TextView view) {
        this.view = view;
    }

    /** Reads the text appearance, then textAllCaps set on the view itself, which wins. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        Context context = view.getContext();
        TypedArray a = context.obtainStyledAttributes(attrs, APPEARANCE_ATTRS, defStyleAttr, 0);
        int appearance = a.getResourceId(0, 0);
        a.recycle();
        if (appearance != 0) {
            onSetTextAppearance(context, appearance);
        }

        a = context.obtainStyledAttributes(attrs, ALL_CAPS_ATTRS, defStyleAttr, 0);
        if (a.hasValue(0)) {
            view.setAllCaps(a.getBoolean(0, false));
        }
        a.recycle();
    }

    /** Applies textAllCaps from the text appearance resId when it sets one. */
    public void onSetTextAppearance(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, ALL_CAPS_ATTRS);
        if (a.hasValue(0)) {
            view.setAllCaps(a.getBoolean(0, false));
        }
        a.recycle();
    }

    /** Gives the view's current drawable state to its stateful compound drawables. */
    public void applyState() {
        int[] state = view.getDrawableState();
        for (Drawable d : view.getCompoundDrawables()) {
            if (d != null && d.isStateful()) {
                d.setState(state);
            }
        }
    }
}
