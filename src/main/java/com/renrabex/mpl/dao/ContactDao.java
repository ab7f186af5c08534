/*
 * Reads and writes circle contacts in the SQLite table t_contact, and builds ListViewContact lists
 * from two sources: database rows joined with t_user, t_circle and lr_name_pinyin, and the
 * device's local address book. Every method takes an already open SQLiteDatabase from the caller,
 * and none of them opens a transaction. Methods that return a Cursor leave it open, so the caller
 * must close it; the list-building methods close their cursors in finally blocks. Local contacts
 * get their pinyin, digit and jianpin keys from a name-keyed SharedPreferences cache, and they are
 * marked with circle id 0.
 */
package com.renrabex.mpl.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.service.PersonContactsManager;
import com.renrabex.mpl.utils.ChineseToHanYuPYUtils;
import com.renrabex.mpl.utils.PhoneUtil;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 联系人部分数据库数据操作类
 *
 */
public class ContactDao {
    private static final String TAG = "ContactDao";

    /**
     * Binds the nine Contact getters to the nine listed columns in order. is_allow is not part of
     * this insert, so it keeps the table's default until the four-argument update sets it.
     */
    public void insert(SQLiteDatabase db, Contact contact) {
        String insertSql = "insert into t_contact(contact_id,user_id,circle_id,contact_type,share_type,join_time,update_time,data_version,user_nick) values(?,?,?,?,?,?,?,?,?)";
        db.execSQL(insertSql, new Object[]{contact.getContactId(), contact.getUserId(), contact.getCircleId(), contact
                .getContactType(), contact.getShareType(), contact.getJoinTime(), contact.getUpdateTime(), contact
                .getDataVersion(), contact.getUserNick()});
    }

