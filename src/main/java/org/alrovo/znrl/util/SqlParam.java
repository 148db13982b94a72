/*
 * Holds the name of one #{...} placeholder; position in the clause's list gives its "?" order.
 */
package org.alrovo.znrl.util;

public final class SqlParam {
	private int index;
	private String name;

	private int getIndex() {
		return index;
	}
	private void setIndex(int index) {
		this.index = index;
	}

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
}
