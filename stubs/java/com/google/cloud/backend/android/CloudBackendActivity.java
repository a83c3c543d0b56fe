// Stand-in for the cloud backend client's CloudBackendActivity (no registry serves the client); sign-in is the device's first account.
package com.google.cloud.backend.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

/** An activity with a backend client; its running queries end when it is destroyed. */
public abstract class CloudBackendActivity extends Activity {

    private CloudBackend mCloudBackend;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onPostCreate();
    }

    /** Called once the activity is created, to start the first backend calls. */
    protected void onPostCreate() {
    }

    @Override
    protected void onDestroy() {
        if (mCloudBackend != null) {
            mCloudBackend.clearAllSubscription();
        }
        super.onDestroy();
    }

    public CloudBackend getCloudBackend() {
        if (mCloudBackend == null) {
            mCloudBackend = new CloudBackend(this);
        }
        return mCloudBackend;
    }

    /** The name of the device's first account, or null when it has none. */
    public String getAccountName() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
