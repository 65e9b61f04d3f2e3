/*
 * A red face whose mouth rises from left to right and whose eyebrows use their own fixed control
 * points. The fresh arrays replace the zero arrays from BaseFace.
 */
package com.cyvitec.Sazan.psychology.face;

import android.graphics.Color;

public final class CholFace extends BaseFace {
    public CholFace() {
        super();
        offsetMouthX = 20;
        offsetMouthY = 0;
        offsetLEyeBX = -100;
        offsetLEyeBY = -140;
        faceColor = Color.RED;

        mouthCtrlPointsX = new float[] { 109, 126, 181, 254 };
        mouthCtrlPointsY = new float[] { 299, 277, 244, 257 };
        eyebLCtrlPointsX = new float[] { 219, 240, 228, 255 };
        eyebLCtrlPointsY = new float[] { 248, 238, 262, 256 };
        eyebRCtrlPointsX = new float[] { 219, 233, 252, 255 };
        eyebRCtrlPointsY = new float[] { 256, 221, 240, 256 };
    }
}
