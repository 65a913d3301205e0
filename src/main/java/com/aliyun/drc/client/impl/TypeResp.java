/*
 * Carries the type string of a topic query reply and maps it onto DBType, ignoring case.
 */
package com.aliyun.drc.client.impl;

import com.aliyun.drc.client.enums.DBType;

public class TypeResp extends CmResp {

	private String type;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * mysql gives MYSQL, either of two other spellings gives OCEANBASE, and anything else gives
	 * UNKNOWN.
	 */
	public DBType getDatabaseType() {
		if (type.equalsIgnoreCase("mysql")) {
			return DBType.MYSQL;
		} else if (type.equalsIgnoreCase("Oceanbase") || type.equalsIgnoreCase("ob")) {
			return DBType.OCEANBASE;
		} else {
			return DBType.UNKNOWN;
		}
	}
}
