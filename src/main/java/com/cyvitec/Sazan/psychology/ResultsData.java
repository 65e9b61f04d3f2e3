/*
 * Holds one stored psychological test result: a set of weighted scales keyed by scale type, plus
 * date, colour, comment and a masked flag, and turns it into display text. A result is built
 * either from a collected point of scale values or from its JSON form, and toJson writes the same
 * keys back. type() classifies the scale set once and caches the class in the type field.
 * jsonresult() then picks which summaries to build through result(Context, ResultType) and caches
 * them in mResult and mWeigts, which result() and result2string() read. Because both caches are
 * filled on first use, later changes to scales are not reflected in them.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.util.Log;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultsData {
    private static final String TAG = "ResultsData";


    /**
     * The ordinals double as indexes into the three-slot counter array in type(), so EYSENC and
     * MBTI must stay among the first three constants.
     */
    public enum ResultType {
        DEFAULT, /// type not defined yet
        EYSENC,
        MBTI,
        MIX;
    }


    /**
     * Pairs one scale type with its weight and the generator that names the scale and its result.
     * Instances are stored in ResultsData.scales keyed by their type, and a TreeMap rejects a null
     * key, so the type must be set.
     */
    public static class ResultScaleData {
        public static final String TYPE = "type";
        public static final String ID = "id";
        public static final String WEIGHT = "weight";

        int id = -1; // id in DB
        double weight;
        ScalesUtils.ScalesType mType;
        ScalesUtils.GenResults mGenResults;

        /**
         * The type is taken from the description, so it always matches the generator. Callers pass
         * -1 as id for scales that have no database row yet.
         */
        public ResultScaleData(int id, double weight, ScalesUtils.ScalseDescription genResults) {
            this.id = id;
            this.weight = weight;
            this.mGenResults = genResults;
            mType = genResults.getScaleType();
        }

        /**
         * Reads the form written by toJson, which stores the type as an enum ordinal, so
         * reordering ScalesType remaps saved data, and an out-of-range ordinal throws an uncaught
         * ArrayIndexOutOfBoundsException. Fields are read in the order type, generator, weight,
         * id. If a key is missing, the JSONException stops reading; fields read before it keep
         * their values, and the rest keep their defaults (weight 0, id -1).
         */
        public ResultScaleData(JSONObject jsonObject, ScalesUtils utils) {
            try {
                mType = ScalesUtils.ScalesType.values()[jsonObject.getInt(TYPE)];
                mGenResults = utils.makeScaleDescription(mType);
                weight = jsonObject.getDouble(WEIGHT);
                id = jsonObject.getInt(ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public double getWeight() {
            return weight;
        }

        public ScalesUtils.ScalesType getType() {
            return mType;
        }

        public ScalesUtils.GenResults getResultGenerator() {
            return mGenResults;
        }

        /**
         * Writes the type as its ordinal, matching what the JSON constructor expects.
         */
        public JSONObject toJson() {
            JSONObject res = new JSONObject();
            try {
                res.put(TYPE, mType.ordinal());
                res.put(ID, id);
                res.put(WEIGHT, weight);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return res;
        }
    }

    /**
     * Holds the cached classification; type() only computes it while it is still DEFAULT.
     */
    ResultType type = ResultType.DEFAULT;

    /**
     * A TreeMap on the enum key keeps scales ordered by ScalesType ordinal, which fixes the order
     * of text in result() and of entries in toJson().
     */
    Map<ScalesUtils.ScalesType, ResultScaleData> scales = new TreeMap<>();
    Date date; //date of pass test
    String comment = "";
    int color = Color.RED; // color associated with the row of result (by default red color)
    
    /**
     * These are the JSON keys of the stored record. The three after MASKED are the keys of the
     * summary objects built by jsonresult and the names that String2Type accepts.
     */
    public static final String SCALES = "scales";
    public static final String DATE = "date";
    public static final String COLOR = "color";
    public static final String COMMENT = "comment";
    public static final String MASKED = "masked";
    public static final String EYSENC = "EYSENK";
    public static final String MBTI = "MBTY";
    public static final String MIX = "MIX";
    boolean masked = false;

    /**
     * These caches are filled by jsonresult: the summary name per result key, and the matching
     * weights text.
     */
    JSONObject mResult = null;
    JSONObject mWeigts = null;
    /**
     * type() needs this to build the mirrored extraversion scale. Both context constructors set
     * it; the no-argument constructor does not.
     */
    ScalesUtils utils;

    /**
     * Leaves date null and scales empty, so type() stays DEFAULT and jsonresult returns null until
     * callers fill the fields directly.
     */
    public ResultsData() {}

    /**
     * Only the first value of each scale array is used as the weight, and scales whose description
     * cannot be made are skipped. Each kept scale gets id -1, since it has no database row.
     */
    public ResultsData(Context context, ScalesUtils.Scales point, int color, Date date) {

        this.color = color;
        this.date = date;

        scales = new TreeMap<>();

        utils = new ScalesUtils(context);

        for (Map.Entry<String, Double[]> entry : point.getScales().entrySet()) {
            ScalesUtils.ScalesType scaleType = ScalesUtils.Scales.String2Type(entry.getKey());
            ScalesUtils.ScalseDescription genResults = utils.makeScaleDescription(scaleType);
            if(genResults != null) {
                ResultScaleData res = new ResultScaleData(-1, entry.getValue()[0], genResults);
                scales.put(res.getType(), res);
            }
        }
    }

    /**
     * Expects the keys written by toJson. A missing or mistyped key stops reading at that point
     * and logs a warning; later fields keep their defaults, for example date stays null if DATE is
     * missing, and scales stays an empty map if SCALES is missing.
     */
    public ResultsData(Context context, JSONObject json) {

        try {
            utils = new ScalesUtils(context);
            JSONArray jscales = json.getJSONArray(SCALES);
            scales = new TreeMap<>();
            for (int i = 0;  i!=jscales.length(); ++i) {
                ResultScaleData s = new ResultScaleData(jscales.getJSONObject(i), utils);
                scales.put(s.getType(), s);
            }

            date = new Date(json.getLong(DATE));
            color = json.getInt(COLOR);
            comment = json.getString(COMMENT);
            masked = json.getBoolean(MASKED);

        } catch (JSONException e) {
            Log.w(TAG, "catch: " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Maps the stored key strings back to ResultType; any other string gives DEFAULT, and a null
     * name throws NullPointerException, as any switch on a String does.
     */
    static ResultType String2Type(String name) {
        ResultType type = ResultType.DEFAULT;
        switch (name) {
            case EYSENC:
                type = ResultType.EYSENC;
                break;
            case MBTI:
                type = ResultType.MBTI;
                break;
            case MIX:
                type = ResultType.MIX;
                break;
            default:
                type = ResultType.DEFAULT;
                break;
        }

        return type;
    }

    public Map<ScalesUtils.ScalesType, ResultScaleData> getScales() {
        return this.scales;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Counts Eysenck and MBTI scales into slots indexed by ResultType ordinal, leaving slot 0
     * unused. Exactly three Eysenck and no MBTI scales gives EYSENC, the reverse gives MBTI, and
     * anything else gives MIX; LIE and MBTI_EXTRAVERSIN are not counted. Example: EXTRAVERSIN,
     * NEUROTICISM, PSYCHOLOTISM and LIE give counts 3 and 0, so EYSENC.
     */
    public ResultType type() {

        int[] mScaleCount = new int[]{0,0,0};

            // With no scales, the current value is returned without counting, so classification
            // can still happen once scales are added.
            if (scales.isEmpty())
                return type;

            if (type == ResultType.DEFAULT) {

                for (ScalesUtils.ScalesType t : scales.keySet()) {

                    switch (t) {

                        case EXTRAVERSIN:
                        case NEUROTICISM:
                        case PSYCHOLOTISM:
                            mScaleCount[ResultType.EYSENC.ordinal()]++;
                            break;

                        case MBTI_SENSING:
                        case MBTI_THINKING:
                        case MBTI_JADGING:
                            mScaleCount[ResultType.MBTI.ordinal()]++;
                            break;
                    }
                }

                if (mScaleCount[ResultType.EYSENC.ordinal()] == 3 && mScaleCount[ResultType.MBTI.ordinal()] == 0) {
                    type = ResultType.EYSENC;
                } else if (mScaleCount[ResultType.EYSENC.ordinal()] == 0 && mScaleCount[ResultType.MBTI.ordinal()] == 3) {
                    type = ResultType.MBTI;
                } else { // if we have mixed scales

                    type = ResultType.MIX;
                    // search EYTI scale EXTRAVERSION and map it to MBTI scale, when there is one
                    ResultScaleData ext = scales.get(ScalesUtils.ScalesType.EXTRAVERSIN);
                    // Copies the extraversion weight and id under MBTI_EXTRAVERSIN so the MBTI
                    // summary has an extraversion scale. This runs once, since type is MIX
                    // afterwards and counting is skipped.
                    if (ext != null) {
                        ResultScaleData res = new ResultScaleData(ext.id, ext.getWeight(),
                                utils.makeScaleDescription(ScalesUtils.ScalesType.MBTI_EXTRAVERSIN));

                        scales.put(ScalesUtils.ScalesType.MBTI_EXTRAVERSIN, res);
                    }
                }
            }

        return type;
    }


    /**
     * Decides which scales a summary of the given type includes. For types other than EYSENC and
     * MBTI nothing fits, and each miss is logged.
     */
    boolean ScaleFitToType(ScalesUtils.ScalesType scaleType, ResultType type) {

        switch (type) {

            case EYSENC:

                switch (scaleType) {

                    case EXTRAVERSIN:
                    case NEUROTICISM:
                    case PSYCHOLOTISM:
                    case LIE:
                        return true;
                }
                // Eysenck type also accepts MBTI scales

            case MBTI:

                switch (scaleType) {

                    case MBTI_SENSING:
                    case MBTI_THINKING:
                    case MBTI_JADGING:
                    case MBTI_EXTRAVERSIN:
                        return true;
                }
                break;
        }

        Log.d(TAG, String.format("scale %s not fit for %s", scaleType, type));

        return false;
    }

    /**
     * resume result for scales fit to chouse type
     */
    private Pair<String, String> result(Context context, ResultType type) {

        // res collects the type name and wres the weights text. wres starts with a newline, so it
        // prints below the name when result2string joins the two with a space.
        String res = "",  wres = "\n";
        List<Integer> ids = new ArrayList<>();

        String format = context.getResources().getString(R.string.results_scale_format);
        for (ResultScaleData scale : scales.values()) {

            if (ScaleFitToType(scale.getType(), type)) {

                // During the Eysenck pass res stays empty, so neither separator is added. In the
                // MBTI pass a ';' goes before each weight after the first, as long as res is not
                // four characters long.
                if (type == ResultType.EYSENC && !res.isEmpty()) {
                    res += "\n";

                } else if (res.length() != 4 && res.length() != 0) {
                    wres += ";";
                }

                // Each Eysenck line comes from the format resource, with the weight as a truncated
                // percent; for example, 0.678 becomes 67.
                if (type == ResultType.EYSENC) {
                    wres += String.format(format, scale.getResultGenerator().getScaleName(),
                            (int)(scale.weight * 100), scale.getResultGenerator().resName(scale.weight));

                } else if (type == ResultType.MBTI) {
                    // MBTI letters come from the generator, and the weight percent drops the sign:
                    // -0.73 gives 73%.
                    res += scale.getResultGenerator().resName(scale.weight);
                    wres += (int)(Math.abs(scale.weight) * 100) + "%";
                }

                ids.add(scale.id);
            }
        }

        // override generation Eysenck type name; it needs both EXTRAVERSIN and NEUROTICISM, which a
        // mixed result may lack, and without them the name stays empty
        if (type == ResultType.EYSENC && scales.containsKey(ScalesUtils.ScalesType.EXTRAVERSIN)
                && scales.containsKey(ScalesUtils.ScalesType.NEUROTICISM)) {

            ResultScaleData ext = scales.get(ScalesUtils.ScalesType.EXTRAVERSIN);
            ResultScaleData neu = scales.get(ScalesUtils.ScalesType.NEUROTICISM);

            // The Eysenck name becomes a temperament from the two weights split at 0.5. For
            // example, extraversion 0.6 with neuroticism 0.4 gives sanguine, and 0.5 with 0.5
            // gives choleric.
            if (ext.weight >= 0.5 && neu.weight >= 0.5) {
                res = context.getString(R.string.choleric);
            } else if (ext.weight < 0.5 && neu.weight >= 0.5) {
                res = context.getString(R.string.melancholic);
            } else if (ext.weight >= 0.5 && neu.weight < 0.5) {
                res = context.getString(R.string.sanguine);
            } else {
                res = context.getString(R.string.phlegmatic);
            }
        }

        return new Pair<>(res, wres);
    }

    /**
     * Returns the cached object after the first call. For MIX, the EYSENC case falls through into
     * MBTI, so both summaries are stored; EYSENC stops after its own. DEFAULT returns null, but
     * mResult keeps the empty object created above, so a repeat call returns that empty object
     * instead.
     */
    public JSONObject jsonresult(Context context) {
        if (mResult != null) {
            return mResult;
        }

        mResult = new JSONObject();
        mWeigts = new JSONObject();

        try {
            Pair<String, String> res;
            Pair<String, String> wres;

            // type() may add MBTI_EXTRAVERSIN to scales, so it must run before result() builds the
            // MBTI summary. The second call inside the switch returns the cached value.
            switch (type()) {
                case EYSENC:
                case MIX:
                    res = result(context, ResultType.EYSENC);
                    mResult.put(EYSENC, res.first);
                    mWeigts.put(EYSENC, res.second);

                    if (type().equals(ResultType.EYSENC)) {
                        break;
                    }

                case MBTI:
                    wres = result(context, ResultType.MBTI);
                    mResult.put(MBTI, wres.first);
                    mWeigts.put(MBTI, wres.second);
                    break;

                case DEFAULT:
                default:
                    return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mResult;
    }

    /**
     * Joins every stored summary name, one per line. jsonresult assigns mResult on every path
     * before returning, so it is non-null here; names() is null when no summary was stored.
     */
    public String result(Context context) {

        jsonresult(context);
        JSONArray names = mResult.names();
        if (names == null)
            return "";

        StringBuilder res = new StringBuilder();

        for (int i = 0; i!= names.length(); ++i) {
            try {
                res.append(mResult.getString(names.getString(i)));
                if (i+1 !=names.length()) {
                    res.append("\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Log.d(TAG, "test result: " + res);

        return res.toString();
    }

    /**
     * Works like result(), but appends each summary's weights text after a space. Since that text
     * starts with a newline, each name is followed by its weights on the next line.
     */
    public String result2string(Context context) {

        jsonresult(context);
        if (mResult == null) {
            return "";
        }
        JSONArray names = mResult.names();
        if(names == null)
            return "";

        StringBuilder res = new StringBuilder();

        for (int i = 0; i!= names.length(); ++i) {
            try {
                res.append(mResult.getString(names.getString(i))).append(" ").append(mWeigts.getString(names.getString(i)));
                if (i+1 !=names.length()) {
                    res.append("\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Log.d(TAG, "test result: " + res);

        return res.toString();
    }


    /**
     * Writes the keys the JSON constructor reads, with scales in TreeMap order and the date as
     * epoch milliseconds. Any MBTI_EXTRAVERSIN copy added by type() is written as well.
     */
    public JSONObject toJson() {
        JSONObject res = new JSONObject();

        try {
            JSONArray jscales = new JSONArray();
            for (Map.Entry<ScalesUtils.ScalesType, ResultScaleData> e : scales.entrySet()) {
                jscales.put(e.getValue().toJson());
            }

            res.put(SCALES, jscales);
            res.put(DATE, date.getTime());
            res.put(COMMENT, comment);
            res.put(COLOR, color);
            res.put(MASKED, masked);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

}
