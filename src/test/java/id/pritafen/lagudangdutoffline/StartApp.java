/*
 * Finds the launcher activity whose class name ends with the screen property and starts it through
 * SystemHost, with AudioService as the bound service. It prints what the screen shows once start
 * has run the looper, services and background work dry. It then draws the window's decor view into
 * a PNG under target.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts one screen of the app as its launcher entry does, with Robolectric as the host:
 *
 *   mvn -q test -Dtest=StartApp -Dscreen=Radio251116
 *
 * Not part of the plain test run (its name matches none of surefire's default includes). It plays
 * the system's part through SystemHost, lets the playlist load, prints the title, the rows and the
 * now-playing text and writes target/&lt;screen&gt;.png. Media durations are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Radio251116");
        // Every media source reports a duration of 180000 ms and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        SystemHost<Activity> host = null;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The loop does not break, so the last matching entry wins. The leading "." in the test
        // below keeps "Radio251116" from matching a class such as "XRadio251116".
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                // The host is built here because its constructor must register the bound service's
                // binder before the screen starts.
                host = new SystemHost<>(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), AudioService.class);
            }
        }
        assertNotNull("no launcher entry for " + screen, host);
        Activity activity = host.start(launcher);

        System.out.println("title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView counts only laid-out children, so rows below the 640dp height are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("now playing: " + texts(activity.findViewById(R.id.track_title)));

        View root = activity.getWindow().getDecorView();
        // The decor view was laid out at the qualifiers' 360x640dp at xhdpi, which is a 720x1280
        // pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This writes relative to the working directory, which is the project root under mvn,
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen shot: target/" + screen + ".png");
    }

    /** The visible texts of a view and its children, joined by " | ". */
    private static String texts(View view) {
        // A null view (an absent id) and hidden or gone views, subtrees included, contribute
        // nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        // The instanceof test runs every round, so a plain View that is not a TextView yields "".
        // For example, children "A", "" and "B" give "A | B".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                joined.append(joined.length() > 0 ? " | " : "").append(text);
            }
        }
        return joined.toString();
    }
}
