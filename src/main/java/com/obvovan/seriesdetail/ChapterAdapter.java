/*
 * Builds each chapter row for a list: name, number, premium crown, new banner and, for logged-in
 * users, a reading-progress bar. The row layout is inflated only when no recycled view is
 * supplied. The crown and banner are reset on each call, so recycled rows show the current
 * chapter's marks.
 */
package com.obvovan.seriesdetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.api.ChapterItem;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.List;

/**
 * Custom list includes number and progress of chapter
 */
class ChapterAdapter extends ArrayAdapter<ChapterItem> {

	private Activity activity;
	private List<ChapterItem> items;
	private Typeface face;

	ChapterAdapter(final Activity activity, final List<ChapterItem> items) {
		super(activity, R.layout.list_item_chapter, items);
		this.activity = activity;
		this.items = items;

		// The asset font is loaded once per adapter and applied to every row's name, rather than
		// reading the asset for each row.
		String fontFilePath = "fonts/Helvetica_Regular.ttf";
		this.face = Typeface.createFromAsset(activity.getAssets(), fontFilePath);
	}

	@Override
	@NonNull
	public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_chapter, null);
		}

		ChapterItem item = items.get(position);

		MangaApplication app = MangaApplication.from(view.getContext());

		TextView name = (TextView) view.findViewById(R.id.chapter_name);
		name.setTypeface(app.getSemiboldFont());

		TextView num = (TextView) view.findViewById(R.id.chapter_num);
		num.setTypeface(app.getSemiboldFont());

		ImageView crown = (ImageView) view.findViewById(R.id.chapter_crown);
		// Both marks are set either way, so a recycled row does not keep an earlier row's marks.
		if (item.isPremium()) {
			crown.setVisibility(View.VISIBLE);
		} else {
			crown.setVisibility(View.GONE);
		}

		View newBanner = view.findViewById(R.id.chapter_new);
		if (item.isNew()) {
			newBanner.setVisibility(View.VISIBLE);
		} else {
			newBanner.setVisibility(View.GONE);
		}

		View progressbarContainer = view.findViewById(R.id.progressbar_container);

		if (MangaApplication.from(view.getContext()).isLoggedIn()) {
			View progressFg = view.findViewById(R.id.progress_fg);
			View progressBg = view.findViewById(R.id.progress_bg);

			// The bar is two weighted views in a row: the read part takes the last read page as
			// its weight and the rest takes the remaining pages. With 10 of 30 pages read, the
			// weights are 10 and 20, so the bar fills one third.
			LinearLayout.LayoutParams fgParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, item.getLastReadPage());
			progressFg.setLayoutParams(fgParams);

			LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, item.getNumPages() - item.getLastReadPage());
			progressBg.setLayoutParams(bgParams);
		} else {
			progressbarContainer.setVisibility(View.GONE);
		}

		name.setText(item.getLocaleName());
		name.setTypeface(face);
		num.setText(String.valueOf(item.getChapterNum()));

		// Both text views carry the row position as a tag, so the position can be read back from
		// either view.
		name.setTag(position);
		num.setTag(position);
		return view;
	}
}
