/*
 * Stores a key, a type and a value, all set once in the constructor. The constructor checks
 * nothing, so the type may be any string and the value need not match it.
 */
package com.ibm.mce.sdk.api.attribute;

/**
 * A user or channel attribute: a key, a type and a value of that type (String, Number, Boolean or Date).
 */
public class Attribute {
    /**
     * These are the type names meant for the type argument. The code does not enforce them.
     */
    public static final String STRING = "string";
    public static final String NUMBER = "number";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";

    private final String key;
    private final String type;
    private final Object value;

    public Attribute(String key, String type, Object value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
