/*
 * Shows the items of one RSS feed as a selectable list inside a tab, and reports clicks and load
 * completion to the hosting activity. newInstance stores the tab position and feed URL as
 * arguments. onCreateView either starts a DownloadRssTask or shows items this instance already
 * holds. The task reads the feed off the main thread. Back on the main thread it stores the items
 * in mNewsItems, binds them to the list, swaps the loading indicator for the list and calls back
 * the activity. refreshNews replaces the task and repeats the load, and selectNewsItem records the
 * index that getSelectedUrl reads back.
 */
package ch.android.asapp.fragments;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ch.android.asapp.R;
import ch.android.asapp.adapters.NewsAdapter;
import ch.insign.rssreader.RssFeed;
import ch.insign.rssreader.RssItem;
import ch.insign.rssreader.RssReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class NewsCategoryFragment extends Fragment {
	public final static String TAG = "NEWS_CATEGORY_FRAGMENT";
	
	public static final String ARG_POSITION = "position";
	public static final String ARG_URL = "url";
	
	
	private int mFragmentTabPosition;
	private View mRootView;
	
	private NewsCategoryFragmentInterface mCallbacks;
	/**
	 * Index into mNewsItems of the item last selected, with -1 meaning none; isNewsSelected and
	 * getSelectedUrl both test for that value.
	 */
	private int mSelectedNewsIndex = -1;

	ArrayList<RssItem> mNewsItems = new ArrayList<RssItem>();
	/**
	 * An AsyncTask can execute only once, so refreshNews replaces this instance before each
	 * reload, and loadNews only starts it while it is still PENDING.
	 */
	DownloadRssTask mNewsLoadTask= new DownloadRssTask();
	
	/**
	 * The activity hosting this fragment must implement this; onCreateView checks for it before
	 * casting.
	 */
	public interface NewsCategoryFragmentInterface {

    	public void onNewsItemClick(String url);
    	public void onNewsCategoryLoaded(NewsCategoryFragment fragment);
    }
    
    public static final NewsCategoryFragment newInstance(int fragmentPosition, String url) {
    	NewsCategoryFragment f = new NewsCategoryFragment();
    	Bundle bdl = new Bundle();
    	bdl.putInt(ARG_POSITION, fragmentPosition);
    	bdl.putString(ARG_URL, url);
    	f.setArguments(bdl);
    	return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (!(getActivity() instanceof NewsCategoryFragmentInterface)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (NewsCategoryFragmentInterface)getActivity();
		mRootView = inflater.inflate(R.layout.fragment_news_category, container, false);
		
		mFragmentTabPosition = getArguments().getInt(ARG_POSITION, 0);
		
		// Items stay on this instance when its view is destroyed and rebuilt, so a non-empty list
		// is shown again without downloading. An empty list asks for a load, which does nothing if
		// the current task has already run.
		if (mNewsItems.size() == 0) {

		    String feedUrl = getArguments().getString(ARG_URL);
			loadNews(feedUrl);
		}
		else {
		    setNewsView(mNewsItems);
		}
		
		return mRootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putInt(ARG_POSITION, mFragmentTabPosition);
	}
	
	public void refreshNews() {
		
		// A fresh task is needed because the previous one has already executed; without it
		// loadNews would find a non-PENDING task and skip the download.
		mNewsLoadTask = new DownloadRssTask();
		if (getView() == null) {
			// a tab without a view loads its news anew when the view is created
			mNewsItems = new ArrayList<RssItem>();
			return;
		}
		// Shows the loading indicator in place of the list; onPostExecute toggles back once the
		// download ends, so the two calls must stay paired.
		toggleNewsVisibility();
	    String feedUrl = getArguments().getString(ARG_URL);
		loadNews(feedUrl);
	}
	
	private void toggleNewsVisibility() {
		
		View newsFetchingIndicator = getView().findViewById(R.id.news_fetching_indicator);
		View newsList = getView().findViewById(R.id.news_list);
		
		// Flips whichever of the two views is showing, so the result depends on the current state
		// rather than on the caller: a visible indicator gives way to the list, otherwise the
		// indicator replaces the list.
		if (newsFetchingIndicator.getVisibility() == View.VISIBLE) {
			
			newsFetchingIndicator.setVisibility(View.INVISIBLE);
			newsList.setVisibility(View.VISIBLE);
			
		} else {
			
			newsList.setVisibility(View.INVISIBLE);
			newsFetchingIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	public DownloadRssTask getNewsLoadTask() {
		return mNewsLoadTask;
	}
	
	public String getSelectedUrl() {
		
		String url = null;
		
		// Returns null when nothing is loaded or nothing is selected; with index 2 selected in a
		// five-item list it returns the link of the third item.
		if (mNewsItems.size() > 0 && mSelectedNewsIndex != -1) {

			url = mNewsItems.get(mSelectedNewsIndex).getLink();
		}
		
		return url;
	}
	
	public int getFragmentTabPosition() {
		return mFragmentTabPosition;
	}
	
	public int getSelectedNewsIndex() {
		
		return mSelectedNewsIndex;
	}
	
	public boolean isNewsSelected() {
		
		return (mSelectedNewsIndex != -1);
	}
	
	private void loadNews(String url) {
		
		ConnectivityManager connMgr = (ConnectivityManager) mRootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		connMgr.getActiveNetworkInfo();
		
		// Any other status means this task is running or finished, and calling execute again would
		// throw, so the request is dropped.
		if (mNewsLoadTask.getStatus() == AsyncTask.Status.PENDING) {
			
			mNewsLoadTask.execute(url);
		}
	}
	
	private void setNewsView(ArrayList<RssItem> newsItems) {
		
		final NewsAdapter newsAdapter = new NewsAdapter(this, newsItems);
		
		ListView listView = (ListView)mRootView.findViewById(R.id.news_list);
		
		// Single choice mode lets the list mark the clicked row; the click itself is forwarded
		// through selectNewsItem.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				selectNewsItem(position);
			}
		});
	}
	
	public void selectNewsItem(int position) {
		
		// The index is stored before the callback runs, so the activity can read it through
		// getSelectedNewsIndex or getSelectedUrl inside onNewsItemClick. Position must be a valid
		// index into mNewsItems.
		mSelectedNewsIndex = position;
		onNewsItemClick(mNewsItems.get(position).getLink());
	}
	
	private void onNewsItemClick (String link) {
		
		mCallbacks.onNewsItemClick(link);
	}
	
	private void onNewsCategoryLoaded() {
		
		mCallbacks.onNewsCategoryLoaded(this);
	}
	
	private void showError(String errorMessage) {
		Toast.makeText(mRootView.getContext(), errorMessage, Toast.LENGTH_LONG).show();
	}

    public class DownloadRssTask extends AsyncTask<String, Void, ArrayList<RssItem>> {

        /**
         * Holds the failure from doInBackground, if any, for onPostExecute to report on the main
         * thread.
         */
        private Exception e;

        @Override
        protected ArrayList<RssItem> doInBackground(String... urls) {

            URL url;
        	
            try {
            	
            	// Only the first URL passed to execute is used.
            	url = new URL(urls[0]);
            	Log.d("DownloadRssTask", " download url: " + urls[0]);
            	
            } catch (MalformedURLException e) {
            	
            	// A bad URL or a failed read yields an empty list instead of null, so
            	// onPostExecute can still bind the list and restore the view.
            	this.e = e;
            	return new ArrayList<RssItem>();
			}
            
            RssFeed rssFeed;
            
			try {
				rssFeed = RssReader.read(url);
			} catch (SAXException | IOException e) {

				this.e = e;
				return new ArrayList<RssItem>();
			}
			
            return rssFeed.getRssItems();
        }
        
        @Override
        protected void onPostExecute(ArrayList<RssItem> rssItems) {
        	
        	// A null activity means the fragment was detached during the download, so no view or
        	// callback is touched.
        	if (getActivity() != null) {
        		
        		mNewsItems = rssItems;
                setNewsView(rssItems);
                toggleNewsVisibility();
                onNewsCategoryLoaded();	
                // The empty list from a failed download is still shown and reported as loaded
                // before this error toast appears.
                if (e != null) {
                	showError(getString(R.string.error_no_internet_connection));
                }
        	}
        }
    }
}
