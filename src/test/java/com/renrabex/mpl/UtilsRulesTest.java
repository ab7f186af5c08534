/*
 * Fixes the rules of the app's helper classes without opening any screen. It covers pinyin
 * conversion and keypad digits for name search, phone number normalising, the isNull text check,
 * parsing of vCard and circle QR text, how PinyinComparator orders "#" entries, and the value
 * types JsonUtils keeps. Only the pinyin test needs the Robolectric application, to load the
 * dictionary file duoyinzi_dic.txt before any conversion.
 */
package com.renrabex.mpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrabex.mpl.comparator.PinyinComparator;
import com.renrabex.mpl.dao.NamePinyinDao;
import com.renrabex.mpl.po.Circle;
import com.renrabex.mpl.po.SortModel;
import com.renrabex.mpl.po.VCardContact;
import com.renrabex.mpl.utils.ChineseToHanYuPYUtils;
import com.renrabex.mpl.utils.CircleUtils;
import com.renrabex.mpl.utils.JsonUtils;
import com.renrabex.mpl.utils.NameSearchUtils;
import com.renrabex.mpl.utils.PhoneUtil;
import com.renrabex.mpl.utils.StringUtils;
import com.renrabex.mpl.utils.VCardUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	private static String py(String name) throws Exception {
		return ChineseToHanYuPYUtils.convertChineseToPinyin(name);
	}

	@Test
	public void pinyinAndKeypadDigitsAsTheDialerRanksThem() throws Exception {
		// initPinyin loads the dictionary that the surname readings checked below come from.
		ChineseToHanYuPYUtils.initPinyin(RuntimeEnvironment.getApplication(), "duoyinzi_dic.txt");
		assertEquals("ZHANG SAN", py("张三"));
		// Latin letters are kept, upper-cased and placed as their own syllable ahead of the
		// Chinese one.
		assertEquals("TOM ZHANG", py("Tom张"));
		assertEquals("LV MENG", py("吕蒙"));
		// 多音字姓氏按词典读：单 的第一个读音是 DAN，尉迟 是复姓
		assertEquals("SHAN TIAN FANG", py("单田芳"));
		assertEquals("YU CHI GONG", py("尉迟恭"));
		// 数字拼音保留音节间的空格，简拼每个汉字一位
		String digits = NamePinyinDao.getNumberFromPinyin(py("单田芳"));
		// Each syllable maps letter by letter to the phone keypad: S7 H4 A2 N6 gives 7426, TIAN
		// gives 8426 and FANG gives 3264.
		assertEquals("7426 8426 3264", digits);
		// The short form takes the first digit of each space-separated group: 7, 8 and 3 give 783.
		// Empty input gives an empty result.
		assertEquals("783", ChineseToHanYuPYUtils.getJianPinDigit(digits));
		assertEquals("", ChineseToHanYuPYUtils.getJianPinDigit(""));
		// Letters map to their keypad digit (Z is on 9), and any other character comes back
		// unchanged.
		assertEquals('9', NameSearchUtils.getOneNumFromAlpha('Z'));
		assertEquals('#', NameSearchUtils.getOneNumFromAlpha('#'));
		// "zs" matches initials Z then S with the given filler pattern allowed between them; "zsz"
		// has no third syllable to match in SAN ZHANG.
		String regex = NameSearchUtils.getPYSearchRegExp("zs", "[a-zA-Z\\s]*");
		assertTrue("ZHANG SAN".matches(regex));
		assertFalse("SAN ZHANG".matches(NameSearchUtils.getPYSearchRegExp("zsz", "[a-zA-Z\\s]*")));
	}

	@Test
	public void phoneNormalisation() {
		// A +86, 0086 or 86 prefix is dropped along with spaces, dashes and parentheses. Applying
		// dealPhone a second time to its own result gives the same number.
		assertEquals("13800138000", PhoneUtil.dealPhone("+86 138-0013-8000"));
		assertEquals("13800138000", PhoneUtil.dealPhone("008613800138000"));
		assertEquals("13800138000", PhoneUtil.dealPhone(PhoneUtil.dealPhone("86 13800138000")));
		assertEquals("01088886666", PhoneUtil.dealPhone("(010) 8888-6666"));
		// A short number that starts with 86 is left exactly as it is.
		assertEquals("8613800", PhoneUtil.dealPhone("8613800"));
		assertNull(PhoneUtil.dealPhone(null));
	}

	@Test
	public void isNullTakesBlankAndNullTextAsEmpty() {
		// null, an empty string, blanks and the text null in any case with surrounding spaces all
		// count as empty; "nul" does not.
		for (String s : new String[] { null, "", "  ", "null", " NULL " }) {
			assertTrue(StringUtils.isNull(s));
		}
		assertFalse(StringUtils.isNull("a"));
		assertFalse(StringUtils.isNull("nul"));
	}

	@Test
	public void vCardAndCircleQrParsing() {
		// A leading newline and plain \n line ends are accepted, and a card without PHOTO gives a
		// null image.
		VCardContact own = VCardUtils.parseVCardContact("\nBEGIN:VCARD\nFN:张三\nTEL;CELL:13800138000\nEND:VCARD\n");
		assertEquals("张三", own.getFullName());
		assertEquals("13800138000", own.getCell());
		assertNull(own.getUserImg());
		// \r\n line ends and the TEL;TYPE=CELL form are read as well, and PHOTO fills the image
		// path.
		VCardContact other = VCardUtils.parseVCardContact("BEGIN:VCARD\r\nFN:Li\r\nTEL;TYPE=CELL:139\r\nPHOTO:a/b.jpg\r\nEND:VCARD");
		assertEquals("139", other.getCell());
		assertEquals("a/b.jpg", other.getUserImg());
		assertNull(VCardUtils.parseVCardContact("http://example.com"));

		Circle circle = CircleUtils.parseCircle("{\"circleId\":5,\"circleName\":\"同学\",\"circleImage\":\"c/5.jpg\"}");
		assertEquals(5, circle.getCircleId());
		assertEquals("同学", circle.getCircleName());
		assertEquals("c/5.jpg", circle.getCircleImage());
		// Text that is not JSON, and JSON without circleId, both give null instead of a circle.
		assertNull(CircleUtils.parseCircle("13800138000"));
		assertNull(CircleUtils.parseCircle("{\"circleName\":\"同学\"}"));
	}

	@Test
	public void pinyinComparatorTakesTwoHashEntriesAsEqual() {
		SortModel a = new SortModel(), b = new SortModel(), z = new SortModel();
		// sortLetters is set through reflection on each model.
		ReflectionHelpers.setField(a, "sortLetters", "#");
		ReflectionHelpers.setField(b, "sortLetters", "#");
		ReflectionHelpers.setField(z, "sortLetters", "Z");
		PinyinComparator c = new PinyinComparator();
		// Two "#" entries compare equal in both directions, while "#" sorts after a letter: Z
		// comes before "#".
		assertEquals(0, c.compare(a, b));
		assertEquals(0, c.compare(b, a));
		assertTrue(c.compare(z, a) < 0 && c.compare(a, z) > 0);
	}

	@Test
	public void jsonKeepsItsTypes() throws Exception {
		HashMap<String, Object> map = JsonUtils.getMapForJson(
				"{\"moreRecord\":true,\"circles\":[{\"circleId\":3,\"circleName\":\"a\",\"fullName\":null}]}");
		assertEquals(Boolean.TRUE, map.get("moreRecord"));
		// toString re-serialises the nested array so that getlistForJson can parse it as a list.
		ArrayList<HashMap<String, Object>> list = JsonUtils.getlistForJson(map.get("circles").toString());
		// JSON numbers come back as Integer and strings as String, and a JSON null stays as a key
		// mapped to null.
		assertEquals(Integer.valueOf(3), (Integer) list.get(0).get("circleId"));
		assertEquals("a", (String) list.get(0).get("circleName"));
		assertTrue(list.get(0).containsKey("fullName"));
		assertNull(list.get(0).get("fullName"));
		// The parsed row map accepts new keys.
		list.get(0).put("joinStatus", 1);
	}
}
