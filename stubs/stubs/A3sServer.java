/*
 * Serves one project, read from a properties file, on a loopback port: an acceptor thread starts a
 * daemon thread per connection, which reads A3sLink frames and replies to HELLO, PASSWORD,
 * OPEN_STREAM and EXECUTE, while INFORM gets no reply. Session state lives in shared fields that
 * inform changes and execute reads, both under the server's lock. Changes are pushed as records to
 * every client that opened a data stream. Control, once given, lasts controlLength seconds on a
 * timer, and ends early on command 100 or when the holding connection closes.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import zaltaro.A3sBlob;

/**
 * Stand-in for the 3D-scene server, which is not available: it serves the one project that a
 * plain data file describes (stubs/project.properties) on a loopback port, over the frames of
 * {@link A3sLink}. It renders nothing; it keeps the session's state (control, navigation mode,
 * traffic, environment, context, visibility, scenarios, camera) and answers and pushes the records
 * that the app reads, built from the data file and from what earlier commands changed.
 * Run alone: java stubs.A3sServer PORT [DATA_FILE].
 */
public class A3sServer {

    final Properties data;
    private final File baseDir;
    private final ServerSocket serverSocket;
    private final List<DataOutputStream> clients = new ArrayList<>();
    private final Timer controlTimer = new Timer(true);
    private TimerTask controlEnd;
    /** The connection of the client that holds control. */
    private Socket controlHolder;

    byte userControl;
    public byte navigationMode = 5;
    public boolean traffic;
    public boolean environment;
    public int currentContext = 0;
    public int currentVisibility;
    public int camera = -1;
    public final List<Integer> runningScenarios = new ArrayList<>();
    /** What the last navigation started with: road, direction and vehicle, a flypath, a road or a script. */
    public int[] navigation = {};
    /** The last jump to the GPS position: longitude, altitude, latitude. */
    public float[] jumpPosition = null;
    /** The move and look commands under way, -1 when none. */
    public int moving = -1;
    public int looking = -1;
    /** The last pointer command: code, x and y in video coordinates. */
    public int[] pointer = { -1, 0, 0 };

    public A3sServer(int port, File dataFile) throws IOException {
        this(port, load(dataFile), dataFile.getParentFile());
    }

    /** Scene units for one pixel of video, and how near a touch must come to a point icon. */
    static final float SCALE = 0.5f;
    static final float PICK_RADIUS = 10;
    /** Where the view stands: the scene under the middle of the video's bottom edge. */
    public float eyeX = 1000;
    public float eyeZ = 1000;
    /** The last jump, fly around or stop: what, module and item. */
    public String lastView = "";
    public final ForumStore forum;
    public final PhotoStore photos;
    /** The slide shown, -1 when none. */
    public int selectedSlide = -1;

