/*
 * 替身：应用服务器的接口与数据（/api/...、积分页面、上传的图片和二维码）。
 * Stands in for the app's server, which cannot be had. Every answer is worked out from the requests
 * and the data they left (users, circles, members, relations, backups, calls), kept in memory; a fresh
 * start is empty. The points per action, the exchange rate and the tag suggestions are this stand-in's
 * own settings. SMS and real phone calls are not rebuilt: the captcha is kept where tests can read it,
 * and a call is only recorded and counted.
 */
package com.renrabex.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

class StubApi {

	/** 每分钟免费通话所需积分 */
	static final int RATE = 10;
	static final int MAX_MEMBER = 500;
	static final int PAGE = 20;
	/** 积分项：激活、头像(首次)、标签(首次)、关系(每个)、每日登录、创建圈子、邀请的人激活、邀请新成员、备份(首次) */
	static final String[] SCORE_KEYS = { "userActiveIntegral", "userImageIntegral", "userTagIntegral",
			"relationIntegral", "loginIntegral", "circleIntegral", "inviteActiveIntegral", "inviteIntegral",
			"backupIntegral" };
	static final String[] SCORE_NAMES = { "激活账号", "首次设置头像", "首次设置标签", "每设置一个关系", "每日登录",
			"每创建一个圈子", "邀请的人激活", "每邀请一位新成员", "首次备份通讯录" };
	static final int[] SCORE_POINTS = { 100, 20, 20, 5, 2, 50, 50, 10, 20 };
	static final String[][] TAG_CONFIGS = { { "1", "生日", "3", "1" }, { "2", "公司", "1", "1" },
			{ "3", "职位", "1", "1" }, { "4", "邮箱", "1", "0" }, { "5", "QQ", "2", "1" }, { "6", "地址", "1", "0" },
			{ "7", "行业", "1", "2" }, { "8", "成立时间", "3", "2" } };

	static class Tag {
		long id;
		int type;
		String name, value;
	}

	static class Phone {
		long id;
		String number;
		int type;
	}

	static class User {
		int id, sex, status, spent, cardMinutes, usedMinutes, backupVer;
		String phone, name, password = "", inviter = "", image = "", code = "", token;
		long createTime, updateTime, imageTime, codeTime, loginDay;
		List<Phone> phones = new ArrayList<Phone>();
		List<Tag> tags = new ArrayList<Tag>();
		int[] score = new int[SCORE_KEYS.length];
		Map<String, Backup> backups = new HashMap<String, Backup>();
	}

	static class Circle {
		int id, ver;
		User owner;
		String name, fullName, relation, password, image = "", code = "";
		long createTime, updateTime, imageTime, codeTime;
		boolean dismissed;
		List<Tag> tags = new ArrayList<Tag>();
		Map<Integer, String> nicks = new HashMap<Integer, String>();
	}

	static class Contact {
		long id;
		Circle circle;
		User user;
		int type, shareType = 1, syncStatus = 1, v;
		long joinTime, updateTime;
		String nick = "";
		boolean removed;
		List<Tag> tags = new ArrayList<Tag>();
		Set<Integer> accepts = new HashSet<Integer>(), rejects = new HashSet<Integer>();
	}

	static class Relation {
		long id, relUserId, updateTime;
		int userId;
		String relation;
	}

	static class Backup {
		String uuid;
		JSONObject fields;
		long createTime, updateTime;
		int ver;
		boolean removed;
	}

	static class Call {
		User user;
		boolean card, cancelled;
	}

	/** 一次请求：表单和查询参数（同名可多值）、原始请求体 */
	static class Req {
		Map<String, List<String>> p = new HashMap<String, List<String>>();
		byte[] body;

