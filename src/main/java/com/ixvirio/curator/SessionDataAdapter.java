/*
 * Binds a list of SessionItem records to RecyclerView rows, inflating one data_screen_item layout
 * per row. Each row shows a readable network name, the start time in the device's short date and
 * time format, a rounded-down duration and data size. Colors alternate between even and odd
 * positions. The adapter holds the list it was given, and updateData refills that same list in
 * place.
 */
package com.ixvirio.curator;

import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvirio.hotspot.core.SSID;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SessionDataAdapter extends RecyclerView.Adapter<SessionDataAdapter.SessionDataViewHolder> {
    private static final String TAG = "SessionDataAdapter";
    /**
     * The list passed to the constructor, not a copy; getItemCount and onBindViewHolder read it
     * directly.
     */
    private ArrayList<SessionItem> mSessionData;

    /**
     * Holds only the row's root layout; the child TextViews are looked up again on each bind.
     */
    public static class SessionDataViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mRelativeLayout;

        public SessionDataViewHolder(RelativeLayout relativeLayout) {
            super(relativeLayout);
            mRelativeLayout = relativeLayout;
        }
    }

    public SessionDataAdapter(ArrayList<SessionItem> data) {
        mSessionData = data;
    }

    // Create New Views (invoked by the layout manager)
    @Override
    public SessionDataViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.data_screen_item, viewGroup, false);
        return new SessionDataViewHolder(v);
    }

    // Replace contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SessionDataViewHolder holder, int position) {

        // - get element from session data set at this position
        SessionItem item = mSessionData.get(position);


        int chosenTextColor, chosenTextColorAlt;
        int chosenBackgroundColor, chosenBackgroundColorAlt;

        // Fetch resources
        Resources res = holder.mRelativeLayout.getContext().getResources();

        // Resources.getColor with a theme argument exists from Marshmallow on; older releases use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            chosenTextColor = res.getColor(R.color.data_item_text_color, null);
            chosenTextColorAlt = res.getColor(R.color.data_item_text_color_alt, null);
            chosenBackgroundColor = res.getColor(R.color.data_item_background_color, null);
            chosenBackgroundColorAlt = res.getColor(R.color.data_item_background_color_alt, null);
        } else {
            chosenTextColor =res.getColor( R.color.data_item_text_color);
            chosenTextColorAlt = res.getColor( R.color.data_item_text_color_alt);
            chosenBackgroundColor =res.getColor( R.color.data_item_background_color);
            chosenBackgroundColorAlt = res.getColor( R.color.data_item_background_color_alt);
        }


        // Override backgrounds and foregrounds for alternate rows
        if (position % 2 > 0) {
            holder.mRelativeLayout.setBackgroundColor(chosenBackgroundColorAlt);
            chosenTextColor = chosenTextColorAlt;
        } else {
            holder.mRelativeLayout.setBackgroundColor(chosenBackgroundColor);
        }

        // Network Name/SSID
        SSID ssid = new SSID(item.getSsid(), item.getSecure());
        TextView networkNameText = (TextView) holder.mRelativeLayout.findViewById(R.id.network_name_text);
        networkNameText.setTextColor(chosenTextColor);
        networkNameText.setText(ssid.getReadableSsid());

        // Start Timestamp
        Date date = new Date(item.getStartTs());
        String formattedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);

        TextView networkStatsStartTS = (TextView) holder.mRelativeLayout.findViewById(R.id.network_stats_start_ts);
        networkStatsStartTS.setTextColor(chosenTextColor);
        networkStatsStartTS.setText(formattedDate);

        // Duration
        int duration = item.getDuration();

        String durationString;
        // Integer division truncates to a single unit: 59 gives "59s", 3599 gives "59m", and 7199
        // gives "1h".
        if(duration < 60) {
            durationString = duration + "s";
        } else if(duration < 3600) {
            durationString = (duration / 60) + "m";
        } else {
            durationString = (duration / 3600) + "h";
        }

        TextView networkStatsDuration = (TextView) holder.mRelativeLayout.findViewById(R.id.network_stats_duration);
        networkStatsDuration.setTextColor(chosenTextColor);
        networkStatsDuration.setText(durationString);


        // Data Usage
        long dataUsage = item.getData();

        String dataUsageString;
        // Units step by 1024 and truncate: 1023 gives "1023 B", 1536 gives "1 KB", and 1572864
        // gives "1 MB".
        if(dataUsage < 1024) {
            dataUsageString = dataUsage + " B";
        } else if(dataUsage < 1048576) {
            dataUsageString = (dataUsage / 1024) + " KB";
        } else if(dataUsage < 1073741824) {
            dataUsageString = (dataUsage / 1048576) + " MB";
        } else {
            dataUsageString = (dataUsage / 1073741824) + " GB";
        }

        TextView networkStatsDataUsage = (TextView) holder.mRelativeLayout.findViewById(R.id.network_stats_data);
        networkStatsDataUsage.setTextColor(chosenTextColor);
        networkStatsDataUsage.setText(dataUsageString);
    }


    @Override
    public int getItemCount() {
        return mSessionData.size();
    }

    /**
     * Replaces the contents of the held list, so the list object the caller first passed in
     * changes too.
     */
    public void updateData(ArrayList<SessionItem> viewModels) {
        mSessionData.clear();
        mSessionData.addAll(viewModels);
    }
}
