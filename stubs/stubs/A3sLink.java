package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The frames that the library's replacement and the 3D-scene server stand-in exchange over TCP:
 * an int length, a kind byte, then the payload. Commands and records inside the payloads use the
 * app's own A3sBlob layouts.
 */
public class A3sLink {

    /** client: stream name; reply: authentication scheme byte, video width and height ints */
    public static final byte HELLO = 1;
    /** client: password; reply: status byte, 0 when accepted */
    public static final byte PASSWORD = 2;
    /** client: command; reply: the command's answer */
    public static final byte EXECUTE = 3;
    /** client: command; no reply */
    public static final byte INFORM = 4;
    /** client: stream byte; reply: status byte, 0 when the stream is open */
    public static final byte OPEN_STREAM = 5;
    /** server: the answer to the last request */
    public static final byte REPLY = 6;
    /** server: records for the data callback */
    public static final byte PUSH = 7;

    public static final byte STREAM_VIDEO = 0;
    public static final byte STREAM_DATA = 1;
    public static final byte STREAM_AUDIO = 2;

    public static class Frame {
        public final byte kind;
        public final byte[] payload;

        Frame(byte kind, byte[] payload) {
            this.kind = kind;
            this.payload = payload;
        }
    }

    public static void write(DataOutputStream out, byte kind, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeInt(payload.length);
            out.writeByte(kind);
            out.write(payload);
            out.flush();
        }
    }

    public static Frame read(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte kind = in.readByte();
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(kind, payload);
    }
}
