/*
 * Stand-in for the native MetaManagement library, which is not part of this repository.
 *
 * It holds the user's folder tree in memory and writes it as metadata chunks into the work
 * folder: a root chunk (one line a node, under a new hash after every change) and the user chunk
 * naming it (under the user hash). The metadata chunks are plain text; the key given to meta_Init
 * is not used. A shared file's chunk is encrypted with the file's shared key. The file crypto is
 * OpenSSL's libcrypto: AES-128-CTR with a random IV kept in front of the output, SHA-256 hashes.
 * The Maven build compiles it into libMetaManagement.so, which metadata.jna.MetaManagementWrap
 * loads. Results are returned in one buffer that stays valid until the next call.
 */
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

#define FOLDER 0
#define FILE_NODE 1
#define SHARED_FILE 3
#define PATH_SIZE 4400

typedef struct node {
    int type;
    char *name;
    long size;
    int replications;
    char *chunks;                       /* "id|size|hash,..."; NULL for a shared file kept by reference */
    char shared_hash[65], shared_key[32];
    struct node *parent, *child, *next; /* a folder's children, newest first */
} node;

static node *root;
static char work_dir[4096], user_hash[256], user_name[256], last_connect[64], root_hash[65];
static int storage_size;
static unsigned long hash_counter;
static char *result;
static size_t result_size;

/* ---- helpers ---- */

static void work_path(char *out, size_t size, const char *name) {
    snprintf(out, size, "%s/%s", work_dir, name);
}

static long work_file_size(const char *name) {
    char path[PATH_SIZE];
    struct stat st;
    work_path(path, sizeof path, name);
    return stat(path, &st) == 0 ? (long) st.st_size : 0;
}

static FILE *answer_begin(void) {
    free(result);
    result = NULL;
    return open_memstream(&result, &result_size);
}

static const char *answer_end(FILE *f) {
    fclose(f);
    return result_size ? result : NULL;
}

static const char *answer_text(const char *text) {
    FILE *f = answer_begin();
    fputs(text, f);
    return answer_end(f);
}

static void sha256_hex(char out[65], const char *a, const char *b, const char *c) {
    unsigned char md[32];
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, a, strlen(a));
    EVP_DigestUpdate(ctx, b, strlen(b));
    EVP_DigestUpdate(ctx, c, strlen(c));
    EVP_DigestFinal_ex(ctx, md, NULL);
    EVP_MD_CTX_free(ctx);
    for (int i = 0; i < 32; i++) sprintf(out + 2 * i, "%02x", md[i]);
}

void getCurrentTime(char *out) {
    struct timeval tv;
    struct tm tm;
    gettimeofday(&tv, NULL);
    gmtime_r(&tv.tv_sec, &tm);
    size_t n = strftime(out, 32, "%Y-%m-%d %H:%M:%S", &tm);
    sprintf(out + n, ".%03ld", (long) (tv.tv_usec / 1000));
}

/* a new 64-hex-character name for a chunk of this user */
static void new_hash(char out[65], const char *what) {
    char time_and_count[64];
    getCurrentTime(time_and_count);
    sprintf(time_and_count + strlen(time_and_count), "#%lu", ++hash_counter);
    sha256_hex(out, user_hash, what, time_and_count);
}

/* ---- crypto ---- */

static int key_bytes(const char *key, unsigned char out[16]) {
    unsigned char decoded[24];
    if (key == NULL || strlen(key) != 24) return -1;
    if (EVP_DecodeBlock(decoded, (const unsigned char *) key, 24) != 18) return -1;
    memcpy(out, decoded, 16);
    return 0;
}

