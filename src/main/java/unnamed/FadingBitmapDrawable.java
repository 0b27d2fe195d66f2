package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

import unnamed.ImageLoader.LoadedFrom;

/*********************************************************
 * this class is for fade-in bitmap and placeHolder Drawable objects together over a duration of 200ms.
 ***********************************************************/
public final class FadingBitmapDrawable extends BitmapDrawable {
	/**
	 * Fade length in milliseconds.
	 */
	private static final int FADE_DURATION = 200;
    /**
     * Shared by all instances and recoloured on every corner draw, so corners must be drawn on one
     * thread.
     */
    public static final Paint FRAME_PAINT = new Paint();

	public final float density;
	public final boolean hasCorner;
	public final LoadedFrom loadedFrom;
	public boolean fading;
	
	/** The drawable that we are transitioning from. */
    public Drawable placeholder;

    /** Current alpha, initially 255 (opaque). */
    public int alpha = 255;

    /** Uptime in milliseconds when the fade started. */
    public long startTimeMillis;

	

    
    
	/**
	 * Only bitmaps not loaded from memory, and not flagged as flickering, fade in. All others draw
	 * fully opaque at once.
	 */
	public FadingBitmapDrawable(Context context, Bitmap bitmap, Drawable placeholder, LoadedFrom loadedFrom,
								 boolean noFade, boolean showCorner) {
		super(context.getResources(), bitmap);
		hasCorner = showCorner;
		this.density = context.getResources().getDisplayMetrics().density;
		this.loadedFrom = loadedFrom;

		// determine if fading or not
		boolean isFading = loadedFrom != ImageLoader.LoadedFrom.MEMORY && !noFade;
		if (isFading) {
            this.placeholder = placeholder;
            fading = true;
            startTimeMillis = SystemClock.uptimeMillis();
        }
	}

    
    /**
     * Sets an ImageView to a transitioning drawable from its current drawable to the provided
     * bitmap.
     *
     * @param context (Context) current context
     * @param bitmapToShow (Bitmap) bitmap to transition to.
     */
    public static void setFadingImage(ImageView target, Context context, Bitmap bitmapToShow, LoadedFrom loadedFrom,
    								  boolean noFade, boolean showCorner) {
        Drawable fromDrawable = target.getDrawable();
		// Stops a running animation before it becomes the placeholder drawn under the fade.
		if (fromDrawable instanceof AnimationDrawable)
            ((AnimationDrawable) fromDrawable).stop();
        target.setImageDrawable(new FadingBitmapDrawable(context, bitmapToShow, fromDrawable, loadedFrom, noFade, showCorner));
    }
    
    /**
     * Simply set the image, but start animation for GIF 
     */
    public static void setImageWithAnimation(ImageView target , Drawable bitmapToShow) {
		target.setImageDrawable(bitmapToShow);
    	// The drawable is started only after it is attached to the view.
    	if (target.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) target.getDrawable()).start();
    }
   
    
	/**
	 * Builds a right-triangle path whose two legs of length vLength start at point.
	 */
	public static Path createTrianglePath(Point point, int vLength) {
		// local variable
		Point pX, pY;
		
		// The legs run along +x and +y from point. With the default fill style, the open path is
		// filled as if closed.
		pX = new Point(point.x + vLength, point.y);
		pY = new Point(point.x, point.y + vLength);
		
		Path path = new Path();
		path.moveTo(point.x, point.y);	// start point
		path.lineTo(pX.x, pX.y);		// draw a line from current x-position to provided x-position
		path.lineTo(pY.x, pY.y);
		
		return path;		
	}
	
	
	
	/**
     * Corners
     * @param canvas (Canvas)
     */
    public final void drawCorner(final Canvas canvas) {
    	// styling
    	FRAME_PAINT.setColor(Color.WHITE);
    
    	// draw point
		canvas.drawPath(createTrianglePath(new Point(0, 0), (int) (16 * density)), FRAME_PAINT);
		
		// A white 16dp triangle drawn first, then a 15dp one in the source colour on top, leaves a
		// thin white edge along the hypotenuse. For example, at density 2 the triangles are 32px
		// and 30px.
		FRAME_PAINT.setColor(loadedFrom.color);
		canvas.drawPath(createTrianglePath(new Point(0, 0), (int)(15*density)), FRAME_PAINT);		
	}
    
	
    
	@Override
	public void draw(final Canvas canvas) {
		if (!fading){
    		super.draw(canvas);
    	} else {
	        // Fraction of the fade done, e.g. 100 ms elapsed gives 0.5, so an alpha of 255 draws
	        // at 127.
	        float normalized = (float) (SystemClock.uptimeMillis() - startTimeMillis) / FADE_DURATION;
	        if (normalized >= 1f) {
	            // Animation is finished.
	            fading = false;
	            // Once finished, the placeholder is released and later draws skip the timing math.
	            placeholder = null;
	            super.draw(canvas);
	        } else {
	            // Draw transitioning layers with specified opacity.
	            if (placeholder != null)
	            	placeholder.draw(canvas);
	            
	            // The alpha is lowered only for this draw, then restored, so the stored alpha
	            // stays the target value.
	            super.setAlpha((int) (alpha * normalized));
	            super.draw(canvas);
	            super.setAlpha(alpha);
	            
	            // if Android API <= 10
	            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	                // On these older levels the drawable asks for its own redraws to keep the fade
	                // advancing.
	                invalidateSelf();
	            }
	        }
        }
    	
    	
    	
    	
    	// The corner is drawn on top in every state, whether fading or not.
    	if (hasCorner)
    		drawCorner(canvas);
    } // draw
	
	
	
	@Override
	public void onBoundsChange(Rect bounds) {
		// Keeps the placeholder in the same rect as the bitmap so the two layers line up.
		if (placeholder != null)
			placeholder.setBounds(bounds);
		super.onBoundsChange(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		// Stored so the fade in draw can scale toward it and restore it afterwards.
		this.alpha = alpha;
		if (placeholder != null)
			placeholder.setAlpha(alpha);
		super.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (placeholder != null)
			placeholder.setColorFilter(cf);
		super.setColorFilter(cf);
	}
   
	
	
}
