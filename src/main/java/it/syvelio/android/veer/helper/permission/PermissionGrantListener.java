/*
 * Single callback, with no arguments, run whenever every permission is held.
 */
package it.syvelio.android.veer.helper.permission;

/**
 * Told by a {@link PermissionRequester} once all of its permissions are granted.
 */
public interface PermissionGrantListener {

    void onPermissionsGranted();
}
