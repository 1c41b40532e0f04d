/*
 * Loads the two settings once, when the class initializes, and serves them from a single instance;
 * ProxyManager puts the server value in front of its request path.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import com.belmeno.tgpa.bgdownload.util.Logger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Test mode and the config server's address, read once from tgpa.properties on the classpath.
 */
public class ConfigManager {

    private static final String TAG = "TGPA_BD_ConfigManager";
    private static final ConfigManager instance = new ConfigManager();

    private final boolean testMode;
    private final String server;

    private ConfigManager() {
        Properties props = new Properties();
        try (InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream("tgpa.properties")) {
            // Without the resource the stream is null and load throws. The catch logs it, and both
            // settings then take their defaults, false and empty.
            props.load(in);
        } catch (Exception e) {
            Logger.error(TAG, "tgpa.properties: " + e);
        }
        testMode = Boolean.parseBoolean(props.getProperty("testMode", "false"));
        server = props.getProperty("server", "");
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public String getServer() {
        return server;
    }
}
