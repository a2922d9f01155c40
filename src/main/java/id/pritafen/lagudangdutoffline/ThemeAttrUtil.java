/*
 * Wraps two theme lookups: resolveAttribute for resource ids, and obtainStyledAttributes for
 * colours with a fallback when the attribute is absent.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: the toolbar theme and the colours the screens give their controls. */
public class ThemeAttrUtil {

    /** The resource id a theme attribute points at (for example a style), or 0 if the theme lacks it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value before resourceId is
        // read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        // Each call builds a new wrapper whose theme is applied on top of the context's own.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        // textColorPrimary is often a colour state list; TypedArray.getColor then returns that
        // list's default colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of the context's theme, or fallback if the theme has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute gives, or 0 if the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array asks for a single attribute, so its value is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even when getColor throws; the array must not
            // be used afterwards.
            values.recycle();
        }
    }
}
