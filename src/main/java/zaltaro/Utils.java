/*
 * Holds the numeric codes exchanged with a NativeA3sClient, plus the helpers that frame and send
 * them. Each helper builds a message that starts with a type code and a command code, then adds at
 * most one payload (integer, float, string, byte, colour, point or raw bytes), and hands the
 * result to the client. The inform helpers call SendCommandInform and return nothing. The execute
 * helpers call SendCommandExecute and return the reply bytes. Every helper is a synchronized
 * instance method, and a null client turns any call into a no-op.
 */
package zaltaro;

import android.util.Log;

import java.io.IOException;

/**
 * The lock for every synchronized method is the Utils instance itself. Callers that share one
 * instance therefore send one message at a time, while separate instances give no such ordering;
 * the static constants need no instance at all.
 */
public class Utils {

    // Constants related to forum areas
    final static public int FORUM_CREATION_DISCUSSION_START     = 1;
    final static public int FORUM_CREATION_AREA_START           = 2;
    final static public int FORUM_CREATION_DISCUSSION           = 3;
    final static public int FORUM_CREATION_AREA                 = 4;

    /**
     * The five flags take the values 1 through 5 and none of them is 0, so an int left at its
     * default of 0 never matches any flag.
     */
    final static public int FLAG_SCROLL_LIST                    = 1;
    final static public int FLAG_INPUT                          = 2;
    final static public int FLAG_FAVORITE                       = 3;
    final static public int FLAG_HISTORY                        = 4;
    final static public int FLAG_FULLLIST                       = 5;

    /**
     * Sort orders come in pairs: each even value and the odd value after it use the same key in
     * opposite directions. For example, 2 and 3 are title A–Z and Z–A, so value / 2 picks the key
     * (0 date, 1 title, 2 author, 3 rate) and value % 2 picks the direction.
     */
    final static public int LIST_SORT_DATE_RECENT               = 0;
    final static public int LIST_SORT_DATE_OLD                  = 1;
    final static public int LIST_SORT_TITLE_AZ                  = 2;
    final static public int LIST_SORT_TITLE_ZA                  = 3;
    final static public int LIST_SORT_AUTH_AZ                   = 4;
    final static public int LIST_SORT_AUTH_ZA                   = 5;
    final static public int LIST_SORT_RATE_BEST                 = 6;
    final static public int LIST_SORT_RATE_WORST                = 7;

    // Navigation related
    public static final byte UCW_COMMAND_MOVE_IN       = 0;
    /**
     * Movement codes occupy 0–5 and view-rotation codes occupy 6–9. Each direction's look code is
     * its move code plus four: UP 2 becomes 6, RIGHT 5 becomes 9.
     */
    public static final byte UCW_COMMAND_MOVE_OUT      = 1;
    public static final byte UCW_COMMAND_MOVE_UP       = 2;
    public static final byte UCW_COMMAND_MOVE_DOWN     = 3;
    public static final byte UCW_COMMAND_MOVE_LEFT     = 4;
    public static final byte UCW_COMMAND_MOVE_RIGHT    = 5;
    public static final byte UCW_COMMAND_LOOK_UP       = 6;
    public static final byte UCW_COMMAND_LOOK_DOWN     = 7;
    public static final byte UCW_COMMAND_LOOK_LEFT     = 8;
    public static final byte UCW_COMMAND_LOOK_RIGHT    = 9;
    public static final byte UCW_COMMAND_STOP_MOVEMENT = 10;
    public static final byte UCW_COMMAND_TAKE_CONTROL  = 11;
    public static final byte UCW_COMMAND_CHANGE_CAMERA = 12;
    public static final byte UCW_COMMAND_START_TRAVEL  = 13;
    public static final byte UCW_COMMAND_START_FLY     = 14;
    public static final byte UCW_COMMAND_START_DRIVE   = 15;
    public static final byte UCW_COMMAND_START_WALK    = 16;
    public static final byte UCW_COMMAND_EXECUTE_SCRIPT = 17;
    public static final byte UCW_COMMAND_FREE_MODE     = 18;
    public static final byte UCW_COMMAND_TOGGLE_TRAFFIC = 19;
    public static final byte UCW_COMMAND_TOGGLE_ENVIRONMENT = 20;
    public static final byte UCW_COMMAND_CHANGE_CONTEXT = 21;
    public static final byte UCW_COMMAND_MOUSE_LEFT_UP  = 22;
    public static final byte UCW_COMMAND_MOUSE_LEFT_DOWN  = 23;
    public static final byte UCW_COMMAND_MOUSE_RIGHT_UP   = 25;
    public static final byte UCW_COMMAND_MOUSE_RIGHT_DOWN = 26;
    public static final byte UCW_COMMAND_MOUSE_MOVE       = 27;
    public static final byte UCW_COMMAND_KEY_UP           = 28;
    public static final byte UCW_COMMAND_KEY_DOWN           = 29;
    /**
     * The wheel and lose-control codes (99, 100) and the move-mode codes (93, 94) sit far outside
     * the 0–29 range above. All of them still fit in a signed byte, whose largest value is 127.
     */
    public static final byte UCW_COMMAND_MOUSE_WHEEL = 99;
    public static final byte UCW_COMMAND_LOSE_CONTROL = 100;
    public static final byte UCW_COMMAND_MOVEMODE_LOOK = 93;
    public static final byte UCW_COMMAND_MOVEMODE_SPIN = 94;

