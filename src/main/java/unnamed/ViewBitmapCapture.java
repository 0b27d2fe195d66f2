package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Makes an empty, mutable bitmap the size of a view, for the caller to draw the view on. A view
 * that has not been laid out yet gets its measured size; at least 1x1 is returned.
 */
public class ViewBitmapCapture {

    public final Context context;
    public final View view;

    public ViewBitmapCapture(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public Bitmap toBitmap() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    }
}
