/*
 * Shows a system-level overlay that names the circle and contact matching a phone number, then
 * hides it after a delay. All state is static. showInfo looks up the number for the last logged-in
 * user, builds the window objects lazily through init, adds the view, and schedules removeInfo on
 * the shared Handler. The infoBoxIsShow flag refuses a new overlay until removeInfo clears it.
 */
package com.renrabex.mpl.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.constant.Constant;

//来电浮动窗口
public class CallShowView {

	private static final String TAG = "CallShowView";
	
	private static LayoutInflater inflater;
    
	private static WindowManager windowManager;
	
	private static WindowManager.LayoutParams params;
	
	/**
	 * The Handler is created when the class loads, so it posts to the Looper of the thread that
	 * first touches CallShowView, and the delayed removal runs there.
	 */
	private static Handler handler = new Handler();
	
	private static boolean infoBoxIsShow;
	
	private static View infoBox;
	
	private static TextView tvInfo;
	
	private static ContactDao contactDao;
	
	/**
	 * Fills in only the fields that are still null, so repeated calls reuse the manager, inflater
	 * and params, and infoBox is inflated again only after removeInfo has cleared it.
	 */
	private static void init(Context context){
		
        if(windowManager==null){
        	windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
        
        if(inflater==null){
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        if(params==null){
        	// 提示窗口布局参数,分别设置宽和高属性  
        	params = new WindowManager.LayoutParams();  
        	params.gravity = Gravity.TOP;
        	// With Gravity.TOP, y places the overlay 240 pixels down from the top of the screen.
        	params.y = 240;
        	params.height = LayoutParams.WRAP_CONTENT;
        	params.width = LayoutParams.WRAP_CONTENT;
        	// 不关闭键盘
            params.flags = LayoutParams.FLAG_NOT_FOCUSABLE|LayoutParams.FLAG_NOT_TOUCHABLE;
        	// The flags set just above keep focus and the keyboard with the app underneath, and
        	// FLAG_NOT_TOUCHABLE lets touches pass through the overlay.
        	params.format = PixelFormat.TRANSLUCENT;
        	 params.type = LayoutParams.TYPE_SYSTEM_ERROR;
        }
                
        if(infoBox==null){
        	infoBox = inflater.inflate(R.layout.info_box, null);
        	tvInfo = (TextView)infoBox.findViewById(R.id.tv_info);
        }     	
        
	}
	
	
	public static void showInfo(Context context,String phone,long millisInFuture){
		
		
		try {
			if(!infoBoxIsShow){
				if(contactDao==null){
					contactDao = new ContactDao();
				}
				SQLiteDatabase db = RenraBexApplication.databaseHelper.getReadableDatabase();
		    	// If no user id has been saved, this falls back to 0 and the lookup runs with that
		    	// id.
		    	long loginUserId = RenraBexApplication.sharedPreferences.getLong(Constant.LAST_USER_ID, 0L);
				
				Cursor contactCursor = contactDao.queryCircleContactByNumberCursor(db, phone, loginUserId);
				
				try {					
				
					// When no row matches, init is never called and nothing is shown or scheduled.
					if(contactCursor.moveToFirst()){
						
						init(context);
						String userNick = contactCursor.getString(contactCursor.getColumnIndex("user_nick"));
						String circleNick = contactCursor.getString(contactCursor.getColumnIndex("circle_nick"));
						
						// Each nickname falls back to its plain name when StringUtils.isNull flags
						// it. For example, circle_nick empty, circle_name "A" and user_nick "B"
						// give "A  B".
						if(StringUtils.isNull(userNick)){							
							userNick = contactCursor.getString(contactCursor.getColumnIndex("user_name"));							
						}	
						
						if(StringUtils.isNull(circleNick)){							
							circleNick = contactCursor.getString(contactCursor.getColumnIndex("circle_name"));							
						}						
						
						tvInfo.setText(new StringBuilder(String.valueOf(circleNick)).append("  ").append(userNick).toString());
						// 显示窗口        
					    windowManager.addView(infoBox, params);
					    
					    infoBoxIsShow = true;

					    handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								CallShowView.removeInfo();
							}
						
					    }, millisInFuture);
						
					}
				} finally{
					if(contactCursor!=null){
						contactCursor.close();
					}
				}

			}
			
		} catch (Exception e) {
			Log.e(TAG, "\u663e\u793a\u7535\u8bdd\u7a97\u53e3\u51fa\u9519", e);
		}
	}
		
		
		/**
		 * A second call finds infoBox null and does nothing, for example when the delayed runnable
		 * fires after a manual removal.
		 */
		public static void removeInfo(){
			
			if(infoBox!=null){
				windowManager.removeView(infoBox);
				// Clearing infoBox makes the next init inflate a new view instead of re-adding the
				// removed one.
				infoBox = null;
				infoBoxIsShow = false;
			}
			
		}
	
}
