/*
 * Binds a list row to an endlessly swiping pager of featured series. onBind pulls everything from
 * the OnBindListener: whether featured data should be reloaded, the series list and the page
 * height. It then builds an adapter that reports Integer.MAX_VALUE pages and wraps them onto the
 * list by modulo, and starts far from zero so the user can swipe either way. Tapping a page opens
 * series detail, in a drawer fragment when the listener has one, otherwise in a new activity.
 * setOnBindListener must come before onBind or any page is built, because both read the listener
 * without a null check.
 */
package com.obvovan.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.api.SeriesItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.FragmentDrawer;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.seriesdetail.SeriesDetailFragment;
import com.obvovan.widget.AutoNextViewPager;
import com.obvovan.widget.AutoNextViewPagerListener;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class AutoNextViewPagerHolder extends  RecyclerView.ViewHolder {
    private AutoNextViewPager pager;
    private int pagerPos;

    private static final int PAGER_POSITION_MULTIPLIER = 10;
    private OnBindListener listener;

    AutoNextViewPagerHolder(View itemView) {
        super(itemView);
        pager = (AutoNextViewPager)itemView.findViewById(R.id.manga_pager);
    }

    void setOnBindListener(OnBindListener listener){
        this.listener = listener;
    }

    void onBind(){
        // Returns early and leaves the pager as it was unless a provider exists and reports that
        // featured data needs reloading.
        if(!listener.hasMangaFragmentProvider() || !listener.getMangaFragmentProvider().isReloadFeatured()){
            return;
        }
        ArrayList<SeriesItem> dataList = listener.getFeaturedSeries();
        if(null == dataList || 0 >= dataList.size()){
            pager.setVisibility(View.GONE);
            return;
        }

        pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listener.getPageHeight()));
        // Start far into the endless pager, aligned to the first item, so it can be swiped both ways
        pagerPos = (Integer.MAX_VALUE / dataList.size() / PAGER_POSITION_MULTIPLIER * 2 ) * dataList.size();
        // For the start position above with 4 items: MAX_VALUE/4 = 536870911, /10 = 53687091, *2 =
        // 107374182, *4 = 429496728, and 429496728 % 4 = 0, so the first shown page is item 0.
        PagerAdapter refAdapter = new FeaturedPagerAdapter(dataList);
        pager.setAdapter(refAdapter);
        pager.setCurrentItem(pagerPos);
        // Records whatever item the pager moves to, including its own automatic advances.
        pager.setListener(new AutoNextViewPagerListener() {
            @Override
            public void onSetCurrentItem(int position) {
                pagerPos = position;
            }
        });
    }

    void hide(){
        pager.setVisibility(View.GONE);
    }

    public void show(){
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers a layout with no manga_pager view, where findViewById in the
     * constructor returned null.
     */
    void stopAutoNext(){
        if(null != pager)
            pager.stopAutoNext();
    }
    void startAutoNext() {
        if(null != pager)
            pager.startAutoNext();
    }

    /**
     * Maps an unbounded page index onto the featured list, so the list repeats in a cycle.
     */
    private class FeaturedPagerAdapter extends PagerAdapter {
        ArrayList<SeriesItem> featuredSeries;

        FeaturedPagerAdapter(ArrayList<SeriesItem>list){
            featuredSeries = list;
        }

        @Override
        public int getCount() {
            // The huge count keeps the pager from ever reaching an end in normal use.
            return Integer.MAX_VALUE;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Wraps the page index onto the list, e.g. position 429496729 with 4 items gives index
            // 1.
            int pos = position % featuredSeries.size();
            final SeriesItem item = featuredSeries.get(pos);
            // Inflated without a parent, so the view is added to the container by hand before it
            // is returned.
            final RelativeLayout view = (RelativeLayout) LayoutInflater.from(listener.getActivity())
                    .inflate(R.layout.series_item_featured, null);

            // The click handler reads the series back from this tag instead of capturing it.
            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SeriesItem item = (SeriesItem) view.getTag();
                    // A null entry's page has no series to open.
                    if (item == null) {
                        return;
                    }
                    // A drawer opens the detail fragment in place; without one, a separate detail
                    // activity is started with the series id.
                    if (listener.hasFragmentDrawer()) {
                        FragmentDrawer drawer = listener.getFragmentDrawer();
                        SeriesDetailFragment frag = SeriesDetailFragment.newInstance(item.seriesId, 0);
                        drawer.setDrawerFragment(frag);
                        drawer.openDrawer();
                    }else {
                        Intent i = new Intent(listener.getActivity(), SeriesDetailActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("series_id", item.seriesId);
                        listener.getActivity().startActivity(i);
                    }
                }
            });

            MangaApplication app = MangaApplication.getApp(listener.getActivity());
            TextView title = (TextView)view.findViewById(R.id.tvcaption);
            title.setTypeface(app.getFontMedium());
            // A null list entry still gets a page and typeface, but no title or image.
            if(item != null) {
                title.setText(item.localeName);
                ImageView imageview = (ImageView)view.findViewById(R.id.image);
                // The image is loaded only for a non-empty landscape URL; otherwise the layout's
                // own image stays.
                if(!TextUtils.isEmpty(item.getLocaleLandscapeImageUrl())) {
                    app.getImageLoader().displayImage(
                            item.getLocaleLandscapeImageUrl(), imageview, app.getImageOptionsWithPlaceholder());
                }
            }
            container.addView(view);
            return view;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView from instantiateItem once the pager drops the page.
            container.removeView((View) object);
        }
    }

    /**
     * Supplies the context, flags, sizes, data and navigation targets the holder needs, so it
     * holds no references of its own.
     */
    public interface OnBindListener{
        Activity getActivity();
        boolean hasMangaFragmentProvider();
        boolean hasFragmentDrawer();
        int getPageHeight();
        ArrayList<SeriesItem> getFeaturedSeries();
        MangaFragment.MangaFragmentProvider getMangaFragmentProvider();
        FragmentDrawer getFragmentDrawer();
    }
}
