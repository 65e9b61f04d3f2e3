/*
 * Scores personality questionnaires on two scale families and does arithmetic over named scale
 * weights. The outer object loads four Eysenck-style key sets from app resources. It hands them
 * out as shared descriptions, or wraps them in fresh ScaleCounter objects that add up per-answer
 * values into a count. The MBTI-style keys are built on demand from JSON answer tables keyed by
 * pole letter. A count becomes a weight through the keys' weight(), and a weight becomes a label
 * through a GenResults. Scales is a separate name-to-weight map whose operations change its
 * entries in place, so several calls can be chained to accumulate, scale and normalise results.
 */
package com.cyvitec.Sazan.psychology.Scales;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.InterestsList;
import com.cyvitec.Sazan.psychology.ResultsData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one key set per Eysenck scale, created once in the constructor and shared by every
 * description and counter that this instance returns.
 */
public class ScalesUtils {
    private static final String TAG = "ScalesUtils";
    /**
     * Running score for one scale: call increase once per answered question, then read weight() or
     * resName(). The keys object may be shared with other counters, but each counter keeps its own
     * count.
     */
    public static class ScaleCounter
    {
        final ScalseKeys mKeys;
        public ScalseKeys getKeys()
        {
            return mKeys;
        }
        /**
         * Raw sum of per-answer values from the keys. For yes/no keys it runs from 0 up to the
         * number of keyed questions; for JSON keys it can go negative.
         */
        int count = 0;

        public void setCount(int count)
        {
            this.count = count;
        }

        /**
         * Turns a normalised weight back into a raw count through the keys' rounding. For example,
         * with 24 yes/no keyed questions, 0.5 gives 12.
         */
        public void setWeight(double weight)
        {
            this.count = mKeys.count(weight);
        }

        public int getCount()
        {
            return count;
        }

        public ScaleCounter(ScalseKeys skeys)
        {
            mKeys = skeys;
        }

        /**
         * Adds the keys' value for this question and answer. Answers the keys don't list add 0, so
         * the call is harmless for questions outside the scale.
         */
        public void increase(int questionId, String answer)
        {
            count += mKeys.value(questionId, answer);
        }

        /**
         * Passes the raw count, widened to double, straight to the description's resName, not the
         * normalised weight().
         */
        public String resName()
        {
            return mKeys.resName(count);
        }
        /**
         * Normalises the accumulated count by the keys' own divisor. See YesNoScalseKeys.weight
         * and JSONScalseKeys.weight.
         */
        public double weight()
        {
            return mKeys.weight(count);
        }
    }

    /**
     * Adapter that forwards every GenResults call to a wrapped instance. Key classes extend it so
     * a key set can also act as its own scale description.
     */
    public static class ScalseDescription implements GenResults
    {
        GenResults mGenResults;
        public ScalseDescription(GenResults genResults)
        {
            mGenResults = genResults;
        }
        public String resName(double weight)
        {
            return mGenResults.resName(weight);
        }
        public String getScaleName()
        {
            return mGenResults.getScaleName();
        }
        public String getScaleDbName()
        {
            return mGenResults.getScaleDbName();
        }
        public ScalesType getScaleType()
        {
            return mGenResults.getScaleType();
        }
        public String[] getNames() {return mGenResults.getNames();}
    }

    /**
     * Two-pole result: names[0] is the positive pole and names[1] the negative pole, for example
     * {"E", "I"}.
     */
    public static class MBTIGenResults extends EysenkGenResults
    {
        public MBTIGenResults(ScalesType type, Context context, String[] intervalNames)
        {
            super(type, context, intervalNames);
        }

        /**
         * Only strictly positive weights pick names[0]; a weight of exactly 0 falls to names[1].
         */
        public String resName(double w)
        {
            return w > 0 ? mNames[0] : mNames[1];
        }
    }