static int crypt_file(const char *in, const char *out, const char *key, int encrypt) {
    unsigned char k[16], iv[16], buffer[16384], crypted[16384];
    int n, written, code = 0;
    FILE *fi, *fo;
    if (in == NULL || (fi = fopen(in, "rb")) == NULL) return -1;
    if (key_bytes(key, k) != 0) {
        fclose(fi);
        return encrypt ? -4 : -3;
    }
    if (encrypt ? RAND_bytes(iv, 16) != 1 : fread(iv, 1, 16, fi) != 16) {
        fclose(fi);
        return encrypt ? -3 : -1;
    }
    if (out == NULL || (fo = fopen(out, "wb")) == NULL) {
        fclose(fi);
        return -2;
    }
    if (encrypt) fwrite(iv, 1, 16, fo);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, EVP_aes_128_ctr(), NULL, k, iv);   /* CTR decrypts as it encrypts */
    while ((n = (int) fread(buffer, 1, sizeof buffer, fi)) > 0) {
        if (EVP_EncryptUpdate(ctx, crypted, &written, buffer, n) != 1) code = encrypt ? -4 : -3;
        fwrite(crypted, 1, written, fo);
    }
    EVP_CIPHER_CTX_free(ctx);
    fclose(fi);
    fclose(fo);
    return code;
}

int encryptFileAES128CTR(const char *filePath, const char *encFilePath, const char *key) {
    return crypt_file(filePath, encFilePath, key, 1);
}

int decryptFileAES128CTR(const char *encFilePath, const char *filePath, const char *key) {
    return crypt_file(encFilePath, filePath, key, 0);
}

void generateAES128Key(char *out) {
    unsigned char k[16];
    RAND_bytes(k, 16);
    EVP_EncodeBlock((unsigned char *) out, k, 16);
}

/* a key derived from the key file's bytes; empty when the file can't be read */
void genPrivateKeyHash(char *out, const char *keyFilePath) {
    unsigned char buffer[16384], md[32];
    size_t n;
    FILE *f = fopen(keyFilePath, "rb");
    out[0] = '\0';
    if (f == NULL) return;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, "file key:", 9);
    while ((n = fread(buffer, 1, sizeof buffer, f)) > 0) EVP_DigestUpdate(ctx, buffer, n);
    EVP_DigestFinal_ex(ctx, md, NULL);
    EVP_MD_CTX_free(ctx);
    fclose(f);
    EVP_EncodeBlock((unsigned char *) out, md, 16);
}

int genHashSha256_64ext(char *out, const char *a, const char *b, const char *c) {
    if (out == NULL) return -1;
    if (b == NULL || *b == '\0') return -2;
    if (c == NULL || *c == '\0') return -3;
    sha256_hex(out, a ? a : "", b, c);
    return 0;
}

/* ---- the tree ---- */

static node *new_node(int type, const char *name) {
    node *n = calloc(1, sizeof *n);
    n->type = type;
    n->name = strdup(name);
    return n;
}

static void free_node(node *n) {
    while (n->child) {
        node *c = n->child;
        n->child = c->next;
        free_node(c);
    }
    free(n->name);
    free(n->chunks);
    free(n);
}

static node *find_child(node *folder, const char *name) {
    for (node *c = folder->child; c; c = c->next)
        if (strcmp(c->name, name) == 0) return c;
    return NULL;
}

static void add_first(node *folder, node *n) {
    n->parent = folder;
    n->next = folder->child;
    folder->child = n;
}

static void add_last(node *folder, node *n) {
    node **p = &folder->child;
    while (*p) p = &(*p)->next;
    n->parent = folder;
    *p = n;
}

static void unlink_node(node *n) {
    node **p = &n->parent->child;
    while (*p != n) p = &(*p)->next;
    *p = n->next;
}

/* "/docs", "/docs/" and "" (the root) alike */
static node *lookup(const char *path) {
    char copy[4096], *save = NULL;
    node *n = root;
    if (root == NULL || path == NULL) return NULL;
    snprintf(copy, sizeof copy, "%s", path);
    for (char *part = strtok_r(copy, "/", &save); part && n; part = strtok_r(NULL, "/", &save))
        n = find_child(n, part);
    return n;
}

