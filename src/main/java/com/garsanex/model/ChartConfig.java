package com.garsanex.model;

import com.util.HitRect;

/**
 * Where ChartDrawer draws: the pane rectangle and the centre x of each visible bar slot.
 */
public class ChartConfig {
	public HitRect chartRect;
	public float[] xPositions;
}
