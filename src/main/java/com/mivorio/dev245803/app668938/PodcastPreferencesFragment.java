package com.mivorio.dev245803.app668938;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * While resumed, keeps each list preference's summary set to its current entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, installs it and schedules binding once the fragment is initialised.
     */
    @Override
    public final void a() {
        // Must run after super.onCreate, as the exception message states.
        if (this.a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        // screenChanged is true only when a different screen is installed, and only then is
        // message 1 scheduled.
        if (screen != preferenceManager.b) {
            if (preferenceManager.b != null) {
                preferenceManager.b.l();
            }
            preferenceManager.b = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // The hasMessages check keeps duplicate message 1 posts out of the queue.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Looked up only after the screen is installed. onResume dereferences it without a null
        // check.
        playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null)
            sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summary on resume, because changes made while paused were not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // Registered only while resumed. onPause unregisters it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null)
            sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference summaries are updated. Other keys are ignored.
        Preference p = a(key);
        if (p instanceof ListPreference) {
            ListPreference lpref = (ListPreference) p;
            p.a(lpref.f());
        }
    }
}
