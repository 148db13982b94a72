package org.alrovo.znrl.util;

import java.util.List;

public final class SqlStatement {
	private List clauses = new java.util.ArrayList();
	private String id;
	private boolean dynamic = false;
	private SqlStatement parent = null;
	private String namespace = null;
	private String type = null;

	public final String getType() {
		return type;
	}
	public final void setType(String type) {
		this.type = type;
	}

	public final String getNamespace() {
		return namespace;
	}
	public final void setNamespace(String namespace) {
		this.namespace = namespace;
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

	public final SqlStatement getParent() {
		return parent;
	}
	public final void setParent(SqlStatement parent) {
		this.parent = parent;
	}

	public final boolean isDynamic() {
		return dynamic;
	}
	public final void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
}
