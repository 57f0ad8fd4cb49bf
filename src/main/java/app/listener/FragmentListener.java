package app.listener;

import androidx.fragment.app.Fragment;

/**
 * Callback for a fragment, with dismiss and activity-state queries.
 */
public interface FragmentListener {
    public void handleFragment(Fragment fragment);
    public void onDismiss();
    public boolean isActive();
}