		void parse(String s) throws UnsupportedEncodingException {
			if (s == null)
				return;
			for (String kv : s.split("&")) {
				if (kv.length() == 0)
					continue;
				int i = kv.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
				if (!p.containsKey(k))
					p.put(k, new ArrayList<String>());
				p.get(k).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}

		String get(String k) {
			List<String> l = p.get(k);
			return l == null ? "" : l.get(0);
		}

		List<String> all(String k) {
			List<String> l = p.get(k);
			return l == null ? new ArrayList<String>() : l;
		}

		long getLong(String k) {
			try {
				return Long.parseLong(get(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int getInt(String k) {
			return (int) getLong(k);
		}

		JSONObject json() throws JSONException, UnsupportedEncodingException {
			return new JSONObject(new String(body, "UTF-8"));
		}
	}

	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final List<User> users = new ArrayList<User>();
	final Map<String, User> byPhone = new HashMap<String, User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<String, String> captchas = new HashMap<String, String>();
	final List<Circle> circles = new ArrayList<Circle>();
	final List<Contact> contacts = new ArrayList<Contact>();
	final List<Relation> relations = new ArrayList<Relation>();
	final Map<String, Call> calls = new HashMap<String, Call>();
	final List<JSONObject> posts = new ArrayList<JSONObject>();
	final Random random = new Random();
	long phoneIds, tagIds, last;
	int ver;

	/** 严格递增的毫秒时间。用 Date 取真实时间：Robolectric 会改写被插桩代码里的 System.currentTimeMillis */
	long now() {
		last = Math.max(new Date().getTime(), last + 1);
		return last;
	}

	synchronized JSONObject call(String name, Req r) throws Exception {
		if (name.equals("version")) {
			int code = Integer.getInteger(StubServer.VERSION + "code", 0);
			double app;
			try {
				app = Double.parseDouble(r.get("appVersion"));
			} catch (NumberFormatException e) {
				app = 0;
			}
			int status = code > app ? (Boolean.getBoolean(StubServer.VERSION + "prompt") ? 2 : 1) : 0;
			String vName = System.getProperty(StubServer.VERSION + "name", "");
			return ok("查询成功").put("status", status).put("appClient", new JSONObject().put("versionCode", code)
					.put("versionName", vName).put("downloadUrl", System.getProperty(StubServer.VERSION + "url", ""))
					.put("updateDesc", status == 0 ? "" : "发现新版本 " + vName + "，立即更新吗"));
		} else if (name.equals("user/tagConfig")) {
			JSONArray a = new JSONArray();
			for (String[] t : TAG_CONFIGS)
				a.put(new JSONObject().put("configId", Integer.parseInt(t[0])).put("tagName", t[1])
						.put("dataType", Integer.parseInt(t[2])).put("scope", Integer.parseInt(t[3])));
			return ok("查询成功").put("tagConfigs", a);
		} else if (name.equals("user/status")) {
			String phone = r.get("phoneNumber");
			if (!phone.matches("\\d+"))
				return fail(1, "手机号码格式不正确");
			User u = byPhone.get(phone);
			return ok("查询成功").put("supports", supports(phone)).put("status", u == null ? 0 : u.status);
		} else if (name.equals("user/captcha")) {
			String phone = r.get("phoneNumber");
			if (!supports(phone))
				return fail(1, "该号码无法接收短信验证码");
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(phone, code);
			System.setProperty(StubServer.CAPTCHA + phone, code);
			return ok("验证码已发送，请注意查收短信");
		} else if (name.equals("user/verify")) {
			String phone = r.get("loginName");
			if (!r.get("captcha").equals(captchas.get(phone)))
				return fail(1, "验证码错误");
			User u = byPhone.get(phone);
			if (u != null && u.status == 1) {
				captchas.remove(phone);
				return ok("验证成功").put("isNewUser", false).put("token", issue(u));
			}
			// 新用户：验证码留给激活时再用
			return ok("验证成功").put("isNewUser", true).put("userName", u == null ? "" : u.name)
					.put("inviterPhone", u == null ? "" : u.inviter);
		} else if (name.equals("user/activate")) {
			String phone = r.get("loginName");
			User u = byPhone.get(phone);
			if (u != null && u.status == 1)
				return fail(1004, "该号码已激活，请直接登录");
			if (!r.get("captcha").equals(captchas.get(phone)))
				return fail(1, "验证码错误");
			captchas.remove(phone);
			if (u == null)
				u = newUser(phone, "");
			u.name = r.get("userName");
			u.password = r.get("password");
			u.inviter = r.get("inviterPhone");
			u.status = 1;
			award(u, 0);
			User inviter = byPhone.get(u.inviter);
			if (inviter != null && inviter != u && inviter.status == 1)
				award(inviter, 6);
			changed(u, true);
			return ok("激活成功").put("token", issue(u)).put("user", userJson(u));
		} else if (name.equals("user/login")) {
			User u = byPhone.get(r.get("loginName"));
			if (u == null || u.status != 1 || !u.password.equals(r.get("password")))
				return fail(1, "用户名或密码错误");
			long day = (now() + 8 * 3600000L) / 86400000L;
			if (u.loginDay != day) {
				u.loginDay = day;
				award(u, 4);
			}
			return ok("登录成功").put("token", issue(u)).put("user", userJson(u));
		}
		User me = tokens.get(r.get("token"));
		if (me == null)
			return fail(2, "登录状态已过期，请重新登录");
		if (name.startsWith("user/"))
			return user(name, r, me);
		if (name.startsWith("circle/"))
			return circle(name, r, me);
		if (name.startsWith("member/"))
			return member(name, r, me);
		if (name.startsWith("call/"))
			return phoneCall(name, r, me);
		return other(name, r, me);
	}

	JSONObject user(String name, Req r, User me) throws Exception {
		if (name.equals("user/setPassword")) {
			me.password = r.get("password");
			return ok("密码设置成功").put("token", issue(me)).put("user", userJson(me));
		} else if (name.equals("user/changePhone")) {
			String phone = r.get("newPhone");
			User other = byPhone.get(phone);
			if (!me.password.equals(r.get("password")))
				return fail(1, "原账号密码错误");
			if (other != null && other.status == 1)
				return fail(1, "该号码已注册");
			if (!r.get("captcha").equals(captchas.get(phone)))
				return fail(1, "验证码错误");
			captchas.remove(phone);
			if (other != null) {
				// 该号码上被邀请而未注册的成员资格归到本人
				for (Contact k : contacts)
					if (k.user == other && !k.removed) {
						if (find(k.circle, me) != null) {
							remove(k);
						} else {
							k.user = me;
							bump(k);
						}
					}
			}
			byPhone.remove(me.phone);
			me.phone = phone;
			me.phones.get(0).number = phone;
			byPhone.put(phone, me);
			changed(me, true);
			return ok("更换号码成功").put("token", issue(me)).put("user", userJson(me));
		} else if (name.equals("user/modify")) {
			JSONObject b = r.json();
			if (b.has("userName"))
				me.name = b.getString("userName");
			if (b.has("sex"))
				me.sex = b.getInt("sex");
			if (b.has("userPhones")) {
				Phone main = me.phones.get(0);
				me.phones.clear();
				me.phones.add(main);
				JSONArray a = b.getJSONArray("userPhones");
				for (int i = 0; i < a.length(); i++)
					me.phones.add(phone(a.getJSONObject(i).getString("phoneNumber"), 2));
			}
			if (b.has("userTags")) {
				me.tags = tags(b.getJSONArray("userTags"));
				if (!me.tags.isEmpty() && me.score[2] == 0)
					award(me, 2);
			}
			changed(me, b.has("userName"));
			return ok("修改成功").put("user", userJson(me));
		} else if (name.equals("user/image")) {
			images.remove(me.image);
			me.imageTime = now();
			me.image = "/avatar/u" + me.id + "_" + me.imageTime + "." + r.get("imageFormat");
			images.put(me.image, r.body);
			if (me.score[1] == 0)
				award(me, 1);
			changed(me, false);
			return ok("头像上传成功").put("imageChangeTime", me.imageTime);
		} else if (name.equals("user/ext")) {
			JSONObject ext = new JSONObject().put("remainIntegral", total(me) - me.spent).put("totalIntegral",
					total(me));
			for (int i = 0; i < SCORE_KEYS.length; i++)
				ext.put(SCORE_KEYS[i], me.score[i]);
			return ok("查询成功").put("userExt", ext);
		}
		return null;
	}

	JSONObject circle(String name, Req r, User me) throws Exception {
		if (name.equals("circle/create")) {
			Circle c = new Circle();
			c.id = circles.size() + 1;
			c.owner = me;
			c.name = r.get("circleName");
			c.fullName = r.get("fullName");
			c.relation = r.get("relation");
			c.password = r.get("defaultPassword");
			c.createTime = c.updateTime = now();
			circles.add(c);
			circleQr(c);
			Contact k = addContact(c, me, 1);
			award(me, 5);
			return ok("创建圈子成功").put("circle", circleJson(c, me)).put("contact", contactJson(k));
		} else if (name.equals("circle/sync")) {
			JSONArray a = new JSONArray();
			for (Contact k : contacts)
				if (k.user == me && !k.removed && k.type == 1)
					a.put(circleJson(k.circle, me));
			return ok("同步成功").put("circles", a);
		} else if (name.equals("circle/search")) {
			String kw = r.get("keyword");
			int page = Math.max(1, r.getInt("pageNumber"));
			List<Circle> found = new ArrayList<Circle>();
			for (Circle c : circles)
				if (!c.dismissed && (c.name.contains(kw) || c.fullName.contains(kw) || kw.equals("" + c.id)))
					found.add(c);
			JSONArray a = new JSONArray();
			for (int i = (page - 1) * 10; i < Math.min(page * 10, found.size()); i++) {
				Circle c = found.get(i);
				Contact k = find(c, me);
				a.put(new JSONObject().put("circleId", c.id).put("circleName", c.name).put("fullName", c.fullName)
						.put("relation", c.relation).put("ownerName", c.owner.name)
						.put("joinStatus", k == null ? 0 : k.type == 0 ? 1 : 2));
			}
			return ok("搜索成功").put("circles", a).put("moreRecord", found.size() > page * 10);
		}
		Circle c = circle(r.getInt("circleId"));
		if (c == null)
			return fail(1, "圈子不存在");
		Contact mine = find(c, me);
		if (name.equals("circle/apply")) {
			if (mine != null)
				return fail(1, mine.type == 0 ? "已申请加入该圈子，请等待批准" : "你已是该圈子成员");
			addContact(c, me, 0);
			return ok("申请加入圈子请求已发送");
		} else if (name.equals("circle/quit")) {
			if (mine == null)
				return fail(1, "你不在该圈子中");
			if (c.owner == me)
				return fail(1, "圈主不能退出圈子，请先移交圈主或解散圈子");
			remove(mine);
			c.nicks.remove(me.id);
			return ok("已退出圈子");
		}
		if (c.owner != me)
			return fail(1, "只有圈主可以进行此操作");
		if (name.equals("circle/modify")) {
			JSONObject b = r.json();
			if (b.has("circleName"))
				c.name = b.getString("circleName");
			if (b.has("relation"))
				c.relation = b.getString("relation");
			if (b.has("fullName"))
				c.fullName = b.getString("fullName");
			if (b.has("circleTags"))
				c.tags = tags(b.getJSONArray("circleTags"));
			if (b.has("circleName"))
				circleQr(c);
			circleChanged(c);
			return ok("修改成功").put("circle", circleJson(c, me));
		} else if (name.equals("circle/image")) {
			images.remove(c.image);
			c.imageTime = now();
			c.image = "/circle/c" + c.id + "_" + c.imageTime + "." + r.get("imageFormat");
			images.put(c.image, r.body);
			circleQr(c);
			circleChanged(c);
			return ok("圈子头像上传成功").put("imageChangeTime", c.imageTime);
		}
		if (!me.password.equals(r.get("password")))
			return fail(1, "密码错误");
		if (name.equals("circle/dismiss")) {
			c.dismissed = true;
			for (Contact k : contacts)
				if (k.circle == c && !k.removed)
					remove(k);
			return ok("圈子已解散");
		} else if (name.equals("circle/transfer")) {
			User n = byId(r.getLong("newOwnerId"));
			Contact k = n == null ? null : find(c, n);
			if (k == null || k.type != 1)
				return fail(1, "新圈主必须是该圈子的正式成员");
			c.owner = n;
			circleChanged(c);
			return ok("已移交圈主");
		}
		return null;
	}

	JSONObject member(String name, Req r, User me) throws Exception {
		if (name.equals("member/personalConfig") || name.equals("member/sync")) {
			Circle c = circle(r.getInt("circleId"));
			Contact k = c == null ? null : find(c, me);
			if (k == null)
				return fail(1, "你不在该圈子中");
			if (name.equals("member/sync"))
				return memberSync(c, r);
			JSONObject b = r.json();
			if (b.has("circleNick")) {
				c.nicks.put(me.id, b.getString("circleNick"));
				c.ver = ++ver;
			}
			if (b.has("syncStatus"))
				k.syncStatus = b.getInt("syncStatus");
			if (b.has("userNick"))
				k.nick = b.getString("userNick");
			if (b.has("shareType"))
				k.shareType = b.getInt("shareType");
			if (b.has("contactTags"))
				k.tags = tags(b.getJSONArray("contactTags"));
			if (b.has("userNick") || b.has("shareType") || b.has("contactTags"))
				bump(k);
			return ok("设置成功").put("contact", contactJson(k));
		}
		Contact k;
		Circle c;
		if (name.equals("member/create")) {
			k = null;
			c = circle(r.getInt("circleId"));
		} else {
			k = contact(r.getLong("contactId"));
			c = k == null ? null : k.circle;
		}
		Contact mine = c == null ? null : find(c, me);
		if (mine == null || mine.type != 1)
			return fail(1, "你不是该圈子的正式成员");
		if (name.equals("member/create")) {
			String phone = r.get("memberPhone");
			User u = byPhone.get(phone);
			if (u == null) {
				u = newUser(phone, r.get("memberName"));
				u.inviter = me.phone;
				for (String p : r.all("otherPhone"))
					if (!p.equals(phone))
						u.phones.add(phone(p, 2));
				award(me, 7);
			}
			if (find(c, u) != null)
				return fail(1, "该联系人已在圈子中");
			// 圈主邀请的直接成为正式成员，其他成员邀请的待批准
			k = addContact(c, u, c.owner == me ? 1 : 0);
			k.accepts.add(me.id);
			return ok("邀请成功").put("contact", contactJson(k));
		} else if (name.equals("member/modify")) {
			k.nick = r.get("userNick");
			bump(k);
			return ok("修改成功").put("contact", contactJson(k));
		} else if (name.equals("member/accept")) {
			if (k.type != 0)
				return fail(1, "该联系人已是正式成员");
			k.accepts.add(me.id);
			// 圈主批准，或过半正式成员同意，即成为正式成员
			boolean formal = c.owner == me || k.accepts.size() * 2 > members(c);
			if (formal) {
				k.type = 1;
				bump(k);
			}
			return ok(formal ? "已批准加入" : "已同意，等待其他成员批准").put("acceptAsFormal", formal);
		}
		if (k.user == c.owner)
			return fail(1, "不能删除圈主");
		if (name.equals("member/reject")) {
			k.rejects.add(me.id);
			boolean gone = c.owner == me || k.rejects.size() * 2 > members(c) - k.type;
			if (gone)
				remove(k);
			return ok(gone ? "已删除该联系人" : "申请删除已提交").put("hasRemoved", gone);
		} else if (name.equals("member/remove")) {
			if (k.type != 0 && c.owner != me)
				return fail(1, "只有圈主可以删除正式成员");
			remove(k);
			return ok("删除成功");
		}
		return null;
	}

	JSONObject memberSync(Circle c, Req r) throws JSONException {
		int lv = r.getInt("lastSyncVersion");
		long lid = r.getLong("lastSyncContactId");
		List<Contact> rows = new ArrayList<Contact>();
		for (Contact k : contacts)
			if (k.circle == c && (k.v > lv || k.v == lv && k.id > lid))
				rows.add(k);
		Collections.sort(rows, new Comparator<Contact>() {
			public int compare(Contact a, Contact b) {
				return a.v != b.v ? a.v - b.v : Long.compare(a.id, b.id);
			}
		});
		JSONArray up = new JSONArray(), rm = new JSONArray();
		int n = Math.min(PAGE, rows.size());
		for (int i = 0; i < n; i++) {
			Contact k = rows.get(i);
			if (k.removed)
				rm.put(k.id);
			else
				up.put(contactJson(k));
			lv = k.v;
			lid = k.id;
		}
		return ok("同步成功").put("updated", up).put("removed", rm).put("moreRecord", rows.size() > n)
				.put("lastSyncVersion", lv).put("lastSyncContactId", lid);
	}

	JSONObject phoneCall(String name, Req r, User me) throws Exception {
		int remain = me.cardMinutes + (total(me) - me.spent) / RATE;
		if (name.equals("call/quota")) {
			return ok("查询成功").put("remainMinutes", remain).put("usedMinutes", me.usedMinutes)
					.put("integralMinutes", (total(me) - me.spent) / RATE).put("exchangeRate", RATE)
					.put("cardMinutes", me.cardMinutes);
		} else if (name.equals("call/requestCall")) {
			if (remain < 1)
				return ok("免费通话时长不足").put("remainMinutes", 0).put("callSid", "");
			// 回拨电话不重建：记下这次呼叫，先记一分钟，取消时退回
			Call k = new Call();
			k.user = me;
			k.card = me.cardMinutes > 0;
			if (k.card)
				me.cardMinutes--;
			else
				me.spent += RATE;
			me.usedMinutes++;
			String sid = UUID.randomUUID().toString().replace("-", "");
			calls.put(sid, k);
			return ok("正在呼叫，请注意接听来电").put("remainMinutes", remain).put("callSid", sid);
		} else if (name.equals("call/cancelCall")) {
			Call k = calls.get(r.get("callSid"));
			if (k == null || k.user != me || k.cancelled)
				return fail(1, "该通话不存在");
			k.cancelled = true;
			me.usedMinutes--;
			if (k.card)
				me.cardMinutes++;
			else
				me.spent -= RATE;
			return ok("取消成功");
		} else if (name.equals("call/rechargeByCard")) {
			// 购买不重建：只认测试登记过的卡，每张用一次
			String card = StubServer.CARD + r.get("cardNumber");
			String minutes = System.getProperty(card);
			if (minutes == null)
				return fail(1, "充值卡无效");
			System.clearProperty(card);
			me.cardMinutes += Integer.parseInt(minutes);
			return ok("充值成功，获得" + minutes + "分钟免费通话");
		}
		return null;
	}

	JSONObject other(String name, Req r, User me) throws Exception {
		if (name.equals("relation/set")) {
			long ru = r.getLong("relationUserId");
			Relation x = null;
			for (Relation y : relations)
				if (y.userId == me.id && y.relUserId == ru)
					x = y;
			if (x == null) {
				x = new Relation();
				x.id = relations.size() + 1;
				x.userId = me.id;
				x.relUserId = ru;
				relations.add(x);
				award(me, 3);
			}
			x.relation = r.get("relation");
			x.updateTime = now();
			return ok("设置成功").put("userRelation", relationJson(x));
		} else if (name.equals("relation/sync")) {
			long since = r.getLong("lastSyncTime");
			JSONArray a = new JSONArray();
			for (Relation x : relations)
				if (x.userId == me.id && x.updateTime > since)
					a.put(relationJson(x));
			return ok("同步成功").put("lastSyncTime", now()).put("updated", a).put("removed", new JSONArray());
		} else if (name.equals("personal/backup")) {
			JSONObject b = r.json();
			JSONArray up = b.optJSONArray("updated"), rm = b.optJSONArray("removed");
			for (int i = 0; up != null && i < up.length(); i++) {
				JSONObject o = up.getJSONObject(i);
				Backup x = me.backups.get(o.getString("uuid"));
				if (x == null) {
					x = new Backup();
					x.uuid = o.getString("uuid");
					x.createTime = now();
					me.backups.put(x.uuid, x);
				}
				x.fields = o;
				x.removed = false;
				x.updateTime = now();
				x.ver = ++me.backupVer;
				if (me.score[8] == 0)
					award(me, 8);
			}
			for (int i = 0; rm != null && i < rm.length(); i++) {
				Backup x = me.backups.get(rm.getString(i));
				if (x != null && !x.removed) {
					x.removed = true;
					x.updateTime = now();
					x.ver = ++me.backupVer;
				}
			}
			return ok("备份成功");
		} else if (name.equals("personal/sync")) {
			int lv = r.getInt("lastSyncVersion");
			String lu = r.get("lastSyncUUID");
			List<Backup> rows = new ArrayList<Backup>();
			for (Backup x : me.backups.values())
				if (x.ver > lv || x.ver == lv && x.uuid.compareTo(lu) > 0)
					rows.add(x);
			Collections.sort(rows, new Comparator<Backup>() {
				public int compare(Backup a, Backup b) {
					return a.ver != b.ver ? a.ver - b.ver : a.uuid.compareTo(b.uuid);
				}
			});
			JSONArray up = new JSONArray(), rm = new JSONArray();
			int n = Math.min(PAGE, rows.size());
			for (int i = 0; i < n; i++) {
				Backup x = rows.get(i);
				if (x.removed)
					rm.put(x.uuid);
				else
					up.put(new JSONObject(x.fields.toString()).put("createTime", x.createTime)
							.put("updateTime", x.updateTime).put("dataVersion", x.ver).put("ownerId", me.id));
				lv = x.ver;
				lu = x.uuid;
			}
			return ok("同步成功").put("updated", up).put("removed", rm).put("moreRecord", rows.size() > n)
					.put("lastSyncVersion", lv).put("lastSyncUUID", lu);
		} else if (name.equals("timeline/post/post")) {
			Circle c = circle(r.getInt("circleId"));
			Contact k = c == null ? null : find(c, me);
			if (k == null || k.type != 1)
				return fail(1, "你不是该圈子的正式成员");
			long t = now();
			JSONObject p = ok("发布成功").put("postId", posts.size() + 1).put("userId", me.id).put("postType", 1)
					.put("createTime", t).put("modifyTime", t).put("top", 0).put("replyCount", 0)
					.put("photoCount", 0).put("voteCount", 0).put("favoriteCount", 0);
			posts.add(new JSONObject(p.toString()).put("circleId", c.id).put("content", r.get("content"))
					.put("postDate", r.get("postDate")));
			return p;
		}
		return null;
	}

	/** 网页：功能介绍、积分首页（本人积分）、积分规则 */
	synchronized String page(String path, String token) {
		StringBuilder b = new StringBuilder();
		if (path.equals("/about/ios.html")) {
			b.append("<h3>功能介绍</h3><ul><li>圈子：和同事、同学、家人组成圈子，成员资料自动同步</li>")
					.append("<li>标签与关系：给自己和联系人加标签、设关系</li><li>免费电话：回拨通话，积分自动兑换时长</li>")
					.append("<li>通讯录备份：备份并恢复个人通讯录</li><li>二维码：扫码加联系人、加入圈子</li></ul>");
		} else if (path.equals("/integral/home")) {
			User u = tokens.get(token);
			if (u == null)
				return "<html><body><p>请先登录</p></body></html>";
			b.append("<h3>").append(u.name).append("的积分</h3><table>");
			for (int i = 0; i < SCORE_NAMES.length; i++)
				b.append("<tr><td>").append(SCORE_NAMES[i]).append("</td><td>").append(u.score[i]).append("</td></tr>");
			b.append("<tr><td>总积分</td><td>").append(total(u)).append("</td></tr><tr><td>可兑换积分</td><td>")
					.append(total(u) - u.spent).append("</td></tr></table>");
		} else if (path.equals("/integral/ruledesc")) {
			b.append("<h3>积分规则</h3><ul>");
			for (int i = 0; i < SCORE_NAMES.length; i++)
				b.append("<li>").append(SCORE_NAMES[i]).append("：").append(SCORE_POINTS[i]).append("积分</li>");
			b.append("<li>每").append(RATE).append("积分自动兑换1分钟免费电话</li></ul>");
		} else {
			return null;
		}
		return "<html><head><meta charset=\"utf-8\"></head><body>" + b + "</body></html>";
	}

	static boolean supports(String phone) {
		return phone.matches("1\\d{10}");
	}

	static JSONObject ok(String message) throws JSONException {
		return fail(0, message);
	}

	static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	String issue(User u) {
		tokens.remove(u.token);
		u.token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(u.token, u);
		return u.token;
	}

	User newUser(String phone, String name) {
		User u = new User();
		u.id = users.size() + 1;
		u.phone = phone;
		u.name = name;
		u.createTime = u.updateTime = now();
		u.phones.add(phone(phone, 1));
		users.add(u);
		byPhone.put(phone, u);
		userQr(u);
		return u;
	}

	User byId(long id) {
		return id > 0 && id <= users.size() ? users.get((int) id - 1) : null;
	}

	Phone phone(String number, int type) {
		Phone p = new Phone();
		p.id = ++phoneIds;
		p.number = number;
		p.type = type;
		return p;
	}

	/** 整体替换的标签表；dataType 可能是数字或字符串 */
	List<Tag> tags(JSONArray a) throws JSONException {
		List<Tag> l = new ArrayList<Tag>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Tag t = new Tag();
			t.id = ++tagIds;
			t.type = o.optInt("dataType", 1);
			t.name = o.optString("tagName");
			t.value = o.optString("tagValue");
			l.add(t);
		}
		return l;
	}

	void award(User u, int kind) {
		u.score[kind] += SCORE_POINTS[kind];
	}

	int total(User u) {
		int t = 0;
		for (int s : u.score)
			t += s;
		return t;
	}

	/** 用户资料变了：更新时间，必要时重画二维码，并让他所在的圈子都换版本 */
	void changed(User u, boolean qr) {
		u.updateTime = now();
		if (qr)
			userQr(u);
		for (Contact k : contacts)
			if (k.user == u && !k.removed)
				bump(k);
	}

	Circle circle(int id) {
		return id > 0 && id <= circles.size() && !circles.get(id - 1).dismissed ? circles.get(id - 1) : null;
	}

	void circleChanged(Circle c) {
		c.updateTime = now();
		c.ver = ++ver;
	}

	int members(Circle c) {
		int n = 0;
		for (Contact k : contacts)
			if (k.circle == c && !k.removed && k.type == 1)
				n++;
		return n;
	}

	Contact find(Circle c, User u) {
		for (Contact k : contacts)
			if (k.circle == c && k.user == u && !k.removed)
				return k;
		return null;
	}

	Contact contact(long id) {
		Contact k = id > 0 && id <= contacts.size() ? contacts.get((int) id - 1) : null;
		return k == null || k.removed ? null : k;
	}

	Contact addContact(Circle c, User u, int type) {
		Contact k = new Contact();
		k.id = contacts.size() + 1;
		k.circle = c;
		k.user = u;
		k.type = type;
		k.joinTime = now();
		contacts.add(k);
		bump(k);
		return k;
	}

	void remove(Contact k) {
		k.removed = true;
		bump(k);
	}

	/** 成员记录变了：新的版本号，圈子的 dataVersion 随之改变 */
	void bump(Contact k) {
		k.v = ++ver;
		k.updateTime = now();
		k.circle.ver = k.v;
	}

	void userQr(User u) {
		images.remove(u.code);
		u.codeTime = now();
		u.code = "/qr/u" + u.id + "_" + u.codeTime + ".png";
		// 与 QrcodeActivity.getQrcodeString 写出的 vCard 相同
		images.put(u.code, qr("\nBEGIN:VCARD\nFN:" + u.name + "\nTEL;CELL:" + u.phone + "\nEND:VCARD\n"));
	}

	void circleQr(Circle c) throws JSONException {
		images.remove(c.code);
		c.codeTime = now();
		c.code = "/qr/c" + c.id + "_" + c.codeTime + ".png";
		images.put(c.code, qr(new JSONObject().put("circleId", c.id).put("circleName", c.name)
				.put("circleImage", c.image).toString()));
	}

	static byte[] qr(String text) {
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 280, 280, hints);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("二维码生成出错", e);
		}
	}

	JSONObject userJson(User u) throws JSONException {
		JSONArray ps = new JSONArray();
		for (Phone p : u.phones)
			ps.put(new JSONObject().put("phoneId", p.id).put("phoneNumber", p.number).put("phoneType", p.type));
		return new JSONObject().put("userId", u.id).put("loginName", u.phone).put("userName", u.name)
				.put("sex", u.sex).put("userImage", u.image).put("imageChangeTime", u.imageTime)
				.put("userCode", u.code).put("codeChangeTime", u.codeTime).put("createTime", u.createTime)
				.put("updateTime", u.updateTime).put("status", u.status).put("userPhones", ps)
				.put("userTags", tagsJson(u.tags));
	}

	static JSONArray tagsJson(List<Tag> tags) throws JSONException {
		JSONArray a = new JSONArray();
		for (Tag t : tags)
			a.put(new JSONObject().put("tagId", t.id).put("dataType", t.type).put("tagName", t.name)
					.put("tagValue", t.value));
		return a;
	}

	/** circle/sync 的圈子；circle/create 读平的 ownerId，两种都给 */
	JSONObject circleJson(Circle c, User viewer) throws JSONException {
		String nick = c.nicks.get(viewer.id);
		return new JSONObject().put("circleId", c.id).put("owner", new JSONObject().put("userId", c.owner.id))
				.put("ownerId", c.owner.id).put("circleName", c.name).put("fullName", c.fullName)
				.put("relation", c.relation).put("maxMemberCount", MAX_MEMBER).put("memberCount", members(c))
				.put("createTime", c.createTime).put("updateTime", c.updateTime).put("circleImage", c.image)
				.put("imageChangeTime", c.imageTime).put("circleCode", c.code).put("codeChangeTime", c.codeTime)
				.put("dataVersion", "" + c.ver).put("circleNick", nick == null ? "" : nick)
				.put("defaultPassword", c.password).put("circleTags", tagsJson(c.tags));
	}

	JSONObject contactJson(Contact k) throws JSONException {
		return new JSONObject().put("contactId", k.id).put("circleId", k.circle.id).put("userId", k.user.id)
				.put("contactType", k.type).put("shareType", k.shareType).put("joinTime", k.joinTime)
				.put("updateTime", k.updateTime).put("dataVersion", "" + k.v).put("userNick", k.nick)
				.put("contactTags", tagsJson(k.tags)).put("user", userJson(k.user));
	}

	static JSONObject relationJson(Relation x) throws JSONException {
		return new JSONObject().put("relationId", x.id).put("userId", x.userId).put("relationUserId", x.relUserId)
				.put("relation", x.relation);
	}
}
