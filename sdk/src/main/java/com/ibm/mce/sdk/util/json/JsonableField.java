/*
 * Holds one annotated field as JsonCodec's template stores it: the JSON key, the default text, the
 * class used to look up a codec, and the reflected field to read. These values are set once in the
 * constructor and only read afterwards.
 */
package com.ibm.mce.sdk.util.json;

import java.lang.reflect.Field;

public class JsonableField {
	private String jsonAttributeName;
	private String defaultValue;
	private Field field;
	private Class type;
	public JsonableField(String jsonAttributeName, String defaultValue, Class type, Field field) {
		super();
		this.jsonAttributeName = jsonAttributeName;
		this.defaultValue = defaultValue;
		this.type = type;
		this.field = field;
	}
	
	public String getJsonAttributeName() {
		return jsonAttributeName;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public Class getType() {
		return type;
	}
	
	public Field getField() {
		return field;
	}
}
