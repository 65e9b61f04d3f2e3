package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.ScalesType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EysenckRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void yesNoScaleScoresAnswersOnTheirKeyedSideAndWeighsThemByItsKeyedQuestions() {
        // Each answer is scored against the question's key for this scale.
        ScalesUtils.ScaleCounter extraversion = new ScalesUtils(context).makeCounter(ScalesType.EXTRAVERSIN);
        extraversion.increase(1, "a");  // keyed yes, answered yes
        extraversion.increase(3, "b");  // keyed no, answered no
        extraversion.increase(2, "b");  // keyed yes, answered no
        extraversion.increase(5, "a");  // keyed no, answered yes
        extraversion.increase(6, "a");  // another scale's question
        // Only 1a and 3b land on their keyed side. 2b and 5a are off it, and question 6 is not
        // keyed here.
        assertEquals(2, extraversion.getCount());
        assertEquals(0.4, extraversion.weight(), 1e-9);  // 2 of its 5 questions
        // 1/3 is introvert, 0.4 ambivert and 0.7 extravert, so one band boundary lies between 1/3
        // and 0.4 and the other between 0.4 and 0.7.
        assertEquals("ambivert", extraversion.getKeys().resName(extraversion.weight()));
        assertEquals("introvert", extraversion.getKeys().resName(1.0 / 3));
        assertEquals("extravert", extraversion.getKeys().resName(0.7));
    }

    private ResultsData result(double extraversion, double neuroticism) {
        ScalesUtils.Scales point = new ScalesUtils.Scales(
                new ScalesType[]{ScalesType.EXTRAVERSIN, ScalesType.NEUROTICISM, ScalesType.PSYCHOLOTISM});
        point.set(ScalesType.EXTRAVERSIN, extraversion);
        point.set(ScalesType.NEUROTICISM, neuroticism);
        // Psychoticism is held at 0.5, so only the two quadrant scales vary between the cases.
        point.set(ScalesType.PSYCHOLOTISM, 0.5);
        return new ResultsData(context, point, Color.RED, new Date(0));
    }

    /** The face's own colour, read inside its rim below the mouth, each channel rounded to 0 or 255. */
    private int faceColour(ResultsData result) {
        Bitmap face = ((BitmapDrawable) ResultDescriptionItem.getIcon(context, result)).getBitmap();
        int pixel = face.getPixel(200, 415);
        // Dividing by 128 and multiplying by 255 sends 0..127 to 0 and 128..255 to 255, e.g. 200 →
        // 255 and 90 → 0. Anti-aliased shades still match the pure colour.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }

    @Test
    public void temperamentAndFaceAreTheQuadrantOfExtraversionAndNeuroticismAroundOneHalf() {
        // Exactly 0.5 counts as high on both scales and 0.4 as low. High E with high N is
        // Choleric, and low E with high N is Melancholic.
        assertEquals("Choleric", result(0.5, 0.5).result(context));
        assertEquals("Melancholic", result(0.4, 0.5).result(context));
        assertEquals("Sanguine", result(0.5, 0.4).result(context));
        assertEquals("Phlegmatic", result(0.4, 0.4).result(context));
        // The temperament is followed by a space and a newline, then one line per scale as a
        // percentage and its band.
        assertEquals("Choleric \nExtraversion 50% ambivert\nNeuroticism 50% average\nPsychoticism 50% average\n",
                result(0.5, 0.5).result2string(context));

        // A full result of each quadrant draws that temperament's own face.
        assertEquals(Color.RED, faceColour(result(1, 1)));
        assertEquals(Color.BLUE, faceColour(result(0, 1)));
        assertEquals(Color.YELLOW, faceColour(result(1, 0)));
        assertEquals(Color.GREEN, faceColour(result(0, 0)));
    }
}
