/*
 * Stand-in for the GameStick platform's DownloadService, a small replacement that really downloads: each URL
 * (http or file) is fetched on a thread of its own into the app's files folder, packages/ or resources/.
 */
package com.priberio.gamestick.downloadservice;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService {
	public interface IDownloadResponse {
		void DownloadFailed(String url, String message, String misc);

		void DownloadProgress(String url, int progress);

		void DownloadSuccess(String url, String destination);
	}

	/** The downloads running in this process, by URL. */
	private static final Map<String, Thread> downloads = new ConcurrentHashMap<String, Thread>();

	private final File filesDir;
	private final IDownloadResponse response;

	public DownloadService(Activity activity, IDownloadResponse response) {
		this.filesDir = activity.getFilesDir();
		this.response = response;
	}

	public static boolean isDownloading() {
		return !downloads.isEmpty();
	}

	public void DownloadPackage(String url) {
		download(url, new File(filesDir, "packages"));
	}

	public void DownloadResource(String url) {
		download(url, new File(filesDir, "resources"));
	}

	/** Stops the download of url, which then removes its file and reports DownloadFailed. */
	public void CancelDownload(String url) {
		Thread download = downloads.get(url);
		if (download == null) {
			response.DownloadFailed(url, "No download running", "");
		} else {
			download.interrupt();
		}
	}

	private void download(final String url, final File folder) {
		Thread download = new Thread("Download " + url) {
			@Override
			public void run() {
				File file = null;
				Exception failure = null;
				try {
					URL source = new URL(url);
					file = new File(folder, new File(source.getPath()).getName());
					folder.mkdirs();
					URLConnection connection = source.openConnection();
					if (connection instanceof HttpURLConnection
							&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP status " + ((HttpURLConnection) connection).getResponseCode());
					}
					long length = connection.getContentLengthLong();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long done = 0;
						int reported = -1;
						for (int read; (read = in.read(buffer)) >= 0;) {
							if (isInterrupted()) {
								throw new InterruptedIOException("Download cancelled");
							}
							out.write(buffer, 0, read);
							done += read;
							int progress = length > 0 ? (int) (done * 100 / length) : 0;
							if (progress != reported) {
								response.DownloadProgress(url, progress);
								reported = progress;
							}
						}
					}
				} catch (Exception e) {
					failure = e;
					if (file != null) {
						file.delete();
					}
				}
				// Over before it is reported, so that a listener sees no download running.
				downloads.remove(url, this);
				if (failure == null) {
					response.DownloadSuccess(url, file.getPath());
				} else {
					response.DownloadFailed(url, failure.getMessage(), failure.getClass().getSimpleName());
				}
			}
		};
		downloads.put(url, download);
		download.start();
	}
}
