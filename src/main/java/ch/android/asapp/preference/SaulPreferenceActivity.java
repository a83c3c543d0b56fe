/*
 * Shows SaulPreferenceFragment as the whole content and enables the action bar up button. A tap on
 * that button returns to the parent activity declared in the manifest.
 */
package ch.android.asapp.preference;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * Hosts SaulPreferenceFragment, with up navigation back to SaulActivity.
 */
public class SaulPreferenceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // On a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Uses replace rather than add, so anything already in the content view is swapped out
            // instead of stacked.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SaulPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
