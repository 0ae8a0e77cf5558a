package ru.talvovan.app_288000059642.network;

import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Type codes of the protocol and their error codes. A type code packs a base type (low 16 bits)
 * and a sub type (high 16 bits): code(3, 65) is the object store 65 of base 3. A status line
 * names them hour (base) and minute (sub). Base type 1 and 2 codes are the plain numbers 1 and 2.
 */
public class NetworkCodes {

    /** Sub type of the contact list object (base 3). */
    public static final int TYPE_CONTACTS = 1;
    /** The same sub type under the name the contacts editor uses. */
    public static final int codeBase = TYPE_CONTACTS;
    /** Sub type of the main session object (base 5). */
    public static final int TYPE_OTHER = 4;
    /** Object store of the forums the user can read (base 3). */
    public static final int FORUMS_STORE = 36;

    // Sub types announced with message 66 (an object store changed).
    public static final int FORUMS_STATE_CODE = 36;
    public static final int FORUMS_UPDATE = 36;
    public static final int STATUS_CHANGED = 37;
    public static final int SERVICE_STATE_CHANGED = 335;
    public static final int SESSION_CHANGED = 335;
    public static final int SYNC_COMPLETE = 335;
    public static final int state = 335;

    /** Packet length flag of a compressed packet. */
    private static final int COMPRESSED_FLAG = 0x80000000;

    // --- packing ---

    public static int code(int baseType, int subType) {
        return (subType << 16) | (baseType & 0xFFFF);
    }

    public static int combine(int baseType, int subType) { return code(baseType, subType); }
    public static int encode(int baseType, int subType) { return code(baseType, subType); }
    public static int buildCode(int baseType, int subType) { return code(baseType, subType); }
    public static int buildCommand(int baseType, int subType) { return code(baseType, subType); }
    public static int buildKey(int baseType, int subType) { return code(baseType, subType); }
    public static int buildObjectKey(int baseType, int subType) { return code(baseType, subType); }
    public static int codeFor(int baseType, int subType) { return code(baseType, subType); }
    public static int codeOf(int baseType, int subType) { return code(baseType, subType); }
    public static int composeCode(int baseType, int subType) { return code(baseType, subType); }
    public static int getCode(int baseType, int subType) { return code(baseType, subType); }
    public static int getKey(int baseType, int subType) { return code(baseType, subType); }
    public static int makeCode(int baseType, int subType) { return code(baseType, subType); }
    public static int makeKey(int baseType, int subType) { return code(baseType, subType); }
    public static int makeObjectId(int baseType, int subType) { return code(baseType, subType); }
    public static int mapCode(int baseType, int subType) { return code(baseType, subType); }
    public static int requestCode(int baseType, int subType) { return code(baseType, subType); }
    public static int resolveSubType(int baseType, int subType) { return code(baseType, subType); }

    /**
     * The group code of a type: its sub type, the plain number a store of base 9 registers as
     * (ForumModule 104 takes 9:104). A base alone is not a group, so MsgSubscr (4) does not take 4:555.
     */
    public static int toGroup(int code) {
        return subTypeOf(code);
    }

    public static int baseTypeOf(int code) {
        return code & 0xFFFF;
    }

    public static int subTypeOf(int code) {
        return code >>> 16;
    }

    public static int getBaseType(int code) { return baseTypeOf(code); }
    public static int category(int code) { return baseTypeOf(code); }
    public static int hourOf(int code) { return baseTypeOf(code); }
    public static int getSubType(int code) { return subTypeOf(code); }
    public static int minuteOf(int code) { return subTypeOf(code); }

    /** Name of the object request of a type, the same for the same type. */
    public static String getRequestName(int baseType, int subType) {
        return String.format("obj_%d_%d", baseType, subType);
    }

    /** The key the own status requests are written under: the current user id. */
    public static int localKey() {
        return NClient.getRvsId();
    }

    // --- packet lengths ---

    public static boolean isCompressed(int length) {
        return (length & COMPRESSED_FLAG) != 0;
    }

    /** Number of bytes a compressed packet takes on the wire. */
    public static int decompressedLength(int length) {
        return length & ~COMPRESSED_FLAG;
    }

    // --- names for the log ---

    public static String describeCode(int code) {
        return String.format("[%d:%d]", baseTypeOf(code), subTypeOf(code));
    }

    public static String describeCommand(byte command) {
        return String.format("cmd=%d", command & 0xFF);
    }

    public static String typeName(byte type) {
        return String.format("t=%d", type & 0xFF);
    }

    // --- errors ---

    public static String getText(int errorCode) {
        return NClient.getErrorText(errorCode);
    }

    public static String errorText(int errorCode) { return getText(errorCode); }
    public static String describeResult(int errorCode) { return getText(errorCode); }

    /** A wrong password: reconnecting with the same login cannot help. */
    public static boolean isAuthFailure(int errorCode) {
        return errorCode == -4;
    }

    public static boolean isRecoverable(int errorCode) {
        return !isAuthFailure(errorCode);
    }

    public static void onOnline() {
        AppLogger.logInfo("NCODES", "online");
    }

    // --- boxed values ---

    public static int valueOrDefault(Integer value, int def) {
        return value != null ? value : def;
    }

    public static int intOrDefault(Integer value, int def) { return valueOrDefault(value, def); }
    public static int toIntOrDefault(Integer value, int def) { return valueOrDefault(value, def); }
    public static int valueOr(Integer value, int def) { return valueOrDefault(value, def); }

    public static Integer nvl(Integer value, int def) {
        return value != null ? value : Integer.valueOf(def);
    }

    public static long longOrDefault(Long value, long def) {
        return value != null ? value : def;
    }

    public static int compareInts(int a, int b) {
        return Integer.compare(a, b);
    }
}
