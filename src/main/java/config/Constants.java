/*
 * Shared constant values: library file name variants, regex-escaped delimiters, temp file names,
 * the network frame size, a size limit and the hash algorithm name.
 */
package config;

public class Constants {

    public static final String META_LIB_NAME_SEARCH_NAME1 = "MetaManagement.so";
    public static final String META_LIB_NAME_SEARCH_NAME2 = "MetaManagement";
    public static final String META_LIB_NAME_SEARCH_NAME3 = "libMetaManagement.so";
    public static final String META_LIB_NAME_SEARCH_NAME4 = "libMetaManagement";

    /**
     * Both delimiters are escaped as regular expressions for String.split, matching a literal |
     * and a literal comma.
     */
    public static final String VALUE_DELIMITER = "\\|";
    public static final String ELEMENT_DELIMITER = "\\,";

    public static final String TEMP_RECV_CHUNK_NAME = "tempRecvChunk.bin";
    /**
     * This is the fixed length of every control message frame and the receive buffer size in
     * ASCommunicator.
     */
    public static final int CHUNK_SIZE = 512; // in bytes
    public static final String TEMP_DECRYPTED_CHUNK_NAME = "tempDecChunk.bin";
    public static final String TEMP_ENCRYPTED_CHUNK_NAME = "tempEncChunk";

    public static final int MAX_CHUNK_SIZE = 1_000_000; // in bytes -> 1 MB

    /**
     * A standard algorithm name accepted by MessageDigest.getInstance.
     */
    public static final String HASH_ALGORITHM = "SHA-256";

    public static final String ROOT_META_PATH = "/";

}
