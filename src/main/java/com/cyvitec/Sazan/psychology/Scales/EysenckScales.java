/*
 * Renders Eysenck personality charts as bitmaps: a two-axis extraversion/neuroticism chart and a
 * one-axis psychoticism strip. drawBase paints a white square with a grid and centre axes
 * (add2DNet), a green ring and five asset images. EysenkCanvas draws on a fresh base in a fixed
 * order: each ResultsData as an icon placed by its scale weights, then each Scales point as a
 * green disc, then the axis and temperament labels (add2DDescriprion). psychoticismCanvas follows
 * the same order over an asset image instead of a drawn base. A weight of 0 maps to one edge of
 * the plotting area and 1 to the other; the area is inset on every side by culcShift.
 */
package com.cyvitec.Sazan.psychology.Scales;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.ResultDescriptionItem;
import com.cyvitec.Sazan.psychology.ResultsData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public class EysenckScales {

    private static final String TAG = "EysenckScales";
    private Context mContext;
    /**
     * Width and height in pixels of the square bitmaps built by drawBase; every layout value of
     * the two-axis chart is derived from it.
     */
    int mCanvasSize;

    public EysenckScales(Context context, int canvasSize) {
        mContext = context;
        mCanvasSize = canvasSize;
    }

    public Bitmap drawBase() {
        // Each call allocates a new square bitmap, so every chart starts from a blank base.
        Bitmap m2DScalesBaseBitmap = Bitmap.createBitmap(mCanvasSize, mCanvasSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(m2DScalesBaseBitmap);

        // draw base:
        canvas.drawColor(Color.WHITE);

        add2DNet(canvas, mCanvasSize);

        // Edge inset, e.g. 20 px on an 800 px canvas.
        int shift = culcShift(mCanvasSize);
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.WHITE);
        // The white fill covers the grid lines under the ring before the green stroke is drawn
        // around it; radius 128 matches the offsets used for the centre image below.
        canvas.drawCircle(mCanvasSize/2, mCanvasSize/2, (float) 128, shadowPaint);
        shadowPaint.setColor(Color.GREEN);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth((float) 15.0);
        canvas.drawCircle(mCanvasSize/2, mCanvasSize/2, (float) 128, shadowPaint);

        // The offsets treat each image as 256 px square: the first is centred on the ring, and the
        // other four sit in the four quadrants, kept off the edges by one or two insets.
        drawFromResource(canvas, "eysenck_scale/GoldOM.png",         mCanvasSize/2 - 128,          mCanvasSize/2-128);
        drawFromResource(canvas, "eysenck_scale/bluefist.png",       shift*2,                      mCanvasSize/2 + shift);
        drawFromResource(canvas, "eysenck_scale/GrinLibra.png",      mCanvasSize/2 + shift,        mCanvasSize - 256 - shift*2);
        drawFromResource(canvas, "eysenck_scale/i.png",              mCanvasSize/2 - 256 - shift,  shift*2);
        drawFromResource(canvas, "eysenck_scale/RedHand.png",        mCanvasSize - 256 - shift*2,  mCanvasSize/2 - 256 - shift);

        return m2DScalesBaseBitmap;
    }

    /**
     * Copies an image from the app assets onto the canvas with its top-left corner at (x, y). Any
     * failure, including a missing asset or one that decodes to null and makes drawBitmap throw,
     * is only printed, and that image is left out of the picture.
     */
    void drawFromResource(Canvas canvas, String name, int x, int y) {
        try {
            InputStream imageSream = mContext.getAssets().open(name);
            Bitmap bm = BitmapFactory.decodeStream(imageSream);
            imageSream.close();
            canvas.drawBitmap(bm, x, y, new Paint());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


     /**
      * Each call draws on a new base from drawBase and returns it. For an 800 px canvas, shift is
      * 20 and the plotting area is 760 px, so a result with extraversion 0.5 and neuroticism 0.75
      * gets cx = 380 and cy = 760 × 0.25 = 190. Its 150 px icon is then centred at (400, 210).
      * High neuroticism plots towards the top, because y is taken from 1 minus the weight.
      */
     public Bitmap EysenkCanvas(List<ScalesUtils.Scales> points, Collection<ResultsData> originPoints) {

        Bitmap tempBitmap = drawBase();
        Canvas canvas = new Canvas(tempBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

         int shift = culcShift(mCanvasSize);

         float w = mCanvasSize - shift * 2;
         float h = mCanvasSize - shift * 2;
         // Disc radius for the first point: 760 / 30 ≈ 25.3 px on an 800 px canvas.
         float radius = w / 30;

         paint.setColor(Color.MAGENTA);

         if (originPoints != null) {
             for (ResultsData orige : originPoints) {
                 paint.setColor(orige.getColor());
                 // Both start at the full size and are only scaled by a matching scale. A result
                 // that has only one of the two scales therefore sits on the right or bottom edge
                 // of the area for the scale it lacks. A result that has neither is skipped.
                 float cx = w;
                 float cy = h;
                 boolean ignoreThePoint = true;
                 for (ResultsData.ResultScaleData s : orige.getScales().values()) {
                     Log.d(TAG, "calculate point for scale:" + s.getResultGenerator().getScaleType());
                     if (s.getResultGenerator().getScaleType() == ScalesUtils.ScalesType.EXTRAVERSIN) {
                         ignoreThePoint = false;
                         cx *= s.getWeight();
                     }
                     if (s.getResultGenerator().getScaleType() == ScalesUtils.ScalesType.NEUROTICISM) {
                         ignoreThePoint = false;
                         cy *= (1.0-s.getWeight());
                     }
                 }
                 if (ignoreThePoint == false) {
                     // The icon comes from ResultDescriptionItem and is cast to BitmapDrawable, so
                     // a non-bitmap drawable would throw here. A null icon just leaves this result
                     // out.
                     BitmapDrawable d = (BitmapDrawable)ResultDescriptionItem.getIcon(mContext, orige);
                     if (d != null) {
                        RectF dest = new RectF(shift + cx - 75, shift + cy - 75, shift + cx + 75, shift + cy + 75);
                        canvas.drawBitmap(d.getBitmap(), null, dest, paint);
                     }
                 }
             }
         }

         // Each later point is drawn smaller, so earlier, larger discs stay visible as rings under
         // later ones. With 5 points and radius 25.3, the step is 25.3 / 15 ≈ 1.69, and the last
         // disc is about 18.6 px. The +10 keeps the final radius positive for any list length, at
         // radius × 11 / (n + 10).
         double rStep = (double) radius / (points.size()+10);
         Log.d(TAG, "get " + points.size() + " points");
         paint.setColor(Color.GREEN);
         for (ScalesUtils.Scales p : points) {
             float cx = (float)(w * p.get(ScalesUtils.ScalesType.EXTRAVERSIN)) + shift;
             float cy = (float)(h * (1.0-p.get(ScalesUtils.ScalesType.NEUROTICISM))) + shift;

             Log.d(TAG, "Radius: " + radius
                     + " for point: (" + p.get(ScalesUtils.ScalesType.EXTRAVERSIN) + ", " + p.get(ScalesUtils.ScalesType.NEUROTICISM) + ")");
             canvas.drawCircle(cx, cy, radius, paint);
             radius -= rStep;
         }

         // Labels are drawn last so that icons and discs never cover them.
         add2DDescriprion(canvas, mCanvasSize);
        
        return tempBitmap;
    }

    /**
     * Inset is 1/40 of the canvas size with integer division, e.g. 20 for 800 and 0 for any size
     * under 40.
     */
    static int culcShift(int canvasSize) {
        return canvasSize / 40;
    }

    void add2DNet (Canvas canva, int canvasSize) {
        float widht;
        float w = canvasSize;

        int shift = culcShift(canvasSize);

        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setDither(true);
        
        shadowPaint.setStrokeWidth((float) 5.0);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPaint.setColor(Color.GRAY);

        // With an 800 px canvas, paintSize is 760 and the lines are 76 px apart. Eleven lines in
        // each direction bound ten cells, including the outer border.
        int paintSize = canvasSize - shift*2;
        
        for(int x = 0; x < 11; x++) {
            canva.drawLine(shift + x * (float)paintSize / 10,       shift,
                    shift + x* (float)paintSize/10,           paintSize + shift, shadowPaint);
        }
        for(int y = 0; y < 11; y++) {
            canva.drawLine(shift, shift + y *(float)paintSize / 10,
                    paintSize + shift,           shift + y*(float)paintSize/10, shadowPaint);
        }

        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStrokeWidth(widht = 14.0f);
        // The thick axes run through the middle, offset by half the 14 px stroke. On 800 px the
        // vertical axis is at x = 380 + 20 − 7 = 393.
        canva.drawLine((float)paintSize/2+shift-widht/2,   shift,
                       (float)paintSize/2+shift-widht/2,   paintSize + shift, shadowPaint);
        canva.drawLine(shift,   (float)paintSize/2+shift-widht/2,
                paintSize + shift,   (float)paintSize/2+shift-widht/2, shadowPaint);
    }

    void add2DDescriprion(Canvas canva, int canvasSize) {
        float w = (float) canvasSize;
        float h = (float) canvasSize;

        // The canvas size cancels out, so shift comes to about 40 px at any canvas size. It also
        // sets the text size.
        int shift = (int)(w * (40.0/canvasSize));
        float radius = (float)shift;
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(0xFFFFB620);
        shadowPaint.setTextSize(radius);

        Rect mTextBoundRect = new Rect();
        String ext = mContext.getResources().getString(R.string.extravertion);
        // measure text width

        shadowPaint.getTextBounds(ext, 0, ext.length(), mTextBoundRect);

        // Extraversion goes near the right edge just below the horizontal axis, and introversion
        // near the left edge just above it.
        canva.drawText(ext,
                w - mTextBoundRect.width() - shift * 2,
                h/2 + mTextBoundRect.height() + radius / 2,
                shadowPaint);

        String introvert = mContext.getResources().getString(R.string.introversion);
        canva.drawText(introvert,
                shift * 2,
                h / 2 - mTextBoundRect.height() - radius / 2,
                shadowPaint);



        ///////////////////////////////////////////////////////////
        ///////////////////    ROTATE /////////////////////////////
        /////////////////////////////////////////////////////////
        canva.translate(0,h);
        // After translate(0, h) and rotate(−90), a drawn point (x, y) lands at canvas (y, h − x).
        // The same x/y formulas as the horizontal labels therefore place neuroticism near the top
        // beside the vertical axis, and stable near the bottom.
        canva.rotate(-90);

        String neu = mContext.getResources().getString(R.string.neuroticism);
        String stable = mContext.getResources().getString(R.string.stable);
        canva.drawText(neu,
                w - mTextBoundRect.width() - shift * 2,
                h/2 + mTextBoundRect.height() + radius / 2,
                shadowPaint);

        canva.drawText(stable,
                shift * 2,
                h / 2 - mTextBoundRect.height() - radius / 2,
                shadowPaint);

        ////////////////////////////////////////////////////////////


        canva.translate(w,0);

        // Undoing the rotation through translate(w, 0) and rotate(90) brings the canvas back to
        // identity only because w equals h. The temperament labels below are then drawn upright.
        canva.rotate(90);
        shadowPaint.setColor(Color.GRAY);

        String mel = mContext.getResources().getString(R.string.melancholic);
        // Melancholic goes top-left and choleric top-right, a sixth of the height from the top.
        // Phlegmatic and sanguine go at the matching spots near the bottom.
        canva.drawText(mel,shift+radius, h/6+radius*0.1f, shadowPaint);
        String chol = mContext.getResources().getString(R.string.choleric);
        canva.drawText(chol,shift*2+w-w/3+radius, h/6+radius*0.1f, shadowPaint);
        String phl = mContext.getResources().getString(R.string.phlegmatic);
        canva.drawText(phl,shift+radius,h-h/6+radius*0.1f, shadowPaint);
        String san = mContext.getResources().getString(R.string.sanguine);
        canva.drawText(san,shift*2+w-w/3+radius, h-h/6+radius*0.1f, shadowPaint);    }

    /**
     * Returns a mutable copy of the asset image so that psychoticismCanvas can draw on it; the
     * decoded original is recycled once copied.
     */
    public Bitmap psychoticismBaseScales() {

        InputStream imageSream = null;
        if (mContext != null) {
            try {
                imageSream = mContext.getAssets().open("eysenck_scale/BasePsychismeScale.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap bm = BitmapFactory.decodeStream(imageSream);
        Bitmap tempBitmap = bm.copy(bm.getConfig(), true);
        bm.recycle();
       return tempBitmap;
    }

    /**
     * Draws on a fresh copy of the base image each call. The strip's centre line is at 41% of the
     * image height, and x runs from a 1.8% left inset over 96% of the width. For a 1000 px wide
     * image, a weight of 0.5 gives cx = 960 × 0.5 + 18 = 498.
     */
    public Bitmap psychoticismCanvas(List<ScalesUtils.Scales> points, Collection<ResultsData> originPoints) {
        Bitmap tempBitmap = psychoticismBaseScales();
        Canvas canva = new Canvas(tempBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        float w = (float) canva.getWidth();
        float h = (float) canva.getHeight();
        float cy = h * 0.41f;
        float shift = w * 0.018f; // shift of round from left
        w = (float)(w * 0.96); // wight of cell
        float radius = h / 17;

        if (originPoints != null) {
            for (ResultsData orige : originPoints) {
                paint.setColor(orige.getColor());
                float cx = w;
                boolean ignoreThePoint = true;
                for (ResultsData.ResultScaleData s : orige.getScales().values()) {
                    if (s.getResultGenerator().getScaleType() == ScalesUtils.ScalesType.PSYCHOLOTISM) {
                        ignoreThePoint = false;
                        cx *= s.getWeight();
                    }
                }
                // The inset is added after scaling, so a result with no psychoticism scale sits at
                // the full 96% width plus the inset.
                cx += shift;
                if (ignoreThePoint == false) {
                    BitmapDrawable d = (BitmapDrawable)ResultDescriptionItem.getIcon(mContext, orige);
                    if (d != null) {
                        // The icon box is a square of half-side radius + shift around the point,
                        // with the same size for every result.
                        RectF dest = new RectF(cx-radius-shift, cy-radius-shift, cx+shift+radius,cy+shift+radius);
                        canva.drawBitmap(d.getBitmap(), null, dest, paint);
                    }
                }
            }
        }
        // Same shrinking scheme as the two-axis chart: each later disc is drawn smaller so that
        // earlier ones remain visible around it.
        float rStep = radius / (points.size()+10);
        Log.d(TAG, "get " + points.size() + " points");
        paint.setColor(Color.GREEN);
        for (ScalesUtils.Scales p : points) {
            float cx = (float)(w * p.get(ScalesUtils.ScalesType.PSYCHOLOTISM)) + shift;
            Log.d(TAG, "Radius: " + radius
                    + " for point: (" + p.get(ScalesUtils.ScalesType.PSYCHOLOTISM) + ")");
            canva.drawCircle(cx, cy, radius, paint);
            radius -= rStep;
        }

        // Restores the starting radius, which the disc loop shrank, so the label size does not
        // depend on how many points were drawn.
        radius = h / 17;
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.YELLOW);
        shadowPaint.setTextSize(1.3f * radius);

        Rect mTextBoundRect = new Rect();
        String psy = mContext.getResources().getString(R.string.psychoticism);
        // measure text width

        shadowPaint.getTextBounds(psy, 0, psy.length(), mTextBoundRect);
        // Psychoticism is right-aligned near the right end of the strip and stable near the left
        // end, both on the strip's centre line.
        canva.drawText(psy,
                w - mTextBoundRect.width() - shift - radius/2,
                cy + 0.4f * radius,
                shadowPaint);

        String stable = mContext.getResources().getString(R.string.stable);
        canva.drawText(stable,
                radius / 2 + shift,
                cy + 0.4f * radius,
                shadowPaint);

        return tempBitmap;
    }

}
