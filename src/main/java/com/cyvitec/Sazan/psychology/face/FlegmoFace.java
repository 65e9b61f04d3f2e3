/*
 * A green face with a downward-bowed mouth. Both eyebrows share the same control points, so they
 * have the same shape, and draw shifts the right one 130 pixels to the right.
 */
package com.cyvitec.Sazan.psychology.face;

import android.graphics.Color;

public final class FlegmoFace extends BaseFace {
    public FlegmoFace() {
        super();
        offsetMouthX = 20;
        offsetMouthY = 0;
        offsetLEyeBX = -100;
        offsetLEyeBY = -140;
        faceColor = Color.GREEN;

        mouthCtrlPointsX = new float[] { 109, 145, 242, 254 };
        mouthCtrlPointsY = new float[] { 265, 285, 289, 257 };
        eyebLCtrlPointsX = new float[] { 219, 240, 247, 255 };
        eyebLCtrlPointsY = new float[] { 256, 254, 265, 256 };
        eyebRCtrlPointsX = new float[] { 219, 240, 247, 255 };
        eyebRCtrlPointsY = new float[] { 256, 254, 265, 256 };
    }
}
