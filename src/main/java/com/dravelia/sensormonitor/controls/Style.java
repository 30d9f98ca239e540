package com.dravelia.sensormonitor.controls;

import com.dravelia.sensormonitor.Draw;

/**
 * Class used to configure the style parameters for Button or Label.
 */
public class Style {
    /**
     * One-element arrays apply to all four sides or all three colour channels.
     */
    public int[] rounding = new int[] { 0 };
    public int[] padding = new int[] { 2 };
    public int[] bgColor = new int[] { -1 };
    public int[] textColor = new int[] { 0 };
    /**
     * A maxWidth of 0 or less turns clipping off.
     */
    public double maxWidth = 0;
    public int textAlign = Draw.LEFT;
}
