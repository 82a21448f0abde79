package utils;

import java.io.File;

/** Class for path manipulation. */
public class PathUtils {

  private enum NodeType {
    FILE, FOLDER
  }

  /**
   * Append fileName to the end of the parentPath. If parentPath not ends with "/" append it before fileName. If fileName starts with "/" remove it before
   * appending.
   *
   * @param parentPath Folder path that will contain fileName
   * @param fileName Path of file
   * @return Parent Path content file
   */
  public static String resolveFilePath(String parentPath, String fileName) {
    // Either argument null yields null instead of throwing.
    if ((parentPath == null) || (fileName == null)) {
      return null;
    }
    String result;
    // Exactly one slash separates the parts: "/a" + "b" and "/a/" + "/b" both give "/a/b". Only
    // one leading slash is stripped from fileName.
    if (!parentPath.endsWith("/")) {
      result = parentPath + "/";
    } else {
      result = parentPath;
    }
    if (fileName.startsWith("/")) {
      result += fileName.substring(1);
    } else {
      result += fileName;
    }
    return result;
  }

  /**
   * Removes node name + 1 and returns parent path of this node (file or folder).
   *
   * @param fullPath File path
   * @return Parent Path
   */
  public static String getParentPath(String fullPath) {
    if (fullPath == null) {
      return null;
    }
    // A path ending in "/" is returned unchanged, so a folder path is treated as its own parent.
    if (fullPath.endsWith("/")) {
      return fullPath;
    }
    int lastSlashIndex = fullPath.lastIndexOf('/');
    // The trailing slash is kept, e.g. "/a/b.txt" gives "/a/"; with no slash, lastIndexOf is -1
    // and the result is "".
    return fullPath.substring(0, lastSlashIndex + 1);
  }

  public static String getNodeName(String fullPath) {
    if (fullPath == null) {
      return null;
    }
    int lastSlashIndex = fullPath.lastIndexOf('/');
    // With no slash the whole string is returned; a trailing slash gives "".
    return fullPath.substring(lastSlashIndex + 1);
  }

  /**
   * Null or empty returns false, while wrongly shaped paths throw; a well-formed path returns
   * whether it exists on the local file system.
   */
  public static boolean validatePath(String path, NodeType type) throws IllegalArgumentException {
    if (type == NodeType.FILE) {
      if ((path == null) || (path.isEmpty())) {
        return false;
      }
      if (!path.startsWith("/")) {
        throw new IllegalArgumentException("File path doesn't start with '/'");
      } else if (path.endsWith("/")) {
        throw new IllegalArgumentException("File path end with '/'");
      }
    } else if (type == NodeType.FOLDER) {
      if ((path == null) || (path.isEmpty())) {
        return false;
      }
      if (!path.startsWith("/")) {
        throw new IllegalArgumentException("Folder path doesn't start with '/'");
      } else if (!path.endsWith("/")) {
        throw new IllegalArgumentException("Folder path doesn't end with '/'");
      }
    }

    return new File(path).exists();
  }

}
