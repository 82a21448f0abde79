package metadata.jna.function;

import com.sun.jna.Library;

import metadata.jna.struct.StringByReference;

/**
 * JNA binds each method by name to a native library export, so method names, parameter order and
 * types must match the native signatures exactly.
 */
public interface MetaManagement extends Library {
    void meta_Init(String rootUserPrivatePemFile, String rootUserName, String workDir);

    String meta_firstLaunch(String rootUserName,int force,String workDir);

    String meta_createNewFolder(String name, String path);

    String meta_deleteFolder(String path);

    String meta_deleteFile(String path);

    int meta_user_loadChunk(String chunks);

    int meta_loadRootChunk(String chunks);

    String meta_loadSharedChunk(String chunkList, String key, int chunkNumber);

    String meta_updateFile(long offset, String filePath, String chunkHash);

    String meta_createNewFile(String fileID, long offset, int id, String filePath, String privatePemFile);

    void meta_Exit();

    String meta_user_getRootMetaChunkHash();

    String meta_getFolderContent(String path);

    String meta_setFileName(String oldPath, String newFilePath);

    String meta_setFolderName(String oldPath, String newFilePath);

    String meta_getFileChunks(String filePath);

    String meta_setFileShared(String filePath);

    String meta_user_getName();

    String meta_setFileReplication(int oldPath, String newFilePath);

    String meta_getFileReplication(String filePath);

	/**
	 * The native side writes its result into the passed reference instead of returning it.
	 */
	void generateAES128Key(StringByReference aes24);

	int encryptFileAES128CTR(String filename, String encFilename, String key);

	int decryptFileAES128CTR(String enc_filename, String decrypted_filename, String key);

	int genHashSha256_64ext(StringByReference aes24, String part1, String part2, String part3);

	void getCurrentTime(StringByReference aes24);

	void genPrivateKeyHash(StringByReference aes24, String privateKey);

}
