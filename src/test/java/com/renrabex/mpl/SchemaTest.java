/*
 * Runs the table-creation scripts through the application's DatabaseHelper, then calls every DAO
 * once to write a row and once to read it back, so a table or column missing from the scripts
 * fails here. The rows are chained by id: user 7, circle 5, and contact 11 linking the two, so
 * later joins and per-circle queries find them. Where a DAO takes two database arguments, the same
 * writable handle is passed for both.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renrabex.mpl.dao.CircleDao;
import com.renrabex.mpl.dao.ContactDao;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.dao.SyncContactDao;
import com.renrabex.mpl.dao.TagDao;
import com.renrabex.mpl.dao.UserDao;
import com.renrabex.mpl.dao.UserPhoneDao;
import com.renrabex.mpl.dao.UserRelationDao;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.Contact;
import com.renrabex.mpl.po.ListViewContact;
import com.renrabex.mpl.po.TagConfig;
import com.renrabex.mpl.po.User;
import com.renrabex.time.dao.TimelineDao;
import com.renrabex.time.po.TimelinePost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * assets/conf 中的建表脚本经 DatabaseHelper 执行后，每个DAO的写入和查询都能用
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void createdSchemaServesEveryDao() {
		SQLiteDatabase db = RenraBexApplication.databaseHelper.getWritableDatabase();
		UserDao userDao = new UserDao();
		userDao.insert(db, new User(7, "13800138000", "张三", "p.jpg", "c.jpg", 1, 1, 2, 3, 4));
		assertEquals("c.jpg", userDao.queryUserByUserId(db, 7).getUserCode());
		userDao.updateLastSyncRelationTime(db, 7, 99);
		assertEquals(99, userDao.queryLastSyncRelationTime(db, 7));
		// The phone is stored with spaces and read back as 13900000000 under the main number, so
		// spaces are stripped along the way.
		new UserPhoneDao().insert(db, 1, 7, "139 0000 0000", 2);
		assertArrayEquals(new String[] { "13900000000" }, new UserPhoneDao().queryOtherPhonesByMainPhone(db, "13800138000"));
		new UserRelationDao().saveOrUpdateRelation(db, db, 1, 1, 7, "同事");
		assertEquals("同事", new UserRelationDao().queryUserRelation(db, 5, 1, 7));

		CircleDao circleDao = new CircleDao();
		circleDao.insert(db, new Circle(5, null, "同学", "朋友", "全名", 100, 1, 7, 1, 2, "q.jpg", "i.jpg", 0, 0, 1, "1"));
		assertEquals("同学", circleDao.queryCircleByCircleId(db, 5, 1).getCircleName());
		assertEquals("同学", circleDao.queryAllSimpleCircle(db, 1).get(0).getCircleName());
		ContactDao contactDao = new ContactDao();
		contactDao.insert(db, new Contact(11, 7, 5, 0, 1, 1, 2, "1", ""));
		// Pinyin for the member's name is saved before the member query, because the list's
		// jianpin digits come from that row.
		new NamePinyinDao().savePinyin(ctx, db, db, "张三");
		List<ListViewContact> members = contactDao.queryContactListByCircleId(ctx, db, 5, 1);
		assertEquals("97", members.get(0).getJianpinDigit());
		assertEquals(1, contactDao.queryCircleContact(ctx, db, 1).size());

		TagDao tagDao = new TagDao();
		tagDao.insertTagConfig(db, new TagConfig(1, "公司", 1, 1));
		assertEquals("公司", tagDao.queryTagConfigByScope(db, "0", "1").get(0).getTagName());
		tagDao.insertUserTag(db, 1, 7, 1, "公司", "甲");
		// User, circle and contact tags share tag config 1 but are read back separately by owner
		// id, one value each.
		tagDao.insertCircleTag(db, 2, 5, 1, "地址", "乙");
		tagDao.insertContactTag(db, 3, 11, 1, "备注", "丙");
		assertEquals("甲", tagDao.queryUserTagByUserId(db, 7).get(0).getTagValue());
		assertEquals("乙", tagDao.queryCircleTagByCircleId(db, 5).get(0).getTagValue());
		assertEquals("丙", tagDao.queryContactTagByContactId(db, 11).get(0).getTagValue());

		SyncContactDao syncDao = new SyncContactDao();
		syncDao.insertAddressBook(db, 7, 3, "v");
		// The cursor is closed after reading so the shared database holds no open cursor.
		Cursor book = syncDao.queryAddressBookByOwnerId(db, 7);
		book.moveToFirst();
		assertEquals(3, book.getInt(book.getColumnIndex("last_sync_version")));
		book.close();
		syncDao.insertBackupContact(db, "u1", "李四", "1", null, null, null, null, null, null, 1, 2, 1, 7, 0);
		syncDao.insertBackupContact2(db, "u2", 12, "王五", "2", null, null, null, null, null, null, 1, 7);
		// Both backup insert variants count toward owner 7, giving 2.
		assertEquals(2, syncDao.queryBackupCount(db, 7));

		TimelinePost post = new TimelinePost();
		post.setPostId(1L);
		post.setCircleId(5);
		// A post with only its id and circle id set is enough to insert one row into the timeline
		// table.
		new TimelineDao().savePost(db, post);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_timeline_post"));
	}
}
