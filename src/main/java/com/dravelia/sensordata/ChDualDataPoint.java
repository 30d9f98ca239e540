/*
 * Holds one x position together with the readings of channels A and B, either parsed from raw
 * field arrays with a shared type or passed in ready-made.
 */
package com.dravelia.sensordata;

public class ChDualDataPoint {

	public long x;
	public ChData a;
	public ChData b;

	ChDualDataPoint(long currentX, String[] channelAValues, String[] channelBValues, char type) {
		a = new ChData(channelAValues, type, 'A');
		b = new ChData(channelBValues, type, 'B');
		x = currentX;
	}
	
	public ChDualDataPoint(long currentX, ChData channelA, ChData channelB) {
		x = currentX;
		this.a = channelA;
		this.b = channelB;
	}
}
