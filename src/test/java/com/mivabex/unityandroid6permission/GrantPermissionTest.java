/*
 * Tests, under Robolectric, the messages GrantPermission sends to Unity as recorded in
 * UnityPlayer.messages. They cover status checks, request outcomes for grant, denial with and
 * without rationale, and hasRequest opening app settings. They also cover error answers for an
 * empty permission and a destroyed activity. Each test starts from an empty message list and a
 * fresh activity. The helpers play the system dialog by granting in the shadow application and
 * feeding back a result intent.
 */
package com.mivabex.unityandroid6permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GrantPermissionTest {

    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Unity method names expected as the second element of each message; assertSent fixes the
     * first as "GrantPermission".
     */
    private static final String CHECK = "permissionCheckGrantedCallbackInternal";
    private static final String REQUEST = "permissionRequestCallbackInternal";

    private Activity activity;

    @Before
    public void setUp() {
        // The message list is static and shared by every test, so it is cleared to keep counts per
        // test.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes (method, message) pairs, so assertSent(CHECK, a, CHECK, b) expects exactly two
     * messages; with no arguments it expects none.
     */
    private void assertSent(String... expected) {
        assertEquals(expected.length / 2, UnityPlayer.messages.size());
        for (int i = 0; i < expected.length; i += 2) {
            assertArrayEquals(new String[]{"GrantPermission", expected[i], expected[i + 1]},
                    UnityPlayer.messages.get(i / 2));
        }
    }

    private static String status(String status) {
        // For example, status("PERMISSION_GRANTED") gives
        // {"permission":"android.permission.CAMERA","status":"PERMISSION_GRANTED"}.
        return "{\"permission\":\"" + CAMERA + "\",\"status\":\"" + status + "\"}";
    }

    /** Requests CAMERA with the plug-in, then answers the system's dialog with the given result. */
    private void requestAndAnswer(boolean hasRequest, int result) {
        GrantPermission.grantPermission(activity, CAMERA, hasRequest);
        answer(result);
    }

    private void answer(int result) {
        // Runs the request's queued work first; otherwise no dialog intent would have been started
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        // Granting in the shadow application makes later permission checks agree with a granted
        // result; a denial leaves CAMERA ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        }
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Runs the result handling so messages and fragment removal happen before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkAnswersDeniedThenGranted() {
        GrantPermission.isPermissionGranted(activity, CAMERA);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        GrantPermission.isPermissionGranted(activity, CAMERA);
        assertSent(CHECK, status("PERMISSION_DENIED"), CHECK, status("PERMISSION_GRANTED"));
    }

    @Test
    public void checkOfEmptyPermissionAnswersError() {
        GrantPermission.isPermissionGranted(activity, "");
        assertEquals(CHECK, UnityPlayer.messages.get(0)[1]);
        // Only the prefix is fixed; the rest of the error message is not checked.
        assertTrue(UnityPlayer.messages.get(0)[2].startsWith("PERMISSION_ERROR_"));
    }

    @Test
    public void requestGrantedAnswersGrantedAndRemovesFragment() {
        requestAndAnswer(false, PackageManager.PERMISSION_GRANTED);
        assertSent(REQUEST, status("PERMISSION_GRANTED"));
        // Nothing may stay in the fragment manager once the request is answered.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestAnsweredAfterRecreationAnswersGranted() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        GrantPermission.grantPermission(controller.get(), CAMERA, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated between request and answer; the answer reaches the new
        // instance and still yields one granted message.
        activity = controller.recreate().get();
        answer(PackageManager.PERMISSION_GRANTED);
        assertSent(REQUEST, status("PERMISSION_GRANTED"));
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestDeniedWithRationaleAnswersDenied() {
        // Rationale on plus a denial means the user may be asked again, so the status is plain
        // PERMISSION_DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        requestAndAnswer(true, PackageManager.PERMISSION_DENIED);
        assertSent(REQUEST, status("PERMISSION_DENIED"));
    }

    @Test
    public void requestDeniedWithoutRationaleAnswersNeverAskAgain() {
        // Rationale is off by default, so this denial counts as never-ask-again while hasRequest
        // is false.
        requestAndAnswer(false, PackageManager.PERMISSION_DENIED);
        assertSent(REQUEST, status("PERMISSION_DENIED_NEVER_ASK_AGAIN"));
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestNeverAskAgainWithHasRequestOpensAppSettings() {
        // The same denial with hasRequest true sends no message and instead opens this package's
        // application details settings.
        requestAndAnswer(true, PackageManager.PERMISSION_DENIED);
        assertSent();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestOnDestroyedActivityAnswersError() {
        // The activity is destroyed before the request, and the error message is expected at once,
        // without idling the looper.
        activity = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        GrantPermission.grantPermission(activity, CAMERA, false);
        assertEquals(REQUEST, UnityPlayer.messages.get(0)[1]);
        assertTrue(UnityPlayer.messages.get(0)[2].startsWith("PERMISSION_ERROR_"));
    }
}