static node *lookup_type(const char *path, int folder) {
    node *n = lookup(path);
    return n && (n->type == FOLDER) == folder ? n : NULL;
}

/* ---- metadata chunks ---- */

static void save_children(FILE *f, node *folder, const char *path) {
    char child_path[4096];
    for (node *c = folder->child; c; c = c->next) {
        snprintf(child_path, sizeof child_path, "%s/%s", path, c->name);
        /* a shared file is kept by reference: its chunks live in its shared chunk */
        fprintf(f, "%d\t%ld\t%d\t%s\t%s\t%s\t%s\n", c->type, c->size, c->replications, c->shared_hash,
                c->shared_key, c->type == SHARED_FILE || !c->chunks ? "" : c->chunks, child_path);
        save_children(f, c, child_path);
    }
}

/* Writes the root chunk under a new hash and the user chunk naming it; answers both, user first. */
static FILE *save(void) {
    char path[PATH_SIZE];
    FILE *f;
    new_hash(root_hash, "root");
    work_path(path, sizeof path, root_hash);
    if ((f = fopen(path, "w")) == NULL) return NULL;
    fputs("type\tsize\treplications\tsharedHash\tsharedKey\tchunks\tpath\n", f);
    save_children(f, root, "");
    fclose(f);
    work_path(path, sizeof path, user_hash);
    if ((f = fopen(path, "w")) == NULL) return NULL;
    fprintf(f, "%s\n%d\n%s\n%s\n", user_name, storage_size, last_connect, root_hash);
    fclose(f);
    f = answer_begin();
    fprintf(f, "1|%ld||%s,0|%ld||%s", work_file_size(user_hash), user_hash, work_file_size(root_hash), root_hash);
    return f;
}

/* Answers user and root, and the shared chunk of n when n is a shared file that holds its chunks. */
static const char *answer(node *n) {
    FILE *f = save();
    if (f == NULL) return answer_text("-2");
    if (n && n->type == SHARED_FILE && n->chunks)
        fprintf(f, ",3|%ld|%s|%s", work_file_size(n->shared_hash), n->shared_key, n->shared_hash);
    return answer_end(f);
}

/* Rewrites the shared chunk of a shared file: name, size, replications and chunk list. */
static void write_shared(node *n) {
    char plain[PATH_SIZE + 8], encrypted[PATH_SIZE];
    work_path(encrypted, sizeof encrypted, n->shared_hash);
    snprintf(plain, sizeof plain, "%s.plain", encrypted);
    FILE *f = fopen(plain, "w");
    if (f == NULL) return;
    fprintf(f, "%s\n%ld\n%d\n%s\n", n->name, n->size, n->replications, n->chunks);
    fclose(f);
    encryptFileAES128CTR(plain, encrypted, n->shared_key);
    remove(plain);
}

/* the answer of every change to n */
static const char *changed(node *n) {
    if (n && n->type == SHARED_FILE && n->chunks) write_shared(n);
    return answer(n);
}

static char *read_line(FILE *f, char *buffer, size_t size) {
    if (fgets(buffer, (int) size, f) == NULL) return NULL;
    buffer[strcspn(buffer, "\n")] = '\0';
    return buffer;
}

/* ---- the calls of MetaManagementWrap ---- */

void meta_Exit(void) {
    if (root) free_node(root);
    root = NULL;
    work_dir[0] = user_hash[0] = user_name[0] = last_connect[0] = root_hash[0] = '\0';
    storage_size = 0;
}

void meta_Init(const char *cipherKey, const char *localChunkStoragePath, const char *userHash) {
    (void) cipherKey;
    meta_Exit();
    snprintf(work_dir, sizeof work_dir, "%s", localChunkStoragePath);
    snprintf(user_hash, sizeof user_hash, "%s", userHash);
}

