/*
 * Parses the '|'-delimited records of the native library into FolderContent, HashChunk and CChunk.
 * It checks field order, empty fields and lone status values such as "-1" and "-2". It also checks
 * the CChunk round trip and comma join, and that HashChunk parsing prints no key.
 */
package metadata.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The record forms the native library answers in. */
class RecordFormsTest {

    @Test
    void folderContentReadsTypeSizeSharedHashSharedKeyAndName() {
        FolderContent shared = new FolderContent("3|20|hash|key|s.txt");
        assertEquals(Type.SharedFile, shared.getType());
        assertEquals(20, shared.getSize());
        assertEquals("hash", shared.getSharedHash());
        assertEquals("key", shared.getSharedKey());
        assertEquals("s.txt", shared.getName());
        assertTrue(shared.isFile() && shared.isShared());

        // Empty hash and key fields read as empty strings, not null.
        FolderContent folder = new FolderContent("0|0|||docs");
        assertTrue(folder.isFolder());
        assertEquals("", folder.getSharedKey());
        assertEquals("docs", folder.getName());

        // A lone "-1" is the answer for a missing node and maps to NotExist.
        assertEquals(Type.NotExist, new FolderContent("-1").getType());
    }

    @Test
    void hashChunkReadsTypeSizeKeyAndHash() {
        HashChunk user = new HashChunk("1|104||abc");
        assertEquals(1, user.getType());
        assertEquals(104, user.getSize());
        assertEquals("", user.getKey());
        assertEquals("abc", user.getHash());

        HashChunk status = new HashChunk("-2");
        assertEquals(-2, status.getType());
        assertNull(status.getHash());
        // A lone "-2" parses as a type, but an empty string is rejected.
        assertThrows(IllegalArgumentException.class, () -> new HashChunk(""));
    }

    @Test
    void hashChunksDifferingInHashDifferAndParsingPrintsNoKey() {
        assertNotEquals(new HashChunk("0|104||abc"), new HashChunk("0|104||def"));

        // Captures stdout while a record with a key is parsed; finally restores it even if parsing
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new HashChunk("3|104|secretKey|abc");
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("secretKey"));
    }

    @Test
    void cChunkRecordsRoundTripAndJoinWithCommas() {
        CChunk chunk = new CChunk("2|1000000|abc");
        assertEquals(2, chunk.getId());
        assertEquals(1_000_000, chunk.getSize());
        assertEquals("abc", chunk.getHash());
        assertEquals("2|1000000|abc", chunk.toString());

        // A lone "-1" gives id -1, with size 0 and a null hash.
        assertEquals(-1, new CChunk("-1").getId());
        assertEquals("0|0|", new CChunk(0, 0L, "").toString());
        // Writing an empty hash gives "0|0|", but parsing that back yields a null hash, because
        // split drops the trailing empty field and leaves two.
        assertNull(new CChunk("0|0|").getHash());
        assertEquals("0|10|a,1|5|b", CChunk.serializeArray(List.of(new CChunk(0, 10, "a"), new CChunk(1, 5, "b"))));
    }
}
