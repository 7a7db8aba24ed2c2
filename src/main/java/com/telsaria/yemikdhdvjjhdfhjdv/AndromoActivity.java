/*
 * Gives every page a shared lifecycle. onCreate runs the page's own setContentView and then sets
 * up the action bar: it is hidden when the toolbar is off, and otherwise shows Up only when
 * isParentReachable says so. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady with an unknown title colour. It then posts onDelayedAdLoad to the window's
 * view queue, so the ad hook runs after work already queued on the main thread. An Up press
 * resolves the parent page through ParentChecker, returns to it and closes this page.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame every page stands in: the page's layout, the toolbar with its title and colours, Up
 * navigation to a declared parent page, and the late ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a page's parent, named by getParentClassNamesArray, is a page of this app.
     */
    public static class ParentChecker {
        /**
         * The style argument plays no part; the answer is true exactly when parentClass finds a
         * class.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentClass(activity) != null;
        }

        /**
         * Tries the names in array order and returns the first one that loads and is an Activity
         * subclass. It returns null for a null or empty array, or when no name qualifies.
         */
        static Class<?> parentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parent = Class.forName(name);
                        // A class that loads but is not an Activity cannot be the target of the Up
                        // intent, so it is passed over like a missing one.
                        if (Activity.class.isAssignableFrom(parent))
                            return parent;
                    } catch (ClassNotFoundException e) {
                        // not a page of this app
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the page's layout; called from onCreate before the page's own code runs.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Off by default, so the Up arrow stays hidden unless a page overrides this; it does not
     * consult ParentChecker.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page's layout is in place before the action bar is read; a page with no action bar
        // gets null and the toolbar steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    /**
     * Once the page has built its views, it gets the toolbar's colours, and then its late ad load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 title colour means the title colour is not known.
        onToolbarSwatchReady(ThemeUtil.getAttrColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the page has started closing, so a finishing page
                // never starts its ad load.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /**
     * The toolbar's colour and its title colour; -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and showCommonItems are not used; the call goes to the one-argument Activity
     * version.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow in the action bar.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.parentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP means that when the parent is already in the task, the pages above it
                // are removed instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The page is finished even with no parent found, so Up then behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A message, with a detail line below it when there is one.
     */
    protected void showInfoDialog(int messageId, String detail) {
        String message = getString(messageId);
        // With detail "Disk full" the dialog reads the message, a blank line, then "Disk full"; a
        // null detail shows the message alone.
        if (detail != null)
            message += "\n\n" + detail;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
