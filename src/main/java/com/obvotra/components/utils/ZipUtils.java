/*
 * Extracts zip archives from a file path into an existing folder with ZipInputStream, entry by
 * entry through an 8 KB buffer. unzipFile skips entries whose canonical path falls outside the
 * target. Unless forceOverWrite is set, it also skips files already present with the entry's size.
 * getUnzippedPath uses the first entry as a marker, extracting the whole archive only when that
 * file is missing or empty. It returns that file's absolute path, or the string
 * "ERROR-ZIP-CORRUPT".
 */
package com.obvotra.components.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	public static boolean unzip(String zipFile, String location) {
		return unzipFile(zipFile, location, false);
	}

	/**
	 * Returns false when location is not an existing directory or when an IOException occurs;
	 * entries written before a failure stay on disk.
	 */
	public static boolean unzipFile(String zipFile, String location,
			boolean forceOverWrite) {
		File dir = new File(location);

		Utils.logDebug("ZipManager", "unzip " + zipFile
				+ " to " + location);
		if (!dir.isDirectory()) {
			Utils.logError("ZipManager", "dir " + location
					+ " is not a directory!");
			return false;
		}

		if (!dir.exists())
			dir.mkdirs();

		try {
			FileInputStream fis = new FileInputStream(zipFile);
			BufferedInputStream bis = new BufferedInputStream(fis);

			ZipInputStream zis = new ZipInputStream(bis);

			byte[] buffer = new byte[8192];
			ZipEntry ze = null;

			while ((ze = zis.getNextEntry()) != null) {

				String filename = ze.getName();

				// The canonical path resolves ".." segments and links, and the separator appended
				// to the folder stops a sibling such as "out2" from passing as inside "out".
				File fileToExtract = new File(location + "/" + filename);

				// Skip entries whose path would leave the target folder
				if (!fileToExtract.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					Utils.logError("ZipManager", "Skipping entry " + filename
							+ " outside of " + location);
					continue;
				}

				Utils.logDebug("ZipManager",
						"Extracting " + filename + " to " + location
								+ " size " + ze.getSize());

				if (!forceOverWrite && fileToExtract.exists()) {
					// ZipEntry.getSize is -1 when the size is not yet known, so such entries are
					// extracted again even if an identical file exists.
					if (fileToExtract.length() == ze.getSize()) {
						Utils.logDebug("ZipManager", "File " + filename
								+ " already exist in " + location);
						continue;
					}
				}

				if (ze.isDirectory()) {
					Utils.logDebug("ZipManager","making directory " + filename);
					File fmd = new File(location + "/" + filename);
					fmd.mkdirs();

					continue;
				}

				// Parent folders are not created for file entries, so a file needs its folder to
				// exist or to come earlier as a directory entry, else FileOutputStream throws and
				// the call returns false.
				FileOutputStream fout = new FileOutputStream(fileToExtract);

				int count = -1;
				while ((count = zis.read(buffer)) != -1) {

					fout.write(buffer, 0, count);

				}

				Utils.logDebug("ZipManager","finished uncompressing " + filename + " to "
						+ location + filename);

				fout.close();
				zis.closeEntry();

			}

			zis.close();

		} catch (IOException ex) {
			Utils.logException(ex);
			return false;
		}

		return true;

	}

	/**
	 * Only the first entry is examined: an archive whose first entry is "a.png", unzipped into
	 * "/x", returns "/x/a.png" once that file exists with non-zero length. unzip's own result is
	 * ignored and the file is checked again, so a failed or skipped extraction shows up as
	 * "ERROR-ZIP-CORRUPT".
	 */
	public static String getUnzippedPath(String path, String unzipFilesFolder) {

		try {
			FileInputStream fis = new FileInputStream(path);
			BufferedInputStream bis = new BufferedInputStream(fis);

			ZipInputStream zis = new ZipInputStream(bis);

			ZipEntry ze = zis.getNextEntry();

			// An archive with no readable first entry is reported as corrupt without extracting
			// anything.
			if (ze == null) {
				zis.close();
				return "ERROR-ZIP-CORRUPT";
			}

			String filename = ze.getName();
			File fileToExtract = new File(unzipFilesFolder, filename);

			if (!fileToExtract.exists() || (fileToExtract.length() == 0)) {
				unzip(path, unzipFilesFolder);
			}

			zis.closeEntry();
			zis.close();

			if (!fileToExtract.exists() ||  (fileToExtract.length() <= 0)){
				return "ERROR-ZIP-CORRUPT";
			}

			return fileToExtract.getAbsolutePath();
		} catch (IOException ex) {
			Utils.logException(ex);
			return "ERROR-ZIP-CORRUPT";
		}
	}
}
