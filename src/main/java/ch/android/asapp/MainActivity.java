/*
 * Hosts the main screen: a navigation drawer whose entries either swap a fragment into the content
 * frame or launch ShoutActivity or SaulActivity. The first entry shown comes from the
 * start_fragment preference, or is forced to the shout entry when launched from a notification,
 * and entries that show a fragment store their index back there. ShoutService is started in
 * onCreate, bound in onStart and unbound in onStop, with mIsBound tracking the connection. On
 * layouts with a news web-view slot, the news callbacks load articles into an embedded
 * NewsWebViewFragment; otherwise a browser intent opens them.
 */
package ch.android.asapp;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import ch.android.asapp.fragments.ChAppsSectionFragment;
import ch.android.asapp.fragments.ChAppsSectionPageFragment;
import ch.android.asapp.fragments.DonateSectionFragment;
import ch.android.asapp.fragments.MailSectionFragment;
import ch.android.asapp.fragments.NewsCategoryFragment;
import ch.android.asapp.fragments.NewsSectionFragment;
import ch.android.asapp.fragments.NewsWebViewFragment;
import ch.android.asapp.fragments.SettingsSectionFragment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the section fragments' callback interfaces so they report clicks and loads back here,
 * where the activity decides whether news opens in an embedded pane or a browser.
 */
public class MainActivity extends FragmentActivity implements  ChAppsSectionPageFragment.ChAppsSectionPageFragmentInterface, ChAppsSectionFragment.ChAppsSectionFragmentInterface, NewsCategoryFragment.NewsCategoryFragmentInterface, NewsWebViewFragment.NewsWebViewFragmentInterface, NewsSectionFragment.NewsSectionFragmentInterface {

    public static final String TAG = "MainActivity";
    public static final String ARG_ACTIVE_NEWS_TAB = "activeNewsTab";
    /**
     * Boolean intent extra; when true on a fresh start, onCreate opens entry 2, the shout screen,
     * instead of the stored start entry.
     */
    public static final String FROM_NOTIFICATION = "fromNotificationBar";
    /**
     * Assigned only when onNewsSectionFragmentLoad adds the web-view fragment to its slot.
     */
    NewsWebViewFragment mWebViewFragment;
    AsappApplication asapp; //instance of the application class
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /* The Title variables */
    private CharSequence mDrawerTitle;
    /**
     * Title shown while the drawer is closed; setTitle updates it on each fragment selection.
     */
    private CharSequence mTitle;
    /**
     * Drawer labels, indexed by the same positions that selectItem switches on.
     */
    private String[] mMenuTitles;

    ShoutService mShoutService;
    /**
     * Guards the unbindService call in onStop; set true in onServiceConnected and false on
     * disconnect or unbind.
     */
    boolean mIsBound = false;
    Intent serviceIntent;

    /**
     * Created in onCreate, before onStart binds with it.
     */
    ServiceConnection mServiceConn;