    public A3sServer(int port, Properties data, File baseDir) throws IOException {
        this.data = data;
        this.baseDir = baseDir;
        userControl = (byte) number("control");
        traffic = number("traffic") != 0;
        environment = number("environment") != 0;
        currentVisibility = number("currentVisibility");
        forum = new ForumStore(this);
        photos = new PhotoStore(this);
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "a3s-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static Properties load(File dataFile) throws IOException {
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    public static void main(String[] args) throws Exception {
        A3sServer server = new A3sServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/project.properties"));
        System.out.println("3D-scene server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        controlTimer.cancel();
        synchronized (clients) {
            for (DataOutputStream client : clients)
                client.close();
        }
    }

    String text(String key) {
        return data.getProperty(key, "");
    }

    int number(String key) {
        String value = text(key).trim();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** The entries of a list, each split into its fields. */
    List<String[]> list(String key) {
        List<String[]> entries = new ArrayList<>();
        for (String entry : text(key).split("\\|"))
            if (!entry.trim().isEmpty())
                entries.add(entry.split(";", -1));
        return entries;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "a3s-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            boolean authenticated = text("password").isEmpty();
            while (true) {
                A3sLink.Frame frame = A3sLink.read(in);
                byte[] reply;
                switch (frame.kind) {
                    case A3sLink.HELLO:
                        A3sBlob hello = new A3sBlob();
                        hello.WriteByte((byte) (authenticated ? 0 : 1));
                        hello.WriteInt(number("videoWidth"));
                        hello.WriteInt(number("videoHeight"));
                        reply = hello.buffer;
                        break;
                    case A3sLink.PASSWORD:
                        authenticated = new String(frame.payload, StandardCharsets.UTF_8).equals(text("password"));
                        reply = new byte[] { (byte) (authenticated ? 0 : 1) };
                        break;
                    case A3sLink.OPEN_STREAM:
                        String[] streams = { "video", "data", "audio" };
                        boolean open = authenticated && number(streams[frame.payload[0]]) > 0;
                        if (open && frame.payload[0] == A3sLink.STREAM_DATA) {
                            synchronized (clients) {
                                clients.add(out);
                            }
                        }
                        reply = new byte[] { (byte) (open ? 0 : 1) };
                        break;
                    case A3sLink.EXECUTE:
                        reply = authenticated ? execute(new A3sBlob(frame.payload)) : new byte[] { 1 };
                        break;
                    case A3sLink.INFORM:
                        try {
                            if (authenticated)
                                inform(new A3sBlob(frame.payload), socket);
                        } catch (RuntimeException e) {
                            // a command shorter than its layout is dropped
                        }
                        continue;
                    default:
                        continue;
                }
                A3sLink.write(out, A3sLink.REPLY, reply);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (clients) {
                clients.remove(out);
            }
            releaseControl(socket);
        }
    }

    /** A client that goes away gives up the control that it held. */
    private synchronized void releaseControl(Socket client) {
        try {
            if (controlHolder == client)
                loseControl();
        } catch (IOException e) {
            // no other client to tell
        }
    }

    /** Sends one record, code, int size and payload, to every client with a data stream. */
    void push(int code, byte[] payload) throws IOException {
        A3sBlob record = new A3sBlob();
        record.WriteByte((byte) code);
        record.WriteInt(payload.length);
        byte[] bytes = new byte[record.buffer.length + payload.length];
        System.arraycopy(record.buffer, 0, bytes, 0, record.buffer.length);
        System.arraycopy(payload, 0, bytes, record.buffer.length, payload.length);
        synchronized (clients) {
            for (DataOutputStream client : clients)
                A3sLink.write(client, A3sLink.PUSH, bytes);
        }
    }

    static byte[] intPayload(int value) throws IOException {
        A3sBlob blob = new A3sBlob();
        blob.WriteInt(value);
        return blob.buffer;
    }

    private synchronized byte[] execute(A3sBlob command) throws IOException {
        int type = command.ReadByte();
        int code = command.ReadByte() & 0xff;
        if (type == 0 && code == 90)
            return projectInfo();
        if (type == 1 && code == 102)
            return forum.list();
        if (type == 3)
            return photos.execute(code);
        if (type == 2)
            return slides(code);
        A3sBlob reply = new A3sBlob();
        if (type == 0 && (code == 0x49 || code == 0x89 || code == 0x90)) {
            float[] vector = code == 0x49 ? sceneAt(command.ReadShort(), command.ReadShort())
                    : code == 0x89 ? new float[] { eyeX, 1.6f, eyeZ - 20, 1 } : new float[] { 0, 0, 1, 0 };
            reply.WriteByte((byte) 0);
            reply.WriteByte((byte) 0);
            for (float value : vector)
                reply.WriteFloat(value);
        } else if (type == 0 && code == 89) {
            reply.WriteByte((byte) 0);
            reply.WriteInt(runningScenarios.size());
            for (int scenario : runningScenarios)
                reply.WriteInt(scenario);
        } else
            reply.WriteByte((byte) 1);
        return reply.buffer;
    }

    private synchronized void inform(A3sBlob command, Socket from) throws IOException {
        int type = command.ReadByte();
        int code = command.ReadByte() & 0xff;
        if (type == 1)
            forum.inform(code, command);
        if (type == 2)
            informSlide(code, command);
        if (type == 3)
            photos.inform(code, command);
        if (type != 0)
            return;
        switch (code) {
            case 11:
                if (userControl == 1) {
                    giveControl();
                    controlHolder = from;
                }
                break;
            case 100:
                loseControl();
                break;
            case 18:
                changeMode(5);
                break;
            case 12:
                camera = command.ReadInt();
                break;
            case 13:
                byte[] travel = command.ReadBinary();
                navigation = new int[] { travel[0], travel[1], travel[2] };
                changeMode(6);
                break;
            case 14: case 15: case 17: case 146:
                navigation = new int[] { command.ReadInt() };
                changeMode(code == 146 ? 10 : code - 7);
                break;
            case 16:
                navigation = new int[0];
                changeMode(9);
                break;
            case 21:
                currentContext = command.ReadInt();
                break;
            case 87:
                currentVisibility = command.ReadInt();
                push(0x17, intPayload(currentVisibility));
                break;
            case 88:
                int scenario = command.ReadInt();
                if (scenario < 0)
                    runningScenarios.clear();
                else if (!runningScenarios.contains(scenario))
                    runningScenarios.add(scenario);
                break;
            case 107:
                A3sBlob position = new A3sBlob(command.ReadBinary());
                jumpPosition = new float[] { position.ReadFloat(), position.ReadFloat(), position.ReadFloat() };
                break;
            case 19:
                traffic = !traffic;
                push(traffic ? 0x15 : 0x16, new byte[0]);
                break;
            case 20:
                environment = !environment;
                push(environment ? 0x13 : 0x14, new byte[0]);
                break;
            case 98:
                for (byte action : command.ReadBinary()) {
                    if (action == moving)
                        moving = -1;
                    if (action == looking)
                        looking = -1;
                }
                break;
            case 22: case 23: case 27: case 95:
                pointer = new int[] { code, command.ReadShort(), command.ReadShort() };
                break;
            default:
                if (code <= 5)
                    moving = code;
                else if (code <= 9)
                    looking = code;
                break;
        }
    }

    void changeMode(int mode) throws IOException {
        navigationMode = (byte) mode;
        push(mode, new byte[0]);
    }

    private void giveControl() throws IOException {
        userControl = 3;
        push(3, intPayload(number("controlLength")));
        controlEnd = new TimerTask() {
            @Override
            public void run() {
                synchronized (A3sServer.this) {
                    try {
                        loseControl();
                    } catch (IOException e) {
                        // the client went away
                    }
                }
            }
        };
        controlTimer.schedule(controlEnd, number("controlLength") * 1000L);
    }

    private void loseControl() throws IOException {
        if (userControl != 3)
            return;
        if (controlEnd != null)
            controlEnd.cancel();
        userControl = 1;
        push(1, new byte[0]);
    }

    /** Command (0, 90): the nineteen sections in the order and versions that the app reads. */
    private byte[] projectInfo() throws IOException {
        A3sBlob blob = new A3sBlob();
        blob.WriteByte((byte) 0);
        blob.WriteByte((byte) 0);
        blob.WriteByte((byte) 1);
        blob.WriteShort((short) number("serverMajor"));
        blob.WriteShort((short) number("serverMinor"));
        blob.WriteByte((byte) 1);
        blob.WriteByte((byte) number("video"));
        blob.WriteByte((byte) number("audio"));
        blob.WriteByte((byte) number("data"));
        blob.WriteByte((byte) 1);
        blob.WriteByte(userControl);
        blob.WriteByte((byte) 1);
        blob.StringPack(text("title"));
        blob.StringPack(text("description"));
        blob.StringPack(text("copyright"));
        blob.WriteBinary(text("image").isEmpty() ? new byte[0] : Files.readAllBytes(new File(baseDir, text("image")).toPath()));
        blob.WriteByte((byte) 1);
        blob.WriteChar((char) navigationMode);
        blob.WriteChar((char) (traffic ? 1 : 0));
        blob.WriteChar((char) (environment ? 1 : 0));
        blob.WriteByte((byte) 1);
        blob.WriteShort((short) number("permissions"));
        blob.StringPack(text("adminPassword"));
        blob.WriteByte((byte) number("forumReadOnly"));
        blob.WriteByte((byte) 0);
        blob.WriteByte((byte) number("photoReadOnly"));
        writeNames(blob, "cameras");
        blob.WriteByte((byte) 1);
        blob.WriteInt(list("roads").size());
        for (String[] road : list("roads")) {
            blob.StringPack(road[0]);
            blob.WriteInt(Integer.parseInt(road[1]));
            blob.WriteFloat(Float.parseFloat(road[2]));
            blob.WriteFloat(Float.parseFloat(road[3]));
            blob.WriteFloat(Float.parseFloat(road[4]));
            blob.WriteByte(Byte.parseByte(road[5]));
        }
        blob.WriteByte((byte) 1);
        blob.WriteInt(list("vehicles").size());
        for (String[] vehicle : list("vehicles")) {
            blob.StringPack(vehicle[0]);
            blob.WriteInt(Integer.parseInt(vehicle[1]));
        }
        blob.WriteByte((byte) 1);
        blob.WriteInt(list("flypaths").size());
        for (String[] flypath : list("flypaths")) {
            blob.StringPack(flypath[0]);
            blob.WriteInt(Integer.parseInt(flypath[1]));
            blob.WriteFloat(Float.parseFloat(flypath[2]));
            blob.WriteFloat(Float.parseFloat(flypath[3]));
        }
        blob.WriteByte((byte) 2);
        blob.WriteInt(list("scripts").size());
        for (String[] script : list("scripts"))
            blob.StringPack(script[0]);
        blob.WriteInt(list("animations").size());
        for (String[] animation : list("animations")) {
            blob.StringPack(animation[0]);
            blob.WriteInt(Integer.parseInt(animation[1]));
        }
        writeNames(blob, "scenarios");
        writeNames(blob, "contexts");
        writeNames(blob, "visibility");
        blob.WriteInt(currentVisibility);
        blob.WriteByte((byte) 1);
        writeColors(blob, "slideColors");
        writeSlideList(blob);
        blob.WriteByte((byte) 1);
        writeColors(blob, "forumColors");
        blob.WriteByte((byte) number("opinions"));
        writeDiscussionList(blob);
        blob.WriteByte((byte) 1);
        writeColors(blob, "photoColors");
        writePhotoList(blob);
        blob.WriteByte((byte) 1);
        for (String coordinate : text("coordinates").split(";"))
            blob.WriteFloat(Float.parseFloat(coordinate));
        blob.WriteByte((byte) 1);
        blob.WriteByte((byte) 0);
        return blob.buffer;
    }

    private void writeNames(A3sBlob blob, String key) throws IOException {
        blob.WriteByte((byte) 1);
        blob.WriteInt(list(key).size());
        for (String[] entry : list(key))
            blob.StringPack(entry[0]);
    }

    /** Icon colours: count, then red, green and blue bytes each, the order in which the app draws them. */
    private void writeColors(A3sBlob blob, String key) throws IOException {
        blob.WriteInt(list(key).size());
        for (String[] color : list(key))
            writeColor(blob, color);
    }

    private static void writeColor(A3sBlob blob, String[] color) throws IOException {
        for (int i = 0; i < 3; i++)
            blob.WriteByte((byte) Integer.parseInt(color[i]));
    }

    void writeSlideList(A3sBlob blob) throws IOException {
        blob.WriteInt(list("slides").size());
        for (String[] slide : list("slides")) {
            blob.WriteInt(Integer.parseInt(slide[0]));
            blob.StringPack(slide[1]);
            blob.StringPack(slide[2]);
            blob.WriteDateTime(new java.text.SimpleDateFormat("yyyy/MM/dd").parse(slide[3], new java.text.ParsePosition(0)));
        }
    }

    private String[] slide(int id) {
        for (String[] slide : list("slides"))
            if (Integer.parseInt(slide[0]) == id)
                return slide;
        return null;
    }

    /** Slides (module 2): the list (77) and the selection (82). */
    private byte[] slides(int code) throws IOException {
        A3sBlob reply = new A3sBlob();
        reply.WriteByte((byte) 0);
        if (code == 77) {
            writeSlideList(reply);
        } else if (code == 82) {
            String[] slide = slide(selectedSlide);
            reply.WriteInt(slide == null ? -1 : selectedSlide);
            reply.StringPack(slide == null ? "" : slide[1]);
            reply.StringPack(slide == null ? "" : slide[2]);
            writeColor(reply, list("slideColors").get(0));
            reply.StringPack(slide == null ? "" : slide[3]);
            reply.WriteByte((byte) 0);
        } else {
            reply = new A3sBlob();
            reply.WriteByte((byte) 1);
        }
        return reply.buffer;
    }

    /** Selecting (37, which also jumps to the slide), unselecting, stopping and flying around. */
    private void informSlide(int code, A3sBlob command) throws IOException {
        if (code == 37 || code == 92) {
            selectedSlide = code == 37 ? command.ReadInt() : -1;
            if (code == 37)
                view("jump", 2, selectedSlide);
            push(0x12, new byte[0]);
        } else if (code == 0x87) {
            view("stop", 2, 0);
        } else if (code == 0x85) {
            view("fly", 2, command.ReadInt());
        }
    }

    void writeDiscussionList(A3sBlob blob) throws IOException {
        forum.writeList(blob);
    }

    /** The place in the scene under a touch of the video: on the ground, ahead of the view. */
    float[] sceneAt(int x, int y) {
        return new float[] { eyeX + (x - number("videoWidth") / 2) * SCALE, 0, eyeZ + (number("videoHeight") - y) * SCALE, 1 };
    }

    /** Notes a jump, fly around or stop of the view; a jump moves the view to the item. */
    void view(String what, int module, int id) {
        lastView = what + " " + module + " " + id;
        if (what.equals("jump") && module == 1 && forum.point(id) != null) {
            eyeX = forum.point(id).position[0];
            eyeZ = forum.point(id).position[2] - number("videoHeight") / 2 * SCALE;
        }
    }

    /** Record 0x20: an info message with no payload. */
    public void info(int message) throws IOException {
        push(0x20, new byte[] { (byte) message, 0, 0, 0 });
    }

    void writePhotoList(A3sBlob blob) throws IOException {
        photos.writeList(blob);
    }

    /**
     * The scene spans the project's GPS box: latitude along z, longitude along x, one scene unit
     * for each step of the box divided into videoHeight parts.
     */
    private float[] box() {
        String[] c = text("coordinates").split(";");
        return new float[] { Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]) };
    }

    float[] gpsAt(float x, float z) {
        float[] b = box();
        int parts = number("videoHeight");
        return new float[] { b[0] + (b[2] - b[0]) * z / parts / 4, b[1] + (b[3] - b[1]) * x / parts / 4 };
    }

    /** The scene x and z of a GPS position inside the project, null outside it. */
    float[] sceneAtGps(float latitude, float longitude) {
        float[] b = box();
        if (latitude < b[0] || latitude > b[2] || longitude < b[1] || longitude > b[3])
            return null;
        int parts = number("videoHeight") * 4;
        return new float[] { (longitude - b[1]) / (b[3] - b[1]) * parts, (latitude - b[0]) / (b[2] - b[0]) * parts };
    }
}
