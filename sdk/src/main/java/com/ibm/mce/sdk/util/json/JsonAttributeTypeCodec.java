/*
 * Converts one attribute type between Java and JSON values and parses annotation defaults.
 */
package com.ibm.mce.sdk.util.json;

public interface JsonAttributeTypeCodec<T> {
	T getValue(Object jsonValue);
	Object getJsonValue(T value);
	T getDefaultValue(String string);
	
}
