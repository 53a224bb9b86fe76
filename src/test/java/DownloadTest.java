/*
 * Runs download requests through GameStickServicesTest's Lua steps against an HttpServer on the
 * loopback address and checks the printed events and the files left in the app's files folder.
 * /file.bin sends 200000 seeded random bytes at once. /slow.bin trickles 1000 bytes every 50 ms,
 * so a download of it is still running when the test cancels it. RunLua keeps idling the main
 * looper while DownloadService reports a running download, which is what lets the final events
 * arrive before the printed output is read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download jobs, through Lua as RunLua runs it, against a server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Filled from Random(1), so every run serves the same bytes. The tests compare the saved files
	 * with them.
	 */
	private final byte[] served = new byte[200000];
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws IOException {
		new Random(1).nextBytes(served);
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file.bin", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(served);
			}
		});
		server.createContext("/slow.bin", exchange -> {
			// The declared length is larger than what the loop sends over about ten seconds. This
			// keeps the download open long enough for the cancel to come mid-way.
			exchange.sendResponseHeaders(200, 1000000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The client has gone.
			}
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for the slow exchange to finish.
		server.stop(0);
	}

	/**
	 * Finds the DownloadSuccess line for a URL and returns the rest of that line, the saved file's
	 * path. fields() prints keys in a fixed order and skips nil ones, so destination comes right
	 * after url when the event has no id, progress or misc. If no success line exists, the test
	 * fails with all events as its message.
	 */
	private static String destination(String events, String url) {
		String success = "event name=DownloadSuccess url=" + url + " destination=";
		int at = events.indexOf(success);
		assertTrue(events, at >= 0);
		return events.substring(at + success.length()).split("\n")[0];
	}

	@Test
	public void downloadsLandInTheirFolders() throws Exception {
		// A local copy of the served bytes, fetched through its file: URI, which shows that
		// DownloadResource takes URLs other than HTTP.
		File local = File.createTempFile("local", ".bin");
		Files.write(local.toPath(), served);
		// The first run chain starts missing.bin only after file.bin's final event. The second
		// chain starts the resource download at the same time, so it runs alongside the package
		// downloads.
		String events = GameStickServicesTest.events("run({{'DownloadPackage', {url = '" + base + "/file.bin'}},"
				+ " {'DownloadPackage', {url = '" + base + "/missing.bin'}}}) run({{'DownloadResource', {url = '" + local.toURI() + "'}}})");

		String packaged = destination(events, base + "/file.bin");
		assertTrue(events, events.contains("name=DownloadProgress url=" + base + "/file.bin progress=100\n"));
		// Packages land under a packages folder and resources under a resources folder, each
		// keeping the last segment of its URL as the file name.
		assertTrue(packaged, packaged.endsWith("/packages/file.bin"));
		assertArrayEquals(served, Files.readAllBytes(Paths.get(packaged)));
		String resource = destination(events, local.toURI().toString());
		assertTrue(resource, resource.endsWith("/resources/" + local.getName()));
		assertArrayEquals(served, Files.readAllBytes(Paths.get(resource)));

		// A 404 is answered with DownloadFailed, the status in the message and IOException as
		// misc.
		assertTrue(events, events.contains("event name=DownloadFailed message=HTTP status 404 url=" + base + "/missing.bin misc=IOException"));
		// A failed download leaves no file behind.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/missing.bin").exists());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		String slow = base + "/slow.bin";
		// The DownloadPackage listener prints nothing and may be called for every progress event,
		// so only its first call issues the two cancels. run starts the second cancel only after
		// the first has been answered.
		String events = GameStickServicesTest.events("local cancelled\n"
				+ "gs.DownloadPackage({url = '" + slow + "'}, function(e)\n"
				+ "  if not cancelled then cancelled = true run({{'CancelDownload', {url = '" + slow + "'}}, {'CancelDownload', {url = '" + slow + "'}}}) end\n"
				+ "end)");
		// The first cancel is answered with "Download cancelled" and InterruptedIOException as
		// misc. The second, which finds nothing to stop, gets "No download running".
		assertTrue(events, events.contains("event name=DownloadFailed message=Download cancelled url=" + slow + " misc=InterruptedIOException\n"
				+ "event name=DownloadFailed message=No download running url=" + slow + " misc="));
		// A cancelled download leaves no partial file.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/slow.bin").exists());
	}
}
