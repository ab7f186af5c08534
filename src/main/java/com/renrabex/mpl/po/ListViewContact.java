/*
 * Serializable list-row model for a contact: string row id, local contact id, main phone, display
 * name, pinyin and digit search keys, circle id and several int flags. Equality depends only on
 * displayName and mainPhone, and hashCode sums the two hash codes so equal rows hash alike.
 * compareTo looks only at namePinyin, so two rows can sort as equal and still be unequal, or the
 * reverse.
 */
package com.renrabex.mpl.po;

import com.renrabex.mpl.utils.StringUtils;

import java.io.Serializable;
import java.util.Objects;

public class ListViewContact implements Serializable, Comparable<ListViewContact>{
	/**
	 * A fixed serialVersionUID lets stored rows deserialize after field changes that serialization
	 * treats as compatible.
	 */
	private static final long serialVersionUID = 8571543068161525683L;
	private String _id;
	private long contactId; // 本地数据库contact表id
	private String mainPhone; // 主要手机号
	private String displayName; // 显示名
	private String namePinyin; // 名字拼音
	private String nameDigit; // 中文数字加英文
	private int circleId; // 所在通讯录ID
	private String jianpinDigit; // 简拼
	private int contactType;
	private int shareType;
	private int isAllow;
	/**
	 * Neither constructor sets userStatus; it stays 0 until setUserStatus is called.
	 */
	private int userStatus;

	public ListViewContact() {

	}
	
	/**
	 * contactId, circleId and the int flags stay 0 with this constructor.
	 */
	public ListViewContact(String _id, String mainPhone, String displayName,
			String namePinyin, String nameDigit, String jianpinDigit) {
		this._id = _id;
		this.mainPhone = mainPhone;
		this.displayName = displayName;
		this.namePinyin = namePinyin;
		this.nameDigit = nameDigit;
		this.jianpinDigit = jianpinDigit;
	}

	public ListViewContact(String _id, long contactId, String mainPhone,
			String displayName, String namePinyin, String nameDigit,
			int circleId, String jianpinDigit, int contactType, int shareType,
			int isAllow) {
		this._id = _id;
		this.contactId = contactId;
		this.mainPhone = mainPhone;
		this.displayName = displayName;
		this.namePinyin = namePinyin;
		this.nameDigit = nameDigit;
		this.circleId = circleId;
		this.jianpinDigit = jianpinDigit;
		this.contactType = contactType;
		this.shareType = shareType;
		this.isAllow = isAllow;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getMainPhone() {
		return mainPhone;
	}

	public void setMainPhone(String mainPhone) {
		this.mainPhone = mainPhone;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNamePinyin() {
		return namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	public String getNameDigit() {
		return nameDigit;
	}

	public void setNameDigit(String nameDigit) {
		this.nameDigit = nameDigit;
	}

	public int getCircleId() {
		return circleId;
	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public String getJianpinDigit() {
		return jianpinDigit;
	}

	public void setJianpinDigit(String jianpinDigit) {
		this.jianpinDigit = jianpinDigit;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public int getIsAllow() {
		return isAllow;
	}

	public void setIsAllow(int isAllow) {
		this.isAllow = isAllow;
	}

	public int getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	@Override
	public boolean equals(Object object) {
		if(this == object){
			return true;
		}else{
			if(null == object){
				return false;
			}
			if(object instanceof ListViewContact){
				ListViewContact lvc = (ListViewContact)object;
				String displayName = lvc.getDisplayName();
				String mainPhone = lvc.getMainPhone();
				
				// If StringUtils.isNull reports the other row's phone as missing, the result is
				// false even when every field matches. Only the identity check above can still
				// return true.
				if(StringUtils.isNull(mainPhone)){
					return false;
				}
				
				// Both names null count as a match. The phone comparison runs against
				// this.mainPhone, so a null phone on this row gives false. For example
				// ("Li","138") equals ("Li","138") but not ("Li",null).
				if(Objects.equals(displayName, this.displayName) && mainPhone.equals(this.mainPhone)){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, since equal objects share displayName and mainPhone. A null name or phone
		// adds 0 to the hash.
		return (this.getDisplayName()==null?0:this.getDisplayName().hashCode()) + (this.getMainPhone()==null?0:this.getMainPhone().hashCode());
	}

	@Override
	public int compareTo(ListViewContact another) {
		// Throws NullPointerException if either row's namePinyin is null. String order compares
		// UTF-16 code units, so "Zhang" sorts before "li".
		return namePinyin.compareTo(another.getNamePinyin());
	}
	
	
}
