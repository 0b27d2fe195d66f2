package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

public class ResourceHelper {

  /**
   * Loads by resource id through AppCompatResources first. It falls back to the TypedArray's own value
   * when the attribute is an inline value (id 0) or the lookup returns null.
   */
  public static Drawable readDrawable(Context context, TypedArray a, int index) {
    if (a.hasValue(index)) {
      int id = a.getResourceId(index, 0);
      if (id != 0) {
        Drawable drawable = AppCompatResources.getDrawable(context, id);
        if (drawable != null) {
          return drawable;
        }
      }
    }
    return a.getDrawable(index);
  }

  /**
   * Same fallback order as readDrawable.
   */
  public static ColorStateList readColorStateList(Context context, TypedArray a, int index) {
    if (a.hasValue(index)) {
      int id = a.getResourceId(index, 0);
      if (id != 0) {
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, id);
        if (colorStateList != null) {
          return colorStateList;
        }
      }
    }
    return a.getColorStateList(index);
  }
}
