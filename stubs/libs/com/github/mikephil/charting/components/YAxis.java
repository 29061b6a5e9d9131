/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart is not served here).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
