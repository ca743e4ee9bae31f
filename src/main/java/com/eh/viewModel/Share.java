/*
 * Holds one shared post with its nested like and comment records, as public fields set from
 * outside. share_location starts as null and has a setter and getter; every other field is read
 * and written directly. share_weather_type is an int code whose values are listed beside it.
 */
package com.eh.viewModel;

import java.util.List;

public class Share {
	public int share_id;																/*分享的ID			*/
	public int user_id;																	/*用户的ID			*/
	public String user_nickname;														/*该用户的昵称		*/	
	public String share_time;															/*分享的发布时间	*/	
	public String share_timediff;														/*分享的时间差		*/	
	public int share_weather_type;														/*分享图片的天气类型*/	
	/*（0代表晴，1代表多云，2代表雨，3代表下雪，4代表雾，5代表霾，6代表沙尘暴）*/
	public String share_content;														/*分享的内容		*/	
	public String share_photo_url;														/*分享图片的地址	*/	
	public String share_location = null;												/*分享的地理位置	*/
	public double share_longitude;														/*分享地点的经度	*/
	public double share_latitude;														/*分享地点的纬度	*/
	/**
	 * 设置用户的地理位置
	 * @param _share_location
	 */
	public void setShareLocation(String _share_location){
		// Stored as given with no check, so null may be set.
		this.share_location = _share_location;
	}
	
	/**
	 * 获得用户的地理位置
	 */
	public String getShareLocation(){
		return this.share_location;
	}
	
	/**
	 * Null until assigned; nothing here creates the list.
	 */
	public List<_share_likes> share_likes;												/*用户点赞的结构				*/
	public static class _share_likes{
		public int share_likes_id;														/*该点赞记录的ID				*/	
		public int share_id;															/*被点赞的分享ID				*/	
		public int user_id;																/*点赞用户的ID					*/	
		public String user_nickname;													/*点赞用户的昵称				*/	
	}
	
	/**
	 * Also left null until assigned from outside.
	 */
	public List<_share_comment> share_comment;											/*用户评论的结构				*/
	public static class _share_comment{
		public int share_comment_id;													/*该评论记录的ID				*/	
		public int share_id;															/*被评论的分享ID				*/	
		public int user_id;																/*发布该评论的用户的ID			*/	
		public String user_nickname;													/*发布该评论的用户的昵称		*/	
		/**
		 * Holds a medal id as an int, not a Medal record.
		 */
		public int user_medal;															/*发布该评论的用户装备的的勋章ID*/	
		public String share_comment_content;											/*评论的内容					*/	
		public String share_comment_time;												/*评论发布的时间				*/	
		public String share_comment_timediff;											/*评论发布时间的时间差			*/		
	}
}
