package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltaro.A3sBlob;

/**
 * The photo part of the 3D-scene server stand-in (module 3): photos sent by the app, each with
 * its image, name, author, password, colour and icon placed in the scene, served back in the
 * layouts that PhotoHandler and MainActivity read.
 */
public class PhotoStore {

    public static class Photo {
        public int id;
        public String name, author, password;
        public int red, green, blue;
        public byte[] image;
        public Date date = new Date();
        /** Where the icon stands in the scene. */
        public float x, z;
        public float[] gps;
    }

    private final A3sServer server;
    public final List<Photo> photos = new ArrayList<>();
    private int nextId = 1;
    boolean readOnly;

    PhotoStore(A3sServer server) {
        this.server = server;
        readOnly = server.number("photoReadOnly") != 0;
    }

    /** The list (114) and whether the view stands inside the project (125). */
    byte[] execute(int code) throws IOException {
        A3sBlob reply = new A3sBlob();
        reply.WriteByte((byte) (code == 114 || code == 125 ? 0 : 1));
        if (code == 114)
            writeList(reply);
        else if (code == 125)
            reply.WriteByte((byte) (server.eyeX >= 0 && server.eyeZ >= 0 ? 1 : 0));
        return reply.buffer;
    }

    void writeList(A3sBlob blob) throws IOException {
        blob.WriteInt(photos.size());
        for (Photo photo : photos) {
            blob.WriteInt(photo.id);
            blob.StringPack(photo.name);
            blob.StringPack(photo.author);
            blob.WriteDateTime(photo.date);
            blob.StringPack(photo.password);
            writeColor(blob, photo);
        }
    }

    Photo photo(int id) {
        for (Photo photo : photos)
            if (photo.id == id)
                return photo;
        return null;
    }

    void inform(int code, A3sBlob command) throws IOException {
        switch (code) {
            case 127:
                // The view point as a GPS position: latitude, longitude
                A3sBlob viewpoint = new A3sBlob();
                float[] place = server.gpsAt(server.eyeX, server.eyeZ);
                viewpoint.WriteFloat(place[0]);
                viewpoint.WriteFloat(place[1]);
                server.push(0x28, viewpoint.buffer);
                return;
            case 110:
                float[] touched = server.sceneAt(command.ReadShort(), command.ReadShort());
                for (Photo photo : photos)
                    if (Math.hypot(photo.x - touched[0], photo.z - touched[2]) <= A3sServer.PICK_RADIUS) {
                        A3sBlob record = new A3sBlob();
                        record.WriteInt(photo.id);
                        record.StringPack(photo.name);
                        record.StringPack(photo.author);
                        record.StringPack(photo.password);
                        writeColor(record, photo);
                        record.WriteBinary(photo.image);
                        server.push(0x22, record.buffer);
                        return;
                    }
                return;
            case 112:
                boolean withImage = command.ReadByte() == 1;
                Photo wanted = photo(command.ReadInt());
                A3sBlob record = new A3sBlob();
                record.WriteByte((byte) (wanted == null ? 1 : 0));
                if (wanted != null) {
                    record.StringPack(wanted.name);
                    record.StringPack(wanted.author);
                    record.StringPack(wanted.password);
                    writeColor(record, wanted);
                    record.WriteByte((byte) (withImage ? 1 : 0));
                    if (withImage)
                        record.WriteBinary(wanted.image);
                }
                server.push(0x23, record.buffer);
                return;
            case 116:
                server.view("jump", 3, command.ReadInt());
                return;
            case 0x88:
                server.view("stop", 3, 0);
                return;
            case 0x86:
                server.view("fly", 3, command.ReadInt());
                return;
            default:
                break;
        }
        if (readOnly) {
            server.info(26);
            return;
        }
        Photo photo;
        switch (code) {
            case 109:
                photo = new Photo();
                photo.id = nextId++;
                photo.gps = new float[] { command.ReadFloat(), command.ReadFloat(), command.ReadFloat() };
                command.ReadFloat();
                readColor(command, photo);
                photo.image = command.ReadBinary();
                photo.name = command.StringUnpack();
                photo.author = command.StringUnpack();
                photo.password = command.StringUnpack();
                // The icon stands where the photo was taken, or ahead of the view
                float[] taken = server.sceneAtGps(photo.gps[2], photo.gps[0]);
                photo.x = taken == null ? server.eyeX : taken[0];
                photo.z = taken == null ? server.eyeZ + 20 : taken[1];
                photos.add(photo);
                break;
            case 115:
                photo = photo(command.ReadInt());
                readColor(command, photo);
                photo.name = command.StringUnpack();
                photo.author = command.StringUnpack();
                photo.password = command.StringUnpack();
                break;
            case 111:
                photos.remove(photo(command.ReadInt()));
                break;
            default:
                return;
        }
        server.push(0x24, new byte[0]);
    }

    /** The app writes a colour red first, as it reads one. */
    private static void readColor(A3sBlob command, Photo photo) throws IOException {
        photo.red = command.ReadByte() & 0xff;
        photo.green = command.ReadByte() & 0xff;
        photo.blue = command.ReadByte() & 0xff;
    }

    /** The app reads a colour red first: the first byte becomes the lowest, which it draws as red. */
    private static void writeColor(A3sBlob record, Photo photo) throws IOException {
        record.WriteByte((byte) photo.red);
        record.WriteByte((byte) photo.green);
        record.WriteByte((byte) photo.blue);
    }
}
