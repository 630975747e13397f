package zaltaro;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Loads the content list, favourites and history, and keeps files in the app's private storage.
 */
public class FileManager {

	private static final String TAG = "FileManager";

	/**
	 * Loads a list from an http URL or from a file in private storage. With a progress handler the
	 * splash screen's HTTPDownloader reports the line count to it; without one the file is read
	 * here. The last argument is not used.
	 * @return the text, or "" when it cannot be read
	 */
	public static String OpenAsString(Context ctx, String name, Handler progressHandler, int unused){
		boolean online = name.startsWith("http://") || name.startsWith("https://");
		if(progressHandler != null)
			return HTTPDownloader.DownloadAsString((SplashActivity) ctx, name, online);
		if(online)
			return "";
		StringBuilder sb = new StringBuilder();
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(name)));
			String line;
			while((line = reader.readLine()) != null)
				sb.append(line);
			reader.close();
		}catch(IOException e){
			Log.i(TAG, String.format("File(%s) is not found", name));
		}
		return sb.toString();
	}

	/**
	 * Writes bytes to a file in private storage.
	 * @param mode a Context.MODE_* value
	 * @return true when written
	 */
	public static boolean Save(Context ctx, String name, byte[] data, int mode){
		try{
			FileOutputStream out = ctx.openFileOutput(name, mode);
			out.write(data);
			out.close();
			return true;
		}catch(IOException e){
			Log.e(TAG, String.format("File(%s) cannot be saved", name));
			return false;
		}
	}

	public static boolean Delete(Context ctx, String name){
		if(name == null || name.length() == 0)
			return false;
		return ctx.deleteFile(name);
	}
}
