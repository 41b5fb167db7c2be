package com.ixvirio.connectsdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.google.common.util.concurrent.SettableFuture;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WorkManager worker that runs the network service jobs (login, network monitoring,
 * notifications, VPN connect and active network evaluation).
 */
public class NetworkService extends ListenableWorker {
  // running jobs, keyed by job tag.
  private static ConcurrentHashMap<String, JobThread> sRunningJobs =
  new ConcurrentHashMap<>();

  /**
   * Core handles held by running jobs, keyed by job tag. Each entry owns one reference that is
   * released with removeRef when removed.
   */
  private static ConcurrentHashMap<String, Core.Handle> sCoreHandles =
  new ConcurrentHashMap<>();

  /**
   * At most one receiver is held at a time. It is cleared on its first terminal result.
   */
  private static NetworkServiceReceiver sNetworkServiceReceiver = null;

  /**
   * Ids 1 to 14 must stay in step with jobIdToTag. An unknown tag gives 0, which jobIdToTag maps
   * to the null job.
   */
  private static int jobTagToId(String tag) {
    int id = 0;
    switch (tag) {
    case "com.ixvirio.connectsdk.networkservice.prime-job":
      id = 1;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-a-job":
      id = 2;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-b-job":
      id = 3;
      break;

    case "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job":
      id = 4;
      break;

    case "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job":
      id = 5;
      break;

    case "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job":
      id = 6;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-a-job":
      id = 7;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-b-job":
      id = 8;
      break;

    case "com.ixvirio.connectsdk.networkservice.login-prime-job":
      id = 9;
      break;

    case "com.ixvirio.connectsdk.networkservice.handle-notifications-job":
      id = 10;
      break;

    case "com.ixvirio.connectsdk.networkservice.vpn-connect-job":
      id = 11;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job":
      id = 12;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job":
      id = 13;
      break;

    case "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job":
      id = 14;
      break;
    }
    return id;
  }

