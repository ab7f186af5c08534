/*
 * Drives the tag editor AddTagActivity from its three callers: the user's own profile, a circle's
 * profile and a member's settings in a circle. It checks the editor's input rules and the rows
 * saved to t_user_tag, t_circle_tag and t_contact_tag. Each test registers its own phone numbers
 * and reaches the calling screen. It then opens the editor with openTags, adds tags with pickType
 * and add, and saves with btn_right. Finally it hands the editor's result back with back so the
 * caller redraws its tag rows. setUp waits until t_tag_config holds rows before any test starts.
 */
package com.renrabex.mpl;

import static com.renrabex.mpl.testutil.CircleFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrabex.mpl.testutil.Env;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 标签编辑器与三处保存：我的标签、圈子标签、我在圈子里的标签 */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

	@Before
	public void setUp() throws Exception {
		Env.up();
		Env.idleUntil(() -> !"0".equals(db("select count(*) from t_tag_config")));
	}

	/** 登录，在“我”页打开资料编辑 */
	private static EditPersonActivity editPerson(String phone) throws Exception {
		// The display name is 甲 followed by the last two digits of the phone:
		// "13000063101".substring(9) gives "01".
		Env.register(phone, "甲" + phone.substring(9), PWD);
		ListTabActivity tab = Env.signIn(phone, PWD);
		tab.findViewById(R.id.me_button).performClick();
		// The row can exist before its click listener is attached, so the wait checks
		// hasOnClickListeners; clicking any earlier would do nothing.
		Env.idleUntil(() -> tab.findViewById(R.id.rl_contact_data) != null && tab.findViewById(R.id.rl_contact_data).hasOnClickListeners());
		tab.findViewById(R.id.rl_contact_data).performClick();
		EditPersonActivity edit = Env.next(tab);
		Env.idleUntil(() -> edit.findViewById(R.id.add_tag).hasOnClickListeners());
		return edit;
	}

	/** 打开 from 启动的标签编辑器，并像系统一样让它的窗口得到焦点（它在那时才装好类型按钮；Robolectric 不给焦点） */
	private static AddTagActivity openTags(android.app.Activity from) {
		AddTagActivity t = Env.next(from);
		t.onWindowFocusChanged(true);
		return t;
	}

	/** 点类型按钮，在弹出的类型表里选 name */
	private static void pickType(AddTagActivity t, String name) throws Exception {
		t.findViewById(R.id.btn_select).performClick();
		// The popup is taken from the application shadow's latest popup window, so this assumes
		// nothing else opened a popup after btn_select was clicked.
		ListView types = shadowOf(t.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tag_type_list);
		Env.idleUntil(() -> types.getAdapter() != null);
		// Every row whose text equals name is clicked. Each row comes freshly from the adapter
		// through row, so its click listener is present. The idle afterwards runs the work the
		// click posted.
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if (name.equals(text(row(types, i), R.id.item_text)))
				row(types, i).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * add only fills the value and clicks add_tag; the type field keeps whatever it holds, which
	 * is how an empty type reaches the first error in tagEditor.
	 */
	private static void add(AddTagActivity t, String value) {
		((EditText) t.findViewById(R.id.tag_value)).setText(value);
		t.findViewById(R.id.add_tag).performClick();
	}

	/** T1 标签编辑器：类型和值必填；选类型定输入方式；加一行、删一行 */
	@Test
	public void tagEditor() throws Exception {
		EditPersonActivity edit = editPerson("13000063101");
		edit.findViewById(R.id.add_tag).performClick();
		AddTagActivity t = openTags(edit);
		EditText name = t.findViewById(R.id.tag_name);
		ListView list = t.findViewById(R.id.tag_list);
		// With neither a type nor a value, the type error comes first. Once a type is picked, an
		// empty value gives the value error, so the type is checked before the value.
		add(t, "");
		toast("请输入标签类型");
		pickType(t, "生日");
		assertEquals("生日", name.getText().toString());
		assertEquals(InputType.TYPE_CLASS_DATETIME, ((EditText) t.findViewById(R.id.tag_value)).getInputType());
		assertFalse(shadowOf(t.getApplication()).getLatestPopupWindow().isShowing());
		add(t, "");
		toast("请输入标签值");
		add(t, "1990-01-01");
		// A type typed straight into tag_name, without the popup, is accepted too.
		name.setText("爱好");
		add(t, "围棋");
		assertEquals(2, list.getAdapter().getCount());
		// A successful add empties the value field, ready for the next tag.
		assertEquals("", ((EditText) t.findViewById(R.id.tag_value)).getText().toString());
		// Deleting row 0 removes the birthday tag; after the looper runs, the hobby tag is the
		// only row left.
		row(list, 0).findViewById(R.id.del_image).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("爱好", text(row(list, 0), R.id.tv_tag_key));
	}

	/** T2 保存我的标签 */
	@Test
	public void saveUserTags() throws Exception {
		EditPersonActivity edit = editPerson("13000063201");
		edit.findViewById(R.id.add_tag).performClick();
		AddTagActivity t = openTags(edit);
		pickType(t, "公司");
		add(t, "人人科技");
		t.findViewById(R.id.btn_right).performClick();
		toast("用户标签修改成功");
		// All three save paths in this class expect the same result code 2701, and the editor
		// finishes itself after saving.
		assertEquals(2701, shadowOf(t).getResultCode());
		assertTrue(t.isFinishing());
		// Joining data_type, tag_name and tag_value into one string checks all three columns at
		// once. Here data_type is 1 for the 公司 tag.
		assertEquals("1公司人人科技", db("select data_type||tag_name||tag_value from t_user_tag where tag_id>0"));
		back(edit, t);
		// After back delivers the result, the profile reloads its tag rows asynchronously, hence
		// the wait.
		Env.idleUntil(() -> ((LinearLayout) edit.findViewById(R.id.ll_tag_item)).getChildCount() > 0);
		assertEquals("公司", text(((LinearLayout) edit.findViewById(R.id.ll_tag_item)).getChildAt(0), R.id.tv_tag_key));
	}

	/** T3 圈主保存圈子标签 */
	@Test
	public void saveCircleTags() throws Exception {
		Env.register("13000063301", "甲三", PWD);
		// The circle is created before the app signs in, so CircleFixture.token logs the owner in
		// with PWD directly.
		int id = circle("13000063301", "标签圈");
		// contacts(..., 1) waits for one circle on the strip, and index 1 is that circle because
		// index 0 is "my contacts".
		CircleDetailActivity c = openCircle(contacts("13000063301", 1), 1);
		profile(c);
		c.findViewById(R.id.add_tag).performClick();
		AddTagActivity t = openTags(c);
		pickType(t, "行业");
		add(t, "教育");
		t.findViewById(R.id.btn_right).performClick();
		toast("圈子标签修改成功");
		assertEquals(2701, shadowOf(t).getResultCode());
		assertEquals("行业教育", db("select tag_name||tag_value from t_circle_tag where circle_id=? and tag_id>0", id));
		back(c, t);
		LinearLayout tags = c.findViewById(R.id.ll_tag_item);
		// The strip holds two child views for the one saved tag, and the saved tag's value is read
		// from index 0.
		assertEquals(2, tags.getChildCount());
		assertEquals("教育", text(tags.getChildAt(0), R.id.tv_tag_value));
	}

	/** T4 成员保存自己在圈子里的标签（原有的一条带上，再加一条） */
	@Test
	public void saveContactTags() throws Exception {
		Env.register("13000063401", "甲四", PWD);
		Env.register("13000063402", "丁四", PWD);
		int id = circle("13000063401", "成员标签圈");
		long k = member("13000063401", id, "13000063402", "丁四");
		// The member uploads a personal config through the server, so a QQ tag with data_type 2
		// exists before the app opens the circle.
		upload("13000063402", "member/personalConfig.json?circleId=" + id,
				"{\"contactTags\":[{\"dataType\":2,\"tagName\":\"QQ\",\"tagValue\":\"10001\"}]}");
		CircleDetailActivity c = openCircle(contacts("13000063402", 1), 1);
		profile(c);
		c.findViewById(R.id.rl_contact_set).performClick();
		CircleContactSetActivity set = Env.next(c);
		LinearLayout tags = set.findViewById(R.id.ll_tag_item);
		Env.idleUntil(() -> tags.getChildCount() == 1);
		set.findViewById(R.id.add_tag).performClick();
		AddTagActivity t = openTags(set);
		((EditText) t.findViewById(R.id.tag_name)).setText("爱好");
		add(t, "围棋");
		// The editor shows two rows: the existing QQ tag it was opened with and the hobby just
		// added.
		assertEquals(2, ((ListView) t.findViewById(R.id.tag_list)).getAdapter().getCount());
		t.findViewById(R.id.btn_right).performClick();
		toast("联系人标签修改成功");
		assertEquals(2701, shadowOf(t).getResultCode());
		// group_concat joins the rows with commas. The kept tag keeps data_type 2, and the typed
		// tag is saved with 1.
		assertEquals("2QQ10001,1爱好围棋", db("select group_concat(data_type||tag_name||tag_value) from t_contact_tag where contact_id=?", k));
		back(set, t);
		// The settings screen reloads its tags after back, growing from one row to two.
		Env.idleUntil(() -> tags.getChildCount() == 2);
		assertEquals("爱好", text(tags.getChildAt(1), R.id.tv_tag_key));
	}
}
