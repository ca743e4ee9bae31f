/*
 * Lists the users who liked a share and opens the profile of a tapped user. newInstance stores a
 * JSON array of likes and the viewer's user id as arguments. onCreate parses the array with Gson,
 * reverses it, and sets ShareLikeAdapter over that same list object, which onListItemClick also
 * indexes by position, so rows and clicks refer to the same like.
 */
package com.eh.howeather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.viewModel.Share;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareLikeFragment extends ListFragment 
{
	/**
	 * This instance's own list. onCreate replaces it with the parsed list.
	 */
	List<Share._share_likes> share_likesList = new ArrayList<Share._share_likes>();
	private String sharelike = null;
    private static Gson gson = new Gson();
    private String USER_ID = null;
    
    public static final String CURRENT_USER = "current_user";
    public static final String SELECTED_USER_ID = "selected_user_id";
    
    private static final String USER_ID_PREF = "user_id";
    private static final String SHARE_LIKE = "share_like";
    
    //create fragment
    public static ShareLikeFragment newInstance(String share_likes, String user_id) {
    	ShareLikeFragment f = new ShareLikeFragment();
    
        Bundle args = new Bundle();
        args.putString(USER_ID_PREF, user_id);
        args.putString(SHARE_LIKE, share_likes);

        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        share_likesList.clear();
	    
		sharelike = getArguments() != null ? getArguments().getString(SHARE_LIKE) : null;
        USER_ID = getArguments() != null ? getArguments().getString(USER_ID_PREF) : null;
		
        Type entityType = new TypeToken<ArrayList<Share._share_likes>>(){}.getType();
        share_likesList = gson.fromJson(sharelike, entityType);
        // Reversing puts the last entry of the JSON array at the top, so for example [a, b, c]
        // shows as c, b, a.
        Collections.reverse(share_likesList);

	    // simple_list_item_1 supplies the android.R.id.text1 TextView that getView fills.
	    setListAdapter(new ShareLikeAdapter(getActivity(), android.R.layout.simple_list_item_1, share_likesList));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // As a ListFragment with its own layout, activity_share_like must contain a ListView with
	    // the id android:id/list for setListAdapter and onListItemClick to work.
	    View v = inflater.inflate(R.layout.activity_share_like, container, false);
        return v;
    }

	public void onListItemClick(ListView l, View v, int position, long id) {

	     //profile content pass
		 Intent pi = new Intent(getActivity(), ProfileActivity.class);
	     Share._share_likes sk = share_likesList.get(position);
	     // The numeric user id is turned into text to compare with USER_ID. A match opens the
	     // profile as the viewer's own.
	     if(String.valueOf(sk.user_id).equals(USER_ID))
	     {
		    pi.putExtra(CURRENT_USER, true);
		    pi.putExtra(SELECTED_USER_ID, USER_ID);
	     }
	     else
	     {
	    	pi.putExtra(CURRENT_USER, false);
	    	pi.putExtra(SELECTED_USER_ID, String.valueOf(sk.user_id));
	     }
	     
	     getActivity().startActivity(pi);
	     //override activity animation
         getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
	}
	
	public class ShareLikeAdapter extends ArrayAdapter<Share._share_likes>
	{
		List<Share._share_likes> dataList = null;
		int layoutResourceId;
		
		public ShareLikeAdapter(Context context, int layoutResourceId, List<Share._share_likes> data)
		{
			super(context, layoutResourceId, data);
			this.dataList = data;
			this.layoutResourceId = layoutResourceId;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
		      //inflate layout
		      
		      LayoutInflater inflater = getActivity().getLayoutInflater();
		      // Each call inflates a new row from layoutResourceId into parent without attaching
		      // it, gives it the list item background and shows only the nickname.
		      View row = inflater.inflate(layoutResourceId, parent, false);
		      row.setBackgroundResource(R.drawable.list_item_background);
		      
		      TextView text1 = (TextView) row.findViewById(android.R.id.text1);
		      //set text
		      text1.setText(dataList.get(position).user_nickname);

		      return row;
		}
	}
	

}
