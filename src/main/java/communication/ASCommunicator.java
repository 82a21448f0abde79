/*
 * Wraps one TCP connection to the access server and exchanges text control messages and raw file
 * bytes over it. The constructor opens the socket from Config unless communication is disabled,
 * and every public method checks that same flag first, returning early (null where a result is
 * expected) so the unopened socket is never touched. Control messages in both directions travel as
 * fixed frames of Constants.CHUNK_SIZE bytes, while file contents are streamed without framing.
 * Callers must therefore alternate message and file calls in the order the server expects.
 * Received files are stored in the cache directory named by Config.
 */
package communication;

import communication.data.client.ClientOKMessage;
import communication.data.client.ClientReceiveMessage;
import communication.data.client.ClientSendMessage;
import communication.data.server.ServerMessage;

import config.Config;
import config.Constants;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.FileIOUtils;
import utils.MeasureTimeUtils;
import utils.PathUtils;

public class ASCommunicator {

    /**
     * The logger name is the upper-cased simple class name, ASCOMMUNICATOR.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ASCommunicator.class.getSimpleName().toUpperCase());

    /**
     * Stays null when communication is disabled; otherwise it is the single connection used by
     * every send and receive below.
     */
    private Socket socket;
    private Config config;

    public ASCommunicator(Config config) throws IOException {
        this.config = config;

        SocketFactory sf = SocketFactory.getDefault();
        // Connecting happens right away, so an unreachable server makes construction fail with an
        // IOException.
        if (!config.isDisableCommunication()) {
            this.socket = sf.createSocket(config.getAccessServerIp(), config.getAccessServerPort());
        }
    }

    public void sendRECVMessage(String hash) throws IOException {
        String message = new ClientReceiveMessage(hash).toString();
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping sending Receive message.");
            return;
        }

        LOG.info("Sending Client Receive message: {}", message);
        long start = System.nanoTime();

        OutputStream os = socket.getOutputStream();
        // Each message goes out as one CHUNK_SIZE (512-byte) frame: the text bytes followed by
        // zeros, so an 8-byte text such as RECV:abc is sent with 504 trailing zero bytes.
        byte[] buffer = new byte[Constants.CHUNK_SIZE];
        int i = 0;
        for (byte b : message.getBytes()) {
            buffer[i] = b;
            i++;
        }

        // The whole frame is written, padding included, so the server can always read a fixed
        // length.
        os.write(buffer);

