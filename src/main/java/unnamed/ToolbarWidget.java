/*
 * Declares the toolbar operations a caller can use: setting the window callback and title,
 * showing, hiding and querying the overflow menu, collapsing an expanded action view, initialising
 * a menu with a presenter callback, setting the icon, and dismissing popup menus.
 */
package unnamed;

import android.support.v7.view.menu.MenuPresenter;
import android.view.Menu;
import android.view.Window;

public interface ToolbarWidget {
    public void setWindowCallback(Window.Callback callback);
    public boolean hasExpandedActionView();
    public boolean showOverflowMenu();
    public void collapseActionView();
    public boolean hideOverflowMenu();
    public boolean isOverflowMenuShowing();
    public void initMenu(Menu menu, MenuPresenter.Callback cb);
    public boolean canShowOverflowMenu();
    public void setIcon(int resId);
    public void dismissPopupMenus();
    public void setWindowTitle(CharSequence title);
}
