/*
 * One piece of clause text. Type "S" carries literal SQL in text, and type "C" carries a column
 * name taken from ${...} in column. variableNames stays null and has only private accessors.
 */
package org.alrovo.znrl.util;

import java.util.List;

public final class SqlSegment {
	private List variableNames = null;
	private String type;
	private String column;
	private String text;

	private List getVariableNames() {
		return variableNames;
	}
	private void setVariableNames(List variableNames) {
		this.variableNames = variableNames;
	}

	public final String getType() {
		return type;
	}
	public final void setType(String type) {
		this.type = type;
	}

	public final String getColumn() {
		return column;
	}
	public final void setColumn(String column) {
		this.column = column;
	}

	public final String getText() {
		return text;
	}
	public final void setText(String text) {
		this.text = text;
	}
}
