package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar, hands the toolbar's colours
 * to the screen and loads the ads once the screen is up.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether a parent screen named by the activity can be opened. */
    public static class ParentChecker {

        /** A parent is reachable when one of the activity's parent class names is a class here. */
        public boolean isReachable(Activity activity, String theme) {
            // Only subclasses of this class list parent class names; any other activity has no
            // reachable parent.
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // The first name that loads decides; the names after it are not tried.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass puts its layout in place before the action bar is read and set up.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the subclass says its parent can be opened.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar turned off the bar is hidden, so the up-arrow setting is never
                // applied.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar keeps the theme's primary colour; -1 lets the screen take the foreground
        // colour from the toolbar theme.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the ad load on the main thread, so it runs after
        // onPostCreate and the setup already queued there have finished.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called by the screen's onCreateOptionsMenu once its items are in the menu. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen is shown, to load the ads that wait for it. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and foreground colours, -1 for one that is not known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
