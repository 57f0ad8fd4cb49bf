/*
 * Base activity giving subclasses a check that it is neither finishing nor, on API 17 and later
 * where isDestroyed exists, destroyed.
 */
package com.obvovan.main;

import android.os.Build;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {

    protected boolean isActivityActive() {
        return isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) ? false : true;
    }

}
