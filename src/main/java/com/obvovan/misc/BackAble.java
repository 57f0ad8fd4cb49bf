/*
 * Declares a single callback that an implementer runs with the current Activity passed in.
 */
package com.obvovan.misc;

import android.app.Activity;

public interface BackAble {
	 void onBack(Activity act);
}
