package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.util.Log;

import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.Map;

/**
 * Turns the shares of the browsing categories into scale weights through the category data
 * (echelon-classes_norm.json, read by InterestsList).
 */
public class EchelonAnalyser {
    private static final String TAG = "EchelonAnalyser";

    /**
     * categories maps a share to a category name. The result is the mean of the known categories'
     * scales weighted by their shares, so each scale stays within 0..1; null when no category is
     * known.
     */
    public static ScalesUtils.Scales categories2Scales(Context context, Map<Double, String> categories) {
        InterestsList interests = InterestsList.instance(context.getApplicationContext());
        ScalesUtils.Scales res = null;
        double sum = 0;
        for (Map.Entry<Double, String> category : categories.entrySet()) {
            InterestsList.NodeData node = interests.get(category.getValue());
            if (node != null) {
                ScalesUtils.Scales scales = new ScalesUtils.Scales(node, category.getKey());
                if (res == null) {
                    res = scales;
                } else {
                    res.increase(scales);
                }
                sum += category.getKey();
            }
        }
        if (res != null) {
            res.mul(1.0 / sum);
            Log.d(TAG, "scales: " + res);
        }
        return res;
    }
}
