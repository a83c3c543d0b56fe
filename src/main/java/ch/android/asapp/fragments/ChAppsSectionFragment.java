/*
 * Builds the apps section: a view pager with one list page per entry of PAGE_TYPES, tab headers
 * taken from a string array, and a search field in the action bar. The pager adapter creates the
 * page for position i from PAGE_TYPES[i] and takes its tab title from mPageTitles[i]. The two
 * arrays must therefore be in matching order, and the titles array needs at least as many entries.
 * A submitted query starts SearchAppActivity with a standard search intent.
 */
package ch.android.asapp.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import ch.android.asapp.R;
import ch.android.asapp.SearchAppActivity;
import ch.android.asapp.model.ChAppSearch;

import com.viewpagerindicator.TabPageIndicator;

/**
 * Shows one page of apps per list type in a view pager with tabs, and a search field that starts
 * SearchAppActivity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChAppsSectionFragment extends Fragment {

	public final static String TAG = "CHAPPS_SECTION_FRAGMENT";

	/**
	 * Gives the page order. There are four pages, with RANDOM at position 0 and ALL at position 3.
	 */
	private static final ChAppSearch.SearchType[] PAGE_TYPES = {
			ChAppSearch.SearchType.RANDOM,
			ChAppSearch.SearchType.SPONSORED,
			ChAppSearch.SearchType.NEW,
			ChAppSearch.SearchType.ALL
	};

	private View mRootView;
	private String[] mPageTitles;

	ChAppsCollectionPagerAdapter mChAppsCollectionPagerAdapter;
	ViewPager mViewPager;
	TabPageIndicator mTabIndicator;

	public interface ChAppsSectionFragmentInterface {
	}

	public static final ChAppsSectionFragment newInstance() {

		ChAppsSectionFragment f = new ChAppsSectionFragment();
		Bundle bdl = new Bundle();
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Without this, onCreateOptionsMenu is never called for this fragment and the search field
		// never appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Fails at once when the host activity does not implement the empty callback interface.
		if (!(getActivity() instanceof ChAppsSectionFragmentInterface)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mRootView = inflater.inflate(R.layout.fragment_chapps_section, container, false);
		mPageTitles = getResources().getStringArray(R.array.chapps_page_titles);

		mViewPager = (ViewPager) mRootView.findViewById(R.id.chapps_pager);
		// Uses the activity's fragment manager, not the child fragment manager, so the page
		// fragments are registered with the activity.
		mChAppsCollectionPagerAdapter = new ChAppsCollectionPagerAdapter(getActivity().getFragmentManager());
		mViewPager.setAdapter(mChAppsCollectionPagerAdapter);

		mTabIndicator = (TabPageIndicator) mRootView.findViewById(R.id.chappsPageIndicator);
		mTabIndicator.setViewPager(mViewPager);

		return mRootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		// The chapps_search_btn item in the main menu must have a SearchView as its action view,
		// or this cast fails.
		SearchView searchView = (SearchView) menu.findItem(R.id.chapps_search_btn).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default handling; only submitting the query
				// starts a search.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent searchIntent = new Intent(getActivity(), SearchAppActivity.class);
				// ACTION_SEARCH with the query stored under SearchManager.QUERY is the standard
				// form that a searchable activity reads.
				searchIntent.setAction(Intent.ACTION_SEARCH);
				searchIntent.putExtra(SearchManager.QUERY, query);
				startActivity(searchIntent);
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * FragmentStatePagerAdapter keeps only the saved state of pages it drops. A page that is
	 * revisited is created anew, and its list starts loading again from the first page.
	 */
	private class ChAppsCollectionPagerAdapter extends FragmentStatePagerAdapter {

		public ChAppsCollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return ChAppsSectionPageFragment.newInstance(PAGE_TYPES[i]);
		}

		@Override
		public int getCount() {
			return PAGE_TYPES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Throws ArrayIndexOutOfBoundsException if chapps_page_titles has fewer entries than
			// PAGE_TYPES.
			return mPageTitles[position];
		}
	}
}
