/*
 * Shows a web page in a WebView, taking the address from the url argument that newInstance stores
 * and loading it when the view is built.
 */
package ch.android.asapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.android.asapp.R;

public class NewsWebViewFragment extends Fragment {
	public final static String TAG = "NEWS_WEB_WIEW_FRAGMENT";
	public static final String ARG_URL = "url";
	
	private View mRootView;
	private NewsWebViewFragmentInterface mCallbacks;
	
	public interface NewsWebViewFragmentInterface {
    	
	}
	
	public static final NewsWebViewFragment newInstance(String url) {
		
		NewsWebViewFragment f = new NewsWebViewFragment();
    	Bundle bdl = new Bundle();
    	bdl.putString(ARG_URL, url);
    	f.setArguments(bdl);
    	return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The activity must implement the interface even though it declares no methods; the cast
		// result is kept in mCallbacks.
		if (!(getActivity() instanceof NewsWebViewFragmentInterface)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (NewsWebViewFragmentInterface)getActivity();
        
		mRootView = inflater.inflate(R.layout.fragment_news_web_view, container, false);
		
		// Without arguments or without the url key, the WebView stays empty until openUrl is
		// called.
		if (getArguments() != null) {

			if (getArguments().containsKey(ARG_URL)) {
				
				String url = getArguments().getString(ARG_URL);
				this.openUrl(url);
			}
		}
		

		return mRootView;
	}
	
	/**
	 * Looks the WebView up under mRootView, so this can only be called once onCreateView has run.
	 */
	public void openUrl(String url) {
		
		WebView myWebView = (WebView) mRootView.findViewById(R.id.newsWebView);
		myWebView.loadUrl(url);

	}
}
