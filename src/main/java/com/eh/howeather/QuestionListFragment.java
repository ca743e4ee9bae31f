/*
 * Shows a list of questions with their answers and lets the user answer with text and an optional
 * camera photo, vote on answers, and pick a best answer for their own questions. The questions
 * come either from a JSON list passed in the arguments or, in stream mode, from the server by a
 * selected question id, and pull-to-refresh reloads them. Server calls run as AsyncTask subclasses
 * that POST to relative paths carrying the token and read a JSON reply with a status field.
 * questionList is one list object shared with QuestionAdapter and changed in place, so refreshes
 * show up without swapping adapters. A camera capture spans three steps: the take-photo click
 * stores the target view and file path in fields, the camera writes the file, and onActivityResult
 * fills the view before onResume clears the target.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.eh.helper.PostUtil;
import com.eh.helper.RecyclingImageView;
import com.eh.helper.RestClient;
import com.eh.helper.SetBestAnswerDialogFragment;
import com.eh.helper.SharedPref;
import com.eh.helper.TakePhotos;
import com.eh.viewModel.Question;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class QuestionListFragment extends Fragment implements OnRefreshListener{

    private Context mContext;
    
    private ImageFetcher mImageFetcher;

    private QuestionAdapter mAdapter;
    /**
     * Appended as a query parameter to every server path built in this class; the geocoding lookup
     * is the only request without it.
     */
    private String HOWEATOKEN = null;
    private String USER_ID = null;
    private String USER_NICKNAME = null;
    /**
     * Read with Boolean.valueOf before an upload, so only the text "true", in any letter case,
     * turns on scanning the photo into the media store.
     */
    private String SAVE_PHOTO = null;
    
    private SharedPref sp;
  
    private PostUtil postUtil;
    
    private ProgressBar loadingPgb;
    
    private static final String QUESTION_DATA_STRING = "questionString";
    private static final String HOWEATOKEN_PREF = "howeatoken_pref";
    private static final String USER_ID_PREF = "user_id_pref";
    private static final String SAVE_PHOTO_PREF = "savephoto";
    
    private static final String NOTIFICATION_IS_RECORD = "1";
    
    private static final String USER_NICKNAME_PREF = "user_nickname_pref";
    private static final String QUESTION_SELECTED_ID= "questionSelectedId";
    private static final String FROM_PENDINGINTENT= "fromPendingIntent";
    public static final String CURRENT_USER= "current_user";
    public static final String SELECTED_USER_ID= "selected_user_id";
    public static final String NOTIFICATION_ID_PREF = "notification_id";
    private static final String TAG_BEST_ANSWER_CONFIRM = "SetBestAnswerDialogFragment";
    
    /**
     * Static, so every instance of this fragment shares it; onRefreshStarted clears it and refills
     * it before each serialization.
     */
    static List<Question_id_obj> question_id_list = new ArrayList<Question_id_obj>();
    private static final Interpolator ANIMATION_ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    
    private boolean fromNotification = false;
    private String notification_id = null;
    private String questionString = null;
    private String questionSelectedId = null;
    private Gson gson = new Gson();
    /**
     * The adapter is given this same object, so later clear and addAll calls on it reach the
     * adapter without a new list being handed over.
     */
    private List<Question> questionList = new ArrayList<Question>();
    /**
     * True when no JSON list was passed in; the fragment then relies on fetching by
     * questionSelectedId.
     */
    boolean isQuestionStream = false;
    
    private PullToRefreshLayout mPullToRefreshLayout;

    private InputMethodManager imm;
    /**
     * Created on the first location click and then reused, so it is the result intent handed back
     * to the calling activity.
     */
    private Intent backIt;
    /**
     * The ImageView that the next camera result fills; set by a row's take-photo click and cleared
     * in onResume.
     */
    private ImageView answer_photo;
    private TakePhotos takePhotos=null;
    /**
     * One path for the whole fragment, not one per row, so a capture started in one row is what
     * checkAnswerButton sees in every row.
     */
    private String mCurrentPhotoPath=null;
    private static final int ACTION_TAKE_PHOTO_B = 1;
    private boolean canLoad = true;
    /**
     * Static and recomputed in each onCreate as the pixel size of 40 dp, used as the target size
     * when the camera photo is scaled.
     */
    private static int ANSWER_PHOTO_SIZE;
    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private ToggleButton best_answer_toggle;
    
    private TranslateAnimation slideRightAnim = null;
    private TranslateAnimation slideLeftAnim = null;
    /**
     * Side length in pixels of the square answer photos; starts as the stored screen width and
     * changes only in onConfigurationChanged.
     */
    private int longest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept instead of the activity, so the helpers built from it do
        // not refer to the activity.
        mContext=getActivity().getApplicationContext();
        postUtil= PostUtil.getInstance(mContext);
        sp = SharedPref.newInstance();
        // Arguments exist only when the fragment was built through newInstance; without them every
        // value here falls back to null or false.
        HOWEATOKEN=(getArguments()!=null)? getArguments().getString(HOWEATOKEN_PREF):null;
        USER_ID=(getArguments()!=null)? getArguments().getString(USER_ID_PREF):null;
        USER_NICKNAME=(getArguments()!=null)? getArguments().getString(USER_NICKNAME_PREF):null;
        questionSelectedId = (getArguments()!=null)? getArguments().getString(QUESTION_SELECTED_ID):null;
        fromNotification = (getArguments()!=null)?getArguments().getBoolean(FROM_PENDINGINTENT):false;
        notification_id = (getArguments()!=null)?getArguments().getString(NOTIFICATION_ID_PREF):null;
        SAVE_PHOTO = (getArguments()!=null)? getArguments().getString(SAVE_PHOTO_PREF):null;
        takePhotos=TakePhotos.getInstance(mContext);
        ANSWER_PHOTO_SIZE = postUtil.dip2px(40f);
        // The stored screen sizes must be decimal integer strings, or parseInt throws and onCreate
        // fails.
        SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));

        SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext, "screen_height"));
        longest = SCREEN_WIDTH;
        
        imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the window gains focus; the answer box shows it on
        // demand through imm.
        getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        questionList.clear();
        questionString = (getArguments() != null) ? getArguments().getString(
                            QUESTION_DATA_STRING) : null;
        // A JSON list in the arguments means a fixed set of questions; its absence switches to
        // stream mode, where data is fetched instead.
        if(questionString!=null){
            isQuestionStream = false;
            Type listType = new TypeToken<ArrayList<Question>>(){}.getType();
            // The list is replaced here, before the adapter is built, so the adapter receives the
            // parsed list rather than the empty one.
            questionList=gson.fromJson(questionString, listType);
        }else{
            isQuestionStream = true;
        }

        //初始化 adapter
        mAdapter =new QuestionAdapter(getActivity(), R.layout.question_content_layout, questionList);
        
        // Only stream mode with a selected id fetches here; in every other case the list stays as
        // parsed, or empty.
        if(isQuestionStream && (questionSelectedId!=null)){
            canLoad = false;
            InitialQuestion quesitonTask = new InitialQuestion(){
                @Override
                protected void onPostExecute(String result) {
                    // The list is cleared before super.onPostExecute adds the fetched question.
                    // Swapping the two lines would wipe the new data.
                    questionList.clear();
                    super.onPostExecute(result);
                    canLoad=false;
                }
            };
            
            // The second parameter becomes the question_id field of the POST; InitialQuestion
            // leaves it out when it is null.
            quesitonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"question/get_question?howeatoken="+HOWEATOKEN, questionSelectedId});
        }

        ImageCache.ImageCacheParams cacheParams =
        new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
 
        // Gives the in-memory bitmap cache a quarter of the app's available memory.
        cacheParams.setMemCacheSizePercent(0.25f); 
        // The fetcher's target size is fixed from longest at this moment; later orientation
        // changes affect layout sizes but not this fetcher.
        mImageFetcher = new ImageFetcher(getActivity(), longest, longest);
        mImageFetcher.setLoadingImage(R.drawable.photo_placeholder);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        
        // Opening from a notification marks that notification as recorded on the server; failures
        // only show the server's message.
        if (fromNotification) {
            SetNotificatioRecordnTask setNotificatioRecordnTask = new SetNotificatioRecordnTask(){

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                }
            };

            // The flag value NOTIFICATION_IS_RECORD and the notification id become the two POST
            // fields.
            setNotificatioRecordnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"user/set_notification_is_record?howeatoken="+HOWEATOKEN, NOTIFICATION_IS_RECORD, notification_id});

        }

    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Undoes setExitTasksEarly(true) from onPause so image loads run again.
        mImageFetcher.setExitTasksEarly(false);
        // Rebinds every visible row so that changes made to the list while paused are drawn.
        mAdapter.notifyDataSetChanged();
        // On return from the camera, onActivityResult runs before onResume, so the photo target is
        // used before it is cleared here.
        answer_photo = null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unpauses the fetcher first so that work waiting on a pause is released before tasks are
        // told to exit early.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        // Writes pending cache entries to disk while the fragment is in the background.
        mImageFetcher.flushCache();
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the image cache for good; mImageFetcher is not used again after this.
        mImageFetcher.closeCache();
        System.gc();
    }
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
               switch (requestCode) {
               case ACTION_TAKE_PHOTO_B: {
                   if (resultCode == Activity.RESULT_OK) {
                       // Scales the file at the stored photo path into answer_photo at
                       // ANSWER_PHOTO_SIZE; answer_photo was set by the row's take-photo click.
                       takePhotos.handleBigCameraPhoto(ANSWER_PHOTO_SIZE, answer_photo);
                   }else{
                       // A cancelled capture drops the path and the row's photo tag, so the send
                       // handler uploads no photo. checkAnswerButton then stops treating the row as
                       // having a photo ready, although the row's send button tag keeps the old path.
                       mCurrentPhotoPath=null;
                       if(answer_photo!=null)
                           answer_photo.setTag(null);
                   } 
                   break;
               }
               default:
                   break;
               }
            }

    /**
     * Packs every value into the argument bundle that onCreate reads. A null list selects stream
     * mode, where question_selected_id, if given, is fetched from the server.
     */
    public static QuestionListFragment newInstance(String list, String question_selected_id,
            String howeatoken, String user_id, String user_nickname, 
            boolean fromNotification, String notification_id, String save_photo) {
        QuestionListFragment f = new QuestionListFragment();
        Bundle args = new Bundle();
        args.putString(QUESTION_DATA_STRING, list);
        args.putString(QUESTION_SELECTED_ID, question_selected_id);
        args.putString(HOWEATOKEN_PREF, howeatoken);
        args.putString(USER_ID_PREF, user_id);
        args.putString(USER_NICKNAME_PREF, user_nickname);
        args.putBoolean(FROM_PENDINGINTENT, fromNotification);
        args.putString(NOTIFICATION_ID_PREF,notification_id);
        args.putString(SAVE_PHOTO_PREF, save_photo);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Picks which stored dimension sizes the photos. With a width of 720 and a height of 1280,
        // landscape sets longest to 1280 and portrait sets it to 720; other orientation values
        // leave it unchanged.
        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
            longest = SCREEN_HEIGHT;
        }else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
            longest = SCREEN_WIDTH;
        }
     }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root must be a ViewGroup because the pull layout is inserted into it; pulls then
        // reach onRefreshStarted through listener(this).
        ViewGroup viewGroup = (ViewGroup) view;

        // We need to create a PullToRefreshLayout manually
        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
                .insertLayoutInto(viewGroup)
                // Here we mark the ListView and the content layout as pullable
                .theseChildrenArePullable(R.id.post_listiew, R.id.post_content_layout)
                .listener(this)
                .setup(mPullToRefreshLayout);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.post_layout, container, false);
         
        loadingPgb= (ProgressBar)v.findViewById(R.id.post_loading_pgb);
        loadingPgb.setVisibility(View.GONE);
       
        // Returning true consumes every touch on the root, so touches on empty space do not reach
        // views behind this fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
  
        ListView mListView = (ListView)v.findViewById(R.id.post_listiew);
        // Gap in pixels between question rows.
        mListView.setDividerHeight(25);
        
        // Inflated without a parent; it starts hidden and is only ever attached in one case below.
        final LinearLayout listFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_footer_loading_view, null);
        
        listFooterView.setVisibility(View.GONE);
        if(isQuestionStream){
            loadingPgb.setVisibility(View.VISIBLE);
            // The footer is attached only in stream mode without a selected id, and before
            // setAdapter, which older platform versions require for footers.
            if(questionSelectedId==null)
            mListView.addFooterView(listFooterView);
        }else{
            // Removing a footer that was never added changes nothing; the list simply has no
            // footer in this mode.
            mListView.removeFooterView(listFooterView);
        }
        
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new OnScrollListener(){

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        
            }
    
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image decoding pauses while the list flings and resumes on any other scroll
                // state, which keeps the fling smooth.
                if (scrollState == SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);

                } else {
                    mImageFetcher.setPauseWork(false);

                }
            }   
        
        });

        return v;
    }

    /**
     * show_send true slides the holder out to the left and false slides it in from the left, each
     * run taking 500 ms.
     */
    private void animateAnswerSendBtn(final LinearLayout answer_btn_holder, boolean show_send) {
        answer_btn_holder.getWidth();
        if(show_send){
            answer_btn_holder.startAnimation(outToLeftAnimation());
        }else{
            answer_btn_holder.startAnimation(inFromLeftAnimation());
        }
    }
    
    private Animation inFromLeftAnimation()
    {
      // Moves from one parent width left of its place (x = -1.0) back to its laid-out position (x
      // = 0).
      Animation inFromLeft = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
      );
      // Without fillAfter, the view returns to its laid-out position once the 500 ms run ends.
      inFromLeft.setDuration(500);

      inFromLeft.setInterpolator(new AccelerateInterpolator());
      return inFromLeft;
    }
    private Animation outToLeftAnimation()
    {
      // The reverse of inFromLeftAnimation: from its place to one parent width to the left.
      Animation outtoLeft = new TranslateAnimation(
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
      );
      outtoLeft.setDuration(500);
      outtoLeft.setInterpolator(new AccelerateInterpolator());
      return outtoLeft;
   }
      
    /**
     * Holds the toggle from the last best-answer click so that cancelBestAnswer can uncheck it
     * after the confirmation dialog returns.
     */
    public void setBestAnswerToggle(ToggleButton tb){
        best_answer_toggle = tb;
    }
    
    public ToggleButton getBestAnswerToggle(){
        return best_answer_toggle;
    } 

    /**
     * Binds each question row and rebuilds that question's answer views on every bind, so answer
     * state always comes from the Question objects and not from recycled views.
     */
    private class QuestionAdapter extends ArrayAdapter<Question>{
        private final Context mContext;
        /**
         * The list getView reads; ArrayAdapter keeps its own reference for the row count, so both
         * must point at the same list.
         */
        private List<Question> questionList =null;
        private int layoutResourceId;

        /**
         * Square of side longest, taken once when the adapter is built.
         */
        private AbsListView.LayoutParams mImageViewLayoutParams;

        
        public QuestionAdapter(Context context, int resource, List<Question> q) {
            super(context, resource, q);
            mContext = context;
            layoutResourceId = resource;
            questionList=q;
            mImageViewLayoutParams= new AbsListView.LayoutParams(
                    longest, longest, Gravity.CENTER);
        }
        
        /**
         * Every shown call passes the fragment's questionList, which is the object already held,
         * so this amounts to a redraw.
         */
        public void setItemList(List<Question> qList){
            questionList=qList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            View rowView = convertView;
            
            // A fresh row is inflated and its views are looked up once into a ViewHolder stored as
            // the row's tag; recycled rows reuse that holder.
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                rowView=inflater.inflate(layoutResourceId, null);
                ViewHolder viewHolder  = new ViewHolder();
                viewHolder.question_content_txt=(TextView)rowView.findViewById(R.id.question_content_txt);
                viewHolder.question_user_name=(TextView)rowView.findViewById(R.id.question_user_name);
                viewHolder.question_location_txt=(TextView)rowView.findViewById(R.id.question_location_txt);
                viewHolder.question_timediff_txt=(TextView)rowView.findViewById(R.id.question_timediff_txt);
                viewHolder.answer_btn=(LinearLayout)rowView.findViewById(R.id.answer_btn);
                viewHolder.question_answer_layout=(LinearLayout) rowView.findViewById(R.id.question_answer_layout);
                viewHolder.answer_post_layout=(LinearLayout) rowView.findViewById(R.id.answer_post_layout);
                viewHolder.answer_editText = (EditText)rowView.findViewById(R.id.answer_editText);
                viewHolder.answer_photo=(ImageView)rowView.findViewById(R.id.answer_imageView);
                viewHolder.answer_btn_holder=(LinearLayout)rowView.findViewById(R.id.answer_btn_holder);
                viewHolder.answer_send_btn=(ImageButton)rowView.findViewById(R.id.answer_send_btn);
                viewHolder.answer_take_photo=(ImageButton)rowView.findViewById(R.id.answer_take_photo);
                rowView.setTag(viewHolder);
            }
            
            final ViewHolder holder = (ViewHolder) rowView.getTag();
            final Question q= questionList.get(position);
            // Kept as a string because it is compared with the row's answer_btn tag and sent as a
            // POST field.
            final String question_id=String.valueOf(q.question_id);
            holder.question_content_txt.setText(q.user_nickname.toString()+" "+q.question_content);
            holder.question_user_name.setText(q.user_nickname.toString());
            // The poster's id rides on the label so the click handler reads the id of the question
            // this row shows now.
            holder.question_user_name.setTag(q.user_id);
            holder.question_user_name.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    Intent pi = new Intent(getActivity(),ProfileActivity.class);
                    // Tag and USER_ID are compared as strings; a match opens the profile as the
                    // current user's own.
                    if(holder.question_user_name.getTag().toString().equals(USER_ID)){
                        pi.putExtra(CURRENT_USER, true);
                        pi.putExtra(SELECTED_USER_ID, USER_ID);
                    }else{
                        pi.putExtra(CURRENT_USER, false);
                        pi.putExtra(SELECTED_USER_ID, holder.question_user_name.getTag().toString());
                    }
                    getActivity().startActivity(pi);
                    getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
                }
            }); 
            // Fills the location label from the question's stored place name or starts a lookup
            // for it.
            FetchLocation(new LatLng(q.question_latitude, q.question_longitude), holder.question_location_txt,q);
            holder.question_location_txt.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    // Tapping the location hands the whole question back to the calling activity
                    // as JSON under "questionSelected" and closes this screen.
                    if(backIt == null)
                    backIt=new Intent();
                    String list = gson.toJson(q);
                    backIt.putExtra("questionSelected", list);

                    getActivity().setResult(Activity.RESULT_OK, backIt);
                    getActivity().finish();
                }
            });
            // Formats the question's age from its time difference and timestamp.
            holder.question_timediff_txt.setText(postUtil.getTimeFormat(q.question_timediff, q.question_time));
            // The answer_btn tag records which question's answer form is open. If a row opened for
            // question 42 is recycled for question 57, the tag "42" does not match "57" and the
            // form is hidden; binding 42 to it again reopens it.
            if ((holder.answer_btn.getTag() != null) && (holder.answer_btn.getTag().equals(question_id))){
                holder.answer_post_layout.setVisibility(View.VISIBLE);
                holder.answer_editText.requestFocus();
            }else{
                holder.answer_post_layout.setVisibility(View.GONE);
            }
            
            holder.answer_btn.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Recording the id makes the open form survive a rebind of the same question.
                    holder.answer_btn.setTag(question_id);
                    holder.answer_post_layout.setVisibility(View.VISIBLE);
                    holder.answer_editText.requestFocus();
                    // SHOW_IMPLICIT asks for the keyboard without forcing it, since the window
                    // mode set in onCreate hides it by default.
                    imm.showSoftInput(holder.answer_editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            if(q.answer.size()>0){
                holder.question_answer_layout.setVisibility(View.VISIBLE);
                // Answer views are removed and rebuilt on every bind, so a recycled row never
                // shows answers of its previous question.
                holder.question_answer_layout.removeAllViews();
                for(final Question._answer a: q.answer){

                    LayoutInflater inflater_ct = ((Activity) mContext).getLayoutInflater();
                    View a_content_v= inflater_ct.inflate(R.layout.answer_content_layout, null);
                    final ToggleButton answer_best_btn = (ToggleButton)a_content_v.findViewById(R.id.answer_best_btn);
                    final TextView answer_title = (TextView)a_content_v.findViewById(R.id.answer_title);
                    final TextView answer_accept=(TextView)a_content_v.findViewById(R.id.answer_accept);
                    final ToggleButton answer_accept_btn=(ToggleButton)a_content_v.findViewById(R.id.answer_accept_btn);
                    final LinearLayout answer_photo_holder =(LinearLayout) a_content_v.findViewById(R.id.answer_photo_holder);
                
                    // Each answer gets a new image view; it is the only child of the holder and is
                    // read back as child 0 further down.
                    ImageView lazyImageView= new RecyclingImageView(mContext);
                    lazyImageView.setScaleType(ScaleType.CENTER_CROP);
                    lazyImageView.setLayoutParams(mImageViewLayoutParams);
                    answer_photo_holder.addView(lazyImageView);
                 
                    final TextView a_user_name=(TextView)a_content_v.findViewById(R.id.answer_user_name);
                    final TextView a_content_txt=(TextView)a_content_v.findViewById(R.id.answer_txt);
                    final TextView a_timediff_txt=(TextView)a_content_v.findViewById(R.id.answer_timediff_txt);
                    final TextView a_location_txt=(TextView)a_content_v.findViewById(R.id.answer_location_txt);
                    final int answer_id=a.answer_id;
                  
                    // The question's owner sees the best-answer control; everyone else sees only a
                    // title that names the best answer.
                    if(String.valueOf(q.user_id).equals(String.valueOf(USER_ID))){
                        
                        // For the owner, a non-best answer shows the pick button only while no
                        // answer of the question is best; once one is best, the others show a
                        // plain title.
                        if(a.is_best_answer!=1){
                            boolean has_best_answer=false;
                            for(Question._answer otherAnswer: q.answer){
                                if(otherAnswer.is_best_answer==1){
                                    has_best_answer=true;
                                    break;
                                }
                            }
                            
                            if(has_best_answer){
                                answer_title.setVisibility(View.VISIBLE);
                                answer_title.setText(getResources().getString(R.string.answer_title));
                                answer_best_btn.setVisibility(View.GONE);
                            }else{
                                answer_title.setVisibility(View.GONE);
                                answer_best_btn.setVisibility(View.VISIBLE);
                            }
                            
                        }else{
                            // The best answer itself shows a checked, disabled toggle, so the
                            // choice cannot be changed from the list.
                            answer_title.setVisibility(View.GONE);
                            answer_best_btn.setVisibility(View.VISIBLE);
                            answer_best_btn.setChecked(true);
                            answer_best_btn.setEnabled(false);
                        }
                        
                    }else{
                        // For other users the title reads as the best answer or as a plain answer,
                        // and the pick button stays hidden.
                        answer_title.setVisibility(View.VISIBLE);
                        if(a.is_best_answer==1){
                            answer_title.setText(getResources().getString(R.string.answer_best));
                        }else{
                            answer_title.setText(getResources().getString(R.string.answer_title));
                        }
                        answer_best_btn.setVisibility(View.GONE);
                    }
                    
                    answer_best_btn.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            
                            // Picking one's own answer is refused with a toast, and the toggle,
                            // already flipped by the tap, is unchecked again.
                            if(String.valueOf(a.user_id).equals(USER_ID)){
                                postUtil.makeCustomToast("", getString(R.string.set_self_best_answer), false, Toast.LENGTH_SHORT).show();
                                answer_best_btn.setChecked(false);
                            }else{
                                // The toggle is saved so that cancelBestAnswer can uncheck it if the
                                // user cancels or the server refuses.
                                setBestAnswerToggle((ToggleButton)v);
                                setBestAnswerConfirmFragment(String.valueOf(a.answer_id));
                            }
                            
                        }
                        
                    });
                    
                    // The total score as stored on the answer; vote clicks below change it locally
                    // before the server confirms.
                    answer_accept.setText(String.valueOf(a.answer_score));
                    
                    //計算點過click沒
                    answer_accept_btn.setText(null);
                    // Clearing all three texts leaves the toggle with no label in either state.
                    answer_accept_btn.setTextOn(null);
                    answer_accept_btn.setTextOff(null);
                    // The toggle is checked only if one of the score entries belongs to the
                    // current user; the loop stops at the first match, and with no match the last
                    // pass leaves it unchecked.
                    if(a.answer_scores!=null && (a.answer_scores.size()>0)){
                        for(Question._answer._answer_scores as: a.answer_scores){
                            if(USER_ID.equals(String.valueOf(as.user_id))){
                                answer_accept_btn.setChecked(true);
                                break;
                            }else{
                                answer_accept_btn.setChecked(false);
                            }   
                        }
                    }else{
                        answer_accept_btn.setChecked(false);
                    }

                    answer_accept_btn.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View arg0) {
                            int answer_score = 0;
                            // A ToggleButton flips its state before onClick runs, so unchecked
                            // here means the user just withdrew a vote. A score of 3 becomes 2 and
                            // the server is sent -1; a new vote makes it 4 and sends 1.
                            if(!answer_accept_btn.isChecked()){
                                answer_score = -1;
                                a.answer_score+= answer_score;
                                    answer_accept_btn.setChecked(false);
                                    
                                    for(Question._answer._answer_scores as: a.answer_scores){ 
                                        if(USER_ID.equals(String.valueOf(as.user_id))){
                                            // Breaking right after the remove stops the loop
                                            // before it steps on over the changed list.
                                            a.answer_scores.remove(as);
                                            break;
                                        }
                                    }
                                
                                answer_accept.setText(String.valueOf(a.answer_score));
                             
                            }else{
                                answer_score = 1;
                                answer_accept_btn.setChecked(true);
                                Question._answer._answer_scores a_s = new Question._answer._answer_scores();
                                a_s.answer_id=answer_id;
                                // USER_ID must hold a decimal integer for this parse to succeed.
                                a_s.user_id=Integer.parseInt(USER_ID);
                                a_s.scores=answer_score;
                                a.answer_score+= answer_score;
                                // Answers may arrive without a score list; one is created before
                                // the first vote is added.
                                if(a.answer_scores==null)
                                    a.answer_scores = new ArrayList<Question._answer._answer_scores>();
                                a.answer_scores.add(a_s);
                                answer_accept.setText(String.valueOf(a.answer_score));
                            }
                            
                            AnswerScoreTask answerScoreTask = new AnswerScoreTask(){

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                }
                            };
                            
                            // The vote is sent after the local change; the reply is only logged,
                            // so the count on screen is not rolled back if the server refuses.
                            answerScoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{"question/insert_answer_scores?howeatoken="+HOWEATOKEN, String.valueOf(answer_id), String.valueOf(answer_score)});
                            
                        }
                    
                    });
                    
                    // This is the RecyclingImageView added above, the holder's only child.
                    final ImageView imageView = (ImageView) answer_photo_holder.getChildAt(0);

                    // A blank or missing photo key hides both the holder and the image view.
                    if((a.answer_photo_url!=null) && !a.answer_photo_url.trim().equals("")){
                        answer_photo_holder.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        // The stored value is a key appended to a fixed storage base URL; the full
                        // URL is kept as the view's tag for the click handler.
                        String imageUrl="https://s3.amazonaws.com/weather_bucket/"+a.answer_photo_url;

                        imageView.setTag(imageUrl);
                        mImageFetcher.loadImage(imageUrl, imageView);

                    }else{
                        answer_photo_holder.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                    }

                    // Read once after the branch above, so it is the full URL when a photo exists
                    // and null otherwise, since the view is new on each bind.
                    final Object ivTag = imageView.getTag();
                    
                    // Runs once after the first layout and replaces the list-style params with
                    // LinearLayout params of side longest, using the value current at layout time.
                    imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener first matters, since setting new layout params
                            // triggers another layout pass that would call it again.
                            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                                    longest, longest, Gravity.CENTER));
                        }
                    });
  
                    imageView.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View arg0) {
                        
                            // Only answers with a photo open the detail screen, which receives the
                            // photo URL under "extra_image".
                            if(ivTag!=null){
                                Intent i = new Intent(getActivity(), QuestionDetailActivity.class);
                                i.putExtra("extra_image", ivTag.toString());
                                getActivity().startActivity(i);
                                getActivity().overridePendingTransition(R.animator.scale_up, R.animator.none2);

                            }

                        }
                        
                    });

                    // Same profile rule as the question's poster, keyed on the answerer's id in
                    // the tag.
                    a_user_name.setText(a.user_nickname.toString());
                    a_user_name.setTag(a.user_id);
                    a_user_name.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View arg0) {
                            Intent pi = new Intent(getActivity(),ProfileActivity.class);
                            if(a_user_name.getTag().toString().equals(USER_ID)){
                                pi.putExtra(CURRENT_USER, true);
                                pi.putExtra(SELECTED_USER_ID, USER_ID);
                            }else{
                                pi.putExtra(CURRENT_USER, false);
                                pi.putExtra(SELECTED_USER_ID, a_user_name.getTag().toString());
                            }
                            getActivity().startActivity(pi);
                            getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
                        }
                    }); 
                    
                    // The content is HTML-encoded before display, and URLs matched by
                    // PostUtil.urlPattern become links.
                    String answer_content = a.answer_content;
                    String update_answer_content = null;
                    if(answer_content!=null){
                        update_answer_content = TextUtils.htmlEncode(answer_content);
                        Matcher matcher = PostUtil.urlPattern.matcher(answer_content);
                        
                        while(matcher.find()){
                           // The link begins where group 1 of the match begins, so any matched
                           // text before that group stays plain; the text around the link is
                           // encoded separately.
                           int matchStart = matcher.start(1);
                           int matchEnd = matcher.end();
                           String url = answer_content.substring(matchStart, matchEnd);
                           String encodedUrl = TextUtils.htmlEncode(url);
                           update_answer_content = TextUtils.htmlEncode(answer_content.substring(0, matchStart)) 
                                   + "<a href='"+ encodedUrl+"'>"+ encodedUrl+"</a>"
                                   + TextUtils.htmlEncode(answer_content.substring(matchEnd, answer_content.length()));
                        }
                    }

                    a_content_txt.setMovementMethod(LinkMovementMethod.getInstance());
                    // The nickname is encoded too, so only the anchors built above are read as
                    // HTML; LinkMovementMethod makes them tappable.
                    a_content_txt.setText(Html.fromHtml(TextUtils.htmlEncode(a.user_nickname.toString())+" "+update_answer_content));
                    // Distance from the question's point to where the answer was sent, followed by
                    // the kilometre label.
                    a_location_txt.setText(postUtil.calculationByDistance(new LatLng(q.question_latitude, q.question_longitude),
                            new LatLng(a.answer_latitude, a.answer_longitude))+" "+ getResources().getString(R.string.km_away));
                    a_location_txt.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View arg0) {
                            if(backIt == null)
                            backIt=new Intent();
                            // Tapping an answer's location returns that answer as JSON under
                            // "answerSelected" and closes this screen.
                            String list = gson.toJson(a);
                            backIt.putExtra("answerSelected", list);

                            getActivity().setResult(Activity.RESULT_OK, backIt);
                            getActivity().finish();
                        }
                    });
                    a_timediff_txt.setText(postUtil.getTimeFormat(a.answer_timediff, a.answer_time));
                    // The best answer is inserted at the top; the others keep their list order
                    // below it.
                    if(a.is_best_answer==1){
                        holder.question_answer_layout.addView(a_content_v, 0);
                    }else{
                        holder.question_answer_layout.addView(a_content_v);
                    }

                }
            }else{
                holder.question_answer_layout.setVisibility(View.GONE);
            }
           
            holder.answer_take_photo.setVisibility(View.VISIBLE);
            holder.answer_send_btn.setVisibility(View.VISIBLE);
            // Both buttons are made visible and checkAnswerButton then hides the one that does not
            // fit this row's text and photo state.
            checkAnswerButton(holder, q, holder.answer_editText);
            // Each bind replaces the row's TextWatcher, so a recycled EditText checks only the
            // question it now shows.
            holder.answer_editText.removeTextChangedListener(holder.answer_watcher);
            holder.answer_watcher = new TextWatcher(){

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }  
                
                @Override 
                public void afterTextChanged(Editable s) {
                    // Re-evaluates the buttons on every edit, using the question captured for this
                    // bind.
                    checkAnswerButton(holder, q, holder.answer_editText);
                }
                
            };
            holder.answer_editText.addTextChangedListener(holder.answer_watcher);
            
            holder.answer_take_photo.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Sets the camera result's target to this row's photo view before the camera
                    // starts.
                    answer_photo = holder.answer_photo;
                    dispatchTakePictureIntent(ACTION_TAKE_PHOTO_B);
                    // dispatchTakePictureIntent sets mCurrentPhotoPath before the camera returns,
                    // so both tags hold the new file path, or null if the file could not be
                    // created.
                    holder.answer_photo.setTag(mCurrentPhotoPath);
                    holder.answer_send_btn.setTag(mCurrentPhotoPath);
                }

            });

            holder.answer_send_btn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    String answer_photo = null;
                    String quuestion_answer = holder.answer_editText.getText().toString();
                    // Blank or whitespace-only text sends nothing and shows a toast.
                    if(!quuestion_answer.trim().equals("")){
                        holder.answer_btn.setTag(null);
                        holder.answer_post_layout.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(holder.answer_editText.getWindowToken(), 0);
                        // Clearing the text fires the row's TextWatcher, which runs
                        // checkAnswerButton on the emptied box.
                        holder.answer_editText.setText("");
                        if(holder.answer_photo.getTag()!=null){
                            // The photo tag holds the file path from the take-photo click; it is
                            // null if there was no capture or it was cancelled.
                            answer_photo= holder.answer_photo.getTag().toString();
                        }
                        // The host activity must be a QuestionListActivity, which supplies the
                        // current position for the answer.
                        LatLng currentLocation = ((QuestionListActivity)getActivity()).getCurrentLatLng();
                        
                        // The answer is added to the question at once with placeholder times, so
                        // it shows before the server replies.
                        final Question._answer a = new Question._answer();
                        List<Question._answer._answer_scores> as = new ArrayList<Question._answer._answer_scores>();
                        a.answer_content = quuestion_answer;
                        a.question_id = Integer.parseInt(question_id);
                        a.user_id = Integer.parseInt(USER_ID);
                        a.user_nickname = USER_NICKNAME;
                        a.answer_latitude = currentLocation.latitude;
                        a.answer_longitude = currentLocation.longitude;
                        a.answer_time = "0";
                        a.answer_timediff = "0";
                        if(answer_photo!=null){
                        a.answer_photo_url = answer_photo;
                        }else{
                            a.answer_photo_url = "";
                        }
                        
                        a.answer_scores= as;
                        // Adding to q.answer changes the shared list in place;
                        // notifyDataSetChanged redraws it.
                        q.answer.add(a);
                        notifyDataSetChanged();
                        
                        AnswerSendTask answerTask = new AnswerSendTask(){
                            @SuppressLint("SimpleDateFormat")
                            @Override
                            protected void onPostExecute(String result) {
                                if (result != null)
                                    try {
                                        JSONObject jsonData = new JSONObject(result);
                                        String status = jsonData.getString("status");
                                        String msg = jsonData.getString("msg");
                                        // On success the placeholder answer takes the local time,
                                        // the server's answer id and the photo key, and the row's
                                        // photo state is cleared for the next answer.
                                        if (status.equals("ok")) {
                                            Date date = new Date() ;
                                            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss") ;
                                            String dateString = sdf.format(date);
                                            // This string is what the server reply would carry for
                                            // an answer just posted.
                                            a.answer_timediff="-00:00:00";
                                            a.answer_time=dateString;
                                            a.answer_id=Integer.parseInt(jsonData.getString("answer_id"));
                                            a.answer_photo_url=jsonData.getString("answer_photo_url");
                                            holder.answer_photo.setTag(null);
                                            holder.answer_send_btn.setTag(null);
                                            holder.answer_photo.setVisibility(View.GONE);
                                            notifyDataSetChanged();
                                        } else {
                                            // Any other status only shows the message; the answer
                                            // added above stays in the list.
                                            postUtil.makeCustomToast("", msg, false,Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                            }
                        };
                        
                        // The sixth parameter is the photo path, or null when there is no photo;
                        // AnswerSendTask adds the file only when it is non-null.
                        answerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"question/insert_answer?howeatoken="+HOWEATOKEN, question_id, quuestion_answer, 
                                String.valueOf(currentLocation.latitude), String.valueOf(currentLocation.longitude), (answer_photo)});

                    }else{
                        postUtil.makeCustomToast("", getString(R.string.no_answer_write), false,Toast.LENGTH_SHORT).show();
                    }

                }

            });
            
            return rowView;
        }
        
        /**
         * Picks which of send and take-photo is shown. With a captured path and a send tag, send
         * shows. Otherwise, text on a question needing a photo (question_is_photo_needed == 1)
         * shows take-photo, text without that need shows send, and an empty box shows take-photo.
         */
        private void checkAnswerButton(ViewHolder holder, Question q, EditText edt){

            if((mCurrentPhotoPath!=null) && (holder.answer_send_btn.getTag()!=null)){
                holder.answer_send_btn.setVisibility(View.VISIBLE);
                holder.answer_take_photo.setVisibility(View.GONE);
            }else{
                if(edt.length()>0){
                    if(q.question_is_photo_needed==1){
                        holder.answer_photo.setVisibility(View.GONE);
                        holder.answer_send_btn.setVisibility(View.GONE);
                        holder.answer_take_photo.setVisibility(View.VISIBLE);
                    }else{
                        holder.answer_send_btn.setVisibility(View.VISIBLE);
                        holder.answer_take_photo.setVisibility(View.GONE);
                    }
                }else{
                    holder.answer_send_btn.setVisibility(View.GONE);
                    holder.answer_take_photo.setVisibility(View.VISIBLE);
                }
            }
       
            
        }

        /**
         * Sends one vote as answer_id and scores (1 or -1) and logs the server's message.
         */
        private class AnswerScoreTask extends AsyncTask<String, Integer, String> {
            String result=null;
            
            @Override
            protected void onPreExecute() {
                Log.v("http", "start send answer score task async http");
                
            }

            @Override
            protected String doInBackground(String... params) {
                if (isCancelled()||getActivity()== null)
                    return null;
                RestClient client = new RestClient(getActivity());
                client.AddUrl(params[0]);
                try{
                    client.AddParam("answer_id", params[1]);
                    client.AddParam("scores", params[2]);
                    client.Execute(RestClient.RequestMethod.POST);
                    result = client.getResponse();
                }catch(Exception e){
                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a
                    // failed request ends without any callback here.
                    cancel(true);
                }
                
                return result;

            }

            @Override
            protected void onPostExecute(String result) {
                // Both status branches only log the message; nothing on screen depends on the
                // reply.
                if (result != null)
                    try {
                        JSONObject jsonData = new JSONObject(result);
                        String status = jsonData.getString("status");
                        String msg = jsonData.getString("msg");
                        if (status.equals("ok")) {
                            Log.v("accept_answer", msg);
                        } else {
                            Log.v("accept_answer", msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            
        } 

        /**
         * Posts a new answer; the reply is handled by the override in the send handler.
         */
        private class AnswerSendTask extends AsyncTask<String, Integer, String> {
            String result=null;
            
            @Override
            protected void onPreExecute() {
                Log.v("http", "start send answer task async http");
                
            }

            @Override
            protected String doInBackground(String... params) {
                if (isCancelled()||getActivity()== null)
                    return null;
                RestClient client = new RestClient(getActivity());
                client.AddUrl(params[0]);
                try{
                    client.AddParam("question_id", params[1]);
                    client.AddParam("answer_content", params[2]);
                    client.AddParam("answer_latitude", params[3]);
                    client.AddParam("answer_longitude", params[4]);
                    // The photo path is passed under the field name "theFile:file"; RestClient
                    // reads that field.
                    if(params[5]!=null){
                        client.AddParam("theFile:file", params[5].toString());
                        // The media scan runs on this background thread before the upload starts.
                        if((SAVE_PHOTO!=null) && Boolean.valueOf(SAVE_PHOTO)){
                            takePhotos.scanPhoto(params[5].toString());
                        }
                    }

                    client.Execute(RestClient.RequestMethod.POST);
                    result = client.getResponse();
                }catch(Exception e){
                    cancel(true);
                }
                    return result;

            }            
        }
        
        /**
         * Runs a plain GET on the URL in the first parameter and hands back the raw response text.
         */
        private class FetchLocationTask extends AsyncTask<String, Integer, String> {
            String result=null;
            
            @Override
            protected void onPreExecute() {
                Log.v("Fetch Google Location", "start send gecoder task async http");
                
            }

            @Override
            protected String doInBackground(String... params) {
                if (isCancelled()||getActivity()== null)
                    return null;
                RestClient client = new RestClient(getActivity());
                client.AddUrl(params[0]);
                try{
                    client.Execute(RestClient.RequestMethod.GET);
                    result = client.getResponse();
                }catch(Exception e){
                }
                    // An exception is swallowed, so a failed lookup returns null, which
                    // onPostExecute treats as an unknown place.
                    return result;

            }

        }
        
        /**
         * Shows the place name for a question's coordinates, reusing the name stored on the
         * Question when there is one and otherwise asking the geocoding service.
         */
        private void FetchLocation(LatLng data, final TextView tv, final Question s){
            if(data!=null){
                String value =null;
                // The label carries its question, so a lookup that answers after the row was
                // rebound to another question leaves the label alone.
                tv.setTag(s);

                if(s!=null){
                    // A name found by an earlier lookup is stored on the Question, so a rebind of
                    // the row reads it without another request.
                    value =s.getQuestionLocation();
                }
                if(value!=null){
                   tv.setText(value);
                }else{
                    // The label is blanked so a recycled row does not show the previous question's
                    // place while the lookup runs.
                    tv.setText(null);
                    FetchLocationTask fetchLocationTask = new FetchLocationTask(){
                        @SuppressLint("DefaultLocale")
                        @Override
                        protected void onPostExecute(String result) {
                            try { 
                                String results=""; 
                                if (result != null) { 
                                    JSONObject jsonData = new JSONObject(result);                
                                    // A status other than "OK" leaves the label empty.
                                    if(jsonData.get("status").equals("OK")){
                                        
                                        // Only the first result is read; its address components
                                        // are scanned for a locality.
                                        String address_components = ((JSONArray) jsonData.get("results"))
                                                 .getJSONObject(0)
                                                 .getString("address_components");
                                            
                                            JSONArray arr = new JSONArray(address_components);
                                            
                                            for (int i = 0; i < arr.length(); i++) {
                                                // A component counts when its first listed type is
                                                // "locality"; its long name is shown and stored on
                                                // the question.
                                                if(arr.getJSONObject(i).getJSONArray("types").get(0).toString().equals("locality")){
                                                    results = arr.getJSONObject(i).getString("long_name").toString();
                                                    s.setQuestionLocation(results);
                                                    break;
                                                }
                                            }
                                            // With no locality, the unknown-place text is shown
                                            // but null is stored, so the next bind tries the
                                            // lookup again.
                                            if(results.trim().equals("")){
                                                results = getString(R.string.unknownPlace);
                                                s.setQuestionLocation(null);
                                            }
                                            // Identity comparison with the tag set above guards
                                            // against the row having been rebound while the
                                            // request ran.
                                            if(tv.getTag()==s)
                                                tv.setText(results);
                                    }
                                }else{
                                    // A missing response stores the unknown-place text itself, so
                                    // later binds of this question show it without a new request.
                                    s.setQuestionLocation(getString(R.string.unknownPlace));
                                    if(tv.getTag()==s)
                                        tv.setText(getString(R.string.unknownPlace));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The coordinates go in as "lat,lng", with results asked for in the zh-tw
                    // language.
                    fetchLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"http://maps.googleapis.com/maps/api/geocode/json?latlng="
                            +String.valueOf(data.latitude)+","+String.valueOf(data.longitude)+"&sensor=false&language=zh-tw"});
                }
            }
        }   
        
        /**
         * Views of one question row, looked up once per inflated row and kept in the row's tag.
         */
        class ViewHolder {
            TextView question_content_txt;
            TextView question_user_name;
            TextView question_location_txt;
            TextView question_timediff_txt;
            LinearLayout answer_btn;
            LinearLayout question_answer_layout;
            LinearLayout answer_post_layout;
            EditText answer_editText;
            /**
             * The watcher now attached to answer_editText, kept so the next bind can remove it.
             */
            TextWatcher answer_watcher;
            LinearLayout answer_btn_holder;
            ImageButton answer_send_btn;
            ImageButton answer_take_photo;
            ImageView answer_photo;
        }

    }
    
    /**
     * Serialized by Gson into objects of the form {"question_id": n} for the refresh request.
     */
    class Question_id_obj {
        int question_id;
    }
    
    @SuppressLint("Recycle")
    private void setBestAnswerConfirmFragment(String answer_id) {
        // Any confirmation dialog already shown under the same tag is removed in the same
        // transaction, so only one is open.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_BEST_ANSWER_CONFIRM);
        if (prev != null) {
            ft.remove(prev);
        }
        // On the back stack, the back button undoes the transaction that shows the dialog.
        ft.addToBackStack(null);

        SetBestAnswerDialogFragment setBestAnswerDialogFragment = SetBestAnswerDialogFragment.newInstance(answer_id);
        setBestAnswerDialogFragment.setCancelable(false);
        // The target fragment lets the dialog reach this fragment, which receives the choice
        // through setBestAnswer or cancelBestAnswer.
        setBestAnswerDialogFragment.setTargetFragment(QuestionListFragment.this ,1);
        setBestAnswerDialogFragment.show(ft, TAG_BEST_ANSWER_CONFIRM);
    }
    
    /**
     * Called with the chosen answer id, which comes from SetBestAnswerDialogFragment. The best
     * flag is set locally only after the server replies "ok". Any other status, or no reply,
     * unchecks the saved toggle.
     */
    public void setBestAnswer(final String answer_id){
        SetBestAnswerTask setBestAnswerTask = new SetBestAnswerTask(){
            
            @Override
            protected void onPostExecute(String result) {
                try {
                    if (result != null) {
                        JSONObject jsonData = new JSONObject(result);
                        String status = jsonData.getString("status");
                        String msg = jsonData.getString("msg");
                        if (status.equals("ok")) {
                            Log.v("set best answer", msg);
                            // Marks the matching answer in each question; the break leaves only
                            // the inner loop, and answer ids are compared as strings.
                            for(Question q: questionList){
                                for(Question._answer a: q.answer){
                                    if(String.valueOf(a.answer_id).equals(answer_id)){
                                        a.is_best_answer=1;
                                        break;
                                    }
                                }
                            }
                            // Redraws every row so that owners see the new best answer and the
                            // other pick buttons hide.
                            mAdapter.setItemList(questionList);
                            
                        } else {
                            
                            // A refusing server unchecks the toggle the user just checked; JSON
                            // errors are only printed.
                            cancelBestAnswer();
                            Log.v("set best answer", msg);
                        }
                    } else {
                        cancelBestAnswer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               
            }
        };

        setBestAnswerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"question/set_best_answer?howeatoken="+HOWEATOKEN, answer_id});
    }
    
    /**
     * Needs setBestAnswerToggle to have run first, as the best-answer click handler does before
     * showing the dialog.
     */
    public void cancelBestAnswer(){
        getBestAnswerToggle().setChecked(false);
    }
    
    /**
     * Posts the chosen answer_id; what follows is handled by the override in setBestAnswer.
     */
    private class SetBestAnswerTask extends AsyncTask<String, Integer, String> {
        String result=null;
        
        @Override
        protected void onPreExecute() {
            Log.v("http", "start send set best answer task async http");
            
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()||getActivity()== null)
                return null;
            RestClient client = new RestClient(getActivity());
            client.AddUrl(params[0]);
            try{
                client.AddParam("answer_id", params[1]);
                client.Execute(RestClient.RequestMethod.POST);
                result = client.getResponse();
            }catch(Exception e){
            }
                // Exceptions are swallowed, so any failure returns null and ends in
                // cancelBestAnswer.
                return result;

        }            
    }
    
    /**
     * Reloads a known set of questions by sending their ids as a JSON array in question_id_json.
     */
    private class GetSpecificQuestionTask extends AsyncTask<String, Long, String> {
        String result = null;

        @Override
        protected void onPreExecute() {
            Log.v("async task", "get specific question task async http");
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()||getActivity()== null)
                return null;
            RestClient client = new RestClient(getActivity());
            client.AddUrl(params[0]);
            try{
                client.AddParam("question_id_json", params[1]);
                client.Execute(RestClient.RequestMethod.POST);
                result = client.getResponse();
            }catch(Exception e){
            }
                return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading bar is hidden whatever the outcome.
            loadingPgb.setVisibility(View.GONE);
            if (result != null)
                try {
                    JSONObject jsonData = new JSONObject(result);
                    String status = jsonData.getString("status");
                    // This endpoint reports success as "success", not "ok" as the others do; any
                    // other status or an empty result keeps the rows already shown.
                    if (status.equals("success")) {
                        Question[] q = gson.fromJson(jsonData.getString("result"), Question[].class);
                            if(q.length>0){
                                questionList.clear();
                                questionList.addAll(Arrays.asList(q));
                                mAdapter.setItemList(questionList);
                                canLoad=false;
                            }
                            
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

    }
    
    /**
     * Loads the question named by the second parameter, or all questions when it is null, by POST
     * to the relative path in the first parameter. On an "ok" status with a non-empty result, it
     * replaces the questions in questionList with them and rebinds the adapter. Every other outcome
     * leaves the list untouched and only hides the loading bar.
     */
    private class InitialQuestion extends AsyncTask<String, Long, String> {
        String result = null;

        @Override
        protected void onPreExecute() {
            Log.v("async task", "start get task async http");
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()||getActivity()== null)
                return null;
            RestClient client = new RestClient(getActivity());
            client.AddUrl(params[0]);
            try{
                // Without a question id the POST carries no question_id field.
                if(params[1]!=null){
                    client.AddParam("question_id", params[1]);
                }
                client.Execute(RestClient.RequestMethod.POST);
                result = client.getResponse();
            }catch(Exception e){
            }
                return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading bar is hidden whatever the outcome.
            loadingPgb.setVisibility(View.GONE);
            if (result != null)
                try {
                    JSONObject jsonData = new JSONObject(result);
                    String status = jsonData.getString("status");
                    if (status.equals("ok")) {
                        Question[] q = gson.fromJson(jsonData.getString("result"), Question[].class);
                            if(q.length>0){
                                questionList.clear();
                                questionList.addAll(Arrays.asList(q));
                                mAdapter.setItemList(questionList);
                                canLoad=true;
                            }
                            
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

    }
    
    @Override
    public void onRefreshStarted(View view) {
        // With a fixed set of questions, the refresh asks the server again for those same ids.
        if(!isQuestionStream){
            question_id_list.clear();
    
            Question_id_obj qio;
            for (Question q : questionList) {
                qio = new Question_id_obj();
                qio.question_id = q.question_id;
                question_id_list.add(qio);
            }

            // Questions with ids 5 and 9 give [{"question_id":5},{"question_id":9}].
            String question_id_json = gson.toJson(question_id_list);
            GetSpecificQuestionTask getSpecificQuestionTask = new GetSpecificQuestionTask(){
                @Override
                protected void onPostExecute(String result) {
                    // Clearing happens inside super.onPostExecute, after the response arrives. The
                    // old rows stay visible during the request, and the list is replaced only once
                    // data comes back. If the request fails, the rows stay.
                    super.onPostExecute(result);
                    // Ends the pull indicator whether or not the request succeeded.
                    mPullToRefreshLayout.setRefreshComplete();
                    canLoad=false;
                }
            };
            getSpecificQuestionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"question/get_specific_questions?howeatoken="+HOWEATOKEN, question_id_json});
            
        }else if(questionSelectedId!=null){
            // In stream mode the one selected question is fetched again; stream mode without a
            // selected id starts no request here.
            canLoad = false;
            InitialQuestion quesitonTask = new InitialQuestion(){
                @Override
                protected void onPostExecute(String result) {
                    // The indicator ends before the list is updated here, while the other branch
                    // ends it after.
                    mPullToRefreshLayout.setRefreshComplete();
                    super.onPostExecute(result);
                    canLoad=false;
                }
            };
            
            quesitonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"question/get_question?howeatoken="+HOWEATOKEN, questionSelectedId});
        }
     }
    
    /**
     * Starts the camera for ACTION_TAKE_PHOTO_B with an output file, so the full-size photo is
     * written to mCurrentPhotoPath.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    
        switch(actionCode) {
        case ACTION_TAKE_PHOTO_B:
            File f = null;
    
            try {
            	// The file is created before the camera starts, so its path is known in the click
            	// handler as soon as this method returns.
            	f = takePhotos.setUpPhotoFile();
            	mCurrentPhotoPath = f.getAbsolutePath();
            	// EXTRA_OUTPUT makes the camera write its full-size image into this file.
            	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            } catch (IOException e) {
                e.printStackTrace();
                f = null;
                // If the file cannot be created the path is dropped, and the camera is still
                // started without an output file.
                mCurrentPhotoPath = null;
            }
            break;
    
        default:
            break;
        } // switch
    
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * Posts notification_is_record and notification_id to mark a notification as recorded.
     */
    private class SetNotificatioRecordnTask extends AsyncTask<String, Long, String> {
        String result = null;

        @Override
        protected void onPostExecute(String result) {
            if (result != null)
                try {
                    JSONObject jsonData = new JSONObject(result);
                    String status = jsonData.getString("status");
                    String msg = jsonData.getString("msg");
                    // Success is silent; any other status shows the server's message.
                    if (!status.equals("ok")) {
                        postUtil.makeCustomToast("", msg, false,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()||getActivity()== null)
                return null;
            RestClient client = new RestClient(getActivity());
            client.AddUrl(params[0]);
            try{
                client.AddParam("notification_is_record", params[1]);
                client.AddParam("notification_id", params[2]);
                client.Execute(RestClient.RequestMethod.POST);
                result = client.getResponse();
            }catch(Exception e){
                cancel(true);
            }
                return result;

        }
    }

}
