/*
 * Stand-in for JNLua's LuaType: the Lua types, in the order of Lua's own type numbers.
 */
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD;

	/** The name that Lua's type() gives. */
	public String displayText() {
		return LuaValue.TYPE_NAMES[ordinal()];
	}
}
