/* Stand-in for the outside logging library com.tmed.*: the action an audit message is about. */
package com.tmed.log.base;

public class Action {
	private final String name;

	public Action(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
