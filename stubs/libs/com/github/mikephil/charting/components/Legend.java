/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart is not served here).
 * Keeps the custom entries the app sets; the stand-in chart does not draw a legend.
 */
package com.github.mikephil.charting.components;

import java.util.Arrays;
import java.util.List;

public class Legend extends ComponentBase {

    private List<LegendEntry> customEntries;

    public void setCustom(LegendEntry[] entries) {
        customEntries = Arrays.asList(entries);
    }
}
