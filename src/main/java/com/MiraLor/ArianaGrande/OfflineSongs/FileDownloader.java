/*
 * Each request runs in order: check the target file, send DOWNLOADING, check the HTTP status and
 * content type, copy the body into the file while sending throttled PROGRESS, then send
 * DOWNLOADED. Any IOException on the way ends in exactly one ERROR that carries its message. Every
 * answer goes through answer, so it carries all of the request's extras and a receiver can match
 * it to its request.
 */
package com.MiraLor.ArianaGrande.OfflineSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP on its worker thread. It answers with the
 * local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH");
		// A missing or empty URI or path returns without any broadcast, so nothing answers such a
		// request.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			return;
		}
		File file = new File(toPath);
		try
		{
			// An existing file without OVERWRITE is reported as ERROR before DOWNLOADING is sent
			// and before any network or file access.
			if (file.exists() && !intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.OVERWRITE", false))
			{
				throw new IOException("File exists: " + toPath);
			}
			answer(intent, new Intent("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADING"));
			// A malformed URL throws MalformedURLException, which is an IOException, so it also
			// becomes ERROR.
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ACCEPT_HEADER"));
			// Only 200 is accepted, so 204 or 206 also counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Compare the content type without its parameters, such as the charset
			String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
			// The match is exact on the bare type, so "text/html; charset=utf-8" is trimmed to
			// "text/html" and matches a listed "text/html".
			ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType))
			{
				throw new IOException(fromUri + ": unacceptable content type " + contentType);
			}
			// This is -1 when the server sends no length, so TOTAL_BYTES can be -1 and receivers
			// must allow for it.
			long totalBytes = connection.getContentLengthLong();
			// FileOutputStream truncates an existing file, which is how OVERWRITE replaces it.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Starting at 0 makes the first chunk always send PROGRESS. For example, chunks of
				// 8192 bytes arriving within 500 ms produce one PROGRESS at 8192 bytes.
				long lastProgressTime = 0;
				// read returns -1 at the end of the stream, and with a non-empty buffer it never
				// returns 0, so the loop stops only at the end.
				for (int count; (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					// Progress goes out at most twice a second
					if (System.currentTimeMillis() - lastProgressTime >= 500)
					{
						lastProgressTime = System.currentTimeMillis();
						answer(intent, new Intent("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			catch (IOException ex)
			{
				// Leave no partial file behind
				//noinspection ResultOfMethodCallIgnored
				file.delete();
				// Rethrown so that the outer catch sends the single ERROR.
				throw ex;
			}
			// This is sent after try-with-resources has closed the file. The last PROGRESS may
			// show fewer bytes than the total.
			answer(intent, new Intent("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADED"));
		}
		catch (IOException ex)
		{
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			answer(intent, new Intent("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.ERROR")
				.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
		}
	}

	// Broadcast an answer with the extras of the request
	private void answer(Intent request, Intent answer)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
