/*
 * Reads and writes the device's local contacts through one ContentResolver, using the standard
 * ContactsContract tables for contacts, raw contacts and data rows. Adding and updating build a
 * list of ContentProviderOperation objects and apply them as one batch, so the name row and all
 * phone rows of one call are written together. Updates edit only the first raw contact found for a
 * contact: they update or insert the name row, delete every phone row, then insert the given
 * numbers. Query methods return either open Cursors, which the caller must close, or plain values
 * read from cursors that are closed here.
 */
package com.renrabex.mpl.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.renrabex.mpl.utils.PhoneUtil;
import com.renrabex.mpl.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * 手机本地联系人管理
 */
public class PersonContactsManager {

    /**
     * The resolver handed in at construction; every query, delete and batch in this class goes
     * through it, so the class holds no other state.
     */
    private ContentResolver contentResolver;

    /**
     * Each method uses the stored resolver directly, so it must be set before any other call.
     */
    public PersonContactsManager(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

	/*-- 新增联系人 --*/

    /**
     * 新增联系人
     * 先插入一条空的 raw contact，再通过回引用插入姓名和各类号码
     * mimetype字段：值代表该条数据的类型（姓名、号码等）
     *
     * @return 刚刚添加的联系人
     * @throws OperationApplicationException
     * @throws RemoteException
     */
    public Cursor addContact(String name, String mobileNumber, String mobileNumber2, String mobileNumber3, String homeNumber, String homeNumber2, String workNumber, String workNumber2) throws RemoteException, OperationApplicationException {
        //批量执行，添加联系人
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        //首先插入一条空数据，获取返回身份id
        ContentProviderOperation operation = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)//任意设置帐户类型 （帐户类型有可能null也可以，还有可能是com.google等等）
                .withValue(RawContacts.ACCOUNT_NAME, null)//任意设置帐户名称
                .build();
        // This insert must stay at index 0 of the list, because every data row below takes its
        // RAW_CONTACT_ID by back reference to result 0; moving it would attach the rows to the
        // wrong id or fail the batch.
        list.add(operation);

        //插入姓名
        operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build();
        // The name row is always added, even when name is null or empty, so the new raw contact
        // always has a StructuredName data row.
        list.add(operation);

        //插入手机号码
        if (!StringUtils.isNull(mobileNumber)) {
            // Each number is added only when StringUtils.isNull returns false for it, so blank
            // slots produce no data row; the three mobile slots all use TYPE_MOBILE and differ
            // only in the value.
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber)
                    .build();
            list.add(operation);
        }

