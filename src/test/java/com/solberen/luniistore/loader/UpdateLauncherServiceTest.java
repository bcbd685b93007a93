/*
 * Drives UpdateLauncherService in-process against a local HttpServer whose /launcher answer each
 * test sets through the static answer field. The test checks the launcher file, how many downloads
 * happened, and the type and message of any failure. startServerAndToolkit sets user.home and
 * update.url before Constants is first used, since its paths are fixed when that class loads, then
 * starts the server and the JavaFX platform. removeLauncher deletes the launcher file and resets
 * the counter before each test. update turns the service's success and failure callbacks into a
 * CompletableFuture that the test thread waits on.
 */
package com.solberen.luniistore.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateLauncherServiceTest {

    /**
     * Body served for /launcher.jar.
     */
    private static final byte[] JAR = "launcher jar bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Checksum half of a good answer, with which the tests expect the service to accept JAR.
     */
    private static final String JAR_MD5 = "5bafd95ce1a80ed03ad58b1ba2edce35";

    private static HttpServer server;
    /**
     * Body of /launcher for the current test; it must be set before update is called.
     */
    private static String answer;
    /**
     * Counts requests for /launcher.jar, which the handler increments on a server thread, hence
     * atomic.
     */
    private static final AtomicInteger downloads = new AtomicInteger();

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        System.setProperty("user.home", Path.of("target", "test-home").toAbsolutePath().toString());
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // HttpServer matches contexts by path prefix, so this handler also receives /launcher.jar.
        server.createContext("/launcher", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/launcher.jar")) {
                downloads.incrementAndGet();
                body = JAR;
            }
            // An empty answer is sent with length -1, meaning no body, while any other body is
            // sent with its exact length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        System.setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/launcher");
        // Starts the JavaFX toolkit without an Application so that Platform.runLater works.
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void removeLauncher() {
        Constants.LAUNCHER_FILE.delete();
        downloads.set(0);
    }

    /**
     * Creates and starts the service on the FX thread as Service requires, and returns null on
     * success or the service's exception on failure, waiting at most 20 seconds.
     */
    private static Throwable update() throws Exception {
        CompletableFuture<Throwable> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            UpdateLauncherService service = new UpdateLauncherService(null, Constants.LAUNCHER_FILE);
            service.setOnSucceeded(event -> result.complete(null));
            service.setOnFailed(event -> result.complete(service.getException()));
            service.start();
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static String jarUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/launcher.jar";
    }

    private static void assertFailsWith(String key) throws Exception {
        Throwable failure = update();
        assertInstanceOf(NetworkException.class, failure);
        // The message must equal the localized string for the key.
        assertEquals(StringsManager.getSingleInstance().getString(key), failure.getMessage());
    }

    @Test
    void downloadsMissingOrStaleLauncherAndKeepsItWhileUpToDate() throws Exception {
        answer = JAR_MD5 + ";" + jarUrl();
        // Trace: the first run downloads once; the second finds an up-to-date file and keeps the
        // count at 1; a stale file then forces a second download.
        assertNull(update());
        assertArrayEquals(JAR, Files.readAllBytes(Constants.LAUNCHER_FILE.toPath()));
        assertNull(update());
        assertEquals(1, downloads.get());
        Files.writeString(Constants.LAUNCHER_FILE.toPath(), "stale");
        assertNull(update());
        assertEquals(2, downloads.get());
        assertArrayEquals(JAR, Files.readAllBytes(Constants.LAUNCHER_FILE.toPath()));
    }

    @Test
    void wrongChecksumRemovesTheDownload() throws Exception {
        // A checksum that does not match JAR: one download happens, the run fails, and no launcher
        // file is left.
        answer = "00000000000000000000000000000000;" + jarUrl();
        assertFailsWith("serverError");
        assertEquals(1, downloads.get());
        assertFalse(Constants.LAUNCHER_FILE.exists());
    }

    @Test
    void badAnswersFailWithServerError() throws Exception {
        // An empty answer, and a checksum without its ";" and URL part, must both fail as
        // serverError.
        answer = "";
        assertFailsWith("serverError");
        answer = JAR_MD5;
        assertFailsWith("serverError");
    }

    @Test
    void unreachableServerFailsWithNetworkException() throws Exception {
        int port;
        // The socket is closed straight away, so nothing listens on this port during the update.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("update.url", "http://localhost:" + port + "/launcher");
        try {
            assertFailsWith("networkException");
        } finally {
            // Restores update.url because the property is shared by all tests in this JVM.
            System.setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/launcher");
        }
    }
}