    /**
     * Three-band result for weights in the 0..1 range that YesNoScalseKeys produces. The scale
     * type supplies both the display name and the storage name.
     */
    public static class EysenkGenResults implements GenResults
    {
        GenResults mGenResults;
        ScalesType mScaleType;
        Context mContext;
        String[] mNames;
        public EysenkGenResults(ScalesType type, Context context, String[] intervalNames)
        {
            mScaleType = type;
            mContext = context;
            mNames = intervalNames;
        }
        public String resName(double weight)
        {
            // Bands are closed at the top. Weight 0.2 gives names[0], exactly 1/3 still gives
            // names[0], 0.5 gives names[1], and 0.8 gives names[2], so the array needs at least
            // three entries.
            return weight <= (1.0/3.0) ? mNames[0] : weight <= (2.0/3.0) ? mNames[1] : mNames[2];
        }
        public String getScaleName()
        {
            // Localised name of the positive pole, taken from string resources through the static
            // toString with positive set to true.
            return ScalesUtils.toString(mScaleType, mContext, true);
        }
        public String getScaleDbName()
        {
            // Uses the enum constant name, for example "NEUROTICISM", not the lower-case keys that
            // Scales.Type2String gives.
            return mScaleType.toString();
        }
        public ScalesType getScaleType()
        {
            return mScaleType;
        }
        public String[] getNames(){return mNames;}
    }

    /**
     * Keys where each listed question scores 1 point for a matching answer. Questions in the
     * positive set match answer "a" and those in the negative set match "b", so the maximum count
     * equals the two set sizes added together.
     */
    public static class YesNoScalseKeys extends ScalseKeys
    {
        int countPositive=0;
        int countNegative=0;

        private Set<Integer> mPositive;
        private Set<Integer> mNegotive;

        public YesNoScalseKeys(Set<Integer> positive, Set<Integer> negotive, GenResults genResults)
        {
            super(genResults);
            mPositive = positive;
            mNegotive = negotive;
            // The sizes are fixed here. Adding ids to the sets afterwards changes value() but not
            // the divisor used by count() and weight().
            countPositive = mPositive.size();
            countNegative = mNegotive.size();
        }

        public int count(double weight)
        {
            // Rounds half up by adding 0.5 before truncation. With 20 questions, weight 0.63 gives
            // 12.6 + 0.5 = 13.1, so the count is 13.
            int max = countPositive + countNegative;
            return (int)(max*weight + 0.5);
        }
        public double weight(int count)
        {
            // Floating-point division: 15 of 20 gives 0.75. With two empty sets the divisor is 0,
            // and the result is NaN or Infinity rather than an exception.
            int max = countPositive + countNegative;
            return (double)count/max;
        }
        public int maxValue() {return 1;}
        public int minValue() {return 0;}
        public int value(int queryId, String answer)
        {
            // Answers are compared case-sensitively with exact strings. If an id sits in both
            // sets, either match scores 1.
            if( (mPositive.contains(queryId) && answer.equals("a")) || (mNegotive.contains(queryId) && answer.equals("b")) )
            {
                return 1;
            }
            return 0;
        }
    }
    /**
     * Keys loaded from JSON, where each question has one scoring answer and a weight. Matches on
     * the positive pole add the weight and matches on the negative pole subtract it, so counts are
     * signed.
     */
    public static class JSONScalseKeys extends ScalseKeys
    {
        private Map<Integer, Pair<String, Integer> > mPositive= new HashMap<>();
        private Map<Integer, Pair<String, Integer> > mNegotive = new HashMap<>();
        int countPositive=0;
        int countNegative=0;