    // General commands
    public static final byte UCW_COMMAND_JUMP = 95;
    public static final byte UCW_COMMAND_SPEED_UP = 96;
    public static final byte UCW_COMMAND_SPEED_DOWN = 97;

    public static final byte UCW_COMMAND_STOP_COMMAND = 98;

    // Photo commands
    public static final byte UCW_COMMAND_SELECT_PHOTO = 110;
    public static final byte UCW_COMMAND_SET_PHOTO = 109;
    public static final byte UCW_COMMAND_DELETE_PHOTO = 111;
    public static final byte UCW_COMMAND_GET_PHOTO_FROM_LIST = 112;
    /**
     * For the four compass moves plus UPPER and LOWER, each command code equals 116 plus the
     * matching PHOTO_ICON_MOVE_* direction: NORTH 1 gives 117, LOWER 6 gives 122. RESET is the
     * exception: its direction is 0 but its command code is 123, not 116.
     */
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_NORTH = 117;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_WEST = 118;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_EAST = 119;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_SOUTH = 120;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_RESET = 123;
    public static final byte UCW_COMMAND_PHOTO_IN_EDIT_MODE = 124;
    public static final byte UCW_COMMAND_CHECK_PHOTO_LOCATION = 125;
    public static final byte UCW_COMMAND_SET_MOVIE = 126;
    public static final byte UCW_COMMAND_GET_VIEWPOINT = 127;

    public static final byte UCW_COMMAND_FORCE_HORIZONTAL = 113;
    public static final byte UCW_COMMAND_GET_PHOTO_LIST = 114;
    public static final byte UCW_COMMAND_EDIT_PHOTO = 115;
    public static final byte UCW_COMMAND_JUMP_TO_PHOTO = 116;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_UPPER = 121;
    public static final byte UCW_COMMAND_PHOTO_ICON_MOVE_LOWER = 122;


    // Slide commands
    public static final byte UCW_COMMAND_SLIDE_COLOR = 106;


    // Discussion commands
    public static final byte UCW_COMMAND_JUMP_TO_CURRENT_POSITION = 107;
    public static final byte UCW_COMMAND_DISCUSSION_POINT_DIAMETER = 108;
    /**
     * CHANGE_ANNOTATION is 37, inside the shape-editing range rather than beside the other
     * discussion codes in the 100s. Check the whole class for a value before giving it to a new
     * constant.
     */
    public static final byte UCW_COMMAND_CHANGE_ANNOTATION = 37;


    // Green commands
    public static final byte UCW_COMMAND_RE_EDIT = 81;

    /**
     * These section codes 0–5 reuse values that the navigation codes also use: MAIN and MOVE_IN
     * are both 0. A value alone does not say which group it belongs to; every helper here sends
     * the type before the command.
     */
    public static final byte UCW_COMMAND_MAIN = 0;
    public static final byte UCW_COMMAND_FORUM = 1;
    public static final byte UCW_COMMAND_SLIDE = 2;
    public static final byte UCW_COMMAND_PHOTO = 3;
    public static final byte UCW_COMMAND_MOVIE = 4;
    public static final byte UCW_COMMAND_CONFERENCE = 5;

