package objects;

// Defines the type of key that is stored
// 0 = valid
// 1 = label
// 2 = temp
// 3 = db-local


public class MessageKeyType {
    /**
     * Plain int constants, so any int compiles where these are expected.
     */
    public static final int KEY_TYPE_VALID = 0;

    public static final int KEY_TYPE_LABEL = 1;

    public static final int KEY_TYPE_TEMPORARY = 2;

    public static final int KEY_TYPE_LOCAL = 3;

}