        // Fills poluce with question id -> (answer, value) and returns the sum of all values
        static int makePoluce(String json, boolean isMan, Map<Integer, Pair<String, Integer> > poluce)
        {
            int count = 0;
            try
            {
                JSONArray questionnaireJSON = new JSONArray(json);
                int L = questionnaireJSON.length();
                for(int i=0; i!=L; ++i)
                {
                    JSONObject queryJSON = questionnaireJSON.getJSONObject(i);
                    int qId = queryJSON.getInt("id");
                    String answer = queryJSON.getString("answer");
                    int value = 0;
                    // Men use "value_m" when it is present and otherwise fall back to "value". If
                    // neither is present the question is kept with weight 0, so it matches but
                    // scores nothing.
                    if(isMan &&  queryJSON.has("value_m"))
                    {
                        value = queryJSON.getInt("value_m");
                    }else if(queryJSON.has("value"))
                    {
                        value = queryJSON.getInt("value");
                    }
                    // A repeated id replaces the earlier map entry, but both weights are still
                    // added to the returned total.
                    poluce.put(qId, new Pair<>(answer, value));
                    Log.d(TAG, String.format("for query %d answer %s get value %d", qId, answer, value));
                    count+= value;
                }
            }
            catch (JSONException e)
            {
                // Parsing stops at the first malformed element. Entries already put in the map and
                // the partial sum are kept and returned, so a bad table gives a smaller divisor
                // instead of an exception.
                Log.d(TAG, "makeQuestionnaire start: cathc exception: " + e);
                e.printStackTrace();
            }
            return count;
        }

        public JSONScalseKeys(Map<String, String> json, boolean isMan, GenResults genResults)
        {
            super(genResults);

            // The JSON map must contain an entry under each pole name from genResults, for example
            // "E" and "I", and those two tables fill the positive and negative maps.
            Log.d(TAG, String.format("load keys for scale %s ",  genResults.getNames()[0]) );
            countPositive = makePoluce(json.get(genResults.getNames()[0]), isMan, mPositive);

            Log.d(TAG, String.format("load keys for scale %s ",  genResults.getNames()[1]) );
            countNegative = makePoluce(json.get(genResults.getNames()[1]), isMan, mNegotive);
        }
        public int count(double weight)
        {
            // The pole divisor is chosen by the sign of the weight. With countPositive 20, weight
            // 0.25 gives 5.5 truncated to 5; a weight of 0 goes through the negative branch and
            // gives 0.
            return weight > 0 ? (int)(countPositive*weight + 0.5) : (int)(countNegative*weight + 0.5);
        }
        public double weight(int count)
        {
            // Dividing a signed count by the matching pole total gives a weight in about -1..1.
            // For example, count -4 with countNegative 16 gives -0.25, and count 0 gives 0 (NaN
            // when countNegative is also 0).
            return count > 0 ? (double)count/countPositive : (double)count/countNegative;
        }

        public int maxValue() {return 1;}
        public int minValue() {return -1;}
        public int value(int queryId, String answer)
        {
            {
                // The positive map is checked first, so a question listed on both poles with the
                // same scoring answer counts as positive.
                Pair<String, Integer> p = mPositive.get(queryId);
                if(p != null && p.first.equals(answer) )
                {
                    return p.second;
                }
            }

            {
                Pair<String, Integer> p = mNegotive.get(queryId);
                if(p != null && p.first.equals(answer) )
                {
                    // Negative-pole matches return the stored weight with its sign flipped, which
                    // moves the count toward the negative pole.
                    return p.second*(-1);
                }
            }

            return 0;
        }
    }
    /**
     * Contract shared by both key styles: value() scores one answer, while count() and weight()
     * convert between a raw sum and a normalised weight using the key set's own totals.
     */
    public static abstract class ScalseKeys extends ScalseDescription
    {
        public ScalseKeys(GenResults genResults)
        {
            super(genResults);
        }

        /**
         * Must be the approximate inverse of weight(int). It rounds, so a round trip can move a
         * count by the rounding.
         */
        public abstract int count(double weight);
        public abstract double weight(int count);
        public abstract int maxValue();
        public abstract int minValue();
        public abstract int value(int queryId, String answer);
    }
    /**
     * Maps a numeric weight to a result label and names the scale. getNames() also supplies the
     * lookup keys that JSONScalseKeys reads.
     */
    public interface GenResults
    {
        String resName(double weight);
        String getScaleName();
        String getScaleDbName();
        ScalesType getScaleType();
        String[] getNames();
    }

    /**
     * Built once in the constructor and returned as they are by makeScaleDescription and
     * makeCounter, so callers share these instances.
     */
    private final ScalseKeys mExtraversionKeys;
    private final ScalseKeys mNeuroticismKeys;
    private final ScalseKeys mPsychoticismKeys;
    private final ScalseKeys mLieKeys;
    private final Context mContext;

