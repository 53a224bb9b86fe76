/*
 * Other tests call printedBy, which writes a script to a temporary file and captures System.out
 * while run drives the activity. The loop alternates a 20 ms sleep with idling Robolectric's main
 * looper, where CoronaRuntimeTaskDispatcher posts its tasks. It ends once no download was running
 * before or after a sleep, or when the minute is over. Run directly as a test, it takes the script
 * path from the lua system property.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.priberio.gamestick.downloadservice.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the Lua script that -Dlua names as the app does, in CoronaActivity, until its queued tasks
 * have run and no download is running (at most a minute), then pauses, resumes and finishes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class RunLua {
	@Test
	public void run() throws Exception {
		run(new File(System.getProperty("lua")));
	}

	public static void run(File script) throws InterruptedException {
		// setup() creates, starts and resumes the activity, so the script has already run when the
		// loop begins.
		ActivityController<CoronaActivity> controller = Robolectric
				.buildActivity(CoronaActivity.class, new Intent(Intent.ACTION_MAIN, Uri.fromFile(script))).setup();
		long end = System.currentTimeMillis() + 60000;
		boolean downloading;
		do {
			// A download that has ended has posted its last event by the time the sleep is over.
			downloading = DownloadService.isDownloading();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while ((downloading || DownloadService.isDownloading()) && System.currentTimeMillis() < end);
		// The second pause follows the resume. destroy tells listeners the runtime is exiting and
		// clears the current activity.
		controller.pause().resume().pause().stop().destroy();
	}

	/** Runs a Lua script as run does, and gives back what it printed. */
	public static String printedBy(String lua) throws Exception {
		File script = File.createTempFile("script", ".lua");
		Files.write(script.toPath(), lua.getBytes("UTF-8"));
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// LuaJ's print writes to the stream that was System.out when the state's globals were
		// made. So the swap must come before run creates the state, and it is undone in finally
		// even when run throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			run(script);
		} finally {
			System.setOut(console);
		}
		return printed.toString("UTF-8");
	}
}
