/*
 * Formats a receive request as RECV: followed by the given hash; for example, hash abc gives
 * RECV:abc.
 */
package communication.data.client;

public class ClientReceiveMessage {

    private static final String MESSAGE_PATTERN = "RECV:%s";

    private String hash;

    public ClientReceiveMessage(String hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        return String.format(MESSAGE_PATTERN, hash);
    }
}
