/*
 * Plain record of one landing: its id, the user, longitude, latitude, and a time stored as a
 * string.
 */
package com.eh.viewModel;

public class LocationLog {
	public int location_log_id;											/*落地ID					*/
	public int user_id;													/*用户ID					*/
	public double location_longitude;									/*用户落地时地理位置的经度	*/
	public double location_latitude;									/*用户落地时地理位置的纬度	*/
	public String location_log_time;									/*用户落地的时间			*/
}
