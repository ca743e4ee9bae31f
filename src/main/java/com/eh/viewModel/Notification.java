package com.eh.viewModel;

public class Notification {
	public int notification_id;								/*消息ID						*/
	public int user_id_sender;								/*消息发送方的ID				*/
	public String sender_user_nickname;						/*消息发送方的用户昵称			*/
	public int user_id_receiver;							/*消息接收方的ID				*/
	public int post_id;										/*文章的ID						*/	
	public String notification_share_photo_url;				/*分享的图片的地址				*/	
	/**
	 * Java starts this field at 0, not the -1 its comment names, until data supplies a value.
	 */
	public int notification_share_weather_type;				/*分享的天气的种类，默认值为-1	*/	
	public int notification_is_record;						/*用于区分消息的类型			*/	
	/*
	 * 0：有人点了赞
	 * 1：有人评论了
	 * 2：有人点赞并评论了
	 * */
	public int notification_type;							/*消息的类型					*/	
	public String notification_time;						/*消息的发布的时间				*/	
	public String notification_timediff;					/*消息的发布时间和当前时间的差值*/	
}
