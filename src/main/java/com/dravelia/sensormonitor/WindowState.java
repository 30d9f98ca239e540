package com.dravelia.sensormonitor;

/**
 * State of overall main frame window.
 */
public enum WindowState
{
	/**
	 * Ordinals follow declaration order, so reordering changes ordinal values.
	 */
	MINIMIZED, MAXIMIZED, NORMAL
}
