/*
 * Binds bookmarked reader pages to grid cells, each showing a title, chapter and page info, a
 * cover thumbnail and a bookmark toggle. getView reuses recycled cells through a tagged view
 * holder and stores the page on the clickable views, so each listener reads the page bound at
 * click time. Tapping the cover opens the reader at that page. Tapping the toggle runs an add or
 * remove task chosen by the icon's selected state, which getView first sets from the page's active
 * flag.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ReaderPage;
import app.library.tasks.AddBookmarkTask;
import app.library.tasks.RemoveBookmarkTask;
import com.obvovan.app.MangaApplication;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<ReaderPage> {
    public Context context = null;
    public List<ReaderPage> bookmarks = null;
    public LayoutInflater inflater = null;
    /**
     * Fade animations loaded once in the constructor and handed to every add or remove task,
     * shared by all cells.
     */
    public Animation fadeIn = null;
    public Animation fadeOut = null;

    public static class BookmarkViewHolder {
        public View imageLayout = null;
        public TextView title = null;
        public TextView info = null;
        public ImageView cover = null;
        public View bookmarkButton = null;
        public ImageView bookmarkIcon = null;
    }   // end BookmarkViewHolder

    /**
     * The context passed here is kept for starting the reader and for reaching the application's
     * image loader.
     */
    public BookmarksAdapter(Context context, List<ReaderPage> bookmarks)
    {
        super(context, R.layout.bookmarks_item_grid, bookmarks);
        this.context = context;
        this.bookmarks = bookmarks;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BookmarkViewHolder viewHolder = null;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.bookmarks_item_grid, parent, false);
        }
        else
        {
            // A recycled cell normally carries its holder as the tag; if the tag is null, the
            // holder is rebuilt below.
            viewHolder = (BookmarkViewHolder)convertView.getTag();
        }

        if(viewHolder == null)
        {
            viewHolder = new BookmarkViewHolder();
            viewHolder.imageLayout = convertView.findViewById(R.id.image_layout);
            viewHolder.title = (TextView)convertView.findViewById(R.id.tvcaption);
            viewHolder.info = (TextView)convertView.findViewById(R.id.tvinfo);
            viewHolder.cover = (ImageView)convertView.findViewById(R.id.image);

            viewHolder.bookmarkButton = convertView.findViewById(R.id.bookmark_button);
            viewHolder.bookmarkIcon = (ImageView)convertView.findViewById(R.id.bookmark_image);
            convertView.setTag(viewHolder);
        }   // end if

        final ReaderPage page = bookmarks.get(position);
        // The click handler reads the page back from this tag, so it opens the page bound on the
        // latest getView call.
        viewHolder.imageLayout.setTag(page);
        viewHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ReaderPage page = (ReaderPage)v.getTag();
            Intent intent = new Intent(context, ViewMangaActivity.class);
            intent.putExtra("intent_from", 2);
            intent.putExtra("series_id", page.seriesId);
            intent.putExtra("chapter_id", page.chapterId);
            intent.putExtra("page_id", page.pageId);
            context.startActivity(intent);
            }
        });
        viewHolder.title.setText(page.title);

        viewHolder.title.setTypeface(MangaApplication.from(viewHolder.imageLayout.getContext()).getSemiboldFont());
        // For example, chapter 5 page 12 shows as "Ch. 5, Pg. 12".
        viewHolder.info.setText("Ch. "+page.chapterNumber+", Pg. "+page.pageNumber);
        viewHolder.info.setTypeface(MangaApplication.from(viewHolder.imageLayout.getContext()).getSemiboldFont());

        // The icon's selected state mirrors the page's active flag, and the toggle listener below
        // uses it to choose between removing and adding.
        if(page.active)
        {
            viewHolder.bookmarkIcon.setSelected(true);
        }
        else
        {
            viewHolder.bookmarkIcon.setSelected(false);
        }

        viewHolder.bookmarkButton.setTag(page);
        viewHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Without a network connection only a short toast is shown and no task starts.
                if (!ApiClient.isNetworkAvailable(v.getContext()))
                {
                    Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                }

                final ReaderPage page=(ReaderPage) v.getTag();
                // The icon is looked up inside the clicked button, so it must be a descendant of
                // bookmark_button in the cell layout.
                final ImageView icon= (ImageView) v.findViewById(R.id.bookmark_image);


                // Selected means bookmarked, so a click on a selected icon removes the bookmark
                // and any other click adds it.
                if(icon.isSelected()){

                    new RemoveBookmarkTask(v.getContext(), page, icon, fadeOut) {
                        @Override
                        public void onComplete(boolean success, String errorMessage) {
                            if (success) {
                        // The icon flips only after the task reports success; on failure it keeps
                        // its old state and the task's error message is toasted.
                        icon.setSelected(false);
                        }
                        else {
                        Toast.makeText(v.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        }
                    }.execute();

                }
                else {

                    new AddBookmarkTask(v.getContext(), page, icon, fadeIn) {
                        @Override
                        public void onComplete(boolean success, String errorMessage) {
                            if (success) {
                        icon.setSelected(true);
                        } else {
                        Toast.makeText(v.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        }
                    }.execute();
                }
                
            }   // end OnCLickListener

        });



        // A cover is requested only for a non-empty thumbnail URL, through the shared loader with
        // the application's cover options.
        if(!"".equalsIgnoreCase(page.thumbUrl))
        {
            MangaApplication app = MangaApplication.from(context);
            app.getImageLoader().displayImage(page.thumbUrl, viewHolder.cover, app.getCoverOptions());
        }   // end if

        return convertView;
    }

}
