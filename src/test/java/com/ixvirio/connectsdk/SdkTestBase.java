package com.ixvirio.connectsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Test set-up for the SDK's jobs: WorkManager is the one the application (TestOffloaderApplication)
 * initialised; the main looper is idled while the SDK's own job threads finish; Wi-Fi, telephony
 * and connectivity come from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("sdk.log")) {
            ShadowLog.stream = System.out;
        }
        validateActiveNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An installed app has an install time; 0 would read as a legacy app's activation time.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 86400000L;
    }

    /** Marks the active network as one of this transport, with validated Internet access and a DNS server. */
    protected void validateActiveNetwork(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(transport == NetworkCapabilities.TRANSPORT_WIFI ? "wlan0" : "rmnet0");
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    /** Writes the server configuration (files/ixvirio/config) with these keys in its default policy. */
    protected void serverConfig(String dictEntries) throws Exception {
        coreFile("config", serverPolicy(dictEntries));
        Connect.getPolicy(app, true);
    }

    /** A server configuration with these keys in its default policy. */
    protected static String serverPolicy(String dictEntries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>default</key><dict>"
                + dictEntries + "</dict></dict></plist>";
    }

    /** Writes a file in the core's files directory (files/ixvirio), where the core stand-in reads the server's side. */
    protected void coreFile(String name, String text) throws Exception {
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the SDK with an Android id, accepts the EULA and waits until bootstrap is complete. */
    protected void bootstrap() throws Exception {
        Connect.startServicesWithAndroidId(app, "0123456789abcdef");
        Connect.acceptEula(app);
        waitFor("bootstrap complete", () -> Bootstrap.getBootstrapCompleted(app)
                && Connect.getCurrentState(app) == Connect.State.ONCELLULAR);
    }

    /**
     * Joins "CafeNet", an open network the server configuration names as a partner network and a
     * scan found, reports the connection to ConnectReceiver and runs the login job it schedules.
     */
    protected void joinManagedWifiAndLogIn() throws Exception {
        joinManagedWifi();
        waitFor("session start", () -> !broadcasts(Connect.WIFI_SESSION_STATUS).isEmpty());
    }

    /** As joinManagedWifiAndLogIn, up to the login jobs run. */
    protected void joinManagedWifi() throws Exception {
        serverConfig("<key>preferred-partners-networks</key><string>436166654e6574</string>");
        scanFinds("CafeNet", "02:00:00:00:00:01", -55);
        bootstrap();
        rankedEntry(new SSID("436166654e6574", "020000000001"));

        app.sendBroadcast(connectivityIntent(joinWifi("CafeNet", "02:00:00:00:00:01")));
        waitFor("on Wi-Fi", () -> Connect.getCurrentState(app) == Connect.State.ONWIFI);
        waitFor("login job", () -> !loginJobs().isEmpty());
        runLoginJobs();
    }

    /**
     * Makes the scan job due and returns the scan list's entry for this network once the job has
     * written and ranked it (the job commits the row before its managed pass, so a row can be seen
     * while still unknown). The test's own read opens the database first: read at the moment the
     * job first opens it, both would create its tables, and the job's update would fail.
     */
    protected ScanEntry rankedEntry(SSID ssid) throws Exception {
        ScanList scanList = new ScanList(app, Connect.getPolicy(app));
        scanList.entry(app, ssid);
        dueNow("com.ixvirio.connectsdk.intelligentnetworkmanager.scanning-a-job");
        ScanEntry[] entry = new ScanEntry[1];
        waitFor("ranked scan list entry", () -> (entry[0] = scanList.entry(app, ssid)) != null && !entry[0].isUnknown());
        return entry[0];
    }

    /** The status notification as last handed to Overdrive, the foreground service showing it. */
    protected Notification statusNotification() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (Overdrive.class.getName().equals(started.getComponent().getClassName())
                    && started.getParcelableExtra("notification") != null) {
                lastShown = started.getParcelableExtra("notification");
            }
        }
        return lastShown;
    }

    private Notification lastShown;

    /** Sets what a Wi-Fi scan finds: one open access point seen just now. */
    protected void scanFinds(String ssid, String bssid, int level) {
        ScanResult result = ShadowScanResult.newInstance(ssid, bssid, "[ESS]", level, 2412);
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(result));
    }

    /** Associates with an open network and reports it as the active Wi-Fi network. */
    protected NetworkInfo joinWifi(String ssid, String bssid) {
        WifiManager wm = app.getSystemService(WifiManager.class);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = wm.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setRssi(-60);
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ni);
        validateActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        return ni;
    }

    /** The system's connectivity broadcast for a Wi-Fi network in this state. */
    protected Intent connectivityIntent(NetworkInfo ni) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
        return intent;
    }

    /** The jobs pending in the job scheduler for LoginService. */
    protected List<JobInfo> loginJobs() {
        List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (LoginService.class.getName().equals(job.getService().getClassName())) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    /**
     * Runs the login jobs pending for LoginService, as the job scheduler would; network requests
     * made meanwhile are answered with the active network, as the system does for a Wi-Fi request
     * while Wi-Fi is up.
     */
    protected LoginService runLoginJobs() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        Thread answer = new Thread(() -> {
            Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                try {
                    for (Object cb : shadowOf(cm).getNetworkCallbacks().toArray()) {
                        if (answered.add((ConnectivityManager.NetworkCallback) cb)) {
                            ((ConnectivityManager.NetworkCallback) cb).onAvailable(network);
                        }
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                    // the callback set changed while it was read; read it again
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
        LoginService service = Robolectric.setupService(LoginService.class);
        for (JobInfo job : loginJobs()) {
            app.getSystemService(JobScheduler.class).cancel(job.getId());
            service.onStartJob(jobParameters(job.getId(), job.getExtras()));
        }
        return service;
    }

    /** JobParameters has no public constructor: fill the hidden one with the id and extras. */
    private static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> ctor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (ctor == null || c.getParameterCount() > ctor.getParameterCount()) {
                ctor = c;
            }
        }
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            } else if (types[i] == Bundle.class) {
                args[i] = new Bundle();
            }
        }
        ctor.setAccessible(true);
        return (JobParameters) ctor.newInstance(args);
    }

    /**
     * Makes the delayed work carrying this tag due now, as if its initial delay had passed
     * (WorkManager measures it on the wall clock, which the looper clock does not move).
     */
    protected void dueNow(String tag) throws Exception {
        waitFor(tag + " enqueued", () -> hasWork(tag, WorkInfo.State.ENQUEUED));
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        WorkSpecDao dao = wm.getWorkDatabase().workSpecDao();
        for (WorkInfo info : work(tag)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                String id = info.getId().toString();
                // Room refuses the main thread.
                Thread t = new Thread(() -> {
                    WorkSpec spec = dao.getWorkSpec(id);
                    long wait = spec.isPeriodic() ? spec.intervalDuration : spec.initialDelay;
                    dao.setPeriodStartTime(id, System.currentTimeMillis() - wait - 1);
                    for (Scheduler scheduler : wm.getSchedulers()) {
                        if (scheduler instanceof GreedyScheduler) {
                            scheduler.schedule(dao.getWorkSpec(id));
                        }
                    }
                });
                t.start();
                t.join();
            }
        }
    }

    /** Lets this many seconds pass on the main looper's clock, running what falls due. */
    protected void passSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The broadcasts sent with this action. */
    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (i != null && action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    /** The WorkManager entries carrying the tag. */
    protected List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    protected boolean hasWork(String tag, WorkInfo.State state) throws Exception {
        for (WorkInfo info : work(tag)) {
            if (info.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /** A job tag or key that the SDK keeps in a private constant. */
    static String constant(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
