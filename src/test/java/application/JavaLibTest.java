/*
 * Exercises JavaLib end to end against an access server started once as a separate Java process on
 * a loopback port. The server keeps its uploads in a storage folder under the class's shared temp
 * folder. Each test builds its own JavaLib with a fresh cache folder and usually a new random key,
 * so tests share only the server and its storage. Changes go through lib.execute, and results are
 * checked through readdir and read. Several tests also open the server's storage files, named by
 * hash, and decrypt chunks with CryptoUtils to prove what was uploaded. Tests that start again
 * with the same key check that the tree is rebuilt from the server.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.Config;

import exception.FileAlreadyExistsException;
import exception.FileDoesNotExistException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import metadata.data.CChunk;
import metadata.data.FolderContent;
import metadata.data.HashChunk;
import metadata.data.Record;
import metadata.data.Type;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utils.CryptoUtils;

/**
 * The jobs of JavaLib, against the access server stand-in (a process on a free loopback port) and
 * the native stand-in.
 */
class JavaLibTest {

    /**
     * Static, so one folder serves every test of the class; keys, caches and local files get
     * unique names inside it.
     */
    @TempDir
    static Path tmp;
    /**
     * The server's upload folder; user hashes and chunk hashes resolve against it as file names.
     */
    private static Path storage;
    private static Process server;
    private static int port;
    /**
     * Counts configs built so far, so each gets its own "cacheN" folder; createDirectory fails on
     * a name already taken.
     */
    private static int sessions;
    private final Random random = new Random();

    /**
     * Port argument "0" lets the server take a free port, and the server reports it in its first
     * stdout line.
     */
    @BeforeAll
    static void startServer() throws IOException {
        storage = tmp.resolve("storage");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Server errors go to target/access-server.log, and stdout is read only for its first
        // line.
        server = new ProcessBuilder(java, "stubs/AccessServer.java", "0", storage.toString())
                .redirectError(new File("target/access-server.log"))
                .start();
        // readLine blocks until the server prints, so no test starts before the port is known; the
        // port is the text after the last space.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stopServer() {
        // Ends the server after the last test; its storage goes with the temp folder.
        server.destroy();
    }

    /**
     * Random file name and random content give each key, and so its SHA-256 user hash, its own
     * user on the shared server.
     */
    private Path newKey() throws IOException {
        return Files.writeString(tmp.resolve("key" + random.nextLong() + ".pem"), "PRIVATE KEY\n" + random.nextLong());
    }

    /**
     * Replication 3 is the number the readdir assertions expect back.
     */
    private Config config(String username, Path key) throws IOException {
        Config config = new Config();
        config.setUsername(username);
        config.setPrivateKeyPath(key.toString());
        // Pre-increment makes the first folder "cache1", and createDirectory fails rather than
        // reuse a folder.
        config.setCachePath(Files.createDirectory(tmp.resolve("cache" + ++sessions)).toString());
        config.setNumberOfReplication(3);
        config.setAccessServerIp("127.0.0.1");
        config.setAccessServerPort(port);
        config.setStorageSize(40_000_000);
        return config;
    }

    private JavaLib start(Config config) throws IOException {
        JavaLib lib = new JavaLib.Builder(config).build();
        lib.init();
        return lib;
    }

    /**
     * Random bytes make any mix-up of chunks or keys show up in the byte comparisons.
     */
    private Path localFile(int size) throws IOException {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return Files.write(Files.createTempFile(tmp, "local", ".bin"), bytes);
    }

    /**
     * Runs op through execute and returns the Record it produced, so tests can look at the chunks
     * of a write.
     */
    private static Record pushed(JavaLib lib, Callable<Record> op) throws Exception {
        Record[] record = new Record[1];
        // A lambda cannot assign a local variable, so the one-element array carries the Record
        // out.
        lib.execute(() -> record[0] = op.call());
        return record[0];
    }

    private static List<String> names(JavaLib lib, String folder) throws IOException {
        return lib.readdir(folder).stream().map(FolderContent::getName).collect(Collectors.toList());
    }

    /**
     * A missing name throws NoSuchElementException, which fails the test.
     */
    private static FolderContent entry(JavaLib lib, String folder, String name) throws IOException {
        return lib.readdir(folder).stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * lib.read gives a File in the cache, whose bytes must equal the local original.
     */
    private static void assertReads(Path local, JavaLib lib, String metaPath) throws Exception {
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(lib.read(metaPath).toPath()));
    }

