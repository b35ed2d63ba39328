// Stand-in for the gateway platform's API: only the members this river calls.
package com.ge.dspmicro.machinegateway.types;

import java.math.BigInteger;

/**
 * Type of a data value.
 */
public enum PDataType {
	BIGINTEGER(BigInteger.class), BOOLEAN(Boolean.class), BYTE(Byte.class), DOUBLE(Double.class), FLOAT(Float.class),
	INTEGER(Integer.class), LONG(Long.class), SHORT(Short.class), STRING(String.class);

	private final Class<?> javaType;

	PDataType(Class<?> javaType) {
		this.javaType = javaType;
	}

	/**
	 * @return the type of the value, or null for a value of any other Java type
	 */
	public static PDataType typeOf(Object value) {
		for (PDataType type : values()) {
			if (type.javaType.isInstance(value)) {
				return type;
			}
		}
		return null;
	}
}
