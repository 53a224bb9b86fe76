/*
 * Stand-in for JNLua's JavaFunction, the Lua binding that Corona embeds: a Java function that Lua calls.
 */
package com.naef.jnlua;

public interface JavaFunction {
	/** Called with the Lua state whose stack holds the arguments; returns how many values it left on top. */
	int invoke(LuaState luaState);
}
