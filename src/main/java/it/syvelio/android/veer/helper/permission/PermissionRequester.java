/*
 * Takes one permission request through its states, with requestCode and requesting as the shared
 * state. request checks the permissions, shows a rationale or asks the system, and marks the
 * request open. The activity must forward onRequestPermissionsResult and onActivityResult, which
 * close the request on a grant, on the denied dialog's cancel or on return from settings. Every
 * path that finds all permissions held calls the listener, so the listener may run more than once.
 */
package it.syvelio.android.veer.helper.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;

import it.syvelio.android.veer.R;

/**
 * Asks for a set of runtime permissions on behalf of an activity: a rationale dialog first when
 * the system says one is due, then the system request; when refused, a dialog that leads to the
 * app's settings page. The listener is called whenever all the permissions turn out granted.
 */
public class PermissionRequester {

    private final PermissionGrantListener listener;
    private final String[] permissions;
    private final int rationaleRes;
    private final int deniedRes;
    /**
     * The code given to the last request. Results under any other code are not ours.
     */
    private int requestCode = -1;
    /**
     * True from a request until its outcome is known, so that a request made while one is
     * already open (for instance from onResume, behind the system dialog) asks nothing twice.
     */
    private boolean requesting = false;

    public PermissionRequester(PermissionGrantListener listener, String[] permissions, int rationaleRes, int deniedRes) {
        this.listener = listener;
        this.permissions = permissions;
        this.rationaleRes = rationaleRes;
        this.deniedRes = deniedRes;
    }

    public void request(final Activity activity, final int requestCode) {
        // Stored even when the call returns early, so the result filters below use the latest
        // code.
        this.requestCode = requestCode;
        if (hasPermissions(activity)) {
            // A request that is open but already satisfied is closed here, and the listener runs
            // on every such call.
            requesting = false;
            listener.onPermissionsGranted();
            return;
        }
        if (requesting) {
            return;
        }
        requesting = true;

        // The rationale is shown when the system says it is due for any of the permissions.
        boolean showRationale = false;
        for (String permission : permissions) {
            // ORed over all permissions, so if any one permission is due a rationale, it is shown
            // for the whole set.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        if (showRationale) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_title_permissionrequired);
            builder.setMessage(rationaleRes);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });
            // Not cancelable, so OK is the only way out and the system request always follows.
            builder.setCancelable(false);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }

        // An empty result array, as when the request is interrupted, counts as refused; otherwise
        // every entry must be PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            requesting = false;
            listener.onPermissionsGranted();
        } else {
            // requesting stays true while the dialog is up, so new request calls wait for its
            // outcome.
            showDenied(activity);
        }
    }

    /**
     * Called on the way back from the app's settings page. Returns true when the request code is
     * this requester's and the permissions are now granted; the listener is called in that case.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }

        // Closed whatever the outcome. If the permissions are still refused, nothing more is shown
        // and the next request call starts over.
        requesting = false;
        if (hasPermissions(activity)) {
            listener.onPermissionsGranted();
            return true;
        }
        return false;
    }

    private boolean hasPermissions(Activity activity) {
        // An empty permissions array counts as granted.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * The positive button opens this app's settings page; the result comes back under the
     * request code to onActivityResult.
     */
    private void showDenied(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_permissionrequired);
        builder.setMessage(deniedRes);
        builder.setPositiveButton(R.string.dialog_action_okletsdoit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                // Uses the field, which holds the code of the latest request.
                activity.startActivityForResult(intent, requestCode);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the request without calling the listener.
                requesting = false;
            }
        });
        // Not cancelable, so one of the two buttons always closes the request.
        builder.setCancelable(false);
        builder.show();
    }
}
