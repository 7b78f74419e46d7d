/*
 * Builds a selection string and its positional arguments one condition at a time through and/or.
 * Numeric values are written inline, booleans as 1 or 0, and null as an is null or is not null
 * test. Any other value becomes a ? placeholder, with its String form appended to the argument
 * list. Conditions are joined left to right without parentheses, and both getters read the state
 * accumulated so far.
 */
package com.ibm.mce.sdk.util.db;

import java.util.LinkedList;
import java.util.List;

public class TableSelectionBuilder {

    public static final String COPYRIGHT = "\n\n" + //$NON-NLS-1$
			"Licensed Materials - Property of Examplesoft\n" + //$NON-NLS-1$
			"5725E28, 5725S01, 5725I03\n" + //$NON-NLS-1$
			"\u00a9 Copyright Examplesoft Corp. 2017, ${YEAR}.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Examplesoft Corp.\n\n"; //$NON-NLS-1$

	private static final String TAG = "TableSelectionBuilder";

	private List<String> selectionArgs;
	private StringBuilder selection;

	/**
	 * Instantiates an empty TableSelectionBuilder.
	 */
	public TableSelectionBuilder() {
		selectionArgs = new LinkedList<String>();
		selection = new StringBuilder();
	}

	/**
	 * Adds an 'AND' clause to the selection.
	 */
	public void and(String columnName, String condition, Object value) {
		add("AND", columnName, condition, value);
	}

	/**
	 * Adds an 'OR' clause to the selection.
	 */
	public void or(String columnName, String condition, Object value) {
		add("OR", columnName, condition, value);
	}

	/**
	 * Gets the table selection string.
	 */
	public String getSelection() {
		return selection.toString();
	}

	/**
	 * Gets the table selection arguments.
	 */
	public String[] getSelectionArgs() {
		// Returns null rather than an empty array when no value needed a placeholder.
		if (selectionArgs.isEmpty()) {
			return null;
		} else {
			return selectionArgs.toArray(new String[selectionArgs.size()]);
		}
	}

	protected void add(String operation, String columnName, String condition, Object value) {
		// The first condition gets no leading operator, so the operation of the first call is
		// dropped. For example, and("a", "=", 1) followed by or("b", "=", "x") gives "a = 1 OR b =
		// ?" with arguments ["x"].
		if (selection.length() > 0) {
			selection.append(" ");
			selection.append(operation);
			selection.append(" ");
		}

		selection.append(columnName);
		selection.append(" ");

		// With a null value, the condition "=" becomes "is null" and every other condition becomes
		// "is not null"; "<" with null, for instance, yields "is not null".
		if (value == null) {
			if (condition.equals("=")) {
				selection.append("is null");
			} else {
				selection.append("is not null");
			}
		} else {
			selection.append(condition);
			selection.append(" ");

			// getClass() on a non-null value always returns its runtime class, so a primitive
			// value arrives boxed and matches the wrapper checks.
			Class valueType = value.getClass();
			if (Byte.class.equals(valueType) || byte.class.equals(valueType) || Short.class.equals(valueType) || short.class.equals(valueType)
					|| Integer.class.equals(valueType) || int.class.equals(valueType) || Long.class.equals(valueType) || long.class.equals(valueType)
					|| Float.class.equals(valueType) || float.class.equals(valueType) || Double.class.equals(valueType) || double.class.equals(valueType)) {
				selection.append(String.valueOf(value));
			} else if (Boolean.class.equals(valueType) || boolean.class.equals(valueType)) {
				selection.append(((Boolean) value) ? "1" : "0");
			} else {
				// Everything else, such as Character, enums or other objects, is bound through
				// String.valueOf.
				selection.append("?");
				selectionArgs.add(String.valueOf(value));
			}
		}
	}
}
