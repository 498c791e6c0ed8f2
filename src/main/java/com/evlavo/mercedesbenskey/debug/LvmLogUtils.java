/*
 * Writes debug output in two ways. logByteArray prints labelled hex dumps to logcat, while
 * logToServer builds one text line (app version, time, device UUID, tag and values) and appends it
 * to a file in the app's files directory. sendLog later reads that whole file, URL-encodes it with
 * UTF-8 into the query string of a log URL, and issues a GET on a background thread. The file is
 * deleted only after an HTTP 200 reply. The file is the state these calls share: entries pile up
 * until they are sent, or until the file passes MAX_CACHE_SIZE and is deleted before the next
 * append.
 */
package com.evlavo.mercedesbenskey.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LvmLogUtils {

	// logging related constants
	public static final boolean SERVER_LOG = true;
	public static final boolean PRODUCTION = true;
	/**
	 * The size is checked before each append, so the file can exceed 8100 bytes by one entry
	 * before it is discarded.
	 */
	private static final int MAX_CACHE_SIZE = 8100; // cache file is discarded beyond this size

	private static final String SERVER_LOG_CACHE = "log_cache.file";
	private static final String DEFAULT_TAG = "LVM";
	/**
	 * getLogAsUrl appends the URL-encoded cache directly after this prefix.
	 */
	private static final String LOG_SERVER_URL = "https://debug-log.example/app-debug/?log=";

	// string constants
	private static final String APP_LABEL_PRIFIX = "Android";
	private static final String NULL_ARRAY = "<null>";
	private static final String EMPTY_ARRAY = "Array is empty.";
	private static final String VERSION_NA = "--package error--";

	private static final String LINE_ENDING = "\n";
	private static final String FIELD_SEPARATOR = ", ";
	private static final String LABEL_SEPARATOR = ": ";
	private static final String BYTE_SEPARATOR = " ";
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String VALUE_SEPARATOR = " ";

	public static void logByteArray( String label, byte[] data ) {
		logByteArray( DEFAULT_TAG, label, data );
	}

	public static void logByteArray( String tag, String label, byte[] data ) {
		StringBuilder message = new StringBuilder();

		if( label != null && !label.isEmpty() ) {
			message.append( label ).append( LABEL_SEPARATOR );
		}

		if( data == null ) {
			message.append( NULL_ARRAY );
		} else if( data.length == 0 ) {
			message.append( EMPTY_ARRAY );
		} else {

			for( byte b : data ) {
				// %02x gives two lower-case hex digits per byte, so the bytes 0x0A and -1 become
				// "0a ff".
				message.append( String.format( Locale.ENGLISH, "%02x", b ) ).append( BYTE_SEPARATOR );
			}
			// Removes the separator after the last byte; data has at least one byte here, so the
			// length cannot go negative.
			message.setLength( message.length() - BYTE_SEPARATOR.length() );
		}

		Log.d( tag, message.toString() );
	}

	/**
	 * Each value is rendered by type: a String as it is, a byte[] as spaced hex, a Byte as two hex
	 * digits, and anything else through StringBuilder.append(Object), so null prints "null".
	 * Values are joined by single spaces.
	 */
	public static void logToServer( Context ctx, String tag, Object... data ) {
		StringBuilder entry = new StringBuilder();

		entry.append( APP_LABEL_PRIFIX ).append( VALUE_SEPARATOR );
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0 );
			entry.append( pi.versionName ).append( VALUE_SEPARATOR ).append( pi.versionCode ).append( FIELD_SEPARATOR );
		} catch( PackageManager.NameNotFoundException e ) {
			// When the package lookup fails, VERSION_NA is written with no field separator after
			// it.
			entry.append( VERSION_NA );
		}

		// A new SimpleDateFormat is built on each call and uses the device's default time zone.
		entry.append( new SimpleDateFormat( TIMESTAMP_FORMAT, Locale.ENGLISH ).format( new Date() ) ).append( FIELD_SEPARATOR );

		entry.append( DeviceUtils.getDeviceUUID( ctx ) ).append( FIELD_SEPARATOR );

		entry.append( tag ).append( FIELD_SEPARATOR );

		if( data != null && data.length > 0 ) {
			for( Object o : data ) {
				if( o instanceof String ) {
					entry.append( (String) o );
				} else if( o instanceof byte[] ) {
					byte[] arr = (byte[]) o;
					if( arr.length > 0 ) {
						for( byte b : arr ) {
							entry.append( String.format( Locale.ENGLISH, "%02x", b ) ).append( BYTE_SEPARATOR );
						}
						// Trims the byte separator after the last hex pair; the value separator is
						// still appended after it.
						entry.setLength( entry.length() - BYTE_SEPARATOR.length() );
					} else {
						entry.append( EMPTY_ARRAY );
					}
				} else if( o instanceof Byte ) {
					// The cast unboxes the Byte so it formats as two hex digits.
					entry.append( String.format( Locale.ENGLISH, "%02x", (byte) o ) );
				} else { // invoke toString() on other types of data
					entry.append( o );
				}
				entry.append( VALUE_SEPARATOR );
			}
			// Drops the value separator after the last value. This runs only when data has at
			// least one element.
			entry.setLength( entry.length() - VALUE_SEPARATOR.length() );
		}

		entry.append( LINE_ENDING );

		// Nothing is sent here; entries wait in the cache until sendLog runs.
		logToCache( ctx, entry.toString() );
	}

	public static void sendLog( final Context ctx ) {
		// The file is read on the calling thread before the background task starts. A null URL,
		// from a missing file or a read or encode error, means nothing is sent.
		final URL url = getLogAsUrl( ctx );
		if( url != null ) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground( Void... params ) {
					// send the message
					boolean result = false;
					try {
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						// getResponseCode performs the request. Any code other than 200, or an
						// exception, leaves result false.
						if( con.getResponseCode() == HttpURLConnection.HTTP_OK ) {
							result = true;
						}
						con.disconnect();
					} catch( Exception e ) {
						// delivery failed, the cache is kept
					}

					return result;
				}

				@Override
				protected void onPostExecute( Boolean result ) {
					// we may clear the cache only if the message was delivered
					if( result ) {
						clearLogCache( ctx );
					}
				}
			}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}

	// log cache functions

	private static void logToCache( Context ctx, String entry ) {
		// All the cache functions build the same path under getFilesDir(), so they share one file.
		File cache = new File( ctx.getFilesDir(), SERVER_LOG_CACHE );

		// discard the cache if too big
		if( cache.exists() && cache.length() > MAX_CACHE_SIZE ) {
			cache.delete();
		}

		try {
			// FileWriter in append mode creates the file if it is missing, so the cache starts
			// fresh after a delete.
			BufferedWriter bw = new BufferedWriter( new FileWriter( cache, true ) );
			bw.write( entry );
			bw.close();
		} catch( Exception e ) {
			// logging is best effort
		}
	}

	private static URL getLogAsUrl( Context ctx ) {

		try {
			// copy the contents of the cache into a StringBuilder
			StringBuilder cacheContents = new StringBuilder();
			File cache = new File( ctx.getFilesDir(), SERVER_LOG_CACHE );

			if( !cache.exists() ) {
				return null;
			}

			BufferedReader br = new BufferedReader( new FileReader( cache ) );

			String line;
			// readLine drops line endings, so each one is restored with LINE_ENDING.
			while( ( line = br.readLine() ) != null ) {
				cacheContents.append( line ).append( LINE_ENDING );
			}
			br.close();

			// encode the string and return a URL
			return new URL( LOG_SERVER_URL + URLEncoder.encode( cacheContents.toString(), "UTF-8" ) );

		} catch( Exception e ) {
			// Any failure, including an encoding error, yields null, and then sendLog does
			// nothing.
			return null;
		}
	}

	private static void clearLogCache( Context ctx ) {
		File cache = new File( ctx.getFilesDir(), SERVER_LOG_CACHE );
		// The result of delete() is ignored; if the file is already missing, nothing changes.
		cache.delete();
	}
}
