/*
 * Mutable record of a tag definition: id, name, data type and scope. The three-argument
 * constructor leaves _id at 0 until set_id is called; the four-argument one sets every field.
 */
package com.renrabex.mpl.po;

public class TagConfig {
	private int _id;
	private String tagName;
	private int dataType;
	private int scope;
	
	public TagConfig(String tagName,int dataType,int scope){
		this.tagName = tagName;
		this.dataType = dataType;
		this.scope = scope;
	}
	
	public TagConfig(int _id,String tagName, int dataType,int scope) {
		this._id = _id;
		this.tagName = tagName;
		this.dataType = dataType;
		this.scope = scope;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}
	
	
}
