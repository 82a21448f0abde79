/*
 * Checks that FileIOUtils.splitFile cuts a file into pieces named with a three-digit suffix and
 * that mergeFiles joins them back byte for byte. Both tests use the delete flag and check that
 * parts are removed only after a successful merge.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileIOUtilsTest {

    /**
     * JUnit supplies a fresh empty directory for each test, so part and merged names never clash
     * between tests.
     */
    @TempDir
    Path tmp;

    @Test
    void splitGivesNumberedPartsThatMergeBackInOrder() throws Exception {
        // A 1000-byte part size cuts 2500 bytes into 1000, 1000 and 500. Random content makes any
        // misordered merge fail the array comparison.
        byte[] bytes = new byte[2500];
        new Random().nextBytes(bytes);
        Path file = Files.write(tmp.resolve("data.bin"), bytes);

        List<File> parts = FileIOUtils.splitFile(file.toFile(), tmp.toString(), 1000);
        assertEquals(List.of("data.bin.001", "data.bin.002", "data.bin.003"),
                parts.stream().map(File::getName).collect(Collectors.toList()));
        assertEquals(List.of(1000L, 1000L, 500L), parts.stream().map(File::length).collect(Collectors.toList()));

        File merged = FileIOUtils.mergeFiles(parts, tmp.resolve("merged.bin").toFile(), true);
        assertArrayEquals(bytes, Files.readAllBytes(merged.toPath()));
        // With the delete flag true, a successful merge has removed the parts.
        assertFalse(parts.get(0).exists());
    }

    @Test
    void aFailedMergeKeepsTheParts() throws Exception {
        File part = Files.write(tmp.resolve("data.bin.001"), new byte[10]).toFile();
        // This part is never written, so the merge fails partway through.
        File missing = tmp.resolve("data.bin.002").toFile();
        assertThrows(IOException.class, () -> FileIOUtils.mergeFiles(List.of(part, missing), tmp.resolve("merged.bin").toFile(), true));
        // A failed merge must leave the existing part in place despite the delete flag.
        assertTrue(part.exists());
    }
}
