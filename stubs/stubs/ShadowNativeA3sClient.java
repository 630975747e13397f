package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zaltaro.A3sBlob;
import zaltaro.NativeA3sClient;

/**
 * Replacement for the native library a3snative, which is not available: a Robolectric shadow that
 * receives every native method of zaltaro.NativeA3sClient. It talks to a 3D-scene server over TCP
 * with the frames of {@link A3sLink}: it connects, authenticates, executes and informs commands,
 * opens the streams, and a receive thread hands every record that the server pushes to
 * NativeA3sClient.DataCallback on a callback thread of its own, as the library's threads would.
 * Nothing is drawn: the OpenGL methods only note the surface size.
 */
@Implements(NativeA3sClient.class)
public class ShadowNativeA3sClient {

    static final int MAJOR_VERSION = 5;
    static final int MINOR_VERSION = 0;
    private static final int REPLY_TIMEOUT_SECONDS = 10;
    /** Put in place of a reply when the link drops, so that no request waits for nothing. */
    private static final byte[] DROPPED = new byte[0];

    private static int surfaceWidth = 0;
    private static int surfaceHeight = 0;

    private Socket socket;
    private DataOutputStream out;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private ExecutorService callbacks;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int displayMode = 0;
    private boolean disconnectReported = true;
    /** One request waits for its reply at a time, so replies reach the thread that asked. */
    private final Object requestLock = new Object();

    @Implementation
    protected int Init(String command) {
        // The library's licence key is not available: initialisation is always refused.
        return -1;
    }

    @Implementation
    protected void UnInit() {
    }

    @Implementation
    protected int MajorVersion() {
        return MAJOR_VERSION;
    }

    @Implementation
    protected int MinorVersion() {
        return MINOR_VERSION;
    }

    @Implementation
    protected int VideoDisplayMode(int mode) {
        displayMode = mode;
        return 0;
    }

    @Implementation
    protected synchronized int Connect(String hostname, int sndPort, String msgChannel) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostname, sndPort), 5000);
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            replies.clear();
            disconnectReported = false;
            callbacks = Executors.newSingleThreadExecutor();
            Thread receiver = new Thread(() -> receive(in), "a3s-receive");
            receiver.setDaemon(true);
            receiver.start();
            byte[] hello = request(A3sLink.HELLO, msgChannel.getBytes("UTF-8"));
            if (hello == null)
                return -1;
            A3sBlob reader = new A3sBlob(hello);
            int scheme = reader.ReadByte();
            videoWidth = reader.ReadInt();
            videoHeight = reader.ReadInt();
            return scheme;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    private void receive(DataInputStream in) {
        try {
            while (true) {
                A3sLink.Frame frame = A3sLink.read(in);
                if (frame.kind == A3sLink.PUSH) {
                    final byte[] records = frame.payload;
                    callbacks.execute(() -> NativeA3sClient.DataCallback(records));
                } else {
                    replies.add(frame.payload);
                }
            }
        } catch (IOException e) {
            linkDropped();
        }
    }

    private synchronized void linkDropped() {
        close();
        replies.add(DROPPED);
        if (disconnectReported)
            return;
        disconnectReported = true;
        ExecutorService last = callbacks;
        last.execute(NativeA3sClient::DisconnectCallback);
        last.shutdown();
    }

    private synchronized void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already closed
        }
        out = null;
    }

    /** Sends a frame and waits for the server's reply; null when the link is down. */
    private byte[] request(byte kind, byte[] payload) {
        synchronized (requestLock) {
            synchronized (this) {
                if (out == null)
                    return null;
                try {
                    A3sLink.write(out, kind, payload);
                } catch (IOException e) {
                    return null;
                }
            }
            try {
                byte[] reply = replies.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                return reply == DROPPED ? null : reply;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    @Implementation
    protected int Disconnect() {
        linkDropped();
        return 0;
    }

    @Implementation
    protected int AuthenticatePass(String pwd) throws IOException {
        byte[] reply = request(A3sLink.PASSWORD, pwd.getBytes("UTF-8"));
        return (reply != null && reply.length > 0) ? reply[0] : -1;
    }

    @Implementation
    protected int AuthenticateUserPass(String userName, String pwd) throws IOException {
        return AuthenticatePass(userName + "\n" + pwd);
    }

    @Implementation
    protected synchronized int SendCommandInform(byte[] buffer, int size, int reliable) {
        if (out == null)
            return -1;
        byte[] command = new byte[size];
        System.arraycopy(buffer, 0, command, 0, size);
        try {
            A3sLink.write(out, A3sLink.INFORM, command);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected byte[] SendCommandExecute(byte[] buffer, int size) {
        // A size of 0 sends the whole buffer, as Utils.execute and its siblings do.
        byte[] command = buffer;
        if (size > 0) {
            command = new byte[size];
            System.arraycopy(buffer, 0, command, 0, size);
        }
        return request(A3sLink.EXECUTE, command);
    }

    private int openStream(byte stream) {
        byte[] reply = request(A3sLink.OPEN_STREAM, new byte[] { stream });
        return (reply != null && reply.length > 0) ? reply[0] : -1;
    }

    @Implementation
    protected int ReceiveVideo() {
        return openStream(A3sLink.STREAM_VIDEO);
    }

    @Implementation
    protected int ReceiveData() {
        return openStream(A3sLink.STREAM_DATA);
    }

    @Implementation
    protected int ReceiveAudio() {
        return openStream(A3sLink.STREAM_AUDIO);
    }

    /**
     * Maps a view x to the server's video: mode 0 fits the video inside the surface, 1 zooms it
     * to cover the surface, 2 stretches it. Before the surface size is known, x is kept.
     */
    @Implementation
    protected int ConvertToServerCoordinateX(int x) {
        return convert(x, surfaceWidth, videoWidth, surfaceHeight, videoHeight);
    }

    @Implementation
    protected int ConvertToServerCoordinateY(int y) {
        return convert(y, surfaceHeight, videoHeight, surfaceWidth, videoWidth);
    }

    private int convert(int value, int surface, int video, int otherSurface, int otherVideo) {
        if (surface <= 0 || video <= 0 || otherSurface <= 0 || otherVideo <= 0)
            return value;
        double scale = (double) surface / video;
        double otherScale = (double) otherSurface / otherVideo;
        if (displayMode == 0)
            scale = Math.min(scale, otherScale);
        else if (displayMode == 1)
            scale = Math.max(scale, otherScale);
        double offset = (surface - video * scale) / 2;
        return (int) Math.round((value - offset) / scale);
    }

    @Implementation
    protected static int OpenGLOnSurfaceCreated() {
        return 0;
    }

    @Implementation
    protected static int OpenGLOnSurfaceChanged(int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        return 0;
    }

    @Implementation
    protected static int OpenGLOnDraw() {
        return 0;
    }
}
