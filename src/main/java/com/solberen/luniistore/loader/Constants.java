/*
 * Defines the per-user data folder .storefront under user.home, and the launcher jar and offline
 * marker file inside it.
 */
package com.solberen.luniistore.loader;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Constants {

    public static final File LAUNCHER_FILE = getAppUserDataDir().resolve("launcher.jar").toFile();
    public static final File OFFLINE_FILE = getAppUserDataDir().resolve("offline").toFile();

    /**
     * Calls mkdirs on every call and ignores its result, so loading this class also creates the
     * folder.
     */
    public static Path getAppUserDataDir() {
        Path dataDir = Paths.get(System.getProperty("user.home"), ".storefront");
        dataDir.toFile().mkdirs();
        return dataDir;
    }
}
