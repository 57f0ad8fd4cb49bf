/*
 * Drives a RecyclerView row that holds a looping pager of featured series. The host supplies the
 * activity, the series list, the row height and a data source. bind rebuilds the pager only when
 * the host is available and the data source's consumeTabReset returns true. It starts deep inside
 * a near-endless page range so the user can swipe either way. FeaturedPagerAdapter maps each page
 * position onto the list by remainder, and a tapped page opens that series' details through the
 * host's fragment listener or a new activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.api.SeriesSummary;
import app.listener.FragmentListener;
import app.ui.adapter.PageSelectListener;
import app.seriesdetail.SeriesDetailFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.widget.AutoNextViewPager;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class SeriesFeaturedHolder extends RecyclerView.ViewHolder {


    /**
     * Current pager page, set when bind starts the pager and updated by the page-select listener.
     */
    public int position;

    public FeaturedHost host;

    public AutoNextViewPager pager;

    public SeriesFeaturedHolder(View view) {
        super(view);
        pager=(AutoNextViewPager)view.findViewById(R.id.manga_pager);
    }

    /**
     * Everything the holder and its pager adapter need from the screen that owns them.
     */
    public interface FeaturedHost {
        public boolean isAvailable();
        public Activity getActivity();
        public FragmentListener getFragmentListener();
        public boolean hasFragmentListener();
        public ArrayList<SeriesSummary> getSeriesList();
        public MangaTabFragment.MangaTabCallback getDataSource();
        public int getHeight();
    }


    public void setHost(FeaturedHost host){
        this.host=host;
    }

    public void hidePager(){
        pager.setVisibility(View.GONE);
    }

    public void showPager(){
        pager.setVisibility(View.VISIBLE);
    }

    public void bind(){
        // Both conditions gate the rebuild, so rebinding the same holder leaves the running pager
        // and its page untouched when no reset is reported.
        if(host.isAvailable() && host.getDataSource().consumeTabReset())
        {
            ArrayList<SeriesSummary> list=host.getSeriesList();
            if(list != null && list.size() > 0)
            {
                pager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.getHeight()));
                // A multiple of the list size about a fifth of the way into the range, so it maps
                // to the first item. With 3 items: 2147483647 / 3 = 715827882, / 10 = 71582788, *
                // 2 = 143165576, * 3 = 429496728, and 429496728 % 3 = 0.
                position = Integer.MAX_VALUE / list.size() / 10 * 2 * list.size();

                FeaturedPagerAdapter adapter = new FeaturedPagerAdapter(list);
                pager.setAdapter(adapter);
                pager.setCurrentItem(position);
                pager.setListener(new PageSelectListener() {
                    @Override
                    public void onPageSelected(int position) {
                       SeriesFeaturedHolder.this.position=position;
                    }
                });
            }
            else
            {
                // An empty or missing list hides the pager; showPager must be called to make it
                // visible again.
                pager.setVisibility(View.GONE);
            }
        }
    }

    public void resumePager(){
        if(pager != null)
        {
            pager.start();
        }
    }

    public void pausePager(){
        if(pager != null)
        {
           pager.stop();
        }
    }

    public class FeaturedPagerAdapter extends PagerAdapter {
        public ArrayList<SeriesSummary> items;

        public FeaturedPagerAdapter(ArrayList<SeriesSummary> items)
        {
            this.items = items;
        }   // end constructor

        // Page count: effectively endless so the pager can loop.
        @Override
        public int getCount()
        {
            return Integer.MAX_VALUE;
        }

        // Whether the page view belongs to the given key object.
        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == o;
        }

        // Creates the page for a position, wrapping around the item list.
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Position 429496729 with 3 items becomes 1, the second series.
            position = position % items.size();
            SeriesSummary series = items.get(position);

            RelativeLayout layout = (RelativeLayout)LayoutInflater.from(
                    host.getActivity()).inflate(R.layout.series_item_featured, null);
            layout.setTag(series);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SeriesSummary series = (SeriesSummary)v.getTag();
                // With a fragment listener the details open as a fragment, with 0 as the second
                // argument, and the drawer is opened; otherwise a new task starts the detail
                // activity.
                if(host.hasFragmentListener())
                {
                    FragmentListener listener = host.getFragmentListener();
                    listener.handleFragment(SeriesDetailFragment.newInstance(series.seriesId, 0));
                    listener.openDrawer();
                }
                else
                {
                    Intent intent = new Intent(host.getActivity(), SeriesDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("series_id", series.seriesId);
                    host.getActivity().startActivity(intent);
                }
                }
            });

            MangaApplication app = MangaApplication.from(host.getActivity());
            TextView caption = (TextView)layout.findViewById(R.id.tvcaption);
            caption.setTypeface(app.getSemiboldFont());

            if(series != null)
            {
                caption.setText(series.localeName);
                ImageView image = (ImageView)layout.findViewById(R.id.image);

                // The landscape image is loaded only when its URL is non-empty; otherwise the
                // layout's own image stays.
                if(!TextUtils.isEmpty(series.getLocaleLandscapeImageUrl()))
                {
                    app.getImageLoader().displayImage(series.getLocaleLandscapeImageUrl(), image, app.getDefaultOptions());
                }   // end if
            }   // end if

            container.addView(layout);
            return layout;
        }

        // Removes the page view for a position.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added, since the key object is that view.
            container.removeView((View)object);
        }
    }
}
