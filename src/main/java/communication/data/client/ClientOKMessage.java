/*
 * Produces the fixed client acknowledgement text REOK, which ASCommunicator.sendOKMessage sends.
 */
package communication.data.client;

public class ClientOKMessage {

    private static final String MESSAGE_PATTERN = "REOK";

    public ClientOKMessage() {
    }

    @Override
    public String toString() {
        return MESSAGE_PATTERN;
    }
}
