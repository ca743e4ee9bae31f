/*
 * Shows one page of a paged grid of weather type images and applies a tapped type to the host
 * activity. newInstance sets column count, cell size, page size and page index directly on the
 * instance, and onSaveInstanceState and onCreate carry them across recreation. ImageAdapter maps
 * each grid position to a global index into WeatherTypeImages.mThumbIds, page index times page
 * size plus position, and returns that index as the item id. A click closes the fragment tagged
 * "WeatherTypeFragment" and writes the chosen image, name and index into views of the host
 * activity.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eh.helper.PostUtil;
import com.eh.helper.WeatherTypeImages;

public class WeatehrPageFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Bundle keys for the page index and for the array of columns, cell size and page size, in
	 * that order.
	 */
	private static final String KEY_CONTENT = "WeatehrPageFragment:Position";
	private static final String KEY_SIZES = "WeatehrPageFragment:Sizes";
	/**
	 * Tag looked up on click. Without a fragment under this tag, a click changes nothing.
	 */
	private static final String TAG = "WeatherTypeFragment";
	
	int finalHeight;
	/**
	 * Each page's own values from newInstance. onSaveInstanceState keeps them, so a page
	 * recreated after process death gets them back.
	 */
	private int TYPE_SIZE, columns, pageSize;
	
	private Context mContext;
	private PostUtil postUtil;
	
    /**
     * Page index, which ImageAdapter uses to choose which slice of images it shows.
     */
    private int position;
	private ImageAdapter imageAdapter;
	
	public static WeatehrPageFragment newInstance(int clm, int cell_size, int page_size, int positions)
	{
		WeatehrPageFragment fragment = new WeatehrPageFragment();
		fragment.columns = clm;
		fragment.TYPE_SIZE = cell_size;
		fragment.pageSize = page_size;
		// position is set on the instance too. onSaveInstanceState keeps it so that recreation
		// restores the right page.
		fragment.position = positions;
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Application context for the PostUtil singleton. The adapter gets the activity instead,
        // because it casts its context to Activity.
        mContext = getActivity().getApplicationContext();
        
        // KEY_CONTENT tells a restored instance from a new one, whose fields newInstance has
        // already set.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            position = savedInstanceState.getInt(KEY_CONTENT);
            int[] sizes = savedInstanceState.getIntArray(KEY_SIZES);
            // The array follows the order written in onSaveInstanceState: columns, cell size, page
            // size.
            columns = sizes[0];
            TYPE_SIZE = sizes[1];
            pageSize = sizes[2];
        }
        
        postUtil = PostUtil.getInstance(mContext);
        
        // Built after any restore, so it gets the right page size and index.
        imageAdapter = new ImageAdapter(getActivity(), pageSize, position);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.post_weatehr_type, container, false);
	    
	    GridView mGridView = (GridView) v.findViewById(R.id.weatherTypeGrid);
	    mGridView.setOnItemClickListener(this);
	    mGridView.setNumColumns(columns);
	    mGridView.setAdapter(imageAdapter);
	    
	    return v;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, position);
        outState.putIntArray(KEY_SIZES, new int[] { columns, TYPE_SIZE, pageSize });
    }
	
	//image click listener
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id){

		Fragment dialogFragment = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
		if (dialogFragment != null)
		{
			//remove dialog fragment
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(dialogFragment)
			.commit();
		
			getActivity().getSupportFragmentManager().popBackStack();
			
		    // These views are looked up in the host activity, so its layout must contain them.
		    final Button share_weather_btn = (Button)getActivity().findViewById(R.id.share_weather_btn);
		    final TextView weather_type = (TextView)getActivity().findViewById(R.id.weather_type_selected);
		    
		    // The item id is the image index, this page's first index plus the position. It
		    // selects a drawable named "weather_origin" plus that index, for example
		    // "weather_origin3" for id 3.
		    int resId = getResources().getIdentifier("weather_origin" + String.valueOf((int)id), "drawable", getActivity().getPackageName());
		    
		    // The decoded bitmap is given a TYPE_SIZE square and set as the button's top drawable.
		    // setCompoundDrawables needs these bounds set first.
		    final Drawable wDrawable = new BitmapDrawable(postUtil.decodeSampledBitmapFromResource(getResources(), resId));
		    wDrawable.setBounds(0, 0, TYPE_SIZE, TYPE_SIZE);
		    share_weather_btn.setCompoundDrawables(null, wDrawable, null, null);
		    share_weather_btn.setText(postUtil.getWeatherName((int)id));
		    //set id
		    weather_type.setText(String.valueOf((int)id));
		
		}
	}
	
	
	
	/**
	 * Presents the slice of mThumbIds for one page. cell_count is the page size and page is the
	 * page index.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		//weather type cell view holder
		class ViewHolder
	    {
	        ImageView weatherView;
	        TextView weatherType;
	    }
				
		private Context mContext;
		private int cell_count, page;
		
		public ImageAdapter(Context c, int page_count, int page_num) {
		    mContext = c;
		    
		    cell_count = page_count;
		    page = page_num;
		}

		@Override
		public int getCount() {
		    // Only this page's images, so the page starts with its first image. For example, 7
		    // images at 6 per page give page 1 one cell.
		    return Math.min(cell_count, WeatherTypeImages.mThumbIds.length - cell_count*page);
		}

		@Override
		public Object getItem(int position) {
		    // For example, cell_count 6, page 1 and position 2 give image 8.
		    return WeatherTypeImages.mThumbIds[cell_count*page + position];
		}

		@Override
		public long getItemId(int position) {
		    // This global index is what onItemClick uses to pick the drawable, the name and the
		    // stored value.
		    return cell_count*page + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    
			View rowView = convertView;
			
			// With cell_count = 6 and page = 1, positions 0 to 5 draw images 6 to 11. An index
			// outside this page's range would be blank.
			position += cell_count*page;
			if (position < cell_count*page || position >= cell_count*(page+1))
	        {
			  if(convertView == null)
		          rowView = new View(mContext);
	        }
	        else  
	        {     
		        if(convertView == null)
		        {
		        	//inflate wther type cell
		        	LayoutInflater inflater = (LayoutInflater) ((Activity) mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	rowView = inflater.inflate(R.layout.weather_type_cell, parent, false);
		        	ViewHolder viewHolder = new ViewHolder();
		        	viewHolder.weatherView = (ImageView)rowView.findViewById(R.id.weather_cell_img);
		        	viewHolder.weatherType = (TextView)rowView.findViewById(R.id.weather_cell_txt);
		        	
			        //set cell param
			        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(TYPE_SIZE, TYPE_SIZE);
			        viewHolder.weatherView.setLayoutParams(itemParams);
			        viewHolder.weatherView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			        viewHolder.weatherView.setPadding(8, 8, 8, 8);
			        
		        	rowView.setTag(viewHolder);
		        }
		        
		        //holder pattern

		        ViewHolder holder = (ViewHolder)rowView.getTag();
		        // A recycled blank View has no tag, so holder is null and nothing is bound to it.
		        if(holder != null)
		        {
		        	// position is now the global index, so it selects the image and the name
		        	// directly.
		        	holder.weatherView.setImageResource(WeatherTypeImages.mThumbIds[position]);
		        	holder.weatherType.setText(postUtil.getWeatherName(position));
		        }
		        
	        }
		    return rowView;

		}

	}
}
