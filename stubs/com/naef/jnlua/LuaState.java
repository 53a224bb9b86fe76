/*
 * Stand-in for JNLua's LuaState, the Lua binding that Corona embeds. It hands on to LuaJ, so real Lua runs:
 * a value stack in which each Java function that Lua calls gets a frame of its own (index 1 is its first
 * argument), a registry at REGISTRYINDEX with Lua's own ref/unref, and Lua errors as LuaJ's LuaError.
 * Only the members that the plugin and the Corona stand-in call are here.
 */
package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -1001000;
	/** What ref answers for nil, as in Lua. */
	private static final int REFNIL = -1;

	/**
	 * The standard libraries are opened as the state is made, unlike JNLua's new LuaState(), which
	 * opens none until openLibs is called.
	 */
	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	/** Where the current Java function's frame starts in the stack. */
	private int base;

	/** A Lua state with the standard libraries open. */
	public LuaState() {
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int slot = index > 0 ? base + index - 1 : stack.size() + index;
		return slot >= base && slot < stack.size() ? stack.get(slot) : LuaValue.NONE;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushString(String value) {
		push(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
	}

	public void pushInteger(int value) {
		push(LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		push(LuaValue.valueOf(value));
	}

	public void pushJavaFunction(final JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int count = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		});
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, popValue());
	}

	public int rawLen(int index) {
		return value(index).rawlen();
	}

	/** Pops the top value into the table at index under a new key, reusing freed keys as Lua's luaL_ref does. */
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue value = popValue();
		if (value.isnil()) {
			return REFNIL;
		}
		int ref = table.rawget(0).optint(0);
		if (ref != 0) {
			table.rawset(0, table.rawget(ref));
		} else {
			ref = table.rawlen() + 1;
		}
		table.rawset(ref, value);
		return ref;
	}

	public void unref(int index, int ref) {
		if (ref >= 0) {
			LuaValue table = value(index);
			table.rawset(ref, table.rawget(0));
			table.rawset(0, LuaValue.valueOf(ref));
		}
	}

	public LuaType type(int index) {
		LuaValue value = value(index);
		return value == LuaValue.NONE ? null : LuaType.values()[value.type()];
	}

	public String toString(int index) {
		LuaValue value = value(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public double toNumber(int index) {
		return value(index).tonumber().optdouble(0);
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw new LuaError("bad argument #" + index + " (" + type.displayText() + " expected, got "
					+ value(index).typename() + ")");
		}
	}

	public int checkInteger(int index) {
		LuaValue number = value(index).tonumber();
		if (number.isnil()) {
			throw new LuaError("bad argument #" + index + " (number expected, got " + value(index).typename() + ")");
		}
		return number.toint();
	}

	/** Calls the function below the argCount arguments on top, leaving resultCount results (-1: all). */
	public void call(int argCount, int resultCount) {
		LuaValue[] args = stack.subList(stack.size() - argCount, stack.size()).toArray(new LuaValue[0]);
		pop(argCount);
		Varargs results = popValue().invoke(args);
		int count = resultCount < 0 ? results.narg() : resultCount;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(InputStream chunk, String chunkName) {
		push(globals.load(chunk, chunkName, "t", globals));
	}

	/** Pushes a table holding the functions under their names, which is also package.loaded[moduleName]. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		newTable(0, functions.length);
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			setField(-2, function.getName());
		}
		globals.get("package").get("loaded").set(moduleName, value(-1));
	}
}
