/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixvirio.easywifi.mpcs;

class HotspotHistoryActivity$1 {
}
