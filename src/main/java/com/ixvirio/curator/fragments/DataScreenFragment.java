/*
 * Shows stored sessions in a RecyclerView under a summary row giving the session count and total
 * data size. onActivityCreated reads every session from SessionDB, builds the adapter, draws the
 * summary and only then publishes the fragment through the static instance. Other code reaches the
 * live fragment with getInstance and pushes fresh session lists through update. The options menu
 * holds a single settings entry that launches an activity whose class name comes from a string
 * resource.
 */
package com.ixvirio.curator.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.common.Log;
import com.ixvirio.curator.R;
import com.ixvirio.curator.SessionDB;
import com.ixvirio.curator.SessionDataAdapter;
import com.ixvirio.curator.SessionItem;

import java.util.ArrayList;

/**
 * The Data (top level) screen
 */
public class DataScreenFragment extends Fragment {
    private static final String TAG = "DataScreenFragment";
    private static final int MENU_ID_SETTINGS = 1;
    /**
     * Set at the end of onActivityCreated and cleared in onDestroyView, so getInstance returns
     * null before the list is ready and after the view is gone.
     */
    private static DataScreenFragment sInstance;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SessionDataAdapter mAdapter;

    /** call to get instance */
    public static DataScreenFragment getInstance() {
        return sInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offloader_data_screen, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // getView is non-null here because onCreateView has already returned the inflated layout.
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.session_detail_view);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        ArrayList<SessionItem> sessions = new ArrayList<>();
        SessionDB db = new SessionDB();
        // If the DB cannot be opened, the list stays empty and the screen shows zero sessions and
        // "0 B".
        if (db.dbOpen(getContext(), false)) {
            try {
                for (SessionItem item : db.getAll()) {
                    sessions.add(item);
                }
            } catch (Exception e) {
                Log.e(TAG, "onActivityCreated - session db error", e);
            } finally {
                // Closing in finally releases the DB even when getAll or the loop throws, and any
                // sessions read before the failure stay in the list.
                db.dbClose();
            }
        } else {
            Log.w(TAG, "onActivityCreated - Unable to open session DB");
        }

        mAdapter = new SessionDataAdapter(sessions);
        mRecyclerView.setAdapter(mAdapter);

        /* now do the top summary row */
        drawSummaryRow(sessions);

        // Published last, so callers of update never see this fragment while mAdapter is still
        // null.
        sInstance = this;
    }

    @Override
    public void onDestroyView() {
        // A newer fragment may already have replaced the instance, and clearing it unconditionally
        // would drop that one.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroyView();
    }

    protected void setupOptionsMenu(Menu menu) {
        // Clears the whole menu, including any entries added earlier, before adding the settings
        // item.
        menu.clear();
        menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(R.drawable.settings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu");
        getActivity().setTitle(getResources().getString(R.string.data_fragment_title)); // set the title

        if (null != menu) {
            menu.removeItem(MENU_ID_SETTINGS);
        }
        setupOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected - item = " + item.toString());
        switch (item.getItemId()) {
            case MENU_ID_SETTINGS:
                /* Start the settings activity */
                Intent settings = new Intent();
                // The target class is looked up by name inside this app's own package.
                settings.setClassName(getActivity().getPackageName(),
                        getString(R.string.settings_activity_class));
                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
                Log.d(TAG, "onOptionsItemSelected - Started settings activity");
                break;
            default:
                Log.w(TAG, "onOptionsItemSelected - Unknown options choice");
                // Unhandled ids return the superclass result, while the settings id returns true
                // to mark the click as consumed.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void drawSummaryRow(ArrayList<SessionItem> sessions) {
        /* now do the top summary row */
        int count = sessions.size();
        TextView summaryCount = (TextView) getView().findViewById(R.id.session_summary_count);
        summaryCount.setText(count + " " + getString(R.string.session_summary_count));

        /* Now get the summary data */
        long totalBytes = 0;
        for (SessionItem sessionItem : sessions) {
            totalBytes += sessionItem.getData();
        }
        String dataString = "";
        // The thresholds step by powers of 1024 and integer division truncates, so 1023 bytes
        // shows "1023 B" and 1,572,864 bytes, which is 1.5 × 1,048,576, shows "1 MB".
        if (totalBytes < 1024) {
            dataString = totalBytes + " B";
        } else if (totalBytes < 1024 * 1024) {
            dataString = (totalBytes / 1024) + " KB";
        } else if (totalBytes < (1024 * 1024 * 1024)) {
            dataString = (totalBytes / (1024 * 1024)) + " MB";
        } else {
            // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, and the division is
            // done in long because totalBytes is long.
            dataString = (totalBytes / (1024 * 1024 * 1024)) + " GB";
        }
        TextView summaryData = (TextView) getView().findViewById(R.id.session_summary_data);
        summaryData.setText(dataString);
    }

    /**
     * Replaces the shown session data and redraws the summary row
     */
    public void update(ArrayList<SessionItem> sessionData) {
        Log.d(TAG, "update");
        // The adapter list swap, summary row and change notice are posted to the UI thread. When
        // the fragment is detached, the adapter still gets the list but nothing is redrawn.
        // Captured as final so the anonymous Runnable can use it.
        final ArrayList<SessionItem> data = sessionData;
        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The list is swapped before notifyDataSetChanged, so the redraw reads the new
                    // data.
                    mAdapter.updateData(data);
                    drawSummaryRow(data);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mAdapter.updateData(data);
        }
    }
}
