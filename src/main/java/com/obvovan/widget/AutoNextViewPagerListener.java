/*
 * Declares one callback, onSetCurrentItem, that receives an int item.
 */
package com.obvovan.widget;

public interface AutoNextViewPagerListener {
	public void onSetCurrentItem(int item);
}