    /**
     * Boxes a resource int array into a set. Repeated ids collapse, so the set size (and so the
     * YesNoScalseKeys divisor) counts distinct ids.
     */
    public static HashSet<Integer> MakeHashSet(int[] data)
    {
        HashSet<Integer> res = new HashSet<>();
        Log.d(TAG, "data size: " + data.length);

        for(int i=0; i!=data.length; ++i)
        {
            Log.d(TAG, "add el: " + data[i]);
            res.add(data[i]);
        }
        return res;
    }

    /**
     * Reads every Eysenck question-id and result-name array from resources at once. Each scale
     * pairs a positive and a negative id array with its three band names.
     */
    public ScalesUtils(Context context)
    {
        mContext = context;

        mExtraversionKeys = new YesNoScalseKeys(
                MakeHashSet(mContext.getResources().getIntArray(R.array.extravertion_positive)),
                MakeHashSet(mContext.getResources().getIntArray(R.array.extravertion_negative)),
                new EysenkGenResults(ScalesType.EXTRAVERSIN, context, mContext.getResources().getStringArray(R.array.extravertion_result_name))
        );

        mNeuroticismKeys = new YesNoScalseKeys(
                MakeHashSet(mContext.getResources().getIntArray(R.array.neuroticism_positive)),
                MakeHashSet(mContext.getResources().getIntArray(R.array.neuroticism_negative)),
                new EysenkGenResults(ScalesType.NEUROTICISM, context, mContext.getResources().getStringArray(R.array.neuroticism_result_name))
        );

        mPsychoticismKeys = new YesNoScalseKeys(
                MakeHashSet(mContext.getResources().getIntArray(R.array.psychoticism_positive)),
                MakeHashSet(mContext.getResources().getIntArray(R.array.psychoticism_negative)),
                new EysenkGenResults(ScalesType.PSYCHOLOTISM, context, mContext.getResources().getStringArray(R.array.psychoticism_result_name))
        );
        mLieKeys = new YesNoScalseKeys(
                MakeHashSet(mContext.getResources().getIntArray(R.array.lie_positive)),
                MakeHashSet(mContext.getResources().getIntArray(R.array.lie_negative)),
                new EysenkGenResults(ScalesType.LIE, context, mContext.getResources().getStringArray(R.array.lie_result_name))
        );
    }
    /**
     * Eysenck types return the shared key objects, so the same instance is handed out on every
     * call. MBTI types get a new description with fixed pole letters, and DEFAULT matches no case
     * and yields null.
     */
    public ScalseDescription makeScaleDescription(ScalesType type)
    {
        ScalseDescription res = null;
        switch (type)
        {
            case EXTRAVERSIN:
                Log.d(TAG, "ScalseAnalyse EXTRAVERSIN");
                res = mExtraversionKeys;
                break;
            case NEUROTICISM:
                Log.d(TAG, "ScalseAnalyse NEUROTICISM");
                res = mNeuroticismKeys;
                break;
            case PSYCHOLOTISM:
                Log.d(TAG, "ScalseAnalyse PSYCHOLOTISM");
                res = mPsychoticismKeys;
                break;
            case LIE:
                Log.d(TAG, "ScalseAnalyse LIE");
                res = mLieKeys;
                break;
            case MBTI_EXTRAVERSIN:
                Log.d(TAG, "ScalseAnalyse EXTRAVERSIN");
                // MBTI descriptions hold no keys, only the label logic and the pole letters {"E",
                // "I"} that MBTIGenResults.resName chooses between.
                res = new ScalseDescription(new MBTIGenResults(type, mContext, new String[]{"E", "I"}));
                break;
            case MBTI_SENSING:
                Log.d(TAG, "ScalseAnalyse SENSING");
                res = new ScalseDescription(new MBTIGenResults(type, mContext, new String[]{"S", "N"}));
                break;
            case MBTI_THINKING:
                Log.d(TAG, "ScalseAnalyse THINKING");
                res = new ScalseDescription(new MBTIGenResults(type, mContext, new String[]{"T", "F"}));
                break;
            case MBTI_JADGING:
                Log.d(TAG, "ScalseAnalyse JADGING");
                res = new ScalseDescription(new MBTIGenResults(type, mContext, new String[]{"J", "P"}));
                break;
        }
        return res;
    }
    /**
     * Only the four MBTI types are built here, from the JSON tables keyed by pole letter; every
     * other type returns null. Each call parses the JSON again into new keys.
     */
    public ScaleCounter makeCounter(ScalesType type, Map<String, String> json, boolean isMan)
    {
        ScaleCounter res = null;
        switch (type)
        {
            case MBTI_EXTRAVERSIN:
                Log.d(TAG, "makeCounter EXTRAVERSIN");
                res = new ScaleCounter(new JSONScalseKeys(json, isMan, new MBTIGenResults(type, mContext, new String[]{"E", "I"})));
                break;
            case MBTI_SENSING:
                Log.d(TAG, "makeCounter SENSING");
                res = new ScaleCounter(new JSONScalseKeys(json, isMan, new MBTIGenResults(type, mContext, new String[]{"S", "N"})));
                break;
            case MBTI_THINKING:
                Log.d(TAG, "makeCounter THINKING");
                res = new ScaleCounter(new JSONScalseKeys(json, isMan, new MBTIGenResults(type, mContext, new String[]{"T", "F"})));
                break;
            case MBTI_JADGING:
                Log.d(TAG, "makeCounter JADGING");
                res = new ScaleCounter(new JSONScalseKeys(json, isMan, new MBTIGenResults(type, mContext, new String[]{"J", "P"})));
                break;
        }
        return res;
    }

