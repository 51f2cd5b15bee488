package com.github.mikephil.charting.i;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * Class that contains information about the charts current viewport settings,
 * including offsets, scale & translation levels, ...
 */
public class j {

    /**
     * contains the current scale factors
     */
    protected final Matrix a = new Matrix();
    /**
     * the rect that defines the borders of the chart-value surface (into which the actual values are drawn)
     */
    protected RectF b = new RectF();
    /**
     * chart width
     */
    protected float c = 0f;
    /**
     * chart height
     */
    protected float d = 0f;
    /**
     * minimum y scale
     */
    private float minScaleY = 1f;
    /**
     * maximum y scale
     */
    private float maxScaleY = Float.MAX_VALUE;
    /**
     * minimum x scale
     */
    private float minScaleX = 1f;
    /**
     * maximum x scale
     */
    private float maxScaleX = Float.MAX_VALUE;
    /**
     * current x scale
     */
    private float currentScaleX = 1f;
    /**
     * current y scale
     */
    private float currentScaleY = 1f;
    /**
     * current x translation
     */
    private float currentTransX = 0f;
    /**
     * current y translation
     */
    private float currentTransY = 0f;
    /**
     * left inset in pixels
     */
    private float insetLeft = 0;
    /**
     * top inset in pixels
     */
    private float insetTop = 0;
    protected float[] e_2 = new float[9];
    /**
     * temporary matrix object
     */
    protected Matrix f = new Matrix();
    /**
     * temp object (prevent useless creation)
     */
    protected final float[] g = new float[9];

    /**
     * Sets the width and height of the chart, keeping the current offsets.
     */
    public void a(float width, float height) {

        // Offsets must be read before the size changes, because the right and bottom offsets are
        // derived from the old width and height.
        float offsetLeft = a();
        float offsetTop = c();
        float offsetRight = b();
        float offsetBottom = d();

        d = height;
        c = width;

        a(offsetLeft, offsetTop, offsetRight, offsetBottom);
    }

    /**
     * Sets the rect that defines last known offsets of the chart-value surface.
     */
    public void a(float left, float top, float right, float bottom) {
        // The rect stores absolute edges, so the right and bottom offsets are subtracted from the
        // chart size. A width of 500 with a right offset of 20 gives a right edge at 480.
        b.set(left, top, c - right, d - bottom);
    }

    /**
     * Returns the offset on the left that the chart's drawing area has.
     */
    public float a() {
        return b.left;
    }

    /**
     * Returns the offset on the right that the chart's drawing area has.
     */
    public float b() {
        // A width of 500 and a right edge at 480 give an offset of 20.
        return c - b.right;
    }

    /**
     * Returns the offset at the top that the chart's drawing area has.
     */
    public float c() {
        return b.top;
    }

    /**
     * Returns the offset at the bottom that the chart's drawing area has.
     */
    public float d() {
        return d - b.bottom;
    }

    /**
     * Returns the y-position of the top edge of the chart's drawing area, which is the same as c().
     */
    public float e() {
        return b.top;
    }

    /**
     * Returns the x-position of the left edge of the chart's drawing area, which is the same as a().
     */
    public float f() {
        return b.left;
    }

    /**
     * Returns the x-position of the right edge of the chart's drawing area.
     */
    public float g() {
        return b.right;
    }

    /**
     * Returns the y-position of the bottom edge of the chart's drawing area.
     */
    public float h() {
        return b.bottom;
    }

    /**
     * Returns the width of the content rectangle.
     */
    public float i() {
        return b.width();
    }

    /**
     * Returns the height of the content rectangle.
     */
    public float j() {
        return b.height();
    }

    /**
     * Returns the content rectangle.
     */
    public RectF k() {
        // This is the live rect, not a copy, so changing it changes every offset and bound
        // computed here.
        return b;
    }

    /**
     * Returns the center point of the content rectangle.
     */
    public e l() {
        return e.a(b.centerX(), b.centerY());
    }

