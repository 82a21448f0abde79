/*
 * Tests ASCommunicator against a single-connection loopback socket whose thread writes chosen byte
 * parts with a 200 ms pause after each. One test sends 600 file bytes followed by the first 11
 * bytes of a 512-byte frame, then the rest of the frame. receiveFile must stop at 600 bytes, and
 * receiveMessage must join the split frame. The other ends the stream early and expects
 * EOFException with no file left in the cache.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import config.Config;

import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The communicator against a peer that writes given bytes in parts, with a pause after each. */
class ASCommunicatorTest {

    @TempDir
    Path cache;

    private ASCommunicator connect(byte[]... parts) throws Exception {
        // Port 0 takes a free port, and backlog 1 is enough for the one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the socket after the last part ends the stream; the early-end test relies on
            // that to reach EOF.
            try (server; Socket socket = server.accept()) {
                OutputStream os = socket.getOutputStream();
                for (byte[] part : parts) {
                    os.write(part);
                    os.flush();
                    // The pause makes each part arrive separately, so a reader that trusts one
                    // read call gets a partial frame.
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        Config config = new Config();
        config.setAccessServerIp("127.0.0.1");
        config.setAccessServerPort(server.getLocalPort());
        config.setCachePath(cache.toString());
        return new ASCommunicator(config);
    }

    @Test
    void receiveFileStopsAtItsSizeAndAFrameSplitInPartsIsReadWhole() throws Exception {
        byte[] file = new byte[600];
        new Random().nextBytes(file);
        // The reply text padded with zeros to the 512-byte frame length.
        byte[] frame = Arrays.copyOf("RECV:abc:158000".getBytes(), 512);
        // 611 bytes: the whole file plus the first 11 frame bytes, so the frame's start arrives
        // together with the file's end.
        byte[] first = Arrays.copyOf(file, 600 + 11);
        System.arraycopy(frame, 0, first, 600, 11);

        ASCommunicator communicator = connect(first, Arrays.copyOfRange(frame, 11, 512));
        assertArrayEquals(file, Files.readAllBytes(communicator.receiveFile("abc", 600).toPath()));
        assertEquals(158000L, communicator.receiveMessage().getFileSize());
    }

    @Test
    void aStreamEndingEarlyFailsAndLeavesNoFileUnderTheHash() throws Exception {
        ASCommunicator communicator = connect(new byte[300]);
        assertThrows(EOFException.class, () -> communicator.receiveFile("abc", 600));
        assertFalse(new File(cache.toFile(), "abc").exists());
    }
}
