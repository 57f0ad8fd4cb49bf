/*
 * Shows the static premium upsell page. It inflates the layout, gives the title the application's
 * intro font and renders the header string's HTML markup. It has no click handling and sends no
 * analytics.
 */
package com.obvovan.upsell;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

public class PremiumFragment extends Fragment {

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them.
   */
  public PremiumFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mMainView = inflater.inflate(R.layout.fragment_premium, container, false);

    TextView titleText = (TextView) mMainView.findViewById(R.id.titleText);
    titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

    TextView header = (TextView) mMainView.findViewById(R.id.header_text);
    header.setText(Html.fromHtml(getResources().getString(R.string.upsell_premium_header)));
    return mMainView;
  }
}
