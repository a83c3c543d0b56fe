/*
 * Hosts the news section. It downloads a JSON list of categories, creates one NewsCategoryFragment
 * per category, and pages through them with a ViewPager and a TabPageIndicator that shows each
 * title. AddTabsTask fills the lists mNewsCategories and mNewsCategoriesFragments together. The
 * pager adapter takes its page count from the first list and its pages from the second. mActiveTab
 * follows the selected tab so getActiveTab can return the current category. The refresh menu
 * action asks every category to reload.
 */
package ch.android.asapp.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.android.asapp.R;
import ch.android.asapp.model.NewsCategory;
import ch.insign.tools.JsonReader;

import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewsSectionFragment extends Fragment {
	
	public final static String TAG = "NEWS_SECTION_FRAGMENT";
	private static final String NEWS_CATEGORIES_URL = "http://www.app-host.example/asapp/news_categories.php";
	
    /**
     * Position of the tab last selected, kept in step by the page change listener set in
     * onCreateView.
     */
    private int mActiveTab = 0;
    
    private NewsSectionFragmentInterface mCallbacks;
    
    private View mRootView;
    
    NewsCategoriesCollectionPagerAdapter mNewsCategoriesCollectionPagerAdapter;
    ViewPager mViewPager;
    TabPageIndicator mTabIndicator;
    /**
     * Parallel to mNewsCategories: the fragment at each index shows the feed of the category at
     * the same index, and both lists grow together in AddTabsTask.onPostExecute.
     */
    private ArrayList<Fragment> mNewsCategoriesFragments = new ArrayList<Fragment> ();
    private ArrayList<NewsCategory> mNewsCategories = new ArrayList<NewsCategory> ();
    
    public interface NewsSectionFragmentInterface {
    	
    	public void onNewsSectionFragmentLoad(NewsSectionFragment fragment);
    }
	
	public static final NewsSectionFragment newInstance() {
		
		NewsSectionFragment f = new NewsSectionFragment();
    	Bundle bdl = new Bundle();
    	f.setArguments(bdl);
    	return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Without this flag the refresh action added in onCreateOptionsMenu would not appear in
		// the menu.
		setHasOptionsMenu(true);
	    super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (!(getActivity() instanceof NewsSectionFragmentInterface)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        else {
            mCallbacks = (NewsSectionFragmentInterface)getActivity();
        }
        
		
		mRootView = inflater.inflate(R.layout.fragment_news, container, false);
		
    	mViewPager = (ViewPager) mRootView.findViewById(R.id.news_pager);
    	
    	// The adapter is created only for the first view; later views of the same instance reuse
    	// it with the categories already loaded.
    	if (mNewsCategories.size() == 0) {

        	// The category pages are held by the activity's fragment manager, not by a child
        	// manager of this fragment.
        	mNewsCategoriesCollectionPagerAdapter = new NewsCategoriesCollectionPagerAdapter(getActivity().getFragmentManager());
    	}
    	mViewPager.setAdapter(mNewsCategoriesCollectionPagerAdapter);
    	
    	mTabIndicator = (TabPageIndicator) mRootView.findViewById(R.id.newsPageIndicator);
    	
        mTabIndicator.setViewPager(mViewPager);
        // The indicator forwards page changes to this listener, which records the selected tab.
        mTabIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
				mActiveTab = position;
            }
        });
        
		// Categories are fetched only once per instance; afterwards the adapter and the tabs are
		// only told to redraw from the lists already held.
		if (mNewsCategories.size() == 0) {
    		
    		new AddTabsTask().execute(NEWS_CATEGORIES_URL);
    	}
    	else {
    		
    		mNewsCategoriesCollectionPagerAdapter.notifyDataSetChanged();
    		mTabIndicator.notifyDataSetChanged();
    	}
		
		return mRootView;
	}
	
	public NewsCategoryFragment getActiveTab() {
		
		// Returns null until categories have loaded; otherwise returns the fragment at mActiveTab,
		// cast because the list holds plain fragments.
		if (mNewsCategoriesFragments.size() > 0) {
			
			return (NewsCategoryFragment) mNewsCategoriesFragments.get(mActiveTab);
		}
		
		return null;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.news, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try {

		    if( R.id.action_refresh == item.getItemId() ) {

		    	View newsListView = getView().findViewById(R.id.news_list);

		    	// An INVISIBLE list is showing its loading indicator, so a press during a load is
		    	// ignored rather than starting a second toggle. The lookup finds the first news
		    	// list under this view.
		    	if (newsListView.getVisibility() != View.INVISIBLE) {

			    	Iterator<Fragment> i = mNewsCategoriesFragments.iterator();
	
			    	while (i.hasNext()){
			    		NewsCategoryFragment nf = (NewsCategoryFragment) i.next();
			    		// Each category either reloads now or, having no view, clears its items so
			    		// that it reloads when its view is next created.
			    		nf.refreshNews();
			    		mNewsCategoriesCollectionPagerAdapter.notifyDataSetChanged();
		
			    	}
		    	}
		    }
		} catch (NullPointerException e) {
			// A null pointer while looking up views, for example before any category view exists,
			// is printed and the press still goes to the superclass.
			e.printStackTrace();
		}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// notify the hosting activity that this section has been created
		super.onActivityCreated(savedInstanceState);
		// mCallbacks was set in onCreateView, which runs before this method, so it is not null
		// here.
		mCallbacks.onNewsSectionFragmentLoad(this);
	}
	
    private class AddTabsTask extends AsyncTask<String, Void, String> {
    	
		/**
		 * Filled on the background thread and moved into the fragment's lists only in
		 * onPostExecute, on the main thread, where the adapter reads them.
		 */
		private final ArrayList<NewsCategory> categories = new ArrayList<NewsCategory>();
		private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		@Override
		protected String doInBackground(String... urls) {
			
			JSONArray jsonArray = null;
			
			try {
				jsonArray = JsonReader.readFromUrl(urls[0]);
			} catch (IOException | JSONException e) {
				
				// The error text only serves as a non-null signal for onPostExecute to show the
				// connection toast.
				return e.toString();
			}
			
			if (jsonArray == null) {
				return null;
			}
			
			// Each array entry adds exactly one category and one fragment, so both lists stay the
			// same length; itemNumber is the tab index, 0 for the first entry and 1 for the
			// second.
			for (int i=0; i < jsonArray.length(); i++) {
				
				NewsCategory newsCategory = new NewsCategory();
				
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					newsCategory.setTitle(jsonObject.getString("title"));
					newsCategory.setUrl(jsonObject.getString("url"));
					
				} catch (JSONException e) {
					
				}

				// An entry missing title or url still gets a tab, with only the fields read before
				// the failure set.
				categories.add(newsCategory);
				
				int itemNumber = fragments.size();
				
				fragments.add(NewsCategoryFragment.newInstance(itemNumber, newsCategory.getUrl()));
				
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String error) {

			if (error != null) {
				Toast.makeText(mRootView.getContext(), R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
			}

			// After an error both lists are empty and nothing changes. The indicator is notified
			// separately because it builds its tabs apart from the pager.
			mNewsCategories.addAll(categories);
			mNewsCategoriesFragments.addAll(fragments);
			mNewsCategoriesCollectionPagerAdapter.notifyDataSetChanged();
			mTabIndicator.notifyDataSetChanged();
		}
    }

    private class NewsCategoriesCollectionPagerAdapter extends FragmentStatePagerAdapter {

        public NewsCategoriesCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            return mNewsCategoriesFragments.get(i);
        }

        @Override
        public int getCount() {
            // The count comes from mNewsCategories while getItem reads mNewsCategoriesFragments,
            // so the two must hold the same number of entries.
            return mNewsCategories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            
        	return mNewsCategories.get(position).getTitle();
        }
    }
}
