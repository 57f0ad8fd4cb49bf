/*
 * Contract for a host that can open and close a drawer, report whether it has one, and set the
 * drawer's fragment.
 */
package com.obvovan.misc;

import androidx.fragment.app.Fragment;

public interface FragmentDrawer {

	void openDrawer();

	void closeDrawer();

	boolean hasDrawer();

	void setDrawerFragment(Fragment fragment);
}
