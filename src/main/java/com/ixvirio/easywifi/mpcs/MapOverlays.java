package com.ixvirio.easywifi.mpcs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map marker layer. A cluster overlay zooms in on tap, and any other overlay opens a bubble with
 * its location data.
 */
public class MapOverlays extends ItemizedOverlay {

	// Marker height
	private static final int MARKER_HEIGHT = 43;
	
	// This is the marker icon used for map overlays
	private Drawable mMarker = null;
	
	// Is this a cluster marker?
	private boolean mIsCluster = false;
	
	// Need to know to position a bubble
	private static Point mCaptionPoint = null;

	// These are from the most recent tap
	private static int mTappedLat = 0;
	private static int mTappedLon = 0;
	
	// Whether shadows are drawn
	private boolean mDoShadows = true;
	
    // Each marker has a OverlayItem associated with it
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private boolean mDisableShadow = false;
	
	// Pointer to the context of the MapView which instantiated this class
	private final Context mContext;
	
	// Pointer to the MapView which instantiated this class
	private final HotspotMapActivity mMap;
	
	// Need the canvas here
	private Canvas mCanvas = null;
	
	// Location data passed to the bubble on tap
	HashMap mOverlayListItem = null;

	private GeoPoint mBubbleGeoPointOrig = null;

   /**
    * Default constructor
    * @param context The map activity that instantiated this class
    * @param defaultMarker Default marker
    * @param mCluster Is this a cluster marker?
    * @param overlayListItem Location data for the bubble
    */
    public MapOverlays(Context context,Drawable defaultMarker,
    					boolean mCluster, HashMap overlayListItem) {
    	// boundCenterBottom anchors the marker's bottom-center on its GeoPoint, so the pin tip
    	// marks the spot.
    	super(boundCenterBottom(defaultMarker));
    	mContext = context;
    	mMap = (HotspotMapActivity) mContext;
    	mMarker = defaultMarker;
    	// mIsCluster, mMarker and mDoShadows belong to this overlay alone, so each overlay keeps
    	// its own values.
    	mIsCluster = mCluster;
    	mOverlayListItem = overlayListItem;
    	
    	// This really would be defaulted on, but in a cluster
    	// the shadow has already been drawn by the tap region itself
    	if (mIsCluster) {
    		mDoShadows = false;
    	}
    	else {
    		mDoShadows = true;
    	}
    	mDisableShadow = false;
   }

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {
		// Called by populate(). i ranges over mOverlays and must agree with size().
		return mOverlays.get(i);
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#size()
	 */
	
	public int size() {
		return mOverlays.size();
	}

	/**
	 * Override to init the dialogue based on what marker was selected.
	 */
	@Override
	protected boolean onTap(int i) {
		OverlayItem oi = mOverlays.get(i);
		
		// GeoPoint of the tapped marker
        final GeoPoint gp=oi.getPoint();
        oi.getSnippet();
		mTappedLat = gp.getLatitudeE6();
		mTappedLon = gp.getLongitudeE6();

		if (mIsCluster) {
			// Cluster - zoom in on the tapped location instead of showing a Dialog
			
			Hotspot.mShowMapDialog = false;

			// Recenter using the lat and lon
		    try {
				Activity a = (Activity) HotspotMapActivity.mContext;
				MapView mapView = (MapView) a.findViewById(R.id.mapview);
				MapController mc = mapView.getController();

				// Example: at zoom 12 with a max of 21 the tap zooms to 15, and at 20 it stops at
				// 21.
				int curZoomLevel = mapView.getZoomLevel();
				int maxZoomLevel = mapView.getMaxZoomLevel();
				
				mc.animateTo(gp, new Runnable(){
					public void run()
					{
						// Runs after the pan animation ends, then rebuilds the markers for the new
						// zoom.
						int newZoomLevel = Math.min(maxZoomLevel, curZoomLevel + 3);
						mc.setZoom(newZoomLevel);
						HotspotMapActivity map_a = (HotspotMapActivity) a;
						map_a.updateMapMarkers();
					}
				});
		    }
		    catch(Exception e) {
		    	// Failures are only logged, and the tap is still reported as handled.
		    	Log.d("HotspotMapOverlay","Exception " + e);
		    }
		}
		else {
			Log.d("HotspotMapOverlay","Trigger Bubble");

			// The policy on showing a Dialog is set to true
			Hotspot.mShowMapDialog = true;
			
			// Popup a bubble above the tapped point on the map
			Activity a = (Activity) HotspotMapActivity.mContext;
			MapView mapView = (MapView) a.findViewById(R.id.mapview);
			MapController mc = mapView.getController();
			
			Point point = new Point();
			mapView.getProjection().toPixels(gp, point);

			HotspotMapActivity map_a = (HotspotMapActivity) a;
			// The bubble gets this overlay's single data map, whatever item index was tapped.
			map_a.triggerBubble(gp, mOverlayListItem);
		}
		// Returning true consumes the tap so overlays beneath do not also handle it.
		return(true);
	}

	/**
	 * Draw the markers to the canvas with shadow.
	 * @param canvas The canvas to draw to
	 * @param mapView A pointer to the Google MapView that instantiated the class
	 * @param shadow Should shadows be drawn for the marker or not?
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	
		// Cluster markers force shadows off
		if ((shadow) && (!mDoShadows)) {
			// Only the shadow pass is skipped. The marker pass still draws.
			;
		}
		else {
			if ((shadow) && (mDisableShadow)){
				;
			}
			else {
				super.draw(canvas, mapView, shadow);
				
				boundCenterBottom(mMarker);
				mCanvas = canvas;
			}
		}
	} // end of draw
	
	/**
	 * Add an OverlayItem to m associated with the marker.
	 * @param overlay Add the OverlayItem to m associated with the marker.
	 */
	public void addOverlay(OverlayItem overlay) {
		synchronized (mOverlays) {
		    mOverlays.add(overlay);
		}
		// populate() must follow any change so the overlay re-reads its items through size() and
		// createItem().
		populate();
	}
	
	/**
	 * Remove all OverlayItems from m.
	 */
	public void removeAll() {
		synchronized (mOverlays) {
			mOverlays.clear();
			populate();
		}
	}

	/**
	 * Disable the overlay shadow on the marker (done automatically for cluster).
	 */
	public void disableOverlayShadow()
	{
		mDisableShadow = true;
	}
	
	public void setOriginalPoint(GeoPoint p) {
		mBubbleGeoPointOrig = p;
	}
}