    /**
     * Only the four Eysenck types are handled, and any other type returns null. Counters built for
     * the same type share one key set but keep separate counts.
     */
    public ScaleCounter makeCounter(ScalesType type)
    {
        ScaleCounter res = null;
        switch (type)
        {
            case EXTRAVERSIN:
                res = new ScaleCounter(mExtraversionKeys);
                break;
            case NEUROTICISM:
                res = new ScaleCounter(mNeuroticismKeys);
                break;
            case PSYCHOLOTISM:
                res = new ScaleCounter(mPsychoticismKeys);
                break;
            case LIE:
                res = new ScaleCounter(mLieKeys);
                break;
        }
        return res;
    }

    /**
     * Scale identifiers, where DEFAULT is the fallback that String2Type returns for names it
     * doesn't recognise.
     */
    public enum ScalesType
    {
        DEFAULT,
        EXTRAVERSIN,
        NEUROTICISM,
        PSYCHOLOTISM,
        LIE,
        MBTI_EXTRAVERSIN,
        MBTI_SENSING,
        MBTI_THINKING,
        MBTI_JADGING,
        ;

        @Override
        public String toString()
        {
            // Returns the constant's own name, the same text Scales.String2Type falls back to when
            // matching names.
            switch(this) {
                case EXTRAVERSIN:
                    return "EXTRAVERSIN";
                case NEUROTICISM:
                    return "NEUROTICISM";
                case PSYCHOLOTISM:
                    return "PSYCHOLOTISM";
                case LIE:
                    return "LIE";
                case MBTI_EXTRAVERSIN:
                    return "MBTI_EXTRAVERSIN";
                case MBTI_SENSING:
                    return "MBTI_SENSING";
                case MBTI_THINKING:
                    return "MBTI_THINKING";
                case MBTI_JADGING:
                    return "MBTI_JADGING";
                default:
                    return "DEFAULT";
            }
        }
        private Context mContext;
    };

