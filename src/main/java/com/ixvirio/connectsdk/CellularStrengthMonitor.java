/*
 * Keeps one process-wide snapshot of the registered cells' identities and signal strengths, one
 * pair per radio type, in static fields together with the time it was taken. updateSignalStrength
 * refreshes the snapshot on a JobThread while the caller waits on a shared monitor for up to 30
 * seconds, and the getters then read from it. getLteRsrq ignores a snapshot older than two
 * minutes, and getFilteredLteRsrq smooths that value with a first-order low-pass filter whose
 * state is kept in mPrevRsrq. getMobileSignalBars maps whichever radio is present onto the
 * platform's signal levels, trying LTE first, then WCDMA, GSM, CDMA and unknown.
 */
package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.ixvirio.common.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** @hide */
public class CellularStrengthMonitor {

    private static final String TAG = "CellularStrengthMonitor";

    /**
     * Age limit of 120000 ms; getLteRsrq treats a snapshot older than this as absent.
     */
    private static final int MAX_AGE = 2*60*1000; // in milliseconds.
    /**
     * Upper bound in milliseconds on how long updateSignalStrength blocks while waiting for the
     * worker.
     */
    private static final int SIGNAL_STRENGTH_WAIT = 30000; // in milliseconds.

    // Cellular signal strength values.
    private static CellIdentityLte sCiLte = null;
    private static CellSignalStrengthLte sCssLte = null;
    private static CellIdentityWcdma sCiWcdma = null;
    private static CellSignalStrengthWcdma sCssWcdma = null;
    private static CellIdentityGsm sCiGsm = null;
    private static CellSignalStrengthGsm sCssGsm = null;
    private static CellIdentityCdma sCiCdma = null;
    private static CellSignalStrengthCdma sCssCdma = null;
    private static CellIdentity sCiUnknown = null;
    private static CellSignalStrength sCssUnknown = null;
    /**
     * Wall-clock time of the last setSignalStrength call, stamped even when every value passed is
     * null, as after a failed refresh.
     */
    private static long mLastUpdated = 0;

    // The RSRQ threshold.
    private static int mThreshRsrq = 0;

    // The filter parameters for LTE RSRQ.
    private static double mPrevRsrq = 0;
    /**
     * Divisor of the RSRQ filter. It starts at 0, which makes getLpf pass values through
     * unfiltered until setRsrqTc is called; mPrevRsrq holds the last filter output, with 0 meaning
     * no history.
     */
    private static int mRsrqTc = 0;

    /**
     * Set the received signal strength of the cellular network.
     * @param lteIdentity LTE cell identity
     * @param lteStrength LTE signal strength
     * @param wcdmaIdentity WCDMA cell identity
     * @param wcdmaStrength WCDMA signal strength
     * @param gsmIdentity GSM cell identity
     * @param gsmStrength GSM signal strength
     * @param cdmaIdentity CDMA cell identity
     * @param cdmaStrength CDMA signal strength
     * @param unknownIdentity Unknown identity
     * @param unknownStrength Unknown signal strength
     */
    @SuppressLint("NewApi")
    public static void setSignalStrength(
            CellIdentityLte lteIdentity,
            CellSignalStrengthLte lteStrength,
            CellIdentityWcdma wcdmaIdentity,
            CellSignalStrengthWcdma wcdmaStrength,
            CellIdentityGsm gsmIdentity,
            CellSignalStrengthGsm gsmStrength,
            CellIdentityCdma cdmaIdentity,
            CellSignalStrengthCdma cdmaStrength,
            CellIdentity unknownIdentity,
            CellSignalStrength unknownStrength) {
        // The whole snapshot is replaced at once, so a radio missing from the latest read is
        // cleared to null rather than keeping an older value.
        sCiLte = lteIdentity;
        sCssLte = lteStrength;
        sCiWcdma = wcdmaIdentity;
        sCssWcdma = wcdmaStrength;
        sCiGsm = gsmIdentity;
        sCssGsm = gsmStrength;
        sCiCdma = cdmaIdentity;
        sCssCdma = cdmaStrength;
        sCiUnknown = unknownIdentity;
        sCssUnknown = unknownStrength;
        mLastUpdated = System.currentTimeMillis();
    }

    /**
     * Set the time constant of the RSRQ filter; zero is treated as one.
     *
     * @param tc
     */
    public static void setRsrqTc(int tc) {
        // A time constant of 0 becomes 1, which makes each filter step adopt the new reading
        // fully: prev + (value - prev) / 1 = value.
        mRsrqTc = tc;
        if (mRsrqTc == 0) {
            mRsrqTc = 1;
        }
    }

    /**
     * Set the LTE RSRQ threshold
     *
     * @param thresh
     */
    public static void setLteThresholds(int thresh) {
        mThreshRsrq = thresh;
    }

