/*
 * Posts new timeline content to the server and reports the outcome to the UI through a Handler.
 * createGallery sends circleId, content and postDate with HttpClientUtils.sendTokenPost and parses
 * the JSON reply. On code 0 it builds a TimelinePost from the reply plus the request values, saves
 * it through TimelineDao, and marks the message as a success. The finally block sends the message,
 * so the handler gets one message per call whether or not anything failed.
 */
package com.renrabex.time.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.time.dao.TimelineDao;
import com.renrabex.time.po.TimelinePost;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class TimeInterface {

	private static final String TAG = "TimeInterface";
	
	/**
	 * 创建一个相册
	 * 
	 * @param context
	 *            ：上下文
	 * @param handler
	 *            ：程序UI主线程Handler对象,方便跟新UI信息
	 * @param circleId
	 *            ：圈号
	 * @param content
	 *            ：内容
	 * @param postDate
	 *            : 微帖日期
	 */
	public static void createGallery(final Context context,
			final Handler handler, final int circleId, final String content,
			final String postDate, String galleryDate) {

		// Created before the try so the finally block can send it even when the request or parsing
		// fails; what stays 0 unless the success branch sets it.
		Message message = new Message();
		Bundle bundle = new Bundle();

		try {
			
			String url = RenraBexApplication.URL + "/api/timeline/post/post.json";

            // Each parameter is an anonymous NameValuePair that returns a fixed name and a
            // captured argument, so circleId 12 travels as the text "12".
            NameValuePair param1 = new NameValuePair() {

				@Override
				public String getValue() {
					return String.valueOf(circleId);
				}

				@Override
				public String getName() {
					return "circleId";
				}

			};

			NameValuePair param2 = new NameValuePair() {

				@Override
				public String getValue() {
					return content;
				}

				@Override
				public String getName() {
					return "content";
				}

			};

			NameValuePair param3 = new NameValuePair() {

				@Override
				public String getValue() {
					return postDate;
				}

				@Override
				public String getName() {
					return "postDate";
				}

			};

			String jsonResult = HttpClientUtils.sendTokenPost(context, url, param1, param2, param3);

			Log.d(TAG, jsonResult);

			JSONObject jsonObject = new JSONObject(jsonResult);

			// getInt and getString throw when code or message is missing, which goes to the catch
			// and leaves what at 0.
			int code = jsonObject.getInt("code");
			String msg = jsonObject.getString("message");

			bundle.putString("msg", msg);

			if (code == 0) {
				
				Long postId = jsonObject.getLong("postId");
				// Only postId is required, through getLong. The opt getters return 0 for missing
				// fields, so an incomplete reply still saves a post with zero counts.
				Long userId = jsonObject.optLong("userId");
				Integer postType = jsonObject.optInt("postType");
				Long createTime = jsonObject.optLong("createTime");
				Long modifyTime = jsonObject.optLong("modifyTime");
				Integer top = jsonObject.optInt("top");
				Integer replyCount = jsonObject.optInt("replyCount");
				Integer photoCount = jsonObject.optInt("photoCount");
				Integer voteCount = jsonObject.optInt("voteCount");
				Integer favoriteCount = jsonObject.optInt("favoriteCount");
				TimelinePost timelinePost = new TimelinePost(); 
				timelinePost.setPostId(postId);
				timelinePost.setUserId(userId);
				timelinePost.setCircleId(circleId);
				timelinePost.setContent(content);
				timelinePost.setCreateTime(createTime);
				timelinePost.setModifyTime(modifyTime);
				timelinePost.setPostDate(postDate);
				timelinePost.setPostType(postType);
				timelinePost.setTop(top);
				timelinePost.setReplyCount(replyCount);
				timelinePost.setPhotoCount(photoCount);
				timelinePost.setVoteCount(voteCount);
				timelinePost.setFavoriteCount(favoriteCount);

                bundle.putSerializable("timeline_post", timelinePost);
				
				// Data is attached before the local save. If savePost throws, the handler still
				// gets what 1, and msg in the same bundle is overwritten with the exception
				// message.
				message.what = 1;

				message.setData(bundle);
				
				//保存本地数据库
				SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
				TimelineDao timelineDao = new TimelineDao();
				timelineDao.savePost(db, timelinePost);
			}

		} catch (Exception e) {
			Log.e(TAG, "\u53d1\u8868\u5185\u5bb9\u51fa\u9519", e);
			bundle.putString("msg", e.getMessage());
		} finally {
			handler.sendMessage(message);
		}
	}

}
