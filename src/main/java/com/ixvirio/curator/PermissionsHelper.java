/*
 * Asks for Android runtime permissions on API 23 and later and reports, through an optional
 * PermissionsCallback, whether the phone-state permission demanded by two configuration resources
 * (an msisdn encoding integer and a use_vpn boolean) is in place. requestPermissions is the entry
 * point: it claims a process-wide pending flag, checks whether anything is missing, builds the
 * permission list and a bitmask request code, and hands them to the activity. The activity must
 * forward the system's answer to onRequestPermissionsResult, which logs each outcome and then
 * reports completion, clearing the flag. Every path that does not launch a system request reports
 * completion at once.
 */
package com.ixvirio.curator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.ixvirio.common.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances share the static pending flag but each holds its own callback, so a result forwarded
 * to a different instance than the one that asked still clears the flag but notifies only that
 * instance's callback.
 */
public class PermissionsHelper {


    private static final String TAG = "PermissionsHelper";
    /**
     * Each permission has its own bit, and the bits are ORed into the request code; bits 6 and 7
     * are unused. For example, coarse location, internet and phone state missing give 1 | 256 |
     * 1024 = 1281, and all bits set give 1855, which stays a small non-negative code.
     */
    private static final int MY_ACCESS_COARSE_LOCATION = 1;
    private static final int MY_ACCESS_FINE_LOCATION = 1 << 1;
    private static final int MY_ACCESS_NETWORK_STATE = 1 << 2;
    private static final int MY_BROADCAST_STICKY = 1 << 3;
    private static final int MY_ACCESS_WIFI_STATE = 1 << 4;
    private static final int MY_CHANGE_WIFI_STATE = 1 << 5;
    private static final int MY_INTERNET = 1 << 8;
    private static final int MY_RECEIVE_BOOT_COMPLETED = 1 << 9;
    private static final int MY_READ_PHONE_STATE = 1 << 10;

    /**
     * Static, so shared by every instance in the process; true from the moment requestPermissions
     * claims it with compareAndSet until permissionsCompleted clears it, which keeps a second
     * system request from starting while one is outstanding.
     */
    private static AtomicBoolean mRequested = new AtomicBoolean();

    /**
     * When null, outcomes are only logged and nobody is notified.
     */
    private PermissionsCallback mCallback = null;


    public PermissionsHelper() {
    }

    public PermissionsHelper(PermissionsCallback callback) {
        this();
        mCallback = callback;
    }

