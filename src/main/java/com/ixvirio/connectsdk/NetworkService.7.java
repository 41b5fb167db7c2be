package com.ixvirio.connectsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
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
 * Each job being handled is given a tag.  There is a lock in place to ensure we are not handling
 * 2 jobs at the same time.
 */
public class NetworkService extends ListenableWorker {

	/**
	 * One permit, fair: only one handler across all workers runs at a time, and waiting handlers
	 * get it in arrival order.
	 */
	private static Semaphore sJobLock = new Semaphore(1, true);
	/**
	 * Id of the job that currently holds sJobLock; 0 means no owner.
	 */
	private static AtomicInteger sJobTag = new AtomicInteger(0);
	/**
	 * Running handler threads by job tag. Every exit path of a handler removes its own entry.
	 */
	private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();

	/**
	 * Wi-Fi has been connected event.
	 */
	private ListenableFuture<Result> wifiConnectedEvent(final SettableFuture<Result> result) {
		// Handling runs on a separate JobThread and the future is returned at once. It completes
		// only when that thread has finished.
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					Log.d("NetworkService", "wifiConnectedEvent - wait");

					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "wifiConnectedEvent - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						// The lock was never acquired here, so it is not released. A monitor job
						// is still scheduled so monitoring goes on.
						result.set(Result.success());
						scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
						return;
					}
					try {
						sJobTag.set(jobTagToId(tag));

						Log.d("NetworkService", "wifiConnectedEvent - start");

						// Clear pending jobs now that we have a connection.
						try {
							// Cancels every pending unique job, the monitors included, before any
							// rescheduling. The monitor scheduled later in this same run is
							// therefore not cancelled.
							WorkManager workManager = WorkManager.getInstance();
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
							workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
							if (Build.VERSION.SDK_INT >= 26) {
								LoginService.cancelJobs(ctx);
							}
						} catch (Exception e) {
							Log.e("NetworkService", "wifiConnectedEvent - error " + e.toString());
							// discard
						}

						Policy policy = Connect.getPolicy(ctx);
						try {
							IntelligentNetworkManager.setLastWifiEnabled(ctx, System.currentTimeMillis());
							IntelligentNetworkManager.wifiConnected(ctx, policy);

							LowCostMode lowCostMode = new LowCostMode(ctx, policy);
							PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
							prefs.remove("need-login");
							String lastSt = prefs.get("last-ssid", null);
							String lastSb = prefs.get("last-bssid", null);
							String sessionSt = prefs.get("session-ssid", null);
							String sessionSb = prefs.get("session-bssid", null);
							boolean inSession = prefs.get("in-session", false);

							String t = null;
							String b = null;
							Boolean s = null;
							SSID temp = SSID.getCurrentSSID(ctx);
							if (temp != null) {
								t = temp.getHexSsid();
								b = temp.getBssid();
								s = temp.secure();
							}
							// Any one of SSID, BSSID or security missing counts as no usable
							// Wi-Fi.
							if (t == null || b == null || s== null) {
								if (Connect.haveScanPermission(ctx) == true) {
									// If we don't have wifi connected and we have scan permission then we should not be here!
									Log.w("NetworkService", "wifiConnectedEvent - no wifi appears connected.  Abandon handling.");
									scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job", true);
									// Returning inside the try still runs the finally block, which
									// frees the lock and completes the result with success.
									return;
								} // If we don't have scan permission then we can't tell what wifi we are connected to.
								else {
									Log.w("NetworkService", "wifiConnectedEvent - no location permission and we didn't get wifi.  Just stay in onCellular and let its handling take over.");
									// No monitor job is scheduled on this path.
									Connect.signalOnCellular(ctx);
									return;
								}
							}

							int rssi = Util.getWifiRssi(ctx);
							IntelligentNetworkManager.connectedAccessPoint(ctx, policy, t, b, s, rssi);

							// t and b are non-null here, so a null stored value simply counts as a
							// mismatch.
							if (t.equals(lastSt) == false || b.equals(lastSb) == false) {
								Log.w("NetworkService", "wifiConnectedEvent - mismatch with last network or current network.  Fast-forward and use current network");
								lastSt = t; lastSb = b;
								prefs.put("last-ssid", lastSt);
								prefs.put("last-bssid", lastSb);
							}

							boolean passive = Connect.getPassiveMode(ctx, policy);
							if (passive == false) {
								Connect.signalOnWiFi(ctx);
							}
							NotificationManager.getInstance().hideStatusNotification(ctx, true);

							Pair<SSID, Boolean> providedNetwork = IntelligentNetworkManager.getProvisionedNetwork(ctx);
							String targetSt = null;
							Boolean targetS = null;
							// Stays true when no network is provisioned.
							boolean targetM = true;
							if (providedNetwork != null) {
								SSID targetHotspotSSID = providedNetwork.first;
								targetSt = targetHotspotSSID.getHexSsid();
								targetS = targetHotspotSSID.secure();
								targetM = providedNetwork.second;
							}
							// With no provisioned network targetSt and targetS are null, so equals
							// is false and every connection takes this branch.
							if (t.equals(targetSt) == false || s.equals(targetS) == false) { // Not connected to the targeted network.
								if (targetSt != null) {
									IntelligentNetworkManager.provisionedWifiNotConnected(ctx, policy, new SSID(targetSt, targetS), targetM);
								} // targetSt != null
								boolean managedSsid = IntelligentNetworkManager.isSsidManaged(ctx, policy, temp);
								if (managedSsid == false) {
									IntelligentNetworkManager.privateWifiConnected(ctx, policy);
									if (lowCostMode.getLoginForNonManagedDisabled() == true) {
										Log.i("NetworkService", "wifiConnectedEvent - connected network does match targeted network in low cost mode.  Abandon handling.");
										scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
										return; // Abandon handling.
									}
								} // Connected to a non-managed wifi network.
								else {
									Log.i("NetworkService", "wifiConnectedEvent - connected to a managed network, but not the one we were targeting.  Proceed with login.");
								} // Connected to a managed wifi network.
							} // Not connected to the targeted network.

							// Passive mode skips signalOnWiFi above and stops here, before any
							// login is queued.
							if (passive == true) {
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

								Log.d("NetworkService", "wifiConnectedEvent - success but in passive mode so just setup a network monitor.");
								return; // Leave it.
							}
							if (Connect.getCvnDisabled(ctx, policy) == true) {
								scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

								Log.d("NetworkService", "wifiConnectedEvent - success but in cvn disabled mode so just setup a network monitor.");
								return; // Leave it.
							}

							// Look up the Wi-Fi network; the result is not used here.
							if (Build.VERSION.SDK_INT >= 23) {
								ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
								getWifiNetworkByParsingAllNetworks(connectivityManager, NetworkCapabilities.TRANSPORT_WIFI);
							}

							// Mark that a login is needed and queue the login job.
							prefs.put("need-login", true);
							// need-login was cleared at the start, so it is set again only on this
							// path. Every early return leaves it cleared.
							scheduleLoginJob(ctx);

							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
							Log.d("NetworkService", "wifiConnectedEvent - success");

						} catch (Exception e) {
							Log.e("NetworkService", "wifiConnectedEvent - failed", e);
							scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

							return;
						}
					} finally {
						// Releases the permit only if sJobTag still holds this job's id, then
						// clears it to 0. If the tag was changed or already reset, this path does
						// not release, so the single permit can't be returned twice.
						if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(Result.success());
					}
				}

			});
			// The entry is stored before start(), so the thread's own remove in its finally block
			// can never run before this put.
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "wifiConnectedEvent - failed to launch handler.", e);
			try {
				loginSequenceJobFailedToLaunch(ctx);
			} catch (Exception ee) {

			}

			sRunningJobs.remove(tag);
			result.set(Result.failure());
		}

		return result;
	}

	/**
	 * Wi-Fi has been disconnected event.
	 */
	private ListenableFuture<Result> wifiDisconnectedEvent(final SettableFuture<Result> result) {
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					Log.d("NetworkService", "wifiDisconnectedEvent - wait");

					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "wifiDisconnectedEvent - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.success());
						return;
					}
					// A failure while handling asks for a retry.
					boolean retry = false;
					try {
						try {
							sJobTag.set(jobTagToId(tag));

							Log.d("NetworkService", "wifiDisconnectedEvent - start");
							PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs");
							String lastSt = prefs.get("last-ssid", null);
							String lastSb = prefs.get("last-bssid", null);
							String t = null;
							String b = null;
							Boolean s = null;
							SSID temp = SSID.getCurrentSSID(ctx);
							if (temp != null) {
								t = temp.getHexSsid();
								b = temp.getBssid();
								s = temp.secure();
							}
							// True only when a current SSID exists and matches the last stored
							// SSID.
							boolean sameSsid = ((t != null) && (t.equals(lastSt) == true));
							// Same SSID and BSSID means the link is still up. Nothing is
							// cancelled, and the finally block still frees the lock.
							if (sameSsid == true && b != null && b.equals(lastSb)) {
								Log.w("NetworkService", "wifiDisconnectedEvent - still appear to be connected to the same wifi.  Abandoning disconnect handling.");
								return;
							}
							try {
								WorkManager workManager = WorkManager.getInstance();
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.login-prime-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.handle-notifications-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.vpn-connect-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.active-network-evaluation-prime-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-a-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-b-job");
								workManager.cancelUniqueWork("com.ixvirio.connectsdk.networkservice.network-monitor-prime-job");
								if (Build.VERSION.SDK_INT >= 26) {
									LoginService.cancelJobs(ctx);
								}
							} catch (Exception e) {
								Log.e("NetworkService", "wifiDisconnectedEvent - error " + e.toString());
								// Discard
							}

							// Handling portal logins.  Does the disconnect match the insession and session network.
							String lastSessionSt = prefs.get("session-ssid", null);
							String lastSessionSb = prefs.get("session-bssid", null);
							String lastSessionSs = prefs.get("session-secure", null);
							Boolean lastSessionS = null;
							if (lastSessionSs != null) {
								// The flag is stored as a string. Boolean.valueOf gives true only
								// for "true", ignoring case, and false for anything else.
								lastSessionS = Boolean.valueOf(lastSessionSs);
							}
							boolean inSession = prefs.get("in-session", false);
							// t is non-null whenever sameSsid is true. Because the same-BSSID case
							// returned above, this means the same SSID as the session network on a
							// different BSSID.
							boolean fastDisconnect = ((sameSsid == true) && (t.equals(lastSessionSt) == true));
							if (fastDisconnect == true) {
								// A known security mismatch cancels the fast path. If either
								// side's security is unknown, it stays.
								if (s != null && lastSessionS != null) {
									if (s.equals(lastSessionS) == false) {
										fastDisconnect = false;
									}
								}
							}
							// The handle's reference is dropped in finally even if
							// handleDisconnect throws.
							Core.Handle h = Core.createHandle(ctx);
							try {
								handleDisconnect(ctx, prefs, inSession, lastSessionSt, lastSessionSb, lastSessionS, fastDisconnect, h);
							} finally {
								h.removeRef();
							}

							// The Oreo Wi-Fi request is set up only while the service is started.
							if (Connect.isServiceStarted(ctx) == true) {
								setupWifiRequestForOreo(ctx);
							}
							Log.d("NetworkService", "wifiDisconnectedEvent - success");
						} catch (Exception e) {
							Log.e("NetworkService", "wifiDisconnectedEvent - failed: " + e.toString());
							// Asks WorkManager to run the job again.
							retry = true;
						}
					} finally {
						if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}

			});
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "wifiDisconnectedEvent - failed to launch job.", e);
			scheduleNetworkMonitorJob(ctx, "com.ixvirio.connectsdk.networkservice.network-monitor-a-job");

			sRunningJobs.remove(tag);
			result.set(Result.success());
		}

		return result;
	}

	/**
	 * Handles registration and policy update notifications.
	 */
	private ListenableFuture<Result> handleNotifications(final SettableFuture<Result> result) {
		final Context ctx = getApplicationContext();
		final Data data = getInputData();
		final String tag = data.getString("tag");

		try {
			JobThread thread = new JobThread(new Runnable() {
				@Override
				public void run() {
					try {
						sJobLock.acquire();
					} catch (InterruptedException e) {
						Log.e("NetworkService", "handleNotifications - interrupted while acquiring lock.");
						sRunningJobs.remove(tag);
						result.set(Result.success());
						return;
					}
					// A failure while handling asks for a retry.
					boolean retry = false;
					try {
						try {
							sJobTag.set(jobTagToId(tag));

							Log.d("NetworkService", "handleNotifications - start");
							// Set to false only by the registration branch. Location, evaluation
							// and login follow-up run only for a config update or when neither
							// flag is set.
							boolean inMain = true;
							Policy policy = Connect.getPolicy(ctx);
							Core.Handle h = Core.createHandle(ctx, policy);
							try {
								Connect.setDnsServers(ctx, h);
								// Device registration.
								if (data.getBoolean("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY", false)) {
									inMain = false;
									Log.i("NetworkService", "handleNotifications - registration");

									PrefsHelper prefs = new PrefsHelper(ctx, "networkservice-prefs", true);

									String st = null;
									Boolean ss = null;
									boolean sm = true;
									Pair<SSID, Boolean> providedNetwork = IntelligentNetworkManager.getProvisionedNetwork(ctx);
									if (providedNetwork != null) {
										SSID providedSSID = providedNetwork.first;
										st = providedSSID.getHexSsid();
										ss = providedSSID.secure();
										sm = providedNetwork.second;
									}

									if (st != null) {
										IntelligentNetworkManager.serviceClearWifi(ctx, policy, new SSID(st, ss), sm);
									}

									Bootstrap.clearRegistration(ctx, h);
									Connect.signalBootstrapRequired(ctx);
								} // Device registration.
								else { // Policy update.
									if (data.getBoolean("com.ixvirio.hotspot.CONFIG_UPDATE", false)) {
										Log.i("NetworkService", "handleNotifications - config update");
										Connect.handlePolicyUpdates(ctx, h);
									} // Policy update.
								} // Policy update.
							} finally {
								h.removeRef();
							}
							Log.d("NetworkService", "handleNotifications - success");

							if (inMain == true) {
								boolean periodic = data.getBoolean("com.ixvirio.connectsdk.networkservice.PERIODIC", false);
								// Report the location when it is allowed and needed.
								if (periodic == false && LocationService.isLocationReportAllowed(ctx) == true
										&& LocationService.isLocationReportNeeded(ctx, policy) == true) {
									SSID temp = SSID.getCurrentSSID(ctx);
									if (temp != null) {
										LocationService.startServices(ctx, temp.getHexSsid(), temp.getBssid());
									}
								}

								// Periodic runs queue a login; other runs queue an active network
								// evaluation.
								if (periodic == false) {
									scheduleActiveNetworkEvaluationJob(ctx, false);
								} else { // Kick login
									scheduleLoginJob(ctx, true);
								}
							}
						} catch (Exception e) {
							Log.e("NetworkService", "handleNotifications - failed: " + e.toString());
							retry = true;
						}
					} finally {
						if (sJobTag.compareAndSet(jobTagToId(tag), 0)) {
							sJobLock.release();
						}
						sRunningJobs.remove(tag);
						result.set(retry ? Result.retry() : Result.success());
					}
				}
			});
			sRunningJobs.put(tag, thread);
			thread.start();
		} catch (Exception e) {
			Log.e("NetworkService", "handleNotifications - error", e);
			sRunningJobs.remove(tag);
			result.set(Result.success());
		}

		return result;
	}

}
