/*
 * Declares native metadata and file-crypto functions as a JNA Library interface, so each method
 * binds to the native symbol with the same name, and Java strings and numbers are converted to C
 * arguments. Most metadata calls return a String. The key, hash and time helpers return their
 * result through a StringByReference argument instead.
 */
package metadata.jna.function;

import com.sun.jna.Library;

import metadata.jna.struct.StringByReference;

public interface MetaManagement extends Library {
    void meta_Init(String cipherKey, String localChunkStoragePath, String userHash);

    String meta_firstLaunch(String username,int storageSize,String lastConnect);

    String meta_createNewFolder(String name, String path);

    String meta_deleteFolder(String path);

    String meta_deleteFile(String path);

    int meta_user_loadChunk(String fileName);

    int meta_loadRootChunk(String rootFileName);

    String meta_loadSharedChunk(String fileName, String key, int fileOrFolder);

    /**
     * JNA passes the Java long size as a 64-bit native integer.
     */
    String meta_updateFile(long size, String chunkArray, String path);

    String meta_createNewFile(String fileName, long fileSize, int replicationNumber, String rawChunkArray, String directoryPath);

    void meta_Exit();

    String meta_user_getRootMetaChunkHash();

    String meta_getFolderContent(String path);

    String meta_setFileName(String path, String newName);

    String meta_setFolderName(String path, String newName);

    String meta_getFileChunks(String filePath);

    String meta_setFileShared(String filePath);

    String meta_user_getName();

    String meta_setFileReplication(int replication, String path);

    String meta_getFileReplication(String filePath);

	/**
	 * Returns nothing, so the generated key is read from out after the call.
	 */
	void generateAES128Key(StringByReference out);

	int encryptFileAES128CTR(String filename, String encFilename, String key);

	int decryptFileAES128CTR(String enc_filename, String decrypted_filename, String key);

	int genHashSha256_64ext(StringByReference out, String filePath, String userName, String timestamp);

	void getCurrentTime(StringByReference time);

	void genPrivateKeyHash(StringByReference out, String filePath);

}
