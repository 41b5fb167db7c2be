/*
 * A thread with a volatile stop flag that markStopped sets and isStopped reads, so other threads
 * can signal it to stop.
 */
package com.ixvirio.connectsdk;

class JobThread extends Thread
{
    private static final String TAG = "JobThread";

    private volatile boolean mStopped = false;

    JobThread()
    {
        // default thread
    }

    JobThread(Runnable r)
    {
        super(r);
    }

    void markStopped()
    {
        mStopped = true;
    }

    boolean isStopped()
    {
        return mStopped;
    }
}