    @SuppressLint("NewApi")
    public static int getLteRsrq() {
        int result = 0;
        // Returns 0 below API 26, when the snapshot is older than MAX_AGE, when there is no LTE
        // strength, and when the platform reports Integer.MAX_VALUE, its marker for an unavailable
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long maxAgeTime = System.currentTimeMillis() - MAX_AGE;
            if (mLastUpdated>=maxAgeTime && sCssLte!=null) {
                result = sCssLte.getRsrq();
                if (result == Integer.MAX_VALUE) {
                    result = 0;
                }
                else {
                    // Positive readings are negated, so callers always get an RSRQ of zero or
                    // below; for example 12 becomes -12.
                    if (result > 0) {
                        result = -result;
                    }
                }
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static int getLteLevel() {
        int result = 0;
        // Unlike getLteRsrq, no age check is made here, so the level from an old snapshot is still
        // returned.
        if (sCssLte != null) {
            result = sCssLte.getLevel();
        }
        return result;
    }

    public static double getFilteredLteRsrq() {
        // Each call advances the filter one step and stores the output, so two calls made for the
        // same reading move the output twice toward it.
        return mPrevRsrq = getLpf(getLteRsrq(), mPrevRsrq, mRsrqTc);
    }

    private static double getLpf(double value, double prev, int tc) {
        double result = 0;
        // For example, prev -10, value -14 and tc 4 give -10 + (-4 / 4) = -11. A prev of exactly 0
        // restarts the filter at the raw value.
        if (prev == 0 || tc == 0) {
            result = value;
        } else {
            result = prev + ( (value - prev) / tc );
        }
        return result;
    }

    static int getSignalBars() {
        int result = 0;
        int lte = getLteLevel();
        int mbs = getMobileSignalBars();
        // Takes the larger of the LTE level and getMobileSignalBars. Both use sCssLte.getLevel
        // when LTE is present, so this choice only matters when LTE is absent, where the LTE level
        // is 0 and the other radio's bars win.
        if (lte > mbs) {
            result = lte;
        }
        else {
            result = mbs;
        }
        return result;
    }

    static int getMobileSignalBars() {
        int result = 0;
        // The first non-null strength, in the order LTE, WCDMA, GSM, CDMA, unknown, decides the
        // result; any Throwable gives 0.
        try {
            if (sCssLte != null) {
                int asu = sCssLte.getAsuLevel();
                result = sCssLte.getLevel();
                Log.d(TAG, "getMobileSignalBars - lte asu: " + asu + ", levelDbm: " + result);
            }
            else if (sCssWcdma != null) {
                int asu = sCssWcdma.getAsuLevel();
                result = asuToLevel(asu);
                Log.d(TAG, "getMobileSignalBars - wcdma asu: " + asu + ", levelDbm: " + result);
            }
            else if (sCssGsm != null) {
                int asu = sCssGsm.getAsuLevel();
                result = asuToLevel(asu);
                Log.d(TAG, "getMobileSignalBars - gsm asu: " + asu + ", levelDbm: " + result);
            }
            else if (sCssCdma != null) {
                int snr = sCssCdma.getEvdoSnr();
                int dbm = sCssCdma.getCdmaDbm();
                int ecio = sCssCdma.getCdmaEcio();
                // When the EV-DO SNR is -1 the level comes from dBm and Ec/Io instead, taking the
                // lower of the two; for example -80 dBm (GOOD) with an Ec/Io of -140 (POOR) gives
                // POOR.
                if (snr == -1) {
                    int levelDbm = cdmaDbmToLevel(dbm);
                    Log.d(TAG, "getMobileSignalBars - cdmaDbm: " + dbm + ", levelDbm = " + levelDbm);
                    int levelEcio = cdmaEcioToLevel(ecio);
                    Log.d(TAG, "getMobileSignalBars - cdmaEcio: " + ecio + ", levelEcio = " + levelEcio);
                    result = levelDbm < levelEcio ? levelDbm : levelEcio;
                }
                else {
                    result = snrToLevel(snr);
                    Log.d(TAG, "getMobileSignalBars - snr: " + snr + ", level = " + result);
                }
            }
            else if (sCssUnknown != null) {
                result = sCssUnknown.getLevel();
            }
        }
        catch (Throwable th) {
            result = 0;
        }
        return result;
    }

    @SuppressLint("NewApi")
    static void updateSignalStrength(final Context ctx) {
        // The monitor sits in a final AtomicReference so the anonymous worker can reach it; it is
        // filled in only after the permission check passes, and the method returns early
        // otherwise.
        final AtomicReference<Object> mon = new AtomicReference<Object>();
        try {
            // Reading the cell info needs location permission.
            if (!Connect.haveLocationPermission(ctx)) {
                Log.e(TAG, "updateSignalStrength - location permission missing");
                return;
            }

            mon.set(new Object());
        }
        catch (Exception ex) {
            Log.e(TAG, "updateSignalStrength - error", ex);
            return;
        }
        try {
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        TelephonyManager tm =
                                (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                        CellIdentityLte identityLte = null;
                        CellSignalStrengthLte signalStrengthLte = null;
                        CellIdentityWcdma identityWcdma = null;
                        CellSignalStrengthWcdma signalStrengthWcdma = null;
                        CellIdentityGsm identityGsm = null;
                        CellSignalStrengthGsm signalStrengthGsm = null;
                        CellIdentityCdma identityCdma = null;
                        CellSignalStrengthCdma signalStrengthCdma = null;
                        // Only registered cells are used. If several registered cells share a
                        // type, the last one in the list wins, and a null or empty list leaves
                        // every value null.
                        List<CellInfo> cis = tm.getAllCellInfo();

                        if (cis != null && !cis.isEmpty()) {
                            for (CellInfo ci : cis) {
                                if (ci.isRegistered()) {
                                    if (ci instanceof CellInfoLte) {
                                        identityLte = ((CellInfoLte) ci).getCellIdentity();
                                        signalStrengthLte = ((CellInfoLte) ci).getCellSignalStrength();
                                    }
                                    else if (ci instanceof CellInfoWcdma) {
                                        identityWcdma = ((CellInfoWcdma) ci).getCellIdentity();
                                        signalStrengthWcdma = ((CellInfoWcdma) ci).getCellSignalStrength();
                                    }
                                    else if (ci instanceof CellInfoGsm) {
                                        identityGsm = ((CellInfoGsm) ci).getCellIdentity();
                                        signalStrengthGsm = ((CellInfoGsm) ci).getCellSignalStrength();
                                    }
                                    else if (ci instanceof CellInfoCdma) {
                                        identityCdma = ((CellInfoCdma) ci).getCellIdentity();
                                        signalStrengthCdma = ((CellInfoCdma) ci).getCellSignalStrength();
                                    }
                                }
                            }
                        }
                        // The two unknown slots are always passed null from here.
                        setSignalStrength(
                                identityLte,
                                signalStrengthLte,
                                identityWcdma,
                                signalStrengthWcdma,
                                identityGsm,
                                signalStrengthGsm,
                                identityCdma,
                                signalStrengthCdma,
                                null,
                                null);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "updateSignalStrength - error acquiring signal strength", ex);
                        // On failure the snapshot is cleared, and setSignalStrength still stamps
                        // the time.
                        setSignalStrength(
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                    }
                    // The notify comes after the snapshot has been written, so it ends the
                    // caller's wait early with fresh data.
                    synchronized (mon.get()) {
                        mon.get().notify();
                    }
                    Log.d(TAG, "updateSignalStrength - worker thread done.");
                }
            };
            JobThread task = new JobThread(worker);
            try {
                // The thread is started while the caller holds the monitor, and the worker has to
                // take the same monitor to notify, so the notify cannot arrive before wait
                // releases the monitor and be missed. The caller returns after 30 seconds whether
                // or not the worker has notified.
                synchronized (mon.get()) {
                    task.start();
                    mon.get().wait(SIGNAL_STRENGTH_WAIT);
                }
            }
            catch (InterruptedException ex) {
                // Ignore.
            }
            Log.d(TAG, "updateSignalStrength - wait finished. Ensure worker thread has quit.");
        }
        catch (Exception ex) {
            // Ignore any problems.
        }
    }

