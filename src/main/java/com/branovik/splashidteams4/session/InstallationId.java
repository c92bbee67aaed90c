/*
 * Returns a random UUID that identifies this installation. It is created the first time into a
 * file named INSTALLATION in the app's files directory, then cached in memory. Later calls,
 * including after restarts, return the same value for as long as the file exists.
 */
package com.branovik.splashidteams4.session;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	private static String cachedInstallationId = null;

	/**
	 * Synchronized so that two first calls cannot both find the file missing and write different
	 * IDs. On an I/O failure the cache stays null and the next call tries again.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (cachedInstallationId == null) {
			File installationFile = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installationFile.exists()) {
					writeInstallationFile(installationFile);
				}
			    cachedInstallationId = readInstallationFile(installationFile);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return cachedInstallationId;
	}

	private static String readInstallationFile(File installationFile) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installationFile, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Reads with the platform default charset, the same one used to write. A UUID string is
		// plain ASCII, so it reads back unchanged.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installationFile) throws IOException {
		FileOutputStream out = new FileOutputStream(installationFile);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
