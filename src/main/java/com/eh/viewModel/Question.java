/*
 * Holds one question with its nested answers, and for each answer the score records given to it,
 * all as public fields filled from outside. Only the location string has a setter and getter; it
 * starts as null until setQuestionLocation is called. The coordinates and distance limit are
 * primitive doubles, so an unset value reads 0.0 rather than null.
 */
package com.eh.viewModel;

import java.util.List;

public class Question {
	public int question_id;														/*提问的ID		*/
	public int user_id;															/*用户的ID		*/
	public String user_nickname;												/*昵称			*/	
	public String question_time;												/*提问的时间	*/
	public String question_timediff;											/*时间差		*/
	public String question_content;												/*提问的内容	*/
	public int question_reward;													/*提问的奖励	*/
	public double question_time_left;											/*有效期		*/
	public int question_is_photo_needed;										/*判断是否需要回答图片					*/
	public String question_location = null;										/*提问的地理位置						*/
	public double question_latitude;											/*用户提问时地理位置的纬度				*/
	public double question_longitude;											/*用户提问时地理位置的经度				*/
	public double question_distance_limited;									/*用户的问题能够提问成功的距离限制(km)	*/
	/**
	 * 设置用户的地理位置
	 * @param _question_location
	 */
	public void setQuestionLocation(String _question_location){
		// No check is made, so null or an empty string may be stored.
		this.question_location = _question_location;
	}
	
	/**
	 * 获得用户的地理位置
	 */
	public String getQuestionLocation(){
		return this.question_location;
	}
	
	/**
	 * Null until assigned; the class never creates this list itself.
	 */
	public List<_answer> answer;
	public static class _answer{
		public int answer_id;													/*回答的ID			*/
		public int user_id;														/*ID				*/
		public String user_nickname;											/*昵称				*/	
		public String answer_time;												/*回答的时间		*/
		public String answer_timediff;											/*时间差			*/
		public String answer_content;											/*回答的内容		*/
		public String answer_photo_url;											/*回答的图片的地址	*/
		public double answer_latitude;											/*回答的地点的纬度	*/
		public double answer_longitude;											/*回答的地点的经度	*/
		public int answer_score;												/*回答的评分		*/	
		public int question_id;													/*提问的ID			*/
		public int is_best_answer;												/*为0表示不是最佳答案	*/
																				/*为1表示是最佳答案	*/
		
		public List<_answer_scores> answer_scores;				/*对于这个回答的评分记录*/
		/**
		 * Nested inside _answer, so code outside refers to it as Question._answer._answer_scores.
		 */
		public static class _answer_scores{
			public int answer_scores_id;										/*该评分记录的ID		*/	
			public int scores;													/*该回答获得的评分		*/	
			public int answer_id;												/*该回答的ID			*/	
			public int user_id;													/*给出该评分的用户ID	*/	
		}

	}
}