        //插入手机号码
        if (!StringUtils.isNull(mobileNumber2)) {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber2)
                    .build();
            list.add(operation);
        }

        //插入手机号码
        if (!StringUtils.isNull(mobileNumber3)) {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber3)
                    .build();
            list.add(operation);
        }

        //插入居家电话
        if (!StringUtils.isNull(homeNumber)) {
            // Home numbers are stored with TYPE_HOME, so queryPersonPhone can later match them
            // with data2 = 1.
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME)//号码类型
                    .withValue(Phone.NUMBER, homeNumber)
                    .build();
            list.add(operation);
        }

        //插入居家电话2
        if (!StringUtils.isNull(homeNumber2)) {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME)//号码类型
                    .withValue(Phone.NUMBER, homeNumber2)
                    .build();
            list.add(operation);
        }

        //插入工作电话
        if (!StringUtils.isNull(workNumber)) {
            // Work numbers are stored with TYPE_WORK, which queryPersonPhone matches with data2 =
            // 3.
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)//号码类型
                    .withValue(Phone.NUMBER, workNumber)
                    .build();
            list.add(operation);
        }

        //插入工作电话2
        if (!StringUtils.isNull(workNumber2)) {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)//号码类型
                    .withValue(Phone.NUMBER, workNumber2)
                    .build();
            list.add(operation);
        }


        // Results come back in list order, so result[0] belongs to the raw contact insert and its
        // uri names the new raw contact row.
        ContentProviderResult[] result = contentResolver.applyBatch(ContactsContract.AUTHORITY, list);


        //---------返回联系人----------

        Cursor contactsCursor = contentResolver.query(result[0].uri, null, null, null, null);

        // The cursor is over that single raw contact row and is left open; the caller owns it and
        // must close it.
        return contactsCursor;
    }

    /**
     * Same batch as addContact, but the extra numbers come as an array and are all typed as
     * mobile; otherNumbers must be non-null for the loop below, and nothing is returned.
     */
    public void addContact2(String name, String mobileNumber, String[] otherNumbers) throws RemoteException, OperationApplicationException {
        //批量执行，添加联系人
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        //首先插入一条空数据，获取返回身份id
        ContentProviderOperation operation = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)//任意设置帐户类型 （帐户类型有可能null也可以，还有可能是com.google等等）
                .withValue(RawContacts.ACCOUNT_NAME, null)//任意设置帐户名称
                .build();
        list.add(operation);

        //插入姓名
        operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build();
        list.add(operation);

        //插入手机号码
        if (!StringUtils.isNull(mobileNumber)) {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber)
                    .build();
            list.add(operation);
        }

        // Null or blank entries, as judged by StringUtils.isNull, are skipped, so an array like
        // {"", "138..."} adds one row, not two.
        for (String number : otherNumbers) {
            //插入手机号码
            if (!StringUtils.isNull(number)) {
                operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                        .withValue(Phone.NUMBER, number)
                        .build();
                list.add(operation);
            }
        }

        // The batch results are discarded, so a caller needing the new id must look it up
        // afterwards.
        contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
    }

    /*-- 删除手机所有联系人 --*/

    /**
     * 删除手机所有联系人
     */
    public int delContacts() {
        // No selection is given, so the delete targets every raw contact the resolver exposes; the
        // return value is the number of rows the provider reports deleted.
        return contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
    }

	/*-- 删除联系人 --*/

    /**
     * 删除联系人(只删除联系人的所有的（raw_contacts, data 表） 相关数据)
     */
    public int delContact(long contactId) {
        // The value is matched against contact_id, so every raw contact under that aggregate
        // contact is deleted along with its data rows.
        return contentResolver.delete(RawContacts.CONTENT_URI, "contact_id = ? ", new String[]{contactId + ""});
    }

	/*-- 更新联系人 --*/

    /**
     * 更新联系人
     *
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public void updateContact(long contactId, String name, HashSet<String> phones) throws RemoteException, OperationApplicationException {
        // Only the first raw contact of the aggregate is used; if the contact merges several raw
        // contacts, the others keep their own name and phone rows.
        Long rawContactId = null;
        Cursor rawContactCur = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id=?", new String[]{contactId + ""}, null);
        if (rawContactCur.moveToFirst()) {
            rawContactId = rawContactCur.getLong(rawContactCur.getColumnIndex("_id"));
        }
        rawContactCur.close();

        //批量执行，更新联系人
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        //更新姓名
        ContentProviderOperation operation;
        // This query only decides between update and insert; a name row that already exists is
        // edited in place rather than duplicated.
        Cursor nameCursor = contentResolver.query(Data.CONTENT_URI, null, "raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE}, null);
        if (nameCursor.moveToFirst()) {
            // Family, given and middle names are set to empty strings so the display name passed
            // in is the only name data left on the row.
            operation = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.FAMILY_NAME, "")   //清空姓
                    .withValue(StructuredName.GIVEN_NAME, "") //清空名
                    .withValue(StructuredName.MIDDLE_NAME, "")   //清空中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        } else {
            // The raw contact already exists here, so its id is set directly instead of by back
            // reference as in addContact.
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, null)   //姓
                    .withValue(StructuredName.GIVEN_NAME, null) //名
                    .withValue(StructuredName.MIDDLE_NAME, null)   //中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        }
        nameCursor.close();

        //删除号码
        operation = ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", Phone.CONTENT_ITEM_TYPE})
                .build();
        // The delete is placed before the inserts in the same batch, so it removes only the old
        // phone rows; putting it after them would wipe the new numbers too.
        list.add(operation);

        //更新号码
        for (String phone : phones) {
            // Every number in the set becomes a TYPE_MOBILE row; the HashSet drops duplicate
            // strings, and an empty set leaves the contact with no phone rows at all.
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .withValue(Phone.NUMBER, phone)
                    .build();
            list.add(operation);
        }

        // The name change, the delete and the inserts all go in one call, so they are applied
        // together.
        contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
    }

    /**
     * Same steps as the HashSet overload, but takes seven named number slots with their own phone
     * types and skips blank ones, then returns a cursor.
     */
    public Cursor updateContact(long contactId, String name, String mobileNumber, String mobileNumber2, String mobileNumber3, String homeNumber, String homeNumber2, String workNumber, String workNumber2) throws RemoteException, OperationApplicationException {
        Long rawContactId = null;

        // As in the other overload, the first raw contact of the aggregate is the one edited.
        Cursor rawContactCur = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id=?", new String[]{contactId + ""}, null);
        if (rawContactCur.moveToFirst()) {
            rawContactId = rawContactCur.getLong(rawContactCur.getColumnIndex("_id"));
        }
        rawContactCur.close();

        //批量执行，更新联系人
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        //更新姓名
        ContentProviderOperation operation;
        Cursor nameCursor = contentResolver.query(Data.CONTENT_URI, null, "raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE}, null);
        if (nameCursor.moveToFirst()) {
            operation = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.FAMILY_NAME, "")   //清空姓
                    .withValue(StructuredName.GIVEN_NAME, "") //清空名
                    .withValue(StructuredName.MIDDLE_NAME, "")   //清空中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        } else {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, null)   //姓
                    .withValue(StructuredName.GIVEN_NAME, null) //名
                    .withValue(StructuredName.MIDDLE_NAME, null)   //中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        }
        nameCursor.close();

        //删除号码
        operation = ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", Phone.CONTENT_ITEM_TYPE})
                .build();
        // All existing phone rows of that raw contact are removed first, so slots left blank mean
        // those numbers are gone after the update.
        list.add(operation);

        // Only non-blank slots, by StringUtils.isNull, get a new row; with mobileNumber "139..."
        // and all other slots blank, the contact ends with exactly one phone row.
        if (!StringUtils.isNull(mobileNumber)) {
            //插入手机号码
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber)
                    .build();
            list.add(operation);
        }

        if (!StringUtils.isNull(mobileNumber2)) {
            //插入手机号码
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber2)
                    .build();
            list.add(operation);
        }

        if (!StringUtils.isNull(mobileNumber3)) {
            //插入手机号码
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mobileNumber3)
                    .build();
            list.add(operation);
        }

        // Home slots keep TYPE_HOME and work slots below keep TYPE_WORK, matching what addContact
        // writes for the same slots.
        if (!StringUtils.isNull(homeNumber)) {
            //插入居家电话
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME)//号码类型
                    .withValue(Phone.NUMBER, homeNumber)
                    .build();
            list.add(operation);
        }

        if (!StringUtils.isNull(homeNumber2)) {
            //插入居家电话
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME)//号码类型
                    .withValue(Phone.NUMBER, homeNumber2)
                    .build();
            list.add(operation);
        }

        if (!StringUtils.isNull(workNumber)) {
            //插入工作电话
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)//号码类型
                    .withValue(Phone.NUMBER, workNumber)
                    .build();
            list.add(operation);
        }

        if (!StringUtils.isNull(workNumber2)) {
            //插入工作电话
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)//号码类型
                    .withValue(Phone.NUMBER, workNumber2)
                    .build();
            list.add(operation);
        }

        // After the batch, the method returns an open cursor over every raw contact of this
        // contact id; the caller must close it.
        contentResolver.applyBatch(ContactsContract.AUTHORITY, list);

        //---------返回联系人----------
        return contentResolver.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "=" + contactId, null, null);
    }

    /**
     * Takes the raw contact id directly, so unlike updateContact there is no lookup from contact
     * id and the caller chooses which raw contact is edited.
     */
    public void updateContact2(long rawContactId, String name, String mainPhone, String[] otherPhones) throws RemoteException, OperationApplicationException {
        //批量执行，更新联系人
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        //更新姓名
        ContentProviderOperation operation;
        Cursor nameCursor = contentResolver.query(Data.CONTENT_URI, null, "raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE}, null);
        if (nameCursor.moveToFirst()) {
            operation = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.FAMILY_NAME, "")   //清空姓
                    .withValue(StructuredName.GIVEN_NAME, "") //清空名
                    .withValue(StructuredName.MIDDLE_NAME, "")   //清空中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        } else {
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.FAMILY_NAME, null)   //姓
                    .withValue(StructuredName.GIVEN_NAME, null) //名
                    .withValue(StructuredName.MIDDLE_NAME, null)   //中间名
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build();
            list.add(operation);
        }
        nameCursor.close();

        //删除号码
        operation = ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("raw_contact_id = ? AND mimetype = ? ", new String[]{rawContactId + "", Phone.CONTENT_ITEM_TYPE})
                .build();
        // Delete precedes the inserts in the batch, so only the old numbers are removed.
        list.add(operation);

        // The main phone and every non-blank other phone are all stored as TYPE_MOBILE, so nothing
        // in the stored data marks which one was main.
        if (!StringUtils.isNull(mainPhone)) {
            //插入主要手机号码
            operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                    .withValue(Phone.NUMBER, mainPhone)
                    .build();
            list.add(operation);
        }

        // otherPhones must be non-null; empty or blank entries add nothing.
        for (String otherPhone : otherPhones) {
            if (!StringUtils.isNull(otherPhone)) {
                //插入其他手机号码
                operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)//号码类型
                        .withValue(Phone.NUMBER, otherPhone)
                        .build();
                list.add(operation);
            }
        }

        contentResolver.applyBatch(ContactsContract.AUTHORITY, list);
    }

    /**
     * 查询所有联系人的所有数据
     */
    public LinkedList<HashMap<String, Object>> queryAllPersonContact() {
        // Each map holds "contactId" (Long) and "displayName" (String), plus "rawContactId" (Long)
        // and "version" (Integer) when a raw contact is found.
        LinkedList<HashMap<String, Object>> personMapList = new LinkedList<HashMap<String, Object>>();

        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        try {
            // With no rows the loop is skipped and an empty list is returned.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    HashMap<String, Object> personMap = new HashMap<String, Object>();

                    //获取了该联系人的id
                    Long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                    personMap.put("contactId", contactId);

                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    personMap.put("displayName", name);

                    // One extra query runs per contact, so cost grows with the number of contacts.
                    Cursor rawContactCur = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id=?", new String[]{contactId + ""}, null);
                    // Only the first raw contact supplies the id and version; if none is found,
                    // those two keys are absent from the map rather than set to null.
                    if (rawContactCur.moveToFirst()) {
                        Long rawContactId = rawContactCur.getLong(rawContactCur.getColumnIndex("_id"));
                        personMap.put("rawContactId", rawContactId);

                        // The raw contact version column is read as an Integer here;
                        // getContactVersion reads the same column as text.
                        Integer version = rawContactCur.getInt(rawContactCur.getColumnIndex("version"));
                        personMap.put("version", version);
                    }
                    rawContactCur.close();

                    personMapList.add(personMap);
                }
            }
        } finally {
            // The outer cursor is closed even when a column read or nested query throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return personMapList;
    }

    /**
     * 查询联系人电话
     */
    public Cursor queryPersonPhone(String name, String mobileNumber, String homeNumber, String workNumber) {
        // data1 is the number column and data2 the type column of phone rows, and 2, 1 and 3 are
        // the TYPE_MOBILE, TYPE_HOME and TYPE_WORK codes; spaces are stripped from display_name
        // before the compare, so a stored "Li Lei" matches name "LiLei".
        Cursor cursor = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null,
                "replace(display_name,' ','') = ? and ((data1=? and data2 = 2) or (data1=? and data2 = 1) or (data1=? and data2 = 3)) ",
                new String[]{name, mobileNumber, homeNumber, workNumber}, null);
        return cursor;
    }

    /**
     * 查询联系人电话
     */
    public Cursor queryPersonPhone2(String name, String mainNumber, String[] otherNumbers) {
        // Arguments are bound in placeholder order: the name first, then mainNumber, then each
        // other number, so their positions must match the selection text.
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add(0, name);
        numbers.add(1, mainNumber);
        numbers.addAll(Arrays.asList(otherNumbers));

        StringBuilder ors = new StringBuilder();
        ors.append("data1=? ");
        // One extra "or data1=?" is appended per other number; with two other numbers the clause
        // becomes "data1=? or data1=? or data1=?" and four arguments are bound, one of them for
        // the name.
        for (int i = 0; i < otherNumbers.length; i++) {
            ors.append("or ");
            ors.append("data1=? ");
        }

        Cursor cursor = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null,
                "replace(display_name,' ','') = ? and (" + ors.toString() + ") ",
                numbers.toArray(new String[numbers.size()]), null);
        return cursor;
    }

    public Cursor queryPersonPhone(long rawContactId) {
        // Returns every phone data row of one raw contact, of any type, as an open cursor the
        // caller must close.
        Cursor phoneCur = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, null, "raw_contact_id=?", new String[]{rawContactId + ""}, null);
        return phoneCur;
    }

    /**
     * 查询所有联系人（Cursor）
     */
    public Cursor queryAllPersonContact2() {
        // Rows come ordered by the provider's sort_key column; the cursor is left open for the
        // caller.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "sort_key");
        return cursor;
    }


    /**
     * 查询联系人的总数量
     */
    public int queryPersonCount() {
        // Only _ID is projected since just the row count is needed; the cursor is closed after
        // counting.
        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * 查询联系人的头像
     */
    public byte[] queryPhoto(String photoId) {
        // Stays null when photoId is blank by StringUtils.isNull or when no data row has that id.
        byte[] imge = null;

        if (!StringUtils.isNull(photoId)) {
            // photoId is matched against the data table's _ID, so it must be the id of the photo
            // data row, and the only projected column is the photo blob.
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + "=?", new String[]{photoId}, null);

            try {
                if (cursor.moveToFirst()) {
                    imge = cursor.getBlob(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return imge;
    }

    /**
     * 查询主要电话
     */
    public String queryMainPhone(String contactId) {
        // Returns the number of whichever phone row comes first; no sort order is given, so the
        // provider decides which row that is, and null is returned when the contact has no phone.
        String mainPhone = null;

        Cursor cursor = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{CommonDataKinds.Phone.NUMBER},
                CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);

        try {
            if (cursor.moveToFirst()) {
                mainPhone = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mainPhone;
    }


    /**
     * 查询其他电话
     */
    public String[] queryOtherPhones(String contactId, String mainPhone) {
        // Rows whose number, with spaces removed, equals mainPhone are excluded in SQL; mainPhone
        // is bound as an argument, so it must already be in that space-free form to match.
        Cursor cursor = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{CommonDataKinds.Phone.NUMBER},
                CommonDataKinds.Phone.CONTACT_ID + " = ? " + " and replace(" + CommonDataKinds.Phone.NUMBER + ",' ','') != ? ", new String[]{contactId, mainPhone}, null);

        // The array is sized to the cursor's row count before reading, so its length always equals
        // the number of rows returned.
        String[] otherPhones = new String[cursor.getCount()];

        try {
            int i = 0;
            while (cursor.moveToNext()) {
                // Each number goes through PhoneUtil.dealPhone and is compared with mainPhone
                // again; a slot whose result equals mainPhone stays null, and i still advances so
                // slots line up with rows.
                String otherPhone = PhoneUtil.dealPhone(cursor.getString(0));

                if (!otherPhone.equals(mainPhone)) {
                    otherPhones[i] = otherPhone;
                }

                i++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return otherPhones;
    }

    //查询联系人ID和联系人姓名
    public Cursor queryContact(String phone) {
        // Matches on the number with spaces removed, so a stored "138 0000 0000" is found by
        // "13800000000"; the result holds contact id and display name and must be closed by the
        // caller.
        Cursor cursor = contentResolver.query(
                CommonDataKinds.Phone.CONTENT_URI,
                new String[]{CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DISPLAY_NAME},
                "replace(" + CommonDataKinds.Phone.NUMBER + ",' ','') = ? ",
                new String[]{phone}, null);

        return cursor;
    }

    public Cursor queryContact(long id) {
        // Returns an open cursor with only the display name of the contact with this _id.
        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI,
                new String[]{Contacts.DISPLAY_NAME},
                "_id = ? ",
                new String[]{id+""}, null);

        return cursor;
    }

    /**
     * True only when a contact with this id exists and its display name, with all whitespace
     * removed, equals name exactly.
     */
    public boolean queryHasPerson(long id, String name){
        boolean hasPerson = false;

        Cursor cursor = contentResolver.query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
                "_id = ? ",
                new String[]{id+""}, null);

        try {
            if (cursor.moveToFirst()) {
                String displayName = cursor.getString(1);
                // All whitespace is removed from the stored name but name is compared as given, so
                // a stored "Li Lei" matches "LiLei" but not "Li Lei".
                String displayName2 = displayName.replaceAll("\\s+", "");

                if (name.equals(displayName2)) {
                    hasPerson = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasPerson;
    }

    public String getContactVersion(String id) {
        Cursor rawContactsCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.VERSION},
                "contact_id = ? ", new String[]{id}, null);

        String version = null;
        try {
            // Takes the version of the first raw contact for this contact id as text; returns null
            // when there is none.
            if (rawContactsCursor.moveToFirst()) {
                version = rawContactsCursor.getString(1);
            }
        } finally {
            if (rawContactsCursor != null) {
                rawContactsCursor.close();
            }
        }

        return version;
    }


    /**
     * This compares the stored version text with the version of the first raw contact, as in
     * getContactVersion. It returns false when no raw contact is found, so a contact that has
     * gone away counts as unchanged.
     */
    public boolean contactIsChanged(String id, String version) {
        Cursor rawContactsCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.VERSION},
                "contact_id = ? ", new String[]{id}, null);

        try {
            if (rawContactsCursor.moveToFirst()) {
                String currentVersion = rawContactsCursor.getString(1);
                // Any difference in the version text counts as a change, so a caller holding the
                // value from getContactVersion detects every edit to that first raw contact.
                if (!version.equals(currentVersion)) {
                    return true;
                } else {
                    return false;
                }
            }
        } finally {
            if (rawContactsCursor != null) {
                rawContactsCursor.close();
            }
        }

        return false;
    }

}
