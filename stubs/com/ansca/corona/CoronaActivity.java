/*
 * Stand-in for Corona's CoronaActivity: it runs the Lua script that its starting intent names (its data, a
 * file) in a new CoronaRuntime, and tells every runtime listener of the runtime's lifecycle.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoronaActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CoronaRuntime runtime;
	private boolean suspended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onLoaded(runtime);
		}
		String script = getIntent().getData().getPath();
		try (InputStream chunk = new FileInputStream(script)) {
			runtime.getLuaState().load(chunk, "@" + script);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + script, e);
		}
		runtime.getLuaState().call(0, 0);
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended) {
			suspended = false;
			for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
				listener.onResumed(runtime);
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onExiting(runtime);
		}
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}

	/** A handler on the main thread. */
	public Handler getHandler() {
		return handler;
	}
}