    /**
     * Called when the activity is first created.
     */

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "MainActivity started");

        super.onCreate(savedInstanceState);
        asapp = AsappApplication.getInstance();
        setContentView(R.layout.activity_main_navigation_drawer);
        // Read here so the notification flag can override the start entry below.
        Bundle extras = getIntent().getExtras();

        // With readAgain false, defaults from R.xml.preferences are applied only once and do not
        // overwrite values already saved.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        /* Assign the main/drawer titles */
        mTitle = mDrawerTitle = getTitle();

        /* The menu items */
        mMenuTitles = getResources().getStringArray(R.array.left_nav_array);

        /* Get widgets from layout */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        /* Set the shadow for when the drawer overlaps the content */
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        /* Set the adapter */

        mDrawerList.setAdapter(new SimpleAdapter(this, getMenuItems(),
                R.layout.drawer_list_item, new String[]{"title", "icon"},
                new int[]{R.id.text1, R.id.menu_icon}));

        /* Set the OnItemClickListener for the list items in the drawer to load the fragments */
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Together with the next call, this lets the home button show the drawer indicator and
        // deliver clicks to onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setHomeButtonEnabled(true);

        // The toggle swaps the action bar title, showing the drawer title while open and the
        // current section title once closed.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
            }

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
            }
        };
        // Registering the toggle as the drawer listener is what makes the open and closed
        // callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        serviceIntent = new Intent(this, ShoutService.class);
        // Started as well as bound, so the service keeps running after onStop unbinds it.
        startService(serviceIntent);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.d(TAG, "MainActivity onServiceConnected");
                // Assumes the service's binder is a ShoutService.MyBinder; any other binder type
                // throws ClassCastException here.
                mShoutService = ((ShoutService.MyBinder) binder).getService();
                mIsBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "MainActivity onServiceDisconnected");
                mIsBound = false;
            }
        };

        /*If a savedInstanceState is provided, respond accordingly by keeping the previous state. */
        if (savedInstanceState == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            // The preference is stored as a string and parsed, so "3" opens the mail section; a
            // non-numeric value throws NumberFormatException.
            int startFragment = Integer.valueOf(sharedPrefs.getString("start_fragment", getString(R.string.start_fragments_default)));

            if (extras != null && extras.getBoolean(FROM_NOTIFICATION, false)) {
                // Position 2 launches ShoutActivity rather than a fragment.
                startFragment = 2;

            }

            selectItem(startFragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume home-button clicks so they open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        /* Handle the action bar item clicks */
        return super.onOptionsItemSelected(item);
    }

    /** Set the selected item to open up the appropriate fragment */
    private void selectItem(int position) {

        // Positions follow the drawer order from 0 to 6. Entries 2 and 4 start separate activities
        // and return early, so they are neither stored as the start entry nor highlighted.
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = NewsSectionFragment.newInstance();
                break;
            case 1:
                fragment = ChAppsSectionFragment.newInstance();
                break;
            case 2:
                Intent shoutIntent = new Intent(this, ShoutActivity.class);
                startActivity(shoutIntent);
                return;
            case 3:
                fragment = MailSectionFragment.newInstance();
                break;
            case 4:
                Intent saulIntent = new Intent(this, SaulActivity.class);
                startActivity(saulIntent);
                return;
            case 5:
                fragment = DonateSectionFragment.newInstance();
                break;
            case 6:
                fragment = SettingsSectionFragment.newInstance();
                break;
            default:
                break;
        }

        /* Remember the selection and set it as the default next time the app is started */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously; the value is read back in onCreate and onPostCreate.
        sharedPrefs.edit().putString("start_fragment", String.valueOf(position)).commit();

        /* Update the content frame by replacing the fragments */
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        /* Highlight the selected item, update the title, and close the drawer */
        mDrawerList.setItemChecked(position, true);
        // position must be within mMenuTitles, or this throws ArrayIndexOutOfBoundsException.
        setTitle(mMenuTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so onDrawerClosed can restore this title after the drawer title was shown.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after onCreate has restored state, so the drawer indicator matches
        // whether the drawer is open.
        super.onPostCreate(savedInstanceState);
        /* Synchronize the state of the drawer indicator/affordance with the linked DrawerLayout */
        mDrawerToggle.syncState();

        /* Update the menu checked item */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-highlights the stored entry, which also covers recreation, where onCreate skips
        // selectItem.
        int position = Integer.valueOf(sharedPrefs.getString("start_fragment", getString(R.string.start_fragments_default)));
        mDrawerList.setItemChecked(position, true); // The default menu item
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /* Pass any configuration change to the drawer toggls */
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "MainActivity bindService");
        // BIND_AUTO_CREATE would create the service if needed; here it is already running from
        // startService in onCreate.
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked because onServiceConnected arrives asynchronously and may not have set the flag
        // before onStop runs.
        if (mIsBound == true) {
            Log.d(TAG, "MainActivity unbindService");
            unbindService(mServiceConn);
            mIsBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Create an item */
    public Map<String, Object> createMenuItem(String title, int icon) {
        // The keys "title" and "icon" must match the from-array given to the SimpleAdapter in
        // onCreate.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("icon", icon);
        return item;
    }

    /** Get the items to show in the Menu */
    private List<Map<String, Object>> getMenuItems() {

        List<Map<String, Object>> menu = new LinkedList<Map<String, Object>>();

        /* Get Names of Titles */
        String[] menuTitles = getResources().getStringArray(R.array.left_nav_array);

        /* Get Icons (typed, indexed array) */
        TypedArray menuIcons = getResources().obtainTypedArray(R.array.left_nav_icons_array);

        int position = 0;
        for (String title : menuTitles) {
            // Icons pair with titles by index; a title without a matching icon entry gets -1.
            menu.add(this.createMenuItem(title, menuIcons.getResourceId(position, -1)));
            ++position;
        }
        // The TypedArray must be recycled after use; the resource ids already read stay valid.
        menuIcons.recycle();
        return menu;
    }

    /** The Drawer Item Click Listener */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row index maps directly to a selectItem position.
            selectItem(position);
        }
    }

    @Override
    public void onNewsItemClick(String url) {
        // Only layouts that contain the slot view show articles in place.
        if (findViewById(R.id.news_web_view_slot_fragment) != null) {
            // Relies on onNewsSectionFragmentLoad having added the fragment under this tag.
            NewsWebViewFragment frag = (NewsWebViewFragment) getFragmentManager().findFragmentByTag(NewsWebViewFragment.TAG);

            frag.openUrl(url);
        } else {
            // No frame layout found, fallback using a browser intent.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onNewsSectionFragmentLoad(NewsSectionFragment newsSectionFragment) {
        if (findViewById(R.id.news_web_view_slot_fragment) != null) {
            // url stays null when there is no active tab or no selected article, and the web-view
            // fragment is then created with null.
            String url = null;
            NewsCategoryFragment newsCategoryFragment = newsSectionFragment.getActiveTab();
            if (newsCategoryFragment != null) {
                if (newsCategoryFragment.getSelectedUrl() != null) {
                    url = newsCategoryFragment.getSelectedUrl();
                }
            }
            mWebViewFragment = NewsWebViewFragment.newInstance(url);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Added under TAG so onNewsItemClick can find it by tag later.
            transaction.add(R.id.news_web_view_slot_fragment, mWebViewFragment, NewsWebViewFragment.TAG).commit();
        }
    }

    @Override
    public void onNewsCategoryLoaded(NewsCategoryFragment frag) {
        if (findViewById(R.id.news_web_view_slot_fragment) != null) {
            // Only in the embedded-pane layout and only for the first tab, the first news item is
            // selected when nothing is selected yet.
            if (frag.getFragmentTabPosition() == 0) {
                if (!frag.isNewsSelected()) {
                    frag.selectNewsItem(0);
                }
            }
        }
    }
}
