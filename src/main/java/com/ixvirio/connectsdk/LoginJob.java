package com.ixvirio.connectsdk;

import android.content.Context;
import android.os.Handler;

/**
 * Indirection interface to allow either job scheduled login services to be
 * used.
 */
abstract class LoginJob {
	private final static String TAG = "LoginJob";

	/**
	 * These fields are set once in the constructor and have no setters. A job's context, handler,
	 * tag and periodic flag therefore stay fixed for the life of the job.
	 */
	private Context mCtx;
	private Handler mHandler;
	private String mTag;
	private boolean mIsPeriodic;

	LoginJob(Context ctx, Handler handler,
			String tag, boolean isPeriodic) {
		mCtx = ctx;
		mHandler = handler;
		mTag = tag;
		mIsPeriodic = isPeriodic;
	}

	/**
	 * @return the Android
	 * {@link android.content.Context android.content.Context} context under
	 * which this job is running.
	 */
	Context getContext() {
		return mCtx;
	}

	/**
	 * @return the Handler with which this job can be performed on
	 * the main thread.
	 */
	Handler getHandler() {
		return mHandler;
	}

	/**
	 * @return a String tag for this job.
	 */
	String getTag() {
		return mTag;
	}

	/**
	 * @return {@code true} if the job is a periodically scheduled job.
	 */
	boolean isPeriodic() {
		return mIsPeriodic;
	}

	/**
	 * Abstract method invoked whenever the current login job is complete.
	 *
	 * @param reschedule {@code true} to request a reschedule of the job, or
	 * {@code false} to indicate that no more login work should be performed
	 * at this time.
	 */
	abstract void jobDone(boolean reschedule);

	/**
	 * Abstract method invoked whenever all other brethren scheduled jobs
	 * should be cancelled.
	 */
	abstract void cancelBrethrenJobs();
}
