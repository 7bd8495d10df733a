/*
 * Name and numeric type code of one result column, as read from a 'T' message.
 */
package com.fenvevo.core;

public class Field {
	public final String name;
	public final int type;

	public Field(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
