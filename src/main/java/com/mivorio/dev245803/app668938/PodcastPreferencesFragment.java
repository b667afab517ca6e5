/*
 * Preference screen inflated from R.xml.podcast_preferences. It keeps each ListPreference summary
 * equal to its chosen entry: the play-mode summary is set on resume, and later changes arrive
 * through a SharedPreferences listener that is registered only between onResume and onPause.
 */
package com.mivorio.dev245803.app668938;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, installs it and schedules binding once the fragment is initialised.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference manager has to exist before the XML can be inflated.
        if (getPreferenceManager() == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen screen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(),
                R.xml.podcast_preferences, getPreferenceScreen());
        // Binds the preferences once the fragment is initialised, and only when the screen changed.
        setPreferenceScreen(screen);
        // onResume dereferences this and its entry, so the XML must define DEFAULT_PLAY_MODE as a
        // ListPreference with a selected value.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here matches the registration in onResume, so changes are only handled
        // while the screen is visible.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null)
            sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen yields null, which fails the instanceof test and
        // is ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