    public static final byte UCW_COMMAND_START_DISCUSSION = 30;
    public static final byte UCW_COMMAND_START_DISCUSSION_AREA = 31;

    public static final byte UCW_COMMAND_SAVE_DISCUSSION = 32;
    public static final byte UCW_COMMAND_SAVE_DISCUSSION_AREA = 33;
    public static final byte UCW_COMMAND_CANCEL_DISCUSSION = 34;
    public static final byte UCW_COMMAND_COMMENT_DISCUSSION = 35;

    /**
     * Conference codes 0–10 overlap both the section codes and the navigation codes in the same
     * way. Their meaning comes only from the code sent beside them.
     */
    public static final byte UCW_COMMAND_CONFERENCE_CHECK_STARTPASS = 0;
    public static final byte UCW_COMMAND_CONFERENCE_CHECK_JOINPASS = 1;
    public static final byte UCW_COMMAND_CONFERENCE_START = 2;
    public static final byte UCW_COMMAND_CONFERENCE_STOP = 3;
    public static final byte UCW_COMMAND_CONFERENCE_JOIN = 4;
    public static final byte UCW_COMMAND_CONFERENCE_SEND_MESSAGE = 5;
    public static final byte UCW_COMMAND_CONFERENCE_SHARE_CONTENT = 6;
    public static final byte UCW_COMMAND_CONFERENCE_NEW_ADMIN = 7;
    public static final byte UCW_COMMAND_CONFERENCE_BLOCK_PARTICIPANT = 8;
    public static final byte UCW_COMMAND_CONFERENCE_GIVE_CONTROL = 9;
    public static final byte UCW_COMMAND_CONFERENCE_TAKE_SNAPSHOT = 10;

    public static final byte UCW_COMMAND_UNSELECT = 92;

    public static final byte UCW_COMMAND_PASSWORD = 91;

    public static final byte UCW_COMMAND_GET_PROJECT_INFO = 90;
    public static final byte UCW_COMMAND_GET_RUNNING_SCENARIOS = 89;
    public static final byte UCW_COMMAND_CHANGE_SCENARIO = 88;
    public static final byte UCW_COMMAND_CHANGE_VISIBILITY = 87;
    public static final byte UCW_COMMAND_DELETE_COMMENT = 86;
    public static final byte UCW_COMMAND_DELETE_DISCUSSION = 85;

    public static final byte UCW_COMMAND_EDIT_DISCUSSION = 83;
    public static final byte UCW_COMMAND_EDIT_DISCUSSION_COMMENT = 84;
    public static final byte UCW_COMMAND_GET_SLIDE_SELECTION = 82;


    public static final byte UCW_COMMAND_CANCEL_SLIDE_EDITION = 80;
    public static final byte UCW_COMMAND_DELETE_SLIDE = 79;
    public static final byte UCW_COMMAND_SLIDE_NAME = 78;
    public static final byte UCW_COMMAND_GET_SLIDE_LIST = 77;
    public static final byte UCW_COMMAND_GET_SLIDE_INFO = 76;
    public static final byte UCW_COMMAND_GET_DISCUSSION_AREA = 75;

    public static final byte UCW_COMMAND_GET_DISCUSSION = 74;
    public static final byte UCW_COMMAND_GET_3D_COORDINATE = 73;
    public static final byte UCW_COMMAND_SELECT_DISCUSSION = 72;

    public static final byte UCW_COMMAND_SHAPE_TEXT = 71;

    public static final byte UCW_COMMAND_FINISH_SHAPE = 70;
    public static final byte UCW_COMMAND_END_TRANSFORMATION = 69;
    public static final byte UCW_COMMAND_SMALLER = 68;
    public static final byte UCW_COMMAND_BIGGER = 67;

    public static final byte UCW_COMMAND_ROTATECOUNTERCLOCK = 66;
    public static final byte UCW_COMMAND_ROTATECLOCK = 65;
    public static final byte UCW_COMMAND_TEXT = 64;
    public static final byte UCW_COMMAND_ELLIPSE = 63;
    public static final byte UCW_COMMAND_ARROW = 62;

