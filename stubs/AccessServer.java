// Stand-in for the access server, which is not part of this repository. The real one hands chunks
// on to storage machines; this one keeps every chunk itself, as a file named by its hash in one
// storage folder, and only logs the replication count. It speaks the protocol of
// communication.ASCommunicator: 512-byte control frames of text padded with zeros, raw file bytes.
//
// Run: java stubs/AccessServer.java <port> <storage folder>
// It listens on the loopback address only; port 0 takes a free port. The first line it prints
// names the port; the log goes to standard error.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class AccessServer {

    private static final int FRAME_SIZE = 512;

    public static void main(String[] args) throws IOException {
        Path storage = Files.createDirectories(Paths.get(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Access server stand-in listening on port " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, storage)).start();
            }
        }
    }

    private static void serve(Socket socket, Path storage) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] frame = new byte[FRAME_SIZE];
            while (true) {
                try {
                    in.readFully(frame);
                } catch (EOFException e) {
                    return;
                }
                String[] parts = new String(frame, StandardCharsets.UTF_8).replace("\0", "").split(":");
                Path file = storage.resolve(parts[1]);
                if (parts[0].equals("RECV")) {
                    if (!Files.exists(file)) {
                        sendFrame(out, "RECV:" + parts[1] + ":NOT_EXIST");
                        continue;
                    }
                    byte[] body = Files.readAllBytes(file);
                    sendFrame(out, "RECV:" + parts[1] + ":" + body.length);
                    out.write(body);
                    in.readFully(frame); // REOK
                    System.err.println("RECV " + parts[1] + ": " + body.length + " bytes sent");
                } else {
                    // SEND or USCH (the user's metadata chunk): FLAG:hash:size:replications
                    byte[] body = readBody(socket, in, Long.parseLong(parts[2]));
                    Files.write(file, body);
                    System.err.println(parts[0] + " " + parts[1] + ": " + body.length + " bytes stored, replications " + parts[3]);
                    sendFrame(out, parts[0] + ":OK");
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Connection ended: " + e);
        }
    }

    private static byte[] readBody(Socket socket, DataInputStream in, long size) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // The client announces a chunk under 512 bytes as 512 bytes but sends only its real bytes:
        // for that size, a pause after the bytes that came ends the body.
        socket.setSoTimeout(size == FRAME_SIZE ? 300 : 0);
        try {
            int n;
            while (body.size() < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - body.size()))) > 0) {
                body.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // the short chunk is complete
        } finally {
            socket.setSoTimeout(0);
        }
        return body.toByteArray();
    }

    private static void sendFrame(OutputStream out, String text) throws IOException {
        out.write(Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), FRAME_SIZE));
        out.flush();
    }
}
