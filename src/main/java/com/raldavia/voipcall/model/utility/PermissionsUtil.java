package com.raldavia.voipcall.model.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * Static permission helpers. The request codes below are the keys BaseActivity switches on in
 * onRequestPermissionsResult.
 */
public abstract class PermissionsUtil {
    private static final String TAG = PermissionsUtil.class.getName();

    /**
     * These come back in onRequestPermissionsResult and must stay distinct from each other.
     */
    public static final int REQUEST_FOR_SIP_PHONE = 1;
    public static final int REQUEST_FOR_CALL_HISTORY = 2;
    public static final int REQUEST_FOR_LOGGING = 3;

    /**
     * States for requestThePermissions. DO_NOT_ASK is terminal: once reached, no further request
     * is made.
     */
    private static final int REQUEST_STATE_INIT = 0;
    private static final int REQUEST_STATE_ASKED_FOR_PERMISSIONS = 1;
    private static final int REQUEST_STATE_SHOWN_RATIONALE = 2;
    private static final int REQUEST_STATE_DO_NOT_ASK = 10;

    private static final String LabelCallHistory = "Call History";
    private static final String LabelSipPhone = "SIP Phone";
    private static final String LabelLogging = "Logging";

    /**
     * Permissions that are needed for SIP phone.
     */
    private static String[] PERMISSIONS_SIP_PHONE = {
            Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Call history permissions.
     */
    private static String[] PERMISSIONS_CALL_HISTORY = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /**
     * Permission for logging.
     */
    private static String[] PERMISSIONS_LOGGING = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * SIP phone state.
     */
    private static int mSipPhoneState = REQUEST_STATE_INIT;

    /**
     * Read call history state.
     */
    private static int mCallHistoryState = REQUEST_STATE_INIT;

    /**
     * Logging state.
     */
    private static int mLoggingState = REQUEST_STATE_INIT;

    /**
     * Check if call history permissions are granted. Conditions that determine
     * if specific permission is granted: <br>
     * 1. If don't ask again is selected, then they are not granted (Note: If
     * even one permission is not granted then all permissions are not granted)
     * <br>
     * 2. If permission is not granted yet, then they are also not granted.
     * 3. In any other case they are granted.<br>
     *
     * @param context Application context
     * @return true if all call history permissions are granted otherwise false.
     */
    public static boolean isCallHistoryPermissionGranted(final Context context) {
        boolean result = isPermissionsGranted(PERMISSIONS_CALL_HISTORY,
                LabelCallHistory, context);
        return result;
    }

    /**
     * Request for call history permissions.
     *
     * @param context Application context
     */
    public static void requestCallHistoryPermission(final Context context) {

        // The context must be an Activity, because of the cast. The result arrives with
        // REQUEST_FOR_CALL_HISTORY.
        ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_CALL_HISTORY,
                REQUEST_FOR_CALL_HISTORY);

    }

    /**
     * Check if logging permission is granted.
     *
     * @param context Application context
     * @return true if logging permission is granted otherwise false.
     */
    public static boolean isLoggingPermissionGranted(final Context context) {
        boolean result = isPermissionsGranted(PERMISSIONS_LOGGING,
                LabelLogging, context);
        return result;
    }

