/*
 * Fetches news once per creation and shows each item's title, date and content in a list. onCreate
 * wraps newsList in an adapter and starts a background POST to "news/get_news". When the request
 * finishes, the list is cleared. If the reply's status is "ok", its "share_list" is parsed and
 * added through the adapter, which refreshes the ListView bound in onCreateView.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.helper.RestClient;
import com.eh.viewModel.News;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	
	private NewsAdapter mAdapter;
	/**
	 * The adapter is handed this same list object, so clearing it here also empties the adapter's
	 * data.
	 */
	private List<News> newsList = new ArrayList<News>();
	private static Gson gson = new Gson();
	
	public static NewsFragment newInstance() {
		NewsFragment f = new NewsFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new NewsAdapter(getActivity(), R.layout.activity_news_row, newsList);
		// The list is cleared before the base parsing runs, even if the result is null or its
		// status is not "ok".
		InitialNews mTask = new InitialNews() {
			@Override
			protected void onPostExecute(String result) {
				newsList.clear();
				super.onPostExecute(result);
			}
		};
		mTask.execute(new String[] { "news/get_news" });
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_news, container, false);
		
		if (getActivity() == null) return v;
		
		ListView mListView = (ListView) v.findViewById(R.id.news_listiew);
		mListView.setAdapter(mAdapter);
		
		return v;
	}
	
	class ViewHolder {
		TextView news_title_txt;
		TextView news_time_txt;
		TextView news_content_txt;
	}

	/**
	 * Keeps its own reference to the list it was given, shadowing the outer newsList, so reads and
	 * addAll use the same object.
	 */
	private class NewsAdapter extends ArrayAdapter<News>
	{
		private List<News> newsList = null;
		private final Context mContext;
		private int layoutResourceId;

		public NewsAdapter(Context context, int resource, List<News> objects)
		{
			//for news list row
			super(context, resource, objects);
			
			mContext = context;
			layoutResourceId = resource;
			newsList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			View rowView = convertView;
			
			if (rowView == null){
				// Assumes the context is an Activity; onCreate passes getActivity().
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				rowView = inflater.inflate(layoutResourceId, null);
				
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.news_title_txt = (TextView) rowView.findViewById(R.id.news_title_txt);
				viewHolder.news_time_txt = (TextView) rowView.findViewById(R.id.news_time_txt);
				viewHolder.news_content_txt = (TextView) rowView.findViewById(R.id.news_content_txt);
				rowView.setTag(viewHolder);
			}
			
			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			News n = newsList.get(position);
			holder.news_title_txt.setText(n.news_title);
			
			// Keeps the text before the first space. "A B" shows "A", a value with no space shows
			// whole, and null shows empty.
			String s = n.news_time == null ? "": n.news_time.split(" ")[0];
			holder.news_time_txt.setText(s); // take date
			holder.news_content_txt.setText(n.news_content);
			
			return rowView;
		}
	}
	
	private class InitialNews extends AsyncTask<String, Long, String>
	{
		String result = null;
		@Override
		protected void onPreExecute(){
			// start execute
			Log.v("async task", "start get task async http");
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// Runs on a background thread. A detached fragment yields null, and onPostExecute then
			// skips parsing.
			if (isCancelled() || getActivity() == null) {
				return null;
			}
			// start execute
			RestClient client = new RestClient(getActivity());
			client.AddUrl(params[0]);
			
			try {
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				// Marks the task cancelled, so AsyncTask calls onCancelled instead of
				// onPostExecute, and neither the clear nor the parse runs.
				cancel(true);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				try {
					JSONObject jsonData = new JSONObject(result);
					// A missing "status" or "share_list" key throws JSONException, which the catch
					// below logs.
					if(jsonData.getString("status").equals("ok")){
						News[] ns = gson.fromJson(jsonData.getString("share_list"), News[].class);
						// ArrayAdapter.addAll appends to the backing list and notifies the
						// ListView to redraw.
						mAdapter.addAll(ns);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