    /**
     * The shape tools fill 53 through 63 with no value skipped, but they are declared out of
     * numeric order (TRIANGLE 58 comes after DIAMOND 61). Sort by value when looking for a free
     * code.
     */
    public static final byte UCW_COMMAND_STAR = 60;
    public static final byte UCW_COMMAND_DIAMOND = 61;
    public static final byte UCW_COMMAND_TRIANGLE = 58;
    public static final byte UCW_COMMAND_CROSS = 59;
    public static final byte UCW_COMMAND_RECTANGLE = 57;
    public static final byte UCW_COMMAND_CLOSEDLINE = 56;
    public static final byte UCW_COMMAND_LINE = 55;
    public static final byte UCW_COMMAND_POLYGON = 54;
    public static final byte UCW_COMMAND_POLYLINE = 53;
    public static final byte UCW_COMMAND_SELECTION = 52;
    public static final byte UCW_COMMAND_CONTOUR_COLOR = 51;
    public static final byte UCW_COMMAND_INNER_COLOR = 50;

    /**
     * The widths 2, 4 and 8 map to the codes 47, 48 and 49. A width must be converted through
     * these names and never sent as the number itself.
     */
    public static final byte UCW_COMMAND_CONTOURWIDTH_2 = 47;
    public static final byte UCW_COMMAND_CONTOURWIDTH_4 = 48;
    public static final byte UCW_COMMAND_CONTOURWIDTH_8 = 49;
    public static final byte UCW_COMMAND_CONTOURSTYLE_CONTOURFILL = 44;
    public static final byte UCW_COMMAND_CONTOURSTYLE_CONTOURONLY = 45;
    public static final byte UCW_COMMAND_CONTOURSTYLE_FILLONLY = 46;
    public static final byte UCW_COMMAND_ALPHA_INNER = 43;
    public static final byte UCW_COMMAND_ALPHA_CONTOUR = 42;
    public static final byte UCW_COMMAND_COPY_SHAPE = 39;
    public static final byte UCW_COMMAND_DELETE_SHAPE = 40;
    public static final byte UCW_COMMAND_END_EDITION = 41;
    public static final byte UCW_COMMAND_CREATE_EDIT = 38;
    public static final byte UCW_COMMAND_ADD_SUBDISCUSSION = 36;

    public static final byte UCW_COMMAND_GET_DISCUSSION_LIST = 102;
    public static final byte UCW_COMMAND_JUMPTO_DISCUSSION = 103;
    public static final byte UCW_COMMAND_STOPSPIN_DISCUSSION = 104;
    public static final byte UCW_COMMAND_EDIT_SUBDISCUSSION = 105;

    // TODO Sort following codes by number

    public static final int UCW_COMMAND_UPDATE_CLICKDOWN_POINT = 130;

    /**
     * From 128 upward the codes are declared int, because a Java byte only reaches 127. Passing
     * one to a helper whose command parameter is a byte needs a cast, which keeps the low eight
     * bits: (byte) 130 is -126, bit pattern 0x82.
     */
    public static final int UCW_COMMAND_FLYAROUND_DISCUSSION = 129;
    public static final int UCW_COMMAND_SAVE_LOCAL_OPINION = 128;



    /**
     * EDIT_DISCUSSION_AREA is 101, below 128, so it remains a byte even though it sits among the
     * int codes.
     */
    public static final byte UCW_COMMAND_EDIT_DISCUSSION_AREA = 101;



    public static final int UCW_COMMAND_GET_3D_POSITION = 137;



    public static final int UCW_COMMAND_STOPSPIN_PHOTO = 136;
    public static final int UCW_COMMAND_STOPSPIN_SLIDE = 135;

    public static final int UCW_COMMAND_SLIDE_AUTHOR = 132;

    public static final int UCW_COMMAND_FLYAROUND_PHOTO = 134;
    public static final int UCW_COMMAND_FLYAROUND_SLIDE = 133;



    public static final int UCW_COMMAND_PINCH_INOUT = 131;


    public static final int UCW_COMMAND_INIT_COMMAND = 139;


    /**
     * 144 to 146 are int for the same reason as the other codes above 127. No command code in this
     * class exceeds 146.
     */
    public static final int UCW_COMMAND_GET_3D_VIEWPOINT = 144;
    public static final int UCW_COMMAND_GET_SCRIPT = 145;
    public static final int UCW_COMMAND_START_ANIMATION = 146;



    // Notification codes

