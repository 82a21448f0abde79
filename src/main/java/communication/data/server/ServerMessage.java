/*
 * Parses the colon-separated text of a server frame into a flag, a hash and an optional file size,
 * which are kept in mutable fields. fromString picks the layout from the number of fields after
 * splitting on colons. Every field stays null when there are two fields without OK, or any count
 * other than two, three or four. An unknown first field makes Flag.valueOf throw
 * IllegalArgumentException.
 */
package communication.data.server;

import communication.data.Flag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMessage {

    private static final Logger LOG = LoggerFactory.getLogger(ServerMessage.class.getSimpleName().toUpperCase());

    private static final String SEPARATOR = ":";
    private static final String FILE_NOT_FOUND_VALUE = "NOT_EXIST";
    private static final String OK_VALUE = "OK";

    private Flag flag;
    private String hash;
    private Long fileSize;

    public ServerMessage(Flag flag, String hash, Long fileSize) {
        this.flag = flag;
        this.hash = hash;
        this.fileSize = fileSize;
    }

    public static ServerMessage fromString(String rawMessage) throws IllegalArgumentException {
        LOG.debug("Parsing string '{}' to ServerMessage", rawMessage);

        // The raw text still carries the frame's trailing zero characters, which stay attached to
        // the last field; this is why the checks below use contains and digit stripping.
        String[] parts = rawMessage.split(SEPARATOR);

        Flag flag = null;
        String hash = null;
        Long fileSize = null;
        Integer numberOfReplication = null;

        // for example: USCH:OK (REOK is client message only)
        if (parts.length == 2 && parts[1].contains(OK_VALUE)) {
            flag = Flag.valueOf(parts[0]);
            // hash receives the second field itself, for example OK plus its padding, and fileSize
            // stays null.
            hash = parts[1];
            fileSize = null;
        }

        // USCH:hash:NOT_EXIST
        if (parts.length == 3) {
            flag = Flag.valueOf(parts[0]);
            hash = parts[1];
            if (parts[2].contains(FILE_NOT_FOUND_VALUE)) {
                fileSize = null;
            } else {
                // Non-digits, including the padding, are removed before parsing, so 1024 followed
                // by zero characters becomes 1024.
                fileSize = Long.valueOf(parts[2].replaceAll("\\D", ""));
            }
        }

        // for example: SEND:hash123:158000:3 (REOK is client message only)
        if (parts.length == 4) {
            flag = Flag.valueOf(parts[0]);
            hash = parts[1];
            // The size is the third of four fields, so it carries no padding; the fourth field,
            // which holds the padding, is not read.
            fileSize = Long.valueOf(parts[2]);
        }

        ServerMessage message = new ServerMessage(flag, hash, fileSize);
        LOG.info(String.format("Server message was successfully parsed: %s", message.toString()));

        return message;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "ServerMessage{" +
               "flag=" + flag +
               ", hash='" + hash + '\'' +
               ", fileSize=" + fileSize +
               '}';
    }
}
