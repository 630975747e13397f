package zaltaro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers that load text or images from a URL or from storage. Errors are logged and turned
 * into an empty string or a null bitmap, never thrown. The success flag is one static field shared
 * by both string overloads, so it only describes whichever call finished last.
 */
public class HTTPDownloader {
   /**
    * Whether the last string download succeeded
    */
   private static boolean fileExistence = true;
   /**
    * The maximum size of downloaded images
    */
   static final int IMAGE_MAX_SIZE = 500;

   /**
    * Download the file from the Internet or local storage, and convert it to string.
    * @param splashActivity splash activity
    * @param accessURL file's URL or local file name
    * @param online true to download from the URL; false to read a local file
    * @return downloaded string
    */
   public static String DownloadAsString(SplashActivity splashActivity, String accessURL, boolean online) {
      // Stays empty on any failure. An empty file also gives "", so callers tell the two apart
      // with FileExistence().
      String result = "";
      try {
         Handler handler = splashActivity.getProgressDialogHandler();
         int downloadedLineCount = 0;
               
         StringBuilder sb = new StringBuilder();
         
         BufferedReader bufferedReader = null;
         if (online) {
             // A malformed URL throws MalformedURLException, which is an IOException, so it ends
             // in the last catch.
             URL srcUrl = new URL(accessURL);
             HttpURLConnection httpConnection = (HttpURLConnection) srcUrl.openConnection();
             // Connecting and reading each time out after 5000 ms, so a stalled server ends in an
             // IOException rather than a hang.
             httpConnection.setConnectTimeout(5000);
             httpConnection.setReadTimeout(5000);
              
             bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.
                      getInputStream()));
         } else {
             // openFileInput takes a bare file name in the app's private storage. A name with a
             // path separator throws IllegalArgumentException, which the first catch handles.
             bufferedReader = new BufferedReader(new InputStreamReader(splashActivity.openFileInput(accessURL)));
         }
         
         String line;
         
