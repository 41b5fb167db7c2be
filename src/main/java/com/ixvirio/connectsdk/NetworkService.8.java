package com.ixvirio.connectsdk;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Pair;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker whose job bodies run on their own JobThread rather than the WorkManager thread; each
 * returned future is completed from that thread once the body ends, and only one body in the
 * process runs at a time under sJobLock.
 */
public class NetworkService extends ListenableWorker {
  /**
   * Static and fair with one permit, so job bodies from every NetworkService instance run one at a
   * time, in the order they began waiting.
   */
  private static Semaphore sJobLock = new Semaphore(1, true);

  /**
   * Id of the job holding sJobLock, or 0 when none does; the finally blocks release the permit
   * only if this still holds their own id.
   */
  private static AtomicInteger sJobTag = new AtomicInteger(0);

  // Worker threads of the jobs currently running, keyed by job tag.
  private static ConcurrentHashMap<String, JobThread> sRunningJobs =
      new ConcurrentHashMap<String, JobThread>();

  /**
   * Runs the session check on a JobThread and returns the future at once; the thread sets it to
   * success, or to retry if the body throws.
   */
  private ListenableFuture<Result> vpnConnect(
      SettableFuture<Result> result) {
    Context ctx = getApplicationContext();
    Data data = getInputData();
    String tag = data.getString("tag");
    final boolean periodic = data.getBoolean(
        "com.ixvirio.connectsdk.networkservice.PERIODIC", false);
    try {
      JobThread jt = new JobThread(new Runnable() {
          @Override
          public void run() {
            try {
              // An interrupt while waiting completes as success, not retry, and nothing is
              // released because no permit was taken.
              sJobLock.acquire();
            } catch (InterruptedException ie) {
              Log.e("NetworkService", "vpnConnect - interrupted while acquiring lock.");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            // Failures are retried; everything else completes successfully.
            Result outcome = Result.success();
            try {
              // Set only after the permit is held, so the compare-and-set in finally matches only
              // for the job that took it.
              sJobTag.set(jobTagToId(tag));
              Log.d("NetworkService", "vpnConnect - start");
              Connect.setDnsServers(ctx);
              PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
              String ss = prefs.get("session-ssid", null);
              String bss = prefs.get("session-bssid", null);
              prefs.get("in-session", false);
              String ns = null;
              String nb = null;
              SSID n = SSID.getCurrentSSID(ctx);
              if (n != null) {
                ns = n.getHexSsid();
                nb = n.getBssid();
                n.secure();
              }
              // Any difference from the stored session AP counts as a mismatch, including no
              // current SSID or no stored session values, since equals(null) is false.
              if (ns == null || !ns.equals(ss) || nb == null || !nb.equals(bss)) {
                Log.i("NetworkService", "vpnConnect - connected AP doesn't match what we "
                    + "expected.  Abandon handling.");
                scheduleNetworkMonitorJob(ctx,
                    "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                // Returning inside the try still runs finally, so the permit is released and the
                // future completes as success.
                return;
              }
              Log.d("NetworkService", "vpnConnect - success");
              // Location reporting and the follow-up evaluation happen only on non-periodic runs.
              if (!periodic
                  && LocationService.isLocationReportAllowed(ctx)
                  && LocationService.isLocationReportNeeded(ctx,
                      Connect.getPolicy(ctx))) {
                LocationService.startServices(ctx, ns, nb);
              }
              if (!periodic)
                scheduleActiveNetworkEvaluationJob(ctx, false);
            } catch (Exception e) {
              Log.e("NetworkService", "vpnConnect - failed: " + e.toString());
              outcome = Result.retry();
            } finally {
              // If sJobTag no longer holds this job's id, the permit is not released here.
              if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
                sJobLock.release();
              }
              sRunningJobs.remove(tag);
              result.set(outcome);
            }
          }
        });
      // Registered before start() so the thread's own remove in finally always comes after this
      // put; the other order could leave a stale entry.
      sRunningJobs.put(tag, jt);
      jt.start();
      return result;
    } catch (Exception e) {
      Log.e("NetworkService", "vpnConnect - error", e);
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }
  }

  /**
   * Runs one QoS evaluation for the a, b or prime slot on a JobThread. Each rescheduling picks the
   * other slot: tag a gives b, while b or prime gives a.
   */
  private ListenableFuture<Result> activeNetworkEvaluation(
      SettableFuture<Result> result) {
    Context ctx = getApplicationContext();
    Data data = getInputData();
    String tag = data.getString("tag");
    final boolean periodic = data.getBoolean(
        "com.ixvirio.connectsdk.networkservice.PERIODIC", false);

    // Only one evaluation job (a, b or prime) may run at a time.
    if ((sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag))
        || (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job".equals(tag))
        || (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job")
            && !"com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job".equals(tag))) {
      Log.i("NetworkService", "activeNetworkEvaluation - defer to concurrent qos job.  "
          + "Abandoning " + tag);
      // Completes as success so the abandoned job is not retried; the running evaluation owns the
      // work.
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }

    try {
      JobThread jt = new JobThread(new Runnable() {
          @Override
          public void run() {
            Log.d("NetworkService", "activeNetworkEvaluation - wait");
            // Checked before taking sJobLock, so a running login job never blocks here; the
            // evaluation moves to the other slot instead.
            if (sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-a-job")
                || sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-b-job")
                || sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-prime-job")) {
              Log.i("NetworkService", "activeNetworkEvaluation - deferring to concurrent "
                  + "login job.");
              scheduleActiveNetworkEvaluationJob(ctx, periodic, true,
                  "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                      ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                      : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            try {
              sJobLock.acquire();
            } catch (InterruptedException ie) {
              Log.e("NetworkService", "activeNetworkEvaluation - interrupted while "
                  + "acquiring lock.");
              sRunningJobs.remove(tag);
              result.set(Result.success());
              return;
            }
            // Failures are retried; everything else completes successfully.
            Result outcome = Result.success();
            try {
              sJobTag.set(jobTagToId(tag));
              Log.d("NetworkService", "activeNetworkEvaluation - start");
              int networkId2 = -1;
              try {
                WorkManager wm = WorkManager.getInstance();
                // A null tag throws here and is caught below, so the run continues without
                // cancelling the other slots.
                switch (tag) {
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                  break;
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
                  break;
                case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job":
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                  wm.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
                  break;
                }
              } catch (Throwable t) {
                Log.e("NetworkService", "activeNetworkEvaluation - couldn't cancel prime "
                    + "evaluation job: " + t.toString());
              }
              // While dozing no check runs; the job is only rescheduled in the other slot.
              if (Util.isDozing(ctx)) {
                Log.d("NetworkService", "activeNetworkEvaluation - In idle DOZE mode; "
                    + "ignoring network eval request");
                scheduleActiveNetworkEvaluationJob(ctx, periodic, true,
                    "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                        ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                        : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
              } else {
                Policy p = Connect.getPolicy(ctx);
                // Released in the finally below on every path, including the early return on an AP
                // mismatch.
                Core.Handle h = Core.createHandle(ctx, p);
                try {
                  Connect.setDnsServers(ctx, h);
                  LowCostMode lcm = new LowCostMode(ctx, p);
                  // Non-periodic runs always evaluate; periodic runs do so only when
                  // one-QoS-per-session is disabled.
                  if (!periodic || !lcm.getOneQosPerSessionEnabled()) {
                    PrefsHelper prefs =
                        new PrefsHelper(ctx, "networkservice-prefs");
                    String pSsid = null;
                    // Defaults only matter when no provisioned network is found, and then pSsid
                    // stays null and failedQosCheck is never called.
                    boolean pSecure = true;
                    boolean pSecure2 = true;
                    Pair<SSID, Boolean> p2 =
                        IntelligentNetworkManager.getProvisionedNetwork(ctx);
                    if (p2 != null) {
                      SSID n = p2.first;
                      pSsid = n.getHexSsid();
                      pSecure = n.secure();
                      pSecure2 = p2.second;
                    }
                    String ss = prefs.get("session-ssid", null);
                    String bss = prefs.get("session-bssid", null);
                    prefs.get("in-session", false);
                    String ns = null;
                    String nb = null;
                    SSID n = SSID.getCurrentSSID(ctx);
                    if (n != null) {
                      ns = n.getHexSsid();
                      nb = n.getBssid();
                      n.secure();
                    }
                    if (ns == null || !ns.equals(ss)
                        || nb == null || !nb.equals(bss)) {
                      Log.i("NetworkService", "activeNetworkEvaluation - connected AP "
                          + "doesn't match what we expected.  Abandon handling.");
                      scheduleNetworkMonitorJob(ctx,
                          "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                      return;
                    }

                    // Periodic runs skip the qos check on unmanaged SSIDs.
                    if (periodic && !IntelligentNetworkManager.isSsidManaged(
                            ctx, p, n)) {
                      Log.i("NetworkService", "activeNetworkEvaluation - skipped, periodic "
                          + "login and multi qos enabled, but ssid not managed");
                    } else {
                      ScanList sl = new ScanList(ctx, p);
                      QoE qoe = new QoE();
                      // The network id is read only on API 23 and above; otherwise -1 is passed.
                      // cleanupWifiNetwork runs even when no Wi-Fi network is found.
                      if (Build.VERSION.SDK_INT >= 23) {
                        ConnectivityManager cm =
                            (ConnectivityManager)ctx.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        Network wifi = getWiFiNetwork(cm);
                        try {
                          if (wifi != null) {
                            networkId2 = getNetworkId(wifi);
                          }
                        } finally {
                          cleanupWifiNetwork(ctx);
                        }
                      }

                      // This int shadows the result future inside this block; the future is only
                      // set in the outer finally.
                      int result = qoe.runWiFiQosChecks(ctx, p, sl, n, !periodic,
                          networkId2, h);

                      String report = qoe.getReport();
                      double qos = qoe.getCurrentWifiQos(ctx);
                      // Starting at negative infinity means the first report with any non-NaN qos
                      // is stored, e.g. 0.4 > -Infinity.
                      double bestQos = prefs.get("session-qos",
                          Double.NEGATIVE_INFINITY);
                      if (report != null && qos > bestQos) {
                        try {
                          prefs.put("session-qos", qos);
                          prefs.put("session-qos-report", report);
                          Log.d("NetworkService", "activeNetworkEvaluation - new best session "
                              + "qos of " + qos);
                        } catch (Exception e) {
                          Log.e("NetworkService", "activeNetworkEvaluation - failed to save "
                              + "qos report", e);
                        }
                      }
                      // Update snapshot of qos state.
                      prefs.put("session-last-qos-ts",
                          System.currentTimeMillis(), false);
                      // Counts every run that reaches the QoS check, whatever its result.
                      int qosCount = prefs.get("session-qos-count", 0) + 1;
                      prefs.put("session-qos-count", qosCount, true);

                      // -1, 1 and 0 reschedule an evaluation in the other slot; 2 and 3 go back to
                      // network monitoring instead; any other value schedules nothing.
                      switch (result) {
                      case -1:
                        Log.i("NetworkService", "activeNetworkEvaluation - suppressed");
                        if (periodic) {
                          scheduleActiveNetworkEvaluationJob(ctx, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        } else {
                          scheduleActiveNetworkEvaluationJob(ctx, false, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        }
                        break;
                      case 1:
                        Log.i("NetworkService", "activeNetworkEvaluation - skipped");
                        if (periodic) {
                          scheduleActiveNetworkEvaluationJob(ctx, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        } else {
                          scheduleActiveNetworkEvaluationJob(ctx, false, true,
                              "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                  ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                  : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        }
                        break;
                      case 0:
                        Log.i("NetworkService", "activeNetworkEvaluation - ok");
                        // If we passed the check and were not periodic schedule
                        // managed login.
                        if (!periodic) {
                          scheduleLoginJob(ctx, true);
                        }
                        scheduleActiveNetworkEvaluationJob(ctx, true,
                            "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                                ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                                : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
                        break;
                      case 2:
                      case 3:
                        Log.i("NetworkService", "activeNetworkEvaluation - network down"
                            + " or not online: " + result);
                        if (pSsid != null) {
                          // The failure is recorded against the provisioned network, together with
                          // the BSSID currently connected.
                          IntelligentNetworkManager.failedQosCheck(ctx, p,
                              new SSID(pSsid, pSecure), pSecure2, nb);
                        }
                        // Resume listening.
                        scheduleNetworkMonitorJob(ctx,
                            "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
                        break;
                      default:
                        Log.e("NetworkService", "activeNetworkEvaluation - unknown result: "
                            + result);
                        break;
                      }
                    }
                  } else {
                    Log.i("NetworkService", "activeNetworkEvaluation - skipped, periodic"
                        + " login without multiple qos per sessions");
                  }
                  Log.d("NetworkService", "activeNetworkEvaluation - success");
                } finally {
                  h.removeRef();
                }
              }
            } catch (Exception e) {
              Log.e("NetworkService", "activeNetworkEvaluation - failed", e);
              outcome = Result.retry();
            } finally {
              if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
                sJobLock.release();
              }
              sRunningJobs.remove(tag);
              result.set(outcome);
            }
          }
        });
      sRunningJobs.put(tag, jt);
      jt.start();
      return result;
    } catch (Exception e) {
      Log.e("NetworkService", "activeNetworkEvaluation - error", e);
      // Only non-periodic jobs are rescheduled when the thread cannot be started.
      if (!periodic)
        scheduleActiveNetworkEvaluationJob(ctx, false, true,
            "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job".equals(tag)
                ? "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job"
                : "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
      sRunningJobs.remove(tag);
      result.set(Result.success());
      return result;
    }
  }

}
