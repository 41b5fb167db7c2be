package com.ixvirio.connectsdk;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Pair;
import androidx.work.ListenableWorker;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.SSID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkService extends ListenableWorker {

	private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<>(); // keyed by job tag.
	private static ConcurrentHashMap<String, Core.Handle> sCoreHandles = new ConcurrentHashMap<>(); // keyed by job tag.
	private static NetworkServiceReceiver sNetworkServiceReceiver = null;
	private static Semaphore sJobLock = new Semaphore(1, true); // serializes login jobs
	private static AtomicInteger sJobTag = new AtomicInteger(0); // id of the job holding sJobLock


	/**
	 * Start the login sequence for the given job on a background thread.
	 *
	 * @param loginJob The login job to run.
	 * @return false if the job was abandoned or could not be started.
	 */
	private static boolean coreLoginStart(final LoginJob loginJob)
	{
		final Context ctx = loginJob.getContext();
		final String tag = loginJob.getTag();
		final boolean periodic = loginJob.isPeriodic();

		// Abandon this job if a different login tag (a, b or prime) is already running. A job
		// seeing its own tag may go on. The map entry is removed so this tag no longer counts as
		// running.
		if ((sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-a-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)) || (
				sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-b-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-b-job".equals(tag)) || (
				sRunningJobs.containsKey("com.ixvirio.connectsdk.networkservice.login-prime-job")
				&& !"com.ixvirio.connectsdk.networkservice.login-prime-job".equals(tag))) {
			Log.i("NetworkService", "coreLoginStart - defer to concurrent login job.  Abandoning " + tag);
			sRunningJobs.remove(tag);
			loginJob.jobDone(false);
			return false;
		}
		try {
			JobThread jobThread = new JobThread(new Runnable() {
				@Override
				public void run() {
					boolean success = false;
					boolean reschedule = false;    // set when the login failed with an error
					boolean networkBound = false;
					Policy policy;
					try {
						policy = Connect.getPolicy(ctx);
					} catch (Exception ex) {
						Log.e("NetworkService", "coreLoginStart - error", ex);
						sRunningJobs.remove(tag);
						// Fails before the lock is taken, so there is no permit to release on this
						// path.
						loginJob.jobDone(success);
						return;
					}

					Log.d("NetworkService", "coreLoginStart - wait");
					try {
					    // Fair single permit: login jobs run one at a time, in arrival order. On
					    // success the permit is not released in this method.
					    sJobLock.acquire();
                    } catch (InterruptedException ie) {
					    Log.e("NetworkService", "coreLoginStart - interrupted while acquiring lock.");
                        // The permit was not acquired, so this path must not release it.
                        sRunningJobs.remove(tag);
                        loginJob.jobDone(success);
                        return;
                    }
					try {
						// Records which job holds the permit, so the failure path releases only a
						// permit this job owns.
						sJobTag.set(jobTagToId(tag));
						Log.d("NetworkService", "coreLoginStart - start");

						loginJob.cancelBrethrenJobs();

						// Get current network info early.  May be null if network is gone.
						SSID currentConnectedNetwork = SSID.getCurrentSSID(ctx);

						String currentConnectedNetworkHex = null;
						String currentConnectedNetworkBssid = null;
						Boolean currentConnectedNetworkSecure = null;
						if (currentConnectedNetwork != null) {
							currentConnectedNetworkHex = currentConnectedNetwork.getHexSsid();
							currentConnectedNetworkBssid = currentConnectedNetwork.getBssid();
							currentConnectedNetworkSecure = currentConnectedNetwork.secure();
						}

						// Early fail for missing network, ssid, bssid.
						if (currentConnectedNetwork == null || currentConnectedNetworkHex == null || currentConnectedNetworkBssid == null) {
							Log.d("NetworkService", "coreLoginStart - Aborting login for null/bad ssid or bssid.");
							// This return and the others inside this try leave success false, so
							// the finally block cleans up and calls jobDone(false).
							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
							return;
						}

						if (Util.isDozing(ctx)) {
							Log.d("NetworkService", "coreLoginStart - In idle DOZE mode; ignoring login request");
							// Retries under the other tag: a maps to b, and b or prime maps to a.
							scheduleLoginJob(ctx, periodic, true, ("com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)
									? "com.ixvirio.connectsdk.networkservice.login-b-job"
									: "com.ixvirio.connectsdk.networkservice.login-a-job"));
							return;
						}
						Core.Handle coreHandle = Core.createHandle(ctx, policy);
						if (coreHandle == null) {
							Log.e("NetworkService", "coreLoginStart - no core handle");
							return;
						}
						// Stored so the failure path can drop this reference through removeRef().
						sCoreHandles.put(tag, coreHandle);    // match core ref to job tag.

						String managingNetwork = null;            // ssid
						Boolean managingSecure = null;
						// Stays true when no provisioned network exists.
						boolean managingVerified = true;
						Pair<SSID, Boolean> managed = IntelligentNetworkManager.getProvisionedNetwork(ctx);
						if (managed != null) {
							managingNetwork = managed.first.getHexSsid();
							managingSecure = managed.first.secure();
							managingVerified = managed.second;
						}

						if (!periodic) {
							Network android_network = null;
							// Before Lollipop android_network stays null and binding is skipped.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								android_network = getWiFiNetwork(
										(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
								if (android_network == null) {
									Log.w("NetworkService", "coreLoginStart - no network returned by getWiFiNetwork, give up.");
									setupWifiRequestForOreo(ctx);
									return;
								}
							}

							// Let's set or clear aggregate wifi category now.
							setAggregateWifiCategory(ctx, policy, currentConnectedNetworkSecure);
							Log.i("NetworkService", "coreLoginStart - aggregate wifi category set to: " +
									(currentConnectedNetworkSecure == null ? "null" : currentConnectedNetworkSecure));

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								networkBound = bindToNetwork(ctx, policy, android_network, coreHandle);
								if (!networkBound) {
									Log.w("NetworkService", "coreLoginStart - failed to bind to network.  Clear network if we added it " +
											"and wait for monitor to notice.");
									// Only our own provisioned network is dropped; any other network goes on unbound.
									if (currentConnectedNetworkHex.equals(managingNetwork) &&
											currentConnectedNetworkSecure.equals(managingSecure)) {
										IntelligentNetworkManager.serviceClearWifi(ctx, policy,
												new SSID(managingNetwork, managingSecure), managingVerified);
										return;
									}
								}
							}
						}
						// Reached when periodic, before Lollipop, or when binding failed on a
						// network we do not manage. DNS servers are then set on the core handle
						// instead.
						if (!networkBound) {
							Connect.setDnsServers(ctx, coreHandle);
						}

						PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
						prefs.remove("need-login");
						LowCostMode lowCostMode = new LowCostMode(ctx, policy);

						Log.i("NetworkService", String.format("coreLoginStart - started for %s, periodic=%b", currentConnectedNetwork.fullString(), periodic));
						if (!periodic) {
							// First scheduled login in a new session.
							if (prefs.get("in-session", false)) {
								Log.w("NetworkService", "coreLoginStart - calling disconnect and session end for a previous session that is still active!");
								coreDisconnect(ctx, policy, prefs, coreHandle);
								stopSession(ctx, policy);
								prefs.put("in-session", false);             // just in case...
								prefs.remove("session-ssid", false);        // just in case...
								prefs.remove("session-bssid", false);       // just in case...
								prefs.remove("session-secure", false);      // just in case...
								prefs.remove("session-qos", false);         // just in case...
								prefs.remove("session-qos-report", false);  // just in case...
								prefs.remove("session-last-login-ts", false);    // just in case...
								prefs.remove("session-last-qos-ts", false);      // just in case...
								prefs.remove("session-qos-count", true);         // just in case...
							} else {
								Log.d("NetworkService", "coreLoginStart - no session active.  Proceed.");
							}
							prefs.put("in-session", true);
							prefs.put("session-ssid", currentConnectedNetworkHex);
							prefs.put("session-bssid", currentConnectedNetworkBssid);
							// Stored as "true", "false", or null when security is unknown.
							prefs.put("session-secure", currentConnectedNetworkSecure == null ? null : currentConnectedNetworkSecure.toString());
							startSession(ctx, policy, currentConnectedNetwork);
							reportSessionStatus(ctx, policy, currentConnectedNetworkHex, currentConnectedNetworkBssid,
									(currentConnectedNetworkSecure == null ? false : currentConnectedNetworkSecure));

						} else {
							// Sanity check periodic sequence is still on appropriate AP.  Bail if not.
							String expectedSsid = prefs.get("session-ssid", null);
							String expectedBssid = prefs.get("session-bssid", null);
							prefs.get("in-session", false);
							// A periodic login must stay on the SSID and BSSID recorded at session
							// start. A null value also abandons it.
							if (currentConnectedNetworkHex == null || !currentConnectedNetworkHex.equals(expectedSsid) ||
									currentConnectedNetworkBssid == null || !currentConnectedNetworkBssid.equals(expectedBssid)) {
								Log.i("NetworkService", "coreLoginStart - connected AP doesn't match what we expected.  Abandon periodic login.");
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-prime-job", true);
								return;
							}
						}

						// The lite path returns before hotspotLogin(). success is true only if the
						// check was launched.
						if (periodic && lowCostMode.getLiteNetworkHealthCheckEnabled()) {
							// Only one receiver exists at a time. If one is already registered, no
							// new one is made for this job.
							if (sNetworkServiceReceiver == null) {
								sNetworkServiceReceiver = new NetworkServiceReceiver(loginJob);
								sNetworkServiceReceiver.register(ctx);
							} else {
								Log.e("NetworkService", "coreLoginStart - attempting to create a receiver for " + tag + " but we already have one for " +
										sNetworkServiceReceiver.getOwner());
							}

							if (liteCheck(loginJob, currentConnectedNetworkHex, currentConnectedNetworkBssid)) {
								success = true;
							} else {
								Log.w("NetworkService", "coreLoginStart - failed to launch health check.  Pretend like we were in doze mode.");
								scheduleLoginJob(ctx, periodic, true, ("com.ixvirio.connectsdk.networkservice.login-a-job".equals(tag)
										? "com.ixvirio.connectsdk.networkservice.login-b-job"
										: "com.ixvirio.connectsdk.networkservice.login-a-job"));
							}
							return;
						} else {
							// Cleared first so headers from an earlier login are not sent again.
							HotspotHttp.clearAliveCheckHeaders();

							// We may add up to 3 custom headers: X-DS-WIFI, X-DS-ROAMING and X-DS-LTE.
							// Roaming is set with value 0 or 1.
							HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", (Util.getRoaming(ctx) ? "1" : "0"));

							if (Util.isLte(ctx)) {
								QoE qoe = new QoE();
								String lteHeaderStr = qoe.buildLteQualityString(ctx);
								if (lteHeaderStr != null) {
									HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteHeaderStr);
								}
							}

							if (!periodic) {
								// Only added on the first login of a session.
								String interestingness = IntelligentNetworkManager.buildWifiInfoString(ctx,
										policy, currentConnectedNetworkHex, currentConnectedNetworkBssid, currentConnectedNetworkHex.equals
												(managingNetwork) && currentConnectedNetworkSecure.equals(managingSecure) && managingVerified);
								if (interestingness != null) {
									HotspotHttp.addAliveCheckHeader("X-DS-WIFI", interestingness);
								}
							}

							if (sNetworkServiceReceiver == null) {
								sNetworkServiceReceiver = new NetworkServiceReceiver(loginJob);
								sNetworkServiceReceiver.register(ctx);
							} else {
								Log.e("NetworkService", "coreLoginStart - attempting to create a receiver for " + tag + " but we already have one for " +
										sNetworkServiceReceiver.getOwner());
							}

							coreHandle.get().hotspotLogin(currentConnectedNetwork, currentConnectedNetworkBssid);
						}
						success = true;
						Log.d("NetworkService", "coreLoginStart - success");
					} catch (Exception ex) {
						Log.e("NetworkService", "coreLoginStart - failed: " + ex.toString());
						reschedule = true;
					} finally {
						// On success the permit, receiver, core handle and running-job entry are
						// all kept, and jobDone() is not called here.
						if (success) {
							if (!periodic) {
								try {
									int iconId = R.drawable.ds_status_anim_updating;
									String msg = ctx.getString(R.string.ds_wifi_logging_in);
									NotificationManager.getInstance().postStatusNotification(ctx, policy, msg,
											iconId, 0);

								} catch (Exception ex) {
									Log.w("NetworkService", "coreLoginStart - error with notification", ex);
								}
							}
						} else {
							if (sNetworkServiceReceiver != null) {
								sNetworkServiceReceiver.unregister(ctx);
								sNetworkServiceReceiver = null;
							}
							if (networkBound) {
								unbindNetwork(ctx);
								cleanupWifiNetwork(ctx);
							}
							Core.Handle h = sCoreHandles.remove(tag);
							if (h != null) {
								h.removeRef();
							}
							// Releases only if sJobTag still holds this job's id, and resets it to
							// 0. If it no longer matches, no permit is returned here.
							if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
								sJobLock.release();
							}
							sRunningJobs.remove(tag);
							// reschedule is true only when the body threw. Early returns report
							// false.
							loginJob.jobDone(reschedule);
						}
					}
				}
			});
			// Registered before start(), so the thread's own remove() on failure always comes
			// after this put. The reverse order could leave a stale entry that blocks every later
			// login at the check above.
			sRunningJobs.put(tag, jobThread);
			jobThread.start();
			return true;
		} catch (Exception exc) {
			Log.e("NetworkService", "coreLoginStart - error", exc);
			// The thread could not be created or started. Cleanup errors are ignored so jobDone()
			// still runs.
			try {
				unbindNetwork(ctx);
				cleanupWifiNetwork(ctx);
				loginSequenceJobFailedToLaunch(ctx);
			} catch (Exception ex) {}
			sRunningJobs.remove(tag);
			loginJob.jobDone(false);
			return false;
		}
	}
}
