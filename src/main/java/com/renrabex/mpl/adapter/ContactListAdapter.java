/*
 * Turns a list of contacts into a flat ListView model where a single-character header row comes
 * before the first contact of each initial, then draws both row kinds from one recycled layout.
 * setData builds mData, the mixed list of Character headers and ListViewContact rows, and
 * mcharMap, which maps each header to its index. getCount, getItem, getView and getItemViewType
 * all read from these two structures. getPositionForSection lets an index bar jump to a header.
 * Clicking a contact row opens ContactDataActivity for result; local contacts are first checked
 * against the content provider.
 */
package com.renrabex.mpl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.mpl.ContactDataActivity;
import com.renrabex.mpl.R;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 联系人数据绑定
 *
 */
public final class ContactListAdapter extends BaseAdapter implements
        PinnedSectionListView.PinnedSectionListAdapter {
    /**
     *  ListView的Item值 
     */
    public static final int ITEM = 0;
    /**
     * ListView中Section的值
     */
    public static final int SECTION = 1;

    private LayoutInflater layoutInflater;
    /**
     * Holds Character section headers and ListViewContact rows mixed in display order; instanceof
     * decides which kind a position is.
     */
    private ArrayList<Object> mData;
    /**
     * Maps each header character to its index in mData, so a lookup gives the row to scroll to.
     */
    private Map<Character, Integer> mcharMap;
    private Activity context;

    public ContactListAdapter(Activity activity,
                              ArrayList<ListViewContact> contactList) {
        this.context = activity;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds mData and mcharMap at once, so the adapter can be bound as soon as it is
        // constructed.
        setData(contactList);
    }

    /**
     *  更新Adapter
     * @param contactList
     */
    public void changeContactList(ArrayList<ListViewContact> contactList) {
        // Replaces mData and mcharMap with new objects built from the given list.
        setData(contactList);
    }

    /**
     * Example: pinyin "anna", "bob", "ben", "9lives" in that order gives mData ['a', anna, 'b',
     * bob, ben, '#', 9lives] and mcharMap {a=0, b=2, #=5}. A header is only added the first time
     * its letter appears, so a later contact with an earlier letter is appended at the end with no
     * new header; grouping holds only when the input is ordered by that letter.
     */
    public Map<Character, Integer> setData(ArrayList<ListViewContact> contactList) {
        mcharMap = new HashMap<Character, Integer>();
        mData = new ArrayList<Object>();
        for (final ListViewContact contact : contactList) {
            // Contacts with no display name are left out entirely, so they get neither a row nor a
            // header.
            if (!StringUtils.isNull(contact.getDisplayName())) {
                char catalog = contact.getNamePinyin().charAt(0);
                // Only ASCII letters get their own header; digits, symbols and other characters
                // share '#'. Case is kept, so 'a' and 'A' become separate headers.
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
        // Returns the same map now stored in mcharMap, so callers can build an index bar from it.
        return mcharMap;
    }

    /**
     * 获取联系人在listView列表中位置
     * 
     * @param catalog
     * @return
     */
    public int getPositionForSection(char catalog) {
        // Lookup is exact on the character. It gives -1 when that letter has no header, for
        // example when no contact starts with it.
        return mcharMap.get(catalog) != null ? mcharMap.get(catalog) : -1;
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
        // The id is the position, so ids change whenever setData rebuilds the list.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent, so root layout params from the XML are not applied.
            convertView = layoutInflater.inflate(
                    R.layout.contact_list_item, null);
            viewHolder.llPbContact = (LinearLayout) convertView
                    .findViewById(R.id.ll_pb_contact);
            viewHolder.llContent = (LinearLayout) convertView
                    .findViewById(R.id.ll_content);

            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvCatalog = (TextView) convertView
                    .findViewById(R.id.tv_catalog);
            viewHolder.tvPhone = (TextView) convertView
                    .findViewById(R.id.tv_phone);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Both row kinds use the same layout. Each branch sets the visibility of the parts it
        // uses, because a recycled view may have last shown different content.
        Object obj = mData.get(position);
        if (obj instanceof Character) {
            // 设置分类首字母的可见性
            viewHolder.tvCatalog.setVisibility(View.VISIBLE);
            viewHolder.tvCatalog.setText(obj.toString());
            viewHolder.llContent.setVisibility(View.GONE);
        } else {
            // 设置Item可见性
         final ListViewContact contact = (ListViewContact) obj;
            viewHolder.tvCatalog.setVisibility(View.GONE);
            // An item row with an empty name shows the llPbContact view in place of the name and
            // phone block.
            if(StringUtils.isNull(contact.getDisplayName()))
            {
                viewHolder.llContent.setVisibility(View.GONE);
                viewHolder.llPbContact.setVisibility(View.VISIBLE);

            }else
            {
                viewHolder.llPbContact.setVisibility(View.GONE);
                viewHolder.llContent.setVisibility(View.VISIBLE);
                final String contactName = contact.getDisplayName();
                final String phone = contact.getMainPhone();
                viewHolder.tvName.setText(contactName);
                viewHolder.tvPhone.setText(phone);

                // The listener is replaced on every bind, so it always refers to the contact at
                // the current position.
                viewHolder.llContent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int circleId = contact.getCircleId();
                        long contactId;
                        // circleId 0 marks a local contact whose id is the string _id. Any other
                        // circleId uses the numeric contactId from the circle data.
                        if (circleId == 0) {
                            contactId = Long.parseLong(contact.get_id());
                        } else {
                            contactId = contact.getContactId();
                        }
                        // 查看联系人详细资料
                        if (circleId == 0) {
                            // 本地联系人
                            PersonContactsManager personContactsManager = new PersonContactsManager(
                                    context.getContentResolver());
                            // The query confirms that the local contact still exists before the
                            // detail screen opens. If the cursor is empty, a toast is shown
                            // instead.
                            Cursor c = personContactsManager.queryContact(contactId);
                            try {
                                if (c.moveToFirst()) {
                                    Intent intent = new Intent(context,
                                            ContactDataActivity.class);
                                    intent.putExtra("circleId", circleId);
                                    intent.putExtra("contactId", contactId);
                                    // Request code 1 lets the hosting Activity recognise the
                                    // result from ContactDataActivity in onActivityResult.
                                    context.startActivityForResult(intent, 1);
                                } else {
                                    Toast.makeText(context, "联系人已删除，列表正在更新中，请稍后",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } finally {
                                // The cursor is closed in finally, so it is released whether or
                                // not the detail screen is started.
                                if (c != null)
                                    c.close();
                            }
                        } else {
                            // 圈子联系人
                            Intent intent = new Intent(context,
                                    ContactDataActivity.class);
                            intent.putExtra("circleId", circleId);
                            intent.putExtra("contactId", contactId);
                            context.startActivityForResult(intent, 1);
                        }
                    }

                });
            }

        }

        return convertView;
    }

    /**
     * Two view types match ITEM = 0 and SECTION = 1. ListView needs every getItemViewType value to
     * be below this count.
     */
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
     * PinnedSectionListView keeps SECTION rows stuck to the top while scrolling, so the current
     * letter header stays visible.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Section是固定的Item类型
        return viewType == SECTION;
    }

    /**
     * 通讯录ListView的ViewHolder
     */
    private static final class ViewHolder {
        /**
         * Caches the child views found in the inflated row, so recycled rows skip findViewById.
         */
        LinearLayout llPbContact;
        LinearLayout llContent;
        TextView tvName, tvCatalog, tvPhone;
    }

    /**
     * 子view view holder
     */
    class ChildViewHolder {

        public View btnViewMore, btnDetail, btnAddContact, btnCall, btnSms;
        View divierline1, divierline2, divierline3;// 分割线

    }

}
