/*
 * Runs the SDK's background jobs as WorkManager work: static schedule methods enqueue unique
 * one-time or periodic requests for ConnectService, each carrying a tag in its input data, and
 * startWork reads that tag to dispatch to prime, handleTerms, eulaNotification, analytics or
 * stopService. Each handler runs its body on a new JobThread and returns a SettableFuture that the
 * thread completes with success or retry. sRunningJobs maps a tag to its thread so onStopped can
 * mark it stopped. The fair single-permit sJobLock, whose owner is recorded by takeJobLock and
 * cleared by giveJobLock, keeps prime and stop-service bodies from overlapping. A prime job reads
 * Connect's state, moves the other components to match it, and then enqueues the daily periodic
 * prime again.
 */
package com.ixvirio.connectsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.SSID;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectService extends ListenableWorker
{
	private static final String TAG = "ConnectService";
	/**
	 * Preference file name passed to PrefsHelper for the two EULA notification keys below.
	 */
	private static final String PREFERENCES = "connectservice-prefs";
	/**
	 * Milliseconds: 5 * 60 * 1000 = 300000, five minutes; prime restarts background flows when
	 * STARTINGBACKGROUNDJOBFLOWS or RUNNING has lasted longer than this.
	 */
	private static final long TRANSIENT_TRANSITION_LIMIT = 5 * 60 * 1000;

	/**
	 * Work tags serve as unique work names and as the value stored under INPUT_TAG; NULL_JOB_TAG
	 * is only what jobIdToTag returns when no job holds the lock.
	 */
	private static final String NULL_JOB_TAG = "com.devicscape.connectsdk.connectservice.null-job";
	/**
	 * Immediate prime jobs use this string plus '-' and a timestamp, so code tests them with
	 * contains rather than equals; the periodic tag does not contain this string, which is why it
	 * is checked separately.
	 */
	private static final String PRIME_JOB_TAG = "com.devicscape.connectsdk.connectservice.prime-job";
	private static final String PERIODIC_PRIME_JOB_TAG = "com.devicscape.connectsdk.connectservice.periodic-prime-job";
	private static final String HANDLE_TERMS_JOB_TAG = "com.devicscape.connectsdk.connectservice.handle-terms-job";
	private static final String EULA_NOTIFICATION_JOB_TAG = "com.devicscape.connectsdk.connectservice.eula-notification-job";
	private static final String ANALYTICS_JOB_TAG = "com.devicscape.connectsdk.connectservice.analytics-job";
	private static final String STOP_SERVICE_JOB_TAG = "com.ixvirio.connectsdk.connectservice.stop-service-job";

	/**
	 * One fair permit shared by all prime and stop-service bodies in the process; prime only tries
	 * for it and gives up, while stopService waits for it.
	 */
	private static Semaphore sJobLock = new Semaphore(1, true);
	/**
	 * Id of the job holding sJobLock, NULL_JOB_ID when free; its monitor also guards sJobOwner.
	 */
	private static AtomicInteger sJobTag = new AtomicInteger(0);
	/**
	 * Full tag of the job that owns sJobLock, or null. Immediate primes share one id, so the tag
	 * tells them apart. Guarded by sJobTag.
	 */
	private static String sJobOwner = null;

	/**
	 * Ids stored in sJobTag; jobTagToId and jobIdToTag convert between them and the tags, and
	 * every immediate prime maps to PRIME_JOB_ID.
	 */
	private static final int NULL_JOB_ID = 0;
	private static final int PRIME_JOB_ID = 1;
	private static final int PERIODIC_PRIME_JOB_ID = 2;
	private static final int HANDLE_TERMS_JOB_ID = 3;
	private static final int EULA_NOTIFICATION_JOB_ID = 4;
	private static final int ANALYTICS_JOB_ID = 5;
	private static final int STOP_SERVICE_JOB_ID = 6;

	/**
	 * Seconds: a 24 hour repeat interval with a 15 minute flex, so WorkManager runs the periodic
	 * prime in the last 15 minutes of each day-long period.
	 */
	private static final int PERIODIC_PRIME_JOB_WINDOW = 24 * 60 * 60;
	private static final int PERIODIC_PRIME_JOB_WINDOW_DELTA = 15 * 60;

	/**
	 * Same 24 hour interval and 15 minute flex, used for the analytics upload.
	 */
	private static final int ANALYTICS_JOB_WINDOW = 24 * 60 * 60;
	private static final int ANALYTICS_JOB_WINDOW_DELTA = 15 * 60;

	/**
	 * Seconds subtracted from the EULA frequency in eulaNotificationNeeded, so a periodic run that
	 * fires a little early still counts as due.
	 */
	private static final int EULA_NOTIFICATION_JOB_WINDOW_DELTA = 10 * 60;

	/**
	 * Preference key set to true once a EULA notification has been shown; the time gate in
	 * eulaNotificationNeeded applies only while this is set.
	 */
	private static final String EULA_DISPLAYED_SINCE_START = "eula-displayed-since-start";

	/**
	 * Preference key holding the wall-clock millis of the last EULA notification; a missing value
	 * reads as 0, which always counts as overdue.
	 */
	private static final String EULA_NOTIFICATION_LAST_TS = "eula-notification-last-ts";

	/**
	 * Input-data key naming which job a ConnectService run should perform.
	 */
	private static final String INPUT_TAG = "tag";

	/**
	 * Carrier-allowed letters in the analytics string; they overlap with other fields, so only
	 * position in the string gives them meaning.
	 */
	private static final String ANALYTICS_ALLOWED = "A";
	private static final String ANALYTICS_NOT_ALLOWED = "N";
	/**
	 * Keys used both to read the caller's Bundle and to store values in the handle-terms job's
	 * input data.
	 */
	private static final String EXTRA_SSID = "ssid";
	private static final String EXTRA_BSSID = "bssid";
	private static final String EXTRA_ACCEPTED = "com.ixvirio.connectsdk.connectservice.ACCEPTED";

	/**
	 * Analytics codes; several share a letter (T, D, A, N), so each is read by its slot in the
	 * string built in analytics.
	 */
	private static final String ANALYTICS_UPDATED_SYSTEM_APP = "T";
	private static final String ANALYTICS_TRUE = "T";
	private static final String ANALYTICS_FALSE = "F";
	private static final String ANALYTICS_DECLINED = "D";
	private static final String ANALYTICS_NO_RESPONSE = "N";
	private static final String ANALYTICS_ACCEPTED = "A";
	private static final String ANALYTICS_UNKNOWN = "Z";
	private static final String ANALYTICS_SIDE_LOADED = "D";
	private static final String ANALYTICS_SYSTEM_APP = "S";
	private static final String ANALYTICS_PLAY_STORE = "P";
	private static final String ANALYTICS_OTHER_STORE = "O";

	/**
	 * Placeholder stored in sRunningJobs between startWork and the handler storing its real
	 * thread, so onStopped can still see the job; it is never started.
	 */
	private static JobThread NO_THREAD = new JobThread();
	/**
	 * Maps a tag to the thread of each job currently inside startWork or its thread; each
	 * handler's thread removes its own entry when it finishes.
	 */
	private static ConcurrentHashMap<String, JobThread> sRunningJobs = new ConcurrentHashMap<String, JobThread>();

	private static NetworkInfo sLastWiFiNetworkInfo;
	private static Network sLastWiFiNetwork;

	/**
	 * Each scheduled run gets a new instance, so Logger.init is called once per run before any job
	 * code.
	 */
	public ConnectService(@NonNull Context appContext, @NonNull WorkerParameters params)
	{
		super(appContext, params);
		Logger.init(appContext);
		Log.d(TAG, "ConnectService");
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork()
	{
		// The tag written by the schedule method selects the job; immediate prime tags carry a
		// timestamp suffix.
		final String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = SettableFuture.create();

		Log.d(TAG, "startWork - " + tag);

		try
		{
			// Registers the job before dispatch; the handler overwrites NO_THREAD with its
			// JobThread, and the thread removes the entry when it finishes.
			sRunningJobs.put(tag, NO_THREAD);

			// Uses contains, not equals, because each immediate prime tag ends in '-' and the time
			// it was scheduled.
			if (tag.contains(PRIME_JOB_TAG))
			{
				return prime(future);
			}
			else
			{
				switch (tag)
				{
					case PERIODIC_PRIME_JOB_TAG:
						return prime(future);

					case HANDLE_TERMS_JOB_TAG:
						return handleTerms(future);

					case EULA_NOTIFICATION_JOB_TAG:
						return eulaNotification(future);

					case ANALYTICS_JOB_TAG:
						return analytics(future);

					case STOP_SERVICE_JOB_TAG:
						return stopService(future);

					default:
						Log.e(TAG, "startWork - Unexpected job tag: " + tag);
						break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "startWork - error", e);
		}

		// Reached only for an unknown tag or an exception; the job is reported as a success, so
		// WorkManager does not retry it.
		sRunningJobs.remove(tag);
		future.set(Result.success());

		return future;
	}

	@Override
	public void onStopped()
	{
		// WorkManager calls this when it stops the work early; the job thread keeps running, so
		// this only marks it, frees the lock if the job still owns it, and enqueues the periodic
		// prime again.
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);

		Log.w(TAG, "onStopped - " + tag);

		try
		{
			JobThread thread = sRunningJobs.get(tag);
			boolean hasThread = thread != null;
			if (hasThread)
				thread.markStopped();

			// Only prime, periodic prime and stop-service bodies take sJobLock, so only they can
			// still own it here.
			boolean isCurrent = tag.contains(PRIME_JOB_TAG)
								|| tag.equals(PERIODIC_PRIME_JOB_TAG)
								|| tag.equals(STOP_SERVICE_JOB_TAG);

			if (isCurrent)
			{
				// giveJobLock succeeds only if this tag still owns the lock, so the permit is
				// released once even if the job thread's own finally also tries.
				isCurrent = giveJobLock(tag);
				if (isCurrent)
				{
					Log.w(TAG, "onStopped - still current job, releasing lock");
					sJobLock.release();
				}
			}

			// Known tags need nothing more here; the switch only logs tags it does not recognise.
			if (! tag.contains(PRIME_JOB_TAG))
			{
				switch (tag)
				{
					case PERIODIC_PRIME_JOB_TAG:
					case EULA_NOTIFICATION_JOB_TAG:
					case ANALYTICS_JOB_TAG:
					case HANDLE_TERMS_JOB_TAG:
					case STOP_SERVICE_JOB_TAG:
						break;

					default:
						Log.e(TAG, "onStopJob - Unexpected job tag: " + tag);
						break;
				}
			}

			// A stopped job that owned the lock or had an entry in sRunningJobs enqueues the
			// periodic prime under KEEP; the periodic prime itself skips this.
			if (isCurrent || hasThread)
			{
				if (tag .equals(PERIODIC_PRIME_JOB_TAG))
					;
				else
					schedulePrimeJob(ctx, true);
			}
			else
				Log.w(TAG, "onStopped - job is not current job nor does it have a thread.  Taking no action for " + tag);

			// NO_THREAD means the handler never started a thread, so there is no thread state or
			// stack to log.
			if (thread != null && thread != NO_THREAD)
			{
				boolean alive = thread.isAlive();
				boolean interrupted = thread.isInterrupted();
				Thread.State st = thread.getState();

				StringBuilder sb = new StringBuilder();
				sb.append("onStopped - ")
						.append(isCurrent? "current" : "other")
				  		.append(" job stopped.  JobThread is ")
						.append(alive? "alive" : "not alive")
						.append(" and ")
						.append(interrupted? "interrupted." : "not interrupted, ")
						.append("state = ")
						.append(st);

				sb.append('\n');
				for (final StackTraceElement ste : thread.getStackTrace())
				{
					sb.append(ste);
					sb.append('\n');
				}

				Log.w(TAG, sb.toString());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onStopped - error: " + e);
		}
		finally
		{
			sRunningJobs.remove(tag);
		}
	}

	/**
	 * Defaults to false, so a fresh install shows the notification on the first check.
	 */
	private boolean getEulaNotificationDisplayedSinceStart(PrefsHelper prefs)
	{
		return prefs.get(EULA_DISPLAYED_SINCE_START, false);
	}

	/**
	 * Writes through a new PrefsHelper, so a caller needs only a Context and no running job.
	 */
	static void setEulaNotificationDisplayedSinceStart(Context ctx, boolean displayed)
	{
		PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);
		prefs.put(EULA_DISPLAYED_SINCE_START, displayed);
	}

	/**
	 * Once the user has acted on the EULA, hides the global notification and stops the periodic
	 * reminder job.
	 */
	static void eulaEngaged(Context ctx)
	{
		NotificationManager nm = NotificationManager.getInstance();
		nm.hideGlobalTCNotification(ctx);
		cancelEulaNotificationJob(ctx);
	}

	/**
	 * Cancel comes before schedule: under KEEP a still-enqueued periodic job would be left with
	 * its old timing, so cancelling first restarts the period from now.
	 */
	static void eulaNotificationCleared(Context ctx)
	{
		Log.d(TAG, "eulaNotificationCleared");
		cancelEulaNotificationJob(ctx);
		scheduleEulaNotificationJob(ctx);
	}

	/**
	 * Records the display time, then restarts the periodic reminder so the next reminder is a full
	 * period away.
	 */
	private void showEulaNotification(Context ctx, PrefsHelper prefs)
	{
		Log.d(TAG, "showEulaNotification");

		NotificationManager nm = NotificationManager.getInstance();
		nm.showGlobalEULA(ctx);

		prefs.put(EULA_NOTIFICATION_LAST_TS, System.currentTimeMillis());

		cancelEulaNotificationJob(ctx);
		scheduleEulaNotificationJob(ctx);
	}

	/**
	 * Returns false while less than the frequency minus ten minutes has passed since the last
	 * notification. For example, a frequency of 86400 s gives a threshold of (86400 - 600) * 1000
	 * = 85800000 ms, so a notification shown 23 h 40 min ago is not yet due, but one shown 23 h 55
	 * min ago is.
	 */
	private boolean eulaNotificationNeeded(Context ctx, PrefsHelper prefs)
	{
		boolean rv = true;

		long frequencySeconds = ctx.getResources().getInteger(R.integer.ds_eula_notify_frequency);

		long now = System.currentTimeMillis();
		long last = prefs.get(EULA_NOTIFICATION_LAST_TS, (long)0);

		// If the clock is now earlier than last, the difference is negative, which also reads as
		// not due.
		if (now - last < (frequencySeconds - EULA_NOTIFICATION_JOB_WINDOW_DELTA) * 1000)
			rv = false;

		return rv;
	}


	/**
	 * Immediate prime; it may be skipped if another prime holds the lock.
	 */
	static void schedulePrimeJob(Context ctx)
	{
		schedulePrimeJob(ctx, false);
	}

	/**
	 * Immediate primes get a fresh unique name each time, so KEEP never merges them; the periodic
	 * prime uses one fixed name, so KEEP leaves an existing schedule alone.
	 */
	static private void schedulePrimeJob(Context ctx, boolean periodic)
	{
		// jobIdToTag maps the lock holder's id back to a base tag, so any immediate prime reports
		// PRIME_JOB_TAG.
		String tag = jobIdToTag(sJobTag.get());
		boolean running = tag != null && (tag.contains(PRIME_JOB_TAG) || tag.equals(PERIODIC_PRIME_JOB_TAG));

		// An immediate prime is dropped while another prime holds the lock, unless the identifiers
		// hint is set; in that case it is queued anyway so a later prime can act on the hint.
		if (! periodic && running && ! Connect.getIdentifiersHint(ctx))
		{
			Log.d(TAG, "schedulePrimeJob - abandon scheduling of immediate prime job.  Detected another prime job is currently running.");
			return;
		}

		Log.d(TAG, "schedulePrimeJob" + (periodic? " - periodic": ""));

		try
		{
			WorkManager wm = WorkManager.getInstance();

			if (periodic)
			{
				Data inputData = new Data.Builder()
						.putString(INPUT_TAG, PERIODIC_PRIME_JOB_TAG)
						.build();

				PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(ConnectService.class,
						PERIODIC_PRIME_JOB_WINDOW, TimeUnit.SECONDS, PERIODIC_PRIME_JOB_WINDOW_DELTA, TimeUnit.SECONDS);
				workBuilder.addTag(PERIODIC_PRIME_JOB_TAG);
				workBuilder.setInputData(inputData);

				wm.enqueueUniquePeriodicWork(PERIODIC_PRIME_JOB_TAG, ExistingPeriodicWorkPolicy.KEEP, workBuilder.build());
			}
			else
			{
				// The millisecond timestamp makes each immediate prime tag and unique work name
				// distinct.
				String primeTag = PRIME_JOB_TAG + '-' + System.currentTimeMillis();

				Data inputData = new Data.Builder()
						.putString(INPUT_TAG, primeTag)
						.build();

				OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(ConnectService.class);
				workBuilder.addTag(primeTag);
				workBuilder.setInputData(inputData);

				wm.enqueueUniqueWork(primeTag, ExistingWorkPolicy.KEEP, workBuilder.build());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "schedulePrimeJob - error " + e.toString());
		}
	}

	/**
	 * Copies SSID and BSSID from the bundle and runs the terms call only once a network is
	 * connected; a second request made while one is pending is dropped by KEEP.
	 */
	static void scheduleHandleTermsJob(Context ctx, Bundle bundle, boolean accepted)
	{
		Log.d(TAG, "scheduleHandleTermsJob");

		try
		{
			Data inputData = new Data.Builder()
					.putString(INPUT_TAG, HANDLE_TERMS_JOB_TAG)
					.putString(EXTRA_SSID, bundle.getString(EXTRA_SSID))
					.putString(EXTRA_BSSID, bundle.getString(EXTRA_BSSID))
					.putBoolean(EXTRA_ACCEPTED, accepted)
					.build();

			OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(ConnectService.class);
			workBuilder.addTag(HANDLE_TERMS_JOB_TAG);
			workBuilder.setInputData(inputData);

			Constraints.Builder cb = new Constraints.Builder();
			cb.setRequiredNetworkType(NetworkType.CONNECTED);
			Constraints cc = cb.build();

			workBuilder.setConstraints(cc);

			WorkManager wm = WorkManager.getInstance();
			wm.enqueueUniqueWork(HANDLE_TERMS_JOB_TAG, ExistingWorkPolicy.KEEP, workBuilder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleHandleTermsJob - error " + e.toString());
		}
	}

	/**
	 * Periodic with no flex, repeating every ds_eula_notify_frequency seconds; KEEP does not reset
	 * an existing schedule, which is why callers cancel first when they want a new start time.
	 */
	private static void scheduleEulaNotificationJob(Context ctx)
	{
		Log.d(TAG, "scheduleEulaNotificationJob");

		try
		{
			int frequencySec = ctx.getResources().getInteger(R.integer.ds_eula_notify_frequency);

			Data inputData = new Data.Builder()
					.putString(INPUT_TAG, EULA_NOTIFICATION_JOB_TAG)
					.build();

			PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(ConnectService.class,
					frequencySec, TimeUnit.SECONDS);
			workBuilder.addTag(EULA_NOTIFICATION_JOB_TAG);
			workBuilder.setInputData(inputData);

			WorkManager wm = WorkManager.getInstance();
			wm.enqueueUniquePeriodicWork(EULA_NOTIFICATION_JOB_TAG, ExistingPeriodicWorkPolicy.KEEP, workBuilder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleEulaNotificationJob - error " + e.toString());
		}
	}

	/**
	 * Errors are logged and swallowed, so EULA callers carry on either way.
	 */
	private static void cancelEulaNotificationJob(Context ctx)
	{
		try
		{
			WorkManager wm = WorkManager.getInstance();
			wm.cancelUniqueWork(EULA_NOTIFICATION_JOB_TAG);
		}
		catch (Exception e)
		{
			Log.e(TAG, "cancelEulaNotificationJob - error: " + e.toString());
		}
	}

	/**
	 * Daily analytics upload, run only while a network is connected; prime calls this on every
	 * run, and KEEP leaves an existing schedule untouched.
	 */
	private static void scheduleAnalyticsJob(Context ctx)
	{
		Log.d(TAG, "scheduleAnalyticsJob");

		try
		{
			Data inputData = new Data.Builder()
					.putString(INPUT_TAG, ANALYTICS_JOB_TAG)
					.build();

			PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(ConnectService.class,
					ANALYTICS_JOB_WINDOW, TimeUnit.SECONDS, ANALYTICS_JOB_WINDOW_DELTA, TimeUnit.SECONDS);
			workBuilder.addTag(ANALYTICS_JOB_TAG);
			workBuilder.setInputData(inputData);

			Constraints.Builder cb = new Constraints.Builder();
			cb.setRequiredNetworkType(NetworkType.CONNECTED);
			Constraints cc = cb.build();

			workBuilder.setConstraints(cc);

			WorkManager wm = WorkManager.getInstance();
			wm.enqueueUniquePeriodicWork(ANALYTICS_JOB_TAG, ExistingPeriodicWorkPolicy.KEEP, workBuilder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleAnalyticsJob - error " + e.toString());
		}
	}

	/**
	 * One-time stop job; KEEP drops a request while an earlier one is still pending.
	 */
	static void scheduleStopServiceJob(Context ctx)
	{
		Log.d(TAG, "scheduleStopServiceJob");

		try
		{
			Data inputData = new Data.Builder()
					.putString(INPUT_TAG, STOP_SERVICE_JOB_TAG)
					.build();

			OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(ConnectService.class);
			workBuilder.addTag(STOP_SERVICE_JOB_TAG);
			workBuilder.setInputData(inputData);

			WorkManager wm = WorkManager.getInstance();
			wm.enqueueUniqueWork(STOP_SERVICE_JOB_TAG, ExistingWorkPolicy.KEEP, workBuilder.build());
		}
		catch (Exception e)
		{
			Log.e(TAG, "scheduleStopServiceJob - error " + e.toString());
		}
	}

	/**
	 * Runs the prime body on a JobThread and returns the future that thread completes: retry if
	 * the body threw, otherwise success, including when the lock was busy.
	 */
	private ListenableFuture<Result> prime(SettableFuture<Result> futureResult)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = futureResult;

		try
		{
			JobThread thread = new JobThread(new Runnable()
			{
				public void run()
				{
					boolean failed = false;

					Log.d(TAG, "prime - wait");

					try
					{
						// Non-blocking: if another prime or a stop-service job holds the permit,
						// this run is abandoned rather than queued behind it.
						if (sJobLock.tryAcquire())
						{
							try
							{
								// Records ownership straight after taking the permit, so
								// giveJobLock in onStopped can find and release it.
								takeJobLock(tag);
								Log.d(TAG, "prime - start");

								try
								{
									// An immediate prime cancels the periodic schedule; the
									// schedulePrimeJob(ctx, true) call after the lock is dropped
									// enqueues it again, restarting the 24 hour period from this
									// run.
									if (! PERIODIC_PRIME_JOB_TAG.equals(tag))
									{
										WorkManager wm = WorkManager.getInstance();
										wm.cancelUniqueWork(PERIODIC_PRIME_JOB_TAG);
									}
								}
								catch (Throwable t)
								{
									Log.e(TAG, "prime - couldn't cancel periodic prime job: " + t.toString());
								}

								scheduleAnalyticsJob(ctx);

								Connect.State state = Connect.getCurrentState(ctx);

								// Same EULA reminder logic as eulaNotification: show the
								// notification unless one was already shown and the frequency has
								// not elapsed, in which case only make sure the periodic reminder
								// exists.
								boolean showEula = ctx.getResources().getBoolean(R.bool.ds_eula_notification_enabled);
								if (showEula)
								{
									int eulaState = Bootstrap.getEulaState(ctx);
									// only a EULA still awaiting a response (0) gets the notification
									if (eulaState != Bootstrap.EULA_STATE_UNKNOWN)
										cancelEulaNotificationJob(ctx);
									else
									{
										PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);

										boolean display = true;
										if (getEulaNotificationDisplayedSinceStart(prefs)
											&& ! eulaNotificationNeeded(ctx, prefs))
										{
											scheduleEulaNotificationJob(ctx);
											display = false;
										}

										if (display)
										{
											showEulaNotification(ctx, prefs);
											setEulaNotificationDisplayedSinceStart(ctx, true);
										}
									}
								}

								Policy policy = Connect.getPolicy(ctx);

								boolean startWorkers = false;
								boolean bootstrapCompleted = Bootstrap.getBootstrapCompleted(ctx);

								// The first matching case wins: missing bootstrap, then service
								// not started, then passive mode, then a disabled NetworkService;
								// each moves Connect to the matching state and skips the per-state
								// handling below.
								if (! bootstrapCompleted
									&& state != Connect.State.WAITINGFORBOOTSTRAP)
									Connect.signalBootstrapRequired(ctx);
								else if (bootstrapCompleted
										&& ! Connect.isServiceStarted(ctx)
										&& state != Connect.State.STOPPED)
									Connect.stopped(ctx);
								else if (bootstrapCompleted
										&& Connect.getPassiveMode(ctx, policy)
										&& state != Connect.State.STOPPED
										&& state != Connect.State.PASSIVE)
									Connect.passive(ctx);
								else if (bootstrapCompleted
										&& ! NetworkService.isEnabled(ctx)
										&& state != Connect.State.STOPPED
										&& state != Connect.State.PASSIVE)
								{
									Log.w(TAG, "prime - bootstrap complete but networkservice stopped, start background jobs");
									Connect.startingBackgroundJobFlows(ctx);
								}
								else
								{
									// Only this branch handles each state on its own terms, and
									// startWorkers stays true unless the state is not recognised.
									SSID.getCurrentSSID(ctx);
									startWorkers = true;

									switch (state)
									{
										case WAITINGFORBOOTSTRAP:
											// Alive hints let prime call prime only on a component
											// that does not report itself alive.
											if (! Bootstrap.aliveHint())
												Bootstrap.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from bootstrap service, taking no action");
											break;

										case STOPPED:
										{
											// A stopped SDK whose service has been started again
											// resumes either in passive mode or by restarting
											// background flows.
											if (Connect.isServiceStarted(ctx))
											{
												if (Connect.getPassiveMode(ctx, policy))
													Connect.passive(ctx);
												else
													Connect.startingBackgroundJobFlows(ctx);
											}
											break;
										}

										case STARTINGBACKGROUNDJOBFLOWS:
										case RUNNING:
										{
											// Example with state timestamp ts: at ts + 360000 ms
											// the delta 360000 exceeds 300000, so background flows
											// restart; at ts + 240000 nothing happens.
											long ts = Connect.getCurrentStateTs(ctx);
											long delta = System.currentTimeMillis() - ts;

											if (delta > TRANSIENT_TRANSITION_LIMIT)
											{
												Log.w(TAG, "prime - in transient state for too long, go back to starting background");
												Connect.startingBackgroundJobFlows(ctx);
											}
											break;
										}

										// Leaving passive mode goes to background flows or to
										// STOPPED, depending on whether the service is started;
										// staying passive keeps the three components alive.
										case PASSIVE:
										{
											if (! Connect.getPassiveMode(ctx, policy))
											{
												if (Connect.isServiceStarted(ctx))
													Connect.startingBackgroundJobFlows(ctx);
												else
													Connect.stopped(ctx);
											}
											else
											{
												if (! DataTrackingService.aliveHint())
													DataTrackingService.prime(ctx, policy);
												else
													Log.i(TAG, "prime - alive hint from DataTracking, taking no action");

												if (! NetworkService.aliveHint())
													NetworkService.prime(ctx);
												else
													Log.i(TAG, "prime - alive hint from NetworkService, taking no action");

												if (! Sentinel.aliveHint())
													Sentinel.prime(ctx);
												else
													Log.i(TAG, "prime - alive hint from Sentinel, taking no action");
											}
											break;
										}

										// On Wi-Fi the same three components are kept alive; only
										// ONCELLULAR also primes IntelligentNetworkManager.
										case ONWIFI:
										{
											if (! DataTrackingService.aliveHint())
												DataTrackingService.prime(ctx, policy);
											else
												Log.i(TAG, "prime - alive hint from DataTracking, taking no action");

											if (! NetworkService.aliveHint())
												NetworkService.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from NetworkService, taking no action");

											if (! Sentinel.aliveHint())
												Sentinel.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from Sentinel, taking no action");

											break;
										}

										case ONCELLULAR:
										{
											if (! DataTrackingService.aliveHint())
												DataTrackingService.prime(ctx, policy);
											else
												Log.i(TAG, "prime - alive hint from DataTracking, taking no action");

											if (! NetworkService.aliveHint())
												NetworkService.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from NetworkService, taking no action");

											if (! IntelligentNetworkManager.aliveHint())
												IntelligentNetworkManager.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from INM, taking no action");

											if (! Sentinel.aliveHint())
												Sentinel.prime(ctx);
											else
												Log.i(TAG, "prime - alive hint from Sentinel, taking no action");

											break;
										}

										// An unrecognised state asks for a new bootstrap and skips
										// the identifiers step.
										default:
											Connect.signalBootstrapRequired(ctx);
											startWorkers = false;
											break;
									}

									if (startWorkers)
									{
										// The identifiers hint is used once: services start and
										// the hint is cleared, so later primes skip this step.
										if (Connect.getIdentifiersHint(ctx))
										{
											Bootstrap.startServices(ctx);
											Connect.setIdentifiersHint(ctx, false);
										}
									}
								}

								Log.d(TAG, "prime - success");
							}
							catch (Exception e)
							{
								Log.e(TAG, "prime - error: " + e.toString());
								failed = true;
							}
							finally
							{
								// Releases only if this tag still owns the lock; if onStopped
								// already released it, nothing is released twice.
								if (giveJobLock(tag))
									sJobLock.release();
							}
						}
						else
							Log.d(TAG, "prime - Another job appears to be running. Abandoning: " + tag);

						// Runs whether or not the lock was taken, so the periodic prime is always
						// enqueued after an immediate prime, even one that was abandoned.
						if (! PERIODIC_PRIME_JOB_TAG.equals(tag))
							schedulePrimeJob(ctx, true);
					}
					finally
					{
						sRunningJobs.remove(tag);
						// The future is completed here on every path out of run, so WorkManager is
						// never left waiting on this run.
						futureResult.set(failed? Result.retry() : Result.success());
					}
				}
			});

			// Overwrites NO_THREAD before start, so onStopped can mark the real thread from the
			// moment it runs.
			sRunningJobs.put(tag, thread);
			thread.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "prime - error", e);
			sRunningJobs.remove(tag);
			// If the thread could not be started, the job is dropped as a success rather than
			// retried.
			futureResult.set(Result.success());
		}

		return future;
	}

	/**
	 * Runs the terms call on a JobThread; the static handleTerms decides between retry and
	 * success.
	 */
	private ListenableFuture<Result> handleTerms(SettableFuture<Result> futureResult)
	{
		final Context ctx = getApplicationContext();
		final Data input = getInputData();
		final String tag = input.getString(INPUT_TAG);
		SettableFuture<Result> future = futureResult;

		try
		{
			JobThread thread = new JobThread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "handleTerms - start");
					boolean failed = false;

					try
					{
						Connect.setDnsServers(ctx);

						String ssid = input.getString(EXTRA_SSID);
						String bssid = input.getString(EXTRA_BSSID);
						boolean accepted = input.getBoolean(EXTRA_ACCEPTED, false);

						Policy policy = Connect.getPolicy(ctx);

						// A true result means a retryable failure, such as a missing core handle
						// or a rejected accept call.
						failed = handleTerms(ctx, policy, ssid, bssid, accepted);

						Log.d(TAG, "handleTerms - success");
					}
					catch (Exception e)
					{
						Log.e(TAG, "handleTerms - error: " + e.toString());
						failed = true;
					}
					finally
					{
						sRunningJobs.remove(tag);
						futureResult.set(failed? Result.retry() : Result.success());
					}
				}
			});

			sRunningJobs.put(tag, thread);
			thread.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "handleTerms - couldn't launch job", e);
			sRunningJobs.remove(tag);
			futureResult.set(Result.success());
		}

		return future;
	}

	/**
	 * Body of the periodic reminder; it repeats prime's EULA block but takes no lock and runs no
	 * state handling.
	 */
	private ListenableFuture<Result> eulaNotification(SettableFuture<Result> futureResult)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = futureResult;

		try
		{
			JobThread thread = new JobThread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "eulaNotification - start");
					boolean failed = false;

					try
					{
						boolean showEula = ctx.getResources().getBoolean(R.bool.ds_eula_notification_enabled);
						if (showEula)
						{
							int eulaState = Bootstrap.getEulaState(ctx);
							// only a EULA still awaiting a response (0) gets the notification
							if (eulaState != Bootstrap.EULA_STATE_UNKNOWN)
								cancelEulaNotificationJob(ctx);
							else
							{
								PrefsHelper prefs = new PrefsHelper(ctx, PREFERENCES);

								boolean display = true;
								if (getEulaNotificationDisplayedSinceStart(prefs)
									&& ! eulaNotificationNeeded(ctx, prefs))
								{
									scheduleEulaNotificationJob(ctx);
									display = false;
								}

								if (display)
								{
									showEulaNotification(ctx, prefs);
									setEulaNotificationDisplayedSinceStart(ctx, true);
								}
							}
						}

						Log.d(TAG, "eulaNotification - success");
					}
					catch (Exception e)
					{
						Log.e(TAG, "eulaNotification - error: " + e.toString());
						failed = true;
					}
					finally
					{
						sRunningJobs.remove(tag);
						futureResult.set(failed? Result.retry() : Result.success());
					}
				}
			});

			sRunningJobs.put(tag, thread);
			thread.start();

		}
		catch (Exception e)
		{
			Log.e(TAG, "eulaNotification - couldn't launch job", e);
			sRunningJobs.remove(tag);
			futureResult.set(Result.success());
		}

		return future;
	}

	/**
	 * Builds a fixed-position status string and sends it through the core handle; a send that
	 * returns false asks WorkManager to retry.
	 */
	private ListenableFuture<Result> analytics(SettableFuture<Result> futureResult)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = futureResult;

		try
		{
			JobThread thread = new JobThread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "analytics - start");
					boolean failed = false;

					try
					{
						Policy policy = Connect.getPolicy(ctx);
						// A null handle is logged and the run ends as a success, with no retry.
						Core.Handle handle = Core.createHandle(ctx, policy);
						try
						{
							if (handle == null)
								Log.w(TAG, "analytics - no core handle, can't run");
							else
							{
								Connect.setDnsServers(ctx, handle);

								// Slots in order: installer, carrier allowed, EULA response,
								// location permission, venue notifications allowed, venue feature,
								// a constant A, ads opt-in, connectivity opt-in, then '-' and the
								// SDK level. For example, Play Store, carrier allowed, EULA
								// accepted, location granted, notifications off, venue on, ads on,
								// connectivity off and SDK 30 give PAATFTATF-30.
								String analyticsStr = new String();
								analyticsStr += appInstaller();
								Boolean allowed = Connect.isCarrierAllowed(ctx, policy);
								if (allowed == null)
									analyticsStr += ANALYTICS_UNKNOWN;
								else if (allowed)
									analyticsStr += ANALYTICS_ALLOWED;
								else
									analyticsStr += ANALYTICS_NOT_ALLOWED;
								int eulaState = Bootstrap.getEulaState(ctx);
								if (eulaState == Bootstrap.EULA_STATE_DECLINED)
									analyticsStr += ANALYTICS_DECLINED;
								else if (eulaState == Bootstrap.EULA_STATE_ACCEPTED)
									analyticsStr += ANALYTICS_ACCEPTED;
								else
									analyticsStr += ANALYTICS_NO_RESPONSE;
								analyticsStr += (Connect.haveLocationPermission(ctx)? ANALYTICS_TRUE : ANALYTICS_FALSE);
								analyticsStr += (VenueMessage.notificationsAllowed(ctx)? ANALYTICS_TRUE : ANALYTICS_FALSE);
								analyticsStr += (VenueMessage.featureEnabled(ctx, policy)? ANALYTICS_TRUE : ANALYTICS_FALSE);
								analyticsStr += ANALYTICS_ALLOWED;
								analyticsStr += (Connect.getOptInAdsEnabled(ctx, policy)? ANALYTICS_TRUE : ANALYTICS_FALSE);
								analyticsStr += (Connect.getOptInConnectivityEnabled(ctx, policy)? ANALYTICS_TRUE : ANALYTICS_FALSE);
								analyticsStr += String.format(Locale.US, "-%d", Build.VERSION.SDK_INT);

								Log.i(TAG, "sendAnalytics: " + analyticsStr);

								failed = ! handle.get().hotspotSendAnalytics(analyticsStr);

								Log.d(TAG, "analytics - success");
							}
						}
						finally
						{
							// removeRef runs on every path once a handle exists, including when
							// the send throws.
							if (handle != null)
								handle.removeRef();
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "analytics - error: " + e.toString());
						failed = true;
					}
					finally
					{
						sRunningJobs.remove(tag);
						futureResult.set(failed? Result.retry() : Result.success());
					}
				}
			});

			sRunningJobs.put(tag, thread);
			thread.start();

		}
		catch (Exception e)
		{
			Log.e(TAG, "analytics - couldn't launch job.", e);
			sRunningJobs.remove(tag);
			futureResult.set(Result.success());
		}

		return future;
	}

	/**
	 * Waits for the lock, unlike prime, so a stop is never abandoned just because a prime is
	 * running.
	 */
	private ListenableFuture<Result> stopService(SettableFuture<Result> futureResult)
	{
		final Context ctx = getApplicationContext();
		final String tag = getInputData().getString(INPUT_TAG);
		SettableFuture<Result> future = futureResult;

		try
		{
			JobThread thread = new JobThread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "stopService - wait");

					try
					{
						try
						{
							// Blocks until the holder releases, which for a prime happens in its
							// finally block or in onStopped.
							sJobLock.acquire();
						}
						catch (InterruptedException e)
						{
							Log.e(TAG, "stopService - interrupted while acquiring lock.");
							// The retry is set first; SettableFuture keeps only the first value
							// set, so the success set by the outer finally block does not replace
							// it.
							futureResult.set(Result.retry());
							return;
						}

						try
						{
							takeJobLock(tag);

							Connect.State state = Connect.getCurrentState(ctx);

							switch (state)
							{
								// Nothing to do if the SDK is already stopped or still waiting for
								// bootstrap.
								case WAITINGFORBOOTSTRAP:
								case STOPPED:
									break;

								default:
									// If the service was started again after this job was queued,
									// the stop is abandoned.
									if (Connect.isServiceStarted(ctx))
									{
										Log.w(TAG, "stopService - In stop service job but we are no longer stopped.  Abandoning request.");
										break;
									}

									Log.i(TAG, "stopService - stopping service ...");

									Connect.stopped(ctx);

									// Defaults used when no network is provisioned; in that case
									// ssidStr stays null and no Wi-Fi is cleared.
									boolean isTemp = true;
									String ssidStr = null;
									Boolean secure = null;
									Pair<SSID, Boolean> provisioned = IntelligentNetworkManager.getProvisionedNetwork(ctx);
									if (provisioned != null)
									{
										SSID ssid = provisioned.first;
										ssidStr = ssid.getHexSsid();
										secure = ssid.secure();
										isTemp = provisioned.second;
									}
									if (ssidStr != null)
									{
										IntelligentNetworkManager.serviceClearWifi(ctx, Connect.getPolicy(ctx), new SSID(ssidStr, secure), isTemp);
									}

									// Scheduled whether or not a network was cleared.
									NetworkService.scheduleWifiDisconnectedEventJob(ctx);
									break;
							}
						}
						finally
						{
							if (giveJobLock(tag))
								sJobLock.release();
						}

						Log.d(TAG, "stopService - success");
					}
					catch (Exception e)
					{
						Log.e(TAG, "stopService - error: " + e.toString());
						// This retry also stands over the later success, because only the first
						// value set is kept.
						futureResult.set(Result.retry());
					}
					finally
					{
						sRunningJobs.remove(tag);
						futureResult.set(Result.success());
					}
				}
			});

			sRunningJobs.put(tag, thread);
			thread.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "stopService - couldn't launch job", e);
			sRunningJobs.remove(tag);
			futureResult.set(Result.success());
		}

		return future;
	}

	/**
	 * Returns one letter: T for an updated system app, S for a system app, D when there is no
	 * installer, P for the Play Store, O for another installer, and Z if the lookup throws.
	 */
	private String appInstaller()
	{
		try
		{
			final Context ctx = getApplicationContext();
			final String packageName = ctx.getPackageName();
			final PackageManager pm = ctx.getPackageManager();
			final ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

			// Checked before FLAG_SYSTEM, so an app carrying both flags reports T.
			if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				return ANALYTICS_UPDATED_SYSTEM_APP;
			else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				return ANALYTICS_SYSTEM_APP;
			else
			{
				@SuppressWarnings("deprecation")
				final String installerPackageName = pm.getInstallerPackageName(packageName);
				// A missing or empty installer name counts as side-loaded.
				if (installerPackageName == null || installerPackageName.length() <= 0)
					return ANALYTICS_SIDE_LOADED;
				else if (installerPackageName.equals("com.android.vending"))
					return ANALYTICS_PLAY_STORE;
				else
					return ANALYTICS_OTHER_STORE;
			}
		}
		catch (Exception e)
		{
			return ANALYTICS_UNKNOWN;
		}
	}

	/**
	 * @return boolean indicating whether the job should be rescheduled or not (did it fail?)
	 */
	static private boolean handleTerms(Context ctx, Policy policy, String ssid, String bssid, boolean accepted)
	{
		/*
		 * Sanity check input
		 */
		if (ssid == null || bssid == null)
		{
			// Missing identifiers will not appear on a retry, so the job ends as a success.
			Log.w(TAG, "handleTerms - bad bundle, can't run");
			return false;
		}

		// Only an acceptance goes through the core; a decline skips it and goes straight to
		// IntelligentNetworkManager.
		if (accepted)
		{
			Core.Handle handle = Core.createHandle(ctx, policy);
			try
			{
				if (handle == null)
				{
					Log.w(TAG, "handleTerms - no core handle, can't run");
					return true;  // handle error by retrying
				}

				// Builds the SSID from both strings; its bytes and the BSSID go to the core accept
				// call.
				SSID target = new SSID(ssid, bssid);

				if (! handle.get().hotspotAcceptTC(target.getBytes(), bssid))
				{
					Log.w(TAG, "handleTerms - accept terms call failed");
					return true;
				}
			}
			finally
			{
				if (handle != null)
					handle.removeRef();
			}
		}

		Log.i(TAG, "handleTerms - terms accepted = " + accepted + " for " + ssid + ", " + bssid);
		SSID ctxSSID = SSID.getCurrentSSID(ctx);
		// Reached after a decline or a successful accept, and passes along the network the device
		// is on now.
		IntelligentNetworkManager.termsAccept(ctx, policy, ssid, bssid, accepted, ctxSSID);

		return false;
	}

	/**
	 * Called right after acquiring sJobLock; writes owner and id together under sJobTag's monitor,
	 * so giveJobLock sees a consistent pair.
	 */
	private static void takeJobLock(String tag)
	{
		synchronized (sJobTag)
		{
			sJobOwner = tag;
			sJobTag.set(jobTagToId(tag));
		}
	}

	/**
	 * True only when tag is the recorded owner and the stored id still matches its id; it then
	 * resets both, so of two callers with the same tag only the first gets true and releases the
	 * permit.
	 */
	private static boolean giveJobLock(String tag)
	{
		synchronized (sJobTag)
		{
			if (! tag.equals(sJobOwner) || ! sJobTag.compareAndSet(jobTagToId(tag), NULL_JOB_ID))
				return false;
			sJobOwner = null;
			return true;
		}
	}

	/**
	 * Any tag containing PRIME_JOB_TAG maps to PRIME_JOB_ID; unknown tags map to NULL_JOB_ID.
	 */
	static private int jobTagToId(String tag)
	{
		int rv = NULL_JOB_ID;

		if (tag.contains(PRIME_JOB_TAG))
			rv = PRIME_JOB_ID;
		else
		{
			switch (tag)
			{
				case PRIME_JOB_TAG:
					rv = PRIME_JOB_ID;
					break;

				case PERIODIC_PRIME_JOB_TAG:
					rv = PERIODIC_PRIME_JOB_ID;
					break;

				case HANDLE_TERMS_JOB_TAG:
					rv = HANDLE_TERMS_JOB_ID;
					break;

				case EULA_NOTIFICATION_JOB_TAG:
					rv = EULA_NOTIFICATION_JOB_ID;
					break;

				case ANALYTICS_JOB_TAG:
					rv = ANALYTICS_JOB_ID;
					break;

				case STOP_SERVICE_JOB_TAG:
					rv = STOP_SERVICE_JOB_ID;
					break;

				case NULL_JOB_TAG:
				default:
					rv = NULL_JOB_ID;
					break;
			}
		}

		return rv;
	}

	/**
	 * Inverse of jobTagToId for base tags; unknown ids give NULL_JOB_TAG, which schedulePrimeJob
	 * treats as no prime running.
	 */
	static private String jobIdToTag(int id)
	{
		String rv = NULL_JOB_TAG;

		switch (id)
		{
			case PRIME_JOB_ID:
				rv = PRIME_JOB_TAG;
				break;

			case PERIODIC_PRIME_JOB_ID:
				rv = PERIODIC_PRIME_JOB_TAG;
				break;

			case HANDLE_TERMS_JOB_ID:
				rv = HANDLE_TERMS_JOB_TAG;
				break;

			case EULA_NOTIFICATION_JOB_ID:
				rv = EULA_NOTIFICATION_JOB_TAG;
				break;

			case ANALYTICS_JOB_ID:
				rv = ANALYTICS_JOB_TAG;
				break;

			case STOP_SERVICE_JOB_ID:
				rv = STOP_SERVICE_JOB_TAG;
				break;

			case NULL_JOB_ID:
			default:
				rv = NULL_JOB_TAG;
				break;
		}

		return rv;
	}
}
