/*
 * Runs MainActivity against the local app server and checks the news section. The pager gets one
 * tab per feed once the feed list has arrived, and each tab's list shows that feed's items.
 * Refresh hides a tab's list until a new adapter replaces the old one. An item click opens a
 * browser on normal screens and loads the web pane on large ones.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import ch.android.asapp.fragments.NewsCategoryFragment;
import ch.android.asapp.fragments.NewsWebViewFragment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Idles the looper until some NewsCategoryFragment for this tab position has a list with rows.
     * The one-element array carries the list out of the lambda, and the last match found wins.
     */
    private static ListView tab(MainActivity activity, int position) throws Exception {
        ListView[] list = new ListView[1];
        assertTrue(Host.await(() -> {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (f instanceof NewsCategoryFragment && ((NewsCategoryFragment) f).getFragmentTabPosition() == position) {
                    list[0] = (ListView) f.getView().findViewById(R.id.news_list);
                }
            }
            return list[0] != null && list[0].getCount() > 0;
        }));
        return list[0];
    }

    /**
     * Builds the row through the adapter, so the text is read even when the row is not attached to
     * the list.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListTheirFeedsRefreshAndItemsOpenInBrowser() throws Exception {
        AppServer.start();
        // The gate task blocks AsyncTask's serial executor while the activity starts, so the
        // feed-list task queued during start-up runs only after release. Because fetched is queued
        // behind that task, acquiring it waits until the task has run. Its result still waits on
        // the un-idled main looper, which is why the pager has no pages yet.
        Semaphore gate = new Semaphore(0), fetched = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        MainActivity activity = Host.startMain();
        gate.release();
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::release);
        fetched.acquire();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.news_pager);
        assertEquals(0, pager.getAdapter().getCount());
        // The three tabs appear once await idles the looper and the task's result reaches the
        // adapter.
        assertTrue(Host.await(() -> pager.getAdapter().getCount() == 3));
        assertEquals("Switzerland", pager.getAdapter().getPageTitle(0));
        assertEquals("Technology", pager.getAdapter().getPageTitle(1));

        ListView alps = tab(activity, 0);
        assertEquals(3, alps.getCount());
        assertEquals("Snow arrives early in the Alps", text(alps, 0, R.id.news_title));
        assertEquals("Anna Muster", text(alps, 0, R.id.news_creator));
        // The date is expected in the JVM's default zone with English day and month names, so the
        // expected text is built by formatting the same instant.
        assertEquals(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(
                Instant.parse("2026-12-15T10:00:00Z").atZone(ZoneId.systemDefault())), text(alps, 0, R.id.news_pubdate));
        assertEquals("Swiss Tech Wire", text(tab(activity, 1), 1, R.id.news_creator));

        pager.setCurrentItem(2, false);
        ListView sport = tab(activity, 2);
        ListAdapter shown = sport.getAdapter();
        // Refresh hides the current tab's list at once. It becomes visible again with a different
        // adapter, hence the identity check against the adapter shown before.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(View.INVISIBLE, sport.getVisibility());
        assertTrue(Host.await(() -> sport.getVisibility() == View.VISIBLE && sport.getAdapter() != shown));

        pager.setCurrentItem(0, false);
        tab(activity, 0).performItemClick(null, 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.app-host.example/news/2.html", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenOpensItemsInTheWebPane() throws Exception {
        AppServer.start();
        MainActivity activity = Host.startMain();
        tab(activity, 0).performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Fragment pane = activity.getFragmentManager().findFragmentByTag(NewsWebViewFragment.TAG);
        assertEquals(R.id.news_web_view_slot_fragment, pane.getId());
        WebView web = (WebView) pane.getView().findViewById(R.id.newsWebView);
        assertEquals("http://www.app-host.example/news/2.html", shadowOf(web).getLastLoadedUrl());
    }
}
