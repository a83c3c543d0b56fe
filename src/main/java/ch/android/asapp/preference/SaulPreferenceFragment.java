package ch.android.asapp.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ch.android.asapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the profile settings and keeps each summary equal to the current value.
 */
public class SaulPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_saul);

        // Set the summary for text preferences
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Maps each text key to the summary shown when nothing is stored. The tagline has no
        // default.
        Map<String, String> textPrefs = new HashMap<String, String>(2);
        textPrefs.put("saul_nickname", getString(R.string.default_saul_nickname));
        textPrefs.put("saul_tagline", null);

        // Validate the nickname as non-empty and setup defaults
        final Preference nickname = findPreference("saul_nickname");
        nickname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EditTextPreference p = (EditTextPreference) preference;
                String value = ((String) newValue).trim();
                if (value.isEmpty()) {
                    value = getString(R.string.default_saul_nickname);
                }
                p.setText(value);
                p.setSummary(value);
                // Returning false stops the framework from storing the raw input. setText above
                // has already saved the trimmed value, or the default nickname when the input is
                // blank.
                return false;
            }
        });

        // Validate the Tagline and setup defaults
        final Preference tagline = findPreference("saul_tagline");
        tagline.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EditTextPreference p = (EditTextPreference) preference;
                String value = ((String) newValue).trim();
                if (value.isEmpty()) {
                    // A blank tagline becomes null rather than an empty string.
                    value = null;
                }
                p.setText(value);
                p.setSummary(value);
                return false;
            }
        });

        // Register listener to set summary for list
        final ListPreference genderPreference = (ListPreference) findPreference("saul_gender");
        genderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence summary = getEntryForListValue((ListPreference) preference, newValue.toString());
                preference.setSummary(summary);
                // Returning true lets the framework store the selected value.
                return true;
            }
        });

        // Set the summary to the stored values
        for (String key : textPrefs.keySet()) {
            String defaultValue = textPrefs.get(key);
            Preference preference = findPreference(key);
            preference.setSummary(prefs.getString(key, defaultValue));
        }
        CharSequence entry = getEntryForListValue(genderPreference, genderPreference.getValue());
        genderPreference.setSummary(entry);
    }

    /**
     * Given a list preference and a key, finds the associated entry value.
     *
     * @param preference the preference to find the current entry in
     * @param value the value of the current entry
     *
     * @return the label associated with the key
     */
    private CharSequence getEntryForListValue(ListPreference preference, String value) {
        int index = preference.findIndexOfValue(value);
        // findIndexOfValue returns -1 for a null or unmatched value, and this index then throws
        // ArrayIndexOutOfBoundsException.
        return preference.getEntries()[index];
    }

}
