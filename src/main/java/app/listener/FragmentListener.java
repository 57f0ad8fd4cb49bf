package app.listener;

import androidx.fragment.app.Fragment;

/**
 * Callback for a fragment, with drawer-opening and tablet queries.
 */
public interface FragmentListener {
    public void handleFragment(Fragment fragment);
    public void openDrawer();
    public boolean isTablet();
}
