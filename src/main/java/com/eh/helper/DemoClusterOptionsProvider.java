/*
 * Builds the map icon for a cluster of markers: it picks a base bitmap from the first marker's
 * cluster group, copies it, and draws the marker count in a rounded translucent box near the right
 * edge. The constructor prepares the paints, typeface and text size once. Each getClusterOptions
 * call reuses them, along with one Rect and one ClusterOptions. The same ClusterOptions object is
 * returned every time with only its icon replaced, so a caller that holds an earlier result sees
 * it change.
 */
package com.eh.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.eh.howeather.R;
import com.eh.viewModel.Share;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

import pl.mg6.android.maps.extensions.ClusterOptions;
import pl.mg6.android.maps.extensions.ClusterOptionsProvider;
import pl.mg6.android.maps.extensions.Marker;

public class DemoClusterOptionsProvider implements ClusterOptionsProvider
{
	private PostUtil postUtil;
	private Context mContext;
	private Resources res;
	/**
	 * Icons are stored by marker count, so a later cluster with the same count overwrites the
	 * earlier entry; at most 128 are kept.
	 */
	private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);
	private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintRect = new Paint();
	private Rect bounds = new Rect();
	private Typeface num_typeface;
	
	/**
	 * Holds the decoded base image only during a call and is reset to null after it has been
	 * recycled.
	 */
	Bitmap bitmap = null;

	public DemoClusterOptionsProvider(Context context)
	{
		postUtil = PostUtil.getInstance(context);
		mContext = context;
		res = context.getResources();
        num_typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lobster 1.4.ttf");
        
        paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(num_typeface);
        paint.setTextSize(res.getDimension(R.dimen.text_size));
		paintRect.setColor(res.getColor(R.color.Black_Trans));
        paintRect.setStyle(Paint.Style.FILL);
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers)
	{
		int markersCount = markers.size();
		
		// Only the first marker decides the icon, so all markers in a cluster are expected to
		// share a group. Group 1 uses that share's weather type; any group other than 1 or 2
		// gets the blank bitmap of an unknown type.
		switch (markers.get(0).getClusterGroup()) {
		case 1:
			Share s = (Share) markers.get(0).getData();
			// The drawable name is built from the weather type, for example type 5 gives weather5;
			// getIdentifier returns 0 when there is no such drawable, which is the same id the
			// default branch uses.
			int resId = res.getIdentifier("weather"+String.valueOf(s.share_weather_type), "drawable", mContext.getPackageName());
			bitmap = postUtil.decodeSampledBitmapFromResource(res, resId);
			break;
		case 2:
			bitmap = postUtil.decodeSampledBitmapFromResource(res, R.drawable.weather38);
			break;
		default:
			bitmap = postUtil.decodeSampledBitmapFromResource(res, 0);
			break;
		}
        
        
        String text = String.valueOf(markersCount);
        paint.getTextBounds(text, 0, text.length(), bounds);
        
        // With centred text, x is the text's centre. For a 100 px wide bitmap and 20 px of text, x
        // is 80, so the text spans 70 to 90.
        float x = bitmap.getWidth() - paint.measureText(text);
        // The baseline sits a third of the way down the space left over after the text height. For
        // example, a height of 90 with text 12 high gives 26.
        float y = (bitmap.getHeight() - bounds.height())/3.f;
        
        // Canvas needs a mutable bitmap, so drawing goes onto a mutable copy rather than the
        // decoded image.
        Bitmap bmpTrendChart = bitmap.copy(Bitmap.Config.ARGB_4444, true);
        Canvas canvas = new Canvas(bmpTrendChart);
        
        // The box reaches a quarter of the text size past the text on each side, and runs from one
        // text size above the baseline to a quarter below it, with corner radius 6.
        canvas.drawRoundRect(new RectF(x - paint.measureText(text)/2.f - paint.getTextSize()/4, y-paint.getTextSize(), x + paint.measureText(text)/2.f + paint.getTextSize()/4, y + paint.getTextSize()/4), 6, 6, paintRect);
        canvas.drawText(text, x, y, paint);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmpTrendChart);
        cache.put(markersCount, icon);
        // Only the copy is used in the descriptor, so the decoded original can be freed here.
        if (bitmap != null && !bitmap.isRecycled()) { 
        	bitmap.recycle(); 
        	bitmap = null;
        }
        System.gc();
		return clusterOptions.icon(icon);
	}
}