  /**
   * Map login-a/b/prime ids to a tag; below API 26 this is always the null job.
   * @param id The jobId.
   * @return The appropriate LOGIN tag.
   */
  static String loginServiceIdToTag(int id) {
    // These ids (1 to 3) are local to login and differ from the jobTagToId ids 7 to 9. Any other
    // id also yields the null job.
    String tag = "com.ixvirio.connectsdk.networkservice.null-job";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      switch (id) {
      case 1:
        tag = "com.ixvirio.connectsdk.networkservice.login-a-job";
        break;
      case 2:
        tag = "com.ixvirio.connectsdk.networkservice.login-b-job";
        break;
      case 3:
        tag = "com.ixvirio.connectsdk.networkservice.login-prime-job";
        break;
      }
    }
    return tag;
  }

  private static String jobIdToTag(int id) {
    String tag;
    switch (id) {
    // The default case falls through to case 0, so every unmapped id, negatives included, becomes
    // the null job.
    default:
    case 0:
      tag = "com.ixvirio.connectsdk.networkservice.null-job";
      break;
    case 1:
      tag = "com.ixvirio.connectsdk.networkservice.prime-job";
      break;
    case 2:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-a-job";
      break;
    case 3:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-b-job";
      break;
    case 4:
      tag = "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job";
      break;
    case 5:
      tag = "com.ixvirio.connectsdk.networkservice.wifi-connected-event-job";
      break;
    case 6:
      tag = "com.ixvirio.connectsdk.networkservice.wifi-disconnected-event-job";
      break;
    case 7:
      tag = "com.ixvirio.connectsdk.networkservice.login-a-job";
      break;
    case 8:
      tag = "com.ixvirio.connectsdk.networkservice.login-b-job";
      break;
    case 9:
      tag = "com.ixvirio.connectsdk.networkservice.login-prime-job";
      break;
    case 10:
      tag = "com.ixvirio.connectsdk.networkservice.handle-notifications-job";
      break;
    case 11:
      tag = "com.ixvirio.connectsdk.networkservice.vpn-connect-job";
      break;
    case 12:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job";
      break;
    case 13:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job";
      break;
    case 14:
      tag = "com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job";
      break;
    }
    return tag;
  }

  @SuppressLint("NewApi")
  private static class NSNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final Object mSync = new Object();
    Network mNetwork;

    @Override
    public void onAvailable(Network network) {
      // The network is stored before the notify so a woken block() finds it set.
      mNetwork = network;
      synchronized (mSync) {
        mSync.notify();
      }
    }

    /**
     * The callback's onAvailable notify is not remembered if it comes before this wait starts, so
     * block() then waits the full second. Callers should read network() afterwards and expect null
     * when no network arrived.
     */
    public void block() throws InterruptedException {
      // waits at most one second for onAvailable
      synchronized (mSync) {
        mSync.wait(1000);
      }
    }

    public Network network() {
      return mNetwork;
    }
  }

  private static class NetworkServiceReceiver extends BroadcastReceiver {
    private LoginJob mLoginJob;
    private List<String> mNotifications;

    public NetworkServiceReceiver(LoginJob loginJob) {
      mLoginJob = loginJob;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();
      final String owner = getOwner();
      Log.d("NetworkService", "onReceive - received: " + action);

      final Context appContext = context.getApplicationContext();
      new PrefsHelper(appContext, "networkservice-prefs", false);
      switch (action) {

      case "com.ixvirio.hotspot.LOGIN_SUCCESSFUL":
      case "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED":
      case "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT":
      case "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT":
      case "com.ixvirio.hotspot.LOGIN_FAILED":
      case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL":
      case "com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED":
      {
        // Every terminal result first drops the shared receiver, so later broadcasts for this
        // login no longer reach it.
        if (sNetworkServiceReceiver != null) {
          sNetworkServiceReceiver.unregister(appContext);
          sNetworkServiceReceiver = null;
        }

        // A false result ends the job here: its core handle reference is released, it leaves the
        // running set, and jobDone(false) completes it as success. The handle is removed before
        // jobDone so the job never finishes while still holding a reference.
        if (!coreLoginResult(mLoginJob, intent, mNotifications)) {
          Core.Handle handle = sCoreHandles.remove(owner);
          if (handle != null) handle.removeRef();
          sRunningJobs.remove(owner);
          mLoginJob.jobDone(false);
        }
        break;
      }

      case "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY":
      case "com.ixvirio.hotspot.CONFIG_UPDATE":
        // Notifications are queued lazily and in arrival order, duplicates kept, so that
        // coreLoginResult sees them with the terminal result. The list stays null if none came.
        if (mNotifications == null) {
          mNotifications = new LinkedList<>();
        }
        mNotifications.add(action);
        break;

      default:
        Log.w("NetworkService", "onReceive - unknown intent received: " + action);
        break;
      }
    }

    String getOwner() {
      return mLoginJob.getTag();
    }

    void register(Context context) {
      // These actions must match the cases in onReceive; any other action only logs a warning.
      // Registration is with LocalBroadcastManager, so only in-process broadcasts arrive.
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
      filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
      filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
      filter.addAction("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_SUCCESSFUL");
      filter.addAction("com.ixvirio.connectsdk.networkservice.NETWORK_HEALTHCHECK_FAILED");
      filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
      filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
      LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister(Context context) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
  }

  private static class NetworkServiceLoginJob extends LoginJob
  {
    private Data mInput;
    private SettableFuture<Result> mResult;

    NetworkServiceLoginJob(Context context, Handler handler,
                           Data input, SettableFuture<Result> result) {
      // The tag comes from the input data. PERIODIC defaults to false when absent.
      super(context, handler,
            input.getString("tag"),
            input.getBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", false));
      mInput = input;
      mResult = result;
    }

    @Override
    void cancelBrethrenJobs() {
      try {
        WorkManager workManager = WorkManager.getInstance();
        // Each login tag cancels the other two login unique works. Any other tag cancels nothing.
        switch (getTag()) {
        case "com.ixvirio.connectsdk.networkservice.login-a-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
          break;

        case "com.ixvirio.connectsdk.networkservice.login-b-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
          break;

        case "com.ixvirio.connectsdk.networkservice.login-prime-job":
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
          workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
          break;
        }
      } catch (Throwable t) {
        // Errors are only logged so that the running login carries on.
        Log.e("NetworkService", "cancelBrethrenJobs - couldn't cancel job: " + t.toString());
      }
   }
 
    @Override
    void jobDone(boolean retry) {
      // The job completes as retry or success, never as failure. A second call does not replace
      // the first result.
      mResult.set(retry ? Result.retry() : Result.success());
    }
  }

}
