/*
 * Checks ServerMessage.fromString on replies padded with NUL characters to 512. It covers flag and
 * size for an "OK" reply, a "NOT_EXIST" reply, a size reply and an unpadded four-field reply. It
 * also expects an IllegalArgumentException for an unknown flag and null fields for text of no
 * known layout.
 */
package communication.data.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import communication.data.Flag;

import org.junit.jupiter.api.Test;

class ServerMessageTest {

    /** A frame as the communicator reads it: the text and its zero padding. */
    private static String frame(String text) {
        // Assumes text of at most 512 characters: "USCH:OK" gets 505 NULs.
        return text + "\0".repeat(512 - text.length());
    }

    @Test
    void parsesEveryReplyLayoutOfAPaddedFrame() {
        ServerMessage ok = ServerMessage.fromString(frame("USCH:OK"));
        assertEquals(Flag.USCH, ok.getFlag());
        assertNull(ok.getFileSize());

        ServerMessage missing = ServerMessage.fromString(frame("RECV:abc:NOT_EXIST"));
        assertEquals("abc", missing.getHash());
        assertNull(missing.getFileSize());

        ServerMessage found = ServerMessage.fromString(frame("RECV:abc:158000"));
        assertEquals(Flag.RECV, found.getFlag());
        assertEquals(158000L, found.getFileSize());

        // The four-field reply is given unpadded, and its size is the third field.
        assertEquals(158000L, ServerMessage.fromString("SEND:abc:158000:3").getFileSize());
    }

    @Test
    void rejectsAnUnknownFlagAndLeavesOtherLayoutsEmpty() {
        assertThrows(IllegalArgumentException.class, () -> ServerMessage.fromString(frame("NOPE:abc:1")));
        ServerMessage unknown = ServerMessage.fromString(frame("garbage"));
        assertNull(unknown.getFlag());
        assertNull(unknown.getHash());
    }
}
