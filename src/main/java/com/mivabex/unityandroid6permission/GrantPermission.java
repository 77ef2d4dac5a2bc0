/*
 * Connects Android runtime permissions to Unity and reports every outcome through
 * UnityPlayer.UnitySendMessage to one fixed game object. isPermissionGranted only reads the
 * current status and answers on the check callback. grantPermission attaches a fragment with no
 * view. The fragment asks for the permission in onStart, sorts the answer in
 * onRequestPermissionsResult, replies on the request callback, and then removes itself.
 * SendMessage formats status replies as JSON. Errors are sent as plain text, PERMISSION_ERROR_
 * followed by the exception message.
 */
package com.mivabex.unityandroid6permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GrantPermission {

    /**
     * Every message goes to the game object with exactly this name, so the Unity scene needs an
     * object named this way.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "GrantPermission";
    /**
     * Check results and request results use separate Unity methods, so a script can tell which
     * call produced an answer.
     */
    private static final String UNITY_CALLBACK_CHECK_METHOD_NAME = "permissionCheckGrantedCallbackInternal";
    private static final String UNITY_CALLBACK_REQUEST_METHOD_NAME = "permissionRequestCallbackInternal";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    /**
     * Denegado a la petición
     * pero sin posibilidad de pedirlo de nuevo
     * ya que el usuario ha marcado el check de no volverselo a pedir más.
     */
    private static final String PERMISSION_DENIED_NEVER_ASK_AGAIN = "PERMISSION_DENIED_NEVER_ASK_AGAIN";
    private static final String PERMISSION_ERROR = "PERMISSION_ERROR";
    /**
     * onRequestPermissionsResult only handles this code; any other code returns early and leaves
     * the fragment attached.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;
	private static final String TAG = "AIMGrantPermission";

    /**
     * Never shows a prompt to the user and only ever replies on the check callback.
     */
    public static void isPermissionGranted(Activity act, String permission) {
    	Log.d(TAG, "isPermissionGranted " + permission);
    	
        //Getting the permission status
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	// No aplica en este caso
        	Log.d(TAG, "Build.VERSION.SDK_INT < 23 ("+Build.VERSION.SDK_INT+")");
        	// Below API 23 permissions are granted at install time, so the answer is granted
        	// without any lookup.
        	SendMessage(permission, PERMISSION_GRANTED, UNITY_CALLBACK_CHECK_METHOD_NAME);
            return;
        }

        try {
            if (act.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            	Log.d(TAG, "already granted");
                SendMessage(permission, PERMISSION_GRANTED, UNITY_CALLBACK_CHECK_METHOD_NAME);
            } else {
            	Log.d(TAG, "permission deny or not granted yet");
                SendMessage(permission, PERMISSION_DENIED, UNITY_CALLBACK_CHECK_METHOD_NAME);
            }
        } catch (Exception e) {
        	Log.d(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            // Sent as raw text, not JSON. For example, an exception with a null message gives
            // "PERMISSION_ERROR_null".
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_CHECK_METHOD_NAME, PERMISSION_ERROR + "_" +e.getMessage());
        }

    }

    /**
     * hasRequest only matters after a permanent denial: true opens the app's settings screen,
     * false reports PERMISSION_DENIED_NEVER_ASK_AGAIN.
     */
    public static void grantPermission(final Activity act, final String permission, final boolean hasRequest) {
        try {
            FragmentManager fragmentManager = act.getFragmentManager();
            // Fragment.requestPermissions sends the result back to this same fragment, so the
            // fragment is the place that receives the answer.
            Fragment fragment = new Fragment() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onStart() {
                    super.onStart();

                    Log.d(TAG, "Starting request permission");

                    // Both branches make the same request; the rationale check only changes what
                    // is logged.
                    if (act.shouldShowRequestPermissionRationale(permission)) {
                        Log.d(TAG, "Display UI and wait for user interaction");
                        requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
                    } else {
                        Log.d(TAG, "requestPermissions");
                        requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                	Log.d(TAG, "onRequestPermissionsResult");
                    switch (requestCode) {
                        case REQUEST_CODE_PERMISSION:
                            // If grantResults is empty (an interrupted request), neither branch
                            // runs, so Unity gets no callback, but the fragment is still removed.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                Log.d(TAG, "permiso aprobado por el usuario");
                                Log.d(TAG, PERMISSION_GRANTED);
                                // The reply names permissions[0], which comes from the result,
                                // while the rationale check below uses the captured permission
                                // argument.
                                SendMessage(permissions[0], PERMISSION_GRANTED, UNITY_CALLBACK_REQUEST_METHOD_NAME);
                            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                                // After a denial, a false rationale flag is taken to mean the user
                                // chose not to be asked again.
                                if (act.shouldShowRequestPermissionRationale(permission)) {
                                    Log.d(TAG, "permiso denegado por el usuario");
                                    Log.d(TAG, PERMISSION_DENIED);
                                    SendMessage(permissions[0], PERMISSION_DENIED, UNITY_CALLBACK_REQUEST_METHOD_NAME);
                                } else {
                                	Log.d(TAG, PERMISSION_DENIED_NEVER_ASK_AGAIN);
                                	// With hasRequest true, the settings screen opens and no
                                	// message is sent to Unity for this request.
                                	if(hasRequest) {
                                    	Log.d(TAG, "permiso denegado por el usuario con el checkbox marcado de 'no mostrar mas'");
                                		
	                                    // Points the settings screen at this app, for example
	                                    // "package:" followed by the app's package name.
	                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	                                            Uri.parse("package:" + act.getPackageName()));
	                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
	                                    act.startActivity(intent);
                                	}else {
                                        SendMessage(permissions[0], PERMISSION_DENIED_NEVER_ASK_AGAIN, UNITY_CALLBACK_REQUEST_METHOD_NAME);
                                	}
                                }
                            }
                            break;
                        default:
                            // Returning here skips the removal below, so the fragment stays
                            // attached.
                            return;
                    }

                    // Removing the fragment after each handled result stops repeated requests from
                    // piling up fragments.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commit();
                }
            };
            // Kept across recreation: an anonymous fragment can't be re-instantiated.
            fragment.setRetainInstance(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view; its onStart then sends the request.
            fragmentTransaction.add(0, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
        	Log.d(TAG, String.format("No hemos podiso solicitar permiso: %s", e.getMessage()));
            // Failures while setting up the fragment go to the request callback, not the check
            // callback.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_REQUEST_METHOD_NAME, PERMISSION_ERROR + "_" +e.getMessage());
        }
    }

    /**
     * Joins permission and status into a string and inserts them without quotes, then parses and
     * re-serialises it with JSONObject. If parsing fails, the same callback receives
     * PERMISSION_ERROR_ followed by the error message instead.
     */
    static void SendMessage(String permission, String status, String callback) {
        try {
            String message = "{\"permission\":" + permission;
            message += ", \"status\":" + status + "}";

            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callback, new JSONObject(message).toString());
        } catch (Exception e) {
        	Log.d(TAG, String.format("No hemos podiso solicitar permiso: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callback, PERMISSION_ERROR  + "_" +e.getMessage());
        }

    }
}
