package com.cyvitec.Sazan.psychology.face;

import android.graphics.Color;

/**
 * Yellow face with a wide smile and evenly arched brows. Shares its offsets with CholFace and
 * FlegmoFace, so only the points differ.
 */
public final class SangvoFace extends BaseFace {
    public SangvoFace() {
        super();
        offsetMouthX = 20;
        offsetMouthY = 0;
        offsetLEyeBX = -100;
        offsetLEyeBY = -140;
        faceColor = Color.YELLOW;

        // The arrays must keep four entries each to blend with other faces.
        mouthCtrlPointsX = new float[] { 109, 140, 223, 254 };
        mouthCtrlPointsY = new float[] { 262, 318, 318, 262 };
        eyebLCtrlPointsX = new float[] { 219, 231, 243, 255 };
        eyebLCtrlPointsY = new float[] { 254, 238, 238, 254 };
        eyebRCtrlPointsX = new float[] { 219, 231, 243, 255 };
        eyebRCtrlPointsY = new float[] { 254, 238, 238, 254 };
    }
}
