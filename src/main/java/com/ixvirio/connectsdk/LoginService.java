package com.ixvirio.connectsdk;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.ixvirio.common.Log;

/**
 * Defines a JobService for running various login jobs.
 */
@TargetApi(Build.VERSION_CODES.O)
public class LoginService extends JobService {
	private final static String TAG = "LoginService";

	// Type of job id.
	static final int NULL_JOB_ID = 0;
	static final int LOGIN_A_JOB_ID = 1;
	static final int LOGIN_B_JOB_ID = 2;
	static final int LOGIN_PRIME_JOB_ID = 3;

	// String identifiers of job IDs.
	private static final String NULL_JOB_TAG = "com.ixvirio.connectsdk.loginservice.null-job";
	private static final String LOGIN_A_JOB_TAG = "com.ixvirio.connectsdk.loginservice.login-a-job";
	private static final String LOGIN_B_JOB_TAG = "com.ixvirio.connectsdk.loginservice.login-b-job";
	private static final String LOGIN_PRIME_JOB_TAG = "com.ixvirio.connectsdk.loginservice.login-prime-job";

	private final static String EXTRA_PERIODIC = "com.ixvirio.connectsdk.loginservice.PERIODIC";

	// Base frequency of periodic login activity.
	private static final long PERIODIC_JOB_BASE = 300000L;

	// Base frequency of one-time, deferred login activity.
	private static final long DEFERRED_JOB_BASE = 60000L;

	// Basis for jitter given to job scheduling in periodic and deferred job
	// cases.
	private static final long PERIODIC_JOB_WINDOW_DELTA = 10000L;
	private static final long DEFERRED_JOB_WINDOW_DELTA = 10000L;

