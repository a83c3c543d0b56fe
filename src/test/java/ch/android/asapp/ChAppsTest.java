/*
 * Drives the apps section through Robolectric against AppServer, covering the list pages, paging,
 * market links, the offline error and search. page waits until the fragment of the requested type
 * has a view whose list holds at least one app. apps unwraps the footer wrapper, so counts leave
 * out the loading footer. names renders every row to read its app name.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import appserver.AppServer;
import ch.android.asapp.fragments.ChAppsSectionPageFragment;
import ch.android.asapp.model.ChAppSearch.SearchType;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChAppsTest {

    private static MainActivity appsSection() {
        MainActivity activity = Host.startMain();
        Host.openSection(activity, 1);
        return activity;
    }

    private static ListView page(MainActivity activity, SearchType type) throws Exception {
        ListView[] list = new ListView[1];
        assertTrue(Host.await(() -> {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                // == is valid for enum constants, even after a Serializable round trip, because
                // deserialization resolves to the same constant.
                if (f instanceof ChAppsSectionPageFragment && f.getArguments().get(ChAppsSectionPageFragment.ARG_SEARCH_TYPE) == type) {
                    list[0] = (ListView) f.getView();
                }
            }
            // The loop scans every fragment, so the last match wins. Waiting for a non-empty
            // adapter means the first load has arrived.
            return list[0] != null && apps(list[0]).getCount() > 0;
        }));
        return list[0];
    }

    private static ListAdapter apps(ListView list) {
        // The cast relies on the list having wrapped its adapter for the loading footer.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view with no recycled view. For the paging adapter, asking for a late
        // position can itself start the next load.
        return ((TextView) apps(list).getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        return IntStream.range(0, apps(list).getCount()).mapToObj(i -> text(list, i, R.id.app_name)).toList();
    }

    private static void search(Activity activity, String query) {
        ((SearchView) activity.findViewById(R.id.chapps_search_btn)).setQuery(query, true);
    }

    @Test
    public void pagesListAppsLoadMoreAndOpenTheMarket() throws Exception {
        AppServer.start();
        MainActivity activity = appsSection();
        ListView sponsored = page(activity, SearchType.SPONSORED);
        assertEquals(List.of("Jass Master", "Swiss News Digest", "Swiss Weather", "Train Timetable"), names(sponsored));
        // Position 0 is the first app, because the page has no header rows.
        sponsored.performItemClick(null, 0, 0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=example.jass", market.getDataString());

        ((ViewPager) activity.findViewById(R.id.chapps_pager)).setCurrentItem(3);
        ListView all = page(activity, SearchType.ALL);
        assertEquals(10, apps(all).getCount());
        assertEquals("Alpine Quiz", text(all, 0, R.id.app_name));
        // Asking for the last of the first 10 rows starts the next page. The footer shows during
        // the load and is gone once 20 rows are in.
        apps(all).getView(9, null, all);
        assertEquals(1, all.getFooterViewsCount());
        assertTrue(Host.await(() -> apps(all).getCount() == 20 && all.getFooterViewsCount() == 0));
        apps(all).getView(19, null, all);
        // The third load adds only 7 rows. Asking for row 26 then leaves the footer count at 0,
        // unlike asking for rows 9 and 19.
        assertTrue(Host.await(() -> apps(all).getCount() == 27));
        apps(all).getView(26, null, all);
        assertEquals(0, all.getFooterViewsCount());
    }

    @Test
    public void unreachableServerShowsNoConnectionError() throws Exception {
        // Routing HTTP through port 1 on the loopback address makes every request fail.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            MainActivity activity = appsSection();
            // one for the news tabs of the start section, one each for the two apps pages shown
            assertTrue(Host.await(() -> ShadowToast.shownToastCount() == 3));
            assertEquals(activity.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleared in finally so that later tests in the same JVM connect normally.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void searchNarrowsByCategoryAndReloadsForANewQuery() throws Exception {
        AppServer.start();
        MainActivity main = appsSection();
        search(main, "Swiss Weather");
        // Builds SearchAppActivity from the search intent that the main activity started, as the
        // system would deliver it.
        Activity activity = Robolectric.buildActivity(SearchAppActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chapps_list);
        Spinner spinner = (Spinner) activity.findViewById(R.id.categories_spinner);
        // The spinner's 7 entries and the two matching apps arrive asynchronously, so both are
        // awaited together. Entry 1 is Weather, and selecting it narrows the list to one app.
        assertTrue(Host.await(() -> spinner.getCount() == 7
                && names(list).equals(List.of("Swiss Weather", "Weather Widget"))));
        assertEquals("Weather", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        assertTrue(Host.await(() -> names(list).equals(List.of("Swiss Weather"))));

        // Two queries are sent back to back, and the wait passes only once the list shows the
        // second query's result.
        search(activity, "Lake Temperatures");
        search(activity, "Rain Alarm");
        assertTrue(Host.await(() -> names(list).equals(List.of("Rain Alarm Zurich"))));
        spinner.setSelection(0);
        // With the spinner back at position 0, "Swiss" fills a first page of 10 rows, and asking
        // for row 9 loads 2 more.
        search(activity, "Swiss");
        assertTrue(Host.await(() -> names(list).size() == 10));
        apps(list).getView(9, null, list);
        assertTrue(Host.await(() -> names(list).size() == 12));
    }
}
