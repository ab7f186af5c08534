/*
 * Reads and writes the local circle table for a login user through a SQLiteDatabase that each
 * caller passes in, so the class keeps no state and opens, closes or wraps nothing in transactions
 * itself. Most statements match rows on both circle_id and login_user_id, while the photo update,
 * the sync-marker update and some contact deletions match on circle_id alone. Query methods close
 * their cursors before returning, except the keyword search, which hands its open cursor to the
 * caller. Three methods also delete from the contact table so that contacts go with their circle.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;

public class CircleDao {

    /**
     * Writes one row with 17 columns; sync_status, sync_data_version and sync_contact_id are not
     * listed, so they get whatever the table supplies, and as a plain insert a second call for the
     * same circle and user depends on the table's constraints.
     */
    public void insert(SQLiteDatabase db, Circle circle) {

        // The column list and the value placeholders each have 17 entries; their counts must stay
        // equal or execSQL fails.
        String sql_insert = " insert into t_circle(" +
                "circle_id, " +
                "circle_nick, " +
                "circle_name, " +
                "relation, " +
                "full_name, " +
                "max_member_count, " +
                "member_count, " +
                "owner_id, " +
                "create_time, " +
                "update_time, " +
                "circle_code, " +
                "circle_image, " +
                "code_change_time, " +
                "image_change_time, " +
                "login_user_id, " +
                "data_version, " +
                "default_password) " +
                "values" +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        // Values are bound by position, so this array must follow the column list one to one; a
        // new column needs a name, a ? and a getter in the same place.
        db.execSQL(sql_insert, new Object[]{
                circle.getCircleId(),
                circle.getCircleNick(),
                circle.getCircleName(),
                circle.getRelation(),
                circle.getFullName(),
                circle.getMaxMemberCount(),
                circle.getMemberCount(),
                circle.getOwnerId(),
                circle.getCreateTime(),
                circle.getUpdateTime(),
                circle.getCircleCode(),
                circle.getCircleImage(),
                circle.getCodeChangeTime(),
                circle.getImageChangeTime(),
                circle.getLoginUserId(),
                circle.getDataVersion(),
                circle.getDefaultPassword()
        });
    }

    /**
     * 查询该用户的所有圈子，用于显示用户的所有圈子列表
     *
     * @param db
     * @param loginUserId
     * @return 该用户的所有圈子
     */
    public ArrayList<SimpleCircle> queryAllSimpleCircle(SQLiteDatabase db, long loginUserId) {
        // Builds the list from two cursors: one holds this user's circles ordered by circle_id,
        // the other the ids of circles that hold at least one contact with contact_type 0, and
        // each circle is flagged by finding its id in the second cursor.
        Cursor cursor = null;
        Cursor cursor2 = null;
        ArrayList<SimpleCircle> simpleCircles = new ArrayList<SimpleCircle>();
        try {
            SimpleCircle simpleCircle = null;
            String sql_queryAllSimpleCircle = " select circle_id, circle_nick, circle_name, circle_image," +
                    "sync_data_version,sync_contact_id,sync_status, circle_code, owner_id  from t_circle where login_user_id = ? order by circle_id ";

            // group by returns each matching circle id once however many such contacts it has, and
            // the join with the login_user_id filter limits it to circles this user holds.
            String sql_queryUnreadMessageContact = "select t1.circle_id from t_contact t1 inner join t_circle t2 on " +
                    "t1.circle_id = t2.circle_id  where t2.login_user_id = ? and t1.contact_type = 0 group by t1.circle_id ";

            cursor = db.rawQuery(sql_queryAllSimpleCircle, new String[]{
                    loginUserId + ""
            });
            cursor2 = db.rawQuery(sql_queryUnreadMessageContact, new String[]{
                    loginUserId + ""
            });
            // An empty result skips the loop and returns an empty list, never null.
            if (cursor.moveToFirst()) {
                do {
                    int circle_id = cursor.getInt(0);
                    String circle_nick = cursor.getString(1);
                    String circle_name = cursor.getString(2);
                    String circle_image = cursor.getString(3);
                    // Columns are read by position, so these indexes must follow the order of the
                    // select list above.
                    int syncDataVersion = cursor.getInt(4);
                    long syncContactId = cursor.getLong(5);
                    int syncStatus = cursor.getInt(6);
                    String circle_code = cursor.getString(7);
                    long owner_id = cursor.getLong(8);

                    // When StringUtils.isNull accepts the nick, the circle name is shown instead,
                    // the same rule as the single-circle lookup.
                    if (StringUtils.isNull(circle_nick)) {
                        circle_nick = circle_name;
                    }
                    simpleCircle = new SimpleCircle(circle_id, circle_nick, circle_image, circle_code, syncDataVersion, syncContactId, syncStatus, owner_id);
                    // 圈子中存在 contact_type 为 0 的联系人时标记为已变更
                    if (cursor2.moveToFirst()) {
                        // The second cursor is rewound and read in full for every circle, so 10
                        // circles and 4 flagged ids run this loop 40 times; it does not stop at
                        // the first match.
                        do {
                            int circleId = cursor2.getInt(0);
                            if (circleId == circle_id) {
                                simpleCircle.setChanged(true);
                            }

                        } while (cursor2.moveToNext());
                    }

                    simpleCircles.add(simpleCircle);
                } while (cursor.moveToNext());
            }
        } finally {
            // Both cursors are closed even if a query or read throws, and either may still be null
            // if the failure came before it was created.
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return simpleCircles;
    }

    /**
     * count(*) always yields one row, so the 0 default only remains if moveToFirst fails.
     */
    public int queryAllSimpleCircleCount(SQLiteDatabase db, long loginUserId) {
        Cursor cursor = null;
        int count = 0;
        try {
            String sql_queryAllSimpleCircleCount = " select count(*) from t_circle where login_user_id = ? ";

            cursor = db.rawQuery(sql_queryAllSimpleCircleCount, new String[]{
                    loginUserId + ""
            });
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 根据圈子id查询圈子信息
     *
     * @param db
     * @param circleId
     * @param loginUserId
     * @return null或者有效值
     */
    public SimpleCircle querySimpleCircleByCircleId(SQLiteDatabase db, int circleId, long loginUserId) {
        // Returns null when no row matches both the circle id and the user; the result takes
        // circleId from the argument, since column 0 is not read.
        Cursor cursor = null;
        SimpleCircle simpleCircle = null;
        try {
            String sql_querySimpleCircleByCircleId = " select circle_id, circle_nick, circle_name, circle_image," +
                    "sync_data_version,sync_contact_id,sync_status, circle_code, owner_id  from t_circle where circle_id = ? and login_user_id = ? ";
            cursor = db.rawQuery(sql_querySimpleCircleByCircleId, new String[]{
                    circleId + "", loginUserId + ""
            });
            if (cursor.moveToFirst()) {
                String circle_nick = cursor.getString(1);
                String circle_name = cursor.getString(2);
                String circle_image = cursor.getString(3);
                int syncDataVersion = cursor.getInt(4);
                long syncContactId = cursor.getLong(5);
                int syncStatus = cursor.getInt(6);
                String circle_code = cursor.getString(7);
                long owner_id = cursor.getLong(8);
                //如果圈子昵称为空，显示圈子名称（服务器名称），否则显示圈子昵称
                if (StringUtils.isNull(circle_nick)) {
                    circle_nick = circle_name;
                }
                simpleCircle = new SimpleCircle(circleId, circle_nick, circle_image, circle_code, syncDataVersion, syncContactId, syncStatus, owner_id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return simpleCircle;
    }

    public Circle queryCircleByCircleId(SQLiteDatabase db, int circleId, long loginUserId) {
        // Loads the full circle with select *, reading each column by name so the table's column
        // order does not matter; sync_data_version and sync_contact_id are not copied into the
        // result.
        Cursor cursor = null;
        Circle circle = null;
        try {
            String sql_queryCircleById = " select * from t_circle where circle_id = ? and login_user_id = ? ";
            cursor = db.rawQuery(sql_queryCircleById, new String[]{
                    circleId + "", loginUserId + ""
            });
            if (cursor.moveToFirst()) {
                long ownerId = cursor.getLong(cursor.getColumnIndex("owner_id"));
                String circleName = cursor.getString(cursor.getColumnIndex("circle_name"));
                String relation = cursor.getString(cursor.getColumnIndex("relation"));
                String fullName = cursor.getString(cursor.getColumnIndex("full_name"));
                int maxMemberCount = cursor.getInt(cursor.getColumnIndex("max_member_count"));
                int currentContactCount = cursor.getInt(cursor.getColumnIndex("member_count"));

                long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                long codeChangeTime = cursor.getLong(cursor.getColumnIndex("code_change_time"));
                String circleCode = cursor.getString(cursor.getColumnIndex("circle_code"));
                String dataVersion = cursor.getString(cursor.getColumnIndex("data_version"));
                String circleImage = cursor.getString(cursor.getColumnIndex("circle_image"));
                long imageChangeTime = cursor.getLong(cursor.getColumnIndex("image_change_time"));

                String circleNick = cursor.getString(cursor.getColumnIndex("circle_nick"));
                String circleDefaultPass = cursor.getString(cursor.getColumnIndex("default_password"));
                int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));
                circle = new Circle(circleId, circleNick, circleName, relation, fullName, maxMemberCount,
                        currentContactCount, ownerId, createTime, updateTime, circleCode, circleImage,
                        codeChangeTime, imageChangeTime, loginUserId,
                        dataVersion);
                // sync_status and default_password are not constructor arguments, so they are set
                // on the built object afterwards.
                circle.setSyncStatus(syncStatus);
                circle.setDefaultPassword(circleDefaultPass);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return circle;
    }

    /**
     * 更新
     *
     * @param db
     * @param circle
     */
    public void update(SQLiteDatabase db, Circle circle) {
        // Overwrites every editable column of the row found by the circle's own id and login user
        // id, which stay unchanged; the three sync columns are untouched, and nothing happens if
        // no row matches.
        String sql_updateCircle = " update t_circle set " +
                "circle_nick=?," +
                "circle_name=?," +
                "relation=?," +
                "full_name=?," +
                "max_member_count=?," +
                "member_count=?," +
                "owner_id=?," +
                "create_time=?," +
                "update_time=?," +
                "circle_code=?," +
                "circle_image=?," +
                "code_change_time=?," +
                "image_change_time=?," +
                "data_version=?," +
                "default_password = ? " +
                "where circle_id = ? and login_user_id=?";
        db.execSQL(sql_updateCircle, new Object[]{
                circle.getCircleNick(),
                circle.getCircleName(),
                circle.getRelation(),
                circle.getFullName(),
                circle.getMaxMemberCount(),
                circle.getMemberCount(),
                circle.getOwnerId(),
                circle.getCreateTime(),
                circle.getUpdateTime(),
                circle.getCircleCode(),
                circle.getCircleImage(),
                circle.getCodeChangeTime(),
                circle.getImageChangeTime(),
                circle.getDataVersion(),
                circle.getDefaultPassword(),
                circle.getCircleId(),
                circle.getLoginUserId()
        });
    }

    /**
     * 更新数据版本
     *
     * @param db
     * @param dataVersion
     * @param circleId
     */
    public void updateDataVersion(SQLiteDatabase db, String dataVersion, int circleId, long loginUserId) {
        // data_version is handled as text here, as in queryCircleByCircleId.
        String sql_updateCircle = " update t_circle set data_version=? where circle_id = ? and login_user_id = ? ";
        db.execSQL(sql_updateCircle, new Object[]{
                dataVersion, circleId, loginUserId
        });
    }

    /**
     * 更新
     *
     * @param db
     * @param ownerId
     * @param circleId
     */
    public void update(SQLiteDatabase db, long ownerId, int circleId, long loginUserId) {
        // Java picks among the three four-argument update overloads by the static type of the
        // second argument: a long sets owner_id, a String sets circle_nick and an int sets
        // sync_status, so an owner id held in an int goes to the sync_status overload.
        String sql_updateCircle = " update t_circle set owner_id=? where circle_id = ? and login_user_id = ? ";
        db.execSQL(sql_updateCircle, new Object[]{
                ownerId, circleId, loginUserId
        });
    }

    /**
     * 更新圈子昵称
     *
     * @param db
     * @param nickName
     * @param circleId
     * @param loginUserId
     */
    public void update(SQLiteDatabase db, String nickName, int circleId, long loginUserId) {
        String sql_updateCircleName = " update t_circle set circle_nick=? where circle_id = ? and login_user_id = ? ";
        db.execSQL(sql_updateCircleName, new Object[]{
                nickName, circleId, loginUserId
        });
    }

    /**
     * 更新
     *
     * @param db
     * @param syncStatus
     * @param circleId
     */
    public void update(SQLiteDatabase db, int syncStatus, int circleId, long loginUserId) {
        String sql_updateCircle = " update t_circle set sync_status=? where circle_id = ? and login_user_id = ? ";
        db.execSQL(sql_updateCircle, new Object[]{
                syncStatus, circleId, loginUserId
        });
    }

    /**
     * 删除该用户不在保留列表中的圈子和联系人
     *
     * @param db
     * @param loginUserId
     * @param retainCircleIds
     */
    public void delete(SQLiteDatabase db, long loginUserId, String retainCircleIds) {
        // retainCircleIds 形如 "(1,2,3)"，不在其中的圈子都删除
        ArrayList<Long> retainIds = parseIdList(retainCircleIds);
        // Gives each retained id its own bound ? instead of pasting ids into the SQL; "(1, 2,3)"
        // yields "(?,?,?)" and args [loginUserId, 1, 2, 3].
        StringBuilder placeholders = new StringBuilder("(");
        Object[] args = new Object[retainIds.size() + 1];
        args[0] = loginUserId;
        for (int i = 0; i < retainIds.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args[i + 1] = retainIds.get(i);
        }
        placeholders.append(")");
        // Both statements bind the same args array, user id first and then the ids; the contact
        // table is matched on user_id rather than login_user_id. An empty list gives "not in()",
        // which SQLite accepts and which keeps no row, so every circle and contact of the user is
        // removed.
        String sql_deleteCircle = "delete from t_circle where login_user_id = ? and circle_id not in" + placeholders;
        String sql_deleteContact = "delete from t_contact where user_id = ? and circle_id not in" + placeholders;
        // Circles are deleted before contacts and no transaction is opened here, so if the second
        // statement fails the contacts stay while the circles are gone.
        db.execSQL(sql_deleteCircle, args);

        db.execSQL(sql_deleteContact, args);
    }

    private static ArrayList<Long> parseIdList(String ids) {
        // Accepts the list with or without surrounding spaces and parentheses: the text is
        // trimmed, then one leading "(" and one trailing ")" are removed if present.
        String list = ids.trim();
        if (list.startsWith("(")) {
            list = list.substring(1);
        }
        if (list.endsWith(")")) {
            list = list.substring(0, list.length() - 1);
        }
        ArrayList<Long> result = new ArrayList<Long>();
        // Blank pieces from "", "()" or doubled commas are skipped, giving an empty list rather
        // than an error.
        for (String part : list.split(",")) {
            String item = part.trim();
            if (item.length() > 0) {
                // A piece that is not a whole number, such as "a" or "1.5", makes Long.parseLong
                // throw NumberFormatException before any delete runs.
                result.add(Long.parseLong(item));
            }
        }
        return result;
    }


    /**
     * 根据圈子的circleId 和当前登录的用户 解散圈子
     *
     * @param db
     * @param circleId
     * @param loginUserId
     */
    public void dissolveCircleByCircleId(SQLiteDatabase db, int circleId, long loginUserId) {
        // Dissolving removes this user's circle row and then every contact row of the circle,
        // whichever user it belongs to.
        String sql_deleteCircle = "delete from t_circle where circle_id = ? and login_user_id = ? ";
        String sql_deleteContact = "delete from t_contact where circle_id = ? ";
        db.execSQL(sql_deleteCircle, new Object[]{
                circleId, loginUserId
        });
        db.execSQL(sql_deleteContact, new Object[]{
                circleId
        });
    }

    /**
     * 根据圈子的circleId 和当前登录的用户 退出圈子
     *
     * @param db
     * @param circleId
     * @param loginUserId
     */
    public void exitCircleByCircleId(SQLiteDatabase db, int circleId, long loginUserId) {
        String sql_deleteCircle = "delete from t_circle where circle_id = ? and login_user_id = ? ";
        // Leaving, unlike dissolving, removes only the circle's contact rows whose user_id is the
        // login user, so other users' rows for the circle remain.
        String sql_deleteContact = "delete from t_contact where circle_id = ? and user_id = ? ";
        db.execSQL(sql_deleteCircle, new Object[]{
                circleId, loginUserId
        });
        db.execSQL(sql_deleteContact, new Object[]{
                circleId, loginUserId
        });
    }


    /**
     * 根据圈子id查询圈子头像
     *
     * @param db
     * @param circleId
     */
    public String queryPhotoByCircleId(SQLiteDatabase db, int circleId) {
        Cursor cursor = null;
        String photo = null;
        try {
            // Matches on circle_id only, so if several login users hold the same circle the image
            // comes from whichever row the cursor returns first; null when no row exists.
            String sql_queryPhotoByCircleId = " select circle_image from t_circle where circle_id = ? ";
            cursor = db.rawQuery(sql_queryPhotoByCircleId, new String[]{
                    circleId + ""
            });
            if (cursor.moveToFirst()) {
                photo = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photo;
    }

    public void updateCirclePhoto(SQLiteDatabase db, String newLocalPhotoPath, long newPhotoChangeTime, int circleId) {
        // Changes path and change time on every row with this circle id, across all login users.
        String sql_updateCirclePhoto = "update t_circle set circle_image = ?, image_change_time = ? where circle_id = ? ";
        db.execSQL(sql_updateCirclePhoto, new Object[]{
                newLocalPhotoPath, newPhotoChangeTime, circleId
        });
    }

    /**
     * 更新圈子同步标志
     *
     * @param db
     * @param circleId
     * @param syncDataVersion
     * @param syncContactId
     */
    public void updateCircleSync(SQLiteDatabase db, int circleId, int syncDataVersion, long syncContactId) {
        // These markers are what queryAllSimpleCircle and querySimpleCircleByCircleId read back;
        // like the photo update it ignores login_user_id.
        String sql_updateCircleSync = "update t_circle set sync_data_version = ?, sync_contact_id = ? where circle_id = ? ";
        db.execSQL(sql_updateCircleSync, new Object[]{
                syncDataVersion, syncContactId, circleId
        });
    }

    /**
     * 根据圈子查询字段查询 圈子
     *
     * @param db
     * @param keyWords
     * @param loginUserId
     */
    public Cursor queryCircleByFilterStr(SQLiteDatabase db, String keyWords, long loginUserId) {
        // The left join keeps circles that have no tags so they can still match on their own
        // columns, and group by returns each circle once even when several of its tags match.
        String sql = "select c.circle_id from t_circle c left join t_circle_tag t on c.circle_id = t.circle_id where " +
                "(c.circle_nick like ? or c.circle_name like ? or c.full_name like ? or c.relation like ? or t.tag_value like ? ) and c.login_user_id = ? group by c.circle_id ";
        // Each keyword is wrapped as "%word%", so "ab" matches anywhere in a value; % or _ inside
        // keyWords still act as LIKE wildcards, and SQLite's LIKE ignores case only for ASCII
        // letters by default.
        Cursor cursor = db.rawQuery(sql, new String[]{
                "%" + keyWords + "%",
                "%" + keyWords + "%",
                "%" + keyWords + "%",
                "%" + keyWords + "%",
                "%" + keyWords + "%",
                loginUserId + ""
        });
        // The cursor is returned open and positioned before the first row; the caller owns it and
        // must close it.
        return cursor;
    }


}
