/*
 * A registered SQL statement: its id, data source name, type code and ordered clauses. When a
 * statement is registered with the appended flag, the existing one under that id is marked paged
 * and is given the new statement as its count statement. Clauses are attached by adding to the
 * live list from getClauses, because setClauses is private.
 */
package org.alrovo.znrl.util;

import java.util.List;

public final class SqlStatement {
	private List clauses = new java.util.ArrayList();
	private String id;
	private boolean paged = false;
	private SqlStatement countStatement = null;
	private String dataSource = null;
	private String type = null;

	public final String getType() {
		return type;
	}
	public final void setType(String type) {
		this.type = type;
	}

	public final String getDataSource() {
		return dataSource;
	}
	public final void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public final List getClauses() {
		return clauses;
	}
	private void setClauses(List clauses) {
		this.clauses = clauses;
	}

	public final String getId() {
		return id;
	}
	public final void setId(String id) {
		this.id = id;
	}

	public final SqlStatement getCountStatement() {
		return countStatement;
	}
	public final void setCountStatement(SqlStatement countStatement) {
		this.countStatement = countStatement;
	}

	public final boolean isPaged() {
		return paged;
	}
	public final void setPaged(boolean paged) {
		this.paged = paged;
	}
}
