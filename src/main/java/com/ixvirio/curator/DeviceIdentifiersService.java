/*
 * A WorkManager worker that periodically refreshes device identifiers. startServices enqueues
 * unique periodic work, and stopServices cancels it under the same name. startWork routes on the
 * "tag" input. The update job runs on its own thread and settles a SettableFuture that WorkManager
 * waits on. The refresh loads a class named in a string resource, builds it as IDeviceIdentifiers
 * and calls update. A static lock lets only one refresh run at a time, whether it comes from
 * WorkManager or from deviceIdentifiersUpdate.
 */
package com.ixvirio.curator;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ixvirio.common.Log;
import com.ixvirio.connectsdk.Logger;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceIdentifiersService extends ListenableWorker {

    private static final String TAG = "DeviceIdentifiersService";
    private static final int NULL_JOB_ID = 0;
    private static final int UPDATE_JOB_ID = 1;
    /**
     * 23 × 3600 = 82,800 seconds between periodic runs.
     */
    private static final int UPDATE_JOB_BASE = 23 * 3600; // 23 Hour
    /**
     * Flex period of 3600 s, so each run falls in the last hour of its 23-hour interval.
     */
    private static final int UPDATE_JOB_WINDOW_DELTA = 3600; // 1 Hour window
    
    private static final String NULL_JOB_TAG = "com.ixvirio.curator.deviceidentifiersservice.null-job";
    private static final String UPDATE_JOB_TAG = "com.devicscape.curator.deviceidentifiersservice.update-job";
    
    private static final String INPUT_TAG = "tag";
    
    /**
     * Static, so every worker instance and the on-demand path share it.
     */
    private static Lock mDeviceIdentifiersLock = new ReentrantLock();
    
    public static void startServices(Context ctx) {
        scheduleUpdateJob(ctx);
    }
    
    public static void stopServices(Context ctx) {
        try {
            // Cancels by the unique work name that scheduleUpdateJob enqueues under.
            WorkManager.getInstance().cancelUniqueWork(UPDATE_JOB_TAG);
        } catch (Exception e) {
            Log.e(TAG, "stopServices - error: " + e.toString());
        }
    }
    
    public DeviceIdentifiersService(Context appContext, WorkerParameters params) {
        super(appContext, params);
        // Logger is initialised with the application context before this worker logs.
        Logger.init(appContext);
        Log.d(TAG, "DeviceIdentifiersService");
    }
    
    @Override
    public ListenableFuture<Result> startWork() {
        final Data data = getInputData();
        final String tag = data.getString(INPUT_TAG);
        SettableFuture<Result> result = SettableFuture.create();
        Log.d(TAG, "startWork - " + tag);
        try {
            // A missing tag makes the String switch throw NullPointerException. The catch logs it
            // and the method falls through to success.
            switch (tag) {
                case UPDATE_JOB_TAG:
                    return update(result);
                default: {
                    Log.e(TAG, "startWork - Unexpected job tag: " + tag);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startWork - error", e);
        }
        // Unknown tags and errors report success, so WorkManager does not retry them.
        result.set(Result.success());
        return result;
    }
    

    @Override
    public void onStopped() {
        Context ctx = getApplicationContext();
        final Data data = getInputData();
        final String tag = data.getString(INPUT_TAG);
        // Only logs the stop; the running update thread keeps going.
        Log.w(TAG, "onStopped - " + tag);
        try {
            switch (tag) {
                case UPDATE_JOB_TAG:
                    break;
                default: {
                    Log.e(TAG, "onStopped - Unexpected job tag: " + tag);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onStopped - error" + e);
        }
    }
    
    private static void scheduleUpdateJob(Context ctx) {
        Log.d(TAG, "scheduleStatsUpdateJob");
        try {
            // The tag in the input data lets startWork and onStopped tell which job this is.
            Data data = new Data.Builder().putString(INPUT_TAG, UPDATE_JOB_TAG).build();
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(DeviceIdentifiersService.class,
                    UPDATE_JOB_BASE, TimeUnit.SECONDS,
                    UPDATE_JOB_WINDOW_DELTA, TimeUnit.SECONDS);
            builder.addTag(UPDATE_JOB_TAG);
            builder.setInputData(data);
            // With KEEP, an already enqueued job is left unchanged, so calling startServices again
            // does not restart its 23-hour period.
            WorkManager.getInstance().enqueueUniquePeriodicWork(UPDATE_JOB_TAG, 
                    ExistingPeriodicWorkPolicy.KEEP, 
                    builder.build());
        } catch (Exception e) {
            Log.e(TAG, "scheduleUpdateJob - error " + e.toString());
        }
    }

    
    /**
     * Returns the future right away. The background thread settles it later: retry if
     * _deviceIdentifiersUpdate throws, success otherwise.
     */
    private ListenableFuture<Result> update(SettableFuture<Result> result) {
        final Context ctx = getApplicationContext();
        final Data data = getInputData();
        String tag = data.getString(INPUT_TAG);
        try {
            Thread t = new Thread(new Runnable() {
                                public void run()
                                {
                                    Log.d(TAG, "update - start");
                                    try
                                    {
                                        _deviceIdentifiersUpdate(ctx);
                                        Log.i(TAG, "update - complete");
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, "update - error: " + e.toString());
                                        // Retry asks WorkManager to run this attempt again. The
                                        // finally block still runs, but its success cannot
                                        // override a value that is already set.
                                        result.set(Result.retry());
                                        return;
                                    }
                                    finally
                                    {
                                        // Has no effect when the result was already set above.
                                        result.set(Result.success());
                                    }
                                }
                            });
            t.start();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "update - couldn't launch job.", e);
        }
        // Reached only when creating or starting the thread threw, so the future is settled here.
        result.set(Result.success());
        return result;
    }

    private static void _deviceIdentifiersUpdate(Context ctx)
    {
        // tryLock does not block, so a concurrent request logs and returns instead of waiting or
        // queueing.
        if (mDeviceIdentifiersLock.tryLock())
        {
            try {
                Log.i(TAG, "_deviceIdentifiersUpdate - attempting device identifiers update.");
                
                // The named class must implement IDeviceIdentifiers and have an accessible
                // no-argument constructor for newInstance. Otherwise the exception is caught and
                // logged below.
                Class<?> identifiersClass = Class.forName(ctx.getString(R.string.device_identifiers_class));
                IDeviceIdentifiers identifiers = (IDeviceIdentifiers)identifiersClass.newInstance();
                identifiers.update(ctx);
            } catch (Exception e) {
                Log.e(TAG, "_deviceIdentifiersUpdate - device identifiers update failed: " + e.toString());
            } finally {
                // Unlocks only in the branch that acquired the lock.
                mDeviceIdentifiersLock.unlock();
            }
        }
        else
        {
            Log.i(TAG, "_deviceIdentifiersUpdate - Already have device identifiers update running.  Skipping additional request.");
        }

    }
    
    /**
     * On-demand refresh on a new thread. It shares the lock with the scheduled job, and a failure
     * to create the thread is only logged.
     */
    public static void deviceIdentifiersUpdate(Context ctx)
    {
        try
        {
            Thread t = new Thread(new Runnable() {
                                public void run()
                                {
                                    _deviceIdentifiersUpdate(ctx);
                                }
                            });
            t.start();
        }
        catch (Exception e)
        {
            Log.e(TAG, "deviceIdentifiersUpdate - can't create device identifiers update thread.", e);
        }
    }
}
