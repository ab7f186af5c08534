/*
 * Builds the same letter-grouped contact list as the contact browser, but each contact row carries
 * a checkbox whose state lives in isSelected. setData flattens contacts into Character headers and
 * ListViewContact rows and records where each header sits. initData marks every contact unselected
 * at construction. getView shows a header or a contact row and sets the checkbox from the map.
 * PinnedSectionListView pins the SECTION rows.
 */
package com.renrabex.mpl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrabex.mpl.R;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSelectAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	public static final String TAG = "ContactSelectAdapter";
	private ArrayList<Object> mData;
	private Map<Character, Integer> mcharMap;
	private LayoutInflater inflater = null;
	/**
	 * Selection state per contact. Callers read and change it through getIsSelected, and getView
	 * only reflects it.
	 */
	private HashMap<ListViewContact, Boolean> isSelected;
	public class ViewHolder {
		public CheckBox cbItem;
		public View llContent;
		public TextView tvName;
		public TextView tvPhone;
		public TextView tvCatalog;
	}
	/**
	 * 普通Item类型
	 */
	public static final int ITEM = 0;
	/**
	 * Section类型
	 */
	public static final int SECTION = 1;

	public ContactSelectAdapter(Context context,ArrayList<ListViewContact> allContact) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isSelected = new HashMap<ListViewContact, Boolean>();
		setData(allContact);
		// setData runs before initData. initData marks every contact in the list false, including
		// nameless ones that setData leaves out of the rows.
		initData(allContact);
	}
	public void change(ArrayList<ListViewContact> allContact)
	{
		// Rebuilds only the rows. Contacts new to isSelected get a false entry the first time
		// getView binds them.
		setData(allContact);
	}
	public HashMap<ListViewContact, Boolean> getIsSelected() {
		// Returns the map object itself, so changes made by the caller show on the next bind.
		return isSelected;
	}

	public void setIsSelected(HashMap<ListViewContact, Boolean> isSelected) {
		this.isSelected = isSelected;
	}
	private void initData(ArrayList<ListViewContact> allContact){
		 
		 for(int i=0; i<allContact.size(); i++){
			 isSelected.put(allContact.get(i), false);
		 }
	}
	/**
	 * Example: pinyin "cat", "cow", "#1" gives mData ['c', cat, cow, '#', #1] with mcharMap {c=0,
	 * #=3}. Nameless contacts are skipped, and non-ASCII-letter initials share '#'.
	 */
	public Map<Character, Integer> setData(ArrayList<ListViewContact> contactList) {
		mcharMap = new HashMap<Character, Integer>();
		mData = new ArrayList<Object>();
		for (final ListViewContact contact : contactList) {
            if (!StringUtils.isNull(contact.getDisplayName())) {
                char catalog = contact.getNamePinyin().charAt(0);
                if (!String.valueOf(catalog).matches("[a-zA-Z]"))
                    catalog = '#';
                // 是否包含索引map
                if (!mcharMap.containsKey(catalog)) {
                    // 加入索引数据
                    mData.add(catalog);
                    // 记录索引位置
                    mcharMap.put(catalog, mData.size() - 1);
                }
                // 加入联系人数据
                mData.add(contact);

            }

        }
		return mcharMap;
	}

	/**
	 * 获取联系人在listView列表中位置
	 * @param catalog
	 * @return
	 */
	public int getPositionForSection(char catalog) {
		// Exact character match; returns -1 when no header exists for that character.
		return mcharMap.get(catalog) != null ? mcharMap.get(catalog)
				:  -1 ;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated against the parent with attachToRoot false, so the parent's layout params
			// apply but the view is not added to it here.
			convertView = this.inflater.inflate(R.layout.select_contact_item, parent, false);
            viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.tv_catalog);
            viewHolder.llContent = convertView.findViewById(R.id.ll_content);
			viewHolder.tvName=(TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvPhone=(TextView) convertView.findViewById(R.id.tv_phone);
			viewHolder.cbItem = (CheckBox) convertView.findViewById(R.id.cb_item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}
		Object obj = mData.get(position);
		// ListView recycles convertView per view type, so header rows and contact rows are only
		// ever reused as their own kind.
		if (obj instanceof Character) {
			// 设置分类首字母的可见性
            viewHolder.tvCatalog.setVisibility(View.VISIBLE);
            viewHolder.tvCatalog.setText(obj.toString());
            viewHolder.llContent.setVisibility(View.GONE);
		}else{
		  ListViewContact contact = (ListViewContact) obj;
		  String name = contact.getDisplayName();
	      String phone = contact.getMainPhone();
	      viewHolder.tvCatalog.setVisibility(View.GONE);
          viewHolder.tvName.setText(name);
          viewHolder.tvPhone.setText(phone);
          // A contact with no entry yet is shown unchecked and recorded as false, so later reads
          // of the map find it.
          Boolean selected = isSelected.get(contact);
          if(null == selected){
        	  viewHolder.cbItem.setChecked(false);
        	  isSelected.put(contact, false);
          }
          else {
        	  viewHolder.cbItem.setChecked(selected);
          } 
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// section header and item
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = mData.get(position);
		// 联系人的列表的view type
		return (obj instanceof Character ? SECTION : ITEM);

	}

	/**
	 * Marks only header rows as pinned for PinnedSectionListView.
	 */
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Section是固定的Item类型
		return viewType == SECTION;
	}

}
