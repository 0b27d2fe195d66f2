/*
 * Keeps two visibilities apart: the one currently shown, and the last one set through
 * setVisibility. setVisibilityInternal with false changes only what is shown, so code can hide the
 * button for a while and restore the earlier choice from getUserSetVisibility.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityImageButton  extends ImageButton
{
    public int userSetVisibility;

    public VisibilityImageButton(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public VisibilityImageButton(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
        // Starts from the visibility the superclass constructor applied, such as one given in the
        // layout.
        userSetVisibility = this.getVisibility();
    }

    public final void setVisibilityInternal(int visibility, boolean isUserVisibility)
    {
        super.setVisibility(visibility);
        if (isUserVisibility) {
            userSetVisibility = visibility;
        }
    }

    public final int getUserSetVisibility()
    {
        return userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility)
    {
        setVisibilityInternal(visibility, true);
    }
}
