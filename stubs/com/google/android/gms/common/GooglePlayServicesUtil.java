// Stand-in for Play services' GooglePlayServicesUtil: the stand-in services are always there, unless the
// services' package is installed on the device and disabled (a user's choice), which it reports as
// SERVICE_DISABLED, an error the user can fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            if (context.getPackageManager().getApplicationEnabledSetting(SERVICES_PACKAGE)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return ConnectionResult.SERVICE_DISABLED;
            }
        } catch (IllegalArgumentException e) {
            // Not installed: the stand-in serves.
        }
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Play services are disabled (error " + errorCode + "). Enable them in the settings.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
