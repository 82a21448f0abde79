/*
 * Holds the client settings: user name, private key path, cache directory, replication count,
 * access server address and port, and storage size. fromInputStream fills them from a Java
 * properties stream, while getTestingInstance sets fixed values in code. Both leave
 * disableCommunication false and userHash null, which only their setters change. ASCommunicator
 * reads the server address and port, the cache path and the disable flag.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    /**
     * These are the keys fromInputStream looks up in the properties stream.
     */
    private static final String usernamePropertyName = "username";
    private static final String privateKeyPathPropertyName = "privateKeyPath";
    private static final String cachePathPropertyName = "cachePath";
    private static final String numberOfReplicationPropertyName = "numberOfReplication";
    private static final String accessServerIpPropertyName = "accessServerIp";
    private static final String accessServerPortPropertyName = "accessServerPort";
    private static final String storageSizeName = "storageSize";

    private String username;

    private String privateKeyPath;

    private String cachePath;

    private Integer numberOfReplication;

    private String accessServerIp;
    private Integer accessServerPort;

    private Integer storageSize;

    // only for testing absence of communication
    // if true, no connection to the access server is made and all network calls are skipped
    private boolean disableCommunication = false;

    /**
     * Not loaded from properties; stays null until setUserHash is called.
     */
    private String userHash = null;

    public Config() {
    }

    /**
     * Returns a config with hard-coded values for tests; communication stays enabled, so building
     * an ASCommunicator from it still opens a socket.
     */
    public static Config getTestingInstance() {
        Config c = new Config();

        c.setCachePath("/home/demo/eclipse-workspace/test/");
        c.setAccessServerIp("10.0.2.15");
        c.setAccessServerPort(8000);
        c.setNumberOfReplication(5);
        c.setPrivateKeyPath("/home/demo/eclipse-workspace/fClient/cert/privateKey.key");
        c.setStorageSize(40_000_000);
        c.setUsername("USER_TESTER");

        return c;
    }

    public static Config fromInputStream(InputStream inputStream) throws IOException {
        // A null stream gives a null config rather than an exception, so callers must check the
        // result.
        if (inputStream == null) {
            return null;
        }

        Properties props = new Properties();
        props.load(inputStream);

        Config config = new Config();
        config.setUsername(props.getProperty(usernamePropertyName));
        config.setPrivateKeyPath(props.getProperty(privateKeyPathPropertyName));
        config.setCachePath(props.getProperty(cachePathPropertyName));
        // A missing or non-numeric replication, port or storage property makes Integer.valueOf
        // throw NumberFormatException; absent string properties are simply stored as null.
        config.setNumberOfReplication(Integer.valueOf(props.getProperty(numberOfReplicationPropertyName)));
        config.setAccessServerIp(props.getProperty(accessServerIpPropertyName));
        config.setAccessServerPort(Integer.valueOf(props.getProperty(accessServerPortPropertyName)));
        config.setStorageSize(Integer.valueOf(props.getProperty(storageSizeName)));

        return config;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Integer getNumberOfReplication() {
        return numberOfReplication;
    }

    public void setNumberOfReplication(Integer numberOfReplication) {
        this.numberOfReplication = numberOfReplication;
    }

    public String getAccessServerIp() {
        return accessServerIp;
    }

    public void setAccessServerIp(String accessServerIp) {
        this.accessServerIp = accessServerIp;
    }

    public Integer getAccessServerPort() {
        return accessServerPort;
    }

    public void setAccessServerPort(Integer accessServerPort) {
        this.accessServerPort = accessServerPort;
    }

    public Integer getStorageSize() {
        return storageSize;
    }

    public void setStorageSize(Integer storageSize) {
        this.storageSize = storageSize;
    }

    public boolean isDisableCommunication() {
        return disableCommunication;
    }

    public void setDisableCommunication(boolean disableCommunication) {
        this.disableCommunication = disableCommunication;
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    @Override
    public String toString() {
        // The text includes the private key path but leaves out disableCommunication and userHash.
        return "Config{" +
               "username='" + username + '\'' +
               ", privateKeyPath='" + privateKeyPath + '\'' +
               ", cachePath='" + cachePath + '\'' +
               ", numberOfReplication=" + numberOfReplication +
               ", accessServerIp='" + accessServerIp + '\'' +
               ", accessServerPort=" + accessServerPort +
               ", storageSize=" + storageSize +
               '}';
    }
}
