package utils;

import exception.CryptoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Util class for File IO operations. */
public class FileIOUtils {

  private static final Logger LOG = LoggerFactory.getLogger(FileIOUtils.class.getSimpleName().toUpperCase());

  /**
   * Merges the given chunk files, in order, into the destination file.
   *
   * @param filesToMerge File chunks
   * @param destinationFile File
   * @param removeAfterMerge If the chunks should be deleted once the entire file is created
   * @return File
   * @throws IOException if there's an exception while reading the file
   */
  public static File mergeFiles(List<File> filesToMerge, File destinationFile, boolean removeAfterMerge) throws IOException {
    LOG.debug("Starting to merge files: {} into file {}", filesToMerge, destinationFile);
    // The destination is truncated and rewritten; chunks are appended in list order, so the
    // caller's ordering decides the byte layout of the result.
    try (final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
      for (File file : filesToMerge) {
        LOG.debug("Current merging file: {}", file);
        appendFile(outputStream, file);
        LOG.debug("Current merging was completed for part: {}", file);
      }
    }
    // Once the entire file has been created, delete the parts if requested
    if (removeAfterMerge) {
      for (File file : filesToMerge) {
        LOG.debug("Deleting original merging file: {}", file);
        if (file.delete()) {
          LOG.debug("Deleting merging file '{}' was successfully completed", file);
        } else {
          // A failed delete only logs a warning; the file is still returned.
          LOG.warn("Deleting merging file '{}' failed for unknown reason", file);
        }
      }
    }
    LOG.debug("Merging files was completed. Returning destination file: {}", destinationFile);
    return destinationFile;
  }

  /**
   * Append inputstream to the sharedStream
   *
   * @param sharedStream OutputStream
   * @param part Part
   * @throws IOException if there's an exception while reading the file
   */
  private static void appendFile(OutputStream sharedStream, File part) throws IOException {
    InputStream preparedPart = null;
    try {
      preparedPart = new BufferedInputStream(new FileInputStream(part));
      IOUtils.copy(preparedPart, sharedStream);
    } finally {
      // Closing in finally releases the chunk handle even when the copy throws, which matters
      // before the delete that follows.
      IOUtils.closeQuietly(preparedPart);
    }
  }

  /**
   * Splits the input dump file into multiple files.
   *
   * @param file File to split into peaces
   * @param destinationFolder Folder to place the pieces
   * @param splitSize Max size of read buffer - split size
   * @return List of files got from splitting
   * @throws IOException if there's an exception while reading the file
   */
  public static List<File> splitFile(File file, String destinationFolder, int splitSize) throws IOException {
    LOG.debug("Starting to split file: {}", file.getPath());
    int partCounter = 0;
    // The buffer size is the chunk size, so a zero size makes read return 0 and no chunks are
    // produced; a negative size throws.
    byte[] buffer = new byte[splitSize];
    String fileName = file.getName();
    List<File> chunks = new ArrayList<>();
    final long start = System.nanoTime();
    try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis)) {
      int bytesAmount = 0;
      // A single read may return fewer bytes than the buffer holds, so a chunk can be smaller than
      // splitSize even mid-file.
      while ((bytesAmount = bis.read(buffer)) > 0) {
        // Parts are numbered from 1 with three digits, e.g. data.bin.001; beyond 999 the width
        // grows to four digits and name ordering no longer matches numeric order.
        String filePartName = String.format("%s.%03d", fileName, ++partCounter);
        File newFile = new File(PathUtils.resolveFilePath(destinationFolder, filePartName));
        try (FileOutputStream out = new FileOutputStream(newFile)) {
          // Only the bytes read this round are written, so the last, shorter chunk carries no
          // stale bytes from the previous round.
          out.write(buffer, 0, bytesAmount);
        }
        LOG.debug("New piece '{}' was created with id: {}", newFile.getPath(), partCounter);
        chunks.add(newFile);
      }
      final long end = System.nanoTime();
      // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,500,000 ns logs as 2 ms.
      LOG.debug("File splitting was finished. File was split into {} chunks in {} ms", chunks.size(), (end - start) / 1000000);
    }
    return chunks;
  }

  /**
   * Method for renaming a file in an OS independent way
   *
   * @param fromFile Path of file that will be renamed
   * @param toFile New path for file that will be renamed to
   * @throws IOException If file can not be renamed
   */
  public static void renameFile(String fromFile, String toFile) throws IOException {
    LOG.debug("Renaming file from: {} to: {}.", fromFile, toFile);
    File from = new File(fromFile);
    File to = new File(toFile);
    // Checked first so a missing source is reported as FileNotFoundException rather than the
    // generic rename failure.
    if (!from.exists()) {
      throw new FileNotFoundException(fromFile);
    }
    // renameTo reports failure only by returning false, so it is turned into an exception here.
    if (!from.renameTo(to)) {
      throw new IOException(String.format("File can't be renamed from %s to %s. Unknown error.", fromFile, toFile));
    }
    LOG.debug("Completed renaming file from {} to {}.", fromFile, toFile);
  }

  /**
   * Method for renaming a file in an OS independent way
   *
   * @param fromFile File that will be renamed
   * @param toFile New path for file that will be renamed to
   * @throws IOException If file can not be renamed
   */
  public static void renameFile(File fromFile, File toFile) throws IOException {
    renameFile(fromFile.getPath(), toFile.getPath());
  }

  /**
   * Calculate the File size in Bytes.
   *
   * @param f File
   * @return long fileSize
   * @throws IOException if there's an exception while reading the file
   */
  public static long calculateSize(File f) throws IOException {
    return calculateSize(Paths.get(f.getPath()));
  }

  /**
   * Calculate the fileFullPath size in Bytes.
   *
   * @param fileFullPath File full path
   * @return long fileSize
   * @throws IOException if there's an exception while reading the file
   */
  public static long calculateSize(String fileFullPath) throws IOException {
    return calculateSize(new File(fileFullPath));
  }

  /**
   * Calculate the Path size in Bytes.
   *
   * @param path Path
   * @return long fileSize
   * @throws IOException if there's an exception while reading the file
   */
  public static long calculateSize(Path path) throws IOException {
    LOG.debug("Calculating size of file {}", path);
    long size;
    try {
      // Size comes from file attributes; a directory yields its entry size, not the total of its
      // contents.
      size = Files.readAttributes(path, BasicFileAttributes.class).size();
    } catch (IOException ioe) {
      LOG.error("Couldn't calculate file size for file: {}", path, ioe);
      throw ioe;
    }
    LOG.debug("Calculated finished for file {}. File size is: {}", path, size);
    return size;
  }

  /**
   * Test main method
   *
   * @param args String[] args
   * @throws CryptoException If exception occurs
   */
  public static void main(String[] args) throws CryptoException {
    CryptoUtils.decrypt("AES_KEY_PLACEHOLDER",
        new File("/home/user/eclipse-workspace/testGradle/src/main/resources/4fa712803dd8cef76e1991867b9bcb1b8f0e3a7180954ac305af186bca36c759a701c8e67bc99a8a"),
        new File("1"));
  }
}