    /**
     * Picks the localised label for the positive pole or, when positive is false, for the opposite
     * pole. DEFAULT returns the literal "DEFAULT" in both cases.
     */
    public static String toString(ScalesType type, Context context, boolean positive)
    {
        if(positive)
        {
            switch (type)
            {
                case EXTRAVERSIN:
                    return context.getResources().getString(R.string.extravertion);
                case NEUROTICISM:
                    return context.getResources().getString(R.string.neuroticism);
                case PSYCHOLOTISM:
                    return context.getResources().getString(R.string.psychoticism);
                case LIE:
                    return context.getResources().getString(R.string.lie);

                case MBTI_EXTRAVERSIN:
                    return context.getResources().getString(R.string.mbti_extravertion);
                case MBTI_SENSING:
                    return context.getResources().getString(R.string.mbti_sensing);
                case MBTI_THINKING:
                    return context.getResources().getString(R.string.mbti_thinking);
                case MBTI_JADGING:
                    return context.getResources().getString(R.string.mbti_judging);

                default:
                    return "DEFAULT";
            }
        }else
        {
            switch (type)
            {
                case EXTRAVERSIN:
                    return context.getResources().getString(R.string.introversion);
                case NEUROTICISM:
                    // Neuroticism and psychoticism share the same negative-pole resource string.
                    return context.getResources().getString(R.string.stable);
                case PSYCHOLOTISM:
                    return context.getResources().getString(R.string.stable);
                case LIE:
                    return context.getResources().getString(R.string.reliably);

                case MBTI_EXTRAVERSIN:
                    return context.getResources().getString(R.string.mbti_introversion);
                case MBTI_SENSING:
                    return context.getResources().getString(R.string.mbti_intuition);
                case MBTI_THINKING:
                    return context.getResources().getString(R.string.mbti_feeling);
                case MBTI_JADGING:
                    return context.getResources().getString(R.string.mbti_perception);

                default:
                    return "DEFAULT";
            }
        }
    }

    /**
     * Mutable map from scale name to weight. Each value is a one-element Double array, so the
     * arithmetic methods can update an entry through its array without putting it back in the map.
     */
    public static class Scales
    {
        Map<String, Double[]> scales = new HashMap<>();

        public Map<String, Double[]> getScales()
        {
            return scales;
        }
        /**
         * Adds one zero entry per enum constant using Type2String names. EXTRAVERSIN and
         * MBTI_EXTRAVERSIN map to the same "extraversion" key, so nine constants give eight
         * entries.
         */
        public Scales()
        {
            for(ScalesType t:ScalesType.values())
            {
                scales.put(Type2String(t), new Double[]{0.});
            }
        }

        public Scales(JSONObject jscales) throws JSONException
        {
            // names() gives null for an object with no keys, and the loop guard turns that into an
            // empty map. A value that isn't numeric makes getDouble throw.
            JSONArray names = jscales.names();
            for(int i=0; names != null && i!=names.length(); ++i)
            {
                String n = names.getString(i);
                scales.put(n, new Double[]{jscales.getDouble(n)});
            }
        }

        /**
         * Same as the plain JSON constructor, but keeps only keys whose Type2String name appears
         * in fscales and ignores the others.
         */
        public Scales(JSONObject jscales, ScalesType[] fscales) throws JSONException
        {
            JSONArray names = jscales.names();
            Set<String> scalesSet = new HashSet<>();
            for(ScalesType st:fscales)
            {
                scalesSet.add(Type2String(st));
            }
            for(int i=0; names != null && i!=names.length(); ++i)
            {
                String n = names.getString(i);
                if(scalesSet.contains(n))
                {
                    scales.put(n, new Double[]{jscales.getDouble(n)});
                }
            }
        }

        public Scales(InterestsList.NodeData n)
        {
            for(Map.Entry<String,Double> e:n.getScales().entrySet())
            {
                scales.put(e.getKey(), new Double[]{e.getValue()});
            }
        }
        /**
         * Copies the node's scales multiplied by w, so w 0.5 turns {extraversion: 0.8} into 0.4.
         */
        public Scales(InterestsList.NodeData n, double w)
        {
            for(Map.Entry<String,Double> e:n.getScales().entrySet())
            {
                scales.put(e.getKey(), new Double[]{e.getValue()*w});
            }
        }
        /**
         * Re-keys the results from enum constants to Type2String names and keeps only each scale's
         * weight.
         */
        public Scales(ResultsData d)
        {
            for(Map.Entry<ScalesType,ResultsData.ResultScaleData> e:d.getScales().entrySet())
            {
                scales.put(Type2String(e.getKey()), new Double[]{e.getValue().getWeight()});
            }
        }

