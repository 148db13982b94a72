/*
 * Holds what was parsed from the condition part of one SQL clause. It keeps a type code, the
 * condition text with ${...} markers reduced to bare names, those names, and four name lists for
 * the notnull, null, equal and notequal markers. SqlConfigLoader fills the lists through the live
 * getters.
 */
package org.alrovo.znrl.util;

import java.util.List;

public final class FilterCondition {
	private String type = null;
	private String sqlText = null;
	/**
	 * Filled in order of appearance; a name used twice is added twice.
	 */
	private List variableNames = new java.util.ArrayList();
	// notNull,notEqual,equal,null
	private List notNullNames = new java.util.ArrayList();
	private List nullNames = new java.util.ArrayList();
	private List equalNames = new java.util.ArrayList();
	private List notEqualNames = new java.util.ArrayList();

	public final String getType() {
		return type;
	}
	public final void setType(String type) {
		this.type = type;
	}

	public final String getSqlText() {
		return sqlText;
	}
	public final void setSqlText(String sqlText) {
		this.sqlText = sqlText;
	}

	public final List getVariableNames() {
		return variableNames;
	}
	private void setVariableNames(List variableNames) {
		this.variableNames = variableNames;
	}

	public final List getNotNullNames() {
		return notNullNames;
	}

	public final List getNullNames() {
		return nullNames;
	}

	public final List getEqualNames() {
		return equalNames;
	}

	public final List getNotEqualNames() {
		return notEqualNames;
	}
}
