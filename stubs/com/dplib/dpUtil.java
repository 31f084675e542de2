package com.dplib;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the outside library com.dplib, which no registry serves: it really writes the
 * bitmap as a PNG into a folder of the external pictures directory and returns the file's Uri.
 */
public class dpUtil {

	public static Uri saveImage(Bitmap bitmap, String folder, String fileName) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
		dir.mkdirs();
		File file = new File(dir, fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("saveImage", "" + e);
			return null;
		}
		return Uri.fromFile(file);
	}
}
