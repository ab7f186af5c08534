/*
 * Lists circle search results and lets the user apply to join one. Each row is a HashMap read by
 * key in getView; joinStatus decides whether the join button or a status label is shown. Pressing
 * the join button calls joinInCircle. It opens a blocking progress dialog and posts the request on
 * a background thread. It then reports back through handler, which closes the dialog and shows a
 * toast. On success, the row's joinStatus is set to 1 on the handler thread, so the row redraws as
 * pending.
 */
package com.renrabex.mpl.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCircleAdpter extends BaseAdapter {
	/**
	 * Each row map holds circleId and joinStatus as Integer, and fullName, relation, ownerName and
	 * circleName as String.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private static final String TAG="SearchCircleAdpter";
	private LayoutInflater layoutInflater;
	private Activity activity;
	/**
	 * Set by joinInCircle and dismissed by handler. Each call overwrites it with a new dialog.
	 */
	private SweetAlertDialog sweetAlertDialog;
	public SearchCircleAdpter(Activity activity,ArrayList<HashMap<String,Object>> data) {
		this.data=data;
		this.activity=activity;
		layoutInflater=activity.getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler;
		if (convertView!=null) {
			viewHoler=(ViewHoler) convertView.getTag();
		}
		else {
			convertView=layoutInflater.inflate(R.layout.search_circle_item, parent,false);
			viewHoler=new ViewHoler();
			viewHoler.tvCircleName=(TextView)convertView.findViewById(R.id.tv_circle_name);
			viewHoler.tvRelation=(TextView)convertView.findViewById(R.id.tv_relation);
			viewHoler.tvOwnerName=(TextView)convertView.findViewById(R.id.tv_owner_name);
			viewHoler.tvJoinStatus=(TextView)convertView.findViewById(R.id.tv_join_status);
			viewHoler.bJoinIn=(View)convertView.findViewById(R.id.b_join_in);
			convertView.setTag(viewHoler);
		}
		
		// The casts require circleId and joinStatus to be stored as Integer objects in the row
		// map.
		final	int circleId=(Integer) data.get(position).get("circleId");
		String fullName=(String) data.get(position).get("fullName");
		String relation=(String) data.get(position).get("relation");
		String ownerName=(String) data.get(position).get("ownerName");
		String circleName=(String) data.get(position).get("circleName");
		
		// fullName is preferred; circleName is shown when fullName is null or empty by
		// StringUtils.isNull.
		if (!StringUtils.isNull(fullName)) {
			viewHoler.tvCircleName.setText(fullName);
		}
		else {
			viewHoler.tvCircleName.setText(circleName);
		}
		viewHoler.tvRelation.setText(relation);
		viewHoler.tvOwnerName.setText(ownerName);
		int joinStatus=(Integer) data.get(position).get("joinStatus");
		final int position2=position;
		// 0 means not joined and shows the button, 1 shows pending approval, and any other value
		// shows joined.
		if (joinStatus==0) {
			viewHoler.bJoinIn.setVisibility(View.VISIBLE);
			viewHoler.tvJoinStatus.setVisibility(View.GONE);
			
			
		}
		else if (joinStatus==1) {
			viewHoler.bJoinIn.setVisibility(View.GONE);
			viewHoler.tvJoinStatus.setVisibility(View.VISIBLE);
			viewHoler.tvJoinStatus.setText("审批中");
		}
		else {
			viewHoler.bJoinIn.setVisibility(View.GONE);
			viewHoler.tvJoinStatus.setVisibility(View.VISIBLE);
			viewHoler.tvJoinStatus.setText("已加入");
		}
		// The listener is set on every row, but it can only be pressed while the button is
		// visible, which happens only when joinStatus is 0. It captures circleId and position at
		// bind time.
		viewHoler.bJoinIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 加入该圈子				
				joinInCircle(circleId, position2);
				
			}
		});
		return convertView;
	}
	class ViewHoler{
		
		TextView tvCircleName;
		TextView tvRelation;
		TextView tvOwnerName;
		TextView tvJoinStatus;
		View  bJoinIn;
	}
	public void joinInCircle(final int circleId,final int position){
		// The dialog is not cancelable, so the user waits until handler dismisses it when the
		// request ends.
		sweetAlertDialog=new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("正在验证中");
		sweetAlertDialog.setCancelable(false);
		sweetAlertDialog.show();
		new Thread(){
			String result=null;
			public void run() {
				// what stays 0 when any exception occurs before it is set, which sends handler to
				// its default branch.
				Message msg=new Message();
				try {
					NameValuePair pair=new NameValuePair() {
						
						@Override
						public String getValue() {
							
							return circleId+"";
						}
						
						@Override
						public String getName() {
							
							return "circleId";
						}
					};
					
					// Sends circleId as the single form parameter to the apply endpoint through
					// the token-authenticated POST helper.
					result=HttpClientUtils.sendTokenPost(activity, RenraBexApplication.URL+"/api/circle/apply.json", pair);
				
					JSONObject jsonObject=new JSONObject(result);
					Log.d(TAG,result);
					int code=jsonObject.getInt("code");					
					String message=jsonObject.getString("message");
					if (code==0) {
						// The Runnable goes onto the handler queue before the message sent in
						// finally, so the row is updated to pending before the success toast.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								data.get(position).put("joinStatus", 1);
								notifyDataSetChanged();
								
							}
						});
						msg.what=1;
					}
					else {
						msg.what=-1;
						msg.obj=message;
					}
							
				} catch (JSONException e) {
					Log.e(TAG, "JSON数据解析出错", e);
				}catch (Exception e) {
					Log.e(TAG, "申请加入圈子出错", e);
				}finally {
					// Sent on every path, including exceptions, so the progress dialog is always
					// dismissed.
					handler.sendMessage(msg);
				}
			}

		}.start();
		
	}
	/**
	 * Created with no explicit Looper, so it runs on the looper of the thread that constructs the
	 * adapter, and the UI work from the worker thread runs there.
	 */
	private Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (sweetAlertDialog!=null) {
				sweetAlertDialog.dismiss();
			}
			switch (msg.what) {
			case 1:
				Toast.makeText(activity, "申请加入圈子请求已发送", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// Reached when what is still 0, meaning the request or parsing threw, and reported to
			// the user as a network timeout.
			default:
				Toast.makeText(activity, "网络连接超时", Toast.LENGTH_SHORT).show();
				break;
			}
			
			return true;
		}
	});
}
