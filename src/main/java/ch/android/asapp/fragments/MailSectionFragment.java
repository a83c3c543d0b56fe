/*
 * Shows the contact screen. Its button starts ACTION_SENDTO with a mailto URI built from the
 * mail_address string, and only apps that handle mailto links respond to it.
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
 * Opens the user's mail app with a message addressed to the app's team.
 */
public class MailSectionFragment extends Fragment {

	public final static String TAG = "MAIL_SECTION_FRAGMENT";

	public static final MailSectionFragment newInstance() {

		MailSectionFragment f = new MailSectionFragment();
		Bundle bdl = new Bundle();
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_mail, container, false);

		rootView.findViewById(R.id.mail_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The resource holds the bare address. The mailto: prefix is what lets SENDTO
				// resolve to mail apps.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.mail_address)));
				startActivity(mailIntent);
			}
		});

		return rootView;
	}
}
