/*
 * Stand-in for Corona's CoronaRuntime: a Lua state with the standard libraries, in which require("X") finds a
 * plugin by creating X.LuaLoader once per process and calling it with the module name.
 */
package com.ansca.corona;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private static final Map<String, JavaFunction> plugins = new ConcurrentHashMap<String, JavaFunction>();
	private static final Map<LuaState, CoronaRuntime> runtimes = new ConcurrentHashMap<LuaState, CoronaRuntime>();

	private final LuaState luaState = new LuaState();

	public CoronaRuntime() {
		runtimes.put(luaState, this);
		luaState.getGlobal("package");
		luaState.getField(-1, "searchers");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String className = L.toString(1) + ".LuaLoader";
				try {
					JavaFunction plugin = plugins.get(className);
					if (plugin == null) {
						plugin = (JavaFunction) Class.forName(className).getConstructor().newInstance();
						plugins.put(className, plugin);
					}
					L.pushJavaFunction(plugin);
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno class '" + className + "'");
				}
				return 1;
			}
		});
		luaState.rawSet(-2, luaState.rawLen(-2) + 1);
		luaState.pop(2);
	}

	static CoronaRuntime of(LuaState luaState) {
		return runtimes.get(luaState);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