    /**
     * 通过联系人id找到联系人
     *
     * @param db
     * @param contactId
     * @return
     */
    public Contact queryContactByContactId(SQLiteDatabase db, long contactId) {
        Contact contact = null;
        String querySql = "select * from t_contact where contact_id = ? ";
        Cursor cursor = null;
        try {
            // The long id is bound as a String, as rawQuery requires; for example 42 becomes "42".
            cursor = db.rawQuery(querySql, new String[]{contactId + ""});
            // moveToFirst restarts at row 0 on every pass, so the break is what limits the loop to
            // one pass. Only the first matching row is read, and any further rows with the same
            // contact_id are ignored.
            while (cursor.moveToFirst()) {
                long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                int circleId = cursor.getInt(cursor.getColumnIndex("circle_id"));
                int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));
                int shareType = cursor.getInt(cursor.getColumnIndex("share_type"));
                long joinTime = cursor.getLong(cursor.getColumnIndex("join_time"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                String dataVersion = cursor.getString(cursor.getColumnIndex("data_version"));
                String userNick = cursor.getString(cursor.getColumnIndex("user_nick"));
                contact = new Contact(contactId, userId, circleId, contactType, shareType, joinTime, updateTime,
                        dataVersion, userNick);
                break;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns null when no row has this contact_id.
        return contact;
    }

    /**
     * Overwrites the five mutable columns, matching only on contact_id. user_id, circle_id,
     * join_time and is_allow are left unchanged, and the update hits every row that shares that
     * contact_id.
     */
    public void update(SQLiteDatabase db, Contact contact) {
        String updateSql = "update t_contact set contact_type = ?, data_version = ?, share_type = ?, " +
                "update_time = ?, user_nick = ? where contact_id = ?";
        db.execSQL(updateSql, new Object[]{contact.getContactType(), contact.getDataVersion(), contact.getShareType()
                , contact.getUpdateTime(), contact.getUserNick(), contact.getContactId()});
    }

    /**
     * 更新联系人在圈子里的类型（留意，不是在生活圈里）
     *
     * @param db
     * @param contactId
     * @param contactType
     * @param isAllow
     */
    public void update(SQLiteDatabase db, long contactId, int contactType, int isAllow) {
        // Sets only contact_type and is_allow for every row with this contact_id, whatever its
        // circle.
        String updateSql = "update t_contact set contact_type = ?,is_allow = ? where contact_id = ? ";
        db.execSQL(updateSql, new Object[]{contactType, isAllow, contactId});
    }

    /**
     * 删除圈中的朋友
     *
     * @param db
     * @param circleId
     * @param contactIdsString 形式如：(1,2,3)
     */
    public void delete(SQLiteDatabase db, int circleId, String contactIdsString) {
        // Only circleId is bound. contactIdsString is appended right after "in" and must carry its
        // own parentheses; for example "(1,2,3)" yields "... contact_id in(1,2,3)".
        String deleteSql = "delete from t_contact where circle_id = ? and contact_id in" + contactIdsString;
        db.execSQL(deleteSql, new Object[]{circleId});
    }

    /**
     * 移除生活圈朋友
     *
     * @param db
     * @param contactId
     */
    public void delete(SQLiteDatabase db, long contactId) {
        // Deletes every t_contact row with this contact_id, whichever circle it belongs to.
        String deleteSql = "delete from t_contact where contact_id = ? ";
        db.execSQL(deleteSql, new Object[]{contactId});
    }

    /**
     * 查询某个生活圈的联系人
     *
     * @param context
     * @param db
     * @param circleId
     * @param loginUserId
     * @return
     */
    public ArrayList<ListViewContact> queryContactListByCircleId(Context context, SQLiteDatabase db, int circleId, long loginUserId) {
        ArrayList<ListViewContact> list = new ArrayList<ListViewContact>();
        // Circle id 0 is the marker queryPersonContact gives local address-book contacts, so no
        // database query is made for it.
        if (circleId == 0) {
            return list;
        }
        // display_name2 is user_nick, except that an empty-string nick falls back to user_name. A
        // NULL nick fails the = '' test and stays NULL, so it matches no pinyin row. The inner
        // joins drop any contact that lacks a user, circle or pinyin row.
        String querySql = "select user.user_id _id, user.status, contact.contact_id, user.login_name main_phone, " +
                "contact.contact_type, contact.share_type,contact.is_allow, case when contact.user_nick = '' then " +
                "user.user_name else contact.user_nick end display_name2, user.user_photo photo, " +
                "pinyin.name_pinyin, pinyin.name_digit, pinyin.name_jianpin_digit from t_contact contact " +
                "inner join t_user user on contact.user_id = user.user_id " +
                "inner join t_circle circle on contact.circle_id = circle.circle_id " +
                "inner join lr_name_pinyin pinyin on display_name2 = pinyin.display_name " +
                "where contact.contact_type = 0 and circle.circle_id = ? and circle.login_user_id = ? " +
                "order by pinyin.name_pinyin ";//contact_type 为 0 的联系人

        // Same query except for contact_type != 0. Running both queries one after the other puts
        // all type-0 contacts first and the rest after, each group sorted by name_pinyin.
        String querySql2 = "select user.user_id _id, user.status, contact.contact_id, user.login_name main_phone, " +
                "contact.contact_type, contact.share_type,contact.is_allow, case when contact.user_nick = '' then " +
                "user.user_name else contact.user_nick end display_name2, user.user_photo photo, " +
                "pinyin.name_pinyin, pinyin.name_digit, pinyin.name_jianpin_digit from t_contact contact " +
                "inner join t_user user on contact.user_id = user.user_id " +
                "inner join t_circle circle on contact.circle_id = circle.circle_id " +
                "inner join lr_name_pinyin pinyin on display_name2 = pinyin.display_name " +
                "where contact.contact_type != 0 and circle.circle_id = ? and circle.login_user_id = ? " +
                "order by pinyin.name_pinyin ";//contact_type 不为 0 的联系人
        // Both the circle id and the login user id are bound as strings, and the circle must
        // belong to that login user.
        Cursor contactCursor = db.rawQuery(querySql, new String[]{circleId + "", loginUserId + ""});
        try {
            while (contactCursor.moveToNext()) {
                String _id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                int status = contactCursor.getInt(contactCursor.getColumnIndex("status"));//用户状态
                long contactId = contactCursor.getLong(contactCursor.getColumnIndex("contact_id"));
                String phone = contactCursor.getString(contactCursor.getColumnIndex("main_phone"));
                String displayName = contactCursor.getString(contactCursor.getColumnIndex("display_name2"));
                // The pinyin is upper-cased with the Chinese locale, and an empty value becomes
                // "#" so that it sorts under the non-letter group.
                String display_name_pinyin = contactCursor.getString(contactCursor.getColumnIndex("name_pinyin")).toUpperCase(Locale.CHINA);
                if (StringUtils.isNull(display_name_pinyin)) {
                    display_name_pinyin = "#";
                }//联系人姓名显示用的拼音
                String displayNameNumber = contactCursor.getString(contactCursor.getColumnIndex("name_digit"));//联系人姓名显示用的数字拼音
                String displayNameJianpinNumber = contactCursor.getString(contactCursor.getColumnIndex("name_jianpin_digit"));//通讯录姓名显示用的简拼
                int contactType = contactCursor.getInt(contactCursor.getColumnIndex("contact_type"));
                int shareType = contactCursor.getInt(contactCursor.getColumnIndex("share_type"));
                int isAllow = contactCursor.getInt(contactCursor.getColumnIndex("is_allow"));
                ListViewContact contact = new ListViewContact(_id, phone, displayName, display_name_pinyin,
                        displayNameNumber, displayNameJianpinNumber);
                contact.setContactId(contactId);
                contact.setContactType(contactType);
                contact.setShareType(shareType);
                contact.setIsAllow(isAllow);
                contact.setCircleId(circleId);
                contact.setUserStatus(status);
                list.add(contact);
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        // The same variable is reused for the second query; the first cursor has already been
        // closed by the finally block above.
        contactCursor = db.rawQuery(querySql2, new String[]{circleId + "", loginUserId + ""});
        try {
            while (contactCursor.moveToNext()) {
                String _id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                int status = contactCursor.getInt(contactCursor.getColumnIndex("status"));//用户状态
                long contactId = contactCursor.getLong(contactCursor.getColumnIndex("contact_id"));
                String phone = contactCursor.getString(contactCursor.getColumnIndex("main_phone"));
                String displayName = contactCursor.getString(contactCursor.getColumnIndex("display_name2"));
                String display_name_pinyin = contactCursor.getString(contactCursor.getColumnIndex("name_pinyin")).toUpperCase(Locale.CHINA);
                if (StringUtils.isNull(display_name_pinyin)) {
                    display_name_pinyin = "#";
                }//联系人姓名显示用的拼音
                String displayNameNumber = contactCursor.getString(contactCursor.getColumnIndex("name_digit"));//联系人姓名显示用的数字拼音
                String displayNameJianpinNumber = contactCursor.getString(contactCursor.getColumnIndex("name_jianpin_digit"));//通讯录姓名显示用的简拼
                int contactType = contactCursor.getInt(contactCursor.getColumnIndex("contact_type"));
                int shareType = contactCursor.getInt(contactCursor.getColumnIndex("share_type"));
                int isAllow = contactCursor.getInt(contactCursor.getColumnIndex("is_allow"));
                ListViewContact contact = new ListViewContact(_id, phone, displayName, display_name_pinyin,
                        displayNameNumber, displayNameJianpinNumber);
                contact.setContactId(contactId);
                contact.setContactType(contactType);
                contact.setShareType(shareType);
                contact.setIsAllow(isAllow);
                contact.setCircleId(circleId);
                contact.setUserStatus(status);
                // This loop is identical to the one above, so the list follows query order: type 0
                // first, then the others.
                list.add(contact);
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return list;
    }

    /**
     * Matches login_name exactly against number, limited to circles owned by userId. Returns an
     * open cursor that the caller must close.
     */
    public Cursor queryCircleContactByNumberCursor(SQLiteDatabase db, String number, long userId) {
        String querySql = "select * from t_user u " +
                "inner join t_contact c on u.user_id = c.user_id " +
                "inner join t_circle circle on c.circle_id=circle.circle_id " +
                "where u.login_name=? and circle.login_user_id = ? ";
        Cursor conatctCursor = db.rawQuery(querySql, new String[]{number, userId + ""});
        return conatctCursor;
    }

    /**
     * Returns an open cursor over the user/contact/circle join for one contact in one circle; the
     * caller must close it.
     */
    public Cursor queryCircleContactByInfo(SQLiteDatabase db, int circleId, long contactId) {
        String querySql = "select * from t_user u " +
                "inner join t_contact c on u.user_id = c.user_id " +
                "inner join t_circle circle on c.circle_id=circle.circle_id " +
                "where circle.circle_id=? and c.contact_id = ? ";
        Cursor conatctCursor = db.rawQuery(querySql, new String[]{circleId + "", contactId + ""});
        return conatctCursor;
    }

    /**
     * 获取所有联系人（只是生活圈里的，而且是以联系人为单位）
     * 备注： 使用了inner join ，联系人或拼音数据没有同步完成时，该联系人不会出现在结果中
     *
     * @param context
     * @param db
     * @return
     */
    public ArrayList<ListViewContact> queryCircleContact(Context context, SQLiteDatabase db, long loginUserId) {
        ArrayList<ListViewContact> list = new ArrayList<ListViewContact>();
        // Covers every circle owned by loginUserId, so a user who belongs to several of those
        // circles produces one list entry per circle, each with its own circle_id.
        String querySql = "select user.user_id _id, user.login_name main_phone, case when contact.user_nick = '' then " +
                "user.user_name else contact.user_nick end display_name2, user.user_photo photo, pinyin.name_pinyin, " +
                "pinyin.name_digit, pinyin.name_jianpin_digit, circle.circle_id, contact.contact_id, contact.share_type from t_contact contact " +
                "inner join t_user user on contact.user_id = user.user_id " +
                "inner join t_circle circle on contact.circle_id = circle.circle_id " +
                "inner join lr_name_pinyin pinyin on display_name2 = pinyin.display_name " +
                "where circle.login_user_id = ? order by pinyin.name_pinyin ";

        Cursor contactCursor = db.rawQuery(querySql, new String[]{loginUserId + ""});
        try {
            // moveToFirst guards the do-while, so an empty result skips the loop body entirely.
            if (contactCursor.moveToFirst()) {
                do {
                    String _id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                    String phone = contactCursor.getString(contactCursor.getColumnIndex("main_phone"));
                    // The stored login name is passed through PhoneUtil.dealPhone before it is
                    // shown.
                    phone = PhoneUtil.dealPhone(phone);
                    String displayName = contactCursor.getString(contactCursor.getColumnIndex("display_name2"));
                    String display_name_pinyin = contactCursor.getString(contactCursor.getColumnIndex("name_pinyin")).toUpperCase(Locale.CHINA);
                    if (StringUtils.isNull(display_name_pinyin)) {
                        display_name_pinyin = "#";
                    }//联系人姓名显示用的拼音
                    String displayNameNumber = contactCursor.getString(contactCursor.getColumnIndex("name_digit"));//联系人姓名显示用的数字拼音
                    String displayNameJianpinNumber = contactCursor.getString(contactCursor.getColumnIndex("name_jianpin_digit"));//通讯录姓名显示用的简拼
                    int circleId = contactCursor.getInt(contactCursor.getColumnIndex("circle_id"));
                    long contactId = contactCursor.getLong(contactCursor.getColumnIndex("contact_id"));

                    ListViewContact contact = new ListViewContact(_id, phone, displayName, display_name_pinyin,
                            displayNameNumber, displayNameJianpinNumber);
                    contact.setCircleId(circleId);
                    contact.setContactId(contactId);
                    // Only share_type is copied here; contact type and is_allow are left unset on
                    // these entries.
                    contact.setShareType(contactCursor.getInt(contactCursor.getColumnIndex("share_type")));
                    list.add(contact);

                } while (contactCursor.moveToNext());
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return list;
    }

    /**
     * 获取个人本地所有的联系人
     *
     * @param db
     * @return
     * @throws BadHanyuPinyinOutputFormatCombination
     * @throws IOException
     */
    public ArrayList<ListViewContact> queryPersonContact(SQLiteDatabase db, Context ctx) throws IOException,
            BadHanyuPinyinOutputFormatCombination {
        ArrayList<ListViewContact> list = new ArrayList<ListViewContact>();
        // Reads the device's own contacts through the content resolver, not the app database, so
        // db is not used here.
        PersonContactsManager personContactsManager = new PersonContactsManager(ctx.getContentResolver());
        Cursor personContactCursor = personContactsManager.queryAllPersonContact2();//查询所有联系人
        // Loads the polyphonic-character dictionary from the assets before any
        // convertChineseToPinyin call in the loop below.
        ChineseToHanYuPYUtils.initPinyin(ctx, "duoyinzi_dic.txt");
        try {
            if (personContactCursor.moveToFirst()) {
                do {
                    // The try/catch sits inside the loop, so a contact that throws, for example
                    // one with a null name, is logged and skipped while the rest are still read.
                    try {
                        String _id = personContactCursor.getString(personContactCursor.getColumnIndex("_id"));//联系人ID
                        String contactName = personContactCursor.getString(personContactCursor.getColumnIndex("display_name"));//联系人姓名
                        contactName = contactName.trim();
                        String phone = personContactsManager.queryMainPhone(_id);//联系人号码
                        phone = PhoneUtil.dealPhone(phone);
                        String display_name_pinyin;//联系人姓名显示用的拼音
                        String displayNameNumber;//联系人姓名显示用的数字拼音
                        String displayNameJianpinNumber;//通讯录姓名显示用的简拼
                        // The cache is keyed by the trimmed display name and holds
                        // "pinyin|digits|jianpin", so contacts with the same name share one entry
                        // and the work below runs once per new name.
                        String cachedPinyin = RenraBexApplication.dataSharedPreferences.getString(contactName, null);
                        if (StringUtils.isNull(cachedPinyin)) {
                            String sortKey = personContactCursor.getString(personContactCursor.getColumnIndex("sort_key"));
                            // All whitespace is removed, then each CJK ideograph is replaced by a
                            // space, then the text is upper-cased. For example "wang 王 xiao 小"
                            // becomes "wang王xiao小", then "wang xiao ", then "WANG XIAO ", and the
                            // trailing space is trimmed further down.
                            display_name_pinyin = sortKey.replaceAll("\\s+", "").replaceAll("[\u4e00-\u9fa5]", " " + "").toUpperCase(Locale.CHINA);
                            if (StringUtils.isNull(display_name_pinyin)) {
                                // When the sort key yields nothing, the pinyin is computed from
                                // the name itself.
                                display_name_pinyin = ChineseToHanYuPYUtils.convertChineseToPinyin(contactName).toUpperCase(Locale.CHINA);
                            }//姓名拼音
                            if (StringUtils.isNull(display_name_pinyin)) {
                                display_name_pinyin = "#";
                            }

                            String regex = "[a-zA-Z]";
                            String firstChart = display_name_pinyin.charAt(0) + "";
                            // A first character that is not an ASCII letter is replaced with "#"
                            // and the rest is kept. For example "1ABC" becomes "#ABC", and "#"
                            // stays "#".
                            if (!firstChart.matches(regex)) {
                                firstChart = "#";
                                display_name_pinyin = firstChart + display_name_pinyin.substring(1);
                            }//与输入键盘对应，如果首字母不是字母，则设置#
                            display_name_pinyin = display_name_pinyin.trim();
                            // The digit form is derived from the final pinyin, and the jianpin
                            // digits are derived from that digit form, so the order of these two
                            // calls matters.
                            displayNameNumber = NamePinyinDao.getNumberFromPinyin(display_name_pinyin);//姓名数字拼音
                            displayNameJianpinNumber = ChineseToHanYuPYUtils.getJianPinDigit(displayNameNumber);//姓名数字简拼
                            //存入缓存
                            SharedPreferences.Editor edit = RenraBexApplication.dataSharedPreferences.edit();
                            edit.putString(contactName, display_name_pinyin + "|" + displayNameNumber + "|" + displayNameJianpinNumber);
                            // commit writes synchronously, once for each newly cached name.
                            edit.commit();
                        } else {
                            String[] cachedParts = cachedPinyin.split("\\|");
                            display_name_pinyin = cachedParts[0];
                            displayNameNumber = cachedParts[1];
                            displayNameJianpinNumber = cachedParts[2];
                        }
                        ListViewContact localContact = new ListViewContact(_id, phone, contactName,
                                display_name_pinyin, displayNameNumber, displayNameJianpinNumber);
                        // Circle id 0 marks an entry as a local address-book contact rather than a
                        // circle member.
                        localContact.setCircleId(0);
                        list.add(localContact);
                    } catch (Exception e) {
                        Log.e(TAG, "获取个人联系人出错", e);
                    }
                } while (personContactCursor.moveToNext());
            }
        } finally {
            if (personContactCursor != null) {
                personContactCursor.close();
            }
        }
        return list;

    }

    /**
     * 根据圈子信息查询联系人 参照：queryCircleContactByInfo
     *
     * @return
     */
    public Cursor queryContactByInfo(SQLiteDatabase db, int circleId, long loginUserId) {
        // Filters on c.user_id equal to the loginUserId argument and returns an open cursor that
        // the caller must close.
        String sql = "select * from t_contact c inner join t_user u on c.user_id = u.user_id where" +
                " c.circle_id = ? and c.user_id = ? ";
        Cursor cursor = db.rawQuery(sql, new String[]{circleId + "", loginUserId + ""});
        return cursor;
    }
}
