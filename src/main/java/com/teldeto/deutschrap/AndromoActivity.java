/*
 * Gives every screen the same start-up order. onCreate calls super, then the subclass's
 * setContentView hook, then shows Up when the toolbar is enabled and isParentReachable allows it.
 * onPostCreate resolves two colours and hands them to onToolbarSwatchReady: colorPrimary from the
 * activity theme, and the primary text colour from the action bar's themed context. It then always
 * calls onDelayedAdLoad. Subclasses supply the layout, the flags and the parent class names
 * through the abstract methods, and an Up tap finishes the activity.
 */
package com.teldeto.deutschrap;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen's content, shows Up in the action bar when a
 * parent screen is reachable, and hands the bar's background and text colours to the screen once
 * the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the parent screens that an activity names is present in the app.
     */
    public static class ParentChecker {

        /**
         * Tries each name in turn with Class.forName and returns true at the first one that loads.
         * If the array is empty or every name fails to load, the result is false.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names that ParentChecker tries with Class.forName, in array order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the action bar's background and text colours once the screen is built.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Sets the screen's layout; called by onCreate before anything else.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Only runs when isToolbarEnabled is true, so a subclass that enables the toolbar must
            // have a support action bar by the time setContentView returns.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            // The background colour comes from the activity theme, while the foreground is
            // resolved in the bar's themed context, so a toolbar theme overlay decides the text
            // colour.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getPrimaryTextColor(actionBar.getThemedContext()));
        }
        // Called whether or not the toolbar is enabled, always after the colours have been passed
        // on.
        onDelayedAdLoad();
    }

    /**
     * Called once the screen is built, for the screen to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screen inflates its own options menu; the result, true, shows it. The flag is unused.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity, so the user returns to whatever screen lies beneath it on the
        // back stack; no parent screen is started.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
