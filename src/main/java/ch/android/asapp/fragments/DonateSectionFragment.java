/*
 * Shows the donation screen. Its button opens the donate_url string resource with ACTION_VIEW, and
 * the system chooses an app, usually a browser, to handle the link.
 */
package ch.android.asapp.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.android.asapp.R;

/**
 * Opens the donation page in the browser.
 */
public class DonateSectionFragment extends Fragment {

	public final static String TAG = "DONATE_SECTION_FRAGMENT";

	/**
	 * The fragment reads no arguments, so the bundle stays empty.
	 */
	public static final DonateSectionFragment newInstance() {

		DonateSectionFragment f = new DonateSectionFragment();
		Bundle bdl = new Bundle();
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_donate, container, false);

		rootView.findViewById(R.id.donate_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL comes from resources, so it can differ per locale without a code change.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_url)));
				startActivity(browserIntent);
			}
		});

		return rootView;
	}
}