const char *meta_firstLaunch(const char *username, int storageSize, const char *lastConnect) {
    snprintf(user_name, sizeof user_name, "%s", username);
    snprintf(last_connect, sizeof last_connect, "%s", lastConnect);
    storage_size = storageSize;
    if (root) free_node(root);
    root = new_node(FOLDER, "");
    return answer(NULL);
}

int meta_user_loadChunk(const char *fileName) {
    char path[PATH_SIZE], line[256];
    work_path(path, sizeof path, fileName);
    FILE *f = fopen(path, "r");
    if (f == NULL) return -1;
    if (read_line(f, user_name, sizeof user_name) && read_line(f, line, sizeof line)
        && read_line(f, last_connect, sizeof last_connect) && read_line(f, root_hash, sizeof root_hash)) {
        storage_size = atoi(line);
        fclose(f);
        return 0;
    }
    fclose(f);
    return -1;
}

const char *meta_user_getRootMetaChunkHash(void) {
    return root_hash;
}

int meta_loadRootChunk(const char *rootFileName) {
    char path[PATH_SIZE], *line = NULL;
    size_t capacity = 0;
    work_path(path, sizeof path, rootFileName);
    FILE *f = fopen(path, "r");
    if (f == NULL) return -1;
    if (root) free_node(root);
    root = new_node(FOLDER, "");
    snprintf(root_hash, sizeof root_hash, "%s", rootFileName);
    while (getline(&line, &capacity, f) > 0) {
        char *rest = line, *field[7];
        line[strcspn(line, "\n")] = '\0';
        for (int i = 0; i < 7; i++) field[i] = strsep(&rest, "\t");
        if (field[6] == NULL || *field[6] != '/') continue; /* the header */
        char *slash = strrchr(field[6], '/');
        *slash = '\0';
        node *parent = lookup(field[6]), *n = new_node(atoi(field[0]), slash + 1);
        n->size = atol(field[1]);
        n->replications = atoi(field[2]);
        snprintf(n->shared_hash, sizeof n->shared_hash, "%s", field[3]);
        snprintf(n->shared_key, sizeof n->shared_key, "%s", field[4]);
        if (n->type == FILE_NODE) n->chunks = strdup(field[5]);
        add_last(parent, n);
    }
    free(line);
    fclose(f);
    return 0;
}

const char *meta_createNewFolder(const char *name, const char *path) {
    node *parent = lookup_type(path, 1);
    if (parent == NULL || name == NULL || *name == '\0') return answer_text("-2");
    if (find_child(parent, name)) return answer_text("-1");
    add_first(parent, new_node(FOLDER, name));
    return changed(NULL);
}

const char *meta_createNewFile(const char *fileName, long fileSize, int replicationNumber,
                               const char *rawChunkArray, const char *directoryPath) {
    node *parent = lookup_type(directoryPath, 1);
    if (parent == NULL || fileName == NULL || *fileName == '\0') return answer_text("-2");
    if (find_child(parent, fileName)) return answer_text("-1");
    node *n = new_node(FILE_NODE, fileName);
    n->size = fileSize;
    n->replications = replicationNumber;
    n->chunks = strdup(rawChunkArray ? rawChunkArray : "");
    add_first(parent, n);
    return changed(n);
}

const char *meta_updateFile(long size, const char *chunkArray, const char *path) {
    node *n = lookup_type(path, 0);
    if (n == NULL) return answer_text("-1");
    n->size = size;
    free(n->chunks);
    n->chunks = strdup(chunkArray ? chunkArray : "");
    return changed(n);
}

static const char *delete_node(const char *path, int folder) {
    node *n = lookup_type(path, folder);
    if (n == NULL || n == root) return answer_text("-1");
    unlink_node(n);
    free_node(n);
    return changed(NULL);
}

const char *meta_deleteFile(const char *path) {
    return delete_node(path, 0);
}

const char *meta_deleteFolder(const char *path) {
    return delete_node(path, 1);
}

