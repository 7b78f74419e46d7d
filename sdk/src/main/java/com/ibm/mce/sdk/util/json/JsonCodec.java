/*
 * Turns an object into a JSONObject by reflection, writing only fields carrying the attribute
 * annotation on a class carrying the class annotation. toJSON asks getJsonClassTemplate for the
 * class's field list, which generateJsonClassTemplate builds once per class and a shared static
 * map caches. For each field, toJSON looks up a per-type codec in a static registry keyed by exact
 * class. It then fills a null field from the annotation's default text and stores the codec's JSON
 * form under the annotation's name.
 */
package com.ibm.mce.sdk.util.json;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCodec<T> {
	/**
	 * Looked up by exact class, with no superclass matching; registerJsonTypeCodec adds or
	 * replaces entries, and toJSON reads it once per field.
	 */
	private static final Map<Class,JsonAttributeTypeCodec> REGISTERED_CODECS = new HashMap<Class,JsonAttributeTypeCodec>();
	
	private static final StringJsonAttributeTypeCodec STRING_JSON_ATTRIBUTE_TYPE_CODEC = new StringJsonAttributeTypeCodec();
	private static final IntegerJsonAttributeTypeCodec INTEGER_JSON_ATTRIBUTE_TYPE_CODEC = new IntegerJsonAttributeTypeCodec();
	private static final DoubleJsonAttributeTypeCodec DOUBLE_JSON_ATTRIBUTE_TYPE_CODEC = new DoubleJsonAttributeTypeCodec();
	private static final LongJsonAttributeTypeCodec LONG_JSON_ATTRIBUTE_TYPE_CODEC = new LongJsonAttributeTypeCodec();
	private static final BooleanJsonAttributeTypeCodec BOOLEAN_JSON_ATTRIBUTE_TYPE_CODEC = new BooleanJsonAttributeTypeCodec();
	
	static {
		// Only these five types get codecs by default; the Float and Date codecs below take part
		// only once passed to registerJsonTypeCodec.
		REGISTERED_CODECS.put(String.class, STRING_JSON_ATTRIBUTE_TYPE_CODEC);
		REGISTERED_CODECS.put(Integer.class, INTEGER_JSON_ATTRIBUTE_TYPE_CODEC);
		REGISTERED_CODECS.put(Double.class, DOUBLE_JSON_ATTRIBUTE_TYPE_CODEC);
		REGISTERED_CODECS.put(Long.class, LONG_JSON_ATTRIBUTE_TYPE_CODEC);
		REGISTERED_CODECS.put(Boolean.class, BOOLEAN_JSON_ATTRIBUTE_TYPE_CODEC);
		
	}
	
	public static class StringJsonAttributeTypeCodec implements JsonAttributeTypeCodec<String> {
		/**
		 * An annotation member cannot default to null, so this exact text as a default stands for
		 * null; an empty default stays an empty string.
		 */
		public static final String NULL = "com.ibm.mce.sdk.util.json.JsonCodec.StringJsonAttributeTypeCodec.NULL";
		@Override
		public String getValue(Object jsonValue) {
			return jsonValue == null ? null : (String)jsonValue;
		}
		@Override
		public Object getJsonValue(String value) {
			return value;
		}
		@Override
		public String getDefaultValue(String defaultAnnotationValue) {
			if(NULL.equals(defaultAnnotationValue)) {
				return null;
			}
			return defaultAnnotationValue;
		}
	}
	
	public static class IntegerJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Integer> {
		@Override
		public Integer getValue(Object jsonValue) {
			// Expects the JSON value already to be an Integer; any other boxed number throws
			// ClassCastException.
			return (Integer)jsonValue;
		}
		@Override
		public Object getJsonValue(Integer value) {
			return value;
		}
		@Override
		public Integer getDefaultValue(String defaultAnnotationValue) {
			// An empty default, which is the annotation's own default, gives 0; otherwise the text
			// is parsed, so "42" gives 42 and non-numeric text throws NumberFormatException.
			if(defaultAnnotationValue.length() == 0) {
				return 0;
			}
			return Integer.parseInt(defaultAnnotationValue);
		}
	}
	
	public static class DoubleJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Double> {
		@Override
		public Double getValue(Object jsonValue) {
			return (Double)jsonValue;
		}
		@Override
		public Object getJsonValue(Double value) {
			return value;
		}
		@Override
		public Double getDefaultValue(String defaultAnnotationValue) {
			if(defaultAnnotationValue.length() == 0) {
				return 0.0d;
			}
			return Double.parseDouble(defaultAnnotationValue);
		}
	}
	
	public static class LongJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Long> {
		@Override
		public Long getValue(Object jsonValue) {
			return (Long)jsonValue;
		}
		@Override
		public Object getJsonValue(Long value) {
			return value;
		}
		@Override
		public Long getDefaultValue(String defaultAnnotationValue) {
			if(defaultAnnotationValue.length() == 0) {
				return 0L;
			}
			return Long.parseLong(defaultAnnotationValue);
		}
	}
	
	public static class FloatJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Float> {
		@Override
		public Float getValue(Object jsonValue) {
			// Floats travel as strings: getJsonValue writes 1.5f as "1.5" and this parses it back,
			// so the JSON value must be a String.
			return Float.parseFloat((String)jsonValue);
		}
		@Override
		public Object getJsonValue(Float value) {
			return String.valueOf(value);
		}
		@Override
		public Float getDefaultValue(String defaultAnnotationValue) {
			if(defaultAnnotationValue.length() == 0) {
				return 0.0f;
			}
			return Float.parseFloat(defaultAnnotationValue);
		}
	}
	
	public static class BooleanJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Boolean> {
		@Override
		public Boolean getValue(Object jsonValue) {
			return (Boolean)jsonValue;
		}
		@Override
		public Object getJsonValue(Boolean value) {
			return value;
		}
		@Override
		public Boolean getDefaultValue(String defaultAnnotationValue) {
			if(defaultAnnotationValue.length() == 0) {
				return false;
			}
			// Any text other than "true", ignoring case, gives false.
			return Boolean.parseBoolean(defaultAnnotationValue);
		}
	}
	
	public static class DateJsonAttributeTypeCodec implements JsonAttributeTypeCodec<Date> {
		public static final String CURRENT_TIME = "currentTime";
		@Override
		public Date getValue(Object jsonValue) {
			// Expects epoch milliseconds as a Long, the same form getJsonValue writes.
			return new Date((Long)jsonValue);
		}
		@Override
		public Object getJsonValue(Date value) {
			return value.getTime();
		}
		/**
		 * The default is read as milliseconds: empty gives the epoch, "currentTime" gives now,
		 * "+60000" gives now plus one minute, "-5000" gives now minus five seconds, and plain
		 * digits give an absolute time.
		 */
		@Override
		public Date getDefaultValue(String defaultAnnotationValue) {
			long time = 0l;
			if(defaultAnnotationValue.length() == 0) {
				time = 0l;
			}else {
				if(CURRENT_TIME.equals(defaultAnnotationValue)) {
					time = System.currentTimeMillis();
				}else if(defaultAnnotationValue.startsWith("+")) {
					long tmpTime = Long.parseLong(defaultAnnotationValue.substring(1));
					time = System.currentTimeMillis() + tmpTime;
				}else if(defaultAnnotationValue.startsWith("-")) {
					long tmpTime = Long.parseLong(defaultAnnotationValue.substring(1));
					time = System.currentTimeMillis() - tmpTime;
				}else {
					time = Long.parseLong(defaultAnnotationValue);
				}
			}
			return new Date(time);
		}
	}
	
	/**
	 * Volatile, so a reader outside the lock sees the most recently swapped-in map.
	 */
	private static volatile Map<Class, List<JsonableField>> jsonClassTemplates = new HashMap<Class, List<JsonableField>>();
	/**
	 * Copy-on-write cache: a map, once assigned to jsonClassTemplates, is never modified. A miss
	 * builds a new map with the added template and swaps it in. Checking again under the lock,
	 * which is the class and not the map that is swapped, means two threads that miss the same
	 * class generate its template only once.
	 */
	private static List<JsonableField> getJsonClassTemplate(Class clazz) {
		List<JsonableField> jsonableFields = jsonClassTemplates.get(clazz);
		if(jsonableFields == null) {
			synchronized (JsonCodec.class) {
				if((jsonableFields = jsonClassTemplates.get(clazz)) == null) {
					jsonableFields = generateJsonClassTemplate(clazz);
					
					// copy, add the new template and then replace
					Map<Class, List<JsonableField>> templates = new HashMap<Class, List<JsonableField>>();
					for(Class templateClazz : jsonClassTemplates.keySet()) {
						templates.put(templateClazz, jsonClassTemplates.get(templateClazz));
					}
					templates.put(clazz, jsonableFields);
					
					// The volatile write publishes the fully built map, while readers still
					// holding the old map see a complete, unchanged one.
					jsonClassTemplates = templates;
				}
			}
		}
		return jsonableFields;
	}
	
	/**
	 * Lists only fields declared on the class itself, not inherited ones; a class without the
	 * class annotation yields an empty list, and toJSON then returns an empty object.
	 */
	private static List<JsonableField> generateJsonClassTemplate(Class clazz) {
		List<JsonableField> jsonableFields = new ArrayList<JsonableField>();
		if(clazz.isAnnotationPresent(Jsonable.class)) {
			for(Field field : clazz.getDeclaredFields()) {
				if(field.isAnnotationPresent(Jsonable.JsonAttribute.class)) {
					Jsonable.JsonAttribute attribute = field.getAnnotation(Jsonable.JsonAttribute.class);
					Class type = attribute.type();
					// Object.class is the member's default and means no override, so the field's
					// declared type picks the codec.
					if(Object.class == type) {
						type = field.getType();
					}
					JsonableField jsonableField = new JsonableField(attribute.name(), attribute.defaultValue(), type, field);
					// Lets toJSON read private fields; done once here rather than on every encode.
					field.setAccessible(true);
					jsonableFields.add(jsonableField);
					
				}
			}
		}
		return jsonableFields;
	}
	
	/**
	 * Since the registry is static, the change applies to every JsonCodec instance.
	 */
	public static void registerJsonTypeCodec(Class clazz, JsonAttributeTypeCodec codec) {
		REGISTERED_CODECS.put(clazz, codec);
	}
	
	public JSONObject toJSON(T t) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// The runtime class, not T, selects the template, so a subclass is encoded from its own
		// declared fields.
		Class clazz = t.getClass();
		List<JsonableField> jsonableFields = getJsonClassTemplate(clazz);
		for(JsonableField jsonableField : jsonableFields) {
			JsonAttributeTypeCodec codec = REGISTERED_CODECS.get(jsonableField.getType());
			Object value;
			try {
				value = jsonableField.getField().get(t);
			} catch (IllegalAccessException e) {
				// Wraps the reflective failure so callers handle only JSONException.
				throw new JSONException(e.toString());
			}
			// A null field takes the annotation's default, which may itself be null.
			if(value == null) {
				value = codec.getDefaultValue(jsonableField.getDefaultValue());
			}
			// JSONObject.NULL keeps the key present with an explicit null, whereas putting a plain
			// null would drop the key.
			jsonObject.put(jsonableField.getJsonAttributeName(), value == null ? JSONObject.NULL : codec.getJsonValue(value));
		}
		return jsonObject;
	}
}
