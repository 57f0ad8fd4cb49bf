package app.async;

import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import app.api.SeriesSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for lists, ListViews and ScrollViews
 */
public final class ListUtils {

    /**
     * A null list gives an empty list rather than null. The result is always a new list, and the
     * input is left unchanged.
     */
    public static <T> List<T> reverseList(List<T> list) {
        List<T> reversedList = null;
        if(list != null) {
            reversedList = new ArrayList<>(list.size());
            for (int i = list.size() - 1; i >= 0; i--) {
                reversedList.add(list.get(i));
            }
        }
        else {
            reversedList = new ArrayList<>();
        }

        return reversedList;
    }

    /**
     * A null input gives null, not an empty array. Every element must implement Parcelable, or the
     * cast throws ClassCastException.
     */
    public static <T> Parcelable[] toParcelableArray(ArrayList<T> arrayList)
    {
        Parcelable[] array = null;
        if(arrayList == null)
        {
            array = null;
        }
        else
        {
            array = new Parcelable[arrayList.size()];
            for(int i = 0; i < arrayList.size(); i++)
            {
                array[i] = (Parcelable)arrayList.get(i);
            }
        }
        return array;
    }

    public static void measureListView(ListView listItemList) {

        // Measure all the items to give the list its full height.
        final int width = listItemList.getWidth();
        int totalHeight = 0;
        ListAdapter listAdapter = listItemList.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // AT_MOST lets each item be narrower than the list but never wider. Items are measured
        // before the list is laid out, when getWidth may still be 0.
        int mWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View item = listAdapter.getView(i, null, listItemList);
            item.measure(mWidthMeasureSpec, 0);

            // Measure the child view and collect the height
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listItemList.getLayoutParams();
        // One divider goes between each pair of items. For example, 3 items of 50 with 2px
        // dividers gives 150 + 4 = 154. An empty adapter gives 0.
        params.height = totalHeight + (listItemList.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listItemList.setLayoutParams(params);
        listItemList.requestLayout();
    }

    // Makes the scroll view focusable and lets it take focus when touched.
    public static void enableScrollFocus(ScrollView scrollView) {
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        // setting on Touch Listener for handling the touch inside ScrollView
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the scroll view still handle the touch and scroll normally
                // after it takes focus.
                v.requestFocusFromTouch();
                return false;
            }
        });
    }

    public static ArrayList<SeriesSummary> filterByTitle(String filter, ArrayList<SeriesSummary> unfiltered) {
        // A null or empty filter returns the original list object itself, not a copy.
        if ((filter != null && !filter.isEmpty())) {

            // Save filtered results to a temp list
            ArrayList<SeriesSummary> filteredList = new ArrayList<>();
            if (!"".equalsIgnoreCase(filter)) {
                if (unfiltered != null && unfiltered.size() > 0) {
                    for (SeriesSummary u : unfiltered) {
                        // The match ignores case and looks for a substring. A null localeName
                        // would throw here.
                        if (u.localeName.toLowerCase().contains(filter.toLowerCase())) {
                            filteredList.add(u);
                        }
                    }
                }
            }
            return filteredList;
        }
        return unfiltered;
    }
}
