/*
 * Drives MainActivity under Robolectric through its navigation drawer. Each drawer position either
 * puts a fragment into the content frame or starts another activity, and the settings section's
 * start_fragment preference decides which section the next start shows. Further cases cover the
 * mail and donate buttons, the four-page apps pager, the connectivity receiver declared in the
 * manifest and the MD5 helper.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import ch.android.asapp.fragments.ChAppsSectionFragment;
import ch.android.asapp.fragments.MailSectionFragment;
import ch.android.asapp.fragments.NewsSectionFragment;
import ch.android.asapp.fragments.SettingsSectionFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Goes through Host so that ShoutService is created and its binder registered before the
     * activity starts.
     */
    private static MainActivity start() {
        return Host.startMain();
    }

    /**
     * Taps the drawer row, runs pending fragment transactions and the looper, then returns
     * whatever fragment now fills the content frame.
     */
    private static Fragment pick(MainActivity activity, int position) {
        Host.openSection(activity, position);
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerOpensSectionsAndStoresTheNextStart() {
        MainActivity activity = start();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The drawer has seven rows, and row 4 is a map holding the SAUL title and its icon
        // resource.
        assertEquals(7, drawer.getAdapter().getCount());
        Map<?, ?> saul = (Map<?, ?>) drawer.getAdapter().getItem(4);
        assertEquals("SAUL", saul.get("title"));
        assertEquals(R.drawable.ic_saul, saul.get("icon"));
        // With nothing stored yet for start_fragment, the first section shown is the news
        // fragment.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsSectionFragment);

        assertTrue(pick(activity, 6) instanceof SettingsSectionFragment);
        assertEquals("Settings", activity.getActionBar().getTitle());
        // Opening settings stores its position as the string "6", which is what a later start
        // reads.
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(activity).getString("start_fragment", null));

        // Rows 2 and 4 start ShoutActivity and SaulActivity instead of replacing the fragment. The
        // check after them shows that they leave the stored start section at "6".
        pick(activity, 2);
        assertEquals(ShoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pick(activity, 4);
        assertEquals(SaulActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(activity).getString("start_fragment", null));
        // A second MainActivity in the same test reads the stored value and opens the settings
        // section directly.
        assertTrue(start().getFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsSectionFragment);
    }

    @Test
    public void startSectionChosenInSettingsOpensNextTime() {
        PreferenceFragment settings = (PreferenceFragment) pick(start(), 6);
        ListPreference startFragment = (ListPreference) settings.findPreference("start_fragment");
        // ListPreference.setValue persists the value to shared preferences, so the next start
        // opens row 3, the mail section.
        startFragment.setValue("3");
        assertTrue(start().getFragmentManager().findFragmentById(R.id.content_frame) instanceof MailSectionFragment);
    }

    @Test
    public void mailAndDonateButtonsOpenMailAndBrowser() {
        MainActivity activity = start();
        // Each click is checked through the intent passed to startActivity: SENDTO with a mailto
        // URI for mail, and VIEW with a web URI for donate.
        pick(activity, 3).getView().findViewById(R.id.mail_button).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:team@app-host.example", mail.getDataString());

        pick(activity, 5).getView().findViewById(R.id.donate_button).performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("http://www.app-host.example/asapp/donate", donate.getDataString());
    }

    @Test
    public void appsSectionHasOnePagePerListType() {
        ChAppsSectionFragment apps = (ChAppsSectionFragment) pick(start(), 1);
        ViewPager pager = (ViewPager) apps.getView().findViewById(R.id.chapps_pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"Random", "Sponsored", "New", "All"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
    }

    @Test
    public void connectivityChangeReachesTheManifestReceiver() {
        // Robolectric delivers a broadcast sent through the application to the receiver declared
        // in the manifest. Idling the looper runs onReceive, whose first log line under the
        // receiver's tag names the package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onreceive: ch.android.asapp",
                ShadowLog.getLogsForTag(ConnectivityBroadcastReceiver.TAG).get(0).msg);
    }

    @Test
    public void md5HashIsSaltedAndPaddedTo32Digits() {
        // Compares against a fixed digest of 32 hex digits, so a digest with leading zero digits
        // must still come out at full length.
        assertEquals("09901d105aa91cd5f05e2a5e65ac94e3", AsappApplication.getMd5Hash("25"));
    }
}
