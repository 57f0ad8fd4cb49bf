/*
 * Callback that receives the number of a selected page.
 */
package app.ui.adapter;

public interface PageSelectListener {
    public void onPageSelected(int pageNumber);
}
