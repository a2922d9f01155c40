/*
 * Checks two custom views under native graphics. ScrollingTextView must keep reporting focus after
 * losing window focus and after clearFocus, which its marquee needs in order to run.
 * ScrimInsetsFrameLayout, laid out at 100 by 200 and handed insets, must paint its inset colour
 * only over those insets, which is checked by sampling pixels of a drawn bitmap.
 */
package id.pritafen.lagudangdutoffline;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrollingTextViewKeepsFocusSoTheMarqueeRuns() {
        ScrollingTextView view = new ScrollingTextView(context);
        // Both ways a view normally loses focus are applied before the check.
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }

    @Test
    public void scrimIsDrawnOverTheConsumedInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);

        // The insets are left 5, top 10, right 15, bottom 20. Returning true means they were
        // consumed, and drawing must then be enabled.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 15, 20)));
        assertFalse(layout.willNotDraw());

        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The strips cover rows 0–9 and 180–199 and columns 0–4 and 85–99. Column 84 is the last
        // content column, so it stays transparent (0).
        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top strip
        assertEquals(Color.RED, bitmap.getPixel(50, 190));  // bottom strip
        assertEquals(Color.RED, bitmap.getPixel(2, 100));   // left strip
        assertEquals(Color.RED, bitmap.getPixel(90, 100));  // right strip
        assertEquals(0, bitmap.getPixel(50, 100));          // content area untouched
        assertEquals(0, bitmap.getPixel(84, 100));
    }
}
