/*
 * Receives broadcasts and dispatches them by action. Every call first initialises the Logger with
 * the application context. A view-pager page list is stored as preferences, and boot completion or
 * a package replace starts the device-identifier services. A wifi session status is handled on a
 * new thread: the session is written to SessionDB, rows older than a policy cutoff are pruned, and
 * the coalesced sessions that have any duration or data are handed to the DataScreenFragment
 * instance, if one exists. Exceptions are caught and logged at each level, so no failure escapes
 * onReceive.
 */
package com.ixvirio.curator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.common.Log;
import com.ixvirio.connectsdk.Connect;
import com.ixvirio.connectsdk.Logger;
import com.ixvirio.curator.DeviceIdentifiersService;
import com.ixvirio.curator.OffloaderUtils;
import com.ixvirio.curator.SessionDB;
import com.ixvirio.curator.SessionItem;
import com.ixvirio.curator.fragments.DataScreenFragment;

import java.util.ArrayList;

public class OffloaderIntentReceiver extends BroadcastReceiver
{
    private static final String TAG = "OffloaderIntentReceiver";

    /**
     * In seconds: 30 × 24 × 3600 = 2592000. It is turned into milliseconds where it is used.
     */
    private static final int WIFI_SESSION_STATS_CUTOFF_DEFAULT = 2592000; // 30 days                                                           

    // Process the view pages
    // This will turn them into prefs that the app can use to open the right pages
    private void processViewPages(Context context, Intent intent)
    {
        try
        {
            Log.d(TAG, "processViewPages");

            // A missing extra yields null, which is passed on unchanged.
            String[] items = intent.getStringArrayExtra("view-pager-pages");

            OffloaderUtils.updateViewPagesPreferences(context, items);
        }

        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so the broadcast still completes normally.
            Log.e(TAG, "processViewPages - error", ex);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
            // Done on every broadcast, before any branch, so each branch runs with the Logger
            // initialised.
            Logger.init(context.getApplicationContext());

            String action = intent.getAction();
            // An intent with no action is only logged and otherwise ignored.
            if (action == null)
            {
                Log.d(TAG, "onReceive - null action");
            }

            else if (action.equals("com.ixvirio.connectsdk.UpdateUIViewPages"))
            {
                Log.i(TAG, "onReceive - UI View pages");

                processViewPages(context, intent);
            }

            else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
            {
                Log.i(TAG, "onReceive - boot complete or package replace, launch identifiers update");

                DeviceIdentifiersService.startServices(context);
            }

            else if (action.equals("com.ixvirio.connectsdk.WifiSessionStatus"))
            {
                Log.i(TAG, "onReceive - wifi session status");

                // Get details from intent
                final String ssid = intent.getStringExtra("ssid");
                // Missing extras fall back to false or 0; a missing ssid is null.
                final boolean secure = intent.getBooleanExtra("secure", false);
                final long startTs = intent.getLongExtra("startTs", 0);
                final long lastUpdateTs = intent.getLongExtra("lastUpdateTs", 0);
                final int duration = intent.getIntExtra("duration", 0);
                final long data = intent.getLongExtra("data", 0);

                // Run update in background thread
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Log.d(TAG, "onReceive - update thread, start");

                            // Items to display
                            ArrayList<SessionItem> allItems = new ArrayList<SessionItem>();

                            // Access DB
                            SessionDB db = new SessionDB();
                            // If opening fails, nothing is stored or pruned, and the fragment
                            // receives an empty list.
                            if (db.dbOpen(context, false))
                            {
                                try
                                {
                                    // The current time is read once, and the pruning cutoff below
                                    // is measured from it.
                                    final long currentTs = System.currentTimeMillis();

                                    // use input given
                                    SessionItem item = new SessionItem(ssid, secure, startTs, lastUpdateTs, duration, data);

                                    Log.d(TAG, "onReceive - update thread, item: " + item.toString());

                                    // Update with the input item
                                    ArrayList<SessionItem> updateItems = new ArrayList<SessionItem>();
                                    updateItems.add(item);

                                    // update our saved items
                                    if (!updateItems.isEmpty())
                                        db.update(updateItems);

                                    // Remove old items
                                    long cutoff = Connect.getPolicy(context).getValueInteger(context, "wifi-session-stats-cutoff", WIFI_SESSION_STATS_CUTOFF_DEFAULT) * 1000L;
                                    db.deleteOld(currentTs - cutoff);

                                    // Sessions whose duration and data are both zero are left out
                                    // of the displayed list, but they stay in the database.
                                    for (SessionItem p : db.getAllCoalesced())
                                    {
                                        // Skip sessions with neither duration nor data
                                        if (p.getDuration() == 0 && p.getData() == 0)
                                        {
                                            Log.d(TAG, "onReceive - update thread, skipping db item " + p.toString());
                                        } else
                                        {
                                            Log.d(TAG, "onReceive - update thread, db item: " + p.toString());
                                            allItems.add(p);
                                        }
                                    }
                                }

                                finally
                                {
                                    // The database is closed even if the update, prune or read
                                    // throws.
                                    db.dbClose();
                                }
                            } else
                                Log.w(TAG, "onReceive - update thread, Unable to open session DB");

                            if (allItems.size() == 0)
                                Log.w(TAG, "onReceive - update thread, no session data!");

                            // Update if we can find fragment
                            DataScreenFragment f = DataScreenFragment.getInstance();
                            if (f != null)
                                f.update(allItems);
                            else
                                Log.w(TAG, "onReceive - no DataScreenFragment!");

                            Log.d(TAG, "onReceive - update thread, finished");
                        }

                        catch (Exception ex)
                        {
                            Log.e(TAG, "onReceive - update thread, error", ex);
                        }
                    }
                }).start();
            }
        }

        catch (Exception ex)
        {
            Log.e(TAG, "onReceive - error", ex);
        }

        catch (Throwable th)
        {
            // This catch also covers Errors, which the Exception handler above does not.
            Log.e(TAG, "onReceive - error, throwable", th);
        }
    }

}
