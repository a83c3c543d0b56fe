/*
 * Binds RssItem entries to rows with a title, the creator or else the source, and a formatted
 * publish date, inflating each row through the fragment's activity. When a row within three of the
 * end is drawn, loadMore casts the fragment to NewsCategoryFragment and checks whether that
 * fragment's DownloadRssTask is running.
 */
package ch.android.asapp.adapters;

import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.android.asapp.R;
import ch.android.asapp.fragments.NewsCategoryFragment;
import ch.insign.rssreader.RssItem;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NewsAdapter extends ArrayAdapter<RssItem> {
  private static final String TAG = "NewsAdapter";
  private static final int REQUEST_LOAD_ON_ITEMS_LEFT = 3;

  private final Fragment mFragment;

  public NewsAdapter(Fragment fragment, List<RssItem> rssItems) {
    super(fragment.getActivity(), R.layout.component_news_item, rssItems);
    mFragment = fragment;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View row = mFragment.getActivity().getLayoutInflater().inflate(R.layout.component_news_item, parent, false);

    RssItem currentRssItem = getItem(position);
    TextView titleView = (TextView) row.findViewById(R.id.news_title);
    titleView.setText(currentRssItem.getTitle());
    TextView creatorView = (TextView) row.findViewById(R.id.news_creator);
    // show the source when the item has no creator
    if(currentRssItem.getCreator() != null) {
      creatorView.setText(currentRssItem.getCreator());
    } else {
       creatorView.setText(currentRssItem.getSource());
    }
    TextView pubDateView = (TextView) row.findViewById(R.id.news_pubdate);

    // The English locale keeps day and month names in English on any device. The pattern gives an
    // abbreviated day name, a two-digit day, an abbreviated month, a four-digit year and 24-hour
    // time.
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
    pubDateView.setText(dateFormat.format(currentRssItem.getPubDate()));

    // With 30 items, drawing position 27, 28 or 29 calls loadMore.
    if (position >= getCount() - REQUEST_LOAD_ON_ITEMS_LEFT) {
      loadMore();
    }
    return row;
  }

  private void loadMore() {

    // The cast throws ClassCastException if this adapter was built with any fragment other than a
    // NewsCategoryFragment.
    NewsCategoryFragment.DownloadRssTask newsLoadTask = ((NewsCategoryFragment)mFragment).getNewsLoadTask();
    if (newsLoadTask == null ||
            newsLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
      Log.d(TAG, "getMore: loaded ");
    }
  }
}
