/*
 * Inflates the free-trial upsell screen. Its title gets the application's intro typeface, and its
 * header text comes from a string resource rendered as HTML.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

public class FreeTrialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_freetrial, container, false);

        final TextView titleText = (TextView)view.findViewById(R.id.titleText);
        titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

        final TextView headerText = (TextView)view.findViewById(R.id.header_text);
        // Html.fromHtml turns markup in the resource into styled text instead of showing the tags
        // literally.
        headerText.setText(Html.fromHtml(getResources().getString(R.string.upsell_freetrial_header)));

        return view;
    }
}
