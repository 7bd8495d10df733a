/*
 * Converts a bind value for a target wire type by way of its text: 23 gives an int, 24 a long, 34
 * a BigDecimal, and any other code a String. fromType is not consulted, and null stays null.
 */
package com.fenvevo.util.converter;

import java.math.BigDecimal;

public class BindConverter {

	public static Object convertBindValueByType(Object value, int fromType, int toType) {
		if (value == null) {
			return null;
		}
		String text = value.toString();
		switch (toType) {
		case 23:
			// intValue drops the fraction and wraps on overflow, so "3.9" becomes 3; non-numeric
			// text throws NumberFormatException.
			return new BigDecimal(text).intValue();
		case 24:
			return new BigDecimal(text).longValue();
		case 34:
			return new BigDecimal(text);
		default:
			return text;
		}
	}
}
