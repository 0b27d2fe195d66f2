/*
 * A CheckedTextView that builds itself on a tint-wrapped context, loads and applies text
 * attributes through TextHelper, and reads its check mark from the theme. Check mark resource ids
 * are resolved through AppCompatResources before reaching the Drawable overload. Text appearance
 * and drawable-state changes are passed on to the helper, and input connections are passed to
 * InputConnectionHelper.attach. Selection action mode callbacks are wrapped by TextViewCompat
 * before the superclass stores them.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintContextWrapper;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckedTextView;

public class AppCompatCheckedTextView extends CheckedTextView {
    public static final int[] CHECK_MARK_ATTRS = { android.R.attr.checkMark };
    public final TextHelper textHelper = new TextHelper(this);

    public AppCompatCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkedTextViewStyle);
    }

    public AppCompatCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before it reaches the superclass, so getContext() later returns
        // the wrapper used for the check mark lookup below.
        super(TintContextWrapper.wrap(context), attrs, defStyleAttr);

        // Load the text attributes and apply them
        textHelper.loadFromAttributes(attrs, defStyleAttr);
        // applyState must follow loadFromAttributes so the values just loaded are pushed onto the
        // view.
        textHelper.applyState();

        TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                getContext(), attrs, CHECK_MARK_ATTRS, defStyleAttr, 0);

        // Index 0 is the only entry in CHECK_MARK_ATTRS, the check mark attribute.
        setCheckMarkDrawable(a.getDrawable(0));
        // The typed array must not be read after recycle, so the drawable is fetched first.
        a.recycle();
    }

    @Override
    public void setCheckMarkDrawable(int resid) {
        setCheckMarkDrawable(AppCompatResources.getDrawable(getContext(), resid));
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);

        // Field initializers run only after the superclass constructor returns, so calls made
        // during super() see a null textHelper.
        if (textHelper != null) {
            textHelper.onSetTextAppearance(context, resId);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (textHelper != null) {
            textHelper.applyState();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        // The connection from super is returned unchanged after being handed to the helper.
        InputConnectionHelper.attach(ic, outAttrs, this);
        return ic;
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        super.setCustomSelectionActionModeCallback(TextViewCompat.wrapCustomSelectionActionModeCallback(this, actionModeCallback));
    }
}