        public Scales(ScalesType[] fscales)
        {
            for(ScalesType t:fscales)
            {
                scales.put(Type2String(t), new Double[]{0.});
            }
        }

        public void increase(Scales s)
        {
            for(Map.Entry<String,Double[]> e:s.scales.entrySet())
            {
                Double[] v = scales.get(e.getKey());
                if(v == null)
                {
                    // A missing key takes s's own array, not a copy, so both objects then share
                    // that entry and later in-place changes to either show in both.
                    scales.put(e.getKey(), e.getValue());
                }else
                {
                    v[0]+= e.getValue()[0];
                }
            }
        }
        /**
         * Divides this object's values by s's values key by key and skips zero divisors. A key
         * missing here becomes 1/divisor, so {a: 6} normed by {a: 3, b: 4} gives {a: 2, b: 0.25}.
         */
        public void norm(Scales s)
        {
            for(Map.Entry<String,Double[]> e:s.scales.entrySet())
            {
                if( e.getValue()[0] != 0.0)
                {
                    Double[] v = scales.get(e.getKey());
                    if (v == null) {
                        scales.put(e.getKey(), new Double[]{1.0 / e.getValue()[0]});
                    } else {
                        v[0] /= e.getValue()[0];
                    }
                }
            }
        }
        /**
         * Divides every entry by count as a double. A count of 0 leaves everything as it was
         * instead of producing Infinity.
         */
        public void norm(int count)
        {
            if(count == 0)
            {
                return;
            }
            for(Map.Entry<String,Double[]> e:scales.entrySet())
            {
                Double[] v = e.getValue();
                v[0]/=count;
            }
        }
        /**
         * Multiplies key by key. A key missing here takes a new array holding s's value, so unlike
         * increase(Scales) nothing is shared.
         */
        public void mul(Scales s)
        {
            for(Map.Entry<String,Double[]> e:s.scales.entrySet())
            {
                Double[] v = scales.get(e.getKey());
                if(v == null)
                {
                    scales.put(e.getKey(), new Double[]{e.getValue()[0]});
                }else
                {
                    v[0]*=e.getValue()[0];
                }
            }
        }
        public void mul(double count)
        {
            for(Map.Entry<String,Double[]> e:scales.entrySet())
            {
                Double[] v = e.getValue();
                v[0]*=count;
            }
        }
        public void increase(double i)
        {
            for(Map.Entry<String,Double[]> e:scales.entrySet())
            {
                Double[] v = e.getValue();
                v[0]+=i;
            }
        }
        /**
         * Counts, per key, how many of the Scales passed in across calls hold a value different
         * from check. A key seen for the first time starts at 1.
         */
        public void increase_if_not(Scales s, double check)
        {
            for(Map.Entry<String,Double[]> e:s.scales.entrySet())
            {
                if(e.getValue()[0] != check)
                {
                    Double[] v = scales.get(e.getKey());
                    if(v == null)
                    {
                        scales.put(e.getKey(), new Double[]{1.0});
                    }else
                    {
                        v[0]+=1;
                    }
                }
            }
        }
        /**
         * True for an empty map or when every boxed value is null. The constructors shown always
         * store a non-null value.
         */
        public boolean isNull()
        {
            for(Map.Entry<String,Double[]> e:scales.entrySet())
            {
               if(e.getValue()[0] != null)
               {
                    return false;
               }
            }
            return true;
        }
        /**
         * The mirror of increase_if_not: adds 1 per key whose value in s equals check exactly, for
         * example when counting zero scores with check 0.0.
         */
        public void increase_if(Scales s, double check)
        {
            for(Map.Entry<String,Double[]> e:s.scales.entrySet())
            {
                if(e.getValue()[0] == check)
                {
                    Double[] v = scales.get(e.getKey());
                    if(v == null)
                    {
                        scales.put(e.getKey(), new Double[]{1.});
                    }else
                    {
                        v[0]+=1;
                    }
                }
            }
        }

