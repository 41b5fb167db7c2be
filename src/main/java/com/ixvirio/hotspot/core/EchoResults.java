package com.ixvirio.hotspot.core;

/**
 * Results of the core's ping test (Hotspot.hotspotPingTest): the scores the core derived, and
 * the two ping series it measured. The small pings are the plain latency pings the quality
 * report calls "legacy"; the big pings carry the bandwidth test.
 */
public class EchoResults {

    private final int mPings;
    private final double mCongestionScore;
    private final double mBandwidth;
    private final double mBandwidthScore;

    private double mBigAvg;
    private double mBigStddev;
    private double[] mBigPings;

    private double mSmallAvg;
    private double mSmallStddev;
    private double[] mSmallPings;

    /**
     * @param nPings          pings sent in each series
     * @param congestionScore 0 (congested) to 1
     * @param bandwidth       measured bandwidth in bytes per second
     * @param bandwidthScore  0 (poor) to 1
     */
    public EchoResults(int nPings, double congestionScore, double bandwidth, double bandwidthScore) {
        mPings = nPings;
        mCongestionScore = congestionScore;
        mBandwidth = bandwidth;
        mBandwidthScore = bandwidthScore;
    }

    /**
     * Round-trip times in ms of the pings that came back, with their mean and standard deviation.
     */
    public void setBigPings(double avg, double stddev, double[] pings) {
        mBigAvg = avg;
        mBigStddev = stddev;
        mBigPings = pings;
    }

    public void setSmallPings(double avg, double stddev, double[] pings) {
        mSmallAvg = avg;
        mSmallStddev = stddev;
        mSmallPings = pings;
    }

    public double congestionScore() {
        return mCongestionScore;
    }

    public double bandwidthScore() {
        return mBandwidthScore;
    }

    public double bandwidth() {
        return mBandwidth;
    }

    /**
     * Valid when at least one latency ping came back.
     */
    public boolean valid() {
        return getLegacySuccess() > 0;
    }

    public double getLegacyAvg() {
        return mSmallAvg;
    }

    public double getLegacyStddev() {
        return mSmallStddev;
    }

    public int getLegacyPings() {
        return mPings;
    }

    public int getLegacySuccess() {
        return mSmallPings == null ? 0 : mSmallPings.length;
    }
}
