/*
 * Shows the comments of one share in a list and posts new ones. newInstance packs a JSON comment
 * array, the share and user ids, a token, a nickname and an action tag into arguments, and
 * onCreate parses the array with Gson into share_commentsList, which ShareCommentAdapter renders
 * with linked URLs, a time and a badge. The send button appends the comment at once, copies the
 * list as JSON into the host activity's intent as its result, and starts CommentSendTask to POST
 * it. The task's callback then either stamps the server time on that comment or removes it, and
 * rewrites the intent extra to match.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.viewModel.Share;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCommentFragment extends Fragment 
{
	/**
	 * This instance's own list. onCreate replaces it with the parsed arguments.
	 */
	private List<Share._share_comment> share_commentsList = new ArrayList<Share._share_comment>();
	/**
	 * Raw JSON array of comments from the arguments, which onCreate turns into share_commentsList.
	 */
	private String shareCommentJson = null;
    private PostUtil postUtil;
    private Context mContext;
    private  ShareCommentAdapter scAdapter;
    private ListView mListView;
    /**
     * One static Gson shared by all instances, used both to parse the incoming list and to write
     * it back into the result intent.
     */
    private static Gson gson = new Gson();
    /**
     * SHARE_ID and USER_ID arrive as strings. The send path parses both with Integer.parseInt, so
     * they must hold decimal integers.
     */
    private String SHARE_ID = null;
    private String USER_ID = null;
    private InputMethodManager imm;
    private String USER_NICKNAME = null;
    private String HOWEATOKEN = null;
    /**
     * The host activity's own intent, edited in place and passed to setResult so the caller
     * receives the comment list under "shareComment" and the share id under "shareId".
     */
    private Intent backI = null;
    /**
     * Action tag such as "comment_btn" or "view_comment", which onCreateView uses to decide
     * whether to open or hide the keyboard.
     */
    private String from_action = null;
    
    public static final String CURRENT_USER = "current_user";
    public static final String SELECTED_USER_ID = "selected_user_id";
    
    private static final String HOWEATOKEN_PREF = "howeatoken_pref";
    private static final String USER_NICKNAME_PREF = "user_nickname_pref";
    private static final String SHARE_ID_PREF = "share_id";
    private static final String FROM_ACTION_PREF = "from_action_pref";
    private static final String SHARE_COMMENT = "share_comment";
    
    //create fragment
    public static ShareCommentFragment newInstance(String share_comments, String share_id, String user_id, String howeatoken, String user_nickname, String from_action) {
    	ShareCommentFragment f = new ShareCommentFragment();
    
        // Values go into the arguments Bundle rather than into fields, so the framework restores
        // them when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString(SHARE_ID_PREF, share_id);
        args.putString(SHARE_COMMENT, share_comments);
        args.putString(SELECTED_USER_ID, user_id);
        args.putString(HOWEATOKEN_PREF, howeatoken);
        args.putString(USER_NICKNAME_PREF, user_nickname);
        args.putString(FROM_ACTION_PREF, from_action);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context serves the PostUtil singleton and the input method service.
        mContext = getActivity().getApplicationContext();
        postUtil = PostUtil.getInstance(mContext);
        
        // This clears the initial empty list. The parsed arguments below replace it anyway.
        share_commentsList.clear();
        
        // Each argument read yields null when there is no Bundle.
        HOWEATOKEN = getArguments() != null ? getArguments().getString(HOWEATOKEN_PREF) : null;
		USER_NICKNAME = getArguments() != null ? getArguments().getString(USER_NICKNAME_PREF) : null;
	    
		shareCommentJson = getArguments() != null ? getArguments().getString(SHARE_COMMENT) : null;
        SHARE_ID = getArguments() != null ? getArguments().getString(SHARE_ID_PREF) : null;
        USER_ID = getArguments() != null ? getArguments().getString(SELECTED_USER_ID) : null;
        from_action = getArguments() != null ? getArguments().getString(FROM_ACTION_PREF) : null;
		
        imm = (InputMethodManager)mContext.getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        
        // TypeToken captures the generic ArrayList element type, which Gson needs to build
        // _share_comment objects.
        Type entityType = new TypeToken<ArrayList<Share._share_comment>>(){}.getType();
        share_commentsList = gson.fromJson(shareCommentJson, entityType);

	    // The adapter is built over this same list object, so later adds and removes on
	    // share_commentsList show once the adapter is notified.
	    scAdapter = new ShareCommentAdapter(getActivity(), R.layout.comment_content_layout, share_commentsList);
	    backI = getActivity().getIntent();
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
        super.onViewCreated(view, savedInstanceState);

        // Always-scroll transcript mode plus stacking from the bottom keeps the last row in view,
        // so a newly sent comment, appended at the end, scrolls into sight. mListView is set in
        // onCreateView, which runs before this.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
        mListView.setStackFromBottom(true); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.activity_share_comment, container, false);
	    mListView = (ListView)v.findViewById(R.id.share_comment_listview);
        final ImageButton comment_send_btn = (ImageButton)v.findViewById(R.id.comment_send_btn);
        final EditText comment_etxt = (EditText)v.findViewById(R.id.comment_editText);
        
        ViewGroup.LayoutParams lp = comment_send_btn.getLayoutParams();
	    // The cast to ShareCommentActivity means this fragment works only inside that activity.
	    // The send button's height is matched to its actionBarHeight.
	    lp.height = ((ShareCommentActivity)getActivity()).actionBarHeight;
	    comment_send_btn.setLayoutParams(lp);
	  //keyboard focus
        if(from_action != null && from_action.equals("comment_btn"))
        {
        	comment_etxt.requestFocus();
    	   // Show soft keyboard for the user to enter the value.
    	   imm.showSoftInput(comment_etxt, InputMethodManager.SHOW_IMPLICIT);
        }
        else if(from_action != null && from_action.equals("view_comment"))
	    {
        	// Any action other than these two, or null, leaves focus as the layout sets it.
        	comment_etxt.clearFocus();
	    	imm.hideSoftInputFromWindow(comment_etxt.getWindowToken(), 0);
	    }
        
        mListView.setAdapter(scAdapter);
        
        comment_send_btn.setOnClickListener (new View.OnClickListener() {
 		   @Override
 		   public void onClick(View v) {
			   
		       //keyboard
			   String share_comment = comment_etxt.getText().toString();
			   
			   // Blank or whitespace-only input is ignored, while the text that is sent is not
			   // trimmed.
			   if(!share_comment.trim().isEmpty())
			   {
			       imm.hideSoftInputFromWindow(comment_etxt.getWindowToken(), 0);
			       
				   // Clearing the field at once makes a second tap see empty text, so the same
				   // comment is not sent twice.
				   comment_etxt.setText("");
				   
				   // The comment is added optimistically, before the server answers. A failed
				   // status, a null result or a JSON error removes it again, from the list and
				   // from the intent.
				   final Share._share_comment s_c = new Share._share_comment();
				   s_c.share_comment_content = share_comment;
				   // parseInt throws NumberFormatException here if SHARE_ID or USER_ID is not an
				   // integer string, before anything is added to the list.
				   s_c.share_id = Integer.parseInt(SHARE_ID);
				   s_c.user_id = Integer.parseInt(USER_ID);
				   s_c.user_nickname = USER_NICKNAME;
				   // A time of "0" marks the comment as unconfirmed. The callback replaces it on
				   // success and otherwise uses it to find and drop the comment.
				   s_c.share_comment_time = "0";
				   s_c.share_comment_timediff = "0";
				   share_commentsList.add(s_c);
				   
				   scAdapter.setItemList(share_commentsList);
				   
			       //update launching activity data
		    	   String list = gson.toJson(share_commentsList);
		    	   backI.removeExtra("shareComment");
		    	   backI.putExtra("shareComment", list);
		    	   backI.removeExtra("shareId");
		    	   backI.putExtra("shareId", Integer.parseInt(SHARE_ID));
		    	   // The callback refreshes "shareComment" once the request ends. It never calls
		    	   // setResult again, and it relies on setResult keeping a reference to backI.
		    	   getActivity().setResult(getActivity().RESULT_OK, backI);
				   
				   //post comment to server
				   CommentSendTask commentSendTask = new CommentSendTask()
				   {
				    	// Runs on the UI thread after doInBackground. result is the raw response
				    	// body, or null when the task was cancelled, the fragment had no activity,
				    	// or the request threw.
				    	protected void onPostExecute(String result) {
				    		if(result != null)
				    		{
				    			try {
				    				JSONObject jsonData = new JSONObject(result);
				    				
				    				// getString throws JSONException when "status" is missing,
				    				// which jumps to the catch with the comment still at time "0".
				    				String status = jsonData.getString("status");
				    				if(status.equals("success"))
				    				{
				    					// On success the comment takes the server's
				    					// share_comment_time, so it no longer matches the "0"
				    					// check below and stays in the list.
				    					s_c.share_comment_timediff = "-00:00:00";
				    					s_c.share_comment_time = jsonData.getString("share_comment_time");
				    					
							    	    //update launching activity data
				    					String list = gson.toJson(share_commentsList);

				    					backI.removeExtra("shareComment");
				    					backI.putExtra("shareComment", list);
				    					
				    					// Only fields of an existing item changed, so notifying
				    					// redraws its row with the new time.
				    					scAdapter.notifyDataSetChanged();
				    				}
				    				else
				    				{
				    					// If the status is anything but "success", the optimistic
				    					// comment is dropped. The intent extra is updated below.
				    					share_commentsList.remove(s_c);
				    					scAdapter.notifyDataSetChanged();
				    				}
				    			} catch (JSONException e) {
				    				// A malformed response is only logged. The time check below
				    				// then removes the comment.
				    				e.printStackTrace();
				    			}
				    		}
				    		// Still at time "0", the comment was not confirmed, so the caller must not get it.
				    		if(s_c.share_comment_time.equals("0"))
				    		{
				    			share_commentsList.remove(s_c);
				    			backI.putExtra("shareComment", gson.toJson(share_commentsList));
				    			scAdapter.notifyDataSetChanged();
				    		}
				    	}
       	
				    };
				    
				    // Index 0 is the request path with the token as query, 1 the share id and 2
				    // the comment text. The thread-pool executor lets several sends run at once
				    // instead of queuing behind other AsyncTasks.
				    commentSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"share/insert_share_comment?howeatoken=" + HOWEATOKEN, SHARE_ID, share_comment});
			   }
		   }
        });
        
        return v;
    }

	/**
	 * POSTs one comment and hands the raw response to onPostExecute, which each send supplies in
	 * an anonymous subclass.
	 */
	private class CommentSendTask extends AsyncTask<String, Integer, String> {
		  
		String result = null;
		
	      @Override
	      protected void onPreExecute() {
	    	  Log.v( "async task", "start send comment task async http");
	      }
	   
		  //while async httpclient task doing
	      @Override
	      protected String doInBackground(String... params) {
	    	  // A cancelled task or a fragment no longer attached to an activity sends nothing and
	    	  // returns null.
	    	  if(!isCancelled() && getActivity() != null){

	    		  RestClient client = new RestClient(getActivity());
		    	  client.AddUrl(params[0]);
			    	  	    	  
		    	  try {		    		  			    		  		    		  
			    	  client.AddParam("share_id",params[1]);
			    	  client.AddParam("share_comment_content",params[2]);
			    	  
			    	  client.Execute(RestClient.RequestMethod.POST);
			    	  
			    	  result = client.getResponse();
		    	  }catch (Exception e){
		    		  // Any request failure leaves the result null, so onPostExecute removes the
		    		  // optimistic comment.
		    	  }
		    	  return result;
	    	  }
	    	  else
	    		  return null;
	      }
	  }
 
	/**
	 * Binds each comment to a row: the nickname as a profile link, the text with URLs turned into
	 * anchors, a formatted time and a medal badge.
	 */
	public class ShareCommentAdapter extends ArrayAdapter<Share._share_comment>
	 {
		private List<Share._share_comment> shareCommentList = null;
		/**
		 * width and height are read from the badge view when a row is inflated, then passed to
		 * getBadgeImg for each row.
		 */
		private int layoutResourceId, width = 0, height = 0;
		private final Context mContext;
		
		/**
		 * These repeat the outer class's keys with the same values, so the profile intent extras
		 * match either way.
		 */
		public static final String CURRENT_USER = "current_user";
		public static final String SELECTED_USER_ID = "selected_user_id";
		 
		 public ShareCommentAdapter(Context context, int layoutResourceId, List<Share._share_comment> dataList) {
			 super(context, layoutResourceId, dataList);
			 this.mContext = context;
			 this.layoutResourceId = layoutResourceId;
			 this.shareCommentList = dataList;
		 }
		 
		 public void setItemList(List<Share._share_comment> scList)
		 {
			 this.shareCommentList = scList;
			 notifyDataSetChanged();
		 }
	     
	     @Override
 		public View getView(int position, View convertView, ViewGroup parent) {
	        // convertView is a recycled row whose ViewHolder is already in its tag. Only new rows
	        // are inflated and looked up.
	        View rowView = convertView;
	        
	        if(convertView == null)
	        {	           
		        // Casting mContext to Activity requires that the adapter be built with an
		        // activity, as onCreate does with getActivity().
		        final LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		        rowView = inflater.inflate(layoutResourceId, null);
		        ViewHolder viewHolder = new ViewHolder();
		        viewHolder.share_comment_badge=(ImageView)rowView.findViewById(R.id.share_comment_badge);
		
		        viewHolder.comment_user_name=(TextView)rowView.findViewById(R.id.comment_user_name);
		        viewHolder.comment_txt=(TextView)rowView.findViewById(R.id.comment_txt);
		        viewHolder.ct_timediff_txt=(TextView)rowView.findViewById(R.id.ct_timediff_txt);
		        
		        rowView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		        
		        //get badge size
		        width = viewHolder.share_comment_badge.getWidth();
		        height = viewHolder.share_comment_badge.getHeight();
		        rowView.setTag(viewHolder);
		    }

	        // holder pattern
	        final ViewHolder holder = (ViewHolder) rowView.getTag();
	        
	        //set data
	        Share._share_comment ct = shareCommentList.get(position);
	        holder.comment_user_name.setText(ct.user_nickname.toString());
			// The tag holds the row's user id. The listener reads it at click time, so a recycled
			// row opens the user it currently shows.
			holder.comment_user_name.setTag(ct.user_id);
	        holder.comment_user_name.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View arg0) 
				{                
			    //profile content pass
			    Intent pi = new Intent(getActivity(), ProfileActivity.class);
			    
			    // The boxed id is compared as text with USER_ID. A match opens the profile marked
			    // as the viewer's own.
			    if(holder.comment_user_name.getTag().toString().equals(USER_ID))
			    {
				    pi.putExtra(CURRENT_USER, true);
				    pi.putExtra(SELECTED_USER_ID, USER_ID);
			    }
			    else
			    {
				    pi.putExtra(CURRENT_USER, false);
				    pi.putExtra(SELECTED_USER_ID, holder.comment_user_name.getTag().toString());
			    }
			    
			    getActivity().startActivity(pi);
	    		//override avtivity animation
	    		getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
			    
			}
		
	        });  
	        
	        String share_comment_content = ct.share_comment_content; 
	        String update_share_comment_content = null;
	        
	        if(share_comment_content != null)
	        {
				// The whole text is HTML-escaped first, and this stays the result when no URL
				// matches.
				update_share_comment_content = TextUtils.htmlEncode(share_comment_content);
		        Matcher matcher = PostUtil.urlPattern.matcher(share_comment_content);
		        String linked = "";
		        int linkedEnd = 0;
		      //find url in text
		        while (matcher.find()) {
		            //get url index
		        	int matchStart = matcher.start(1);
		        	int matchEnd = matcher.end();
		        	
		        	String url = TextUtils.htmlEncode(share_comment_content.substring(matchStart, matchEnd));
		        	linked += TextUtils.htmlEncode(share_comment_content.substring(linkedEnd, matchStart)) + "<a href='" + url + "'>" + url + "</a>";
		        	linkedEnd = matchEnd;
		        	// After each match the result is rebuilt as the links so far plus the escaped
		        	// rest. For example, a 17-character text whose group 1 starts at 4 and whose
		        	// match ends at 14 gives escaped text 0 to 4, an anchor for 4 to 14, then
		        	// escaped text 14 to 17.
		        	update_share_comment_content = linked + TextUtils.htmlEncode(share_comment_content.substring(matchEnd, share_comment_content.length()));
		        }
	        }
	        
	        // LinkMovementMethod makes the anchors in the text clickable.
	        holder.comment_txt.setMovementMethod(LinkMovementMethod.getInstance());
	        // The nickname is escaped here because the content part is already HTML, and
	        // Html.fromHtml parses both together.
	        holder.comment_txt.setText(Html.fromHtml(TextUtils.htmlEncode(ct.user_nickname.toString()) + " " + update_share_comment_content));
	        holder.ct_timediff_txt.setText(postUtil.getTimeFormat(ct.share_comment_timediff, ct.share_comment_time));
	        holder.share_comment_badge.setImageBitmap(postUtil.getBadgeImg(ct.user_medal, width, height));
	        holder.share_comment_badge.setVisibility(View.VISIBLE);
	        
	        return rowView;
	     }
	     
	     /**
	      * Caches a row's child views in its tag so that reused rows skip findViewById.
	      */
	     class ViewHolder
	     {
	         TextView comment_user_name;
	         TextView comment_txt;
	         ImageView share_comment_badge;
	         TextView ct_timediff_txt;
	         LinearLayout share_comment_row;
	     }
	 }
	  
	
}