    /**
     * Request logging permission.
     *
     * @param context Application context
     */
    public static void requestLoggingPermission(final Context context) {

        ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_LOGGING,
                REQUEST_FOR_LOGGING);

    }

    /**
     * Check if SIP phone related permissions are granted. Conditions that
     * determine if specific permission is granted: <br>
     * 1. If don't ask again is selected, then they are not granted (Note: If
     * even one permission is not granted then all permissions are not granted)
     * <br>
     * 2. If permission is not granted yet, then they are also not granted.
     * 3. In any other case they are granted.<br>
     *
     * @param context Application context
     * @return true if SIP phone related permissions are granted otherwise it
     * returns false.
     */
    public static boolean isSipPhonePermissionGranted(final Context context) {
        boolean result = isPermissionsGranted(PERMISSIONS_SIP_PHONE,
                LabelSipPhone, context);
        return result;
    }

    /**
     * Use this method to request permissions for SIP phone related.
     */
    public static void requestSipPhonePermission(final Context context) {
        // Requests straight away, without the rationale state tracking of requestThePermissions.
        PermissionsUtil.request(PERMISSIONS_SIP_PHONE,
                REQUEST_FOR_SIP_PHONE, LabelSipPhone, context);
    }

    /**
     * permissions and grantResults are parallel arrays, as delivered by
     * onRequestPermissionsResult.
     */
    public static boolean verifyPermissions(String[] permissions,
                                            int[] grantResults) {

        // At least one result must be checked.
        if (grantResults.length < 1) {
            Log.i(TAG,
                    "verifyPermissions() Permissions request cancelled, no permissions granted!");

            return false;
        }

        // Verify that each required permission has been granted, otherwise
        // return false.
        boolean allPermissionAreGranted = true;
        // Keeps looping after the first denial so every denied permission is logged. A single
        // denial makes the whole set fail.
        for (int i = 0; i < grantResults.length; i++) {

            // If permission is not granted.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allPermissionAreGranted = false;

                Log.i(TAG, "verifyPermissions() Permission " + permissions[i]
                        + " was NOT granted!");
            }
        }

        return allPermissionAreGranted;
    }

    /**
     * Check if permissions are granted. Conditions that determine if specific
     * permission is granted: <br>
     * 1. If don't ask again is selected, then they are not granted (Note: If
     * even one permission is not granted then all permissions are not granted)
     * <br>
     * 2. If permission is not granted yet, then they are also not granted.
     * 3. In any other case they are granted.<br>
     *
     * @param permissions Permission for which to check is granted.
     * @param label       Label used in logs.
     * @param context     Application context
     * @return true if permissions are granted otherwise it returns false.
     */
    private static boolean isPermissionsGranted(String[] permissions,
                                                String label, final Context context) {

        // All or nothing: one missing permission fails the whole set. An empty array yields true.
        boolean result = true;

        for (String permission : permissions) {

            // Check if permission is granted.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "isPermissionsGranted() Permission " + permission
                        + " is NOT granted.");

                result = false;

            }

        }

        Log.d(TAG, "isPermissionsGranted() " + label + " permissions "
                + (result ? "is " : "is NOT ") + "granted.");

        return result;
    }

    /**
     * Request permission for specific set of permissions. If needed then
     * rationale is shown.
     *
     * @param permissions Specific set of permissions.
     * @param label       Label that is used in logs.
     * @param state       current state
     * @param whyStringId String ID
     * @param context     Application context
     * @return New state.
     */

    private static int requestThePermissions(String[] permissions,
                                             int requestId, String label, int state, int whyStringId,
                                             Context context) {

        // Check if don't ask again is selected on specific permissions.
        if (REQUEST_STATE_DO_NOT_ASK == state) {
            // Once don't-ask is recorded, the state is returned unchanged and nothing is requested
            // again.
            Log.d(TAG, "Do NOT request " + label
                    + " permissions, don't ask selected.");

        } else if (PermissionsUtil.isDontAskSelected(permissions, label, context)) {

            Log.d(TAG, "Do NOT request " + label
                    + " permissions, don't ask selected.");

            state = REQUEST_STATE_DO_NOT_ASK;
        } else {

            // Sequence: INIT requests and becomes ASKED. ASKED shows the rationale toast and
            // becomes SHOWN_RATIONALE. SHOWN_RATIONALE stays and does nothing. The caller must
            // store the returned state.
            switch (state) {
                case REQUEST_STATE_INIT:
                    PermissionsUtil.request(permissions,
                            requestId, label, context);
                    state = REQUEST_STATE_ASKED_FOR_PERMISSIONS;
                    break;

                case REQUEST_STATE_ASKED_FOR_PERMISSIONS:
                    Log.d(TAG,
                            "Deferred request of "
                                    + label
                                    + " permissions, asked once.");

                    // whyStringId must be a string resource id. The rationale is only a toast and
                    // does not trigger a new request.
                    Toast.makeText(
                            context,
                            context.getString(whyStringId),
                            Toast.LENGTH_LONG).show();

                    state = REQUEST_STATE_SHOWN_RATIONALE;
                    break;

                case REQUEST_STATE_SHOWN_RATIONALE:
                    Log.d(TAG, "NO request of " + label
                            + " permissions, rationale shown.");

                    break;

                default:
                    Log.d(TAG, "NO request of " + label
                            + " permissions, don't ask selected.");
                    break;
            }

        }

        return state;
    }

    private static void request(String[] permissions, int requestId,
                                String label, Context context) {
        Log.d(TAG, "Requesting " + label
                + " permissions.");

        // The context must be an Activity. The result is delivered to that activity with requestId
        // as the request code.
        ActivityCompat.requestPermissions((Activity) context, permissions,
                requestId);
    }

    /**
     * Check if don't ask is selected.
     *
     * @param permissions Permissions to be verified.
     * @param label       Label used for log
     * @param context     Application context
     * @return true if even one permission doesn't show rationale otherwise
     * it returns false.
     */
    private static boolean isDontAskSelected(String[] permissions, String label, final Context context) {

        // true as soon as any one permission shows no rationale. The loop still visits every
        // permission so each one is logged.
        boolean result = false;

        for (String permission : permissions) {

            // Check if application should show request rationale for
            // permission requested earlier.
            // If after one denial, user along with the denial also selects
            // don't ask then shouldShowRequestPermissionRationale should
            // return false.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    permission)) {
                Log.d(TAG, "isDontAskSelected() Permission " + permission
                        + " selected for don't ask again.");

                result = true;

            } else {
                Log.d(TAG, "isDontAskSelected() Permission " + permission
                        + " is not select for don't ask again.");
            }
        }

        Log.d(TAG, "isDontAskSelected() " + label + " permissions "
                + (result ? "is " : "is NOT ") + "seleted for don't ask again.");

        return result;
    }

}