    private static byte[] decrypted(String key, Path encrypted) throws Exception {
        File plain = new File(encrypted + ".plain");
        CryptoUtils.decrypt(key, encrypted.toFile(), plain);
        return Files.readAllBytes(plain.toPath());
    }

    /**
     * Config.toString must list all seven settings in this order.
     */
    @Test
    void settingsAreReadAndAMissingNumberFails() throws IOException {
        String properties = "username=alice\nprivateKeyPath=/k.pem\ncachePath=/cache\nnumberOfReplication=3\n"
                + "accessServerIp=127.0.0.1\naccessServerPort=8000\nstorageSize=100\n";
        Config config = Config.fromInputStream(new ByteArrayInputStream(properties.getBytes()));
        assertEquals("Config{username='alice', privateKeyPath='/k.pem', cachePath='/cache', numberOfReplication=3, "
                + "accessServerIp='127.0.0.1', accessServerPort=8000, storageSize=100}", config.toString());
        // With the storageSize line removed, fromInputStream fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Config.fromInputStream(
                new ByteArrayInputStream(properties.replace("storageSize=100\n", "").getBytes())));
    }

    /**
     * The user's file on the server is named by the key's SHA-256 and must list the root meta
     * chunk hash. The root must also exist as its own file, and "/" starts empty.
     */
    @Test
    void firstStartUploadsUserAndRootMetadata() throws Exception {
        Path key = newKey();
        JavaLib lib = start(config("alice", key));
        String userHash = CryptoUtils.genPrivateKeyUserHash(key.toFile());
        // metaManagement is read directly, so this test depends on it staying reachable from the
        // same package.
        String rootHash = lib.metaManagement.meta_user_getRootMetaChunkHash();
        assertTrue(Files.readAllLines(storage.resolve(userHash)).contains(rootHash));
        assertTrue(Files.exists(storage.resolve(rootHash)));
        assertEquals(List.of(), names(lib, "/"));
    }

    /**
     * A second JavaLib with the same key, after the first exits, must rebuild "/docs/sub" from the
     * server alone.
     */
    @Test
    void startAgainLoadsTheTreeFromTheServer() throws Exception {
        Path key = newKey();
        JavaLib first = start(config("alice", key));
        first.execute(() -> first.mkdir("/docs"));
        first.execute(() -> first.mkdir("/docs/sub"));
        // exit(true) empties the first session's cache, so the second start cannot reuse local
        // files.
        first.exit(true);

        JavaLib again = start(config("alice", key));
        assertEquals(List.of("docs"), names(again, "/"));
        assertEquals(List.of("sub"), names(again, "/docs"));
    }

    /**
     * An empty username must be rejected by init before any file reaches the server's storage.
     */
    @Test
    void badSettingsFailBeforeAnythingIsSent() throws Exception {
        // The count is taken after build, so only init is held to uploading nothing. It also
        // assumes no other test writes to storage meanwhile.
        JavaLib lib = new JavaLib.Builder(config("", newKey())).build();
        long stored;
        try (Stream<Path> files = Files.list(storage)) {
            stored = files.count();
        }
        // init throws IllegalArgumentException for the empty username.
        assertThrows(IllegalArgumentException.class, lib::init);
        try (Stream<Path> files = Files.list(storage)) {
            assertEquals(stored, files.count());
        }
    }

    /**
     * Nested folders are listed level by level, and each listing shows only direct children.
     */
    @Test
    void mkdirMakesNestedFoldersAndRefusesATakenName() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        lib.execute(() -> lib.mkdir("/docs/sub"));
        assertEquals(List.of("docs"), names(lib, "/"));
        assertEquals(List.of("sub"), names(lib, "/docs"));
        // Creating an existing name throws FileAlreadyExistsException.
        assertThrows(FileAlreadyExistsException.class, () -> lib.execute(() -> lib.mkdir("/docs")));
        // A missing parent fails with some IOException; the test does not pin the subclass.
        assertThrows(IOException.class, () -> lib.execute(() -> lib.mkdir("/missing/sub")));
    }

    /**
     * Each entry carries a type, a size in bytes and a replication count, and a missing folder
     * throws FileDoesNotExistException.
     */
    @Test
    void readdirListsNamesTypesSizesAndReplications() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        Path local = localFile(100);
        lib.execute(() -> lib.write("/docs/a.txt", local.toString(), false));
        lib.execute(() -> lib.mkdir("/docs/sub"));

        List<FolderContent> content = lib.readdir("/docs");
        // The order is asserted exactly: "sub" comes before "a.txt", though it was made later.
        assertEquals(List.of("sub", "a.txt"), content.stream().map(FolderContent::getName).collect(Collectors.toList()));
        assertEquals(Type.Folder, content.get(0).getType());
        assertEquals(Type.File, content.get(1).getType());
        assertEquals(100, content.get(1).getSize());
        assertEquals(3, content.get(1).getReplications());
        assertThrows(FileDoesNotExistException.class, () -> lib.readdir("/missing"));
    }

    /**
     * 2,500,000 bytes split at 1,000,000 give three chunks: 1,000,000, 1,000,000 and 500,000
     * bytes. Each is stored under its hash and encrypted with the key derived from the private key
     * file.
     */
    @Test
    void writeSplitsEncryptsWithTheUsersKeyAndUploads() throws Exception {
        Path key = newKey();
        JavaLib lib = start(config("alice", key));
        Path local = localFile(2_500_000);
        Record record = pushed(lib, () -> lib.write("/big.bin", local.toString(), false));

        List<CChunk> chunks = record.getCChunkArray();
        // The chunk count pins the 1,000,000-byte split size.
        assertEquals(3, chunks.size());
        byte[] bytes = Files.readAllBytes(local);
        String userKey = CryptoUtils.genPrivateKeyCipherKey(key.toFile());
        for (int i = 0; i < chunks.size(); i++) {
            // Math.min clamps the last range: for i = 2 it is 2,000,000 to min(2,500,000,
            // 3,000,000) = 2,500,000.
            byte[] part = Arrays.copyOfRange(bytes, i * 1_000_000, Math.min(bytes.length, (i + 1) * 1_000_000));
            assertArrayEquals(part, decrypted(userKey, storage.resolve(chunks.get(i).getHash())));
        }
        // The listed size is the plain size, not the stored encrypted one.
        assertEquals(2_500_000, entry(lib, "/", "big.bin").getSize());
    }

    /**
     * A written file reads back byte for byte, and a missing file fails.
     */
    @Test
    void readGivesTheWrittenBytesAndFailsForAMissingFile() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        Path local = localFile(300);
        lib.execute(() -> lib.write("/docs/a.txt", local.toString(), false));

        assertReads(local, lib, "/docs/a.txt");
        // A missing name in an existing folder and a missing folder both throw
        // FileDoesNotExistException.
        assertThrows(FileDoesNotExistException.class, () -> lib.read("/docs/none.txt"));
        assertThrows(FileDoesNotExistException.class, () -> lib.read("/none/a.txt"));
    }

    /**
     * 1,200,000 bytes make two chunks where the first write had one, and read and the listing must
     * follow the new content.
     */
    @Test
    void updateReplacesTheBytes() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.write("/a.txt", localFile(300).toString(), false));
        Path other = localFile(1_200_000);
        lib.execute(() -> lib.update("/a.txt", other.toString()));

        assertReads(other, lib, "/a.txt");
        assertEquals(1_200_000, entry(lib, "/", "a.txt").getSize());
    }

    /**
     * The true argument makes write produce a shared file, always stored as "/s.txt".
     */
    private static Record share(JavaLib lib, Path local) throws Exception {
        return pushed(lib, () -> lib.write("/s.txt", local.toString(), true));
    }

    /**
     * Picks the hash chunk of type 3, the one these tests take as the shared one; the test fails
     * if the write produced none.
     */
    private static HashChunk sharedChunk(Record record) {
        return record.getHashChunkArray().stream().filter(h -> h.getType() == 3).findFirst().orElseThrow();
    }

    /**
     * A shared write uses a new key, not the user's. The listing shows the same hash and key as
     * the Record, and the stored chunk decrypts with that key.
     */
    @Test
    void writeSharedEncryptsWithANewSharedKey() throws Exception {
        Path key = newKey();
        JavaLib lib = start(config("alice", key));
        Path local = localFile(5000);
        Record record = share(lib, local);

        HashChunk shared = sharedChunk(record);
        // Sharing with the user's own key would let anyone given the shared hash decrypt the
        // user's files.
        assertNotEquals(CryptoUtils.genPrivateKeyCipherKey(key.toFile()), shared.getKey());
        FolderContent entry = entry(lib, "/", "s.txt");
        assertEquals(Type.SharedFile, entry.getType());
        assertEquals(shared.getHash(), entry.getSharedHash());
        assertEquals(shared.getKey(), entry.getSharedKey());
        // 5000 bytes fit in one chunk, so chunk 0 decrypts to the whole file.
        byte[] chunk = decrypted(shared.getKey(), storage.resolve(record.getCChunkArray().get(0).getHash()));
        assertArrayEquals(Files.readAllBytes(local), chunk);
        assertReads(local, lib, "/s.txt");
    }

    /**
     * A user with another key receives the file through only the shared hash and key, after the
     * owner's session has ended.
     */
    @Test
    void anotherUserReceivesASharedFile() throws Exception {
        JavaLib owner = start(config("alice", newKey()));
        Path local = localFile(5000);
        HashChunk shared = sharedChunk(share(owner, local));
        owner.exit(true);

        JavaLib other = start(config("bob", newKey()));
        // readShared changes the tree, so it goes through execute; the file appears in the root
        // under its original name.
        other.execute(() -> other.readShared(shared.getHash(), shared.getKey()));
        assertEquals(List.of("s.txt"), names(other, "/"));
        assertReads(local, other, "/s.txt");
    }

    /**
     * After a restart the owner still reads the shared file, and it is still listed as SharedFile.
     */
    @Test
    void ownerReadsASharedFileAfterANewStart() throws Exception {
        Path key = newKey();
        JavaLib owner = start(config("alice", key));
        Path local = localFile(5000);
        share(owner, local);
        owner.exit(true);

        JavaLib again = start(config("alice", key));
        assertReads(local, again, "/s.txt");
        assertEquals(List.of("s.txt"), names(again, "/"));
        assertEquals(Type.SharedFile, entry(again, "/", "s.txt").getType());
    }

    /**
     * rename takes a new name within the same folder plus a replication count. A taken name and a
     * missing source both fail.
     */
    @Test
    void renameSetsNamesAndReplicationsAndRefusesATakenName() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        lib.execute(() -> lib.mkdir("/docs/sub"));
        Path local = localFile(300);
        lib.execute(() -> lib.write("/docs/a.txt", local.toString(), false));

        lib.execute(() -> lib.rename("/docs/a.txt", "b.txt", 3));
        lib.execute(() -> lib.rename("/docs/sub", "dir", 3));
        // Renaming to the same name changes only the replications, here from 3 to 5.
        lib.execute(() -> lib.rename("/docs/b.txt", "b.txt", 5));
        assertEquals(List.of("b.txt", "dir"), names(lib, "/docs"));
        assertEquals(5, entry(lib, "/docs", "b.txt").getReplications());
        assertReads(local, lib, "/docs/b.txt");
        // "dir" is taken by the renamed folder, so FileAlreadyExistsException.
        assertThrows(FileAlreadyExistsException.class, () -> lib.execute(() -> lib.rename("/docs/b.txt", "dir", 5)));
        assertThrows(FileDoesNotExistException.class, () -> lib.execute(() -> lib.rename("/docs/a.txt", "c.txt", 3)));
    }

    /**
     * Removing a folder takes its subfolders and files with it, and a second remove of the same
     * file fails.
     */
    @Test
    void removeDeletesFilesAndFoldersWithContent() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        lib.execute(() -> lib.mkdir("/docs/sub"));
        lib.execute(() -> lib.write("/docs/sub/x.txt", localFile(300).toString(), false));
        lib.execute(() -> lib.write("/b.txt", localFile(300).toString(), false));

        lib.execute(() -> lib.remove("/b.txt"));
        lib.execute(() -> lib.remove("/docs"));
        assertEquals(List.of(), names(lib, "/"));
        assertThrows(FileDoesNotExistException.class, () -> lib.execute(() -> lib.remove("/b.txt")));
        // The removed folder's child is gone too.
        assertThrows(FileDoesNotExistException.class, () -> lib.readdir("/docs/sub"));
    }

    /**
     * Copies of a file and of a folder read the same bytes, and the source stays readable.
     */
    @Test
    void copyKeepsTheSourceAndReadsTheSameBytes() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        Path local = localFile(3000);
        lib.execute(() -> lib.write("/docs/a.txt", local.toString(), false));

        lib.execute(() -> lib.copy("/docs/a.txt", "/c.txt"));
        lib.execute(() -> lib.copy("/docs", "/docs2"));
        assertReads(local, lib, "/c.txt");
        assertReads(local, lib, "/docs2/a.txt");
        assertReads(local, lib, "/docs/a.txt");
        assertThrows(FileAlreadyExistsException.class, () -> lib.execute(() -> lib.copy("/docs/a.txt", "/c.txt")));
        // A target without a leading "/" fails with some IOException.
        assertThrows(IOException.class, () -> lib.execute(() -> lib.copy("/docs/a.txt", "d.txt")));
    }

    /**
     * The size is set to 3,000,000,000 by a native metadata update of the same chunks, without
     * uploading 3 GB. That value exceeds Integer.MAX_VALUE (2,147,483,647), so an int anywhere on
     * the copy path would change it.
     */
    @Test
    void copyKeepsASizeOver2GiB() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.write("/a.txt", localFile(300).toString(), false));
        String chunks = CChunk.serializeArray(lib.metaManagement.meta_getFileChunks("/a.txt"));
        // Wrapping the native answer in a Record lets execute push the change like any other.
        lib.execute(() -> new Record(lib.metaManagement.meta_updateFile(3_000_000_000L, chunks, "/a.txt"), null));

        lib.execute(() -> lib.copy("/a.txt", "/c.txt"));
        // The source keeps the size as well as the copy.
        assertEquals(3_000_000_000L, entry(lib, "/", "a.txt").getSize());
        assertEquals(3_000_000_000L, entry(lib, "/", "c.txt").getSize());
    }

    /**
     * Moving takes a file to a new name and a folder with its content to a new parent.
     */
    @Test
    void moveTakesFilesAndFoldersToTheNewPath() throws Exception {
        JavaLib lib = start(config("alice", newKey()));
        lib.execute(() -> lib.mkdir("/docs"));
        lib.execute(() -> lib.mkdir("/dir"));
        Path a = localFile(3000);
        Path x = localFile(400);
        lib.execute(() -> lib.write("/docs/a.txt", a.toString(), false));
        lib.execute(() -> lib.write("/dir/x.txt", x.toString(), false));

        lib.execute(() -> lib.move("/docs/a.txt", "/m.txt"));
        lib.execute(() -> lib.move("/dir", "/docs/moved"));
        // The order is asserted exactly: the moved file "m.txt" is listed before "docs".
        assertEquals(List.of("m.txt", "docs"), names(lib, "/"));
        assertEquals(List.of("moved"), names(lib, "/docs"));
        assertReads(a, lib, "/m.txt");
        assertReads(x, lib, "/docs/moved/x.txt");
    }

    /**
     * exit(true) leaves no regular file in the cache and unloads the tree. A later init on the
     * same object loads it back from the server.
     */
    @Test
    void exitEmptiesTheCacheAndALaterInitWorks() throws Exception {
        Config config = config("alice", newKey());
        JavaLib lib = start(config);
        Path local = localFile(300);
        lib.execute(() -> lib.write("/a.txt", local.toString(), false));
        lib.exit(true);

        try (Stream<Path> files = Files.walk(Paths.get(config.getCachePath()))) {
            assertEquals(List.of(), files.filter(Files::isRegularFile).collect(Collectors.toList()));
        }
        // With the tree unloaded, even "/" is reported missing.
        assertThrows(FileDoesNotExistException.class, () -> lib.readdir("/"));
        // The cache is empty, so this read must fetch the chunks from the server again.
        lib.init();
        assertReads(local, lib, "/a.txt");
    }

    /**
     * Runs Example.main with a settings file holding this test's values and checks its printed
     * listing and the file it read back.
     */
    @Test
    void exampleReadsBackTheFileItWrote() throws Exception {
        Config config = config("alice", newKey());
        Path settings = Files.writeString(tmp.resolve("example.properties"), String.join("\n",
                "username=alice", "privateKeyPath=" + config.getPrivateKeyPath(), "cachePath=" + config.getCachePath(),
                "numberOfReplication=3", "accessServerIp=127.0.0.1", "accessServerPort=" + port, "storageSize=40000000"));
        Path local = localFile(700);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what main prints; autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[] {settings.toString(), local.toString()});
        } finally {
            // Restored in finally, so a failing main does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("File " + local.getFileName() + ", 700 bytes, 3 replications"), text);
        // 11 is the length of "back into: "; the rest of that line is the copy's path.
        String readBack = text.substring(text.indexOf("back into: ") + 11).lines().findFirst().orElseThrow();
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(Paths.get(readBack)));
    }
}
