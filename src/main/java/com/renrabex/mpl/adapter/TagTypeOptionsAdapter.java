/*
 * Lists TagConfig entries by tag name and reports a tap on a row to the owning handler as a
 * message carrying the row position, leaving the selection handling to the handler's owner.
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
import com.renrabex.mpl.po.TagConfig;

import java.util.List;

/**
 * 标签类型下拉选项。点击一项时给 handler 发 what=1，data 中 "selIndex" 为所选位置。
 */
public class TagTypeOptionsAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Handler handler;
	private List<TagConfig> datas;

	public TagTypeOptionsAdapter(Context context, Handler handler, List<TagConfig> datas) {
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
			convertView = layoutInflater.inflate(R.layout.tag_type_option_item, parent, false);
		}
		TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
		itemText.setText(datas.get(position).getTagName());
		// The listener covers the whole row and is replaced on every bind, so a recycled row
		// reports the position it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// obtainMessage(1) returns a pooled message already targeted at this handler, with
				// what set to 1.
				Message msg = handler.obtainMessage(1);
				Bundle data = new Bundle();
				data.putInt("selIndex", position);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
