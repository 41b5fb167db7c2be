package com.ixvirio.connectsdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixvirio.common.Log;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Locale;

/**
 * Owns the single shared Hotspot instance and hands it out through a refcounted Handle. sHandle
 * and every reference count are only changed while holding sLock.
 */
class Core
{
    private static final String TAG = "Core";
    private static final String PREFERENCES = "core-prefs";

    private static final Object sLock = new Object();
    private static Handle sHandle = null;

    // Refcounted core handle class.
    static class Handle
    {
        private Hotspot mHotspot;
        private int mRefCount;
        /**
         * Stays true until forceRelease. When it is false, release drops the global handle even
         * while references remain.
         */
        private boolean mClean;

        private Handle(Hotspot hotspot)
        {
            mHotspot = hotspot;
            mRefCount = 1;
            mClean = true;
            Log.d(TAG, "Handle - new instance, refCount is 1");
        }

        Hotspot get()
        {
            return mHotspot;
        }

        /**
         * If the count ends below 1 after incrementing, it is reset to 1. The exception only
         * carries the log message and never reaches the caller.
         */
        void addRef()
        {
            try {
                int refCount = 0;
                synchronized (sLock) {
                    refCount = ++mRefCount;
                    if (refCount < 1) {
                        mRefCount = refCount = 1;
                        throw new Exception("addRef - count was negative, forced to 1");
                    }
                }
                Log.d(TAG, "addRef - " + refCount);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        // Remove a reference/claim.  If the reference count drops to zero,
        // then the underlying Hotspot object is destroyed.
        void removeRef()
        {
            // A count that would go negative is clamped to 0 and only logged. Reaching exactly 0
            // releases under the same lock.
            try {
                int refCount = 0;
                synchronized (sLock) {
                    refCount = --mRefCount;
                    if (refCount < 0) {
                        mRefCount = refCount = 0;
                        throw new Exception("removeRef - count is negative, forced to 0");
                    } else if (refCount == 0) {
                        release();
                    }
                }
                Log.d(TAG, "removeRef - " + refCount);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        // The handle will be forcefully released, and all other refs invalidated.
        void forceRelease()
        {
            // mClean is cleared first so release takes the unclean path. With references left,
            // only sHandle is dropped: the next createHandle builds a new Hotspot while existing
            // holders keep the old one.
            synchronized (sLock) {
                mClean = false;
                release();
            }
        }

        /**
         * The caller must hold sLock. It acts only while this is still the global handle and its
         * Hotspot is still live, or when a stale forcefully released handle loses its last
         * reference. One released a second time does nothing.
         */
        private void release()
        {
            if (mHotspot != null && (this == sHandle || (!mClean && mRefCount == 0))) {
                if (!mClean) {
                    if (mRefCount > 0) {
                        Log.w(TAG, "release - unclean and something else is using this handle.");
                        // Other references remain, so only drop the global handle
                        // without deinitializing the Hotspot instance.
                        sHandle = null;
                    } else {
                        Log.d(TAG, "release - unclean, but appears safe to release.");
                        // State is saved before deinit. mHotspot is then nulled so the instance
                        // cannot be deinitialized twice.
                        mHotspot.hotspotSaveState();
                        mHotspot.hotspotDeinit();
                        mHotspot = null;
                        if (this == sHandle) {
                            sHandle = null;
                        }
                    }
                } else if (mRefCount == 0) {
                    Log.d(TAG, "release - clean");
                    mHotspot.hotspotSaveState();
                    mHotspot.hotspotDeinit();
                    mHotspot = null;
                    sHandle = null;
                } else {
                    Log.w(TAG, "release - refCount is " + mRefCount + " and handle marked as clean.  What gives?");
                }
            }
        }
    }

    // Only create a new instance if there isn't already one present.
    // Otherwise, increment the count of users.
    static Handle createHandle(Context context)
    {
        // The nested create runs inside the lock, so two callers cannot both build a Hotspot.
        // Either way the returned handle already counts this caller, who must call removeRef when
        // done.
        synchronized (sLock) {
            if (sHandle == null) {
                Policy policy = Connect.getPolicy(context);
                return createHandle(context,
                                    Bootstrap.getPassiveMode(context, policy),
                                    Bootstrap.getIdentifiers(context),
                                    createConfig(context, policy),
                                    Connect.getTrafficStatsMode(context, policy),
                                    Connect.getTrafficStatsMobileInterfaces(context, policy));
            } else {
                sHandle.addRef();
                return sHandle;
            }
        }
    }

    // Only create a new instance if there isn't already one present.
    // Otherwise, increment the count of users.  The more internal version
    // of this makes use of a supplied policy instance rather than managing
    // one automatically.
    static Handle createHandle(Context context, Policy policy)
    {
        synchronized (sLock) {
            if (sHandle == null) {
                return createHandle(context,
                                    Bootstrap.getPassiveMode(context, policy),
                                    Bootstrap.getIdentifiers(context),
                                    createConfig(context, policy),
                                    Connect.getTrafficStatsMode(context, policy),
                                    Connect.getTrafficStatsMobileInterfaces(context, policy));
            } else {
                sHandle.addRef();
                return sHandle;
            }
        }
    }

    // Create a suitable hotspot instance.  A null core handle will
    // be returned in the event of a failure.
    private static Handle createHandle(Context context,
                                       boolean passiveMode,
                                       Hotspot.DeviceIdentifiers identifiers,
                                       Hotspot.CoreConfiguration config,
                                       int trafficStatsMode,
                                       String trafficStatsMobileInterfaces)
    {
        // With empty identifiers no Hotspot is built and sHandle stays null.
        if (!identifiers.isEmpty()) {
            try {
                identifiers.operatorName = getNetworkOperatorName(context);
                String license = context.getString(R.string.connect_license);
                // The endpoints are joined as "https|dapi|wsapi|ldns|cdns", with Locale.US so
                // formatting does not depend on the device locale.
                String endpoints = String.format(Locale.US, "https|%s|%s|%s|%s",
                                                 context.getString(R.string.connect_dapi_endpoint),
                                                 context.getString(R.string.connect_wsapi_endpoint),
                                                 context.getString(R.string.connect_ldns_endpoint),
                                                 context.getString(R.string.connect_cdns_endpoint));

                Log.d(TAG, "createHandle - attempting to create new Hotspot instance with [ " +
                      license  + ", " +
                      identifiers.toString() + ", " +
                      config + ", " +
                      endpoints + ", " +
                      trafficStatsMode + ", " +
                      (trafficStatsMobileInterfaces == null ? "null" : "{ " + trafficStatsMobileInterfaces + " }") + " ]");

                Hotspot hotspot = new Hotspot(context,
                                              license,
                                              identifiers,
                                              config,
                                              endpoints,
                                              passiveMode,
                                              trafficStatsMode,
                                              trafficStatsMobileInterfaces);

                // sHandle is assigned only after the constructor succeeds. An exception leaves it
                // null, and null is returned.
                sHandle = new Handle(hotspot);

            } catch (Exception e) {
                Log.e(TAG, "createHandle - exception creating core handle: " + e.toString());
            }
        } else {
            Log.w(TAG, "createHandle - attempting to create new Hotspot instance with empty identifiers.");
        }

        return sHandle;
    }

    // Generate a core configuration object based on policy data and defaults.
    static Hotspot.CoreConfiguration createConfig(Context context, Policy policy)
    {
        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();

        // 0 and 14 are the fallback values passed to the policy lookups.
        config.logUploadMode = policy.getValueInteger(context, "upload-logs-server-mode", 0);
        config.maxGreyShade = policy.getValueInteger(context, "max-grey-shade", 14);

        return config;
    }

    // Force the release of the shared handle, even if other references remain.
    static void releaseHandle()
    {
        synchronized (sLock) {
            if (sHandle != null) {
                sHandle.forceRelease();
            }
        }
    }

    private static String getNetworkOperatorName(Context context)
    {
        // Used when there is no TelephonyManager or any call throws. Exceptions are swallowed. A
        // successful result reads "simName/networkName [simOperator/networkOperator]".
        String result = "unknown/unknown [0/0]";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                result = String.format("%s/%s [%s/%s]",
                                       tm.getSimOperatorName(),
                                       tm.getNetworkOperatorName(),
                                       tm.getSimOperator(),
                                       tm.getNetworkOperator());
            }
        } catch (Exception e) {
        }
        return result;
    }
}