	/**
	 * This is a main-looper handler, so work posted through LoginJob.getHandler runs on the main
	 * thread. It stays null if onCreate fails, and is then passed on as null.
	 */
	private Handler mHandler = null;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Logger.init(getApplicationContext());
			mHandler = new Handler(Looper.getMainLooper());
			Log.d(TAG, "onCreate");
		}
		catch (Throwable ex) {
			Log.e(TAG, "onCreate - error", ex);
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		boolean reschedule = false;
		try {
			final int jobId = params.getJobId();
			Log.d(TAG, "onStartJob - " + jobIdToTag(jobId));
			switch (jobId) {
			case LOGIN_A_JOB_ID:
			case LOGIN_B_JOB_ID:
			case LOGIN_PRIME_JOB_ID:
				// Update the sentinel to know we got started
				Sentinel.updateJobStarted("network-service-job");
				// Under the JobService contract, returning true keeps the job running until
				// jobFinished is called through LoginJob.jobDone. Returning false, which also
				// happens on errors and unknown IDs, ends the job.
				reschedule = NetworkService.coreLogin(
						new LoginServiceLoginJob(mHandler, this, params));
				break;

			default:
				Log.e(TAG, "onStartJob - Unexpected Job ID: " + jobId);
				break;
			}
		}
		catch (Throwable ex) {
			Log.e(TAG, "onStartJob - error", ex);
		}
		return reschedule;
	}

	@Override
	public boolean onStopJob(android.app.job.JobParameters params) {
		boolean reschedule = false;
		try {
			final int jobId = params.getJobId();
			Log.d(TAG, "onStopJob - " + jobIdToTag(jobId));
			switch (jobId) {
			case LOGIN_A_JOB_ID:
			case LOGIN_B_JOB_ID:
			case LOGIN_PRIME_JOB_ID:
				NetworkService.loginStopped(this,
				    NetworkService.loginServiceIdToTag(jobId));
				break;

			default:
				Log.e(TAG, "onStopJob - Unexpected job ID: " + params.getJobId());
				break;
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "onStopJob - error", ex);
		}
        return reschedule;  // We don't ask for reschedule.
	}

	/**
	 * Convenience method to schedule a login at a future time.
	 *
	 * @param ctx an Android {@link android.content.Context android.content.Context}.
	 * @param periodic {@code true} if this login is part of a periodic login.
	 * @param deferred {@code true} if this login should be deferred slightly.
	 * @param jobId The proposed {@link #jobIdToTag(int) "job identifier"} of the
	 * job.
	 * @param quick {@code true} to avoid scheduling latency entirely.
	 * @return {@code true} if job scheduled (or left for later while in Doze),
	 *   {@code false} on scheduling failure or other error.
	 */
	static boolean scheduleLoginJob(
			Context ctx, boolean periodic, boolean deferred, int jobId, boolean quick) {
		boolean retval = false;
		try {
			// Get the job scheduler
			final JobScheduler scheduler = (JobScheduler)ctx.getSystemService(JOB_SCHEDULER_SERVICE);

			// Scheduling an ID that already has a pending job replaces that job rather than adding
			// a second one.
			final JobInfo.Builder builder = new JobInfo.Builder(jobId,
					new ComponentName(ctx, LoginService.class ));
			// Persisted jobs survive a reboot, which requires the RECEIVE_BOOT_COMPLETED
			// permission.
			builder.setPersisted(true);

			// Set extras for job
			final PersistableBundle extras = new PersistableBundle();
			// This is read back as the periodic flag of LoginServiceLoginJob when the job starts.
			extras.putBoolean(EXTRA_PERIODIC, periodic);
			builder.setExtras(extras);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (Util.haveInternetConnection(ctx)) {
					Log.d(TAG, "scheduleLogin - on Oreo but a network is connected.");
					// Request network of any type.
					builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
				} else {
					if (Util.isDozing(ctx)) {
						Log.w(TAG, "scheduleLogin - on Oreo and no connected network and in Doze.  Will have to wait for user present or network monitor.");
						// This reports success although nothing is queued, and the caller cannot
						// tell this case from a scheduled job.
						return true;
					} else {
						Log.d(TAG, "scheduleLogin - on Oreo, no network connected but not Dozing.");
						// With no network constraint, this 1 ms latency is the only constraint,
						// and JobInfo.Builder.build throws for a job with none. A non-quick
						// latency set below replaces it.
						builder.setMinimumLatency(1);
					}
				}
			} else {
				// Before Oreo, request network of any type.
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			}

			// Unless a quick job is requested, deferred and periodic jobs
			// get a minimum latency before they run.
			if (!quick) {
				// Worked values: deferred waits at least 60000 - 10000 = 50000 ms, and periodic
				// waits 300000 - 10000 = 290000 ms. Both subtract PERIODIC_JOB_WINDOW_DELTA. If
				// both flags are set, deferred wins.
				if (deferred) {
					builder.setMinimumLatency(DEFERRED_JOB_BASE - PERIODIC_JOB_WINDOW_DELTA);
				} else if (periodic) {
					builder.setMinimumLatency(PERIODIC_JOB_BASE - PERIODIC_JOB_WINDOW_DELTA);
				}
			}

			// Schedule the job.
			if (scheduler.schedule(builder.build())
					== JobScheduler.RESULT_SUCCESS ) {
				Log.d(TAG, "scheduleLogin - success: " + jobIdToTag(jobId));
				retval = true;
			} else {
				Log.d(TAG, "scheduleLogin - failed: " + jobIdToTag(jobId));
			}
		}
		catch (Exception ex) {
			// Any exception, including a null scheduler, returns false.
			Log.e(TAG, "scheduleLogin - error", ex);
		}
		return retval;
	}


	/**
	 * Does nothing; no service-related jobs are started here.
	 *
	 * @param ctx an Android {@link android.content.Context android.content.Context}.
	 */
	static void startServices(Context ctx) {
	}

	/**
	 * Convenience method to stop all service-related jobs.
	 *
	 * @param ctx an Android {@link android.content.Context android.content.Context}.
	 */
	static void stopServices(Context ctx) {
		cancelJobs(ctx);
	}

	// Cancel all jobs.
	static void cancelJobs(Context ctx) {
		try {
			final JobScheduler scheduler = (JobScheduler)ctx.getSystemService(JOB_SCHEDULER_SERVICE);

			// Only the three login IDs are cancelled. Cancelling an ID with no pending job has no
			// effect.
			scheduler.cancel(LOGIN_A_JOB_ID);
			scheduler.cancel(LOGIN_B_JOB_ID);
			scheduler.cancel(LOGIN_PRIME_JOB_ID);
		}
		catch (Exception ex) {
			Log.e(TAG, "stopServices - error", ex);
		}
	}

	static String jobIdToTag(int id) {
		String tag;

		switch (id) {
		case LOGIN_A_JOB_ID:
			tag = LOGIN_A_JOB_TAG;
			break;

		case LOGIN_B_JOB_ID:
			tag = LOGIN_B_JOB_TAG;
			break;

		case LOGIN_PRIME_JOB_ID:
			tag = LOGIN_PRIME_JOB_TAG;
			break;

		default:
			// Any other ID, including NULL_JOB_ID, maps to the null-job tag. In this class the tag
			// is only used in log text.
			tag = NULL_JOB_TAG;
			break;
		}
		return tag;
	}

	// Translates a tag to an ID.
	private static int jobTagToId(String tag) {
		int id;

		switch (tag) {
		case LOGIN_A_JOB_TAG:
			id = LOGIN_A_JOB_ID;
			break;

		case LOGIN_B_JOB_TAG:
			id = LOGIN_B_JOB_ID;
			break;

		case LOGIN_PRIME_JOB_TAG:
			id = LOGIN_PRIME_JOB_ID;
			break;

		default:
			id = NULL_JOB_ID;
			break;
		}
		return id;
	}

	/**
	 * LoginJob backed by a scheduled JobService job.
	 */
	private static class LoginServiceLoginJob extends LoginJob {
		private JobService mJobService;
		private JobParameters mJobParams;

		LoginServiceLoginJob(Handler h, JobService service, JobParameters params) {
			// The tag comes from NetworkService's mapping, not from jobIdToTag. A job scheduled
			// without the extra reads periodic as false.
			super(service, h,
					NetworkService.loginServiceIdToTag(params.getJobId()),
					params.getExtras().getBoolean(EXTRA_PERIODIC));
			mJobService = service;
			mJobParams = params;
		}

		// Reports the job as finished to the JobService.
		@Override
		void jobDone(boolean reschedule) {
			mJobService.jobFinished(mJobParams, reschedule);
		}

		// Cancels all other brethren login jobs.
		@Override
		void cancelBrethrenJobs() {
			try {
				final JobScheduler scheduler = (JobScheduler)mJobService.getSystemService(
							Context.JOB_SCHEDULER_SERVICE);
				// The running job's own ID is left alone, and an unknown ID cancels nothing.
				switch (mJobParams.getJobId()) {
				case LOGIN_A_JOB_ID:
					scheduler.cancel(LOGIN_B_JOB_ID);
					scheduler.cancel(LOGIN_PRIME_JOB_ID);
					break;
				case LOGIN_B_JOB_ID:
					scheduler.cancel(LOGIN_A_JOB_ID);
					scheduler.cancel(LOGIN_PRIME_JOB_ID);
					break;
				case LOGIN_PRIME_JOB_ID:
					scheduler.cancel(LOGIN_A_JOB_ID);
					scheduler.cancel(LOGIN_B_JOB_ID);
					break;
				}
			}
			catch (Throwable ex) {
				// Failures are only logged, so the calling login flow carries on.
				Log.e(TAG, "cancelBrethrenJobs - couldn't cancel job: " + ex.toString());
			}
		}
	}
}
