/*
 * Runs one permission request end to end, driven by system properties, and prints what happens
 * instead of asserting. It checks the permission and requests it, then plays the system dialog's
 * part with the chosen answer if a dialog was started. Finally it checks again, so the messages
 * sent to Unity show the status before and after. It ends by listing each R.drawable field with
 * its resource name and decoded size.
 */
package com.mivabex.unityandroid6permission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.mivabex.traffic.racing.resources.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does Unity's part and the permission dialog's, as
 * mvn -q test -Dtest=GrantPermissionExample -Dpermission=... -Danswer=grant|deny|never -DhasRequest=true|false
 */
@RunWith(RobolectricTestRunner.class)
public class GrantPermissionExample {

    @Test
    public void run() throws Exception {
        String permission = System.getProperty("permission", "android.permission.CAMERA");
        String answer = System.getProperty("answer", "grant");
        // Boolean.getBoolean is true only when the property "hasRequest" equals "true", ignoring
        // case; an absent property gives false.
        boolean hasRequest = Boolean.getBoolean("hasRequest");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        GrantPermission.isPermissionGranted(activity, permission);
        GrantPermission.grantPermission(activity, permission, hasRequest);
        // Runs queued main-thread work, so a dialog started for a result is recorded before it is
        // fetched below.
        shadowOf(Looper.getMainLooper()).idle();

        // Null when no activity was started for a result; the whole answer step is then skipped.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request != null) {
            boolean grant = answer.equals("grant");
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                // Any answer other than "grant" is a denial: "deny" turns the rationale flag on,
                // and any other value, such as "never", leaves it off.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
            }
            // Result extras mirror the system dialog's: parallel arrays of permission names and
            // their results, one entry each here.
            Intent data = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every plainly started activity, skipping the permission request itself, so only
        // others such as a settings screen are printed.
        for (Intent opened; (opened = shadow.getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction())) {
                System.out.println("opened " + opened.getAction() + " " + opened.getData());
            }
        }
        GrantPermission.isPermissionGranted(activity, permission);

        for (Field field : R.drawable.class.getFields()) {
            int id = field.getInt(null);
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), id);
            System.out.println("R.drawable." + field.getName() + " " + activity.getResources().getResourceName(id)
                    + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
