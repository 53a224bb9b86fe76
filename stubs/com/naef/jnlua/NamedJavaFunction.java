/*
 * Stand-in for JNLua's NamedJavaFunction: a Java function with the name under which it is registered.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
