package com.cyvitec.Sazan.psychology.face;

import android.graphics.Color;

/**
 * Blue face with a downturned mouth and brows raised at their inner ends. Shares its offsets with
 * CholFace and FlegmoFace, so only the points differ.
 */
public final class MeloFace extends BaseFace {
    public MeloFace() {
        super();
        offsetMouthX = 20;
        offsetMouthY = 0;
        offsetLEyeBX = -100;
        offsetLEyeBY = -140;
        faceColor = Color.BLUE;

        // The arrays must keep four entries each to blend with other faces.
        mouthCtrlPointsX = new float[] { 109, 145, 218, 254 };
        mouthCtrlPointsY = new float[] { 292, 258, 258, 292 };
        eyebLCtrlPointsX = new float[] { 219, 231, 243, 255 };
        eyebLCtrlPointsY = new float[] { 262, 256, 248, 240 };
        eyebRCtrlPointsX = new float[] { 219, 231, 243, 255 };
        eyebRCtrlPointsY = new float[] { 240, 248, 256, 262 };
    }
}
