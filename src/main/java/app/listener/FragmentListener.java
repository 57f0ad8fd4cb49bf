package app.listener;

import b.i.a.c_2;

/**
 * Callback for a c_2 fragment, with dismiss and activity-state queries.
 */
public interface FragmentListener {
    public void handleFragment(c_2 fragment);
    public void onDismiss();
    public boolean isActive();
}