    /**
     * Returns the chart height.
     */
    public float m() {
        return d;
    }

    /**
     * Returns the chart width.
     */
    public float n() {
        return c;
    }

    /**
     * Returns the smallest extension (width or height) of the content rect.
     */
    public float o() {
        return Math.min(b.width(), b.height());
    }

    /**
     * Returns the current x scale factor
     */
    public float q() {
        return currentScaleX;
    }

    /**
     * Returns the current y scale factor
     */
    public float r() {
        return currentScaleY;
    }

    /**
     * Writes into the output matrix the current matrix scaled by the given factors around the given point.
     */
    public void a(float scaleX, float scaleY, float x, float y, Matrix outputMatrix) {

        outputMatrix.reset();
        outputMatrix.set(a);
        outputMatrix.postScale(scaleX, scaleY, x, y);
    }

    /**
     * Moves the top left corner of the content rect to the given point.
     */
    public void a(float[] pts, View view) {

        // Reuses the temp matrix f instead of allocating a new one, so its earlier contents are
        // overwritten.
        Matrix save = f;
        save.reset();
        save.set(a);

        float xOffset = pts[0] - a();
        float yOffset = pts[1] - c();

        // Shifting by the negative distance moves the given point onto the content's top-left
        // corner. A point at x 150 with a left offset of 50 shifts everything 100 to the left.
        save.postTranslate(-xOffset, -yOffset);

        a(save, view, true);
    }

    /**
     * Call with caution, as the matrix is directly reset to match the provided matrix.
     */
    public Matrix a(Matrix newMatrix, View chart, boolean invalidate) {

        // The matrix is copied in and clamped in place. The clamped values are then written back
        // into the caller's matrix, so the argument is modified as well as returned.
        a.set(newMatrix);

        // make sure scale and translation are within their bounds
        a(a, b);

        if (invalidate) {
            chart.invalidate();
        }

        newMatrix.set(a);

        return newMatrix;
    }

    /**
     * Limits the scale and translation of the provided matrix to their bounds.
     */
    public void a(Matrix matrix, RectF content) {

        // check if translation goes out of bounds
        float[] vals = g;
        // Only the two scale entries and the two translation entries are changed below; the other
        // entries read here go back unchanged.
        matrix.getValues(vals);

        float tx = vals[Matrix.MTRANS_X];
        float ty = vals[Matrix.MTRANS_Y];
        float scaleX = vals[Matrix.MSCALE_X];
        float scaleY = vals[Matrix.MSCALE_Y];

        // Each scale is clamped into its minimum-to-maximum range, and the minimums are never
        // below 1.
        currentScaleX = Math.min(Math.max(minScaleX, scaleX), maxScaleX);
        currentScaleY = Math.min(Math.max(minScaleY, scaleY), maxScaleY);

        float width = 0;
        float height = 0;

        // Without a content rect the width and height stay 0, so translation is limited by the
        // insets alone.
        if (content != null) {
            width = content.width();
            height = content.height();
        }

        // X translation runs from minus the overflow width up to the left inset. A width of 400 at
        // scale 2 with no inset allows -400 to 0.
        currentTransX = Math.min(Math.max(tx, -width * (currentScaleX - 1f) - insetLeft), insetLeft);
        // Y translation uses the opposite sign, running from minus the top inset up to the
        // overflow height. A height of 300 at scale 2 with no inset allows 0 to 300.
        currentTransY = Math.max(Math.min(ty, height * (currentScaleY - 1f) + insetTop), -insetTop);

        vals[Matrix.MTRANS_X] = currentTransX;
        vals[Matrix.MSCALE_X] = currentScaleX;
        vals[Matrix.MTRANS_Y] = currentTransY;
        vals[Matrix.MSCALE_Y] = currentScaleY;

        matrix.setValues(vals);
    }

