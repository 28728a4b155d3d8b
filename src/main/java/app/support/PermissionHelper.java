/*
 * Picks Android runtime permission sets, checks whether they are granted and asks for them behind
 * an explanation dialog. From API 33 image access uses READ_MEDIA_IMAGES in place of
 * READ_EXTERNAL_STORAGE, so the camera and storage getters and checks switch arrays at that level.
 * The arrays are shared fields handed out as they are, so a caller must not change their elements.
 */
package app.support;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] mediaImagePermissions = {Manifest.permission.READ_MEDIA_IMAGES};
    private static final String[] cameraStoragePermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] cameraMediaPermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
    private final String[] contactPermissions = {Manifest.permission.READ_CONTACTS};
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * This field is not static, so each helper has its own copy. INTERNET is a normal permission
     * granted at install, so only READ_PHONE_STATE decides a check of this set.
     */
    private String[] networkPermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};

    /**
     * On API 32 or lower this gives CAMERA with READ_EXTERNAL_STORAGE, and on 33 or higher it
     * gives CAMERA with READ_MEDIA_IMAGES.
     */
    public static String[] getCameraPermissions() {
        if (Build.VERSION.SDK_INT < 33)
            return cameraStoragePermissions;
        return cameraMediaPermissions;
    }

    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT < 33)
            return storagePermissions;
        return mediaImagePermissions;
    }

    public boolean hasCameraPermissions(Context context) {
        String[] permissions;
        if (Build.VERSION.SDK_INT < 33)
            permissions = cameraStoragePermissions;


        else
            permissions = cameraMediaPermissions;

        return hasPermissions(context, permissions);
    }

    public boolean hasStoragePermissions(Context context) {
        String[] permissions;
        if (Build.VERSION.SDK_INT < 33)
            permissions = storagePermissions;

        else
            permissions = mediaImagePermissions;

        return hasPermissions(context, permissions);
    }

    /**
     * Returns true as soon as any one permission wants a rationale, and an empty array gives
     * false. The system answers true after an earlier denial that did not block further asking.
     */
    public boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission:permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 102 to 105 select the camera, storage, contact or network set. The same code goes to
     * requestPermissions, so the activity's result callback can tell which set was asked for.
     */
    public void requestPermissionWithDialog(final Activity activity, final int requestCode) {
        String alertTitle = "";
        String alertMessage = "";
        final String[] grantPermissions;

        switch (requestCode) {
            case 102:
                alertTitle = "Need Camera Permission";
                alertMessage = "This feature needs camera permission.";
                grantPermissions = cameraStoragePermissions;
                break;
            case 103:
                alertTitle = "Need Storage Permission";
                alertMessage = "This feature needs storage permissions.";
                grantPermissions = storagePermissions;
                break;
            case 104:
                alertTitle = "Need Contact Permission";
                alertMessage = "This feature needs contact permissions.";
                grantPermissions = contactPermissions;
                break;
            case 105:
                alertTitle = "Need Network Permission";
                alertMessage = "This feature needs network and internet permissions.";
                grantPermissions = networkPermissions;
                break;
            default:
                grantPermissions = null;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);

        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the system prompt appears. The grant result arrives
                // later in the activity, not here.
                dialog.cancel();
                ActivityCompat.requestPermissions(activity, grantPermissions, requestCode);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only closes the dialog: nothing is requested or reported.
                dialogInterface.cancel();
            }
        });

        builder.show();
    }

    /**
     * Stops at the first permission not granted, and an empty array gives true. READ_PHONE_NUMBERS
     * is passed over on API 27 and lower, so it cannot fail the check there.
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && permission.equals(Manifest.permission.READ_PHONE_NUMBERS))
                continue;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public String[] getNetworkPermissions() {
        return networkPermissions;
    }

    public boolean hasNetworkPermissions(@NonNull Context context) {
        String[] permissions = networkPermissions;
        return hasPermissions(context, permissions);
    }

    public void requestNetworkPermissions(@NonNull Activity activity) {
        String[] permissions = networkPermissions;
        // Uses 105, the same code as the network case of requestPermissionWithDialog, so one
        // result branch handles both paths.
        ActivityCompat.requestPermissions(activity, permissions, 105);
    }
}
