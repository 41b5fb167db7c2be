/*
 * Shows the screen used when the data-use screen is not displayed, inflating a layout chosen by
 * platform level and offering a single settings menu item. onCreate turns on the options menu,
 * onCreateView inflates the layout, and onActivityCreated may set a title icon on old platforms
 * and registers a layout listener. That listener runs after the first layout, shrinks the text to
 * fit its panel, then unregisters itself. The menu callbacks rebuild the one item and start a
 * settings activity whose class name comes from a string resource.
 */
package com.ixvirio.curator.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.curator.R;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * This is the fragment to display when we aren't showing the data-use screen.
 */
public class StaticScreenFragment extends Fragment
{
	public static final String TAG = "StaticScreenFragment";

	private static final int MENU_ID_SETTINGS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		int resID;
		// Platforms above GINGERBREAD get the newer layout; GINGERBREAD and older get the old one.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
			resID = R.layout.offloader_static_screen;
		else
			resID = R.layout.old_offloader_static_screen;
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(resID, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	// This breaks your build if the minimum supported SDK is less than 4.1 and
	// this annotation is missing.
	@SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View v,
			ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		// Below JELLY_BEAN only the older method name exists, so the call is picked by platform
		// level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else
		{
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        if(getResources().getBoolean(R.bool.ds_display_app_logo_in_title_all_platforms)){
            // The left title icon is applied only when the resource flag is set and the platform
            // is below HONEYCOMB.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                 getActivity().getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
                 getActivity().getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ds_app_icon);
            }
        }


		// Resize the text, if necessary.
		TextView tv = (TextView) getView().findViewById(
				R.id.offloader_static_screen_text);
		// The listener is attached to the text view's tree so it runs after layout, when the
		// heights it reads are known.
		ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				View v = StaticScreenFragment.this.getView();
				// If the fragment's view is already gone, it returns without removing the
				// listener, so the check runs again on the next layout pass.
				if (v == null)
				{
					Hotspot.hotspotLog(TAG, Log.WARN,
							"view is null, bailing out.");
					return;
				}
				TextView tv = (TextView) v
						.findViewById(R.id.offloader_static_screen_text);
				ImageView iv = (ImageView) v
						.findViewById(R.id.offloader_image_view);
				// The text view's grandparent is the panel the text must fit in.
				View textPanel = (View) ((View) tv.getParent()).getParent();
				float newSize = 16f;
				// Example: text 300px tall in a 400px panel gives 0.75, which passes the 0.5 and
				// 0.7 checks, so the size ends at 12sp. A zero-height panel gives NaN (0/0), which
				// fails every check and keeps 16sp.
				float ratio = (float) tv.getHeight() / (float) textPanel.getHeight();
				if (ratio > 0.5)
				{
					newSize = 14f;
					Hotspot.hotspotLog(TAG, "Reducing to " + newSize
							+ "sp ratio is " + ratio + ", bottom is "
							+ tv.getBottom());
				}
				if (ratio > 0.7)
				{
					Hotspot.hotspotLog(TAG, "Reducing to " + newSize
							+ "sp ratio is " + ratio + ", bottom is "
							+ tv.getBottom());
					newSize = 12f;
				}
				if (ratio > 0.9)
				{
					Hotspot.hotspotLog(TAG, "Reducing to " + newSize
							+ "sp ratio is " + ratio + ", bottom is "
							+ tv.getBottom());
					newSize = 10f;
				}
				// At a ratio above 0.95, the text also turns black as well as dropping to 10sp.
				if (ratio > 0.95)
				{
					tv.setTextColor(Color.BLACK);
				}
				// Sizes are in sp, because setTextSize(float) uses scaled pixels.
				tv.setTextSize(newSize);
				// Only resize once.
				removeOnGlobalLayoutListener(tv, this);
				Hotspot.hotspotLog(TAG, "Screen text now resized");
			}
		});
	}

	protected void setupOptionsMenu(Menu menu)
	{
		// Clearing first keeps repeated menu rebuilds from adding the settings item twice.
		menu.clear();

		menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_settings).setIcon(
				R.drawable.settings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Hotspot.hotspotLog(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);

		getActivity().setTitle(getResources().getString(R.string.app_name));

		if (menu != null)
		{
			menu.removeItem(MENU_ID_SETTINGS);
		}

		setupOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Hotspot.hotspotLog(TAG, "onOptionsItemSelected: item = "
				+ item.toString());

		// settings
		if (item.getItemId() == MENU_ID_SETTINGS)
		{
			Intent intent = new Intent();
			// The activity to open is found by class name within this app's package.
			intent.setClassName(getActivity().getPackageName(),
					getString(R.string.settings_activity_class));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Hotspot.hotspotLog(TAG, "Started settings activity");
			return true;
		} else
		{
			Hotspot.hotspotLog(TAG, "Unknown options choice");
			// Other item IDs go to the superclass, which returns false for them by default.
			return super.onOptionsItemSelected(item);
		}
	}
}
