/*
 * One parsed clause of a statement. It holds its filter condition, the #{...} parameters in order,
 * and the literal and column segments its text was split into. Callers fill the lists through the
 * getters, since the setters are private.
 */
package org.alrovo.znrl.util;

import java.util.List;

public final class SqlClause {
	private FilterCondition condition = new FilterCondition();
	private List params = new java.util.ArrayList();
	private List segments = new java.util.ArrayList();

	public final FilterCondition getCondition() {
		return condition;
	}
	private void setCondition(FilterCondition condition) {
		this.condition = condition;
	}

	public final List getParams() {
		return params;
	}
	private void setParams(List params) {
		this.params = params;
	}

	public final List getSegments() {
		return segments;
	}
	private void setSegments(List segments) {
		this.segments = segments;
	}
}
