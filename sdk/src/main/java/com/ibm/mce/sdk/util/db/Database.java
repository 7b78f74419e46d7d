/*
 * Declares a database schema through runtime annotations on a class, then reads those annotations
 * by reflection into templates describing tables, result rows and columns. A DatabaseTemplate
 * built from the annotated class creates one TableTemplate per listed table class and one
 * RowTemplate per listed result-row class. RowTemplate turns each declared field carrying Column
 * into a ColumnTemplate keyed by column name, and TableTemplate adds a table name and the id
 * columns. ColumnTemplate maps the field's Java type to a FieldType and derives a column type
 * string, either from a DatabaseHelper type template or from defaults.
 */
package com.ibm.mce.sdk.util.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Database {

	static final String COPYRIGHT = "\n\n" + //$NON-NLS-1$
			"Licensed Materials - Property of Examplesoft\n" + //$NON-NLS-1$
			"5725E28, 5725S01, 5725I03\n" + //$NON-NLS-1$
			"\u00a9 Copyright Examplesoft Corp. 2017, ${YEAR}.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Examplesoft Corp.\n\n"; //$NON-NLS-1$

	String name();

	int version() default 1;

	/**
	 * Each class listed here must carry the Table annotation, because TableTemplate reads
	 * Table.name() with no null check.
	 */
	Class[] tables();

	Class[] resultRows() default {};

	public static class DatabaseTemplate {
		private Class clazz;
		private String name;
		private int version;
		private Map<Class, TableTemplate> tables;
		private Map<Class, RowTemplate> resultRows;

		/**
		 * The class must carry the Database annotation; otherwise getAnnotation returns null and
		 * reading its name throws NullPointerException.
		 */
		public DatabaseTemplate(Class clazz) {
			this.clazz = clazz;

			Database database = (Database) this.clazz.getAnnotation(Database.class);
			this.name = database.name();
			this.version = database.version();

			// Tables
			Class[] tableClasses = database.tables();
			// The map is keyed by class, so a class listed twice yields a single template.
			this.tables = new HashMap<Class, TableTemplate>();
			for (Class tableClass : tableClasses) {
				this.tables.put(tableClass, new TableTemplate(tableClass));
			}

			// Result Rows
			Class[] resultRowsClasses = database.resultRows();
			this.resultRows = new HashMap<Class, RowTemplate>();
			for (Class resultRowClass : resultRowsClasses) {
				RowTemplate rowTemplate = new RowTemplate(resultRowClass);
				this.resultRows.put(resultRowClass, rowTemplate);
			}

		}

		public Class getClazz() {
			return clazz;
		}

		public String getName() {
			return name;
		}

		public int getVersion() {
			return version;
		}

		/**
		 * Each call returns a new list, ordered by HashMap iteration rather than by the order of
		 * the annotation's tables array.
		 */
		public List<TableTemplate> getTables() {
			return new ArrayList<TableTemplate>(this.tables.values());
		}

		/**
		 * Returns null for any class that is not listed in tables.
		 */
		public TableTemplate getTableTemplate(Class tableClass) {
			return this.tables.get(tableClass);
		}

		public List<RowTemplate> getResultRows() {
			return new ArrayList<RowTemplate>(this.resultRows.values());
		}

		public RowTemplate getResultRowTemplate(Class resultRowClass) {
			return this.resultRows.get(resultRowClass);
		}
	}

	public static class RowTemplate {
		protected Map<String, ColumnTemplate> columns;
		protected String[] columnNames;
		protected Class clazz;

		/**
		 * Only fields declared directly on clazz are scanned; inherited fields are not. If two
		 * fields resolve to the same column name, the later one replaces the earlier, leaving one
		 * column.
		 */
		public RowTemplate(Class clazz) {
			this.clazz = clazz;
			this.columns = new HashMap<String, ColumnTemplate>();
			Field[] fields = clazz.getDeclaredFields();
			if (fields != null) {
				for (Field field : fields) {
					if (field.getAnnotation(Column.class) != null) {
						ColumnTemplate columnTemplate = new ColumnTemplate(field);
						this.columns.put(columnTemplate.getName(), columnTemplate);
					}
				}
			}
			// The array is filled only after the map is complete. Its length therefore equals the
			// number of distinct column names, and its order matches the map's iteration order,
			// which is the same order getColumns uses.
			columnNames = new String[this.columns.size()];
			int index = 0;
			for (ColumnTemplate column : this.columns.values()) {
				columnNames[index] = column.getName();
				index++;
			}
		}

		public Class getClazz() {
			return clazz;
		}

		public List<ColumnTemplate> getColumns() {
			return new ArrayList<ColumnTemplate>(columns.values());
		}

		public ColumnTemplate getColumnTemplate(String columnName) {
			return columns.get(columnName);
		}

		/**
		 * Returns the stored array itself, not a copy.
		 */
		public String[] getColumnNames() {
			return columnNames;
		}

	}

	public static class TableTemplate extends RowTemplate {
		private String name;

		private String[] idColumns;

		/**
		 * The super constructor runs first, so columnNames is already filled when the id columns
		 * are gathered below.
		 */
		public TableTemplate(Class clazz) {
			super(clazz);

			Table table = (Table) this.clazz.getAnnotation(Table.class);
			// An empty Table name falls back to Class.getName(), the fully qualified class name.
			if (!table.name().isEmpty()) {
				this.name = table.name();
			} else {
				this.name = clazz.getName();
			}

			// Id columns keep the order of columnNames. A table with no id column gets an empty
			// array, not null.
			List<String> idColumnslist = new LinkedList<String>();
			for (String columnName : columnNames) {
				ColumnTemplate columnTemplate = getColumnTemplate(columnName);
				if (columnTemplate.isId()) {
					idColumnslist.add(columnName);
				}
			}
			idColumns = idColumnslist.toArray(new String[idColumnslist.size()]);
		}

		public String getName() {
			return name;
		}

		public String[] getIdColumns() {
			return idColumns;
		}
	}

	public static class ColumnTemplate {
		enum FieldType {
			BOOLEAN, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, NUMBER, STRING, OBJECT
		};

		private Field field;
		private FieldType fieldType;

		private String type; // e.g. INTEGER, TEXT, FLOAT...
		private DatabaseHelper.TypeTemplate typeTemplate;
		private String name;
		private String index;
		private boolean primaryKey;
		private boolean notNull;
		private boolean id;

		public ColumnTemplate(Field field) {
			this.field = field;

			// Wrapper and primitive types map to the same FieldType. Only a field declared exactly
			// as Number maps to NUMBER, so its subclasses, arrays and every other type fall
			// through to OBJECT.
			Class fieldClass = field.getType();
			if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
				this.fieldType = FieldType.BOOLEAN;
			} else if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
				this.fieldType = FieldType.BYTE;
			} else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
				this.fieldType = FieldType.SHORT;
			} else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
				this.fieldType = FieldType.INTEGER;
			} else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
				this.fieldType = FieldType.LONG;
			} else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
				this.fieldType = FieldType.FLOAT;
			} else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
				this.fieldType = FieldType.DOUBLE;
			} else if (fieldClass.equals(String.class)) {
				this.fieldType = FieldType.STRING;
			} else if (fieldClass.equals(Number.class)) {
				this.fieldType = FieldType.NUMBER;
			} else {
				this.fieldType = FieldType.OBJECT;
			}

			// Makes private fields readable and writable through getField() later.
			this.field.setAccessible(true);

			Column column = this.field.getAnnotation(Column.class);
			if (!column.name().isEmpty()) {
				this.name = column.name();
			} else {
				this.name = field.getName();
			}

			this.index = column.index();
			this.primaryKey = column.primaryKey();
			this.notNull = column.notNull();

			this.id = column.id();

			// Set the type based on type template if one specified
			if (!column.typeTemplate().equals(DatabaseHelper.TypeTemplate.EmptyTypeTemplate.class)) {
				this.typeTemplate = DatabaseHelper.getTypeTemplate(column.typeTemplate());
			}

			// otherwise set the type based on the column type specified and/or
			// the default type for the field type
			if (typeTemplate == null) {
				if (!column.type().isEmpty()) {
					this.type = column.type();
				} else {
					// For example, an un-annotated long field gets "INTEGER", and so does a
					// boolean. NUMBER and OBJECT fields get no default, so their type stays null
					// unless Column.type is given.
					if (this.fieldType.equals(FieldType.BOOLEAN) || this.fieldType.equals(FieldType.BYTE) || this.fieldType.equals(FieldType.SHORT)
							|| this.fieldType.equals(FieldType.INTEGER) || this.fieldType.equals(FieldType.LONG)) {
						this.type = "INTEGER";
					} else if (this.fieldType.equals(FieldType.FLOAT) || this.fieldType.equals(FieldType.DOUBLE)) {
						this.type = "FLOAT";
					} else if (this.fieldType.equals(FieldType.STRING)) {
						this.type = "TEXT";
					}
				}
			}
		}

		public Field getField() {
			return field;
		}

		public FieldType getFieldType() {
			return fieldType;
		}

		public DatabaseHelper.TypeTemplate getTypeTemplate() {
			return typeTemplate;
		}

		/**
		 * A type template takes precedence over the stored type string.
		 */
		public String getType() {
			if (typeTemplate != null) {
				return typeTemplate.getColumnType();
			} else {
				return type;
			}
		}

		public String getName() {
			return name;
		}

		public String getIndex() {
			return index;
		}

		public boolean isPrimaryKey() {
			return primaryKey;
		}

		public boolean isNotNull() {
			return notNull;
		}

		public boolean isId() {
			return id;
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface Table {
		String name() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface Column {

		/**
		 * These are the accepted values of index(). NO_INDEX is its default.
		 */
		public static final String NO_INDEX = "none";
		public static final String ASC_INDEX = "ASC";
		public static final String DESC_INDEX = "DESC";

		String name() default "";

		String type() default "";

		Class typeTemplate() default DatabaseHelper.TypeTemplate.EmptyTypeTemplate.class; // specifies a templated type that derives the column type

		String index() default NO_INDEX; // creates index on this column; none, ASC, DESC

		boolean primaryKey() default false;

		boolean notNull() default false;

		/**
		 * Columns marked true are collected into TableTemplate's id columns.
		 */
		boolean id() default false;
	}
}
