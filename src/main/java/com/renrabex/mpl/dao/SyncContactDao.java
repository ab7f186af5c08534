/*
 * Raw SQL access to two sync tables. t_address_book keeps each owner's last synced version and
 * UUID. t_backup_contact keeps backup copies of contacts keyed by uuid, each with an owner_id, a
 * linked local contact_id, a removed soft-delete flag, a changed flag and version columns. Query
 * methods return open cursors that the caller must close, except queryBackupCount, which closes
 * its own; numeric ids become strings because rawQuery takes only String arguments.
 */
package com.renrabex.mpl.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SyncContactDao {
	
	// 查询同步联系人的版本号和UUID
	public Cursor queryAddressBookByOwnerId(SQLiteDatabase rdb,long ownerId) {
		String sql = "select * from t_address_book where owner_id = ? ";
		Cursor cursor = rdb.rawQuery(sql,
				new String[] { ownerId + "" });
		return cursor;
	}

	// 插入记录备份联系人
	public void insertAddressBook(SQLiteDatabase wdb, long ownerId,
			int lastSyncVersion, String lastSyncUuid) {
		String sql = "insert into t_address_book(owner_id,last_sync_version,last_sync_uuid) values(?,?,?)";

		wdb.execSQL(sql, new Object[] { ownerId, lastSyncVersion, lastSyncUuid });
	}

	// 更新记录备份联系人
	public void updateAddressBook(SQLiteDatabase wdb, long ownerId,
			int lastSyncVersion, String lastSyncUuid) {
		String sql = "update t_address_book set last_sync_version = ?,last_sync_uuid=? where owner_id = ? ";

		// The owner id is bound last because it fills the where placeholder after the two set
		// placeholders; when the owner has no row, nothing changes.
		wdb.execSQL(sql, new Object[] { lastSyncVersion, lastSyncUuid, ownerId });
	}

	// 查询所有备份联系人
	public Cursor queryAllBackupContact(SQLiteDatabase rdb, long ownerId) {
		// Rows with a non-zero removed flag are soft-deleted and left out here and in
		// queryBackupCount, but the uuid, contact-id, info and queryChangedBackContact lookups
		// still return them.
		String sql = "select * from t_backup_contact where removed = 0 and owner_id = ? ";
		Cursor cursor = rdb.rawQuery(sql,
				new String[] { ownerId + "" });
		return cursor;
	}

	// 查询备份表中一共多少联系人
	public int queryBackupCount(SQLiteDatabase rdb, long ownerId) {
		String sql = "select count(*) from t_backup_contact where removed = 0 and owner_id = ? ";
		Cursor cursor = rdb.rawQuery(sql,
				new String[] { ownerId + "" });
		int count = 0;
		try {
			// count(*) always yields one row, so the 0 default remains only if the cursor cannot
			// move to that row.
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

	// 根据UUID查询联系人
	public Cursor queryBackupContactByUUID(SQLiteDatabase rdb, String uuid) {
		// Matches by uuid alone, across owners and including removed rows.
		String sql = "select * from t_backup_contact where uuid = ? ";
		Cursor cursor = rdb.rawQuery(sql, new String[] { uuid });
		return cursor;
	}

	// 根据本地关联的contact_id来查出备份联系人
	public Cursor queryBackupContactByContactId(SQLiteDatabase rdb,
			long contactId, long ownerId,String userName) {
		// All three conditions must hold, so a row whose user_name differs from the given name is
		// not found even when its contact_id matches.
		String sql = "select * from t_backup_contact where contact_id = ? and owner_id = ? and user_name = ? ";
		Cursor cursor = rdb.rawQuery(sql, new String[] { contactId + "", ownerId + "", userName });
		return cursor;
	}

	// 通过信息来查找联系人
	public Cursor queryBackupContactByInfo(SQLiteDatabase rdb, String name,
			String telephoneMobile, String telephoneHome, String telephoneWork,long ownerId) {
		// Every phone column must equal its argument exactly; a NULL column never satisfies an SQL
		// equality, so such a row cannot match.
		String sql = "select * from t_backup_contact where user_name = ? and (mobile_phone = ? and home_phone = ? and work_phone = ?) and owner_id = ? ";

		Cursor cursor = rdb.rawQuery(sql,
				new String[] { name, telephoneMobile, telephoneHome,
						telephoneWork,ownerId + "" });

		return cursor;
	}

	// 插入备份联系人记录
	public void insertBackupContact(SQLiteDatabase wdb, String uuid,
			String userName, String mobilePhone, String mobilePhone2,
			String mobilePhone3, String homePhone, String homePhone2,
			String workPhone, String workPhone2, long createTime,
			long updateTime, int dataVersion, long ownerId, int changed) {

		// Fourteen columns get fourteen placeholders in the same order as the argument array;
		// contact_id, local_version and removed are not supplied and take the table's defaults.
		String sql = "insert into t_backup_contact(uuid,user_name,mobile_phone,mobile_phone2,mobile_phone3,"
				+ "home_phone,home_phone2, work_phone,work_phone2,create_time,update_time,data_version,owner_id,changed) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

		wdb.execSQL(sql, new Object[] { uuid, userName, mobilePhone,
				mobilePhone2, mobilePhone3, homePhone, homePhone2, workPhone,
				workPhone2, createTime, updateTime, dataVersion, ownerId,
				changed });
	}

	// 插入备份联系人记录
	public void insertBackupContact2(SQLiteDatabase wdb, String uuid,
			long contactId, String userName, String mobilePhone,
			String mobilePhone2, String mobilePhone3, String homePhone,
			String homePhone2, String workPhone, String workPhone2,
			int localVersion, long ownerId) {

		String sql = "insert into t_backup_contact(uuid,contact_id,user_name,mobile_phone,mobile_phone2,mobile_phone3,"
				+ "home_phone,home_phone2, work_phone,work_phone2,local_version,owner_id) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?) ";

		// contactId is bound as a string, unlike the other numbers. This insert does not write
		// create_time, update_time, data_version or changed.
		wdb.execSQL(
				sql,
				new Object[] { uuid, contactId + "", userName, mobilePhone,
						mobilePhone2, mobilePhone3, homePhone, homePhone2,
						workPhone, workPhone2, localVersion, ownerId });
	}

	// 更新备份联系人
	public void updateBackupContact(SQLiteDatabase wdb, String oldUuid,
			String uuid, String userName, String mobilePhone, String mobilePhone2,
			String mobilePhone3, String homePhone, String homePhone2,
			String workPhone, String workPhone2, long createTime,
			long updateTime, int dataVersion, long ownerId, int changed,
			int removed) {
		// The row is found by oldUuid and its uuid column is overwritten, so afterwards only the
		// new uuid finds it; contact_id and local_version keep their values.
		String sql = "update t_backup_contact set uuid=?,user_name=?,mobile_phone=?,mobile_phone2=?,mobile_phone3=?,"
				+ "home_phone=?,home_phone2=?, work_phone=?,work_phone2=?,create_time=?,update_time=?,data_version=?,owner_id=?,changed=?,removed=? where uuid=? ";

		wdb.execSQL(sql, new Object[] { uuid, userName, mobilePhone, mobilePhone2,
				mobilePhone3, homePhone, homePhone2, workPhone, workPhone2,
				createTime, updateTime, dataVersion, ownerId, changed, removed,
				oldUuid });

	}
	
	// 更新备份联系人
		public void updateBackupContact(SQLiteDatabase wdb, String uuid,
				String userName, String mobilePhone, String mobilePhone2,
				String mobilePhone3, String homePhone, String homePhone2,
				String workPhone, String workPhone2, long createTime,
				long updateTime, int dataVersion, long ownerId, int changed,
				int removed) {
			// Same as the overload taking oldUuid, except the uuid is both the key and left
			// unchanged. The two overloads differ by one leading String, so the argument count
			// decides which one runs.
			String sql = "update t_backup_contact set user_name=?,mobile_phone=?,mobile_phone2=?,mobile_phone3=?,"
					+ "home_phone=?,home_phone2=?, work_phone=?,work_phone2=?,create_time=?,update_time=?,data_version=?,owner_id=?,changed=?,removed=? where uuid=? ";

			wdb.execSQL(sql, new Object[] { userName,mobilePhone, mobilePhone2,
					mobilePhone3, homePhone, homePhone2, workPhone, workPhone2,
					createTime, updateTime, dataVersion, ownerId, changed, removed,
					uuid });

		}

	// 更新备份联系人
	public void updateBackupContact2(SQLiteDatabase wdb, long contactId, String uuid,
			String userName, String mobilePhone, String mobilePhone2,
			String mobilePhone3, String homePhone, String homePhone2,
			String workPhone, String workPhone2, int localVersion,
			long ownerId, int removed) {
		// Writes contact_id, local_version and removed, while create_time, update_time,
		// data_version and changed keep their values.
		String sql = "update t_backup_contact set contact_id=?,user_name=?,mobile_phone=?,mobile_phone2=?,mobile_phone3=?,"
				+ "home_phone=?,home_phone2=?, work_phone=?,work_phone2=?,local_version=?,owner_id=?, removed = ? where uuid=? ";

		wdb.execSQL(sql, new Object[] { contactId, userName, mobilePhone, mobilePhone2,
				mobilePhone3, homePhone, homePhone2, workPhone, workPhone2,
				localVersion, ownerId, removed, uuid });

	}
	
	
	//更新联系人的contact_Id
	public void updateBackupContact3( SQLiteDatabase wdb,long contactId,String uuid) {
		
		// Only relinks the backup row to a local contact; no other column changes.
		String sql = "update t_backup_contact set contact_id=? where uuid=? ";
		
		wdb.execSQL(sql, new Object[]{ contactId,uuid});
	}
	
	
    //更新联系人的contact_id,local_version,changed标识
	public void updateBackupContact4( SQLiteDatabase wdb,long contactId,int localVersion, int changed,String uuid) {
		
		
		// Sets the link, the local version and the changed flag in one statement, so they cannot
		// be left half updated.
		String sql = "update t_backup_contact set contact_id=?,local_version=?,changed=? where uuid=? ";
		
		wdb.execSQL(sql, new Object[]{ contactId,localVersion,changed,uuid});
	}
	
	
	
	
	
	
	
	
	//软删除备份联系人
    public void updateBackupContactRemoved( SQLiteDatabase wdb,String uuid,int removed,int changed) {
		
		
		// A soft delete: the row stays in the table and remains reachable by uuid, while a
		// non-zero removed value hides it from queryAllBackupContact and queryBackupCount.
		String sql = "update t_backup_contact set removed=?,changed=? where uuid=?";
		
		wdb.execSQL(sql, new Object[]{ removed,changed,uuid});
	}
	
	
    //查询该用户的所有备份联系人记录
    public Cursor queryChangedBackContact(SQLiteDatabase rdb,long ownerId) {
		// Has no condition on changed or removed, so every row of the owner comes back,
		// soft-deleted ones included.
		String sql = "select * from t_backup_contact where owner_id = ? ";
		Cursor cursor = rdb.rawQuery(sql,
				new String[] { ownerId + "" });
		return cursor;
    } 
}
