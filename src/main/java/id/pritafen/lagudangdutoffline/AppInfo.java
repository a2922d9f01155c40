/*
 * Resolves the app's display label: getAppId gives the label's string resource, and getAppName
 * reads it, or falls back to the package manager's loaded label when the id is 0.
 */
package id.pritafen.lagudangdutoffline;

import android.content.Context;

/** The app's name, as the share text uses it when there is no track to name. */
public class AppInfo {

    /** The string resource of the app's label in the manifest, or 0 if the label is not a resource. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        if (appId != 0) {
            return context.getString(appId);
        }
        // Used when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
