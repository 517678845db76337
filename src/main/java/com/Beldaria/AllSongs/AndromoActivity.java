/*
 * Base screen that builds the subclass's content view, installs the toolbar as the action bar, and
 * shows the Up arrow when a parent screen is reachable. After the subclass's own onCreate has run,
 * a posted callback hands it the toolbar tint and a chance to load ads. Subclasses supply the
 * layout and the parent class names. ActivityHelper checks those names in order through the
 * PackageManager, and Up starts the first declared one with CLEAR_TOP and finishes this screen.
 */
package com.Beldaria.AllSongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets the content view, puts the Toolbar in the action bar's place and
 * takes the user Up to the first declared parent of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether an activity's parent screen is part of this app. */
    public static class ActivityHelper {

        /** True when one of the activity's parent class names is a declared activity. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getReachableParent(activity) != null;
        }

        /**
         * Returns the first name, in getParentClassNamesArray order, that the PackageManager
         * resolves as an activity of this package, or null when none resolves. With names
         * {"A","B"} where only B is declared, the lookup for A throws and is skipped, and B is
         * returned.
         */
        static String getReachableParent(AndromoActivity activity) {
            for (String parent : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next one.
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is built with the toolbar's colour as the tint and -1 as the text
     * colour (-1: derive it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int tintColor, int textColor) {
    }

    /** Called once the screen is built; a screen loads its ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar lives in the subclass's layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                // isParentReachable is the subclass's own answer; the Up handler below relies on
                // the same flag before it looks the parent up.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // The screens finish their own onCreate first: the controls exist when these run.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A screen that finished during its own onCreate gets neither callback.
                if (!isFinishing()) {
                    onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent comes from the same PackageManager lookup that isReachable uses.
            String parent = ActivityHelper.getReachableParent(this);
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            // CLEAR_TOP brings back an existing instance of the parent and drops the screens above
            // it instead of stacking a new copy; finish then removes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
