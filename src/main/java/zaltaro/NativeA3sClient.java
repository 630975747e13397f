package zaltaro;

import android.util.Log;

/**
 * The JNI interface to provide the following functions: - Controlling A3sClient
 * C++ library (native) - delivering commands to java code from native client
 */
public class NativeA3sClient {
   /**
    * Set the video display mode
    */
   public native int VideoDisplayMode(int mode);

   /**
    * Native method names, signatures and this class's package are bound through JNI, so renaming
    * or moving any of them breaks the link to the library.
    */
   public native int MajorVersion();

   public native int MinorVersion();

   public native int Init(String command);

   public native void UnInit();

   public native int Connect(String hostname, int sndPort, String msgChannel);

   public native int Disconnect();

   public native int ConvertToServerCoordinateX(int x);

   public native int ConvertToServerCoordinateY(int y);

   public native int AuthenticatePass(String pwd);

   public native int AuthenticateUserPass(String userName, String pwd);

   public native int SendCommandInform(byte[] buffer, int size, int reliable);

   /**
    * Execute command and waits for the answer
    * @param buffer Data to send in binary format to server
    * @param size size of the data to send
    * @return answer to command in binary format
    */
   public native byte[] SendCommandExecute(byte[] buffer, int size);

   public native int ReceiveVideo();

   /**
    * The native method receives audio from server and plays it back
    * 
    * @return 0 if it fails; 1 if it works
    */
   public native int ReceiveAudio();

   public native int ReceiveData();

   public native static int OpenGLOnSurfaceCreated();

   public native static int OpenGLOnSurfaceChanged(int w, int h);

   public native static int OpenGLOnDraw();

   /**
    * The method is called when native A3sClient starts
    */
   public static void InitCallback() {
      // The native side calls these static callbacks by name, so their names and signatures must
      // stay fixed as well.
      Log.i("NATIVE", "Native a3s client initialized.");
   }

   /**
    * The method is called when native A3sClient is disconnected
    */
   public static void DisconnectCallback() {
      Log.i("NATIVE", "DisconnectCallback");
      MainActivity.disconnectCallback();
   }

   /**
    * The method is called when native A3sClient receives data from the server
    * @param data received data
    */
   public static void DataCallback(byte[] data) {
      // Each call wraps the received bytes in a new A3sBlob before handing them to MainActivity.
      Log.i("NATIVE", "DataCallback");

      A3sBlob blob = new A3sBlob(data);

      MainActivity.dataCallback(blob);

   }

}