static const char *rename_node(const char *path, const char *newName, int folder) {
    node *n = lookup_type(path, folder);
    if (n == NULL || n == root || newName == NULL || *newName == '\0') return answer_text("-2");
    if (find_child(n->parent, newName)) return answer_text("-1");
    free(n->name);
    n->name = strdup(newName);
    return changed(n);
}

const char *meta_setFileName(const char *path, const char *newName) {
    return rename_node(path, newName, 0);
}

const char *meta_setFolderName(const char *path, const char *newName) {
    return rename_node(path, newName, 1);
}

const char *meta_setFileReplication(int replication, const char *path) {
    node *n = lookup_type(path, 0);
    if (n == NULL) return answer_text("-1");
    n->replications = replication;
    return changed(n);
}

/* a hash chunk list whose first record's size is the count */
const char *meta_getFileReplication(const char *path) {
    node *n = lookup(path);
    if (n == NULL) return answer_text("-1");
    FILE *f = answer_begin();
    fprintf(f, "%d|%d", n->type, n->replications);
    return answer_end(f);
}

/* records type|size|sharedHash|sharedKey|name; NULL for an empty folder */
const char *meta_getFolderContent(const char *path) {
    node *folder = lookup_type(path, 1);
    if (folder == NULL) return answer_text("-1");
    FILE *f = answer_begin();
    for (node *c = folder->child; c; c = c->next)
        fprintf(f, "%s%d|%ld|%s|%s|%s", c == folder->child ? "" : ",", c->type, c->size, c->shared_hash,
                c->shared_key, c->name);
    return answer_end(f);
}

/* CChunk records id|size|hash; a shared file kept by reference answers its shared chunk */
const char *meta_getFileChunks(const char *path) {
    node *n = lookup_type(path, 0);
    if (n == NULL) return answer_text("-1");
    if (n->chunks) return answer_text(n->chunks);
    FILE *f = answer_begin();
    fprintf(f, "0|%ld|%s", n->size, n->shared_hash);
    return answer_end(f);
}

const char *meta_setFileShared(const char *path) {
    node *n = lookup_type(path, 0);
    if (n == NULL) return answer_text("-1");
    n->type = SHARED_FILE;
    generateAES128Key(n->shared_key);
    new_hash(n->shared_hash, path);
    return changed(n);
}

/* Adds the file of a shared chunk at the root, first, under a free name; the chunk stays as it is. */
const char *meta_loadSharedChunk(const char *fileName, const char *key, int fileOrFolder) {
    char encrypted[PATH_SIZE], plain[PATH_SIZE + 8], name[1024], line[256], free_name[1100];
    (void) fileOrFolder;
    work_path(encrypted, sizeof encrypted, fileName);
    snprintf(plain, sizeof plain, "%s.plain", encrypted);
    if (root == NULL || decryptFileAES128CTR(encrypted, plain, key) != 0) return answer_text("-1");
    FILE *f = fopen(plain, "r");
    node *n = NULL;
    if (f && read_line(f, name, sizeof name) && read_line(f, line, sizeof line)) {
        snprintf(free_name, sizeof free_name, "%s", name);
        for (int i = 1; find_child(root, free_name); i++)
            snprintf(free_name, sizeof free_name, "%s (%d)", name, i);
        n = new_node(SHARED_FILE, free_name);
        n->size = atol(line);
        n->replications = atoi(read_line(f, line, sizeof line) ? line : "0");
        size_t capacity = 0;
        if (getline(&n->chunks, &capacity, f) < 0) {
            free(n->chunks);
            n->chunks = strdup("");
        }
        n->chunks[strcspn(n->chunks, "\n")] = '\0';
        snprintf(n->shared_hash, sizeof n->shared_hash, "%s", fileName);
        snprintf(n->shared_key, sizeof n->shared_key, "%s", key);
        add_first(root, n);
    }
    if (f) fclose(f);
    remove(plain);
    return n ? answer(n) : answer_text("-1");
}
