/*
 * Robolectric tests that pin the numbers class j returns. Every test starts from the same setup
 * built by viewport(), with 500 and 400 followed by 50, 10, 20 and 30.
 */
package com.github.mikephil.charting.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewportTest {

    private static j viewport() {
        j viewport = new j();
        viewport.a(500f, 400f);
        viewport.a(50f, 10f, 20f, 30f);
        return viewport;
    }

    @Test
    public void sizeChangeKeepsTheOffsets() {
        j viewport = viewport();
        // The expected right and bottom are 500 − 20 = 480 and 400 − 30 = 370.
        assertEquals(new RectF(50f, 10f, 480f, 370f), viewport.k());

        viewport.a(600f, 500f);

        // The same subtraction on 600 and 500 gives 580 and 470, and the expected 460 is 470 − 10.
        assertEquals(new RectF(50f, 10f, 580f, 470f), viewport.k());
        assertEquals(20f, viewport.b(), 0f);
        assertEquals(30f, viewport.d(), 0f);
        assertEquals(460f, viewport.j(), 0f);
    }

    @Test
    public void scaleAndTranslationAreClamped() {
        j viewport = viewport();
        viewport.b(4f);
        Matrix matrix = new Matrix();
        matrix.setScale(10f, 0.5f);
        matrix.postTranslate(-5000f, 5000f);

        viewport.a(matrix, null, false);

        float[] values = new float[9];
        matrix.getValues(values);
        // The expected 4 and 1 replace the matrix's 10 and 0.5. The expected X shift is 430 × 4 −
        // 430 = 1290, to the left.
        assertEquals(4f, viewport.q(), 0f);
        assertEquals(1f, viewport.r(), 0f);
        // X may move left by the overflow of the 430-pixel content at scale 4; Y has no overflow at scale 1.
        assertEquals(-1290f, values[Matrix.MTRANS_X], 0f);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0f);
        assertTrue(viewport.w());
        assertFalse(viewport.x());
        assertTrue(viewport.t());
    }

    @Test
    public void boundsChecksAllowOnePixelOnlyLeftAndRight() {
        j viewport = viewport();

        // The expected results allow points up to one pixel outside the 50 and 480 edges: 49.5 and
        // 481.009 pass, while 48.9 and 481.5 fail. At the 10 and 370 edges, points just 0.1 and
        // 0.01 outside already fail.
        assertTrue(viewport.e(49.5f));
        assertFalse(viewport.e(48.9f));
        assertTrue(viewport.h(481.009f));
        assertFalse(viewport.h(481.5f));
        assertFalse(viewport.f(9.9f));
        assertFalse(viewport.f(370.01f));
        assertTrue(viewport.b(100f, 100f));
    }
}
