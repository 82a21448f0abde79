/*
 * Pins down how PathUtils handles path strings: joining two pieces with exactly one slash, null
 * for a null base, and splitting a path into a parent that keeps its trailing slash and a last
 * name.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PathUtilsTest {

    @Test
    void resolveFilePathPutsExactlyOneSlashBetween() {
        assertEquals("/a/b", PathUtils.resolveFilePath("/a", "b"));
        assertEquals("/a/b", PathUtils.resolveFilePath("/a/", "/b"));
        assertEquals("/b", PathUtils.resolveFilePath("/", "b"));
        assertNull(PathUtils.resolveFilePath(null, "b"));
    }

    @Test
    void parentPathKeepsItsSlashAndNodeNameIsTheLastPart() {
        assertEquals("/a/", PathUtils.getParentPath("/a/b.txt"));
        assertEquals("/", PathUtils.getParentPath("/docs"));
        // A path ending in a slash is its own parent, and its node name is empty.
        assertEquals("/a/", PathUtils.getParentPath("/a/"));
        // With no slash, the parent is empty.
        assertEquals("", PathUtils.getParentPath("b.txt"));
        assertEquals("b.txt", PathUtils.getNodeName("/a/b.txt"));
        assertEquals("", PathUtils.getNodeName("/a/"));
    }
}
