/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, so each thread sees its own value.
 */
package id.pritafen.lagudangdutoffline;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
