/*
 * Keeps a persisted, capped list of rows that tie a local file, identified by path and
 * modification time, to a root URL and prefix, plus a separate HD pair, used to build the name of
 * a remote file. The list lives in memory and is written as a JSON array to the default
 * SharedPreferences under "prefix_table" after changes. It is read back on a background thread
 * when the instance is built. Access to the list goes through the static lock. findIndex drops
 * rows whose file vanished or changed time, and verifyRemotePrefix asks the server whether the
 * named remote file exists and clears the pair when the answer is invalid.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.net.XmlLoader;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefixTable {

	/**
	 * One file's mapping. The constructors replace null arguments with the empty string, so the
	 * fields they set stay non-null; width and height are kept as the strings given.
	 */
	public class PrefixRow {

		public long lastModified = 0;
		public String imagePath = "";
		public String prefix = "";
		public String rootUrl = "";
		public String hdPrefix = "";
		public String hdRootUrl = "";
        public String width = "";
        public String height = "";

		public PrefixRow() {
		}

		public PrefixRow(String image_path, long last_modified, String root_url,
				String prefix, String hd_root_url, String hd_prefix) {

            if (image_path != null) {
                this.imagePath = image_path;
            }

            if (root_url != null) {
                this.rootUrl = root_url;
            }

            if (prefix != null) {
                this.prefix = prefix;
            }

            if (hd_root_url != null) {
                this.hdRootUrl = hd_root_url;
            }

            if (hd_prefix != null) {
                this.hdPrefix = hd_prefix;
            }

			this.lastModified = last_modified;
		}

		/**
		 * Delegates the shared fields to the six-argument constructor, then applies the same
		 * null-to-empty rule to width and height.
		 */
		public PrefixRow(String image_path, long last_modified, String root_url,
                         String prefix, String hd_root_url, String hd_prefix, String width, String height) {
            this(image_path, last_modified, root_url, prefix, hd_root_url, hd_prefix);

            if (width != null) {
                this.width = width;
            }
            if (height != null) {
                this.height = height;
            }
        }
	}

	/**
	 * Static, so every instance and both background threads synchronize on the same monitor.
	 */
	private static Object lock = new Object();

	private static PrefixTable instance;

	private Context context;

	private LinkedList<PrefixRow> table = null;

	/**
	 * Makes a blocking request and is called from the worker thread in verifyRemotePrefix. Any
	 * response that is not a decimal integer becomes -1, which the caller treats as the remote
	 * file being absent.
	 */
	private static int fetchRemoteSize(String url) {
		XmlLoader xmlLoader = new XmlLoader();
		String stringSize = xmlLoader.requestUrl(url);
		int size;
		try {
			size = Integer.parseInt(stringSize);
		} catch(NumberFormatException nfe) {
			Utils.logException(nfe);
			size = -1;
		}
		return size;
	}

	public PrefixTable(Context context) {
		this.context = context;
		loadTable();
	}

	/**
	 * Adds a row only when the newest row belongs to a different path or dirty is set, so repeated
	 * refreshes of the same file are skipped. A lastModified of 0 or less falls back to the file's
	 * own timestamp; File.lastModified returns 0 for a missing file, which insertRow then rejects.
	 */
	public void refreshPrefix(String image_path, PrefixRow prefix_row, boolean dirty) {
		synchronized (lock) {
			PrefixRow last = lastRow();
			boolean different = last == null || !lastRow().imagePath.equals(image_path);
			if (different || dirty) {

				long last_modified;
				if (prefix_row.lastModified > 0) {
					last_modified = prefix_row.lastModified;
				} else {
					last_modified = new File(image_path).lastModified();
				}

				addRow(last_modified, image_path, prefix_row.prefix,
						prefix_row.rootUrl, prefix_row.hdPrefix, prefix_row.hdRootUrl,
	                    prefix_row.width, prefix_row.height);
			}
		}
	}

	public void loadPrefix(String image_path, String orig, boolean hd) {
        loadPrefix(image_path, orig, hd, false);
    }

    /**
     * Only the extension differs between images and videos; the check runs asynchronously and this
     * returns at once.
     */
    public void loadPrefix(String image_path, String orig, boolean hd, boolean video) {
        String ext;
        if (video) {
            ext = "mp4";
        } else {
            ext = "jpg";
        }
        verifyRemotePrefix(image_path, orig, hd, ext);
    }

	/**
	 * Runs on a new thread. It picks the HD or normal pair and builds the check URL only when both
	 * parts are non-empty; for example, root_url R, orig abc, prefix p1 and ext jpg give
	 * R/main/check_file/1?file=abc_p1.jpg. The network call is made outside the lock, which is
	 * taken only to clear the pair when the answer is -1 or invalidation is forced.
	 */
	private void verifyRemotePrefix(final String image_path, final String orig, final boolean hd,
									final String ext) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PrefixRow prefix_row = findRow(image_path);
				Utils.logDebug("PrefixTable", "prefix_row: " + prefix_row);
				if (prefix_row != null) {
					String prefix = prefix_row.prefix;
					String root_url = prefix_row.rootUrl;
					if (hd) {
						prefix = prefix_row.hdPrefix;
						root_url = prefix_row.hdRootUrl;
					}
					if (root_url != null && !root_url.equals("")
							&& prefix != null && !prefix.equals("")) {
						String url = root_url + "/main/check_file/1?file=" + orig + "_" + prefix + "." + ext;
						int size = fetchRemoteSize(url);
						Utils.logDebug("PrefixTable", "prefix url: " + url);
						Utils.logDebug("PrefixTable", "size: " + size);
						if (size == -1 || AppConfig.forcePrefixInvalidation) {
							synchronized (lock) {
								// Clears only the chosen pair and saves; the row itself goes only
								// if the other pair is already empty.
								removeHdPrefix(image_path, hd);
							}
						}
					}
				}
			}
		}).start();
	}

	public static void clearTable(Context context) {
		PrefixTable prefix_table = getInstance(context);
		prefix_table.clearTable();
	}

	/**
	 * Keeps the application context, so the singleton does not hold on to an activity.
	 */
	public static PrefixTable getInstance(Context context) {
		if (instance == null) {
			instance = new PrefixTable(context.getApplicationContext());
		}
		return instance;
	}

	private LinkedList<PrefixRow> createTable() {
		return new LinkedList<>();
	}

	/**
	 * Creates an empty list when the table is used before loadTable's thread assigns the parsed
	 * one; that later assignment replaces it.
	 */
	private LinkedList<PrefixRow> getTable() {
		if (table == null) {
			initTable();
		}
		return table;
	}

	private void initTable() {
		table = createTable();

	}

	/**
	 * Writes the empty list back, so the cleared state survives a restart.
	 */
	public void clearTable() {
		synchronized (lock) {
			initTable();
			saveTable();
		}
	}

	/**
	 * Uses commit, so the write is synchronous on the calling thread.
	 */
	private void saveTable() {
		String savedTable = toJson(table);
		SharedPreferences preferences = PreferenceManager.
				getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("prefix_table", savedTable);
		Utils.logDebug("PrefixTable", "saved!!! " + savedTable);
		editor.commit();
	}

	/**
	 * Reads on a background thread, so the table can be empty for a short time after construction.
	 * Saving right after parsing rewrites the stored JSON without the rows insertRow refused, such
	 * as those whose file no longer exists.
	 */
	private void loadTable() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.
						getDefaultSharedPreferences(context);
				String saved_table = preferences.getString(
						"prefix_table", "");
				synchronized (lock) {
					table = parseTable(saved_table);
					Utils.logDebug("PrefixTable", "loaded!!! " + saved_table +
							" size now " + table.size());
					saveTable();
				}
			}
		}).start();
	}

	/**
	 * The default empty string or malformed JSON makes the JSONArray constructor throw; this is
	 * logged and yields an empty list. Unreadable entries are skipped one by one, and each
	 * remaining row must still pass insertRow's checks.
	 */
	private LinkedList<PrefixRow> parseTable(String savedTable) {
		LinkedList<PrefixRow> list = createTable();
		JSONArray json = null;
		try {
			json = new JSONArray(savedTable);
		} catch (Exception e) {
			Utils.logError("PrefixTable", "Error parsing input row_prefix json");
			Utils.logException(e);
		}
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonRow = null;
				try {
					jsonRow = json.getJSONObject(i);
				} catch (JSONException e) {
					Utils.logException(e);
					Utils.logError("PrefixTable", "Error parsing input row_prefix json");
				}

				if (jsonRow != null) {
					long last_modified = jsonRow.optLong("last_modified");
					String image_path = jsonRow.optString("image_path");
					String prefix = jsonRow.optString("prefix");
					String root_url = jsonRow.optString("root_url");
					String hd_prefix = jsonRow.optString("hd_prefix");
					String hd_root_url = jsonRow.optString("hd_root_url");
                    String width = jsonRow.optString("width");
                    String height = jsonRow.optString("height");
					Utils.logDebug("PrefixTable", "row found: " +
							"imagepath " + image_path + " prefix " + prefix +
							" root_url " + root_url + " hd_prefix " + hd_prefix +
							" hd_root_url " + hd_root_url + " width " + width +
                            " height " + height);

					insertRow(list, image_path, last_modified, root_url, prefix,
							hd_root_url, hd_prefix, width, height);
				}
			}
		}

		return list;
	}

	/**
	 * Rows with an empty image path are left out. A row object added several times is written once
	 * per occurrence.
	 */
	private String toJson(LinkedList<PrefixRow> table) {
		JSONArray json = new JSONArray();
		for(PrefixRow row : table) {
			JSONObject mask = new JSONObject();
			if (row != null) {
				try {
					if (!row.imagePath.equals("")) {
						mask.put("last_modified", row.lastModified);
						mask.put("image_path", row.imagePath);
						mask.put("prefix", row.prefix);
						mask.put("root_url", row.rootUrl);
						mask.put("hd_prefix", row.hdPrefix);
						mask.put("hd_root_url", row.hdRootUrl);
                        mask.put("width", row.width);
                        mask.put("height", row.height);
						json.put(mask);
					}
				} catch (Exception e) {
					Utils.logError("PrefixTable", "prefix loading error " + row);
					if (row != null) {
						Utils.logError("PrefixTable", "prefix image_path " + row.imagePath);
					}
					Utils.logException(e);
				}
			}
		}
		return json.toString();
	}

	private boolean removePrefix(String image_path, boolean saveToDisk) {
		return removeRow(image_path, false, true, saveToDisk);
	}

	private boolean removeHdPrefix(String image_path, boolean hd) {
		return removeRow(image_path, hd, false, true);
	}

	/**
	 * Blanks the HD or normal pair, then removes the row if both pairs are now empty or all is
	 * set. Example: a row with only a normal pair, cleared with hd false, loses its last pair and
	 * is deleted. Returns false only when no valid row exists for the path.
	 */
	private boolean removeRow(String image_path, boolean hd, boolean all, boolean saveToDisk) {
		int index = findIndex(image_path);
		PrefixRow row = getRow(index);
		if (row == null) {
			Utils.logDebug("PrefixTable", "Prefix row not found");
			return false;
		}
		if (hd) {
			row.hdPrefix = "";
			row.hdRootUrl = "";
		} else {
			row.prefix = "";
			row.rootUrl = "";
		}
		if (((row.hdPrefix == null || row.hdPrefix.equals("")) &&
				(row.hdRootUrl == null || row.hdRootUrl.equals(""))) &&
				((row.prefix == null || row.prefix.equals(""))&&
				(row.rootUrl == null || row.rootUrl.equals(""))) || all) {
			table.remove(index);
			Utils.logDebug("PrefixTable", "delete prefix row: " +
					"imagepath " + row.imagePath + " prefix " + row.prefix +
					" root_url " + row.rootUrl + " hd_prefix " + row.hdPrefix +
					" hd_root_url " + row.hdRootUrl);
		}

		if (saveToDisk) {
			saveTable();
		}

		return true;
	}

	/**
	 * Rows are appended, so the oldest sit at the front; this drops the first 90 percent, rounded
	 * down. With 100 rows, 90 are removed and the 10 newest remain.
	 */
	private void deleteLessUsed() {
		int size = table.size();
		if (size != 0) {
			size = (size * 90)/100;
			Utils.logDebug("PrefixTable", "deleteLessUsedPrefix: " + size);
			for(int i = 0; i < size; i++) {
				Utils.logDebug("PrefixTable", "deleteLessUsedPrefix prefix(" + i + "): " +
						table.get(0).prefix);
				table.remove(0);
			}
		}
	}

	/**
	 * Any earlier row for the path is removed first, without saving, so a path keeps one current
	 * entry. The cap check fires only when the size is exactly 100. The table is saved only if the
	 * new row is accepted.
	 */
	private void addRow(long last_modified, String image_path, String prefix,
			String root_url, String hd_prefix, String hd_root_url, String width, String height) {
		removePrefix(image_path, false);
		if (table.size() == 100) {
			deleteLessUsed();
		}
		int size = table.size();
		Utils.logDebug("PrefixTable", "Utils table size " + size + " PREFIX_CAPACITY " +
				100);
		// Logging stays on only while the table holds fewer than 100 rows.
		Utils.setLoggingEnabled(size < 100);
		Utils.logDebug("PrefixTable", "Add prefix row: " +
				"imagepath " + image_path + " prefix " + prefix +
				" root_url " + root_url + " hd_prefix " + hd_prefix +
				" hd_root_url " + hd_root_url);

		if (insertRow(table, image_path, last_modified, root_url, prefix,
				hd_root_url, hd_prefix, width, height)) {
			saveTable();
		}
		dumpTable();

	}

	/**
	 * A row is accepted only for a non-empty path to an existing file with a positive timestamp
	 * and at least one complete pair, meaning both its prefix and its root URL are non-empty.
	 * Returns whether the row was added, which tells addRow whether to save.
	 */
	private boolean insertRow(LinkedList<PrefixRow> table, String image_path, long last_modified,
			String root_url, String prefix, String hd_root_url, String hd_prefix, String width, String height) {
		if (!image_path.equals("") && (new File(image_path)).exists() && last_modified > 0 &&
				((prefix != null && !prefix.equals("") && root_url != null && !root_url.equals(""))
						|| (hd_prefix != null && !hd_prefix.equals("") &&
						hd_root_url != null && !hd_root_url.equals("")))) {
			PrefixRow row = new PrefixRow(image_path, last_modified, root_url,
					prefix, hd_root_url, hd_prefix, width, height);

			// adds the row 19 extra times to fill the table faster
			if (AppConfig.fillPrefixTable) {
				for (int i = 0; i < 19; i++) {
					table.add(row);
				}
			}
			table.add(row);
			Utils.logDebug("PrefixTable", "load prefix " + prefix + " imagepath " + image_path);
			return true;
		}
		Utils.logDebug("PrefixTable", "load prefix " + " " + prefix + " imagepath " + image_path +
				" failed miserably!");
		return false;
	}

	/**
	 * Returns the most recently appended row, or null for an empty table.
	 */
	private PrefixRow lastRow() {
		table = getTable();
		return table.size() > 0 ? table.get(table.size() - 1) : null;
	}

	/**
	 * Takes the lock because findIndex can remove stale rows and save.
	 */
	public PrefixRow findRow(String image_path) {
		synchronized (lock) {
			int index = findIndex(image_path);
			return (index > -1) ? getRow(index) : null;
		}
	}

	public PrefixRow getRow(int index) {
		table = getTable();
		PrefixRow row = (index > -1 && index < table.size()) ? table.get(index) : null;
		return row;
	}

	/**
	 * Scans from the end, so the newest row for a path wins. A matching row whose file is gone or
	 * whose timestamp differs from the file is removed and saved, and the scan continues. Going
	 * backwards keeps the indexes still to visit valid after each removal. Returns -1 for a null
	 * or empty path or when no valid match exists.
	 */
	private int findIndex(String image_path) {
		table = getTable();
		dumpTable();
		Utils.logInfo("PrefixTable", "image_path: " + image_path);
		if (image_path != null && !image_path.equals("")) {
			File file = new File(image_path);
			for(int i = table.size() - 1; i >= 0; i--) {
				PrefixRow rightMask = table.get(i);
				Utils.logInfo("PrefixTable", "row: " + rightMask +
						", equal_img: " + rightMask.imagePath.equals(image_path));
				if (rightMask != null) {
					if (rightMask.imagePath.equals(image_path)) {
						if (file.exists() && file.lastModified() == rightMask.lastModified) {
							return i;
						} else {
							table.remove(i);
							saveTable();
							Utils.logError("PrefixTable", "file exist: " + file.exists());
						}
					}
				}
			}
		} else {
			Utils.logError("PrefixTable", "img empty: " + image_path);
		}
		return -1;
	}

	private void dumpTable() {
		Utils.logDebug("PrefixTable", "PREFIX TABLE: ");
		// The callers that change table hold the lock too; taking it again here is harmless.
		synchronized (lock) {
			int i = 0;
			for (PrefixRow row : table) {
				if (row != null) {
					Utils.logDebug("PrefixTable", "[Row " + i +
                            " image " + row.imagePath +
							" last_modified " + row.lastModified +
							" prefix " + row.prefix +
							" root_url " + row.rootUrl +
							" hd_prefix " + row.hdPrefix +
							" hd_root_url " + row.hdRootUrl +
                            " width " + row.width +
                            " height " + row.height + "]");
				} else {
					Utils.logDebug("PrefixTable", "[Row " + i + " null]");
				}
				i++;
			}
		}
	}
}
