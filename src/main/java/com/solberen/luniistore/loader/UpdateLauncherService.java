/*
 * Background JavaFX service that keeps the local launcher jar in step with the copy the update
 * server names. Each run fetches a "checksum;url" reply, compares that checksum with the local
 * file's MD5, and when the file is missing or differs downloads the jar, through the proxy if one
 * is set, and checks it again. Network and content problems are raised as NetworkException, which
 * fails the task so the caller's failure handler receives it. The task returns no value; success
 * means the jar on disk matches the server's checksum.
 */
package com.solberen.luniistore.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateLauncherService extends Service {

    /**
     * May be null, in which case connections are opened without an explicit proxy.
     */
    private final Proxy proxy;
    private final File launcherFile;

    public UpdateLauncherService(Proxy proxy, File launcherFile) {
        this.proxy = proxy;
        this.launcherFile = launcherFile;
    }

    @Override
    protected Task createTask() {
        return new Task() {
            @Override
            protected Void call() throws Exception {
                ServerResult serverInfos = getServerInfos();
                String launcherFromServerChecksum = serverInfos.getChecksum();
                boolean launcherUpToDate;
                if (!launcherFile.exists()) {
                    // A missing jar counts as out of date and forces a download.
                    launcherUpToDate = false;
                } else {
                    try {
                        String checksum = MD5Checksum.getChecksum(launcherFile);
                        // Case-insensitive so an upper-case server checksum still matches the
                        // lowercase hex from MD5Checksum.
                        if (checksum.equalsIgnoreCase(launcherFromServerChecksum)) {
                            launcherUpToDate = true;
                        } else {
                            launcherUpToDate = false;
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }

                if (!launcherUpToDate) {
                    try {
                        downloadFile(serverInfos.getJarUrl(), launcherFile);
                    } catch (NetworkException ex) {
                        throw ex;
                    }
                    // The download is hashed again; a null result or a mismatch deletes the file
                    // so the next run starts clean, and the task fails as a server error.
                    String downloadedChecksum = MD5Checksum.getChecksum(launcherFile);
                    if (downloadedChecksum == null
                            || !downloadedChecksum.equalsIgnoreCase(launcherFromServerChecksum)) {
                        launcherFile.delete();
                        throw new NetworkException(
                                StringsManager.getSingleInstance().getString("serverError"));
                    }
                }
                return null;
            }
        };
    }

    private ServerResult getServerInfos() throws IOException, NetworkException {

        // The endpoint can be overridden with the update.url system property.
        URL url = new URL(System.getProperty("update.url", "https://updates.storefront.example/launcher"));
        URLConnection connection;
        if (proxy != null) {
            connection = url.openConnection(proxy);
        } else {
            connection = url.openConnection();
        }

        String result = "";
        try (InputStream input = connection.getInputStream()) {

            byte[] buf = new byte[4096];
            int read;
            while ((read = input.read(buf)) > -1) {
                // Each chunk is decoded with the platform default charset and appended to the
                // reply text.
                result += new String(buf, 0, read);
            }
        } catch (IOException ex) {
            throw new NetworkException(
                    StringsManager.getSingleInstance().getString("networkException"),
                    ex);
        }

        // An empty reply is a server error rather than something to parse.
        if (result.isEmpty()) {
            throw new NetworkException(
                    StringsManager.getSingleInstance().getString("serverError"));
        }

        // Response format: "<checksum>;<jar url>"
        String checksum, launcherJarUrl;
        try {
            // A reply without ';' has no second part, so split[1] throws and becomes a server
            // error; e.g. "abc;u" gives checksum "abc" and URL "u".
            String[] split = result.split(";");
            checksum = split[0];
            launcherJarUrl = split[1];
        } catch (Exception ex) {
            throw new NetworkException(
                    StringsManager.getSingleInstance().getString("serverError"),
                    ex);
        }

        return new ServerResult(checksum, launcherJarUrl);
    }

    private void downloadFile(String url, File outputFile)
            throws NetworkException {

        URI updateURI = URI.create(url);

        URLConnection connection;

        try {
            if (proxy == null) {
                connection = updateURI.toURL().openConnection();
            } else {
                connection = updateURI.toURL().openConnection(proxy);
            }
        } catch (IOException ex) {
            throw new NetworkException(StringsManager.getSingleInstance().getString("networkException"), ex);
        }

        if (outputFile.exists()) {
            // The old jar is removed before the new one is written, so a failed download leaves no
            // stale copy behind.
            outputFile.delete();
        }

        try (InputStream input = connection.getInputStream();
                OutputStream output = Files.newOutputStream(outputFile.toPath());) {

            byte[] buf = new byte[65536];
            int read;
            while ((read = input.read(buf)) > -1) {
                output.write(buf, 0, read);
            }
        } catch (IOException ex) {
            throw new NetworkException(StringsManager.getSingleInstance().getString("networkException"), ex);
        }
    }
}
