/*
 * Turns a list of chapters into rows showing number, name, lock and new markers, and reading
 * progress. Rows are recycled through convertView, so each call sets the markers' visibility in
 * both branches. The list passed in is the same one the base ArrayAdapter counts, so each position
 * indexes both.
 */
package app.seriesdetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.Chapter;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.List;

public class ChapterAdapter extends ArrayAdapter<Chapter> {
	private List<Chapter> chapters;
	private Activity activity;
	private Typeface typeface;

	public ChapterAdapter(Activity activity, List<Chapter> chapters) {
		// The list is handed to ArrayAdapter so its count matches the chapters field indexed in
		// getView.
		super(activity, R.layout.list_item_chapter, chapters);
		this.activity = activity;
		this.chapters = chapters;
		// The font is loaded from assets once per adapter rather than once per row.
		this.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica_Regular.ttf");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused as is. Only a new row is inflated.
		if (rowView == null) {
			LayoutInflater inf = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inf.inflate(R.layout.list_item_chapter, null);
		}
		final Chapter chapter = chapters.get(position);
		MangaApplication app = MangaApplication.from(rowView.getContext());
		final TextView nameText = (TextView) rowView.findViewById(R.id.chapter_name);
		nameText.setTypeface(app.getSemiboldFont());
		final TextView numText = (TextView) rowView.findViewById(R.id.chapter_num);
		numText.setTypeface(app.getSemiboldFont());

		// Crown locked
		ImageView crownLocked = (ImageView) rowView.findViewById(R.id.chapter_crown);
		if(chapter.isLocked()) {
			crownLocked.setVisibility(View.VISIBLE);
		} else {
			crownLocked.setVisibility(View.GONE);
		}
		// Show new image
		View newImage = rowView.findViewById(R.id.chapter_new);
		if (chapter.isNew()) {
			newImage.setVisibility(View.VISIBLE);
		} else {
			newImage.setVisibility(View.GONE);
		}

		// Progress bar
		View progressBar = rowView.findViewById(R.id.progressbar_container);
		// The bar is split by layout weights on a zero width. With current page 3 of 10 pages, the
		// foreground gets weight 3 and the background 7, so 30% is filled.
		if (MangaApplication.from(rowView.getContext()).isLoggedIn()) {
			View progressFg = rowView.findViewById(R.id.progress_fg);
			View progressBg = rowView.findViewById(R.id.progress_bg);
			progressFg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, chapter.getCurrentPage()));
			progressBg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, chapter.getTotalPages() - chapter.getCurrentPage()));
		} else {
			progressBar.setVisibility(View.GONE);
		}

		nameText.setText(chapter.getName());
		nameText.setTypeface(typeface);
		numText.setText(String.valueOf(chapter.getNumber()));
		nameText.setTag(position);
		numText.setTag(position);
		return rowView;
	}
}
