/*
 * Shows the free-trial upsell page; a button tap opens the trial address, read from string
 * resources, in whatever app handles it. A screen view is reported from setMenuVisibility, so one
 * hit goes out each time the host marks this fragment's menu visible rather than when its view is
 * created. Both the header and the address come from resources.
 */
package com.obvovan.upsell;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovan.app.MangaApplication;
import com.obvovan.track.GoogleAnalytics;
import com.elbenia.obvovan.R;

public class FreeTrialFragment extends Fragment {
  public static final String GA_SCREEN = "Freetrial Signup";

  @Override
  public void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
    if (menuVisible) {
      GoogleAnalytics.trackScreen(getActivity(), GA_SCREEN);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mMainView = inflater.inflate(R.layout.fragment_freetrial, container, false);
    TextView titleText = (TextView) mMainView.findViewById(R.id.titleText);
    titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

    TextView header = (TextView) mMainView.findViewById(R.id.header_text);
    View button = mMainView.findViewById(R.id.button_start_freetrial);

    // The header string holds HTML markup, which Html.fromHtml turns into styled text.
    header.setText(Html.fromHtml(getResources().getString(R.string.upsell_freetrial_header)));

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(getResources().getString(R.string.upsell_freetrial_url)));
        // The event is tracked and the activity started only when some app resolves the VIEW
        // intent. Otherwise the tap does nothing, which keeps startActivity from throwing for an
        // unresolvable intent.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
          GoogleAnalytics.trackEvent(getActivity(), GoogleAnalytics.CATEGORY_USER,
              GoogleAnalytics.ACTION_FREE_TRIAL);
          startActivity(intent);
        }
      }
    });

    return mMainView;
  }
}
