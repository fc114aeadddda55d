/*
 * Fetches images by URL and caches them as files in the application's files directory. getImage
 * starts a thread that downloads the file when it is missing, decodes it, and posts the result to
 * the main thread through callback(). download writes through a temporary file, so a cached name
 * only ever holds a complete image under the name fileName derives from the URL. The application
 * Context is found by reflection, so callers pass none.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 网络图片：下载一次保存到应用的files目录，以后从文件读取
 */
public class ImageUtil {

	/**
	 * 图片取得后的回调（主线程），失败时drawable为null
	 */
	public interface ImageCallback {
		void imageLoaded(Drawable drawable, String url);
	}

	static ImageUtil imageUtil;

	/**
	 * Synchronized lazy singleton; this instance is also the lock that serializes downloads in
	 * getImage.
	 */
	public static synchronized ImageUtil getInstance() {
		if (imageUtil == null) {
			imageUtil = new ImageUtil();
		}
		return imageUtil;
	}

	private ImageUtil() {
	}

	/**
	 * 在后台线程取图片：文件不存在时先下载
	 * 
	 * @param callback
	 *            可为null（只下载）
	 */
	public void getImage(final String url, final ImageCallback callback) {
		final Context context = getContext();
		if (url == null || url.length() == 0 || context == null) {
			// Invalid input still gets an answer, posted on the main thread with a null drawable.
			callback(callback, null, url);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				File file = new File(context.getFilesDir(), fileName(url));
				// Holding the lock across the existence check and the download stops two threads
				// from fetching the same file at once, and it also means only one download runs at
				// a time.
				synchronized (ImageUtil.this) {
					if (!file.exists()) {
						download(url, file);
					}
				}
				Drawable drawable = null;
				// With no callback the file is only downloaded if missing, never decoded.
				if (callback != null && file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap != null) {
						drawable = new BitmapDrawable(context.getResources(), bitmap);
					}
				}
				callback(callback, drawable, url);
			}
		}.start();
	}

	void callback(final ImageCallback callback, final Drawable drawable,
			final String url) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.imageLoaded(drawable, url);
			}
		});
	}

	/**
	 * 下载到临时文件，完成后改名，中途失败不留下文件
	 */
	static boolean download(String url, File file) {
		// Written next to the target with a .tmp suffix; the rename then makes the image appear in
		// one step.
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 reply returns before the temp file is created, so nothing is left on
				// disk.
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			// False if the rename fails.
			return temp.renameTo(file);
		} catch (Exception e) {
			Log.e("ImageUtil", "下载图片失败:" + url);
			temp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 文件名：地址的MD5
	 */
	static String fileName(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(
					url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("img_");
			for (byte b : md5) {
				// Each digest byte becomes two lowercase hex digits, so names are img_ followed by
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Used only when MD5 or UTF-8 is unavailable; the string hash gives at most eight hex
			// digits.
			return "img_" + Integer.toHexString(url.hashCode());
		}
	}

	/**
	 * 当前应用（调用方不传Context，取进程的Application）
	 */
	static Context getContext() {
		try {
			// Calls the static currentApplication of the framework's ActivityThread class by
			// reflection; any failure gives null, and getImage answers that with a null drawable.
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Log.e("ImageUtil", "取不到Application");
			return null;
		}
	}

}
