package com.ibm.mce.sdk.util.json;

public @interface Jsonable {
	public static final Object NULL = new Object();
	
	/**
	 * An empty defaultValue makes each codec return its zero value, such as 0, false or epoch 0.
	 */
	@interface JsonAttribute {
		String name();
		Class type() default Object.class;
		String defaultValue() default "";
	}
}
