/*
 * Holds the lifecycle shared by every player screen and leaves the screen-specific parts to
 * abstract hooks that subclasses fill in. One manifest probe, findParentClassName, serves both
 * ParentChecker, which decides whether the Up arrow is shown, and onOptionsItemSelected, which
 * decides where Up goes, so the arrow and the navigation always agree. A single main-looper
 * Handler holds the delayed ad callback from onCreate until onDestroy removes it.
 * onCreateOptionsMenu(inflater, menu, tintIcons) is a helper that subclasses call after inflating
 * their own menu.
 */
package id.pritafen.lagudangdutoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lays the screen out through its setContentView() hook and
 * makes the layout's toolbar (R.id.toolbar) the action bar; Up is shown only when one of the
 * screen's parent classes is declared in the manifest. Once the screen is built, the toolbar's
 * colour goes to onToolbarSwatchReady, and a little later onDelayedAdLoad is called.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so the delayed ad callback always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept in a field so that onDestroy can remove exactly this pending
     * callback with removeCallbacks.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen has a parent screen that Up can open. */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent classes (getParentClassNamesArray) is declared in
         * the manifest. The screens pass their style, "material"; the answer does not depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParentClassName(activity) != null;
        }
    }

    /** The first of the activity's parent classes that the manifest declares, or null. */
    static String findParentClassName(Activity activity) {
        // Activities that are not AndromoActivity have no parent list, so they always get null.
        if (activity instanceof AndromoActivity) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // getActivityInfo is only a probe: it throws NameNotFoundException when the
                    // manifest has no such component, and its return value is ignored. The array
                    // order sets priority, so the first declared name wins.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared; try the next one
                }
            }
        }
        return null;
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may open, first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen's Up goes back to the screen that opened it instead of opening a parent. */
    protected abstract boolean isDetailActivity();

    /** True when the status bar should take the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colour is known; -1 stands for a colour that is not known. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Called a second after the screen is created; the screens (re)load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar lookup below, or findViewById(R.id.toolbar)
        // would find nothing.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A screen whose parent classes are all missing from the manifest gets no Up
                // arrow, because isParentReachable normally goes through the same manifest probe.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // No analytics service is part of the app; the screen view is only logged
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
        // Removed again in onDestroy, so a screen closed within the delay never receives
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** The screen's own onCreate has built its views by now, so the colour can be applied to them. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so a toolbar that the subclass themed or replaced is
        // the one read here.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            Drawable background = toolbar.getBackground();
            // Any background that is not a plain ColorDrawable, such as a gradient or an image,
            // gives -1. An opaque white background is also -1 as an int, so it is reported the
            // same way.
            int color = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version
            // check.
            if (getHandleCustomWindowColor() && (color != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                getWindow().setStatusBarColor(color);
            }
            // The text colour is always passed as -1, so subclasses work out their own text
            // colour.
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so no ad load can reach a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the screen's options menu after the screen inflated it. With tintIcons, the items'
     * icons take the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        ActionBar actionBar = getSupportActionBar();
        if (tintIcons && (actionBar != null)) {
            // The colour is read from the action bar's themed context, so the icons match the
            // toolbar text rather than the window theme.
            int color = ThemeAttrUtil.getTextColor(actionBar.getThemedContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so tinting it does not
                    // recolour other users of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // This method never inflates anything; the caller has already filled the menu, and the
        // platform result decides whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; every other item falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // The parent is looked up again at click time with the same manifest probe that
            // ParentChecker uses.
            String parent = findParentClassName(this);
            if (parent != null) {
                // CLEAR_TOP reuses a parent that is already in the back stack and removes the
                // screens above it, instead of stacking a new parent. This screen then finishes.
                // Without a declared parent, the item falls through to super.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
