/*
 * Immutable pair of the launcher checksum and jar URL parsed from the update server's reply.
 */
package com.solberen.luniistore.loader;

public class ServerResult {

    private final String checksum;
    private final String jarUrl;

    public ServerResult(String checksum, String jarUrl) {
        this.checksum = checksum;
        this.jarUrl = jarUrl;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getJarUrl() {
        return jarUrl;
    }
}