    @SuppressLint("NewApi")
    private static int asuToLevel(int level) {
        int level4 = 0;
        // 99 maps to none or unknown and must be tested before the >= 16 band, which it would
        // otherwise match. For example, 10 falls in 8 to 15 and gives GOOD, while 0 or a negative
        // value gives none.
        if (level == 99) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        else if (level >= 16) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GREAT;
        }
        else if (level >= 8) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GOOD;
        }
        else if (level >= 4) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        }
        else if (level > 0 && level != 99) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_POOR;
        }
        else {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        return level4;
    }

    @SuppressLint("NewApi")
    private static int cdmaDbmToLevel(int dbm) {
        int level4 = 0;
        // Thresholds fall 10 dB apart at first, then 5 dB: -80 gives GOOD, -97 gives POOR and -101
        // gives none or unknown.
        if (dbm >= -75) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GREAT;
        } else if (dbm >= -85) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GOOD;
        } else if (dbm >= -95) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        } else if (dbm >= -100) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_POOR;
        } else {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        return level4;
    }

    @SuppressLint("NewApi")
    private static int cdmaEcioToLevel(int ecio) {
        int level4 = 0;
        // Bands are 20 apart: -100 gives GOOD, -140 gives POOR and -151 gives none or unknown.
        if (ecio >= -90) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GREAT;
        } else if (ecio >= -110) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GOOD;
        } else if (ecio >= -130) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        } else if (ecio >= -150) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_POOR;
        } else {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        return level4;
    }

    @SuppressLint("NewApi")
    private static int snrToLevel(int snr) {
        int level4 = 0;
        // SNR values 1 to 8 map two to a level; 0 and anything outside 1 to 8 give none or
        // unknown.
        if (snr == 7 || snr == 8) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GREAT;
        } else if (snr == 5 || snr == 6) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_GOOD;
        } else if (snr == 3 || snr == 4) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        } else if (snr == 1 || snr == 2) {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_POOR;
        } else {
            level4 = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        }
        return level4;
    }
}
