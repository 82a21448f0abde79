package utils;

import config.Constants;

import exception.CryptoException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.Callable;

import metadata.jna.MetaManagementWrap;

/** Util class for keys, hashes and file crypto, done by the native MetaManagement library. */
public class CryptoUtils {

  /**
   * One wrapper instance, shared by every method here.
   */
  private static final MetaManagementWrap META_MANAGEMENT = MetaManagementWrap.getInstance();

  /**
   * Encrypts the file with AES-128-CTR.
   *
   * @param key AES key in the form generateAES128Key gives
   * @param in File to encrypt
   * @param out File to write
   * @throws CryptoException if the native call fails
   */
  public static void encrypt(String key, File in, File out) throws CryptoException {
    crypt("Encrypting " + in, () -> META_MANAGEMENT.encryptFileAES128CTR(in.getPath(), out.getPath(), key));
  }

  /**
   * Decrypts a file that encrypt wrote.
   *
   * @param key AES key in the form generateAES128Key gives
   * @param in File to decrypt
   * @param out File to write
   * @throws CryptoException if the native call fails
   */
  public static void decrypt(String key, File in, File out) throws CryptoException {
    crypt("Decrypting " + in, () -> META_MANAGEMENT.decryptFileAES128CTR(in.getPath(), out.getPath(), key));
  }

  /**
   * Only failure matters: a non-null File counts as success, and its value is not used.
   */
  private static void crypt(String action, Callable<File> nativeCall) throws CryptoException {
    File result;
    try {
      result = nativeCall.call();
    } catch (Exception e) {
      // Any exception, checked or unchecked, becomes a CryptoException that carries its message
      // and cause.
      throw new CryptoException(action + " failed: " + e.getMessage(), e);
    }
    // The wrapper answers null for a result code it does not list.
    if (result == null) {
      throw new CryptoException(action + " failed with an unknown result code");
    }
  }

  public static String getCurrentTimeTimestamp() {
    return META_MANAGEMENT.getCurrentTime();
  }

  /**
   * The user's file key, derived from the private key file by the native library.
   */
  public static String genPrivateKeyCipherKey(File privateKeyFile) {
    // This key comes from the native library and the file path. The user hash below is a Java
    // SHA-256 of the file bytes; the two are not interchangeable.
    return META_MANAGEMENT.genPrivateKeyHash(privateKeyFile.getPath());
  }

  /**
   * Hex SHA-256 of the private key file; it names the user's metadata file on the server.
   */
  public static String genPrivateKeyUserHash(File privateKeyFile) throws IOException {
    // Reads the whole key file into memory.
    return sha256Hex(Files.readAllBytes(privateKeyFile.toPath()));
  }

  /**
   * A new chunk name from the chunk's path, the user name and the current time.
   */
  public static String genHashSha256_withTimestamp(File chunk, String username) throws IOException {
    // Adding the current time gives the same file and user a new name when written at a later
    // time.
    return META_MANAGEMENT.genHashSha256_64ext(chunk.getPath(), username, getCurrentTimeTimestamp());
  }

  /**
   * A new chunk name from the old name and the current time.
   */
  public static String recalculateHashSha256_withTimestamp(String name) {
    // Name and time are joined with no separator and hashed as UTF-8. Result: 64 hex characters.
    return sha256Hex((name + getCurrentTimeTimestamp()).getBytes(StandardCharsets.UTF_8));
  }

  private static String sha256Hex(byte[] data) {
    try {
      // 32 digest bytes become 64 lowercase hex characters. That matches StringByReference's
      // 65-byte buffer with terminator.
      return HexFormat.of().formatHex(MessageDigest.getInstance(Constants.HASH_ALGORITHM).digest(data));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform has SHA-256.
      throw new IllegalStateException(e);
    }
  }
}
