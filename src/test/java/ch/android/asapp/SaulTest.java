/*
 * Exercises SaulActivity: the intro dialog on first start, map markers built from recent sauluser
 * entities, the user's own entity written from accurate location fixes, the camera kept across
 * pause and resume, and settings that update or delete that entity. The helpers prepare an account
 * and preferences, feed fixes to the shadowed LocationManager, and list or insert entities through
 * the activity's cloud backend. They idle the main looper so that posted callbacks run.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;

import ch.android.asapp.model.SaulUser;
import ch.android.asapp.preference.SaulPreferenceActivity;
import ch.android.asapp.util.Gender;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.cloud.backend.android.CloudCallbackHandler;
import com.google.cloud.backend.android.CloudEntity;
import com.google.cloud.backend.android.CloudQuery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaulTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds a Google account and commits the enabled flag, nickname, gender and tagline before
     * setup, so the activity starts with SAUL switched on.
     */
    private static ActivityController<SaulActivity> startEnabled() {
        shadowOf(AccountManager.get(app())).addAccount(new Account("me@example.com", "com.google"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("saul_enabled", true).putString("saul_nickname", "Saul")
                .putString("saul_gender", "FEMALE").putString("saul_tagline", "Hi").commit();
        return Robolectric.buildActivity(SaulActivity.class).setup();
    }

    private static GoogleMap map(SaulActivity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Longitude stays at 8.0, so fixes differ only in latitude and accuracy; idling delivers each
     * fix to the registered listener.
     */
    private static void fix(double lat, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(8.0);
        location.setAccuracy(accuracy);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /**
     * The callback fills the list, and idling the looper makes a callback posted there run before
     * the list is returned.
     */
    private static List<SaulUser> users(SaulActivity activity) {
        List<SaulUser> users = new ArrayList<SaulUser>();
        activity.getCloudBackend().list(new CloudQuery("sauluser"), new CloudCallbackHandler<List<CloudEntity>>() {
            @Override
            public void onComplete(List<CloudEntity> results) {
                users.addAll(SaulUser.fromEntities(results).values());
            }
        });
        idle();
        return users;
    }

    /**
     * Back-dates the entity's update time by the given minutes, letting a test place users inside
     * or outside the time range the map shows.
     */
    private static void insert(SaulActivity activity, String name, long minutesAgo) {
        SaulUser user = new SaulUser(name, Gender.FEMALE, "Hi", new LatLng(46.0, 7.0));
        user.asEntity().setUpdatedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        activity.getCloudBackend().insert(user.asEntity(), new CloudCallbackHandler<CloudEntity>() {
            @Override
            public void onComplete(CloudEntity result) {
            }
        });
    }

    /**
     * Calls the change listener directly and asserts its return value, which decides whether the
     * new value is stored.
     */
    private static Preference pick(PreferenceFragment fragment, String key, Object value, boolean stored) {
        Preference preference = fragment.findPreference(key);
        assertEquals(stored, preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        return preference;
    }

    private static void assertUp(Activity activity, Class<?> parent) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(parent.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void firstStartDescribesSaulAndMapShowsRecentUsers() {
        SaulActivity activity = Robolectric.buildActivity(SaulActivity.class).setup().get();
        // Without stored SAUL preferences, setup shows a dialog titled SAUL with the description
        // string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SAUL", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.saul_description), shadowOf(dialog).getMessage().toString());
        insert(activity, "Ann", 1);
        insert(activity, "Old", 20);
        idle();
        List<Marker> markers = map(activity).getMarkers();
        // Only the user updated one minute ago gets a marker, and the one updated twenty minutes
        // ago is left out. The marker's title, snippet and pin come from the user's name, tagline
        // and gender.
        assertEquals(1, markers.size());
        assertEquals("Ann", markers.get(0).getTitle());
        assertEquals("Hi", markers.get(0).getSnippet());
        assertEquals(R.drawable.pin_female, markers.get(0).getIcon().getResourceId());
        // A second start shows no new dialog, since the latest dialog is still the first one.
        Robolectric.buildActivity(SaulActivity.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertUp(activity, MainActivity.class);
    }

    @Test
    public void accurateFixesSendOwnEntityAndCameraSurvivesPause() {
        ActivityController<SaulActivity> controller = startEnabled();
        SaulActivity activity = controller.get();
        // A fix with accuracy 50 writes nothing. A fix with accuracy 10 stores the user's own
        // entity, created by the account name and holding the nickname, gender and latitude.
        fix(47.0, 50);
        assertTrue(users(activity).isEmpty());
        fix(47.0, 10);
        SaulUser self = users(activity).get(0);
        assertEquals("me@example.com", self.asEntity().getCreatedBy());
        assertEquals("Saul", self.getName());
        assertEquals(Gender.FEMALE, self.getGender());
        assertEquals(47.0, self.getLatLng().latitude, 0);

        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 7.25), 12));
        // After pause and resume, the camera target stays where it was moved, within 2e-7 degrees.
        controller.pause().resume();
        assertEquals(46.5, map(activity).getCameraPosition().target.latitude, 2e-7);
        assertEquals(7.25, map(activity).getCameraPosition().target.longitude, 2e-7);
        // A fix 0.01 degrees further north updates the same entity by id instead of adding a
        // second one.
        fix(47.01, 10);
        List<SaulUser> moved = users(activity);
        assertEquals(1, moved.size());
        assertEquals(self.asEntity().getId(), moved.get(0).asEntity().getId());
        assertEquals(47.01, moved.get(0).getLatLng().latitude, 0);

        controller.pause().resume();
        // A move of only 0.00005 degrees after resuming leaves the stored latitude at 47.01.
        fix(47.01005, 10);
        assertEquals(47.01, users(activity).get(0).getLatLng().latitude, 0);
        controller.pause();
        // After pause, the main looper reports no next scheduled task time beyond zero.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void settingsUpdateOwnEntityAndSwitchingOffDeletesIt() throws Exception {
        SaulActivity activity = startEnabled().get();
        insert(activity, "Old", 1);
        shadowOf(activity).clickMenuItem(R.id.action_saul_settings);
        SaulPreferenceActivity settings = Robolectric.buildActivity(SaulPreferenceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // A blank nickname is refused and its summary shows SAUL-User. A blank tagline is refused
        // and leaves no summary. The next fix stores exactly these values.
        assertEquals("SAUL-User", pick(fragment, "saul_nickname", " ", false).getSummary());
        assertNull(pick(fragment, "saul_tagline", " ", false).getSummary());
        idle();
        fix(47.0, 10);
        assertEquals("SAUL-User", users(activity).get(0).getName());
        assertNull(users(activity).get(0).getTagline());
        // The listener accepts MALE, and setValue stores it. The summary then reads Male, and the
        // entity's gender changes once the looper runs.
        Preference gender = pick(fragment, "saul_gender", "MALE", true);
        ((ListPreference) gender).setValue("MALE");
        assertEquals("Male", gender.getSummary());
        idle();
        assertEquals(Gender.MALE, users(activity).get(0).getGender());

        ((CheckBoxPreference) fragment.findPreference("saul_enabled")).setChecked(false);
        // Unchecking the enabled box must end with no sauluser entity at all, including the one
        // inserted at the start. Await keeps listing until that holds.
        assertTrue(Host.await(() -> users(activity).isEmpty()));
        assertUp(settings, SaulActivity.class);
    }
}
