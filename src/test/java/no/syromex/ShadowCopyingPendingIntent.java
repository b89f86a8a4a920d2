package no.syromex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's PendingIntent as a device gives it: a broadcast PendingIntent holds a copy of the
 * intent as it was when made (the host keeps the caller's object, so a later change to that
 * object, such as ServerTrackingService's second notification action, changes the first too).
 */
@Implements(PendingIntent.class)
public class ShadowCopyingPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
