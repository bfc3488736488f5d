/*
 * Precondition on a set of runtime permissions. isSatisfied reports whether all of them are
 * granted. When they aren't, requestPermissions saves the pending selection on VeerPanelActivity
 * and either shows a rationale dialog or asks the system directly. requestCount persists across
 * calls: a direct request is made only while the count is zero, and resetRequestCount clears it.
 */
package it.syvelio.android.veer.model.dependency;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.VeerPanelActivity;
import it.syvelio.android.veer.model.action.ShareAction;
import it.syvelio.android.veer.model.contact.Contact;
import it.syvelio.android.veer.model.target.VeerTarget;

public class PermissionDependency extends Dependency {

    private String[] permissions;
    /**
     * Counts both rationale dialogs and direct requests, so after either one, a later call that
     * gets no rationale does nothing until reset.
     */
    private int requestCount = 0;

    private int rationaleRes;

    public PermissionDependency(final String[] permissions, int rationaleRes) {
        this.permissions = permissions;
        this.rationaleRes = rationaleRes;
    }


    @Override
    public boolean isSatisfied(Context context, ShareAction action, Contact contact) {
        return hasPermissions(context);
    }

    @Override
    public CharSequence getMessage(Context context, ShareAction action, Contact contact) {
        return context.getString(rationaleRes);
    }

    public void resetRequestCount() {
        requestCount = 0;
    }

    public boolean hasPermissions(Context context) {
        // Below API 23 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (permissions == null) {
            return true;
        }

        boolean hasPermissions = true;
        for (String permission : permissions) {
            // &= still checks every entry, and an empty array leaves the result true.
            hasPermissions &= android.support.v4.content.PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermissions;
    }

    @SuppressLint("NewApi")
    public boolean requestPermissions(final VeerPanelActivity activity, ShareAction action, Contact contact, VeerTarget target, final int requestCode) {
        // The value returned is the state before any request, so false means a prompt may have
        // started but nothing is granted yet.
        boolean hasPermissions = hasPermissions(activity);
        if (!hasPermissions) {
            // The rationale path needs every permission to want one. This loop is only reached on
            // API 23 and up, since hasPermissions returns true below that, which keeps the NewApi
            // call from running on older devices.
            boolean showRationale = true;
            for (String permission : permissions) {
                showRationale &= activity.shouldShowRequestPermissionRationale(permission);
            }

            if (showRationale) {
                requestCount++;
                // Stores the target's position in the action's targets; List.indexOf gives -1 when
                // the target isn't among them.
                activity.setLastSelection(action, contact, action.targets(contact).indexOf(target));
                showRationale(activity, requestCode);
            } else if (requestCount < 1) {
                requestCount++;
                activity.setLastSelection(action, contact, action.targets(contact).indexOf(target));
                requestPermissionsNow(activity, requestCode);
            }
        }
        return hasPermissions;
    }

    private void requestPermissionsNow(final Activity activity, final int requestCode) {
        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private void showRationale(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_permissionrequired);
        builder.setMessage(rationaleRes);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissionsNow(activity, requestCode);
            }
        });
        // Not cancelable, so the dialog ends only through OK, which starts the system request.
        builder.setCancelable(false);
        builder.show();

    }
}
