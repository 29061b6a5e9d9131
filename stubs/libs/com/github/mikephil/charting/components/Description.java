/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart is not served here).
 * Only its enabled flag is set by the app; the stand-in chart draws no description.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
