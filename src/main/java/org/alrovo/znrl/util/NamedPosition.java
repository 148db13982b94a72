package org.alrovo.znrl.util;

public final class NamedPosition {
	private String name;
	private int position;

	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}

	public final int getPosition() {
		return position;
	}
	public final void setPosition(int position) {
		this.position = position;
	}
}
