/*
 * Runtime annotations marking a class for JSON encoding and giving each chosen field its key,
 * codec type and default.
 */
package com.ibm.mce.sdk.util.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Jsonable {
	public static final Object NULL = new Object();
	
	@Retention(RetentionPolicy.RUNTIME)
	@interface JsonAttribute {
		String name();
		Class type() default Object.class;
		String defaultValue() default "";
	}
}
