/*
 * Plain news record; its coordinates and distance are boxed Doubles and may be null, while the
 * likes count is a primitive int.
 */
package com.eh.viewModel;

public class News {
	public int news_id;													/*新闻ID			*/
	public String news_title;											/*新闻标题			*/
	public String news_content;											/*新闻内容			*/
	public String news_time;											/*新闻发布时间		*/
	public Double news_longitude;										/*新闻地理位置经度	*/
	public Double news_latitude;										/*新闻地理位置纬度	*/
	public int news_likes;												/*新闻的点赞数		*/	
	public Double news_distance;										/*新闻距离用户的距离*/
}
