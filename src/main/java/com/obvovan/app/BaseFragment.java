package com.obvovan.app;

import android.os.Build;
import androidx.fragment.app.Fragment;
import android.widget.Toast;

import com.obvovan.misc.FragmentDrawer;

public class BaseFragment extends Fragment {
	/**
	 * Gets the {@link FragmentDrawer}, if any, that this fragment is in.
	 *
	 * @return The {@link FragmentDrawer}, otherwise null.
	 */
	protected FragmentDrawer getFragmentDrawer() {
		return hasFragmentDrawer() ? ((FragmentDrawer) getActivity()) : null;
	}

	/**
	 * Whether this Fragment is in a {@link FragmentDrawer}.
	 */
	protected boolean hasFragmentDrawer() {
		// True only when the activity implements FragmentDrawer and reports that it has a drawer;
		// a drawer activity without a drawer counts as none.
		return getActivity() instanceof FragmentDrawer && ((FragmentDrawer) getActivity()).hasDrawer();
	}

	/**
	 * Returns whether the activity is not finishing and the fragment is added.
	 */
	protected boolean isActivityActive() {
		// isDestroyed exists only from API 17, so older versions rely on the isFinishing check
		// alone.
		return isAdded() && getActivity() != null &&
				!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed());
	}

	/**
	 * Get the application.
	 * @return Application
	 */
	protected MangaApplication getApplication() {
		return MangaApplication.from(this);
	}

	/**
	 * Determines if the user is logged in or not.
	 * @return True if the user is logged in, false otherwise.
	 */
	protected boolean isLoggedIn() {
		return getApplication().isLoggedIn();
	}

	/**
	 * Show short toast message
	 * @param message Message to show
	 */
	protected void showShortToast(String message) {
		// Toasts are skipped when the fragment is detached or the activity is finishing, since
		// there is then no usable activity context.
		if (isActivityActive()) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
}