    public static final byte UCW_NOTIFY_NAVIGATION_FREE         = 5;
    public static final byte UCW_NOTIFY_NAVIGATION_TRAVEL       = 6;
    public static final byte UCW_NOTIFY_NAVIGATION_FLY          = 7;
    public static final byte UCW_NOTIFY_NAVIGATION_DRIVE        = 8;
    public static final byte UCW_NOTIFY_NAVIGATION_WALK         = 9;
    public static final byte UCW_NOTIFY_NAVIGATION_SCRIPT       = 10;

    public static final byte UCW_NOTIFY_CONTROL_NONE            = 0;
    public static final byte UCW_NOTIFY_CONTROL_SINGLE_NOCONTROL       = 1;
    public static final byte UCW_NOTIFY_CONTROL_SINGLE_WAITCONTROL       = 2;
    public static final byte UCW_NOTIFY_CONTROL_SINGLE_HASCONTROL       = 3;
    public static final byte UCW_NOTIFY_CONTROL_SINGLE_CANCONTROL       = 3;
    public static final byte UCW_NOTIFY_CONTROL_ALL             = 4;


    /**
     * Forum notifications use 11–14 and slide notifications 15–18. Later notify codes up to 49 are
     * declared out of numeric order, so scan the whole block before adding one.
     */
    public static final byte UCW_NOTIFY_FORUM_DISCUSSION_OPEN       = 11;
    public static final byte UCW_NOTIFY_FORUM_DISCUSSION_AREA_OPEN  = 12;
    public static final byte UCW_NOTIFY_FORUM_DISCUSSION_CREATE     = 13;
    public static final byte UCW_NOTIFY_FORUM_READ_ONLY             = 14;

    public static final byte UCW_NOTIFY_SLIDE_LIST_CHANGED      = 15;
    public static final byte UCW_NOTIFY_SLIDE_SHAPE_CHANGED     = 16;
    public static final byte UCW_NOTIFY_SLIDE_UNAVAILABLE       = 17;
    public static final byte UCW_NOTIFY_SLIDE_SELECTION_CHANGED = 18;
    public static final byte UCW_NOTIFY_SLIDE_READ_ONLY = 29;
    public static final byte UCW_NOTIFY_GET_DISCUSSION = 26;
    public static final byte UCW_NOTIFY_GET_DISCUSSION_AREA = 27;

    public static final byte UCW_NOTIFY_GET_VIEWPOINT = 40;

    public static final byte UCW_NOTIFY_ENVIRONMENT_STARTED = 19;
    public static final byte UCW_NOTIFY_ENVIRONMENT_STOPPED = 20;
    public static final byte UCW_NOTIFY_TRAFFIC_STARTED     = 21;
    public static final byte UCW_NOTIFY_TRAFFIC_STOPPED     = 22;

    public static final byte UCW_NOTIFY_VISIBILITY_CHANGED      = 23;


    public static final byte UCW_NOTIFY_SCENARIO_CHANGED = 24;
    public static final byte UCW_NOTIFY_SELECT_DISCUSSION = 25;
    public static final byte UCW_NOTIFY_ADD_SUBDISCUSSION = 28;
    public static final byte UCW_NOTIFY_NO_SELECT_DISCUSSION = 31;
    public static final byte UCW_NOTIFY_DISCUSSION_LIST_CHANGED = 30;


    public static final byte UCW_NOTIFY_SELECT_PHOTO = 34;
    public static final byte UCW_NOTIFY_GET_PHOTO = 35;


    public static final byte UCW_NOTIFY_PHOTO_LIST_CHANGED = 36;
    public static final byte UCW_NOTIFY_PHOTO_READ_ONLY = 37;

    public static final byte UCW_NOTIFY_PHOTO_ICON_POSITION = 39;

    public static final byte UCW_NOTIFY_LOCK_HORIZONTAL = 38;



    public static final byte UCW_NOTIFY_ADD_INFO_MSG = 32;
    public static final byte UCW_NOTIFY_CLEAR_INFO_MSG = 33;




    public static final byte UCW_NOTIFY_CONFERENCE_STARTED = 44;

    public static final byte UCW_NOTIFY_CONFERENCE_JOIN = 43;

    public static final byte UCW_NOTIFY_CONFERENCE_STOPPED = 45;



    public static final byte UCW_NOTIFY_CONFERENCE_USERS = 46;
    public static final byte UCW_NOTIFY_CONFERENCE_NEW_MESSAGE = 47;


