/*
 * Stand-in for Corona's CoronaEnvironment: the process-wide runtime listeners and the current activity.
 */
package com.ansca.corona;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
	static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<CoronaRuntimeListener>();
	static CoronaActivity activity;

	private CoronaEnvironment() {
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	/** The activity that runs Corona now, or null when there is none. */
	public static CoronaActivity getCoronaActivity() {
		return activity;
	}
}
