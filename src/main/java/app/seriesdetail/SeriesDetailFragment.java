/*
 * Shows a series' title, description, favorite toggle and chapter list, and opens a chapter when
 * it is tapped. newInstance stores the series id in the arguments, and onCreate reads it back.
 * onCreateView shows a spinner, refreshes the session, looks the series up in the application,
 * then runs a series state task. On success that task loads the chapters, binds the info and
 * reveals the content. A chapter tap first runs a sync, then either opens the reader or sends the
 * user to the free-trial or login screen. onResume reloads the chapters when premium status has
 * changed since the last load.
 */
package app.seriesdetail;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.Chapter;
import app.api.SeriesSummary;
import app.library.tasks.AddFavoriteTask;
import app.library.tasks.RemoveFavoriteTask;
import app.async.ListUtils;
import app.base.BaseFragment;
import app.tracking.SeriesTracker;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

import java.util.List;

// Shows information about a Series, given its series id
public class SeriesDetailFragment extends BaseFragment {
    long seriesId = 0;
    SeriesSummary series;
    List<Chapter> chapters;
    Animation fadeIn;
    Animation fadeOut;
    /**
     * Read from the application in loadChapters and applied to the favorite image's selected state
     * in bindSeriesInfo.
     */
    boolean favorited = false;
    /**
     * Holds the full info markup, while infoHtmlTrimmed holds a short form. The expand listener
     * swaps between them.
     */
    protected String infoHtml;
    protected String infoHtmlTrimmed;
    protected ChapterAdapter chapterAdapter;
    /**
     * The premium status recorded at the last chapter load, which onResume compares against.
     */
    protected boolean wasLoggedIn;
    /**
     * Set only at the end of bindSeriesInfo, so onResume does not reload before the first load
     * finishes.
     */
    protected boolean dataLoaded;

    private ListView chapterList;
    private TextView infoText;
    private TextView infoExtension;
    private TextView titleText;
    private ImageView favoritesImage;
    private ImageView descriptionImage;
    private View favoritesButton;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private LinearLayout infoLayout;

    /**
     * Packs the series id and the origin code into the arguments, which onCreate reads back.
     */
    public static SeriesDetailFragment newInstance(long seriesId, int intentFrom) {
        SeriesDetailFragment fragment = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putLong("series_id", seriesId);
        args.putInt("intent_from", intentFrom);
        fragment.setArguments(args);
        return fragment;
    }

