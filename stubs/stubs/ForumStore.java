/*
 * Keeps the forum in memory as a list of points, each holding discussions whose comments nest
 * through their replies, with one counter giving ids to points, discussions and comments alike.
 * inform reads a command by its code: selection by touch, a single discussion, an area and the
 * view moves are answered even when the store is read-only. Every other known code is refused with
 * server.info(10) while forumReadOnly is set. Otherwise it changes the store and then pushes 0x1E
 * with an empty body, while unknown codes are dropped without a reply. list and writeList give
 * every discussion of every point as one flat list behind a count.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltaro.A3sBlob;

/**
 * The forum part of the 3D-scene server stand-in (module 1): discussion points placed in the
 * scene, single discussions, areas with their subdiscussions, local opinions, comments and their
 * replies, each stored as the client's commands give them, and sent back in the layouts that
 * zaltaro.Discussion and MainActivity read.
 */
public class ForumStore {

    public static class Comment {
        public int id;
        public String author, content, password;
        public Date date = new Date();
        public final List<Comment> replies = new ArrayList<>();
    }

    public static class Topic {
        public int id;
        public String subject, author, password;
        public Date date = new Date();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static class Point {
        public int id;
        public float[] position;
        public float[] viewpoint;
        public int red, green, blue;
        public int diameter;
        public byte rate;
        public String password = "";
        public final List<Topic> topics = new ArrayList<>();
    }

    private final A3sServer server;
    public final List<Point> points = new ArrayList<>();
    private int nextId = 1;
    boolean readOnly;

    ForumStore(A3sServer server) {
        this.server = server;
        readOnly = server.number("forumReadOnly") != 0;
    }

    /** Command 102: status byte, then the list. */
    byte[] list() throws IOException {
        A3sBlob reply = new A3sBlob();
        reply.WriteByte((byte) 0);
        writeList(reply);
        return reply.buffer;
    }

    /** Every discussion, subdiscussion and local opinion, as parseDiscussionList reads them. */
    void writeList(A3sBlob blob) throws IOException {
        int count = 0;
        for (Point point : points)
            count += point.topics.size();
        blob.WriteInt(count);
        for (Point point : points)
            for (Topic topic : point.topics) {
                blob.WriteInt(topic.id);
                blob.WriteInt(point.id);
                blob.StringPack(topic.author);
                blob.StringPack(topic.subject);
                blob.WriteDateTime(topic.date);
                blob.WriteByte(point.rate);
                blob.WriteByte((byte) (point.diameter > 0 ? 1 : 0));
            }
    }

    void inform(int code, A3sBlob command) throws IOException {
        switch (code) {
            case 72:
                select(command.ReadShort(), command.ReadShort());
                return;
            case 74:
                sendTopic(0x1A, point(command.ReadInt()), command.ReadInt());
                return;
            case 75:
                sendArea(point(command.ReadInt()));
                return;
            case 103:
                server.view("jump", 1, command.ReadInt());
                return;
            case 104:
                server.view("stop", 1, 0);
                return;
            case 0x81:
                server.view("fly", 1, command.ReadInt());
                return;
            default:
                break;
        }
        if (readOnly) {
            server.info(10);
            return;
        }
        Point point;
        Topic topic;
        switch (code) {
            case 32: case 33: case 0x80:
                point = new Point();
                point.id = nextId++;
                point.position = floats(command, 4);
                if (code == 0x80)
                    point.viewpoint = floats(command, 4);
                readColor(command, point);
                String author = command.StringUnpack();
                if (code == 0x80)
                    point.rate = command.ReadByte();
                topic = newTopic(author, command.StringUnpack(), command.StringUnpack(), command.StringUnpack());
                if (code == 33) {
                    point.password = topic.password;
                    point.diameter = command.ReadInt();
                }
                point.topics.add(topic);
                points.add(point);
                break;
            case 36:
                point = point(command.ReadInt());
                point.topics.add(newTopic(command.StringUnpack(), command.StringUnpack(), command.StringUnpack(), command.StringUnpack()));
                break;
            case 35: case 84:
                point = point(command.ReadInt());
                topic = topic(point, command.ReadInt());
                int commentId = command.ReadInt();
                Comment comment = code == 35 ? newComment(command.StringUnpack(), command.StringUnpack(), command.StringUnpack())
                        : find(topic.comments, commentId);
                if (code == 35) {
                    Comment parent = find(topic.comments, commentId);
                    (parent == null ? topic.comments : parent.replies).add(comment);
                } else {
                    comment.author = command.StringUnpack();
                    comment.content = command.StringUnpack();
                    comment.password = command.StringUnpack();
                }
                break;
            case 83: case 105:
                point = point(command.ReadInt());
                topic = topic(point, command.ReadInt());
                byte rate = code == 83 ? command.ReadByte() : 0;
                if (point.rate > 0)
                    point.rate = rate;
                topic.subject = command.StringUnpack();
                topic.password = command.StringUnpack();
                if (code == 83) {
                    readColor(command, point);
                }
                break;
            case 101:
                point = point(command.ReadInt());
                point.password = command.StringUnpack();
                point.diameter = command.ReadInt();
                readColor(command, point);
                break;
            case 108:
                point(command.ReadInt()).diameter = command.ReadInt();
                break;
            case 85: case 86:
                point = point(command.ReadInt());
                topic = topic(point, command.ReadInt());
                int removed = code == 86 ? command.ReadInt() : topic.comments.get(0).id;
                // The first comment is the discussion's message: without it the discussion goes.
                if (removed != topic.comments.get(0).id)
                    remove(topic.comments, removed);
                else if (point.topics.remove(topic) && point.topics.isEmpty())
                    points.remove(point);
                break;
            default:
                return;
        }
        server.push(0x1E, new byte[0]);
    }

