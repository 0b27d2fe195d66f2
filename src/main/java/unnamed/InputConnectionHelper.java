package unnamed;

import android.support.v7.widget.WithHint;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public final class InputConnectionHelper {

    private InputConnectionHelper() {
    }

    /**
     * When there is a connection and the editor info has no hint, takes the hint of the nearest
     * parent that shows one (WithHint, e.g. a TextInputLayout). Returns ic unchanged.
     */
    public static InputConnection attach(InputConnection ic, EditorInfo outAttrs, View view) {
        if (ic != null && outAttrs.hintText == null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                if (parent instanceof WithHint) {
                    outAttrs.hintText = ((WithHint) parent).getHint();
                    break;
                }
                parent = parent.getParent();
            }
        }
        return ic;
    }
}
