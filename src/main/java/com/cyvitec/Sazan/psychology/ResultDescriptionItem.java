/*
 * Binds one description entry to a row's title, description, main and link views, and for
 * psychology results draws an icon. The constructor looks up the views once. setData fills them
 * from the entry and hides main and link when they are empty; its three-argument form also decides
 * which test type the icon is for. getIcon chooses between an image asset named after the MBTI
 * letters and a face drawn from the Eysenck scale weights. showDindmicFace builds that face by
 * blending base faces and then adding a horn or a nimbus.
 */
package com.cyvitec.Sazan.psychology;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.ResultsData.ResultType;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils;
import com.cyvitec.Sazan.psychology.face.BaseFace;
import com.cyvitec.Sazan.psychology.face.BaseFace.FacesInterpolator;
import com.cyvitec.Sazan.psychology.face.CholFace;
import com.cyvitec.Sazan.psychology.face.FlegmoFace;
import com.cyvitec.Sazan.psychology.face.MeloFace;
import com.cyvitec.Sazan.psychology.face.SangvoFace;

import java.io.IOException;
import java.io.InputStream;

public class ResultDescriptionItem {
	JSONObject mResult;
	String mDescription = null;
	String mTitle = "Doesn't have a description for the data.";
	String mMain = "";
	String mLink = "";
	ResultDescription.TypeDescription mTypeDescription = ResultDescription.TypeDescription.PsychologyResult;
	ResultsData mResultData = null;

	ImageView mIcon;
	View mRootView;
	TextView mTitleView;
	TextView mDescriptionView;
	TextView mMainView;
	TextView mLinkView;
	Context mContext;

	private static final String TAG = "ResultDescriptionItem";

	public static final String DESCRIPTION = "description";
	public static final String MAIN = "main";
	public static final String NAME = "name";
	public static final String LINK = "link";
	public static final String TEST_TYPE = "test_type";

	/**
	 * A missing key reads as an empty string instead of throwing, so an entry may omit any of the
	 * four fields.
	 */
	String getField(String name) throws JSONException {
		return mResult.has(name) ? mResult.getString(name) : "";
	}

	public ResultDescriptionItem(Context context, View roteViwe) {
		mContext = context;
		mRootView = roteViwe;
		mIcon = (ImageView) mRootView.findViewById(R.id.icon);
		mTitleView = (TextView) mRootView.findViewById(R.id.title);
		mDescriptionView = (TextView) mRootView
				.findViewById(R.id.description);
		mMainView = (TextView) mRootView.findViewById(R.id.main);
		mLinkView = (TextView) mRootView.findViewById(R.id.link);
	}

