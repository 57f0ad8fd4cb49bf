package app.base;

import android.os.Build;
import android.widget.Toast;

import app.listener.FragmentListener;

import androidx.fragment.app.Fragment;

import com.obvovan.app.MangaApplication;

/**
 * Shared base for the app's fragments; every helper here reaches the host activity through getActivity(), so
 * each must tolerate running before attach or after detach.
 */
public class BaseFragment extends Fragment {
	public MangaApplication getApp() {
		return MangaApplication.from(this);
	};
	
	public FragmentListener getDrawerHost() {
		return hasDrawerHost() ? (FragmentListener) getActivity() : null;
	};

	public boolean hasDrawerHost() {
		return getActivity() instanceof FragmentListener
				&& ((FragmentListener) getActivity()).isTablet();
	};

	/**
	 * True only while attached and the activity is neither finishing nor destroyed; isDestroyed()
	 * exists from API 17, so older devices skip that check.
	 */
	public boolean isActive() {
		return
            isAdded() &&
            getActivity() != null &&
            !getActivity().isFinishing() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed());
	};

    public boolean isPremium() {
        return getApp().isLoggedIn();
    };
    
    /**
     * Silently drops the message when the fragment is not active, so callers need no lifecycle
     * check of their own.
     */
    public void showToast ( String toastMessage ) {
        
        if ( isActive() ) {
            
            Toast.makeText( this.getActivity(),
                            toastMessage,
                            Toast.LENGTH_SHORT ).show();
        }
    }
}