    public static final byte UCW_NOTIFY_CONFERENCE_SNAPSHOT = 49;
    public static final byte UCW_NOTIFY_CONFERENCE_NEW_ADMIN = 48;

    public static final byte UCW_NOTIFY_CONFERENCE_CHECK_STARTPASS = 41;


    public static final byte UCW_NOTIFY_CONFERENCE_CHECK_JOINPASS = 42;
    /**
     * Project-info keys start at 1 and run 1 through 19 with none skipped.
     */
    public static final byte UCW_PROJECTINFO_VERSION = 1;
    public static final byte UCW_PROJECTINFO_STREAMS = 2;
    public static final byte UCW_PROJECTINFO_CONTROLSCHEME = 3;

    public static final byte UCW_PROJECTINFO_DETAILS = 4;

    public static final byte UCW_PROJECTINFO_SIMULATIONSTATUS = 5;

    public static final byte UCW_PROJECTINFO_PERMISSIONS = 6;
    public static final byte UCW_PROJECTINFO_CAMERAS = 7;
    public static final byte UCW_PROJECTINFO_ROADS = 8;
    public static final byte UCW_PROJECTINFO_VEHICLES = 9;
    public static final byte UCW_PROJECTINFO_FLYPATHS = 10;
    public static final byte UCW_PROJECTINFO_SCRIPTS = 11;

    public static final byte UCW_PROJECTINFO_SCENARII = 12;
    public static final byte UCW_PROJECTINFO_CONTEXTS = 13;
    public static final byte UCW_PROJECTINFO_MODELVISIBILITY = 14;
    public static final byte UCW_PROJECTINFO_SLIDES = 15;
    public static final byte UCW_PROJECTINFO_FORUM = 16;
    public static final byte UCW_PROJECTINFO_PHOTO = 17;
    public static final byte UCW_PROJECTINFO_COORDINATES = 18;
    public static final byte UCW_PROJECTINFO_CONFERENCE = 19;


    /**
     * The count equals the highest key because the keys are exactly 1 through 19. A loop from 1 up
     * to and including this count visits each key once; note that the count is a short while the
     * keys are bytes.
     */
    public static final short UCW_PROJECTINFO_COUNT = 19;

    // PHOTO control directions
    public static final int PHOTO_ICON_MOVE_NORTH = 1;
    /**
     * The directions form the range 0 to 6, with RESET as 0. They can therefore index a
     * seven-entry array directly.
     */
    public static final int PHOTO_ICON_MOVE_SOUTH = 4;
    public static final int PHOTO_ICON_MOVE_WEST = 2;
    public static final int PHOTO_ICON_MOVE_EAST = 3;

    public static final int PHOTO_ICON_MOVE_LOWER = 6;
    public static final int PHOTO_ICON_MOVE_UPPER = 5;
    public static final int PHOTO_ICON_MOVE_RESET = 0;




    // string from utf-8
    public String from_utf8(byte[] utf8, int size) {
        // Decodes only the first size bytes, using the platform default charset, which is UTF-8 on
        // Android. A buffer longer than the text can be passed along with the real length. A
        // negative size, or one larger than utf8.length, throws IndexOutOfBoundsException. The
        // method reads no instance state.
        return new String(utf8, 0, size);
    }

