package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: the subclass sets its layout through the setContentView() hook,
 * the layout's toolbar becomes the action bar, and Up leads to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Up is offered when the first class named by getParentClassNamesArray() is an activity of
     * this app. The style is not looked at.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return names.length > 0
                    && new Intent().setClassName(activity, names[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * A toolbar colour and its text colour, -1 for none. This base has no palette, so it never
     * calls it.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Ends each screen's onCreateOptionsMenu(Menu); the menu is shown when showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to the list that opened it; a reachable parent is
            // brought to the front.
            if (isParentReachable()) {
                startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