    /**
     * Sets the minimum x scale (at least 1).
     */
    public void a(float xScale) {

        // Values below 1 are raised to 1, and the current matrix is re-clamped at once so it obeys
        // the new bound.
        if (xScale < 1)
            xScale = 1;

        minScaleX = xScale;

        a(a, b);
    }

    /**
     * Sets the maximum x scale (0 means unlimited).
     */
    public void b(float xScale) {

        // Only exactly 0 means unlimited; any other value is stored as given.
        if (xScale == 0)
            xScale = Float.MAX_VALUE;

        maxScaleX = xScale;

        a(a, b);
    }

    /**
     * Sets the minimum y scale (at least 1).
     */
    public void c(float yScale) {

        if (yScale < 1)
            yScale = 1;

        minScaleY = yScale;

        a(a, b);
    }

    /**
     * Sets the maximum y scale (0 means unlimited).
     */
    public void d(float yScale) {

        if (yScale == 0)
            yScale = Float.MAX_VALUE;

        maxScaleY = yScale;

        a(a, b);
    }

    /**
     * Returns the touch matrix.
     */
    public Matrix p() {
        // Changes made directly on the returned matrix skip the clamping done by the setters.
        return a;
    }

    /**
     * Returns true if x lies within the left and right bounds.
     */
    public boolean e(float x) {
        return g(x) && h(x);
    }

    /**
     * Returns true if y lies within the top and bottom bounds.
     */
    public boolean f(float y) {
        return i(y) && j(y);
    }

    public boolean b(float x, float y) {
        return e(x) && f(y);
    }

    public boolean g(float x) {
        // The left and right checks allow 1 pixel of slack; the top and bottom checks allow none.
        return b.left <= x + 1f;
    }

    public boolean h(float x) {

        // cut to two decimals
        x *= 100;
        // The int cast truncates toward zero, so 480.567 becomes 480.56 and -1.239 becomes -1.23.
        // Products beyond the int range saturate.
        x = (int) x;
        x /= 100;

        return b.right >= x - 1f;
    }

    public boolean i(float y) {
        return b.top <= y;
    }

    public boolean j(float y) {

        // cut to two decimals
        y *= 100;

        y = (int) y;
        y /= 100;

        return b.bottom >= y;
    }

    /**
     * Returns true if fully zoomed out on both axes.
     */
    public boolean s() {
        return u() && t();
    }

    /**
     * Returns true if fully zoomed out on the y-axis.
     */
    public boolean t() {
        // The y-axis counts as fully zoomed out only when its scale is at the minimum and that
        // minimum is 1.
        if (!(currentScaleY > minScaleY) && !(minScaleY > 1))
            return true;
        else
            return false;
    }

    /**
     * Returns true if fully zoomed out on the x-axis.
     */
    public boolean u() {
        if (!(currentScaleX > minScaleX) && !(minScaleX > 1))
            return true;
        else
            return false;
    }

    /**
     * Sets the left inset, given in dp.
     */
    public void k(float insetLeft) {
        this.insetLeft = i.a(insetLeft);
    }

    /**
     * Sets the top inset, given in dp.
     */
    public void l(float insetTop) {
        this.insetTop = i.a(insetTop);
    }

    public boolean v() {
        // True when neither inset is positive.
        return insetLeft <= 0 && insetTop <= 0;
    }

    /**
     * Returns true if zoomed in on the x-axis.
     */
    public boolean w() {
        return currentScaleX > minScaleX;
    }

    /**
     * Returns true if the x-axis can be zoomed in further.
     */
    public boolean x() {
        return currentScaleX < maxScaleX;
    }

    /**
     * Returns true if zoomed in on the y-axis.
     */
    public boolean y() {
        return currentScaleY > minScaleY;
    }

    /**
     * Returns true if the y-axis can be zoomed in further.
     */
    public boolean z() {
        return currentScaleY < maxScaleY;
    }
}
