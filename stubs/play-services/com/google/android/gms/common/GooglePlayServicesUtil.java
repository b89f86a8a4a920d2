// Stands in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the stand-in is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The real call has no dialog for SUCCESS, the only answer the stand-in gives, and returns null.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
