package com.eh.viewModel;

/**
 * user_status uses the four landing states 0 to 3 listed below. Java starts it at 0, the
 * not-yet-landed state.
 */
public class User {
	public int user_id;																	/*用户ID			*/
	public int user_exp;																/*用户的经验值		*/
	public int user_money;																/*用户的金币		*/
	public int user_status;																/*用户当前的状态	*/
	/*
	 * 0：用户正在使用APP，未触发落地行为
	 * 1：用户在触发落地行为后，选择不落地继续进行游戏
	 * 2：用户选择在当前位置落地
	 * 3：用户选择跟据上一次的指令落地
	 * */
	public int user_medal;																/*用户当前装备的勋章ID*/
	public String user_nickname;														/*用户的昵称		*/
	public String share_email;															/*用户的邮箱		*/
}
