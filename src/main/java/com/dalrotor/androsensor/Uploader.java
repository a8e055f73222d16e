package com.dalrotor.androsensor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a recording to e-mail addresses through the mail upload of the app's web site. A file that
 * could not be sent is kept in the emailqueue folder beside it, which the service retries; a queued
 * file that went out leaves the queue.
 */
public class Uploader {

	public void uploadFile(String filepath, String emails) {
		File file = new File(filepath);
		boolean sent = false;
		try {
			URL url = new URL("http://www.app-site.example/mailupload.php?emails=" + URLEncoder.encode(emails, "UTF-8")
					+ "&filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/csv");
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			copy(in, out);
			sent = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
		} catch (IOException e) {
			Log.w("AndroSensor", "Upload of " + filepath + " failed: " + e);
		}
		boolean queued = file.getParentFile().getName().equals("emailqueue");
		try {
			if (sent && queued) {
				file.delete();
			} else if (!sent && !queued) {
				File queue = new File(file.getParentFile(), "emailqueue");
				queue.mkdir();
				copy(new FileInputStream(file), new FileOutputStream(new File(queue, file.getName())));
			}
		} catch (IOException e) {
			Log.w("AndroSensor", "Could not queue " + filepath + ": " + e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
