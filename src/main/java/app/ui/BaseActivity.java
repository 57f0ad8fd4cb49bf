/*
 * Reports whether the activity can still be used: it is not finishing and, from API 17 where
 * isDestroyed exists, it is not destroyed.
 */
package app.ui;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isRunning(){
        return  !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }
}
