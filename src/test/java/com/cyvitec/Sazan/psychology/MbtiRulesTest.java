package com.cyvitec.Sazan.psychology;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MbtiRulesTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * T keys the first pole and add; F keys the second and subtract. Question 1 answered b scores
     * −2 through F's value.
     */
    private static final Map<String, String> KEYS = Map.of(
            "T", "[{\"id\":1,\"answer\":\"a\",\"value\":1},{\"id\":2,\"answer\":\"a\",\"value\":1,\"value_m\":3}]",
            "F", "[{\"id\":1,\"answer\":\"b\",\"value\":2},{\"id\":3,\"answer\":\"a\",\"value\":1}]");

    private int count(boolean isMan, int[] ids, String[] answers) {
        ScalesUtils.ScaleCounter counter = new ScalesUtils(application)
                .makeCounter(ScalesUtils.ScalesType.MBTI_THINKING, KEYS, isMan);
        for (int i = 0; i < ids.length; i++)
            counter.increase(ids[i], answers[i]);
        return counter.getCount();
    }

    @Test
    public void mbtiKeysAddForTheFirstPoleSubtractForTheSecondAndWeighMenByValueM() {
        // Question 1: a is thinking (+1), b is feeling (-2); an answer no key names counts 0.
        assertEquals(1, count(false, new int[]{1}, new String[]{"a"}));
        assertEquals(-2, count(false, new int[]{1}, new String[]{"b"}));
        assertEquals(0, count(false, new int[]{1, 4}, new String[]{"c", "a"}));
        // Question 2 weighs 1 for women and 3 for men; question 3 has no value_m, so men get its value.
        assertEquals(1 - 1, count(false, new int[]{2, 3}, new String[]{"a", "a"}));
        assertEquals(3 - 1, count(true, new int[]{2, 3}, new String[]{"a", "a"}));
    }

    private ResultsData result(String... scales) {
        // No scales are preset: each named scale is put directly with a single value of 0.7.
        ScalesUtils.Scales point = new ScalesUtils.Scales(new ScalesUtils.ScalesType[0]);
        for (String scale : scales)
            point.getScales().put(scale, new Double[]{0.7});
        return new ResultsData(application, point, 0, new Date());
    }

    @Test
    public void resultTypeIsEysenckOrMbtiForOneFamilysThreeScalesAndMixOtherwise() {
        // The type follows which scale names are present, not their values.
        assertEquals(ResultsData.ResultType.EYSENC, result("extraversion", "neuroticism", "psychoticism").type());
        assertEquals(ResultsData.ResultType.MBTI, result("sensing", "thinking", "judging").type());
        ResultsData mix = result("extraversion", "neuroticism", "psychoticism", "sensing");
        assertEquals(ResultsData.ResultType.MIX, mix.type());
        // A mixed result takes the Eysenck extraversion over as its MBTI one.
        assertTrue(mix.getScales().containsKey(ScalesUtils.ScalesType.MBTI_EXTRAVERSIN));
    }

    @Test
    public void aMixWithoutExtraversionOrNeuroticismGivesItsResultWithoutATemperament() {
        // Two MBTI scales without the third still make a MIX.
        assertEquals(ResultsData.ResultType.MIX, result("sensing", "thinking").type());
        // no temperament without neuroticism, then the MBTI letters
        assertEquals("\nES", result("extraversion", "sensing").result(application));
    }
}
