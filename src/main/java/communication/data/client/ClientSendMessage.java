/*
 * Formats a client request as flag:hash:fileSize:numberOfReplication. For example, SEND with hash
 * abc, 1024 bytes and 3 copies gives SEND:abc:1024:3. A null replication count is printed as the
 * word null by the %d pattern.
 */
package communication.data.client;

import communication.data.Flag;

public class ClientSendMessage {

    private static final String MESSAGE_PATTERN = "%s:%s:%s:%d";

    private Flag flag;
    private String hash;
    private long fileSize;
    private Integer numberOfReplication;

    public ClientSendMessage(Flag flag, String hash, long fileSize, Integer numberOfReplication) {
        this.flag = flag;
        this.hash = hash;
        this.fileSize = fileSize;
        this.numberOfReplication = numberOfReplication;
    }

    @Override
    public String toString() {
        return String.format(MESSAGE_PATTERN, flag, hash, fileSize, numberOfReplication);
    }
}
