/*
 * Holds static state that the screens share for the process, plus the stream helpers and the
 * picture folder lookup. MainActivity sets density and, through SettingsGlobals, the saved values
 * at start. Its search and favorites buttons set currentQueryString and displayAsFavorites just
 * before starting Results, which gets no intent extras.
 */
package image.pro;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * State shared by the screens for the life of the process. MainActivity reads the saved parts back
 * at start.
 */
public class Globals {
	/** "category=value" records joined by "~"; empty until read or initialised by Settings. */
	public static String filteringOptions = "";
	/** Keyed by original image URL; values are favoritesSeparator-joined records. */
	public static HashMap<String, String> favorites = new HashMap<String, String>();
	/**
	 * Used by split, so it holds no regex metacharacters. It must differ from SettingsGlobals'
	 * separators, because whole records are saved through them.
	 */
	public static String favoritesSeparator = "_~FAV~_";
	/**
	 * One search raises this and saves it; the tests see 1 both in memory and after reading it
	 * back.
	 */
	public static int searchCounter = 0;
	/** The session of the current Results screen; tasks of an older one drop their work. */
	public static int sessionId = -1;
	public static String currentQueryString = "";
	/**
	 * MainActivity sets true for the favorites button and false for a typed search.
	 */
	public static boolean displayAsFavorites = false;
	/**
	 * Stays 1 until MainActivity.onCreate copies the display's density in.
	 */
	public static float density = 1;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Copies until read returns -1, so a stream with no data writes nothing. Neither stream is
	 * closed; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}

	// Each block read is written to both outputs.
	public static void copy(InputStream in, OutputStream out1, OutputStream out2) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out1.write(buffer, 0, length);
			out2.write(buffer, 0, length);
		}
	}

	/**
	 * Ignores null and swallows the IOException, so a finally block can call it on a stream that
	 * may never have been opened.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Pictures/<app_name> on shared storage; mkdirs also creates missing parent folders.
	 */
	public static File getImageStorageDirectory(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				context.getString(R.string.app_name));
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
}