        long end = System.nanoTime();
        LOG.info("Client Receive message '{}' was successfully sent ({})", message,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));
    }

    public void sendOKMessage() throws IOException {
        String message = new ClientOKMessage().toString();
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping sending OK message.");
            return;
        }

        LOG.info("Sending client OK message: {}", message);
        long start = System.nanoTime();

        OutputStream os = socket.getOutputStream();
        // Uses the same 512-byte zero-padded framing as sendRECVMessage, carrying the
        // ClientOKMessage text.
        byte[] buffer = new byte[Constants.CHUNK_SIZE];
        int i = 0;
        for (byte b : message.getBytes()) {
            buffer[i] = b;
            i++;
        }

        os.write(buffer);

        long end = System.nanoTime();
        LOG.info("Client OK message '{}' was successfully sent ({})", message,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));
    }

    public void sendMessage(ClientSendMessage clientSendMessage) throws IOException {
        String message = clientSendMessage.toString();
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping sending Send message.");
            return;
        }

        LOG.info("Sending client Send message: {}", message);
        long start = System.nanoTime();

        OutputStream os = socket.getOutputStream();
        // Packs the flag, hash, size and replication count from clientSendMessage into one padded
        // frame, as in the other send methods.
        byte[] buffer = new byte[Constants.CHUNK_SIZE];
        int i = 0;
        for (byte b : message.getBytes()) {
            buffer[i] = b;
            i++;
        }

        os.write(buffer);

        long end = System.nanoTime();
        LOG.info("Client Send message '{}' was successfully sent ({})", message,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));
    }

    public ServerMessage receiveMessage() throws IOException {
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping receiving server message.");
            return null;
        }

        LOG.info("Receiving server message");
        long start = System.nanoTime();

        InputStream is = socket.getInputStream();
        byte[] buffer = new byte[Constants.CHUNK_SIZE];
        // readFully blocks until exactly CHUNK_SIZE bytes arrive and throws EOFException if the
        // stream ends first, matching the fixed frame size the client sends.
        new DataInputStream(is).readFully(buffer);

        long end = System.nanoTime();
        // The decoded string keeps the zero-byte padding as trailing characters;
        // ServerMessage.fromString copes with them where they matter.
        String rawMessage = new String(buffer);
        ServerMessage serverMessage = ServerMessage.fromString(rawMessage);
        LOG.info("Server message '{}' was successfully received: {} ({})", rawMessage, serverMessage,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));

        return serverMessage;
    }

    public File sendFile(String fileHash, long fileSize) throws IOException {
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping sending file.");
            return null;
        }

        LOG.info("Sending file with name: {} and size: {}", fileHash, fileSize);
        // The file is looked up in the cache directory under its hash; fileSize is only logged,
        // and the length sent is whatever is on disk.
        File sendFile = new File(PathUtils.resolveFilePath(config.getCachePath(), fileHash));
        if (!sendFile.exists()) {
            throw new IOException(
                    String.format("File with hash %s doesn't exist (full path: %s)", fileHash, sendFile.getPath()));
        }

        long start = System.nanoTime();

        OutputStream os = socket.getOutputStream();
        // Loads the whole file into memory and writes it with no frame or length prefix, so the
        // receiver must already know the size from an earlier message.
        byte[] buffer = Files.readAllBytes(sendFile.toPath());
        os.write(buffer);

        long end = System.nanoTime();
        LOG.info("File with name: {} and size: {} was successfully sent ({})", fileHash, fileSize,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));

        return null;
    }

    public File receiveFile(String fileHash, long fileSize) throws IOException {
        if (config.isDisableCommunication()) {
            LOG.info("Communication is disabled. Skipping receiving file.");
            return null;
        }

        LOG.info("Receiving file with name: {}, size: {}", fileHash, fileSize);

        // Data goes first into a fixed temp name in the cache directory and is renamed to the hash
        // only after every expected byte has arrived.
        File tempFile = new File(PathUtils.resolveFilePath(config.getCachePath(), Constants.TEMP_RECV_CHUNK_NAME));
        long bytesWrittenToFile = 0L;
        long bytesLeftToWrite = fileSize;

        LOG.debug("Creating temp file: {}", tempFile.getPath());

        InputStream is = socket.getInputStream();

        long start = System.nanoTime();

        try (OutputStream os = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[Constants.CHUNK_SIZE];
            int receivedBytes;
            // Each read asks for at most the smaller of the buffer length and the bytes still
            // owed; for example, fileSize 1200 gives requests of up to 512, 512 and then 176
            // bytes.
            while ((receivedBytes = is.read(buffer, 0, (int) Math.min(buffer.length, bytesLeftToWrite))) != -1) {

                os.write(buffer, 0, receivedBytes);
                bytesWrittenToFile += receivedBytes;
                bytesLeftToWrite -= receivedBytes;

                LOG.debug("File: {}. Bytes written: {}. Bytes left to write: {}", tempFile.getPath(), bytesWrittenToFile,
                          bytesLeftToWrite);

                // Reads never go past fileSize, so bytes of the next message are not consumed. A
                // read only returns 0 when no bytes are left, including for an empty file.
                if (bytesLeftToWrite == 0) {
                    break;
                }
            }

            os.flush();
        }

        long end = System.nanoTime();

        // Reached when the stream returns -1 before bytesLeftToWrite hits zero; the temp file is
        // left as written, and no rename happens.
        if (bytesLeftToWrite > 0) {
            throw new EOFException(String.format("Stream ended %d bytes before the end of file %s", bytesLeftToWrite, fileHash));
        }
        File newFile = new File(PathUtils.resolveFilePath(config.getCachePath(), fileHash));
        // Moves the completed temp file to the hash name in the cache directory.
        FileIOUtils.renameFile(tempFile, newFile);

        LOG.info("File with name: {} and size: {} was successfully received ({})", newFile.getPath(), bytesWrittenToFile,
                 MeasureTimeUtils.getSpentMilliseconds(start, end));

        return newFile;
    }
}