	/**
	 * Text-only binding: besides filling the four text fields, this hides the icon.
	 */
	public void setData(JSONObject description) {
		Log.d(TAG, "creating description for:" + description);
		try {
			mResult = description;
			mDescription = getField(DESCRIPTION);
			mTitle = getField(NAME);
			mLink = getField(LINK);
			mMain = getField(MAIN);

			mTitleView.setText(mTitle);
			if (mDescription == null) {
				mDescriptionView.setVisibility(View.INVISIBLE);
			} else {
				mDescriptionView.setText(mDescription.toString());
			}

			// INVISIBLE keeps the hidden view's space in the row layout.
			if (mMain.isEmpty()) {
				mMainView.setVisibility(View.INVISIBLE);
			} else {
				mMainView.setText(mMain);
			}

			if (mLink.isEmpty()) {
				mLinkView.setVisibility(View.INVISIBLE);
			} else {
				mLinkView.setText(mLink);
			}
			mIcon.setVisibility(View.INVISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds an entry for a result; when resultData is null it falls back to the text-only form.
	 */
	public void setData(JSONObject description,
			ResultsData resultData,
			ResultDescription.TypeDescription TypeDescription) {
		Log.d(TAG, "creating description for:" + description);
		if (resultData == null) {
			setData(description);
		} else {
			try {
				mResult = description;
				mDescription = getField(DESCRIPTION);
				mTitle = getField(NAME);
				mLink = getField(LINK);
				mMain = getField(MAIN);

				// The icon kind defaults to the result's type. An entry tagged with "test_type",
				// as autoAggrigatedData2Description writes, uses that ordinal instead, and the
				// ordinal must be a valid ResultType index.
				ResultType testType = resultData.type();
				if (mResult.has(TEST_TYPE)) {
					testType = ResultType.values()[mResult
					                               .getInt(TEST_TYPE)];
				}
				mTypeDescription = TypeDescription;
				mResultData = resultData;
				mTitleView.setText(mTitle);
				if (mDescription == null) {
					mDescriptionView.setVisibility(View.INVISIBLE);
				} else {
					mDescriptionView.setText(mDescription.toString());
				}

				if (mMain.isEmpty()) {
					mMainView.setVisibility(View.INVISIBLE);
				} else {
					mMainView.setText(mMain);
				}

				if (mLink.isEmpty()) {
					mLinkView.setVisibility(View.INVISIBLE);
				} else {
					mLinkView.setText(mLink);
				}
				// showIcon reads mTypeDescription and mResultData, so both must be assigned before
				// this call.
				showIcon(testType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recycles the bitmap behind the current drawable, then clears the view so it no longer draws
	 * that bitmap.
	 */
	void recycling(ImageView mImage) {
		Drawable toRecycle = mImage.getDrawable();
		if (toRecycle != null && toRecycle instanceof BitmapDrawable) {
			if (((BitmapDrawable) mImage.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) mImage.getDrawable()).getBitmap().recycle();
			}
		}
		mImage.setImageDrawable(null);
	}

	/**
	 * Opens the asset named by the "MBTY" letters plus ".png"; a missing asset or a missing key is
	 * logged and gives null.
	 */
	public static Drawable loadIconFromFile(Context context, ResultsData res) {
		Drawable drawable = null;
		// try load MBTI data
		try {
			String MBTIname = res.jsonresult(context).getString("MBTY");
			Log.d(TAG, "open image: " + MBTIname + ".png");
			InputStream icon = context.getAssets().open(MBTIname + ".png");
			drawable = BitmapDrawable.createFromStream(icon, null);
			icon.close();
			Log.d(TAG, String.format("open image %d X %d",
					drawable.getMinimumWidth(), drawable.getMinimumHeight()));
		} catch (IOException e) {
			Log.d(TAG, "catch " + e);
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Draws the face into a new 440 by 440 bitmap; res.scales must hold EXTRAVERSIN, NEUROTICISM
	 * and PSYCHOLOTISM entries.
	 */
	public static Drawable showDindmicFace(Context context, ResultsData res) {

		final int width = 440;
		final int height = 440;

		Bitmap m2DScalesBaseBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(m2DScalesBaseBitmap);

		// face
		ResultsData.ResultScaleData ext = res.scales.get(ScalesUtils.ScalesType.EXTRAVERSIN);
		ResultsData.ResultScaleData neu = res.scales.get(ScalesUtils.ScalesType.NEUROTICISM);
		ResultsData.ResultScaleData psy = res.scales.get(ScalesUtils.ScalesType.PSYCHOLOTISM);
		BaseFace face;
		// blend the base faces by neuroticism and extraversion weights
		if (ext.weight >= 0.5 && neu.weight >= 0.5) {
			face = FacesInterpolator.interpolateFaces(new SangvoFace(),
					new CholFace(), (float) neu.weight);
			face = FacesInterpolator.interpolateFaces(new MeloFace(), face,
					(float) ext.weight);
		} else if (ext.weight < 0.5 && neu.weight >= 0.5) {
			face = FacesInterpolator.interpolateFaces(new FlegmoFace(),
					new MeloFace(), (float) neu.weight);
			face = FacesInterpolator.interpolateFaces(face, new CholFace(),
					(float) ext.weight);
		} else if (ext.weight >= 0.5 && neu.weight < 0.5) {
			face = FacesInterpolator.interpolateFaces(new SangvoFace(),
					new CholFace(), (float) neu.weight);
			face = FacesInterpolator.interpolateFaces(new FlegmoFace(), face,
					(float) ext.weight);
		} else {
			face = FacesInterpolator.interpolateFaces(new FlegmoFace(),
					new MeloFace(), (float) neu.weight);
			face = FacesInterpolator.interpolateFaces(face, new SangvoFace(),
					(float) ext.weight);
		}
		// horn
		if (psy.weight > 0.5) {
			face.setHornSize((float) ((psy.weight - 0.5) / 0.5));
		} else {
			Log.d(TAG, "set nimbus");
			face.setNimbusSize((float) ((0.5 - psy.weight) / 0.5));
		}
		// draw
		face.draw(canvas);
		return new BitmapDrawable(context.getResources(), m2DScalesBaseBitmap);
	}

	/**
	 * Uses the result's own type to pick the icon kind.
	 */
	public static Drawable getIcon(Context context, ResultsData res) {
		return getIcon(context, res, res.type());
	}

	/**
	 * A null res or null type gives null; MBTI gives the asset image, EYSENC gives the drawn face,
	 * and any other type gives null.
	 */
	public static Drawable getIcon(Context context, ResultsData res,
			ResultType type) {
		Drawable drawable = null;
		if (res != null && type != null) {
			if (type.equals(ResultsData.ResultType.MBTI)) {
				drawable = loadIconFromFile(context, res);
			} else if (type.equals(ResultsData.ResultType.EYSENC)) {
				drawable = showDindmicFace(context, res);
			}
		}
		return drawable;
	}

	/**
	 * Only PsychologyResult rows get an icon, and the previous bitmap is recycled before the new
	 * drawable is set.
	 */
	void showIcon(ResultType type) {
		// display icon
		if (mTypeDescription
				.equals(ResultDescription.TypeDescription.PsychologyResult)) {

			// free old resources
			recycling(mIcon);
			// create new
			mIcon.setImageDrawable(getIcon(mContext, mResultData, type));  
		}
	}
}
