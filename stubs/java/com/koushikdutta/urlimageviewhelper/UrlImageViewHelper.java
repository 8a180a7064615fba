/*
 * Stand-in for UrlImageViewHelper (its served builds lack these calls): downloads an image over
 * HTTP(S) into a cache under the storage path, decodes it and shows it in an ImageView.
 */
package com.koushikdutta.urlimageviewhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlImageViewHelper {
	private static String sStoragePath;

	private UrlImageViewHelper() {
	}

	public static void setStoragePath(String path) {
		sStoragePath = path;
	}

	/**
	 * Puts the image at url into target, from the cache when it is there. Returns false when it
	 * can't be had.
	 */
	public static boolean copyLocal(Context context, String url, File target) {
		try {
			copy(new FileInputStream(cached(context, url)), target);
			return true;
		} catch (IOException e) {
			Log.e("UrlImageViewHelper", "copyLocal " + url, e);
			return false;
		}
	}

	/**
	 * Shows defaultResource at once, then the image once loaded; callback gets the drawable, or
	 * null when it could not be loaded or decoded.
	 */
	public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource,
			final UrlImageViewCallback callback) {
		imageView.setImageResource(defaultResource);
		imageView.setTag(url);
		final Context context = imageView.getContext();
		new AsyncTask<Void, Void, Bitmap>() {
			private boolean _fromCache;

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					_fromCache = cacheFile(context, url).exists();
					return BitmapFactory.decodeFile(cached(context, url).getAbsolutePath());
				} catch (IOException e) {
					Log.e("UrlImageViewHelper", "load " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (!url.equals(imageView.getTag())) {
					return; // the view shows another URL now
				}
				Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
				if (drawable != null) {
					imageView.setImageDrawable(drawable);
				}
				if (callback != null) {
					callback.onLoaded(imageView, drawable, url, _fromCache);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static File cacheFile(Context context, String url) {
		File dir = sStoragePath == null ? context.getCacheDir() : new File(sStoragePath);
		return new File(dir, Integer.toHexString(url.hashCode()) + ".urlimage");
	}

	// The cached copy of url, downloaded first when it is not there yet.
	private static synchronized File cached(Context context, String url) throws IOException {
		File file = cacheFile(context, url);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				File part = new File(file.getPath() + ".part");
				copy(conn.getInputStream(), part);
				if (!part.renameTo(file)) {
					throw new IOException("cannot keep " + file);
				}
			} finally {
				conn.disconnect();
			}
		}
		return file;
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
