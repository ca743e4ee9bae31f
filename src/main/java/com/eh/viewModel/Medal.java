/*
 * Plain record linking one user to one medal by their ids.
 */
package com.eh.viewModel;

public class Medal {
	public int user_medal_id;											/*用户-勋章记录ID		*/
	public int medal_id;												/*勋章ID				*/
	public int user_id;													/*用户ID				*/
}
