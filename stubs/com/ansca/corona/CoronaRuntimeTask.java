/*
 * Stand-in for Corona's CoronaRuntimeTask: work that runs on the runtime's thread with its Lua state.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
