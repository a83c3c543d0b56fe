/*
 * Shows app listings found by the query of an ACTION_SEARCH intent, narrowed by a category
 * spinner. The query and the selected category form a ChAppSearch that ChAppsAdapter loads into
 * the list; the adapter calls back into setLoading to show or hide a footer view. A background
 * CategoryLoaderTask fetches the categories, fills the spinner and keeps mCategories aligned with
 * it, so a spinner position maps to a category id. Submitting a new query in the action-bar
 * SearchView or picking a category both rebuild the search in updateList and reload.
 */
package ch.android.asapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import ch.android.asapp.adapters.ChAppsAdapter;
import ch.android.asapp.model.ChApp;
import ch.android.asapp.model.ChAppSearch;
import ch.insign.tools.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAppActivity extends Activity implements ChAppsAdapter.ChAppsSearchInterface {

  public static final String TAG = "SearchAppActivity";

  private ChAppsAdapter chAppsAdapter;

  private View footerView;

  public static final String CATEGORY_ALL_ID = "all";

  /**
   * Category id sent with the search; "all" until another spinner entry is picked.
   */
  private String mSelectedCategory = CATEGORY_ALL_ID;
  private String mQueryString;
  /**
   * Written by CategoryLoaderTask in the background and read by the spinner listener; index i
   * holds the id and raw name of spinner entry i.
   */
  List<Map<String, Object>> mCategories;

  SearchView searchView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // show layout
    setContentView(R.layout.activity_ch_apps_search);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    Intent intent = getIntent();
    // Only a search intent sets up the adapter, footer and list; otherwise chAppsAdapter and
    // footerView stay null, and updateList and setLoading depend on them.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      mQueryString = intent.getStringExtra(SearchManager.QUERY);
      Log.d(TAG, mQueryString);
      // Categories load alongside the first result load, and mSelectedCategory is still "all" at
      // this point.
      new CategoryLoaderTask().execute();

      // use custom search url
      ChAppSearch search = new ChAppSearch(ChAppSearch.SearchType.CUSTOM_SEARCH);
      search.setQueryString(mQueryString).setCategory(mSelectedCategory);
      chAppsAdapter = new ChAppsAdapter(this, null, new ArrayList<ChApp>(), search);

      ListView listView = this.getListView();

      // show loading
      footerView = getLayoutInflater().inflate(R.layout.chapps_loading, null);
      // The footer is added before setAdapter, which older ListView versions require for footers.
      // Passing false makes it unselectable, so clicks reach only result rows.
      getListView().addFooterView(footerView, null, false);

      listView.setAdapter(chAppsAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
          ChApp item = chAppsAdapter.getItem(position);
          // Each row opens its market link with ACTION_VIEW, which the system hands to an app that
          // handles that URI.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getMarketlink()));
          startActivity(browserIntent);
        }
      });
      chAppsAdapter.load();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean returnValue;

    switch (item.getItemId()) {
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        // Up navigation is consumed here; other items go to the superclass.
        returnValue = true;
        break;

      default:
        returnValue = super.onOptionsItemSelected(item);
    }

    return returnValue;
  }

  private ListView getListView() {
    return (ListView) this.findViewById(R.id.chapps_list);
  }

  /*
   * Reload the list with the current query and category
   */
  private void updateList() {
    // Called on both query submit and category selection; a new ChAppSearch replaces the adapter's
    // criteria before the reload.
    ChAppSearch search = new ChAppSearch(ChAppSearch.SearchType.CUSTOM_SEARCH);
    search.setQueryString(mQueryString).setCategory(mSelectedCategory);
    chAppsAdapter.setSearchCriteria(search);
    chAppsAdapter.load();
  }

  // Set layout for search view
  @SuppressLint("NewApi")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main, menu);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

    // get the action view of the search item
    searchView = (SearchView) menu.findItem(R.id.chapps_search_btn).getActionView();

    // configure the search view
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setIconifiedByDefault(false);
    searchView.setSubmitButtonEnabled(true);
    // Passing false fills the box without submitting, so building the menu does not start a second
    // search.
    searchView.setQuery(mQueryString, false); // Display query when app start

    searchView.clearFocus(); // Keyboard doesn't show up automatically

    // Start of search view listener block
    SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "Search string changed: " + newText);
        // Typing alone does not reload; only a submit does.
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "Search query submitted: " + query);
        mQueryString = query;
        updateList();
        getActionBar().setTitle(mQueryString); // Update action bar title
        searchView.clearFocus(); // Close keyboard
        return true;
      }
    };

    searchView.setOnQueryTextListener(textChangeListener);

    // Start of Styling block
    // Layout
    int searchPlateId = searchView.getContext().getResources()
        .getIdentifier("android:id/search_plate", null, null);
    View searchPlate = searchView.findViewById(searchPlateId);
    searchPlate.setBackgroundResource(R.drawable.textfield_search_view_holo_dark);
    searchPlate.setPadding(6, 6, 6, 6);

    // Cross button
    int searchCloseBtnId = searchView.getContext().getResources()
        .getIdentifier("android:id/search_close_btn", null, null);
    View searchCloseBtn = searchView.findViewById(searchCloseBtnId);
    searchCloseBtn.setBackgroundResource(R.drawable.selectable_background_actionbar);

    // Search area
    int searchSubmitAreaId = searchView.getContext().getResources()
        .getIdentifier("android:id/submit_area", null, null);
    View searchSubmitArea = searchView.findViewById(searchSubmitAreaId);
    searchSubmitArea.setBackgroundResource(android.R.color.transparent);
    searchSubmitArea.setPadding(0, 5, 0, 5);

    // Go button
    int searchGoBtnId = searchView.getContext().getResources()
        .getIdentifier("android:id/search_go_btn", null, null);
    View searchGoBtn = searchView.findViewById(searchGoBtnId);
    searchGoBtn.setBackgroundResource(R.drawable.selectable_background_actionbar);

    // Voice search button
    int searchVoiceBtnId = searchView.getContext().getResources()
        .getIdentifier("android:id/search_voice_btn", null, null);
    View searchVoiceBtn = searchView.findViewById(searchVoiceBtnId);
    searchVoiceBtn.setBackgroundResource(R.drawable.selectable_background_actionbar);

    // End of Styling block
    return true;
  }

  @Override
  public void setLoading(boolean visibility) {
    // set loading indicator
    try {
      if (visibility) {
        // set loading indicator visible
        this.footerView.setVisibility(View.VISIBLE);
        // The count checks keep the footer from being added twice or removed when absent; a
        // failure, such as footerView being null, is logged and ignored.
        if (this.getListView().getFooterViewsCount() == 0)
          this.getListView().addFooterView(this.footerView, null, false);
      } else {
        // set loading indicator invisible
        this.footerView.setVisibility(View.GONE);
        if (this.getListView().getFooterViewsCount() > 0)
          this.getListView().removeFooterView(this.footerView);
      }
    } catch (Exception ex) {
      Log.e(TAG, "Problem enabling or disabling the loader hint");
      ex.printStackTrace();
    }
  };

  private class CategoryLoaderTask extends AsyncTask<Void, List<String>, List<String>> {

    private Exception e;
    /**
     * Built when the task is constructed, from the base URL string resource plus a fixed path.
     */
    public final String categoriesUrl = getString(R.string.android_schweiz_base_url)
        + "/asapp/appDb-1.2.1/index.php?part=categories";

    @Override
    protected List<String> doInBackground(Void... arg0) {

      mCategories = new LinkedList<Map<String, Object>>();
      List<String> categoryName = new ArrayList<String>();

      // Both lists get the "all" entry first, then one entry per JSON object in the same order, so
      // a spinner position indexes mCategories. With two categories from the service, position 2
      // selects the second category's hashedCat.
      mCategories.add(createCategoryItem(CATEGORY_ALL_ID, getResources().getString(
          R.string.category_all)));
      categoryName.add(getResources().getString(R.string.category_all));
      // Loop through the categories
      JSONArray jsonArray;
      int jsonLength;
      try {
        // Get categories from WS
        jsonArray = JsonReader.readFromUrl(categoriesUrl);
        jsonLength = jsonArray.length();
      } catch (Exception e) {
        e.printStackTrace();
        this.e = e;
        // On a read failure the task returns an empty name list and keeps the exception for
        // onPostExecute.
        return new ArrayList<String>(); // Make sure that categoryName is not returned if there is
        // an exception when reading the json array
      }
      for (int i = 0; i < jsonLength; i++) {
        JSONObject category;
        try {
          category = jsonArray.getJSONObject(i);
          mCategories.add(createCategoryItem(category.getString("hashedCat"),
              category.getString("category")));
          // The spinner shows the name with HTML tags and entities resolved, while mCategories
          // keeps the raw string.
          String plainCategoryName = Html.fromHtml(category.getString("category")).toString();
          categoryName.add(plainCategoryName);

        } catch (JSONException e1) {
          e1.printStackTrace();
          this.e = e1;
          // A malformed entry empties the name list and stops the loop, but mCategories keeps the
          // entries added so far.
          categoryName = new ArrayList<String>(); // Make sure that categoryName is not returned
          break;
        }
      }
      return categoryName;
    }

    @Override
    protected void onPostExecute(List<String> categoryName) {
      Spinner spinner = (Spinner) findViewById(R.id.categories_spinner);
      ArrayAdapter<String> aa = new ArrayAdapter<String>(SearchAppActivity.this,
          android.R.layout.simple_spinner_item, categoryName);
      spinner.setAdapter(aa);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // The cast holds because createCategoryItem always stores the id as a String.
          mSelectedCategory = (String) mCategories.get(position).get("id");
          Log.d(TAG, "mSelectedCategory: " + mSelectedCategory);
          updateList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
          // Nothing to do
        }
      });

      // IOException and JSONException both show the same no-connection toast; other exceptions
      // show none, and the spinner is filled even with an empty list.
      if (e instanceof IOException) {
        Toast.makeText(SearchAppActivity.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
      } else if (e instanceof JSONException) {
        Toast.makeText(SearchAppActivity.this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Of the "id" and "name" keys, only "id" is read back, by the spinner listener.
     */
    public Map<String, Object> createCategoryItem(String id, String name) {
      Map<String, Object> item = new HashMap<String, Object>();
      item.put("id", id);
      item.put("name", name);

      return item;
    }

  }
}
