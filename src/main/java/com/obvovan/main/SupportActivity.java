/*
 * Shows a titled page whose body is downloaded from the intent's data URL by a background task and
 * displayed as HTML. The title comes from the "title" extra. Each downloaded line is wrapped as
 * its own justified paragraph before Html.fromHtml renders the whole text.
 */
package com.obvovan.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.obvovan.app.MangaApplication;
import app.async.BackgroundTask;
import com.elbenia.obvovan.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SupportActivity extends Activity {

	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(MangaApplication.from(this).getIntroFont());
		title.setText(getIntent().getStringExtra("title"));

		textView = (TextView) findViewById(R.id.support_textview);

		// The task's result is written into the text view when it arrives.
		new GetSupportTask(getIntent().getDataString()) {
			@Override
			public void onResult(final String s) {
				textView.setText(Html.fromHtml(s));
			}
		}.execute();
	}

	private class GetSupportTask extends BackgroundTask<String> {
		String url;

		GetSupportTask(String url) {
			this.url = url;
		}

		@Override
		public String call() throws Exception {
			// The field shadows this local name, so this.url selects the string.
			URL url = new URL(this.url);
			URLConnection con = url.openConnection();
			String content = "";
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			try {
				while (true) {
					String line = in.readLine();
					if (line == null) {
						break;
					}
					// Each line is prefixed with a justified paragraph opener and ends with a
					// newline. For example, two lines become two such paragraphs.
					content += "<p align=\"justify\">" + line + "\n";
				}
			} finally {
				// The reader is closed in the finally block even when reading throws.
				in.close();
			}
			return content;
		}
	}
}
