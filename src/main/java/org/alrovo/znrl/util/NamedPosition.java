/*
 * Mutable pair of a name and an integer type code.
 */
package org.alrovo.znrl.util;

public final class NamedPosition {
	private String name;
	private int type;

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}

	public final int getType() {
		return type;
	}
	public final void setType(int type) {
		this.type = type;
	}
}
