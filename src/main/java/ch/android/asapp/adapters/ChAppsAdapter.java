/*
 * Pages through app search results. Each SearchTask calls mSearchCriteria.getSearchResult() off
 * the main thread and appends the returned page to the adapter. getView asks for the next page
 * whenever a row within three of the end is drawn. A page shorter than getCountPerPage stops
 * further paging until load() starts over. Loading state is forwarded to the activity or fragment
 * when either one implements ChAppsSearchInterface.
 */
package ch.android.asapp.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.android.asapp.R;
import ch.android.asapp.model.ChApp;
import ch.android.asapp.model.ChAppSearch;
import ch.insign.tools.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ChAppsAdapter extends ArrayAdapter<ChApp> {
    private static final String TAG = "ChAppsAdapter";
    /**
     * With 20 items, drawing position 17, 18 or 19 triggers loadMore.
     */
    private static final int REQUEST_LOAD_ON_ITEMS_LEFT = 3;

    /**
     * This first task is never executed. Its status stays PENDING, so loadMore can still proceed
     * and load can cancel it without effect.
     */
    private SearchTask chAppsListLoadTask = new SearchTask();
    private Activity mActivity;
    private Fragment mFragment;
    private ChAppSearch mSearchCriteria;
    private Integer pageNumber = 1;
    /**
     * Cleared in onPostExecute once a page comes back shorter than the page size.
     */
    private boolean areMoreAppsAvailable = true;

    public ChAppsAdapter(Activity activity, Fragment fragment, List<ChApp> chAppList, ChAppSearch chAppSearch) {
        super(activity, R.layout.component_app_item, chAppList);
        mSearchCriteria = chAppSearch;
        mActivity = activity;
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultRow;
        if( convertView == null ) {
            resultRow = mActivity.getLayoutInflater().inflate(R.layout.component_app_item, null);
        } else {
            resultRow=convertView;
        }
        ChApp currentApp = getItem(position);

        getNameView(resultRow).setText(currentApp.getName());
        getDescriptionView(resultRow).setText(currentApp.getDescription());
        getDownloadsView(resultRow).setText(currentApp.getDownloads());
        getCategoryView(resultRow).setText(currentApp.getCategory());
        // Ratings above 5 are capped at 5. For example, 6.2 shows as 5 and 3.7 shows as 3.7.
        float currentRating = currentApp.getRating().doubleValue() > 5 ? 5 : currentApp.getRating().floatValue();
        getRatingBarView(resultRow).setRating(currentRating);
        UrlImageViewHelper.setUrlDrawable(
                getImageView(resultRow),
                currentApp.getImageUrl(),
                null,
                604800000L
        );

        // Drawing the last rows again while a page is loading is harmless, because loadMore
        // ignores the call while a task is running.
        if (position >= getCount() - REQUEST_LOAD_ON_ITEMS_LEFT) {
            loadMore();
        }
        return resultRow;
    }

    private void loadMore() {
        // At most one page request runs at a time, and none runs after the last page. Without this
        // guard, repeated getView calls near the end would each advance the page number.
        if ((chAppsListLoadTask == null ||
                chAppsListLoadTask.getStatus() != AsyncTask.Status.RUNNING) &&
                areMoreAppsAvailable) {
            Log.d(TAG, "getMore: loaded ");
            pageNumber++;
            mSearchCriteria.setPage(pageNumber);
            chAppsListLoadTask = new SearchTask();
            chAppsListLoadTask.execute();
        }
    }

    public void setSearchCriteria(ChAppSearch searchCriteria) {
        this.mSearchCriteria = searchCriteria;
    }

    public void load() {
        // A task cancelled this way may finish its request, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so results from the old search are not appended after clear().
        chAppsListLoadTask.cancel(false);
        clear();
        pageNumber = 1;
        areMoreAppsAvailable = true;
        chAppsListLoadTask = new SearchTask();
        chAppsListLoadTask.execute();
    }

    // view getters
    private TextView getNameView(View resultRow) {
        return (TextView) resultRow.findViewById(R.id.app_name);
    }

    private TextView getDescriptionView(View resultRow) {
        return (TextView) resultRow.findViewById(R.id.app_description);
    }

    private ImageView getImageView(View resultRow) {
        return (ImageView) resultRow.findViewById(R.id.app_image);
    }

    private TextView getDownloadsView(View resultRow) {
        return (TextView) resultRow.findViewById(R.id.app_downloads);
    }

    private TextView getCategoryView(View resultRow) {
        return (TextView) resultRow.findViewById(R.id.app_category);
    }

    private RatingBar getRatingBarView(View resultRow) {
        return (RatingBar) resultRow.findViewById(R.id.app_rating_bar);
    }

    /**
     * If both the activity and the fragment implement the interface, both are told.
     */
    public void setLoading(boolean isLoading) {
        if( mActivity instanceof ChAppsSearchInterface ) {
            ((ChAppsSearchInterface) mActivity).setLoading(isLoading);
        }

        if( mFragment instanceof ChAppsSearchInterface ) {
            ((ChAppsSearchInterface) mFragment).setLoading(isLoading);
        }
    }

    // Async task
    private class SearchTask extends AsyncTask<Void, ArrayList<ChApp>, ArrayList<ChApp>> {

        /**
         * Keeps the failure so that onPostExecute, on the main thread, can show the error toast.
         */
        private Exception e;

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected ArrayList<ChApp> doInBackground(Void... params) {
            ArrayList<ChApp> appList;
            try {
                 appList = mSearchCriteria.getSearchResult();

            } catch (Exception e) {
                e.printStackTrace();
                this.e = e;
                // The empty list counts as a short page, so a failed request also stops further
                // paging until load() is called.
                appList = new ArrayList<ChApp>();
            }
            return appList;
        }

        @Override
        protected void onPostExecute(ArrayList<ChApp> result) {
            if (mActivity != null) {
                // For example, with 10 apps per page, a result of 7 means no more pages are
                // requested.
                if (result.size() < mSearchCriteria.getCountPerPage()) {
                    areMoreAppsAvailable = false;
                }
                addAll(result);
                if( e != null ) {
                    Toast.makeText(mActivity, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
                }
                setLoading(false);
            }
        }
    }

    // SearchInterface
    public interface ChAppsSearchInterface {
        void setLoading(boolean status);
    }
}
