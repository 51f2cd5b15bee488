// Stand-in for the chart library's unit helper, which j.java calls and no registry serves.
package com.github.mikephil.charting.i;

import android.content.res.Resources;

public class i {

    /**
     * Converts dp to pixels by the display density.
     */
    public static float a(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
