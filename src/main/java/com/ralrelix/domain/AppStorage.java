/*
 * Process-wide static storage paths, context, counters and flags; init should run once at startup
 * so that a saved folder choice replaces the default.
 */
package com.ralrelix.domain;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppStorage {

	public static String basePath;
	public static Context context;
	public static final File externalDir = Environment
			.getExternalStorageDirectory();
	/**
	 * Builds the storage path with a trailing slash, so for example parent "/storage/emulated" and
	 * name "0" give "/storage/emulated/0/".
	 */
	public static String sdcardFolder = externalDir.getParent() + "/"
			+ externalDir.getName() + "/";
	public static String appFolder = sdcardFolder + "HyReader3/";
	public static String filesDir;
	public static int downloadLimit = 0;
	public static int pendingCount = 0;
	public static boolean debugMode = false;

	public static void init(Context context) {
		AppStorage.context = context;
		filesDir = context.getFilesDir().getAbsolutePath();
		sdcardFolder = context.getSharedPreferences("sdcard_folder", Context.MODE_PRIVATE)
				.getString("sdcard_folder", sdcardFolder);
		// Recomputed here because the static initializer derived it from the default folder before
		// the preference was read.
		appFolder = sdcardFolder + "HyReader3/";
	}
}
