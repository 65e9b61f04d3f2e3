/*
 * Renders several bipolar psychological scales onto one circular diagram in an Android Bitmap. The
 * constructor places 2N points evenly on a circle and gives each of the N scales a diameter
 * joining point k to point k+N; coordinate turns a weight in [0,1] into a position on that
 * diameter. MultyScalesDiagrams draws the rim and diameters and labels the poles. It then plots
 * each stored result as icons joined by an outline, and the automatic results as green circles
 * with arrows toward their averages, with a two-column legend below the square. add2DDescriprion
 * must run before the legend is drawn because it sets secondColumn, the x of the right-hand legend
 * column.
 */
package com.cyvitec.Sazan.psychology.Scales;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Pair;

import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.psychology.ResultDescriptionItem;
import com.cyvitec.Sazan.psychology.ResultsData;
import com.cyvitec.Sazan.psychology.ResultsData.ResultScaleData;
import com.cyvitec.Sazan.psychology.ResultsData.ResultType;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.Scales;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.ScalesType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class MultyScalesDiagrams {
	// draw one or more scales in one diagram.
	
	class ScaleDescription
	{
		/**
		 * Holds the pole short names and the indices into mAngles of the two rim points that bound
		 * this scale's diameter; idEnd is always idStart plus half the point count, as set in
		 * mapping.
		 */
		String startName;
		String endName;
		int idStart;
		int idEnd;
        public ScaleDescription(String startName, String endName, int idStart, int idEnd) {
			super();
			this.startName = startName;
			this.endName = endName;
			this.idStart = idStart;
			this.idEnd = idEnd;
		}		
	}
	
	/**
	 * The x of the right-hand legend column. add2DDescriprion overwrites it from the widest scale
	 * description, so this initial value only holds until that call.
	 */
	float secondColumn = 1024;

	private static final String TAG = "MultyScalesDiagrams";
	private Context mContext;
	int mCanvasSize;
	/**
	 * Rim points, 2N for N scales, built by makePoints; point i and point i+N are the opposite
	 * ends of one diameter.
	 */
	List<Pair<Float, Float>> mAngles;
	/**
	 * Maps each scale type to its poles. Types not in the constructor array have no entry, which
	 * makes coordinate return null.
	 */
	HashMap<ScalesType, ScaleDescription> scale2name;
	
	/**
	 * Order matters here: mapping reads mAngles.size(), so the points must be built first. The
	 * size passed on is 90% of the canvas, e.g. canvasSize 1000 gives a circle of radius 450
	 * around (500, 500), leaving a margin for the pole labels.
	 */
	public MultyScalesDiagrams(Context context, int canvasSize, ScalesType[] scales) {
		mContext = context;
		mCanvasSize = canvasSize;
		Pair<Float, Float> centr = new Pair<Float, Float>((float)canvasSize / 2, (float)canvasSize / 2);
		mAngles = makePoints(centr, canvasSize - canvasSize / 10, scales.length);
		scale2name = mapping(scales);
	}
	
	/**
	 * Height is canvasSize plus addedH, with the net in the top square; addedH is the legend strip
	 * below it.
	 */
	public Bitmap drawBase(int addedH) {
		Bitmap m2DScalesBaseBitmap = Bitmap.createBitmap(mCanvasSize, mCanvasSize + addedH, Config.ARGB_4444);
		Canvas canvas = new Canvas(m2DScalesBaseBitmap);
		canvas.drawColor(Color.WHITE);
		add2DNet(canvas);
		return m2DScalesBaseBitmap;
	}

	Pair<Float, Float> pointInLine(Pair<Float, Float> start, Pair<Float, Float> end, double weight) {		
		return cutLine(start, end, (float)weight);
	}
	
	/**
	 * Maps a weight in [0,1] to a point on the scale's diameter. Interpolation runs from the end
	 * toward the start, so weight 1 lands on the idStart rim point and 0 on idEnd, and 0.75 lies
	 * three quarters of the way from the end. MBTI_EXTRAVERSIN shares the EXTRAVERSIN axis. When
	 * io_points is given, the point is also stored as an outline vertex keyed by rim index, so
	 * drawParh later connects the vertices in angular order.
	 */
	Pair<Float, Float> coordinate(ScalesType st, double weight, TreeMap<Integer, Pair<Float, Float>> io_points)
	{
		if (st == ScalesType.MBTI_EXTRAVERSIN)
			st = ScalesType.EXTRAVERSIN;
		ScaleDescription  d = scale2name.get(st);
		if (d == null) return null;
		Pair<Float, Float> start = mAngles.get(d.idStart);
		Pair<Float, Float> end = mAngles.get(d.idEnd);
		
		Log.d(TAG, String.format("calculate coordinate for %s and weight - %f starId %d - (%f, %f) endId %d- (%f, %f) ", 
				st.toString(), weight,
				d.idStart, start.first, start.second,
				d.idEnd, end.first, end.second));
		Pair<Float, Float> res = pointInLine(end, start, weight);
		if (io_points != null)
		{
			// Above 0.5 the point takes the start slot, and any point already there moves to the
			// end slot. This way two calls for one scale (the point and its shifted twin) keep
			// both vertices instead of one overwriting the other.
			if (weight > 0.5)
			{
				Pair<Float, Float> scheckPoint = io_points.get(d.idStart);
				if (scheckPoint != null)
					io_points.put(d.idEnd, scheckPoint);
				io_points.put(d.idStart, res);
				Log.d(TAG, String.format("into start add point(%f, %f) ", res.first, res.second));
			}
			else if (weight < 0.5)
			{
				// This is the mirror case: the new point takes the end slot, and a previous end
				// point is shifted to the start slot.
				Pair<Float, Float> echeckPoint = io_points.get(d.idEnd);
				if (echeckPoint != null)
					io_points.put(d.idStart, echeckPoint);
				io_points.put(d.idEnd, res);
				Log.d(TAG, String.format("into end add point(%f, %f) ", res.first, res.second));
			}
			else if (weight == 0.5)
			{
				// Exactly 0.5 is the centre: it fills the end slot unless that slot is taken, and
				// then the start slot.
				if (io_points.containsKey(d.idEnd))
				{
					io_points.put(d.idStart, res);
					Log.d(TAG, String.format("into start add point(%f, %f) ", res.first, res.second));
				}					
				else
				{
					io_points.put(d.idEnd, res);
					Log.d(TAG, String.format("into end add point(%f, %f) ", res.first, res.second));
				}
			}		
		}
		return res;
	}
	
	double distance(Pair<Float, Float> start, Pair<Float, Float> end)
	{
		double x = start.first - end.first;
		double y = start.second - end.second;		
		return Math.sqrt((x*x + y*y));
	}
	
	/**
	 * Draws the full diagram with its legends. points are automatic results, each scale value
	 * taken from element 0 of its array; originPoints are stored results, each drawn in its own
	 * color and icon. Every scale value is plotted twice: at its weight and at a twin weight
	 * shifted by half. These are drawn at full and half size, matching the status and dual legend
	 * entries.
	 */
	public Bitmap MultyScalesDiagrams(List<Scales> points, Collection<ResultsData> originPoints)  {
		// Sizes scale with the canvas: for canvasSize 1000, shift is 25, w is 950, the marker
		// radius is 19 and the text size is (int)(950*0.06) = 57.
		int shift = culcShift(mCanvasSize);				
		float w = mCanvasSize - 2 * shift;
		float radius = w / 50;
		float textradius = (int)(w *(60.0 / mCanvasSize)); 

		// The left legend column needs one row per scale. The right column needs status, dual, one
		// row per stored result and the automatic-data row, hence the +3.
		int lineOfLegend = Math.max(scale2name.size(),originPoints.size() + 3); 
		
		// Each legend row takes 2*textradius of height; e.g. 4 rows at text size 57 add 457 pixels
		// below the square.
		Bitmap tempBitmap = drawBase((int) (textradius * 2 * lineOfLegend + 1));
		Canvas canvas = new Canvas(tempBitmap);
		
		// This must come before the legend, because it sets secondColumn, which every legend entry
		// below uses as its x.
		add2DDescriprion(canvas, mCanvasSize);
		
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(5); 

		Paint shadowPaint = new Paint();
		shadowPaint.setColor(0xFFFFB620);				
		shadowPaint.setTextSize(textradius);
		Rect mTextBoundRect = new Rect();
		
		paint.setColor(Color.MAGENTA);		

		// Collects the outline vertices of one result at a time, keyed by rim index.
		TreeMap<Integer, Pair<Float, Float>> pS = new TreeMap<Integer, Pair<Float, Float>>();
		TreeMap<Integer, ScalesType> typeS = new TreeMap<Integer, ScalesType>();
		float legendY = (float) mCanvasSize;
		float cx = secondColumn, cy = legendY;

		String description;
		
		
		// draw mcPersona
		legendY += textradius;
		cx = secondColumn;
		cy = legendY;
		// Legend key: the full-size marker stands for the result itself, and the half-size marker
		// below it for its dual twin.
		canvas.drawCircle(cx, cy, radius, paint);
		description = mContext.getResources().getString(R.string.yourStatus);
		canvas.drawText(description, cx + 2 * radius, cy + radius/2, shadowPaint);
		
		legendY += 2 * textradius;
		cx = secondColumn;
		cy = legendY;
		canvas.drawCircle(cx, cy, radius / 2, paint);
		description = mContext.getResources().getString(R.string.yourDual);
		canvas.drawText(description, cx + 2 * radius, cy + radius/2, shadowPaint);
		
		legendY += 2 * textradius;		
		
		// paint historical results
		if (originPoints != null)
		for(ResultsData orige: originPoints) {			
			paint.setColor(orige.getColor());
			boolean ignoreThePoint = false;
			
			for(ResultScaleData s: orige.getScales().values()) {
				Log.d(TAG, "calculate point for scale:" +  s.getResultGenerator().getScaleType());
				ScalesType st = s.getResultGenerator().getScaleType();
				double weight;
				// MBTI weights lie in [-1, 1] and are shifted to [0, 1]: -0.4 becomes 0.3, and 1
				// stays 1.
				if (orige.type() == ResultType.MBTI)
				{
					weight = (s.getWeight() + 1) / 2;					
				}
				else
					weight = s.getWeight();
				
				
				Pair<Float, Float> point = coordinate(st, weight, pS);				
				
				// The twin weight is the weight moved by half the axis: 0.8 becomes 0.3, 0.3
				// becomes 0.8, and exactly 0.5 becomes 1.0, the start pole. Both coordinate calls
				// feed pS, so each scale adds two outline vertices.
				if (weight > 0.5) weight -= 0.5;
				else weight = 1 + weight - 0.5;
				Pair<Float, Float> ipoint = coordinate(st, weight, pS);				
				
				// Only scales present in this diagram draw icons, at full radius on the point and
				// at half radius on the twin.
				if (point != null)
				{
					if (st == ScalesType.MBTI_EXTRAVERSIN) st = ScalesType.EXTRAVERSIN;
					ScaleDescription sd =scale2name.get(st);
					typeS.put(sd.idStart, st);
					typeS.put(sd.idEnd, st);
					cx = point.first;
					cy = point.second;
					float icx = ipoint.first, icy = ipoint.second;
					
					if (!ignoreThePoint)
					{
						BitmapDrawable d = (BitmapDrawable)ResultDescriptionItem.getIcon(mContext, orige);
						if (d != null)
						{
							RectF dest = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
							canvas.drawBitmap (d.getBitmap(), null, dest, paint);
							
							RectF idest = new RectF(icx - radius / 2, icy - radius / 2, icx + radius / 2, icy + radius / 2);
							canvas.drawBitmap (d.getBitmap(), null, idest, paint);
						}
					}
				}
			}
			// Once all scales of one result are placed, its vertices are joined into a closed
			// outline in its color, and a legend row with its icon and result text is added. pS is
			// cleared in both branches, so vertices never carry over into the next result's
			// outline.
			BitmapDrawable d = (BitmapDrawable)ResultDescriptionItem.getIcon(mContext, orige);
			if (d != null)
			{
				drawParh(canvas, pS, paint);
				pS.clear();				
				
				cx = secondColumn;
				cy = legendY;
				RectF dest = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
				canvas.drawBitmap (d.getBitmap(), null, dest, paint);

				description = orige.result(mContext);
				shadowPaint.getTextBounds(description, 0, description.length(), mTextBoundRect);		
				canvas.drawText(description, cx + 2 * radius, cy + radius/2, shadowPaint);
				
				legendY += 2 * textradius;
			}
			else
				pS.clear();
		}		
		
		Log.d(TAG, "get " + points.size() + " points");
		//redraw points
		paint.setColor(Color.GREEN);
		
		// Per-scale accumulator for automatic results. source and isource are the first plotted
		// point and its twin, the sums gather every later point of the same scale, and norm turns
		// the sums into averages.
		class Vectors
		{
			Pair<Float, Float> source;
			Pair<Float, Float> isource;
			float xSum = 0, ySum = 0;
			float xIsum = 0, yIsum = 0;
			int count = 0;
			void increase(Pair<Float, Float> s, Pair<Float, Float> i)
			{
				xSum += s.first;
				ySum += s.second;
				xIsum += i.first;
				yIsum += i.second;
				++count;
			}
			/**
			 * norm divides in place, so it must run once and only after all increase calls; with
			 * count 0 the sums stay untouched.
			 */
			void norm()
			{
				if (count != 0)
				{
					xSum /= count;
					ySum /= count;
					xIsum /= count;
					yIsum /= count;
				}
		    }
		};
		
		Map<ScalesType, Vectors> colection = new HashMap<ScalesType, Vectors>();
				
		
		// The automatic-data legend row is added only when there are points.
		if (points != null && points.isEmpty() == false) {
			cx = secondColumn;
			cy = legendY;
			canvas.drawCircle(cx, cy, radius, paint);
			description = mContext.getResources().getString(R.string.autoData);
			shadowPaint.getTextBounds(description, 0, description.length(), mTextBoundRect);		
			canvas.drawText(description, cx + 2 * radius, cy + radius/2, shadowPaint);
			
			legendY += 2 * textradius;					
			
		}
		
		for(Scales s: points) {				
			for (Entry<String, Double[]> sc : s.getScales().entrySet())
			{
				double weight = sc.getValue()[0];
				ScalesType t = Scales.String2Type(sc.getKey());
				Vectors v = colection.get(t);				
				// The first value of a scale type is plotted as green markers and becomes an
				// outline vertex. Later values of that type are only accumulated, with io_points
				// null keeping them out of the outline, and they show up as an arrow.
				if (v == null)
				{
					Pair<Float, Float> point = coordinate(t, weight, pS);
					if (point != null)
					{
						if (weight > 0.5) weight -= 0.5;
						else weight = 1 + weight - 0.5;
						Pair<Float, Float> ipoint = coordinate(t, weight, pS);					
						v = new Vectors();
						v.source = point;
						v.isource = ipoint;
						colection.put(Scales.String2Type(sc.getKey()),v);
						cx = point.first;
						cy = point.second;
						
						float icx = ipoint.first, icy = ipoint.second;
						
						Log.d(TAG, String.format("from scale %s weight %f get point (%f, %f)", sc.getKey(), weight, cx, cy));
						canvas.drawCircle(cx, cy, radius, paint);					
						
						canvas.drawCircle(icx, icy, radius / 2, paint);
					}
				}
				else
				{
					Pair<Float, Float> point = coordinate(t, weight, null);
					if (weight > 0.5) weight -= 0.5;
					else weight = 1 + weight - 0.5;
					Pair<Float, Float> ipoint = coordinate(t, weight, null);

					if (point != null)
					{
						cx = point.first;
						cy = point.second;
						Log.d(TAG, String.format("from scale %s weight %f collection point (%f, %f)", sc.getKey(), weight, cx, cy));
						v.increase(point, ipoint);
					}
				}
			}				
		}
		// A single green outline joins the first automatic point of each scale.
		drawParh(canvas, pS, paint);
		pS.clear();
		{
			// Arrows start at the first point and run 40% of the way toward the average of the
			// later ones; e.g. source (100, 100) and mean (200, 100) give an arrow ending at (140,
			// 100). Scales with only one value get no arrow.
			paint.setStrokeWidth(10);
			for(Vectors v: colection.values())
			{
				if (v.count != 0)
				{
					v.norm();
					Pair<Float, Float> endLine = cutLine(v.source, new Pair<Float, Float>(v.xSum, v.ySum), 0.4f);
					Pair<Float, Float> iEndLine = cutLine(v.isource, new Pair<Float, Float>(v.xIsum, v.yIsum), 0.4f);
					
					canvas.drawLine(v.source.first, v.source.second, endLine.first, endLine.second, paint);
					canvas.drawLine(v.isource.first, v.isource.second, iEndLine.first, iEndLine.second, paint);
					
					canvas.drawPath(makeArrow(v.source, endLine), paint);
					canvas.drawPath(makeArrow(v.isource, iEndLine), paint);
				}
			}			
		}
		
		
		return tempBitmap;
	}
	
	/**
	 * Joins the vertices in ascending key order and closes back to the first, so with rim indices
	 * as keys the outline goes around the centre in rim order. The style is switched to STROKE
	 * only for this draw and then restored to FILL, which the later marker circles rely on.
	 */
	void drawParh(Canvas canvas, TreeMap<Integer, Pair<Float, Float>> pS, Paint paint)
	{
		if (pS.isEmpty() == false)
		{
			boolean isFirst = true;
			Path path = new Path();
			
			Pair<Float, Float> first=null;
			for (Integer id: pS.keySet())
			{
				Pair<Float, Float> start = pS.get(id);
				Log.d(TAG, String.format("add to path %d(%f, %f)", id, start.first, start.second));
				if (isFirst)
				{					
					path.moveTo(start.first, start.second);
					first = start;
					isFirst = false;
				}
				else
				{
					path.lineTo(start.first, start.second);
				}								
			}
			path.lineTo(first.first, first.second);
			
			// draw path
			
			paint.setStyle(Style.STROKE);
			canvas.drawPath(path, paint);
			paint.setStyle(Style.FILL);
		}
	}
	
	/**
	 * Linear interpolation from start toward end: cutW 0 gives start and 1 gives end, while 0.4
	 * between (0,0) and (10,20) gives (4,8).
	 */
	Pair<Float, Float> cutLine(Pair<Float, Float> start, Pair<Float, Float> end, float cutW)
	{
		float x0 = start.first, y0 = start.second;  
	    float x1 = end.first, y1 = end.second;

	    float deltaX = x1 - x0;
	    float deltaY = y1 - y0;
	    
	    float point_x_1 = x0 + cutW * deltaX;
	    float point_y_1 = y0 + cutW * deltaY;
	    
	    return new Pair<Float, Float>(point_x_1, point_y_1);
	}
	
	/**
	 * Builds a triangular head with its tip at end. The base centre is 90% along the line, and the
	 * two base corners sit 10% of the line length off it on either side, perpendicular to the
	 * line; for (0,0) to (100,0) the corners are (90,-10) and (90,10).
	 */
	private Path makeArrow(Pair<Float, Float> start, Pair<Float, Float> end)
	{
		Path path = new Path();

		path.reset();		
	    
	    float x0 = start.first, y0 = start.second;  
	    float x1 = end.first, y1 = end.second;

	    float deltaX = x1 - x0;
	    float deltaY = y1 - y0;
	    
	    float percent = 0.1f;
	      
	    float point_x_1 = x0 + percent * deltaY + (1-percent) * deltaX;
	    float point_y_1 = y0 - percent * deltaX + (1-percent) * deltaY;
	             	      
	    float point_x_2 = x1;
	    float point_y_2 = y1;
	    
	    float point_x_3 = x0 - percent * deltaY + (1-percent) * deltaX;
	    float point_y_3 = y0 + percent * deltaX + (1-percent) * deltaY;
	             
	    path.moveTo(point_x_1, point_y_1);
	    path.lineTo(point_x_2, point_y_2);
	    path.lineTo(point_x_3, point_y_3);
	    path.lineTo(point_x_1, point_y_1);
		path.close();
		return path;
	}
	
	// we use circle, not ellipse for 2D scales diagram
	
	
	
	static int culcShift(int canvasSize)
	{
		// Border margin of 1/40 of the canvas, e.g. 25 for 1000.
		return 	canvasSize / 40;
	}
	
	/**
	 * Places 2N points evenly around a circle of radius canvasSize/2 (integer halving) about
	 * centr. The first point is at angle 0, to the right of centre, and angles grow clockwise on
	 * screen because canvas y grows downward. For N=2 and radius 450 around (500,500) the points
	 * are (950,500), (500,950), (50,500) and (500,50).
	 */
	List<Pair<Float, Float>> makePoints(Pair<Float, Float> centr, int canvasSize, int N) {
		List<Pair<Float, Float>> res = new ArrayList<Pair<Float, Float>>();
		int shift = 0;
		float R = canvasSize / 2 - shift;
		float x, y; // make point  

		
		float angleTotal = N * 2; //x2 because N itself has size of half of circle length 
				
		for(int i = 0; i != angleTotal; ++i) {
			x = (float) (centr.first + R * Math.cos(2 * Math.PI * i / angleTotal));
			y = (float) (centr.second + R * Math.sin(2 * Math.PI * i / angleTotal));			
			res.add(new Pair<Float, Float>(x, y));
		}
		
		return res;
	}
	
	/**
	 * Scale k in the array gets the diameter from point k to point k+N. A type listed twice keeps
	 * only its last index, leaving the earlier diameter without an entry.
	 */
	HashMap<ScalesType, ScaleDescription> mapping(ScalesType[] scales)
	{
		HashMap<ScalesType, ScaleDescription> res = new HashMap<ScalesType, ScaleDescription>();
		
		int id = 0;
		for (ScalesType t: scales)
		{
			Pair<String, String> names = ScalesUtils.Scale2ShortName(t);
			res.put(t, new ScaleDescription(names.first, names.second, id, id + mAngles.size() / 2));
			++id;
		}
		return res;		
	}
	
	/**
	 * Draws a gray diameter per scale, then a black outline through all rim points closed back to
	 * point 0. The net is thus a regular 2N-gon crossed by its main diagonals.
	 */
	void add2DNet(Canvas canva) {

		Paint shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		
		// Set the paint for that.
		shadowPaint.setStyle(Style.STROKE);
        shadowPaint.setDither(true);                   // set the dither to true
        shadowPaint.setStrokeWidth(1);                 // set the size     
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);   // set the join to round
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);     // set the paint cap to round too
        shadowPaint.setColor(Color.GRAY);
        
		int scaleNumber = mAngles.size()/2; 
		
		for (int i = 0; i != scaleNumber; ++i)
		{
			Pair<Float, Float> start = mAngles.get(i);
			Pair<Float, Float> end = mAngles.get(i + scaleNumber);
			canva.drawLine(start.first, start.second, end.first, end.second, shadowPaint);
		}
		
		shadowPaint.setColor(Color.BLACK);
		
		for (int i = 0; i != mAngles.size() - 1; ++i)
		{
			Pair<Float, Float> start = mAngles.get(i);
			Pair<Float, Float> end = mAngles.get(i+1);
			canva.drawLine(start.first, start.second, end.first, end.second, shadowPaint);
		}
		//join first and last point
		Pair<Float, Float> start = mAngles.get(mAngles.size() - 1);
		Pair<Float, Float> end = mAngles.get(0);
		canva.drawLine(start.first, start.second, end.first, end.second, shadowPaint);
	}

	Pair<Float, Float> centr(Pair<Float, Float> s, Pair<Float, Float> e) {
		return new Pair<Float, Float>((s.first + e.first) / 2, (s.second + e.second) / 2);
	}
	
	Pair<Float, Float> wegightPos(Pair<Float, Float> s, Pair<Float, Float> e, float weight) {
		return new Pair<Float, Float>((s.first + e.first) * weight, (s.second + e.second) / weight);
	}	

	/**
	 * Writes the two pole names beside each scale's rim points and one line per scale in the left
	 * legend column below the square. It then sets secondColumn to the widest legend line plus
	 * 3*textradius, so the right-hand column starts past it. Entries come from a HashMap, so the
	 * line order need not follow the constructor's order.
	 */
	void add2DDescriprion(Canvas canva, int canvasSize)
	{
		float w = canvasSize, h = canvasSize;
		double centrX = w/2, centrY = h/2;
		// w equals canvasSize, so the text size and the label gap come out at about 60 pixels
		// whatever the canvas size.
		float textradius = (int)(w *(60.0 / canvasSize));
		// fill 2D diagram desription
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(0xFFFFB620);				
		shadowPaint.setTextSize(textradius);
		Rect mTextBoundRect = new Rect();
		
		int shift = (int)(w *(60.0 / canvasSize));				
		
		String startName, endName;
		float maxW = 0;		
		float Y = canvasSize + textradius;
		for(Entry<ScalesType, ScaleDescription> sd : scale2name.entrySet())
		{
			startName = sd.getValue().startName;
			endName = sd.getValue().endName;
			
			Pair<Float, Float> startPoint = mAngles.get(sd.getValue().idStart);
			Pair<Float, Float> endPoint = mAngles.get(sd.getValue().idEnd);	
			
			shadowPaint.getTextBounds(startName, 0, startName.length(), mTextBoundRect);
			
			float shiftStartX, shiftStartY, shiftEndX, shiftEndY;
			
			// A label left of centre is shifted left by its own width plus the gap, so it ends
			// before the rim point; right of centre it starts after the point. Above centre the
			// baseline is raised by the gap, otherwise it is lowered.
			if (startPoint.first < centrX)
				shiftStartX = startPoint.first - mTextBoundRect.width() - shift;
			else
				shiftStartX = startPoint.first + shift;

			if (startPoint.second < centrY)
				shiftStartY = startPoint.second - shift;
			else
				shiftStartY = startPoint.second + shift;
			
			shadowPaint.getTextBounds(endName, 0, endName.length(), mTextBoundRect);
			if (endPoint.first < centrX)
				shiftEndX = endPoint.first - mTextBoundRect.width() - shift;
			else
				shiftEndX = endPoint.first + shift;

			if (endPoint.second < centrY)
				shiftEndY = endPoint.second - shift;
			else
				shiftEndY = endPoint.second + shift;					
			
			canva.drawText(startName, shiftStartX, shiftStartY, shadowPaint);
			canva.drawText(endName,  shiftEndX,  shiftEndY, shadowPaint);
			String description = String.format("%s/%s - %s/%s", 
					startName, endName, 
					ScalesUtils.toString(sd.getKey(), mContext, true),
					ScalesUtils.toString(sd.getKey(), mContext, false));
			
			shadowPaint.getTextBounds(description, 0, description.length(), mTextBoundRect);		
			canva.drawText(description,  textradius,  Y, shadowPaint);
			// Each line advances by the measured text height plus textradius.
			Y +=  mTextBoundRect.height() + textradius;				
			
			maxW =  Math.max(maxW, mTextBoundRect.width());				
		}
		
		secondColumn = maxW + 3 * textradius;
	}
}
