/*
 * Builds File paths under external storage at Android/data/<this class's package name>/files/ and
 * its cache/ and temp/ subfolders, without creating any directory.
 */
package com.syvavex.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
	public static File getStorageDir() {
		return new File (Environment.getExternalStorageDirectory(), "Android/data/"+ FileUtil.class.getPackage().getName()+"/files/");
	}

	public static File getImageCacheDir() {
		return new File (getStorageDir(), "cache/");
	}

	public static File getTempDir() {
		return new File (getStorageDir(), "temp/");
	}
}
