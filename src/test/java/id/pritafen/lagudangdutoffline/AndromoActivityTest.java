/*
 * Robolectric tests of AndromoActivity, run through Screen, a minimal subclass whose hooks are
 * fixed except for the parent list, read from the static parents array. Each test assigns parents
 * before Robolectric.setupActivity, because the screen reads it while starting. The tests cover Up
 * navigation to the first declared parent, the case with no declared parent, when the toolbar
 * swatch callback runs, and TimeFormatter's output.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * Static so that Screen, created by Robolectric without arguments, can read it; it is shared
     * by all tests.
     */
    static String[] parents = {};

    /** A bare screen: the base's hooks, with the parent list the test sets. */
    public static class Screen extends AndromoActivity {
        int swatchColor;
        int swatchTextColor;
        boolean controlsBuilt;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The tag is set only after super.onCreate, so controlsBuilt is true only when the
            // swatch callback runs after this line.
            findViewById(R.id.recycler).setTag("built");
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Test"; }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color;
            swatchTextColor = textColor;
            controlsBuilt = "built".equals(findViewById(R.id.recycler).getTag());
        }
    }

    @Test
    public void upOpensTheFirstParentTheManifestDeclares() {
        // The first name is not declared in the manifest and the second is, so Up must skip to the
        // second.
        parents = new String[]{"id.pritafen.lagudangdutoffline.NotDeclared", "id.pritafen.lagudangdutoffline.Radio251116"};
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("id.pritafen.lagudangdutoffline.Radio251116", up.getComponent().getClassName());
        // The screen finishes itself after starting its parent.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutADeclaredParentThereIsNoUpAndTheToolbarColourReachesTheBuiltScreen() {
        parents = new String[]{"id.pritafen.lagudangdutoffline.NotDeclared"};
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        View toolbar = screen.findViewById(R.id.toolbar);
        // The swatch colour must match the toolbar's ColorDrawable colour.
        assertEquals(((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor(), screen.swatchColor);
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        assertEquals(-1, screen.swatchTextColor);
        assertTrue(screen.controlsBuilt);
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms truncates to 65 seconds, so the result still shows 05 seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