         // readLine drops the line breaks, so a file holding "a", newline, "b" comes back as "ab".
         while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
            ++downloadedLineCount;
         }
         
         // Report the number of downloaded lines to the progress dialog
         Message msg = new Message();
         // Sent once, after the whole file is read, with what = 0 and the line count in arg1.
         // Nothing is sent if reading fails.
         msg.what = 0;
         msg.arg1 = downloadedLineCount;
         handler.sendMessage(msg);

         bufferedReader.close();
         result = sb.toString();
         // Set only after a full read. Each catch below sets it false.
         fileExistence = true;
      } catch (IllegalArgumentException e) {
         Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsString @ SplashActivity");
         fileExistence = false;
      } catch (FileNotFoundException e) {
         Log.e("FileNotFoundException", String.format("File(%s) is not found", accessURL));
         fileExistence = false;
      } catch (IOException e) {
         Log.e("IOException", String.format("IO exception occurs @ HTTPDownloader (%s)", accessURL));
         fileExistence = false;
      }

      return result;
   }

   /**
    * Download the file from the Internet or local storage, and convert it to string.
    * @param activity main activity
    * @param accessURL file's URL or local file name
    * @param online true to download from the URL; false to read a local file
    * @return downloaded string
    */
   public static String DownloadAsString(MainActivity activity, String accessURL, boolean online) {
      // Same as the SplashActivity overload, but without the progress message.
      String result = "";
      try {
               
         StringBuilder sb = new StringBuilder();
         
         BufferedReader bufferedReader = null;
         if (online) {
             URL srcUrl = new URL(accessURL);
             HttpURLConnection httpConnection = (HttpURLConnection) srcUrl.openConnection();
             httpConnection.setConnectTimeout(5000);
             httpConnection.setReadTimeout(5000);
              
             bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.
                      getInputStream()));
         } else {
             bufferedReader = new BufferedReader(new InputStreamReader(activity.openFileInput(accessURL)));
         }
         
         String line;
         
         while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
         }
         
         bufferedReader.close();
         result = sb.toString();
         fileExistence = true;
      } catch (IllegalArgumentException e) {
         Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsString @ MainActivity");
         fileExistence = false;
      } catch (FileNotFoundException e) {
         Log.e("FileNotFoundException", String.format("File(%s) is not found", accessURL));
         fileExistence = false;
      } catch (IOException e) {
         Log.e("IOException", String.format("IO exception occurs @ HTTPDownloader (%s)", accessURL));
         fileExistence = false;
      }

      return result;
   }
   
   /**
    * Download the file from the Internet, and convert it to image.
    * @param fileURL file's URL
    * @return downloaded image
    */
   public static Bitmap DownloadAsImage(String fileURL) {
      // Stays null if the data cannot be decoded or any listed error occurs. This method does not
      // change the flag read by FileExistence.
      Bitmap resultBitmap = null;

      try {
         URL url = new URL(fileURL);
         HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
         httpConnection.setConnectTimeout(5000);
         httpConnection.setReadTimeout(5000);

         // decodeStream returns null rather than throwing when the data is not an image.
         InputStream imageStream = httpConnection.getInputStream();
         Bitmap originalImage = BitmapFactory.decodeStream(imageStream);
         imageStream.close();
         httpConnection.disconnect();

         if (originalImage != null) {
            // Convert to 16 bit colors (RGB_565)
            Bitmap resizedOriginal = originalImage.copy(Bitmap.Config.RGB_565, false);
             
            float currentHeight = resizedOriginal.getHeight();
            float currentWidth = resizedOriginal.getWidth();
            float bitmapHeight = 0;
            float bitmapWidth = 0;

            // Scaling keeps the aspect ratio and caps the longer side at IMAGE_MAX_SIZE. Images
            // already within the cap keep their size, and a square image takes this branch.
            if (currentHeight >= currentWidth) {
               // When the height is larger than the width
               
               // Shrink the image to the maximum size
               if (currentHeight > IMAGE_MAX_SIZE) {
                  bitmapHeight = IMAGE_MAX_SIZE;
                  // For example, 800 wide by 1000 high becomes 400 by 500.
                  bitmapWidth = (currentWidth * bitmapHeight) / currentHeight;
               } else {
                  bitmapHeight = currentHeight;
                  bitmapWidth = currentWidth;
               }
            } else {
               // When the width is larger than the height
               
               // Shrink the image to the maximum size
               if (currentWidth > IMAGE_MAX_SIZE) {
                  bitmapWidth = IMAGE_MAX_SIZE;
                  // For example, 1200 wide by 300 high becomes 500 by 125.
                  bitmapHeight = (currentHeight * bitmapWidth) / currentWidth;
               } else {
                  bitmapHeight = currentHeight;
                  bitmapWidth = currentWidth;
               } 
            }

            // Sizes are truncated to whole pixels. With filter false, scaling does not smooth the
            // result.
            resultBitmap = Bitmap.createScaledBitmap(resizedOriginal, (int) bitmapWidth, (int) bitmapHeight, false);
         }
         
      } catch (IllegalArgumentException e) {
         Log.e("IllegalArgumentException", "Connection timeout occurs @ DownloadAsImage");
      } catch (FileNotFoundException e) {
         Log.e("FileNotFoundException", String.format("File(%s) is not found @ DownloadAsImage", fileURL));
      } catch (IOException e) {
         Log.e("IOException", String.format("image cannot get from web (%s) @ DownloadAsImage", fileURL));
      }

      return resultBitmap;
   }
   
   /**
    * Get the image from local file.
    * @param filePath file path
    * @return loaded image
    */
   public static Bitmap DownloadAsImageFromLocal(String filePath) {
      // Same decoding and scaling as DownloadAsImage, but from a filesystem path rather than a
      // URL.
      Bitmap resultBitmap = null;

      try {
    	 BufferedInputStream bInputStream = new BufferedInputStream(new FileInputStream(filePath));
         Bitmap originalImage = BitmapFactory.decodeStream(bInputStream);
         // The stream is closed right after decoding, and the scaling below works on the decoded
         // bitmap only.
         bInputStream.close();

         if (originalImage != null) {
            // Convert to 16 bit colors (RGB_565)
            Bitmap resizedOriginal = originalImage.copy(Bitmap.Config.RGB_565, false);
             
            float currentHeight = resizedOriginal.getHeight();
            float currentWidth = resizedOriginal.getWidth();
            float bitmapHeight = 0;
            float bitmapWidth = 0;

            if (currentHeight >= currentWidth) {
               // When the height is larger than the width
               
               // Shrink the image to the maximum size
               if (currentHeight > IMAGE_MAX_SIZE) {
                  bitmapHeight = IMAGE_MAX_SIZE;
                  bitmapWidth = (currentWidth * bitmapHeight) / currentHeight;
               } else {
                  bitmapHeight = currentHeight;
                  bitmapWidth = currentWidth;
               }
            } else {
               // When the width is larger than the height
               
               // Shrink the image to the maximum size
               if (currentWidth > IMAGE_MAX_SIZE) {
                  bitmapWidth = IMAGE_MAX_SIZE;
                  bitmapHeight = (currentHeight * bitmapWidth) / currentWidth;
               } else {
                  bitmapHeight = currentHeight;
                  bitmapWidth = currentWidth;
               } 
            }

            resultBitmap = Bitmap.createScaledBitmap(resizedOriginal, (int) bitmapWidth, (int) bitmapHeight, false);
         }

      } catch (FileNotFoundException e) {
         Log.e("FileNotFoundException", String.format("File(%s) is not found @ DownloadAsImageFromLocal", filePath));
      } catch (Exception e) {
    	  // Any other failure, including one raised while copying or scaling, ends here and
    	  // returns null.
    	  Log.e("Exception", "image cannot get from gallery");
      }

      return resultBitmap;
   }
   
   /**
    * @return whether the last string download succeeded
    */
   public static boolean FileExistence() {
      // Starts true, and afterwards reflects only the most recent string load.
      return fileExistence;
   }
}
