/*
 * Callback a slider button uses to report its index when clicked.
 */
package com.ixvirio.curator;

public interface Slideable {
	public void setSliderPosition(int index, boolean fromUpdate);
}
