/*
 * Activity that shows PodcastPreferencesFragment under a toolbar with Up navigation. It also
 * offers a static lookup of the default play mode stored by that preference screen in the default
 * SharedPreferences.
 */
package com.mivorio.dev245803.app668938;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    // --------------------------------------------------
    // STATIC METHODS
    // --------------------------------------------------
    public static PlayMode getDefaultPlayMode(Context con) {
        // STREAM is used when the key is absent. The stored value must be a PlayMode constant
        // name, or valueOf throws IllegalArgumentException.
        PlayMode pm = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        if (sp != null){
            // This key must match the ListPreference key that PodcastPreferencesFragment looks up.
            String modeName = sp.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            pm = PlayMode.valueOf(modeName);
        }
        return pm;
    }

    // --------------------------------------------------
    // METHODS
    // --------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment replaces whatever the podcast_pref_content container holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();


        // Set Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Get the support ActionBar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            // The Up arrow shows as the home item, which onOptionsItemSelected answers by
            // finishing.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home case has no break, so it falls through to super after finish().
        switch (menuItem.getItemId()) {
            // Respond to the action bar's Up/Home button (back button)
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdManager is told on every stop, after the superclass has run.
        AdManager.onActivityStopped(this);
    }
}