        /**
         * Both extraversion types share "extraversion", so converting MBTI_EXTRAVERSIN and back
         * with String2Type yields EXTRAVERSIN.
         */
        public static String Type2String(ScalesType type)
        {
            switch (type)
            {
                case EXTRAVERSIN:
                case MBTI_EXTRAVERSIN:
                    return "extraversion";
                case NEUROTICISM:
                    return "neuroticism";
                case PSYCHOLOTISM:
                    return "psychoticism";

                case MBTI_SENSING:
                    return "sensing";
                case MBTI_THINKING:
                    return "thinking";
                case MBTI_JADGING:
                    return "judging";
            }
            // LIE and DEFAULT have no lower-case key and fall back to the enum name, "LIE" or
            // "DEFAULT".
            return type.toString();
        }

        public static ScalesType String2Type(String scale)
        {
            // A Java string switch throws NullPointerException for a null scale.
            switch (scale)
            {
                case "extraversion":
                    return ScalesType.EXTRAVERSIN;
                case "neuroticism":
                    return ScalesType.NEUROTICISM;
                case "psychoticism":
                    return ScalesType.PSYCHOLOTISM;

                case "sensing":
                    return ScalesType.MBTI_SENSING;
                case "thinking":
                    return ScalesType.MBTI_THINKING;
                case "judging":
                    return ScalesType.MBTI_JADGING;
            }
            // Accepts enum names as well, so "LIE" and "MBTI_SENSING" resolve, and anything else
            // becomes DEFAULT.
            for(ScalesType t:ScalesType.values())
            {
                if(t.toString().equals(scale))
                {
                    return t;
                }
            }
           return ScalesType.DEFAULT;
        }


        public double get(String scale)
        {
            // A missing scale reads as 0, so get() can't distinguish an absent scale from a zero
            // score.
            Double[] d = scales.get(scale);
            if(d == null)
            {
                return 0;
            }
            return d[0];
        }
        public double get(ScalesType type)
        {
            return get(Type2String(type));
        }
        public void set(ScalesType type, double weight)
        {
            // Overwrites an existing array in place, so any other Scales sharing that array
            // through increase(Scales) sees the new value.
            String name = Type2String(type);
            Double[] d = scales.get(name);
            if(d == null)
            {
                scales.put(name, new Double[]{weight});
            }else
            {
                d[0] = weight;
            }
        }

        @Override
        public String toString()
        {
            // Entries come out in HashMap order as "name: value, " with six decimal places, and
            // the text keeps a trailing ", ".
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<String, Double[]> e:scales.entrySet())
            {
                builder.append(
                        String.format("%s: %f, ", e.getKey(), e.getValue()[0])
                );
            }

            return  builder.toString();
        }

        public JSONObject toJson()
        {

            // If a put throws, the exception is printed and the object built up to that entry is
            // returned.
            JSONObject res = new JSONObject();
            try
            {
                for(Map.Entry<String, Double[]> e: scales.entrySet())
                {
                    res.put(e.getKey(), e.getValue()[0]);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            return res;
        }
    }
    /**
     * Short labels for the positive and negative pole of each scale. The Eysenck extraversion
     * scale and the MBTI extraversion scale share "E" and "I".
     */
    public static Pair<String, String> Scale2ShortName(ScalesType type)
    {
        switch (type) {
            case EXTRAVERSIN:
                return new Pair<>("E", "I");
            case NEUROTICISM:
                return new Pair<>("Ne", "nSt");
            case PSYCHOLOTISM:
                return new Pair<>("Ps", "pSt");
            case LIE:
                return new Pair<>("Tr", "Fl");

            case MBTI_EXTRAVERSIN:
                return new Pair<>("E", "I");

            case MBTI_SENSING:
                return new Pair<>("S", "N");
            case MBTI_THINKING:
                return new Pair<>("T", "F");
            case MBTI_JADGING:
                return new Pair<>("J", "P");

            case DEFAULT:
                return new Pair<>("Def", "Def");
            default:
                // Reached only for a constant not listed above; every current constant has its own
                // case.
                return new Pair<>("NN", "NN");
        }
    }

}