    private static float[] floats(A3sBlob command, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = command.ReadFloat();
        return values;
    }

    /** A new discussion; its message is the first comment. */
    private Topic newTopic(String author, String subject, String message, String password) {
        Topic topic = new Topic();
        topic.id = nextId++;
        topic.author = author;
        topic.subject = subject;
        topic.password = password;
        topic.comments.add(newComment(author, message, password));
        return topic;
    }

    private Comment newComment(String author, String content, String password) {
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.author = author;
        comment.content = content;
        comment.password = password;
        return comment;
    }

    Point point(int id) {
        for (Point point : points)
            if (point.id == id)
                return point;
        return null;
    }

    private static Topic topic(Point point, int id) {
        for (Topic topic : point.topics)
            if (topic.id == id)
                return topic;
        return null;
    }

    private static Comment find(List<Comment> comments, int id) {
        for (Comment comment : comments) {
            if (comment.id == id)
                return comment;
            Comment reply = find(comment.replies, id);
            if (reply != null)
                return reply;
        }
        return null;
    }

    private static boolean remove(List<Comment> comments, int id) {
        for (Comment comment : comments)
            if (comment.id == id ? comments.remove(comment) : remove(comment.replies, id))
                return true;
        return false;
    }

    /** The point under a touch: the nearest whose icon, or area, covers the touched place. */
    private void select(int x, int y) throws IOException {
        float[] touched = server.sceneAt(x, y);
        Point nearest = null;
        double best = Double.MAX_VALUE;
        for (Point point : points) {
            double distance = Math.hypot(point.position[0] - touched[0], point.position[2] - touched[2]);
            if (distance <= Math.max(point.diameter / 2.0, A3sServer.PICK_RADIUS) && distance < best) {
                best = distance;
                nearest = point;
            }
        }
        if (nearest == null) {
            server.push(0x1F, new byte[0]);
            return;
        }
        A3sBlob record = new A3sBlob();
        record.WriteInt(nearest.id);
        record.WriteInt(nearest.diameter);
        record.WriteByte(nearest.rate);
        record.StringPack(nearest.password);
        writeColor(record, nearest);
        record.WriteInt(nearest.topics.size());
        for (Topic topic : nearest.topics)
            writeHeader(record, topic, true);
        if (nearest.diameter <= 0 && !nearest.topics.isEmpty())
            writeComments(record, nearest.topics.get(0).comments);
        server.push(0x19, record.buffer);
    }

    private static void readColor(A3sBlob command, Point point) throws IOException {
        point.red = command.ReadByte() & 0xff;
        point.green = command.ReadByte() & 0xff;
        point.blue = command.ReadByte() & 0xff;
    }

    /** Red, green, blue, the order that colours take both ways: the app puts the first byte lowest and draws it as red. */
    private static void writeColor(A3sBlob record, Point point) throws IOException {
        record.WriteByte((byte) point.red);
        record.WriteByte((byte) point.green);
        record.WriteByte((byte) point.blue);
    }

    private static void writeHeader(A3sBlob record, Topic topic, boolean withAuthor) throws IOException {
        record.WriteInt(topic.id);
        record.StringPack(topic.subject);
        if (withAuthor)
            record.StringPack(topic.author);
        record.StringPack(topic.password);
        record.WriteDateTime(topic.date);
    }

    private static void writeComments(A3sBlob record, List<Comment> comments) throws IOException {
        record.WriteInt(comments.size());
        for (Comment comment : comments) {
            record.WriteInt(comment.id);
            record.StringPack(comment.author);
            record.StringPack(comment.content);
            record.StringPack(comment.password);
            record.WriteDateTime(comment.date);
            writeComments(record, comment.replies);
        }
    }

    private void sendTopic(int code, Point point, int topicId) throws IOException {
        A3sBlob record = new A3sBlob();
        Topic topic = point == null ? null : topic(point, topicId);
        if (topic == null) {
            record.WriteByte((byte) 1);
        } else {
            record.WriteByte((byte) 0);
            record.WriteInt(topic.id);
            record.StringPack(topic.subject);
            writeColor(record, point);
            record.StringPack(topic.password);
            record.WriteDateTime(topic.date);
            writeComments(record, topic.comments);
        }
        server.push(code, record.buffer);
    }

    private void sendArea(Point point) throws IOException {
        A3sBlob record = new A3sBlob();
        if (point == null) {
            record.WriteByte((byte) 1);
        } else {
            record.WriteByte((byte) 0);
            record.WriteInt(point.diameter);
            writeColor(record, point);
            record.StringPack(point.password);
            record.WriteInt(point.topics.size());
            for (Topic topic : point.topics)
                writeHeader(record, topic, true);
        }
        server.push(0x1B, record.buffer);
    }
}
