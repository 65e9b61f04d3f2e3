package com.cyvitec.Sazan.psychology.Scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.cyvitec.Sazan.psychology.ResultsData;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.Scales;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.ScalesType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultyScalesDiagramsTest {
    static final ScalesType[] EYSENCK = {ScalesType.EXTRAVERSIN, ScalesType.NEUROTICISM, ScalesType.PSYCHOLOTISM};
    static final int BLUE = 0xFF0000FF;
    static final int GREEN = 0xFF00FF00;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Weights of extraversion, neuroticism, psychoticism and, when given, of sensing (off this diagram). */
    private static Scales point(double... weights) {
        ScalesType[] types = {ScalesType.EXTRAVERSIN, ScalesType.NEUROTICISM, ScalesType.PSYCHOLOTISM, ScalesType.MBTI_SENSING};
        // copyOf cuts the types to the number of weights, so three weights give the Eysenck scales
        // only, and a fourth adds sensing.
        Scales point = new Scales(Arrays.copyOf(types, weights.length));
        for (int i = 0; i != weights.length; ++i) {
            // Each scale's weight is the first element of its array.
            point.getScales().get(Scales.Type2String(types[i]))[0] = weights[i];
        }
        return point;
    }

    /** The pixel where a weight of extraversion lies: a 1000 wide diagram has that axis at y 500, from x 50 to 950. */
    private static int extraversion(Bitmap diagram, double weight) {
        // For example, a weight of 0.25 lands at x 275 and 0.9 at x 860.
        return diagram.getPixel((int) (50 + weight * 900), 500);
    }

    private Bitmap draw(List<Scales> points) {
        // The stored result, drawn in blue; its date is the epoch.
        ResultsData result = new ResultsData(mApp, point(0.25, 0.75, 0.6), BLUE, new Date(0));
        return new MultyScalesDiagrams(mApp, 1000, EYSENCK).MultyScalesDiagrams(points, Collections.singletonList(result));
    }

    @Test
    public void aResultIsDrawnInItsColourAndTheFirstBrowsingPointInGreen() {
        Bitmap diagram = draw(Collections.singletonList(point(0.9, 0.3, 0.2, 0.1)));
        assertEquals(BLUE, extraversion(diagram, 0.25));
        assertEquals(GREEN, extraversion(diagram, 0.9));
        // one browsing point: nothing between it and where a later one would pull it
        assertNotEquals(GREEN, extraversion(diagram, 0.8));
        // legend rows under the diagram: the result, yours, your dual, the browsing data
        assertEquals(1000 + 2 * 57 * 4 + 1, diagram.getHeight());
    }

    @Test
    public void laterBrowsingPointsPullAnArrowFromTheFirst() {
        Bitmap diagram = draw(Arrays.asList(point(0.9, 0.3, 0.2, 0.1), point(0.5, 0.3, 0.2, 0.1)));
        // 40% of the way from 0.9 towards 0.5 ends at 0.74
        assertEquals(GREEN, extraversion(diagram, 0.8));
        assertNotEquals(GREEN, extraversion(diagram, 0.7));
    }
}
