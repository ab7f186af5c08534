/*
 * Lists tag JSON objects as rows of name and value and reports a delete tap to the owning handler
 * instead of changing the list itself; removing the item and refreshing is left to the handler's
 * owner. Row views are reused through convertView.
 */
package com.renrabex.mpl.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrabex.mpl.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 标签列表，每行显示 tagName / tagValue。点击删除时给 handler 发 what=2，data 中 "delIndex" 为该行位置。
 */
public class TagListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Handler handler;
	private List<JSONObject> datas;

	public TagListAdapter(Context context, Handler handler, List<JSONObject> datas) {
		this.layoutInflater = LayoutInflater.from(context);
		this.handler = handler;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.tag_item, parent, false);
		}
		// optString yields an empty string for a missing key, so an incomplete tag shows blank
		// text instead of failing.
		JSONObject tag = datas.get(position);
		((TextView) convertView.findViewById(R.id.tv_tag_key)).setText(tag.optString("tagName"));
		((TextView) convertView.findViewById(R.id.tv_tag_value)).setText(tag.optString("tagValue"));
		// The listener is set again on every bind, so a reused row reports the position it now
		// shows, not the one it was inflated for.
		convertView.findViewById(R.id.del_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(2);
				Bundle data = new Bundle();
				data.putInt("delIndex", position);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
