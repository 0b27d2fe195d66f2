/*
 * Builds static snapshots of views for transitions and combines animators. createSnapshotView maps
 * the target's bounds into the scene view's coordinates with a matrix, then has createBitmap draw
 * the target through that matrix into a size-capped bitmap and shows it in an ImageView laid out
 * at the mapped bounds. createBitmap may briefly move a detached target into the scene view's
 * overlay and always puts it back at its old index.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TransitionUtils {
  /**
   * Evaluated once when the class loads, so later checks cost nothing.
   */
  public static final boolean KITKAT_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  public static final boolean JELLY_BEAN_MR2_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  public static final boolean P_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

  public static View createSnapshotView(
      ViewGroup scenePagerView, View target, View nestedScrollingChild) {
    // Create a view which snapshots the target view
    Matrix matrix = new Matrix();
    // Starting with the negated scroll offset makes the snapshot match what is currently scrolled
    // into view in the nested scrolling child.
    matrix.setTranslate(-nestedScrollingChild.getScrollX(), -nestedScrollingChild.getScrollY());

    MatrixUtils.transformMatrixToGlobal(target, matrix);
    MatrixUtils.transformMatrixToLocal(scenePagerView, matrix);

    // Mapping the target's full rectangle through the matrix gives its box in scene coordinates;
    // the rounded edges set the snapshot's size and position.
    RectF bounds = new RectF(0, 0, target.getWidth(), target.getHeight());
    matrix.mapRect(bounds);
    int left = Math.round(bounds.left);
    int top = Math.round(bounds.top);
    int right = Math.round(bounds.right);
    int bottom = Math.round(bounds.bottom);
    ImageView snapshot = new ImageView(target.getContext());
    snapshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
    Bitmap bitmap = createBitmap(target, matrix, bounds, scenePagerView);

    // With a null bitmap the snapshot is still sized and placed, just empty.
    if (bitmap != null) {
      snapshot.setImageBitmap(bitmap);
    }

    // Exact measure specs and a direct layout give the ImageView its final size and position
    // without waiting for a layout pass.
    snapshot.measure(
        View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
    snapshot.layout(left, top, right, bottom);
    return snapshot;
  }

  public static Bitmap createBitmap(View target, Matrix matrix, RectF bounds, ViewGroup scenePagerView) {
    Bitmap bitmap = null;
    ViewGroup parent = null;
    int index = 0;
    boolean translationReset;
    boolean scenePagerViewAttached;

    // Before KitKat attachment cannot be queried, so both flags are false and the target is drawn
    // where it is.
    if (KITKAT_OR_LATER) {
      translationReset = !target.isAttachedToWindow();
      scenePagerViewAttached =
          (scenePagerView != null) ? scenePagerView.isAttachedToWindow() : false;
    } else {
      translationReset = false;
      scenePagerViewAttached = false;
    }

    // A detached target can only be drawn through an attached scene view; without one the method
    // gives up and returns null.
    if (JELLY_BEAN_MR2_OR_LATER && translationReset) {
      if (!scenePagerViewAttached) {
        return null;
      }
      // Draw the detached target through the scene view's overlay, then put it back afterwards
      parent = (ViewGroup) target.getParent();
      // The index is saved so the target can go back to the same position among its siblings.
      index = parent.indexOfChild(target);
      scenePagerView.getOverlay().add(target);
    }

    int width = Math.round(bounds.width());
    int height = Math.round(bounds.height());
    if (width > 0 && height > 0) {
      // Limit the bitmap to at most 1048576 pixels
      float scale = Math.min(1f, 1048576f / (width * height));
      width = Math.round(width * scale);
      height = Math.round(height * scale);
      // The caller's matrix is changed in place: moving the bounds' corner to the origin and then
      // scaling makes the drawing start at the bitmap's top-left.
      matrix.postTranslate(-bounds.left, -bounds.top);
      matrix.postScale(scale, scale);
      // From API 28 the target is recorded into a Picture and the bitmap is made from it; earlier
      // versions draw straight into an ARGB_8888 bitmap.
      if (P_OR_LATER) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        canvas.concat(matrix);
        target.draw(canvas);
        picture.endRecording();
        bitmap = Bitmap.createBitmap(picture);
      } else {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.concat(matrix);

        target.draw(canvas);
      }
    }

    // Undoes the overlay move so the target returns to its original parent and index.
    if (JELLY_BEAN_MR2_OR_LATER && translationReset) {
      scenePagerView.getOverlay().remove(target);
      parent.addView(target, index);
    }
    return bitmap;
  }

  /**
   * Returns whichever animator is not null, null when both are, and otherwise a set that starts
   * both together.
   */
  public static Animator mergeAnimators(Animator animator1, Animator animator2) {
    if (animator1 == null) {
      return animator2;
    }
    if (animator2 == null) {
      return animator1;
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(animator1, animator2);
    return animatorSet;
  }
}
