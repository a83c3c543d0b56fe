/*
 * Shows the shout section fragment as the whole content and binds ShoutService from onStart to
 * onStop, so the fragment can reach the service through getShoutService while the activity is
 * started. The connection callbacks fill mShoutService and set mIsBound. onStop clears the flag
 * itself, because onServiceDisconnected runs only when the service is lost unexpectedly, not after
 * unbindService.
 */
package ch.android.asapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import ch.android.asapp.fragments.ShoutSectionFragment;

/**
 * Hosts the shout chat and keeps ShoutService bound while it is visible, so the chat can pull the
 * messages the service has polled.
 */
public class ShoutActivity extends Activity implements ShoutSectionFragment.ShoutSectionFragmentInterface {

    public static final String TAG = "ShoutActivity";

    /**
     * Set on connect and never cleared, so it can still hold the last service after unbinding;
     * callers should check isShoutServiceBound first.
     */
    ShoutService mShoutService;
    boolean mIsBound = false;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "ShoutActivity onServiceConnected");
            mShoutService = ((ShoutService.MyBinder) binder).getService();
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "ShoutActivity onServiceDisconnected");
            mIsBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ShoutSectionFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes back to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
        // asynchronously, so mIsBound stays false until onServiceConnected runs.
        bindService(new Intent(this, ShoutService.class), mServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConn);
        mIsBound = false;
    }

    @Override
    public ShoutService getShoutService() {
        return mShoutService;
    }

    @Override
    public boolean isShoutServiceBound() {
        return mIsBound;
    }
}
