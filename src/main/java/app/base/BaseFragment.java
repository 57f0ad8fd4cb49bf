package app.base;

import android.os.Build;
import android.widget.Toast;

import app.listener.FragmentListener;

import b.i.a.c_2;

import com.obvovan.app.MangaApplication;

/**
 * Shared base for the app's fragments; every helper here reaches the host activity through e(), so
 * each must tolerate running before attach or after detach.
 */
public class BaseFragment extends c_2 {
	public MangaApplication getApp() {
		return MangaApplication.from(this);
	};
	
	public FragmentListener getFilterHost() {
		return hasFilterHost() ? (FragmentListener) e() : null;
	};

	public boolean hasFilterHost() {
		return e() instanceof FragmentListener
				&& ((FragmentListener) e()).canHandleFragments();
	};

	/**
	 * True only while attached and the activity is neither finishing nor destroyed; isDestroyed()
	 * exists from API 17, so older devices skip that check.
	 */
	public boolean isActive() {
		return
            D() &&
            e() != null &&
            !e().isFinishing() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !e().isDestroyed());
	};

    public boolean isPremium() {
        return getApp().isGuest();
    };
    
    /**
     * Silently drops the message when the fragment is not active, so callers need no lifecycle
     * check of their own.
     */
    public void showToast ( String toastMessage ) {
        
        if ( isActive() ) {
            
            Toast.makeText( this.e(),
                            toastMessage,
                            Toast.LENGTH_SHORT ).show();
        }
    }
}
