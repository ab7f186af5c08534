/*
 * Writes one TimelinePost into the local t_timeline_post table with a single parameterized insert.
 */
package com.renrabex.time.dao;

import android.database.sqlite.SQLiteDatabase;

import com.renrabex.time.po.TimelinePost;

public class TimelineDao {

	//保存微帖
	public void savePost(SQLiteDatabase db,TimelinePost timelinePost){
		
		StringBuilder sqlBuilder = new StringBuilder(
				"insert into t_timeline_post(post_id,user_id,circle_id,content,create_time,modify_time,post_date,post_type,top,reply_count,photo_count,vote_count,favorite_count) values(?,?,?,?,?,?,?,?,?,?,?,?,?) " );
		
		// The thirteen bound values follow the column order in the statement above. Adding or
		// moving a column means changing both lists together.
		db.execSQL(sqlBuilder.toString(), new Object[]{timelinePost.getPostId(),timelinePost.getUserId(),timelinePost.getCircleId(),timelinePost.getContent(),timelinePost.getCreateTime(),
				timelinePost.getModifyTime(),timelinePost.getPostDate(),timelinePost.getPostType(),timelinePost.getTop(),timelinePost.getReplyCount(),timelinePost.getPhotoCount(),timelinePost.getVoteCount(),timelinePost.getFavoriteCount()});
		
	}
}
