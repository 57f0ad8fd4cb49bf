package app.ui;

import android.annotation.TargetApi;
import android.os.Build;

public abstract class BaseActivity extends b.i.a.d_2 {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActive2(){
        // isDestroyed() only exists from JELLY_BEAN_MR1. Older devices rely on isFinishing()
        // alone.
        return  !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }
}
