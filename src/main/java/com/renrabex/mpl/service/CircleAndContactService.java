/*
 * Pulls the logged-in user's circles and each circle's member contacts from the server and mirrors
 * them into the local SQLite database. synCircleList posts to the circle sync endpoint and hands
 * the returned array to saveOrUpdateCircle. That method inserts or updates circles, downloads
 * their image and code pictures to local files, rewrites circle tags, and finally passes the list
 * of received ids to CircleDao.delete. synContactList pages through members with memberSyn, which
 * sends the circle's stored sync cursor, lets saveOrUpdateContact write contacts, users, phones,
 * tags and pinyin, stores the returned cursor, and reports whether another page is waiting. Each
 * batch of writes runs in one transaction on the writable database, while lookups go through the
 * readable one.
 */
package com.renrabex.mpl.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.network.HttpClientUtils;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.SimpleCircle;
import com.renrabex.mpl.po.User;
import com.renrabex.mpl.utils.FileUtils;
import com.renrabex.mpl.utils.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人圈子（联系人和群组）更新
 */
public class CircleAndContactService {

    private static final String TAG = "CircleAndContactService";

    /**
     * Used both for authenticated HTTP posts and as the location that image files are saved to and
     * deleted from.
     */
    private Context context;
    /**
     * Scopes circle lookups, inserts and the final circle delete to one account; contacts and
     * users are looked up by their own ids without it.
     */
    private long loginUserId;

    public CircleAndContactService(Context context, long loginUserId) {
        this.context = context;
        this.loginUserId = loginUserId;
    }