    // commands with no parameters
    public synchronized void inform(NativeA3sClient Client, byte type, byte command) throws IOException {
        // With a null client the method returns quietly, without sending or throwing. All the
        // other helpers guard the client the same way.
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            // The codes are widened to char and written with WriteChar, whereas informXY,
            // tryInformXY and the execute helpers use WriteByte. How each writer lays out its
            // value is decided by A3sBlob, so keep the same writer when moving a command to
            // another helper.
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // blob.buffer.length is passed as the size, so the message covers the whole array
            // A3sBlob holds. The last argument is 0, as in every inform helper except tryInformXY.
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with integer parameter
    public synchronized void informInteger(NativeA3sClient Client, byte type, byte command, int value) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // The integer follows the two codes, so the message order is type, command, value.
            blob.WriteInt(value);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with String parameter
    public synchronized void informString(NativeA3sClient Client, byte type, byte command, String value) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // The string goes in through StringPack rather than a plain character write. How its
            // length is marked is left to A3sBlob.
            blob.StringPack(value);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with float parameter
    public synchronized void informFloat(NativeA3sClient Client, byte type, byte command, float value) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // The float follows the two codes; its byte layout is whatever A3sBlob.WriteFloat
            // produces.
            blob.WriteFloat(value);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with x and y
    public synchronized void informXY(NativeA3sClient Client, byte type, byte command, short x, short y) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            // The codes are written as bytes, then x and then y as shorts. The receiver must read
            // the point in that order.
            blob.WriteByte(type);
            blob.WriteByte(command);
            blob.WriteShort(x);
            blob.WriteShort(y);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with x and y
    public synchronized void tryInformXY(NativeA3sClient Client, byte type, byte command, short x, short y) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteByte(type);
            blob.WriteByte(command);
            blob.WriteShort(x);
            blob.WriteShort(y);
            // The only difference from informXY is the third argument, 1 instead of 0. When the
            // point layout changes, both methods must be changed together.
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 1);
        }
    }

    // commands with byte parameter
    public synchronized void informByte(NativeA3sClient Client, byte type, byte command, byte value) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // The byte is widened to char like the codes, and the cast sign-extends. A value of -1
            // becomes char 0xFFFF, while 0 to 127 keep their value.
            blob.WriteChar((char) value);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with binary parameter (blob format)
    public synchronized void informBytes(NativeA3sClient Client, byte type, byte command, byte[] bytes) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // The array is added with WriteBinary, so any length marking comes from A3sBlob. This
            // differs from executeBytes, which copies the bytes raw.
            blob.WriteBinary(bytes);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with RGB parameter (3 byte)
    public synchronized void informColor(NativeA3sClient Client, byte type, byte command, byte R, byte G, byte B) throws IOException {
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteChar((char) type);
            blob.WriteChar((char) command);
            // Channels above 127 arrive as negative bytes: 200 is passed as (byte) -56, and the
            // char cast turns that into 0xFFC8. The order on the wire is R, then G, then B.
            blob.WriteChar((char) R);
            blob.WriteChar((char) G);
            blob.WriteChar((char) B);
            Client.SendCommandInform(blob.buffer, blob.buffer.length, 0);
        }
    }

    // commands with no parameters
    public synchronized byte[] execute(NativeA3sClient Client, byte type, byte command) throws IOException {
        // The result stays null unless a client is present, so callers must handle a null reply as
        // well as any reply SendCommandExecute gives.
        byte[] result = null;
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            Log.i("Utils", "Blob Created");
            blob.WriteByte(type);
            blob.WriteByte(command);
            Log.i("Utils", "Blob type and command written");
            // SendCommandExecute receives the buffer with no explicit length and 0 as its flag.
            // Its reply is returned unchanged.
            result = Client.SendCommandExecute(blob.buffer, 0);
        }
        return result;
    }



    // commands with binary parameter (no blob)
    public synchronized byte[] executeBytes(NativeA3sClient Client, byte type, byte command, byte[] bytes) throws IOException {
        byte[] result = null;
        // A null client skips everything and returns null. A null bytes array with a non-null
        // client throws NullPointerException at bytes.length before anything is sent.
        if (Client != null) {
            // Add type and command at beginning of bytes
            byte[] blob = new byte[bytes.length + 2];
            blob[0] = type;
            blob[1] = command;
            System.arraycopy(bytes, 0, blob, 2, bytes.length);
            Log.i("Utils", "Bytes prepared to be sent");
            // The raw array goes to SendCommandExecute with flag 0, the same way as execute and
            // executeXY.
            result = Client.SendCommandExecute(blob, 0);
        }
        return result;
    }


    // commands with x and y
    public synchronized byte[] executeXY(NativeA3sClient Client, byte type, byte command, short x, short y) throws IOException {
        // Returns null when Client is null; otherwise it returns the reply to the point message.
        byte[] result = null;
        if (Client != null) {
            A3sBlob blob = new A3sBlob();
            blob.WriteByte(type);
            blob.WriteByte(command);
            blob.WriteShort(x);
            blob.WriteShort(y);
            // The layout is the same as informXY (byte codes, then x, then y), but this call waits
            // for and returns the reply bytes.
            result = Client.SendCommandExecute(blob.buffer, 0);
        }
        return result;
    }
}
