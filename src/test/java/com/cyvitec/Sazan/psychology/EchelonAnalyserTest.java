package com.cyvitec.Sazan.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EchelonAnalyserTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private Map<String, Double> scales(String category) {
        return InterestsList.instance(mContext).get(category).getScales();
    }

    @Test
    public void sharesWeighTheScalesOfTheirCategories() {
        // Keyed by share. Two categories with the same share would overwrite each other, so each
        // share here must be distinct.
        Map<Double, String> shares = new TreeMap<>();
        shares.put(0.75, "sport");
        shares.put(0.25, "music");
        ScalesUtils.Scales res = EchelonAnalyser.categories2Scales(mContext, shares);

        assertEquals(new HashSet<>(Arrays.asList("extraversion", "neuroticism", "psychoticism", "sensing", "thinking", "judging")),
                res.getScales().keySet());
        for (String scale : res.getScales().keySet()) {
            // Each scale is the share-weighted sum of the categories' values, e.g. 0.75 × sport +
            // 0.25 × music.
            assertEquals(scale, 0.75 * scales("sport").get(scale) + 0.25 * scales("music").get(scale), res.get(scale), 1e-9);
        }
    }

    @Test
    public void unknownCategoriesCountForNothing() {
        Map<Double, String> shares = new TreeMap<>();
        shares.put(0.4, "gardening");
        // A map naming no known category gives null, and so does an empty map.
        assertNull(EchelonAnalyser.categories2Scales(mContext, shares));
        assertNull(EchelonAnalyser.categories2Scales(mContext, new TreeMap<Double, String>()));

        shares.put(0.6, "travel");
        ScalesUtils.Scales res = EchelonAnalyser.categories2Scales(mContext, shares);
        // The unknown 0.4 share counts for nothing: travel alone at 0.6 gives travel's own values,
        // not 0.6 times them.
        assertEquals(scales("travel").get("extraversion"), res.get("extraversion"), 1e-9);
        assertEquals(scales("travel").get("judging"), res.get("judging"), 1e-9);
    }
}
