/*
 * Grid adapter for saved bookmarks, where each cell shows the series name, chapter and page, a
 * thumbnail and a bookmark toggle. Tapping a cell opens the reader at the bookmarked series,
 * chapter and page. Tapping the toggle runs an add or remove task in the background, chosen by the
 * toggle image's selected state, and flips that state only when the task succeeds. Cells are
 * recycled through a holder kept in the view's tag. The item itself is stored in the clickable
 * views' tags, so every listener reads the item currently bound there.
 */
package com.obvovan.main;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.api.BookmarkItem;
import com.obvovan.api.Network;
import com.obvovan.api.tasks.AddBookmarksTask;
import com.obvovan.api.tasks.RemoveBookmarksTask;
import com.obvovan.app.MangaApplication;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

import java.util.List;

class BookmarksAdapter extends ArrayAdapter<BookmarkItem> {

    private Context context;
    /**
     * The same list handed to the ArrayAdapter; getView reads items from it directly by position.
     */
    private List<BookmarkItem> bookmarksList;

    private LayoutInflater inflater;

    /**
     * Loaded once and passed to each add or remove task to animate the toggle.
     */
    private Animation fadeIn;
    private Animation fadeOut;

    BookmarksAdapter(Context context, List<BookmarkItem> arrayList) {
        super(context, R.layout.bookmarks_item_grid, arrayList);
        this.context = context;
        this.bookmarksList = arrayList;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        BookmarkItemViewHolder mHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookmarks_item_grid, parent, false);
        } else {
            // Reuse the recycled view's holder
            mHolder = (BookmarkItemViewHolder)convertView.getTag();
        }

        // Builds a holder both for a fresh view and for a recycled one that has no holder in its
        // tag.
        if (mHolder == null) {
            mHolder = new BookmarkItemViewHolder();
            mHolder.view = convertView.findViewById(R.id.image_layout);
            mHolder.title = (TextView)convertView.findViewById(R.id.tvcaption);
            mHolder.info = (TextView)convertView.findViewById(R.id.tvinfo);
            mHolder.image = (ImageView)convertView.findViewById(R.id.image);
            mHolder.bookmarkButton = convertView.findViewById(R.id.bookmark_button);
            mHolder.bookmarkImage = (ImageView)convertView.findViewById(R.id.bookmark_image);

            convertView.setTag(mHolder);
        }

        final BookmarkItem item = bookmarksList.get(position);

        // The cell click reads the item from this tag, so a recycled cell always opens the item it
        // now shows.
        mHolder.view.setTag(item);
        mHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkItem item = (BookmarkItem)v.getTag();
                Intent i = new Intent (context, ViewMangaActivity.class);
                i.putExtra("intent_from", 2);
                i.putExtra("series_id", item.seriesId);
                i.putExtra("chapter_id", item.chapterId);
                i.putExtra("page_id", item.pageId);
                context.startActivity(i);
            }
        });

        // Populate the data into the template view using the data object
        mHolder.title.setText(item.seriesName);
        mHolder.title.setTypeface(MangaApplication.getApp(mHolder.view.getContext()).getFontMedium());

        // With chapterNum 3 and pageNum 12 this reads "Ch. 3, Pg. 12".
        mHolder.info.setText("Ch. " + item.chapterNum + ", Pg. " + item.pageNum);
        mHolder.info.setTypeface(MangaApplication.getApp(mHolder.view.getContext()).getFontMedium());

        // The selected state marks the cell as bookmarked, and the toggle click below decides
        // between add and remove from it.
        if (item.isValid) {
            mHolder.bookmarkImage.setSelected(true);
        } else {
            mHolder.bookmarkImage.setSelected(false);
        }

        // Attach a click listener to the bookmark toggle
        mHolder.bookmarkButton.setTag(item);
        mHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing is sent and the state stays unchanged when no network is available.
                if (!Network.isNetworkAvailable(view.getContext())) {
                    // No network currently available
                    Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                }

                BookmarkItem item = (BookmarkItem)view.getTag();

                // Looks up the image inside the clicked toggle view, so the task and the result
                // update that exact cell.
                final ImageView bookmarkimage = (ImageView)view.findViewById(R.id.bookmark_image);

                // Selected means it is currently bookmarked, so a tap removes it; otherwise a tap
                // adds it.
                if (bookmarkimage.isSelected()) {
                    // Remove
                    new RemoveBookmarksTask (view.getContext(), item, bookmarkimage, fadeOut) {
                        @Override
                        protected void onFinish(final boolean isSuccess, String message) {
                            if (isSuccess) {
                                // Update UI
                                bookmarkimage.setSelected(false);
                            } else {
                                // On failure the task's message is shown and the selected state is
                                // left as it was.
                                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                } else {
                    // Add
                    new AddBookmarksTask (view.getContext(), item, bookmarkimage, fadeIn) {
                        @Override
                        protected void onFinish(final boolean isSuccess, String message) {
                            if (isSuccess) {
                                // Update UI
                                bookmarkimage.setSelected(true);
                            } else {
                                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            }
        });

        // Any URL other than an empty string starts a load, including a null one, because
        // "".equalsIgnoreCase(null) is false.
        if (!"".equalsIgnoreCase(item.thumbImageUrl)) {
            MangaApplication app = MangaApplication.getApp(context);
            app.getImageLoader().displayImage(
                    item.thumbImageUrl, mHolder.image, app.getImageOptionsWithMangaPlaceholder());
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Caches the cell's child views so findViewById runs only when the holder is first made.
     */
    private static class BookmarkItemViewHolder {
        View view;
        TextView title;
        TextView info;
        ImageView image;
        View bookmarkButton;
        ImageView bookmarkImage;
    }
}
