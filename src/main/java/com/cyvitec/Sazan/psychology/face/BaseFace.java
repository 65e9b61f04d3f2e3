/*
 * Draws a cartoon face on a Canvas in fixed pixel coordinates and blends between face variants.
 * The face is a black-ringed colored circle with a soft white glow, two fixed eyes, and three
 * cubic Bézier curves: the mouth and two eyebrows. Subclasses set the curves through four-point
 * control arrays, offsets and faceColor. hornSize and nimbusSize fade in red horns and a golden
 * ring above the face. All drawing reuses three shared Paint objects, so each helper sets its own
 * color, width and alpha before drawing and resets alpha afterwards. FacesInterpolator mixes two
 * faces point by point into a new face.
 */
package com.cyvitec.Sazan.psychology.face;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BaseFace {

    static final float BASE_RADIUS = 200;
    static final float BASE_CENTERX = 200;
    static final float BASE_CENTERY = 200;

    /**
     * The outer circle has radius 200 at (200, 230), and the face fill has radius 190. This leaves
     * a 10-pixel black ring, so the face covers x 0..400 and y 30..430.
     */
    final float widgetRadius = 200;
    final float widgetSizeFace = 190;
    final float widgetBlurRadius = 150;
    final float widgetSizeBlur = 100;

    final float widgetCenterX = 200;
    final float widgetCenterY = 230;
    /**
     * widgetSizeFrac is final and equal to 1, so the glow branch in draw always runs.
     */
    final float widgetSizeFrac = 1;

    protected int faceColor = Color.BLACK;

    /**
     * Each pair of arrays holds one cubic curve: index 0 is the start, 1 and 2 are the control
     * points, and 3 is the end. Subclasses replace these arrays, and every draw and interpolate
     * loop reads indexes 0..3, so each array needs at least four entries.
     */
    protected float mouthCtrlPointsX[] = { 0, 0, 0, 0 };
    protected float mouthCtrlPointsY[] = { 0, 0, 0, 0 };
    protected float eyebLCtrlPointsX[] = { 0, 0, 0, 0 };
    protected float eyebLCtrlPointsY[] = { 0, 0, 0, 0 };
    protected float eyebRCtrlPointsX[] = { 0, 0, 0, 0 };
    protected float eyebRCtrlPointsY[] = { 0, 0, 0, 0 };

    /**
     * These are added to the curves at draw time. The right eyebrow reuses the left eyebrow's
     * offsets.
     */
    protected float offsetMouthX, offsetMouthY;
    protected float offsetLEyeBX, offsetLEyeBY;

    protected Paint paintFill;
    protected Paint paintFillMasked;
    protected Paint paintLines;

    /**
     * Progress values where 0, the default, leaves the horns and nimbus fully transparent, and 1
     * shows them at full size.
     */
    private float hornSize = 0;
    private float nimbusSize = 0;

    /**
     * Creates the three shared paints: a solid fill, a fill that later gets a blur mask for the
     * glow, and a stroke paint for outlines and curves.
     */
    protected BaseFace()
    {
        super();
        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFillMasked = new Paint();
        paintFillMasked.setStyle(Paint.Style.FILL);
        paintLines = new Paint();
        paintLines.setStyle(Paint.Style.STROKE);
        offsetMouthX = 0;
        offsetMouthY = 0;
        offsetLEyeBX = 0;
        offsetLEyeBY = 0;
    }

    // Copy constructor used by FacesInterpolator
    private BaseFace(BaseFace src) {
        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFillMasked = new Paint();
        paintFillMasked.setStyle(Paint.Style.FILL);
        paintLines = new Paint();
        paintLines.setStyle(Paint.Style.STROKE);

        offsetMouthX = src.offsetMouthX;
        offsetMouthY = src.offsetMouthY;
        offsetLEyeBX = src.offsetLEyeBX;
        offsetLEyeBY = src.offsetLEyeBY;
        faceColor    = src.faceColor;

        // The values are copied into this object's own fresh arrays, so the result shares no
        // arrays with src. hornSize and nimbusSize are not copied and start at 0.
        System.arraycopy(src.mouthCtrlPointsX, 0, mouthCtrlPointsX, 0, 4);
        System.arraycopy(src.mouthCtrlPointsY, 0, mouthCtrlPointsY, 0, 4);
        System.arraycopy(src.eyebLCtrlPointsX, 0, eyebLCtrlPointsX, 0, 4);
        System.arraycopy(src.eyebLCtrlPointsY, 0, eyebLCtrlPointsY, 0, 4);
        System.arraycopy(src.eyebRCtrlPointsX, 0, eyebRCtrlPointsX, 0, 4);
        System.arraycopy(src.eyebRCtrlPointsY, 0, eyebRCtrlPointsY, 0, 4);
    }

    /**
     * Read on every draw. For example, 0.05 draws the horns at half opacity and 1 draws them fully
     * grown.
     */
    public void setHornSize(float size)
    {
        hornSize = size;
    }

    public void setNimbusSize(float size)
    {
        nimbusSize = size;
    }

    /**
     * For CholFace the start point becomes (109 + 20, 299 + 0 + 30) = (129, 329).
     */
    protected void drawMouth(Canvas c)
    {
        Path path = new Path();
        paintLines.setColor(Color.BLACK);
        paintLines.setStrokeWidth(10);

        // With k = 1, scaling about the widget center (200, 230) does nothing, so xPoints and
        // yPoints equal the control points. Another k would shrink or grow the mouth around that
        // center.
        float k = 1;

        float xPoints[] = { 0, 0, 0, 0 };
        float yPoints[] = { 0, 0, 0, 0 };

        for ( int q = 0; q<4; q++)
        {
            xPoints[q] = (mouthCtrlPointsX[q] - widgetCenterX)*k + widgetCenterX;
            yPoints[q] = (mouthCtrlPointsY[q] - widgetCenterY)*k + widgetCenterY;
        }

        float xOffset = 0 + offsetMouthX;
        // The extra 30 moves every mouth point down by 30 pixels on top of offsetMouthY.
        float yOffset = 0 + 30 + offsetMouthY;
        k = 1;
        path.moveTo(xOffset + xPoints[0]*k, yOffset + yPoints[0]*k);
        path.cubicTo(xOffset + xPoints[1]*k, yOffset + yPoints[1]*k,
                xOffset + xPoints[2]*k, yOffset + yPoints[2]*k,
                xOffset + xPoints[3]*k, yOffset + yPoints[3]*k);
        c.drawPath(path,paintLines);

    }
    /**
     * For CholFace the start point becomes (219 - 100, 248 - 140 + 30) = (119, 138).
     */
    protected void drawLEyeB(Canvas c)
    {
        Path path = new Path();
        paintLines.setColor(Color.BLACK);
        paintLines.setStrokeWidth(8);

        float k = 1;

        float xPoints[] = { 0, 0, 0, 0 };
        float yPoints[] = { 0, 0, 0, 0 };

        for ( int q = 0; q<4; q++)
        {
            xPoints[q] = (eyebLCtrlPointsX[q] - widgetCenterX)*k + widgetCenterX;
            yPoints[q] = (eyebLCtrlPointsY[q] - widgetCenterY)*k + widgetCenterY;
        }

        float xOffset = 0 + offsetLEyeBX;
        float yOffset = 0 + 30 + offsetLEyeBY;
        k = 1;
        path.moveTo(xOffset + xPoints[0]*k, yOffset + yPoints[0]*k);
        path.cubicTo(xOffset + xPoints[1]*k, yOffset + yPoints[1]*k,
                xOffset + xPoints[2]*k, yOffset + yPoints[2]*k,
                xOffset + xPoints[3]*k, yOffset + yPoints[3]*k);
        c.drawPath(path,paintLines);

    }

    /**
     * draw passes offset 130. For CholFace the start point becomes (219 - 100 + 130, 256 - 140 +
     * 30) = (249, 146).
     */
    protected void drawREyeB(Canvas c, float offset)
    {
        Path path = new Path();
        paintLines.setColor(Color.BLACK);
        paintLines.setStrokeWidth(8);

        float k = 1;

        float xPoints[] = { 0, 0, 0, 0 };
        float yPoints[] = { 0, 0, 0, 0 };

        for ( int q = 0; q<4; q++)
        {
            xPoints[q] = (eyebRCtrlPointsX[q] - widgetCenterX)*k + widgetCenterX;
            yPoints[q] = (eyebRCtrlPointsY[q] - widgetCenterY)*k + widgetCenterY;
        }

        // the right eyebrow shares the left eyebrow's offsets, shifted by the given amount
        float xOffset = 0 + offsetLEyeBX;
        float yOffset = 0 + 30 + offsetLEyeBY;
        k = 1;
        path.moveTo(xOffset + xPoints[0]*k + offset, yOffset + yPoints[0]*k);
        path.cubicTo(xOffset + xPoints[1]*k + offset, yOffset + yPoints[1]*k,
                xOffset + xPoints[2]*k + offset, yOffset + yPoints[2]*k,
                xOffset + xPoints[3]*k + offset, yOffset + yPoints[3]*k);
        c.drawPath(path,paintLines);

    }

    /**
     * val controls both the shape and the fade. Ymiddle is lerp(-90, 40, val), so the second y
     * point goes from 257 at val 0 to 127 at val 1, which stretches the horn upward.
     */
    protected void drawLHorn(Canvas c, float val)
    {
        int hornColor = Color.RED;

        float Ymiddle = -90*(1-val) + 40*val;
        int hornAlpha = 255;
        // Alpha ramps linearly over the first tenth of the range. For example, val 0.05 gives
        // lerp(0, 255, 0.5) = 127, and val 0 gives an invisible horn.
        if ( val <= 0.1f )
        {
            hornAlpha = (int) FacesInterpolator.lerp(0,255,val/0.1f);
        }

        Path path = new Path();
        paintLines.setColor(Color.BLACK);
        // setColor also replaces alpha, so alpha must be set after the color or the fade would be
        // lost.
        paintLines.setAlpha(hornAlpha);
        paintLines.setStrokeWidth(8);

        float k = 1;

        float xPoints[] = { 187, 225, 209, 232 };
        float yPoints[] = { 279, 167 - Ymiddle, 222, 250 };

        // These offsets place the left horn's start at (187 - 120, 279 - 190) = (67, 89), above
        // the top left of the face.
        float xOffset = -120;
        float yOffset = -190;
        k = 1;
        path.moveTo(xOffset + xPoints[0]*k, yOffset + yPoints[0]*k);
        path.cubicTo(xOffset + xPoints[1]*k, yOffset + yPoints[1]*k,
                xOffset + xPoints[2]*k, yOffset + yPoints[2]*k,
                xOffset + xPoints[3]*k, yOffset + yPoints[3]*k);
        // Closing the path gives the fill a bounded shape between the curve's start and end.
        path.close();

        paintFill.setColor(hornColor);
        paintFill.setAlpha(hornAlpha);
        c.drawPath(path,paintFill);
        c.drawPath(path,paintLines);
        // Alpha is reset because later helpers share these paints, and some of them set a color
        // without setting alpha again.
        paintLines.setAlpha(255);
        paintFill.setAlpha(255);

    }
    /**
     * Mirrors the left horn: the points run in the opposite order and are shifted 130 right, so
     * the start is at (159 + 130, 250 - 190) = (289, 60).
     */
    protected void drawRHorn(Canvas c, float val)
    {
        int hornColor = Color.RED;

        float Ymiddle = -90*(1-val) + 40*val;
        int hornAlpha = 255;
        if ( val <= 0.1f )
        {
            hornAlpha = (int) FacesInterpolator.lerp(0,255,val/0.1f);
        }

        Path path = new Path();
        paintLines.setColor(Color.BLACK);
        paintLines.setAlpha(hornAlpha);
        paintLines.setStrokeWidth(8);

        float k = 1;

        float xPoints[] = { 159, 182, 166, 204 };
        float yPoints[] = { 250, 222, 167 - Ymiddle, 279 };

        float xOffset = 130;
        float yOffset = -190;
        k = 1;
        path.moveTo(xOffset + xPoints[0]*k, yOffset + yPoints[0]*k);
        path.cubicTo(xOffset + xPoints[1]*k, yOffset + yPoints[1]*k,
                xOffset + xPoints[2]*k, yOffset + yPoints[2]*k,
                xOffset + xPoints[3]*k, yOffset + yPoints[3]*k);
        path.close();

        paintFill.setColor(hornColor);
        paintFill.setAlpha(hornAlpha);
        c.drawPath(path,paintFill);
        c.drawPath(path,paintLines);
        paintLines.setAlpha(255);
        paintFill.setAlpha(255);
    }
    /**
     * The ring widens as value grows. value 0 spans x 100..300, value 0.5 spans 55..345, and value
     * 1 spans 10..390, always between y 10 and 60. The alpha fade matches the horns.
     */
    protected void drawNimbus(Canvas c, float value)
    {
        int nimbyAlpha = 255;
        if ( value <= 0.1f )
        {
            nimbyAlpha = (int) FacesInterpolator.lerp(0,255,value/0.1f);
        }

        float leftMiddle = 100*(1-value)+10*value;
        float rightMiddle = 300*(1-value)+390*value;

        // The ring is drawn twice on the same oval: an 18-pixel black stroke, then a 14-pixel
        // orange stroke over it, which leaves a 2-pixel black edge on each side.
        paintLines.setStrokeWidth(18);
        paintLines.setColor(Color.BLACK);
        paintLines.setAlpha(nimbyAlpha);
        c.drawOval(new RectF(leftMiddle, 10, rightMiddle, 60), paintLines);
        paintLines.setStrokeWidth(14);
        paintLines.setColor(Color.rgb(233,163,29));
        paintLines.setAlpha(nimbyAlpha);
        c.drawOval(new RectF(leftMiddle, 10, rightMiddle, 60), paintLines);

        paintLines.setAlpha(255);
    }


    /**
     * Later steps paint over earlier ones, so the order is the ring, face fill, glow, eyes,
     * curves, then horns and nimbus on top.
     */
    public void draw(Canvas c)
    {
        paintFill.setColor(Color.BLACK);
        c.drawCircle(
                (widgetCenterX),
                (widgetCenterY),
                (widgetRadius),
                paintFill);
        paintFill.setColor(faceColor);
        c.drawCircle(
                (widgetCenterX),
                (widgetCenterY),
                (widgetSizeFace),
                paintFill);

        // A new BlurMaskFilter with radius 150 is set on each draw. It spreads the radius-100
        // white circle into a soft glow.
        if ( widgetSizeFrac >= 1) {
            paintFillMasked.setColor(Color.WHITE);
            paintFillMasked.setMaskFilter(new BlurMaskFilter(widgetBlurRadius, BlurMaskFilter.Blur.NORMAL));
            c.drawCircle(
                    (widgetCenterX),
                    (widgetCenterY),
                    (widgetSizeBlur),
                    paintFillMasked);
        }

        paintFill.setColor(Color.BLACK);
        // The eyes use fixed ovals and do not move with any face variant or interpolation.
        c.drawOval(new RectF(120 , 150, 150 , 220), paintFill);
        c.drawOval(new RectF(250 , 150, 280 , 220), paintFill);

        drawMouth(c);
        drawLEyeB(c);
        drawREyeB(c,130);

        // Both horns and the nimbus are drawn on every call; at size 0 they have alpha 0 and stay
        // invisible.
        drawLHorn(c,hornSize);
        drawRHorn(c,hornSize);
        drawNimbus(c,nimbusSize);
    }

    /**
     * Holds only static helpers, and being abstract it is never instantiated.
     */
    public static abstract class FacesInterpolator
    {
        /**
         * value 0 gives l, and 1 gives r. The color is mixed per RGB channel with truncation, so
         * red (255, 0, 0) and green (0, 255, 0) at 0.5 give (127, 127, 0). Color.rgb makes the
         * result opaque.
         */
        public static BaseFace interpolateFaces(BaseFace l, BaseFace r, float value)
        {
            // Starts from a copy of l, so any field not blended below keeps l's value.
            BaseFace ret = new BaseFace(l);
            int r1 = Color.red(l.faceColor);
            int g1 = Color.green(l.faceColor);
            int b1 = Color.blue(l.faceColor);

            int r2 = Color.red(r.faceColor);
            int g2 = Color.green(r.faceColor);
            int b2 = Color.blue(r.faceColor);

            int r3, g3, b3;
            r3 = (int) lerp(r1,r2,value);
            g3 = (int) lerp(g1,g2,value);
            b3 = (int) lerp(b1,b2,value);

            ret.faceColor = Color.rgb(r3,g3,b3);

            ret.offsetMouthX =  lerp(l.offsetMouthX,  r.offsetMouthX,  value);
            ret.offsetMouthY =  lerp(l.offsetMouthY,  r.offsetMouthY,  value);
            ret.offsetLEyeBX = lerp(l.offsetLEyeBX,   r.offsetLEyeBX,  value);
            ret.offsetLEyeBY = lerp(l.offsetLEyeBY,   r.offsetLEyeBY,  value);

            for ( int q = 0; q < 4; q++)
            {
                ret.mouthCtrlPointsX[q] = lerp(   l.mouthCtrlPointsX[q],  r.mouthCtrlPointsX[q],  value);
                ret.mouthCtrlPointsY[q] = lerp(   l.mouthCtrlPointsY[q],  r.mouthCtrlPointsY[q],  value);
                ret.eyebLCtrlPointsX[q] = lerp(   l.eyebLCtrlPointsX[q],  r.eyebLCtrlPointsX[q],  value);
                ret.eyebLCtrlPointsY[q] = lerp(   l.eyebLCtrlPointsY[q],  r.eyebLCtrlPointsY[q],  value);
                ret.eyebRCtrlPointsX[q] = lerp(   l.eyebRCtrlPointsX[q],  r.eyebRCtrlPointsX[q],  value);
                ret.eyebRCtrlPointsY[q] = lerp(   l.eyebRCtrlPointsY[q],  r.eyebRCtrlPointsY[q],  value);
            }
            return ret;
        }

        /**
         * Values of f outside 0..1 extrapolate past l or r, because nothing clamps f.
         */
        public static float lerp(float l, float r, float f)
        {
            return (1-f)*l + r*f;
        }
    }

}
