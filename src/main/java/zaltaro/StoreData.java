package zaltaro;

import android.net.Uri;

/**
 * Static store shared by SplashActivity, MainActivity and the layers: how the app was launched,
 * the display size, the content, favourite and history lists and the measured network figures.
 */
public class StoreData {

	/** A display lower than this, in pixels, counts as small. */
	private static final int DISPLAY_HEIGHT_IS_SMALL = 600;

	private static String intent = "icon";
	private static Uri uri = null;
	private static String stringUri = "";
	private static int displayWidth = 0;
	private static int displayHeight = 0;
	private static A3SList serverList = null;
	private static A3SList favoriteList = null;
	private static A3SList historyList = null;
	private static long responseTime = -1;
	private static float mbps = -1;

	public static void setIntent(String content){ intent = content; }
	public static String getIntent(){ return intent; }

	public static void setUri(Uri content){ uri = content; }
	public static Uri getUri(){ return uri; }

	public static void setUri(String content){ stringUri = content; }
	public static String getStringUri(){ return stringUri; }

	public static void setDiaplayWidth(int content){ displayWidth = content; }
	public static int getDisplayWidth(){ return displayWidth; }

	public static void setDisplayHeight(int content){ displayHeight = content; }
	public static int getDisplayHeight(){ return displayHeight; }

	public static int getDiaplayHeightIsSmall(){ return DISPLAY_HEIGHT_IS_SMALL; }

	public static void setA3SListServer(A3SList content){ serverList = content; }
	public static A3SList getA3SListServer(){ return serverList; }

	public static void setA3SListFavorite(A3SList content){ favoriteList = content; }
	public static A3SList getA3SListFavorite(){ return favoriteList; }

	public static void setA3SListHistory(A3SList content){ historyList = content; }
	public static A3SList getA3SListHistory(){ return historyList; }

	/** Average time in ms for the content images to answer; -1 when none was measured. */
	public static void setResponseTime(long content){ responseTime = content; }
	public static long getResponseTime(){ return responseTime; }

	/** Measured download speed in Mbps; -1 when none was measured. */
	public static void setMbps(float content){ mbps = content; }
	public static float getMbps(){ return mbps; }

	/**
	 * The speed is measured on the address that the content list was loaded from.
	 */
	public static String getSpeedTestURL(){
		if(serverList == null)
			return "";
		return serverList.getURL();
	}
}
