// Stand-in for the chart library's point class, which j.java calls and no registry serves.
package com.github.mikephil.charting.i;

/**
 * A point with x and y.
 */
public class e {

    public float x;
    public float y;

    public static e a(float x, float y) {
        e point = new e();
        point.x = x;
        point.y = y;
        return point;
    }
}
