package com.ixvirio.hotspot.core;

/**
 * Element type of the array that the native core returns from Hotspot.hotspotGetWifi (the Wi-Fi
 * networks it knows near a location). No caller reads an element's members.
 */
public class GetWifiResult {
}