    /**
     * 同步群组列表
     */
    public void synCircleList() {
        // Any failure, whether network, JSON or database, is logged and swallowed, so callers get
        // no signal that the sync did not happen.
        try {
            String result = HttpClientUtils.sendTokenPost(context, RenraBexApplication.URL + "/api/circle/sync.json");
            JSONObject resultObject = new JSONObject(result);
            int code = resultObject.getInt("code");
            Log.d(TAG, result);
            // A non-zero code leaves the local circles untouched.
            if (code == 0) {
                SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
                SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
                try {
                    JSONArray jsonArray = resultObject.getJSONArray("circles");

                    // The transaction wraps every insert, update, tag rewrite and the final delete
                    // in saveOrUpdateCircle, so an exception in any circle rolls back the whole
                    // batch instead of leaving a partial list.
                    writeableDatabase.beginTransaction();

                    saveOrUpdateCircle(jsonArray, readableDatabase, writeableDatabase);

                    // Without this mark, endTransaction in the finally block discards all writes.
                    writeableDatabase.setTransactionSuccessful();
                } finally {
                    writeableDatabase.endTransaction();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON数据解析出错", e);
        } catch (Exception e) {
            Log.e(TAG, "同步圈子列表出错", e);
        }
    }

    /**
     * Walks the server array once, matching each circleId against the stored circle for
     * loginUserId. Existing rows are patched only where a version or change time differs, and are
     * written once if any part changed; unknown ids are inserted. A JSONException from a required
     * key (owner, or a tag's tagId, dataType or tagValue) escapes to the caller so its transaction
     * can be rolled back.
     */
    public void saveOrUpdateCircle(JSONArray jsonArray, SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase) throws JSONException {
        CircleDao circleDao = new CircleDao();
        TagDao tagDao = new TagDao();
        // Collects every received id in SQL list form: for ids 3 and 7 the loop yields "(3,7)",
        // and an empty array yields "()".
        StringBuilder circleIdsString = new StringBuilder("(");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject ownerJsonObject = jsonObject.getJSONObject("owner");
            // Optional: a missing circleTags array still clears the circle's tags below but
            // inserts none.
            JSONArray circleTagsArray = jsonObject.optJSONArray("circleTags");

            // The opt getters give 0 or an empty string for missing keys, so absent fields become
            // defaults rather than errors; only owner is required here.
            long ownerId = ownerJsonObject.optLong("userId");
            int circleId = jsonObject.optInt("circleId");
            String circleName = jsonObject.optString("circleName");
            String relation = jsonObject.optString("relation");
            String fullName = jsonObject.optString("fullName");
            int maxMemberCount = jsonObject.optInt("maxMemberCount");
            int memberCount = jsonObject.optInt("memberCount");
            long createTime = jsonObject.optLong("createTime");
            long updateTime = jsonObject.optLong("updateTime");
            long codeChangeTime = jsonObject.optLong("codeChangeTime");
            String circleCode = jsonObject.optString("circleCode");
            String dataVersion = jsonObject.optString("dataVersion");
            String circleImage = jsonObject.optString("circleImage");
            long imageChangeTime = jsonObject.optLong("imageChangeTime");
            String circleNick = jsonObject.optString("circleNick");
            String defaultPassword = jsonObject.optString("defaultPassword");

            circleIdsString.append(circleId);
            // A comma goes only between ids, never after the last one.
            if (i != jsonArray.length() - 1) {
                circleIdsString.append(",");
            }

            Circle circle = circleDao.queryCircleByCircleId(readableDatabase, circleId, loginUserId);
            if (circle != null) {
                boolean dataversionChanged = false;
                // Descriptive fields are overwritten only when the server sends a dataVersion that
                // passes the isNull check and differs from the stored one; otherwise they keep
                // their stored values.
                if (!StringUtils.isNull(dataVersion)) {
                    if (!circle.getDataVersion().equals(dataVersion)) {
                        dataversionChanged = true;
                        circle.setOwnerId(ownerId);
                        circle.setCircleName(circleName);
                        circle.setRelation(relation);
                        circle.setFullName(fullName);
                        circle.setMaxMemberCount(maxMemberCount);
                        circle.setMemberCount(memberCount);
                        circle.setCreateTime(createTime);
                        circle.setUpdateTime(updateTime);
                        circle.setDataVersion(dataVersion);
                        circle.setCircleNick(circleNick);
                        circle.setDefaultPassword(defaultPassword);
                    }
                }
                boolean imageChangeTimeChanged = false;
                // The image is compared by change time, not by path, so a new file is fetched
                // whenever the timestamp moves, even if circleImage is unchanged.
                if (circle.getImageChangeTime() != imageChangeTime) {
                    imageChangeTimeChanged = true;
                    // photo stays null unless both the download and the save succeed, so an empty
                    // circleImage or a failed download clears the stored image name while the new
                    // change time is still recorded.
                    String photo = null;
                    if (!StringUtils.isNull(circleImage)) {
                        try {
                            URL url = new URL(RenraBexApplication.IMG_URL + circleImage);
                            Bitmap bitmap = FileUtils.downloadPhoto(url);
                            // Each download gets a random file name, so the old and new pictures
                            // never share a file on disk.
                            photo = UUID.randomUUID() + ".jpg";
                            FileUtils.savePhoto(context, bitmap, photo);

                            // Deletion runs only after the new file is saved, so the previous
                            // picture is removed only once its replacement exists.
                            FileUtils.deletePhoto(context, circle.getCircleImage());
                        } catch (MalformedURLException e) {
                            Log.e(TAG, "更新圈子头像出错");
                        } catch (IOException e) {
                            Log.e(TAG, "更新圈子头像出错");
                        }
                    }
                    circle.setImageChangeTime(imageChangeTime);
                    circle.setCircleImage(photo);
                }
                boolean codeChangeTimeChanged = false;
                // Follows the same change-time pattern as the image, for the circle code picture
                // stored under circleCode.
                if (circle.getCodeChangeTime() != codeChangeTime) {
                    codeChangeTimeChanged = true;
                    String code = null;
                    if (!StringUtils.isNull(circleCode)) {
                        try {
                            URL url = new URL(RenraBexApplication.IMG_URL + circleCode);
                            Bitmap bitmap = FileUtils.downloadPhoto(url);
                            code = UUID.randomUUID() + ".jpg";
                            FileUtils.savePhoto(context, bitmap, code);

                            FileUtils.deletePhoto(context, circle.getCircleCode());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    circle.setCodeChangeTime(codeChangeTime);
                    circle.setCircleCode(code);
                }
                // One update per circle covers any mix of the three kinds of change; an unchanged
                // circle causes no write.
                if (dataversionChanged || imageChangeTimeChanged || codeChangeTimeChanged) {
                    circleDao.update(writeableDatabase, circle);
                }
            } else {
                // New circles get both pictures downloaded up front. Either name stays null if its
                // source is empty or the download fails, and the row is inserted regardless.
                String code = null;
                String photo = null;
                if (!StringUtils.isNull(circleImage)) {
                    try {
                        URL url = new URL(RenraBexApplication.IMG_URL + circleImage);
                        Bitmap bitmap = FileUtils.downloadPhoto(url);
                        photo = UUID.randomUUID() + ".jpg";
                        FileUtils.savePhoto(context, bitmap, photo);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!StringUtils.isNull(circleCode)) {
                    try {
                        URL url = new URL(RenraBexApplication.IMG_URL + circleCode);
                        Bitmap bitmap = FileUtils.downloadPhoto(url);
                        code = UUID.randomUUID() + ".jpg";
                        FileUtils.savePhoto(context, bitmap, code);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                Circle newCircle = new Circle(circleId, circleNick, circleName,
                        relation, fullName, maxMemberCount, memberCount, ownerId,
                        createTime, updateTime, code, photo, codeChangeTime,
                        imageChangeTime, loginUserId, dataVersion);
                // defaultPassword is not among the constructor arguments, so it is set separately
                // before the insert.
                newCircle.setDefaultPassword(defaultPassword);
                circleDao.insert(writeableDatabase, newCircle);
            }

            // Tags are replaced wholesale on every sync: the circle's old rows go first, then each
            // server tag is inserted, so the stored set follows the latest server list.
            tagDao.deleteCircleTagByCircleId(writeableDatabase, circleId);
            if (circleTagsArray != null) {
                int length = circleTagsArray.length();
                for (int j = 0; j < length; j++) {
                    JSONObject circleTagJsonObject = circleTagsArray.getJSONObject(j);
                    // tagId, dataType and tagValue are read with strict getters, so a missing one
                    // throws and aborts the whole sync in synCircleList; tagName may be absent.
                    long tagId = circleTagJsonObject.getLong("tagId");
                    int dataType = circleTagJsonObject.getInt("dataType");
                    String tagName = circleTagJsonObject.optString("tagName");
                    String tagValue = circleTagJsonObject.getString("tagValue");
                    tagDao.insertCircleTag(writeableDatabase, tagId, circleId, dataType, tagName, tagValue);
                }
            }
        }

        circleIdsString.append(")");
        // Runs after the loop, so the id list covers every circle the server returned; it is
        // handed to CircleDao.delete together with loginUserId.
        circleDao.delete(writeableDatabase, loginUserId, circleIdsString.toString());

    }

    /**
     * 同步群组成员联系人
     */
    public void synContactList(final int circleId) {
        // The cast is needed to reach the in-memory circle contact list that is refreshed at the
        // end.
        RenraBexApplication renraBexApplication = (RenraBexApplication) context.getApplicationContext();
        SQLiteDatabase readableDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
        CircleDao circleDao = new CircleDao();
        ContactDao contactDao = new ContactDao();
        // The SimpleCircle row holds the sync cursor (data version and last contact id) and the
        // sync status; a circle with no local row, or circleId 0, is skipped entirely.
        SimpleCircle simpleCircle = circleDao.querySimpleCircleByCircleId(readableDatabase, circleId, loginUserId);

        if (simpleCircle != null && circleId != 0) {
            // Each round fetches one page. memberSyn stores the server's cursor in the circle row,
            // so the loop rereads the row to send that cursor next. For example, a stored 5/0 goes
            // out, the server answers 6/120 with moreRecord true, the row now holds 6/120, and the
            // second request sends 6/120. The loop ends when a page reports no more records or a
            // request fails, since failures return false.
            boolean moreRecord = memberSyn(readableDatabase, circleDao, contactDao, circleId, simpleCircle.getSyncDataVersion(), simpleCircle.getSyncContactId(), simpleCircle.getSyncStatus());
            while (moreRecord) {
                simpleCircle = circleDao.querySimpleCircleByCircleId(readableDatabase, circleId, loginUserId);
                moreRecord = memberSyn(readableDatabase, circleDao, contactDao, circleId, simpleCircle.getSyncDataVersion(), simpleCircle.getSyncContactId(), simpleCircle.getSyncStatus());
            }
            // Refreshes the shared list from the database once paging ends, whether or not every
            // page succeeded.
            renraBexApplication.setCircleContactList(contactDao.queryCircleContact(context, readableDatabase, loginUserId));
        }
    }

    /**
     * Performs one page of member sync and returns the server's moreRecord flag. It returns false
     * without a request when circleId or syncStatus is 0, and also on a non-zero response code or
     * any exception.
     */
    public boolean memberSyn(SQLiteDatabase readableDatabase, CircleDao circleDao, ContactDao contactDao, final int circleId,
                             final int lastSyncVersion, final long lastSyncContactId, int syncStatus) {
        boolean moreRecord = false;
        if (circleId != 0 && syncStatus != 0) {
            try {
                // The request parameters are built as anonymous NameValuePair objects whose values
                // are the numbers rendered as strings.
                NameValuePair circleIdPair = new NameValuePair() {
                    @Override
                    public String getName() {
                        return "circleId";
                    }

                    @Override
                    public String getValue() {
                        return circleId + "";
                    }
                };
                NameValuePair lastSyncVersionPair = new NameValuePair() {
                    @Override
                    public String getName() {
                        return "lastSyncVersion";
                    }

                    @Override
                    public String getValue() {
                        return lastSyncVersion + "";
                    }
                };
                NameValuePair lastSyncContactIdPair = new NameValuePair() {
                    @Override
                    public String getName() {
                        return "lastSyncContactId";
                    }

                    @Override
                    public String getValue() {
                        return lastSyncContactId + "";
                    }
                };
                String result = HttpClientUtils.sendTokenPost(context,
                        RenraBexApplication.URL + "/api/member/sync.json", circleIdPair, lastSyncVersionPair, lastSyncContactIdPair);
                Log.d(TAG, result);
                JSONObject resultObject = new JSONObject(result);
                int code = resultObject.getInt("code");
                // message is read with getString, so a response without it fails the page even
                // when code is 0.
                String message = resultObject.getString("message");
                if (code == 0) {
                    SQLiteDatabase writeableDatabase = RenraBexApplication.databaseHelper.getWritableDatabase();
                    // Contact writes and the cursor update share this transaction, so the stored
                    // cursor advances only when the page's data is committed, and a failed page is
                    // requested again with the same cursor on the next sync.
                    writeableDatabase.beginTransaction();
                    try {
                        moreRecord = saveOrUpdateContact(resultObject, readableDatabase, writeableDatabase, circleDao, contactDao, circleId);

                        // Both cursor keys are required; if either is missing, the exception rolls
                        // back the whole page.
                        circleDao.updateCircleSync(writeableDatabase, circleId, resultObject.getInt("lastSyncVersion"), resultObject.getLong("lastSyncContactId"));

                        writeableDatabase.setTransactionSuccessful();
                    } finally {
                        writeableDatabase.endTransaction();
                    }
                } else {
                    Log.d(TAG, message);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON数据解析出错", e);
            } catch (Exception e) {
                Log.e(TAG, "同步联系人出错", e);
            }
        }
        return moreRecord;
    }

    /**
     * Applies one page. Every entry in updated refreshes phones, tags, the contact row, the user
     * row and pinyin entries, and then every id in removed goes to ContactDao.delete for this
     * circle. Returns the page's moreRecord flag; updated, removed and moreRecord are all required
     * keys.
     */
    public boolean saveOrUpdateContact(JSONObject resultObject, SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase, CircleDao circleDao, ContactDao contactDao, int circleId) throws JSONException {
        JSONArray updatedArray = resultObject.getJSONArray("updated");
        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject updateJsonObject = updatedArray.getJSONObject(i);
            long contactId = updateJsonObject.getLong("contactId");
            int contactType = updateJsonObject.optInt("contactType");
            int shareType = updateJsonObject.optInt("shareType");
            long joinTime = updateJsonObject.optLong("joinTime");
            long updateTime = updateJsonObject.optLong("updateTime");
            String dataVersion = updateJsonObject.optString("dataVersion");
            String userNick = updateJsonObject.optString("userNick");

            JSONObject userJsonObject = updateJsonObject.getJSONObject("user");
            long userId = userJsonObject.getLong("userId");
            String loginName = userJsonObject.optString("loginName");
            // optString returns an empty string when userName is absent, so trim never sees null.
            String userName = userJsonObject.optString("userName").trim();
            long userCreateTime = userJsonObject.optLong("createTime");
            long userUpdateTime = userJsonObject.optLong("updateTime");
            String userCode = userJsonObject.optString("userCode");
            String userPhoto = userJsonObject.optString("userImage");
            long codeChangeTime = userJsonObject.optLong("codeChangeTime");
            long photoChangeTime = userJsonObject.optLong("imageChangeTime");
            int sex = userJsonObject.optInt("sex");
            int status = userJsonObject.optInt("status");

            UserPhoneDao userPhoneDao = new UserPhoneDao();
            JSONArray userPhones = userJsonObject.optJSONArray("userPhones");
            // Phones are replaced only when the array is present: a missing userPhones keeps the
            // stored phones, while an empty array deletes them and inserts none.
            if (userPhones != null) {
                userPhoneDao.deleteByUserId(writeableDatabase, userId);
                for (int j = 0; j < userPhones.length(); j++) {
                    JSONObject userPhone = userPhones.getJSONObject(j);
                    long phoneId = userPhone.getLong("phoneId");
                    String phoneNumber = userPhone.getString("phoneNumber");
                    int phoneType = userPhone.optInt("phoneType");
                    userPhoneDao.insert(writeableDatabase, phoneId, userId, phoneNumber, phoneType);
                }
            }

            TagDao tagDao = new TagDao();
            JSONArray userTags = userJsonObject.optJSONArray("userTags");
            // The same present-means-replace rule as for phones, applied to the user's tags.
            if (userTags != null) {
                tagDao.deleteUserTagByUserId(writeableDatabase, userId);
                for (int k = 0; k < userTags.length(); k++) {
                    JSONObject userTag = userTags.getJSONObject(k);
                    long tagId = userTag.getLong("tagId");
                    int dataType = userTag.getInt("dataType");
                    String tagName = userTag.optString("tagName");
                    String tagValue = userTag.getString("tagValue");
                    tagDao.insertUserTag(writeableDatabase, tagId, userId, dataType, tagName, tagValue);
                }
            }

            JSONArray contactTags = updateJsonObject.optJSONArray("contactTags");
            // Contact tags follow the same rule, keyed by contactId rather than userId.
            if (contactTags != null) {
                tagDao.deleteContactTagByContactId(writeableDatabase, contactId);
                for (int k = 0; k < contactTags.length(); k++) {
                    JSONObject contactTag = contactTags.getJSONObject(k);
                    long tagId = contactTag.getLong("tagId");
                    int dataType = contactTag.getInt("dataType");
                    String tagName = contactTag.optString("tagName");
                    String tagValue = contactTag.getString("tagValue");
                    tagDao.insertContactTag(writeableDatabase, tagId, contactId, dataType, tagName, tagValue);
                }
            }

            // Contacts are matched by contactId alone. Only a differing, non-empty dataVersion
            // causes an update, which touches contact type, share type, update time and nick.
            Contact contact = contactDao.queryContactByContactId(readableDatabase, contactId);
            if (contact != null) {
                if (!StringUtils.isNull(dataVersion) && !contact.getDataVersion().equals(dataVersion)) {
                    contact.setContactType(contactType);
                    contact.setDataVersion(dataVersion);
                    contact.setShareType(shareType);
                    contact.setUpdateTime(updateTime);
                    contact.setUserNick(userNick);
                    contactDao.update(writeableDatabase, contact);
                }
            } else {
                Contact newContact = new Contact(contactId, userId, circleId, contactType, shareType, joinTime, updateTime, dataVersion, userNick);
                contactDao.insert(writeableDatabase, newContact);
            }

            UserDao userDao = new UserDao();
            User user = userDao.queryUserByUserId(readableDatabase, userId);
            if (user != null) {
                boolean updateTimeChanged = false;
                // Profile fields are refreshed whenever the server updateTime differs in either
                // direction, not only when it is newer.
                if (user.getUpdateTime() != userUpdateTime) {
                    updateTimeChanged = true;
                    user.setUpdateTime(userUpdateTime);
                    user.setLoginName(loginName);
                    user.setSex(sex);
                    user.setUserName(userName);
                }
                boolean photoChangeTimeChanged = false;
                // Photo and code pictures use the same pattern as circles: the change time drives
                // a fresh download under a random name, the old file is deleted after the new one
                // is saved, and a failed or empty source leaves the name null.
                if (user.getPhotoChangeTime() != photoChangeTime) {
                    photoChangeTimeChanged = true;
                    String photo = null;
                    if (!StringUtils.isNull(userPhoto)) {
                        try {
                            URL url = new URL(RenraBexApplication.IMG_URL + userPhoto);
                            Bitmap bitmap = FileUtils.downloadPhoto(url);
                            photo = UUID.randomUUID() + ".jpg";
                            FileUtils.savePhoto(context, bitmap, photo);

                            FileUtils.deletePhoto(context, user.getUserPhoto());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    user.setPhotoChangeTime(photoChangeTime);
                    user.setUserPhoto(photo);
                }
                boolean codeChangeTimeChanged = false;
                if (user.getCodeChangeTime() != codeChangeTime) {
                    codeChangeTimeChanged = true;
                    String code = null;
                    if (!StringUtils.isNull(userCode)) {
                        try {
                            URL url = new URL(RenraBexApplication.IMG_URL + userCode);
                            Bitmap bitmap = FileUtils.downloadPhoto(url);
                            code = UUID.randomUUID() + ".jpg";
                            FileUtils.savePhoto(context, bitmap, code);

                            FileUtils.deletePhoto(context, user.getUserCode());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    user.setCodeChangeTime(codeChangeTime);
                    user.setUserCode(code);
                }
                user.setStatus(status);
                if (updateTimeChanged || photoChangeTimeChanged || codeChangeTimeChanged) {
                    userDao.update(writeableDatabase, user);
                }
            } else {
                // An unseen user is inserted with both pictures downloaded when available; a
                // failed download just stores null for that name.
                String photo = null;
                if (!StringUtils.isNull(userPhoto)) {
                    try {
                        URL url = new URL(RenraBexApplication.IMG_URL + userPhoto);
                        Bitmap bitmap = FileUtils.downloadPhoto(url);
                        photo = UUID.randomUUID() + ".jpg";
                        FileUtils.savePhoto(context, bitmap, photo);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String code = null;
                if (!StringUtils.isNull(userCode)) {
                    try {
                        URL url = new URL(RenraBexApplication.IMG_URL + userCode);
                        Bitmap bitmap = FileUtils.downloadPhoto(url);
                        code = UUID.randomUUID() + ".jpg";
                        FileUtils.savePhoto(context, bitmap, code);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                User newUser = new User(userId, loginName, userName, photo, code,
                        sex, userCreateTime, userUpdateTime, photoChangeTime, codeChangeTime);
                newUser.setStatus(status);
                userDao.insert(writeableDatabase, newUser);
            }


            // 把汉字转换成拼音，保存时用
            NamePinyinDao namePinyinDao = new NamePinyinDao();
            // Runs for every updated entry, including ones whose contact and user were unchanged,
            // using both the nick and the trimmed name.
            namePinyinDao.savePinyin(context, readableDatabase, writeableDatabase, userNick);
            namePinyinDao.savePinyin(context, readableDatabase, writeableDatabase, userName);
        }

        // Built like the circle id list: removed ids 12 and 15 give "(12,15)", and an empty
        // removed array gives "()".
        StringBuilder contactIdsString = new StringBuilder("(");
        JSONArray removedArray = resultObject.getJSONArray("removed");
        for (int i = 0; i < removedArray.length(); i++) {
            long contactId = removedArray.getLong(i);
            contactIdsString.append(contactId);
            if (i != removedArray.length() - 1) {
                contactIdsString.append(",");
            }
        }
        contactIdsString.append(")");
        // Deletion is scoped to this circleId and runs after the updates, in the same transaction.
        contactDao.delete(writeableDatabase, circleId, contactIdsString.toString());

        // A missing moreRecord key throws after all writes, and memberSyn's transaction then rolls
        // them back.
        return resultObject.getBoolean("moreRecord");
    }
}