    /**
     * Returns true only on API 23 and later, when the msisdn encoding is 0 or 1 or the VPN flag is
     * set, and READ_PHONE_STATE is not granted. A missing or unreadable resource is logged and
     * counts as not needed.
     */
    private boolean needDeviceIdentifiersPerms(Context context) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                int msisdnEncoding = context.getResources().getInteger(R.integer.ds_msisdn_encoding);
                switch (msisdnEncoding) {
                    case 0:
                    case 1:
                        if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                            return true;
                }
            } catch(Exception ex) {
                // Each resource read has its own try, so a bad msisdn resource is logged and the
                // VPN check below still runs.
                Log.e(TAG, "needDeviceIdentifiersPerms - Bad msisdn resource: " + ex.toString());
            }
            try {
                if (context.getResources().getBoolean(R.bool.use_vpn) &&
                        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    return true;
            } catch(Exception ex) {
                Log.w(TAG, "needDeviceIdentifiersPerms - can't get vpn resource.");
            }
        }
        return false;
    }

    /**
     * The flag is cleared before the callback runs so the callback may start a new request. The
     * reported value only reflects the phone-state permission rule: it is true even if location or
     * wifi permissions were denied.
     */
    private void permissionsCompleted(Context context) {
        mRequested.set(false);
        if (mCallback != null)
            mCallback.completed(!needDeviceIdentifiersPerms(context));
    }

    /**
     * requestCode is the bitmask built by compileNeededPermissions and is only logged, never
     * decoded. permissions and grantResults are read as parallel arrays; if the platform delivers
     * empty arrays after an interrupted request the loop does nothing and completion is still
     * reported.
     */
    public void onRequestPermissionsResult(Context context,
                                           int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "requestCode = " + requestCode);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission Granted: " + permissions[i]);
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Log.i(TAG, "Permission Denied: " + permissions[i]);
            }
        }
        // Completion is reported whatever the user chose, and the callback value is recomputed
        // from the current grant state rather than from grantResults.
        permissionsCompleted(context);
    }

    /**
     * Yes/no check only, returning at the first missing permission; compileNeededPermissions does
     * the actual listing. The eight base permissions are always checked, then phone state for
     * msisdn encoding 0 or 1, then phone state and coarse location when use_vpn is true. Callers
     * reach it only after the API 23 check that checkSelfPermission needs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean needAPermission(Activity activity) {

        if((activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.BROADCAST_STICKY) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) ||
                (activity.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED))
            return true;
        // A missing or unreadable msisdn resource is logged and treated as not requiring phone
        // state, so the VPN check still gets its turn.
        try {
            int msisdnEncoding = activity.getResources().getInteger(R.integer.ds_msisdn_encoding);
            switch (msisdnEncoding) {
                case 0:
                case 1:
                    if(activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                        return true;
            }
        } catch(Exception ex) {
            Log.e(TAG, "needAPermission - Bad msisdn resource: " + ex.toString());
        }

        try {
            boolean useVPN = activity.getResources().getBoolean(R.bool.use_vpn);
            if (useVPN) {
                // With VPN on, this result is returned directly; with VPN off, or if the resource
                // cannot be read, the method falls through to false.
                return ((activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED));
            }
        } catch (Exception ex) {
            Log.w(TAG, "needAPermission - can't get vpn resource.");
        }
        return false;
    }

    /**
     * Appends each missing permission to the caller's list once and ORs its bit into the returned
     * code. Example: coarse location and wifi state missing, msisdn encoding 1 and phone state
     * missing give the list [ACCESS_COARSE_LOCATION, ACCESS_WIFI_STATE, READ_PHONE_STATE] and the
     * code 1 | 16 | 1024 = 1041. A rationale toast is shown when the platform asks for one, but
     * the permission is added either way.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int compileNeededPermissions(Activity activity, ArrayList<String> outPermissionsNeeded) {
        int requestCodeMap = 0;

        // The contains test runs against the caller's list, so a permission the caller already
        // placed there is skipped and its bit is not set.
        if(!outPermissionsNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The toast does not wait for the user; the request is built and sent right after
                // it.
                Toast.makeText(activity, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestCodeMap |= MY_ACCESS_COARSE_LOCATION;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(activity, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            requestCodeMap |= MY_ACCESS_FINE_LOCATION;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.ACCESS_NETWORK_STATE) &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_NETWORK_STATE)) {
                Toast.makeText(activity, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            requestCodeMap |= MY_ACCESS_NETWORK_STATE;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.BROADCAST_STICKY) &&
                activity.checkSelfPermission(Manifest.permission.BROADCAST_STICKY)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.BROADCAST_STICKY)) {
                Toast.makeText(activity, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.BROADCAST_STICKY);
            requestCodeMap |= MY_BROADCAST_STICKY;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.ACCESS_WIFI_STATE) &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_WIFI_STATE)) {
                Toast.makeText(activity, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
            requestCodeMap |= MY_ACCESS_WIFI_STATE;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.CHANGE_WIFI_STATE) &&
                activity.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.CHANGE_WIFI_STATE)) {
                Toast.makeText(activity, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
            requestCodeMap |= MY_CHANGE_WIFI_STATE;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.INTERNET) &&
                activity.checkSelfPermission(Manifest.permission.INTERNET)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.INTERNET)) {
                Toast.makeText(activity, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.INTERNET);
            requestCodeMap |= MY_INTERNET;
        }
        if(!outPermissionsNeeded.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED) &&
                activity.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                        != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                Toast.makeText(activity, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
            }
            outPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
            requestCodeMap |= MY_RECEIVE_BOOT_COMPLETED;
        }
        // Phone state is added for msisdn encoding 0 or 1 only; any other value, or a resource
        // error, adds nothing here.
        try {
            int msisdnEncoding = activity.getResources().getInteger(R.integer.ds_msisdn_encoding);
            switch (msisdnEncoding) {
                case 0:
                case 1:
                    if(!outPermissionsNeeded.contains(Manifest.permission.READ_PHONE_STATE) &&
                            activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                    != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (activity.shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_PHONE_STATE)) {
                            Toast.makeText(activity, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
                        }
                        outPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                        requestCodeMap |= MY_READ_PHONE_STATE;
                    }
            }
        } catch(Exception ex) {
            Log.e(TAG, "Bad msisdn resource: " + ex.toString());
        }
        // READ_PHONE_STATE may already have been added by the msisdn block; the contains test
        // keeps it from being listed twice, and the bit is already set in that case.
        try {
            boolean useVPN = activity.getResources().getBoolean(R.bool.use_vpn);
            if (useVPN) {
                if(!outPermissionsNeeded.contains(Manifest.permission.READ_PHONE_STATE) &&
                        activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.READ_PHONE_STATE)) {
                        Toast.makeText(activity, "We need to read your phone state to provide a VPN service", Toast.LENGTH_SHORT).show();
                    }
                    outPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                    requestCodeMap |= MY_READ_PHONE_STATE;
                }
                // Coarse location is normally added by the first check when it is missing, so this
                // branch adds it only if it was not listed there.
                if(!outPermissionsNeeded.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Toast.makeText(activity, "We need location to provide a VPN service", Toast.LENGTH_SHORT).show();
                    }
                    outPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    requestCodeMap |= MY_ACCESS_COARSE_LOCATION;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "requestPermissions - can't get vpn resource.");
        }
        // Returns 0 with the list unchanged when nothing is missing.
        return requestCodeMap;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(Activity activity) {
        // Any exception below still reports completion, so the pending flag never stays set after
        // a failure.
        try {
            // Runtime permissions exist from API level 23 (Marshmallow) on
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                    mRequested.compareAndSet(false, true)) {
                // If nothing is missing, completion is reported immediately, which also releases
                // the flag that was just claimed.
                if (!needAPermission(activity)) {
                    // all required permissions are already granted
                    permissionsCompleted(activity);
                    return;
                }
                // Some permissions are not granted, ask the user for them
                ArrayList<String> neededPermissions = new ArrayList<>();
                int requestCodeMap = compileNeededPermissions(activity, neededPermissions);
                // With nothing to ask for, completion is reported directly instead of calling the
                // platform.
                if (neededPermissions.size() > 0) {
                    String[] permissions = neededPermissions.toArray(new String[0]);
                    Log.i(TAG, "requesting permissions " + requestCodeMap);
                    // The answer arrives later through the activity's onRequestPermissionsResult,
                    // which must forward it to this helper. Until then the flag stays true, and
                    // further calls take the else branch below.
                    activity.requestPermissions(permissions, requestCodeMap);
                } else {
                    permissionsCompleted(activity);
                }
            } else {
                // Reached either below API 23 or when another request is already pending.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Below API 23 permissions are granted at install time;
                    // needDeviceIdentifiersPerms returns false there, so the callback receives
                    // true.
                    permissionsCompleted(activity);
                } else if (mCallback != null) {
                    // While another request is pending, the callback gets the current phone-state
                    // result but the flag is left set for the outstanding request to clear;
                    // without a callback nothing happens.
                    mCallback.completed(!needDeviceIdentifiersPerms(activity));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in requestPermissions", e);
            // Releases the flag so a later call can try again.
            permissionsCompleted(activity);
        } finally {
            // Shows true only when the system request was launched here or another request was
            // already outstanding.
            Log.i(TAG, "Permission request pending: " + mRequested.get());
        }
    }
}