    // Reads the series id from the arguments when the fragment is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does, or getArguments returns null here.
        seriesId = getArguments().getLong("series_id");
        dataLoaded = false;
    }

    // Builds the view and starts loading the series
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_seriesdetail, container, false);
        titleText = (TextView) rootView.findViewById(R.id.titleText);
        descriptionImage = (ImageView) rootView.findViewById(R.id.description_image);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
        infoText = (TextView) rootView.findViewById(R.id.info);
        chapterList = (ListView) rootView.findViewById(R.id.chapter_listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.seriesdetail_progress);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        favoritesButton = rootView.findViewById(R.id.favorites_button);
        favoritesImage = (ImageView) rootView.findViewById(R.id.favorites_image);
        infoExtension = (TextView) rootView.findViewById(R.id.info_extension);
        fadeIn = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.fade_in);
        // Fill-after keeps the favorite image at the animation's final alpha instead of snapping
        // back.
        fadeIn.setFillAfter(true);
        fadeOut = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.fade_out);
        fadeOut.setFillAfter(true);
        showLoading();

        // If the session refresh fails, nothing here runs, so the spinner stays up and no error
        // text is shown.
        new MangaApplication.SessionRefreshTask(getActivity()) {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Find this series among those the app holds
                    series = getApp().findSeries(seriesId);
                    // A series the application does not hold ends loading with the error text
                    // instead of starting the state task.
                    if (series == null) {
                        showContent();
                        rootView.findViewById(R.id.error_textview).setVisibility(TextView.VISIBLE);
                    }
                    else {
                        createSeriesLoadTask(rootView).execute();
                    }
                }
            }
        }.execute();
        return rootView;
    }

    // On resume: reload the chapters if the login state changed
    @Override
    public void onResume() {
        super.onResume();

        if (dataLoaded) {
            // Compares premium status rather than login status with the stored flag, so a change
            // in premium access triggers a reload.
            boolean loggedIn = isPremium();
            if (loggedIn != wasLoggedIn) {
                wasLoggedIn = loggedIn;
                loadChapters();
            }
        }

        // Redrawing rows picks up progress changes, and re-enabling undoes the disable done when a
        // chapter was tapped.
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
            chapterList.setEnabled(true);
        }
    }

    private View.OnClickListener createExpandListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The selected state of infoExtension records whether the full text is showing.
                if (infoExtension.isSelected()) {
                    infoExtension.setSelected(false);
                    infoExtension.setText(R.string.view_more);

                    if (infoHtmlTrimmed != null) {
                        infoText.setText(Html.fromHtml(infoHtmlTrimmed));
                    }
                    // Scrolls back to the top because collapsing the text can leave the view
                    // scrolled past the shorter content.
                    scrollView.smoothScrollTo(0, 0);
                } else {
                    infoExtension.setSelected(true);
                    infoExtension.setText(R.string.collapse);

                    infoText.setText(Html.fromHtml(infoHtml));
                }
            }
        };
    }

    private View.OnClickListener createFavoriteClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without a network, no add or remove task starts, and only a toast is shown.
                if (!ApiClient.isNetworkAvailable(getActivity())) {
                    showToast(getString(R.string.error_network_unavailable));
                    return;
                }
                // The image's selected state decides the action. A selected image means the series
                // is a favorite, so it is removed.
                if (favoritesImage.isSelected()) {
                    // Untag
                    new RemoveFavoriteTask(getActivity(), series, favoritesImage, fadeOut) {
                        @Override
                        public void onComplete(boolean success, String error) {
                            if (!success) {
                                showToast(error);
                            }
                        }
                    }.execute();
                } else {
                    // Tag
                    new AddFavoriteTask(getActivity(), series, favoritesImage, fadeIn) {
                        @Override
                        public void onComplete(boolean success, String error) {
                            if (!success) {
                                showToast(error);
                            }
                        }
                    }.execute();
                }
            }
        };
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // The chapter opens after the sync whatever its result, since onResult ignores
                // success.
                new MangaApplication.SyncTask(getActivity()) {

                    @Override
                    public void onPreExecute() {
                        super.onPreExecute();
                        // Disable chapter list, re-enable when we come back to this activity
                        chapterList.setEnabled(false);
                    }

                    @Override
                    public void onResult(boolean success) {
                        // For an ArrayAdapter the item id equals the row position, so it indexes
                        // chapters directly.
                        onChapterClick(id);
                    }
                }.execute();
            }
        };
    }

    private void bindSeriesInfo() {
        // The first four characters of published are taken as the year, so published needs at
        // least four characters or substring throws. A year of "0000" becomes empty.
        String publishedYear = series.published.substring(0, 4);
        if ("0000".equals(publishedYear)) {
            publishedYear = "";
        }

        infoHtml = getString(R.string.series_info_html, series.localeName, series.localeDescription, series.authors, series.artist, series.name, publishedYear, series.localeCopyright);

        // Caps the preview at 100 characters. A 250-character description is cut to 100, while a
        // 40-character one keeps all 40.
        int trimHtmlLength = 100;
        if (series.localeDescription.length() < trimHtmlLength) {
            trimHtmlLength = series.localeDescription.length();
        }
        infoHtmlTrimmed = getString(R.string.series_info_html_trimmed, series.localeName, series.localeDescription.substring(0, trimHtmlLength));
        titleText.setText(series.localeName.toUpperCase());
        titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
        infoText.setText(Html.fromHtml(infoHtmlTrimmed));
        descriptionImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));

        infoLayout.setOnClickListener(createExpandListener());
        chapterList.setOnItemClickListener(createItemClickListener());

        ListUtils.enableScrollFocus(scrollView);

        // Favorites
        favoritesImage.setSelected(favorited);
        // The favorite button is shown and wired only for premium users. Others get an invisible
        // button, which still takes its space.
        if (isPremium()) {
            favoritesButton.setVisibility(View.VISIBLE);
            favoritesButton.setOnClickListener(createFavoriteClickListener());
        } else {
            favoritesButton.setVisibility(View.INVISIBLE);
        }

        // Landscape image
        if (!TextUtils.isEmpty(series.getLocaleLandscapeImageUrl())) {
            getApp().getImageLoader().displayImage(series.getLocaleLandscapeImageUrl(), descriptionImage, getApp().getDefaultOptions());
        }

        dataLoaded = true;
    }

    private void loadChapters() {
        SeriesTracker.setSeriesName(series.localeName);
        // The favorite state is read before bindSeriesInfo applies it to the image.
        favorited = getApp().isFavorite(series);
        // The application's chapter list is reversed before display, and the reversed order is the
        // one onChapterClick indexes.
        chapters = ListUtils.reverseList(getApp().getChapters());
        chapterAdapter = new ChapterAdapter(getActivity(), chapters);
        chapterList.setAdapter(chapterAdapter);

        // Update listview height
        ListUtils.measureListView(chapterList);

        bindSeriesInfo();
    }

    private MangaApplication.SeriesStateTask createSeriesLoadTask(final View rootView) {
        return new MangaApplication.SeriesStateTask(getActivity(), series, false) {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Recorded before loading, so the first onResume afterwards sees no change and
                    // skips a reload.
                    wasLoggedIn = isPremium();
                    loadChapters();
                    showContent();
                }
                else {
                    showContent();
                    rootView.findViewById(R.id.error_textview).setVisibility(TextView.VISIBLE);
                }
            }
        };
    }

    private void showLoading() {
        scrollView.setVisibility(ScrollView.INVISIBLE);
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void showContent() {
        scrollView.setVisibility(ScrollView.VISIBLE);
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    private void onChapterClick(long position) {
        // The position arrives as a long and is narrowed to int to index the list.
        Chapter selectedChapter = chapters.get((int) position);

        // A locked chapter needs a premium user
        if (!getApp().isPremium() && chapters.get((int) position).isLocked()) {
            // Logged-in users are sent to the free-trial screen. Others are sent to login with this
            // series and chapter.
            if (getApp().isLoggedIn()) {
                startActivity(new Intent(getActivity(), FreeTrialActivity.class));
            } else {
                // Regular guest mode, show login view
                LoginActivity.start(series, selectedChapter, getActivity());
            }
        } else {
            openChapter(selectedChapter);
        }
    }

    private void openChapter(Chapter chapter) {
        final Intent intent = new Intent(getActivity(), ViewMangaActivity.class);
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
        // The series id is cast to long, so the reader receives a long extra under "series_id".
        intent.putExtra("series_id", (long)chapter.getSeriesId());
        intent.putExtra("chapter_id", chapter.getChapterId());
        // A page of 0 adds no extra, so the reader starts from its own default page.
        if (chapter.getCurrentPage() != 0) {
            intent.putExtra("page_num", chapter.getCurrentPage());
        }
        startActivity(intent);
        // Fading in and out replaces the default activity transition.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
