package unnamed;

import android.support.v4.app.Fragment;

/**
 * Common base of the fragments hosted by Home (support-library Fragment).
 */
public class BaseFragment extends Fragment {
}
