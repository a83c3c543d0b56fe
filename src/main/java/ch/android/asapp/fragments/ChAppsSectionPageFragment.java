/*
 * Shows the apps of one search type, read from the fragment arguments, in a list backed by
 * ChAppsAdapter with a loading footer. The adapter receives this fragment as its
 * ChAppsSearchInterface. Through that interface, setLoading shows or hides the footer and attaches
 * or detaches it. Tapping a row opens the app's market link with ACTION_VIEW.
 */
package ch.android.asapp.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.android.asapp.R;
import ch.android.asapp.adapters.ChAppsAdapter;
import ch.android.asapp.model.ChApp;
import ch.android.asapp.model.ChAppSearch;

import java.util.ArrayList;

/**
 * Lists the apps of one list type; the next page loads as the last rows show.
 */
public class ChAppsSectionPageFragment extends Fragment implements ChAppsAdapter.ChAppsSearchInterface {

	public final static String TAG = "CHAPPS_SECTION_PAGE_FRAGMENT";

	public static final String ARG_SEARCH_TYPE = "searchType";

	private ChAppsAdapter mChAppsAdapter;
	private ListView mListView;
	private View mFooterView;

	public interface ChAppsSectionPageFragmentInterface {
	}

	public static final ChAppsSectionPageFragment newInstance(ChAppSearch.SearchType type) {

		ChAppsSectionPageFragment f = new ChAppsSectionPageFragment();
		Bundle bdl = new Bundle();
		// The enum is stored as a Serializable; onCreateView reads it back under the same key.
		bdl.putSerializable(ARG_SEARCH_TYPE, type);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (!(getActivity() instanceof ChAppsSectionPageFragmentInterface)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mListView = (ListView) inflater.inflate(R.layout.fragment_chapps_page, container, false);

		ChAppSearch.SearchType type = (ChAppSearch.SearchType) getArguments().getSerializable(ARG_SEARCH_TYPE);
		// The adapter starts with an empty list, and load fills it.
		mChAppsAdapter = new ChAppsAdapter(getActivity(), this, new ArrayList<ChApp>(), new ChAppSearch(type));

		// show loading
		mFooterView = inflater.inflate(R.layout.chapps_loading, null);
		// Added before setAdapter so the list wraps the adapter to show the footer. Passing false
		// keeps the footer from being selected or clicked.
		mListView.addFooterView(mFooterView, null, false);

		mListView.setAdapter(mChAppsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// The list has no header rows, so the row position equals the adapter index.
				ChApp item = mChAppsAdapter.getItem(position);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getMarketlink()));
				startActivity(browserIntent);
			}
		});
		mChAppsAdapter.load();

		return mListView;
	}

	@Override
	public void setLoading(boolean visibility) {
		// Any exception from changing the footer is logged and swallowed, so a call from the
		// adapter never fails.
		try {
			if (visibility) {
				mFooterView.setVisibility(View.VISIBLE);
				// Checks the footer count so that repeated calls never add the footer twice or
				// remove a footer that is absent.
				if (mListView.getFooterViewsCount() == 0)
					mListView.addFooterView(mFooterView, null, false);
			} else {
				mFooterView.setVisibility(View.GONE);
				if (mListView.getFooterViewsCount() > 0)
					mListView.removeFooterView(mFooterView);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Problem enabling or disabling the loader hint");
			ex.printStackTrace();
		}
	}
}
