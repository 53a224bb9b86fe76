/*
 * Logs Corona runtime lifecycle events for the Android app. When the application process is
 * created, one listener is registered with the Corona environment, and each runtime transition
 * writes one info line under the "Log:" tag.
 */
package com.priberio.shaqdown;

import android.app.Application;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;

public class CoronaApplication extends Application
{
	@Override
	public void onCreate() {
		// Monitor Corona Runtime events.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
	}

	/**
	 * Keeps no state, so one instance serves every runtime it is notified about.
	 */
	private class CoronaRuntimeEventHandler implements CoronaRuntimeListener
	{
		@Override
		public void onLoaded(CoronaRuntime runtime)
		{
		    Log.i("Log:","ONLOADED");
		}

		@Override
		public void onStarted(CoronaRuntime runtime)
		{
		     Log.i("Log:","ONSTARTED");
		}

		@Override
		public void onSuspended(CoronaRuntime runtime)
		{
		    Log.i("Log:","ONSUSPENDED");
		}

		@Override
		public void onResumed(CoronaRuntime runtime)
		{
		    Log.i("Log:","ONRESUMED");
		}

		@Override
		public void onExiting(CoronaRuntime runtime)
		{
		     // Unlike the other events, the exit message adds the app name.
		     Log.i("Log:","SHAQDOWN ONEXITING");
		}
	}
}
