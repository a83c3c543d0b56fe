/*
 * Shows other users of this feature on a Google map and, while the "saul_enabled" preference is
 * on, publishes this device's position and profile to the cloud backend. The lifecycle callbacks
 * save and restore the camera, fetch other users' entities into mUsers and start a repeating
 * timer. Location fixes, the timer and preference changes all lead to sendMyLocation or to a
 * direct backend update. Each own write completes through updateHandler, which records the sent
 * location, caches the own entity in mSelf and redraws every marker from mUsers.
 */
package ch.android.asapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ch.android.asapp.model.SaulUser;
import ch.android.asapp.preference.SaulPreferenceActivity;
import ch.android.asapp.util.Gender;
import ch.android.asapp.util.Geohasher;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.cloud.backend.android.CloudBackendActivity;
import com.google.cloud.backend.android.CloudCallbackHandler;
import com.google.cloud.backend.android.CloudEntity;
import com.google.cloud.backend.android.CloudQuery;
import com.google.cloud.backend.android.F;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaulActivity extends CloudBackendActivity implements
    GoogleMap.OnMyLocationChangeListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String TAG = "SaulActivity";

  /**
   * Keys in this activity's private preferences that hold the camera target (as a geohash) and
   * zoom from onPause until the next onResume.
   */
  private static final String KEY_CURRENT_LOC = "mCurrentLocation";
  private static final String KEY_ZOOM = "zoom";

  private static final Geohasher gh = new Geohasher();

  private GoogleMap mMap;
  private Location mCurrentLocation, mLastLocation;

  /**
   * Own user entity; volatile because deleteMyPosition clears it on an AsyncTask background thread
   * while the UI thread reads and replaces it.
   */
  private volatile SaulUser mSelf;

  private boolean preferencesChanged = false;

  /**
   * Set on each onResume; the next fix with accuracy under 30 m then recenters the camera, sends
   * immediately and clears it.
   */
  private boolean mWaitingForLoc = true;
  /**
   * Users to draw, keyed by backend entity id; rebuilt by querySaulUsers and extended with mSelf
   * after each own write.
   */
  private Map<String, SaulUser> mUsers = new HashMap<String, SaulUser>();

  private static final int MAX_USERS = 1000;
  /**
   * 900000 ms (15 minutes) is both the resend interval of the timer and the freshness window:
   * users not updated within it are not shown.
   */
  private static final int UPDATE_DELAY = 15 * 60 * 1000;
  private final Handler mUpdateHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    // Registered here and unregistered in onDestroy, so edits made in SaulPreferenceActivity while
    // this activity is paused still reach onSharedPreferenceChanged.
    PreferenceManager.getDefaultSharedPreferences(this)
        .registerOnSharedPreferenceChangeListener(this);
    setContentView(R.layout.fragment_saul);
  }

  @Override
  protected void onPostCreate() {
    boolean firstStart = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
        "saul_first_start", true);
    if (firstStart) {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      };
      new AlertDialog.Builder(this).setTitle(R.string.saul_category_preference)
          .setMessage(R.string.saul_description).setCancelable(false).setIcon(R.drawable.ic_saul)
          .setPositiveButton(R.string.label_ok, listener).create().show();
      // The flag is written right after show(), so the intro is not shown again even if the
      // activity is left before OK is tapped.
      PreferenceManager.getDefaultSharedPreferences(this).edit()
          .putBoolean("saul_first_start", false).commit();
    }
    querySaulUsers();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Passing null removes every pending callback on this handler, which stops the repeating send.
    mUpdateHandler.removeCallbacksAndMessages(null);
    // getPreferences is private to this activity, so these keys stay apart from the default shared
    // preferences used for settings.
    SharedPreferences.Editor ed = this.getPreferences(MODE_PRIVATE).edit();
    if (mMap != null) {
      CameraPosition camPos = mMap.getCameraPosition();
      ed.putString(KEY_CURRENT_LOC, gh.encode(camPos.target));
      ed.putFloat(KEY_ZOOM, camPos.zoom);
    }
    ed.commit();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    PreferenceManager.getDefaultSharedPreferences(this)
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  protected void onResume() {
    super.onResume();
    setUpMapIfNeeded();
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    // With nothing saved, the camera falls back to a fixed geohash and zoom 16.
    String locHash = prefs.getString(KEY_CURRENT_LOC, "9q8yy");
    LatLng camPos = gh.decode(locHash);
    float zoom = prefs.getFloat(KEY_ZOOM, 16.0F);
    querySaulUsers();
    // moveCamera fails while mMap is still null; the exception is swallowed and the camera is left
    // as it is.
    try {
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(camPos, zoom));
    } catch (Exception ex) {
      // ignore me
    }
    startUpdateTimer();
    // Rearms the recenter-and-send on the next accurate fix after each return to the foreground.
    mWaitingForLoc = true;
  }

  private void startUpdateTimer() {
    // The runnable runs once immediately and then re-posts itself every UPDATE_DELAY on this
    // thread's looper until onPause removes it.
    final Handler handler = mUpdateHandler;
    handler.post(new Runnable() {
      @Override
      public void run() {
        sendMyLocation();
        handler.postDelayed(this, UPDATE_DELAY);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.saul, menu);
    return true;
  }

  private void setUpMapIfNeeded() {
    // getMap can return null while the map is not ready; mMap then stays null and setup is retried
    // on the next onResume.
    if (mMap == null) {
      mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
      if (mMap != null) {
        setUpMap();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        break;
      case R.id.action_saul_settings:
        startActivity(new Intent(this, SaulPreferenceActivity.class));
        break;
      default:
        break;
    }
    // Both handled items still fall through to the superclass, whose result is returned.
    return super.onOptionsItemSelected(item);
  }

  private void setUpMap() {
    mMap.getUiSettings().setCompassEnabled(true);
    mMap.setMyLocationEnabled(true);
    mMap.setOnMyLocationChangeListener(this);
  }

  @Override
  public void onMyLocationChange(Location location) {
    double lat = location.getLatitude();
    double lon = location.getLongitude();
    // Accuracy is in meters: while waiting, a 45 m fix neither sends nor clears the flag, and a 12
    // m fix recenters, sends and clears it. The very first fix recenters regardless of accuracy.
    boolean locChange = (mWaitingForLoc && (location.getAccuracy() < 30));
    if (mCurrentLocation == null || locChange) {
      LatLng myLocation = new LatLng(lat, lon);
      mMap.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
    }
    // Stored before sendMyLocation so that it and updateUserPreferences see this fix.
    mCurrentLocation = location;
    if (locChange) {
      sendMyLocation();
      mWaitingForLoc = false;
    }
  }

  private void querySaulUsers() {
    // Keeps only users updated within the last UPDATE_DELAY: at 12:00 a user updated at 11:50
    // stays and one updated at 11:40 is dropped. Errors only print a stack trace.
    CloudCallbackHandler<List<CloudEntity>> handler = new CloudCallbackHandler<List<CloudEntity>>() {
      @Override
      public void onComplete(List<CloudEntity> results) {
        Map<String, SaulUser> users = SaulUser.fromEntities(results);
        mUsers = new HashMap<String, SaulUser>();
        Date minLastUpdate = new Date();
        minLastUpdate.setTime(System.currentTimeMillis() - UPDATE_DELAY);
        for (String key : users.keySet()) {
          SaulUser user = users.get(key);
          if (user.getUpdatedAt().after(minLastUpdate)) {
            mUsers.put(user.asEntity().getId(), user);
          }
        }
        drawMarkers();
      }

      @Override
      public void onError(IOException exception) {
        exception.printStackTrace();
      }
    };

    getCloudBackend().clearAllSubscription();
    CloudQuery cq = new CloudQuery(SaulUser.KIND_NAME);
    // Newest first, so when more entities exist than the limit of 1000, the most recently updated
    // ones are returned.
    cq.setSort("_updatedAt", CloudQuery.Order.DESC);
    cq.setLimit(MAX_USERS);
    cq.setScope(CloudQuery.Scope.FUTURE_AND_PAST);
    getCloudBackend().list(cq, handler);
  }

  private void drawMarkers() {
    if (mMap == null) {
      return;
    }
    // Markers of users dropped from mUsers disappear because the map is cleared and redrawn in
    // full.
    mMap.clear();
    for (String key : mUsers.keySet()) {
      mMap.addMarker(mUsers.get(key).getMarkerOptions());
    }
  }

  final CloudCallbackHandler<CloudEntity> updateHandler = new CloudCallbackHandler<CloudEntity>() {
    @Override
    public void onComplete(CloudEntity result) {
      // Remembering the location just sent makes sendMyLocation skip sends until the device moves
      // at least 30 m from it.
      mLastLocation = mCurrentLocation; // avoid multiple updates
      mSelf = new SaulUser(result);
      mUsers.put(mSelf.asEntity().getId(), mSelf);
      drawMarkers();
    }

    @Override
    public void onError(IOException exception) {
      exception.printStackTrace();
    }
  };

  private void sendMyLocation() {
    boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
        "saul_enabled", false);
    if (!isEnabled) {
      return; // SAUL not enabled
    }

    // A fix 25 m from the last confirmed send returns here; 30 m or more goes on.
    if (mCurrentLocation == null) {
      return;
    } else if (mLastLocation != null && mLastLocation.distanceTo(mCurrentLocation) < 30) {
      return;
    }

    if (mSelf != null && mSelf.asEntity().getId() != null) {
      updateUserPreferences();
      getCloudBackend().update(mSelf.asEntity(), updateHandler);
      preferencesChanged = false;
    } else {
      // Looks up an entity created by this account: one that is found is adopted and updated with
      // the current position and profile; otherwise updateUserPreferences builds or fills mSelf
      // and it is inserted.
      getCloudBackend().listByProperty(SaulUser.KIND_NAME, "_createdBy", F.Op.EQ,
          super.getAccountName(),
          null, 1, CloudQuery.Scope.PAST, new CloudCallbackHandler<List<CloudEntity>>() {
            @Override
            public void onComplete(List<CloudEntity> results) {
              if (results.size() > 0) {
                mSelf = new SaulUser(results.get(0));
                mSelf.setLatLng(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation
                    .getLongitude()));
                updateUserPreferences();
                getCloudBackend().update(mSelf.asEntity(), updateHandler);
              } else {
                updateUserPreferences();
                getCloudBackend().insert(mSelf.asEntity(), updateHandler);
              }
              preferencesChanged = false;
            }

            @Override
            public void onError(IOException exception) {
              exception.printStackTrace();
            }
          });
    }
  }

  private void deleteMyPosition() {
    isSelfOnBackend(new CloudCallbackHandler<List<CloudEntity>>() {
      @Override
      public void onComplete(final List<CloudEntity> results) {
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            try {
              // Runs on a background thread; any exception, including an empty result list, is
              // only printed and leaves mSelf set.
              getCloudBackend().delete(results.get(0));
              mSelf = null;
              Log.i(TAG, "deleted myself");
            } catch (Exception e) {
              e.printStackTrace();
            }
            return null;
          }
        }.execute();
      }

    });
  }

  private void isSelfOnBackend(CloudCallbackHandler<List<CloudEntity>> handler) {
    // Without an account name, the handler's onError is called at once with an IOException and no
    // query is made.
    if (super.getAccountName() != null) {
      getCloudBackend().listByProperty(SaulUser.KIND_NAME,
          "_createdBy", F.Op.EQ, super.getAccountName(), CloudQuery.Order.ASC, 1,
          CloudQuery.Scope.PAST, handler);
    } else {
      handler.onError(new IOException("User is not authenticated."));
    }
  }

  private void updateUserPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String username = prefs.getString("saul_nickname", getString(R.string.default_saul_nickname));
    // Needs mCurrentLocation to be non-null. Gender.valueOf throws IllegalArgumentException if the
    // stored string is not a constant name.
    Gender gender = Gender.valueOf(prefs.getString("saul_gender", Gender.ANDROID.name()));
    String tagline = prefs.getString("saul_tagline", null);
    LatLng position = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
    // Creates mSelf on first use; otherwise it is changed in place, so an existing entity id is
    // kept.
    if (mSelf == null) {
      mSelf = new SaulUser(username, gender, tagline, position);
    } else {
      mSelf.setName(username);
      mSelf.setGender(gender);
      mSelf.setTagline(tagline);
      mSelf.setLatLng(position);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    preferencesChanged = true;
    // Turning saul_enabled off deletes the own entity; any other change while the feature is on
    // pushes the new profile.
    if ("saul_enabled".equals(key) && !sharedPreferences.getBoolean(key, false)) {
      deleteMyPosition();
    } else if (sharedPreferences.getBoolean("saul_enabled",false)) {
      CloudCallbackHandler<List<CloudEntity>> handler = new CloudCallbackHandler<List<CloudEntity>>() {
        @Override
        public void onComplete(List<CloudEntity> results) {
          // Without a fix yet, sendMyLocation sends the change with the first accurate position.
          if (results.size() > 0 && mCurrentLocation != null) {
            // Starts from the backend copy, takes name, tagline and gender from the preferences
            // via mSelf, and keeps the position stored on the backend.
            SaulUser update = new SaulUser(results.get(0));
            updateUserPreferences();
            update.setName(mSelf.getName());
            update.setTagline(mSelf.getTagline());
            update.setGender(mSelf.getGender());
            getCloudBackend().update(update.asEntity(), updateHandler);
            mSelf = update;
          } else {
            sendMyLocation();
          }
        }
      };
      isSelfOnBackend(handler);
    }
  }
}
