/*
 * Draws ids from one static AtomicInteger, so concurrent callers never get the same value; the
 * first id is 1.
 */
package id.pritafen.lagudangdutoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the app runs, for notifications and PendingIntent request codes. */
public class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
