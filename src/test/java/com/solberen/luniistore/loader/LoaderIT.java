/*
 * Runs the packaged loader jar in separate JVM processes, each test giving it a fresh temporary
 * user.home under target, and checks the files it writes, its console output and what it shows on
 * screen. Tests that need the network first start the stub update server through updateServer, or
 * an in-process HttpServer, then pass its URL and any arguments to loader. Each process writes its
 * merged output to a file in that home, which awaitOutput polls until the expected text appears.
 * Every started process is kept and killed after the test. The GUI tests use java.awt.Robot to
 * find the loading image by colour and to press Enter on the error dialog.
 */
package com.solberen.luniistore.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the packaged loader as its users run it, against the stand-in update server and launcher. */
class LoaderIT {

    /**
     * Absolute because these paths go to child processes and are compared with the paths the
     * loader records.
     */
    private static final Path TARGET = Path.of("target").toAbsolutePath();
    private static final Path STUB_LAUNCHER = TARGET.resolve("stub-launcher.jar");
    /**
     * The java binary of the running JDK, so child processes use the same runtime as the tests.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * RGB value without alpha that loadingImageShown searches the screen for.
     */
    private static final int LOADING_IMAGE_COLOUR = 0x3366CC;

    /**
     * Every process that start launches, so endProcesses can kill any still running when a test
     * ends, pass or fail.
     */
    private final List<Process> processes = new ArrayList<>();
    private Path home;
    /**
     * Not final because a test may copy the jar elsewhere and point this at the copy before
     * calling loader.
     */
    private Path loaderJar = TARGET.resolve("loader.jar");

    @BeforeEach
    void newUserHome() throws IOException {
        // A new home per test, so .storefront starts absent and no test sees another's files.
        home = Files.createTempDirectory(TARGET, "home");
    }

    @AfterEach
    void endProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    /**
     * Merges stderr into stdout and sends both to the file named by output in home, which
     * awaitOutput and read then poll.
     */
    private Process start(String output, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(home.resolve(output).toFile()).start();
        processes.add(process);
        return process;
    }

    private Process loader(String updateUrl, String... args) throws IOException {
        // user.home points the loader at the test's home and update.url at the chosen server;
        // target/lib is relative, so tests must run from the project folder.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + home, "-Dupdate.url=" + updateUrl,
                "--module-path", "target/lib", "--add-modules", "javafx.controls,javafx.fxml",
                "-jar", loaderJar.toString()));
        // Arguments after the jar path become the loader's own, which the tests expect to see
        // again in the launcher's output.
        command.addAll(List.of(args));
        return start("loader.out", command.toArray(new String[0]));
    }

    /**
     * Returns the port only after the stub has printed its listening line, so the loader never
     * meets a port that is not yet open.
     */
    private int updateServer() throws Exception {
        int port = freePort();
        start("server.out", JAVA, "stubs/UpdateServer.java", String.valueOf(port), STUB_LAUNCHER.toString());
        awaitOutput("server.out", "listening");
        return port;
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket; nothing listens there
     * afterwards, which lets tests use it as an unreachable update server.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks the condition every 200 ms and fails the test once 30 seconds have passed without it
     * holding.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !condition.getAsBoolean(); Thread.sleep(200)) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    private void awaitOutput(String output, String text) throws InterruptedException {
        await(text, () -> read(home.resolve(output)).contains(text));
    }

    /**
     * Returns an empty string while the file does not exist yet or cannot be read, so polling
     * simply tries again.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Creates .storefront when absent so a test can put files there before the loader runs.
     */
    private Path data(String name) throws IOException {
        return Files.createDirectories(home.resolve(".storefront")).resolve(name);
    }

    @Test
    void recordsItselfThenDownloadsAndStartsTheLauncher() throws Exception {
        loader("http://localhost:" + updateServer() + "/launcher", "first", "second");
        awaitOutput("loader.out", "Launcher started: first second");
        // Each argument is recorded followed by a space, so "first" and "second" give "first
        // second ".
        assertEquals("first second ", read(data("commands.txt")));
        assertEquals(TARGET.resolve("loader.jar").toString(), read(data("loader_location.txt")));
        assertTrue(read(data("proxy.ini")).contains("enabled=false"));
        // The kept launcher must be byte for byte the jar the stub served.
        assertArrayEquals(Files.readAllBytes(STUB_LAUNCHER), Files.readAllBytes(data("launcher.jar")));
    }

    @Test
    void recordsItsLocationInAFolderWithASpaceAndAPlus() throws Exception {
        // A space and a plus in the folder name check that the recorded location equals the plain
        // file path.
        Path folder = Files.createDirectories(home.resolve("a b+c"));
        loaderJar = Files.copy(loaderJar, folder.resolve("loader.jar"));
        loader("http://localhost:" + updateServer() + "/launcher");
        awaitOutput("loader.out", "Launcher started");
        assertEquals(loaderJar.toString(), read(data("loader_location.txt")));
    }

    @Test
    void updatesThroughTheProxyOfProxyIni() throws Exception {
        int port = updateServer();
        // Names the stub server as the proxy, while the update URL below names a host that is
        // reached only through that proxy.
        Files.writeString(data("proxy.ini"), "[proxy]\nenabled=true\nhost=localhost\nport=" + port);
        loader("http://updates.storefront.example/launcher", "proxied");
        awaitOutput("loader.out", "Launcher started: proxied");
        // The stub prints each request URI, and an absolute URI there shows the request came
        // through it as a proxy.
        assertTrue(read(home.resolve("server.out")).contains("GET http://updates.storefront.example/launcher"));
    }

    @Test
    void startsTheKeptLauncherWhenOffline() throws Exception {
        // A kept launcher plus the offline marker, with an update URL on a port where nothing
        // listens.
        Files.copy(STUB_LAUNCHER, data("launcher.jar"));
        Files.createFile(data("offline"));
        loader("http://localhost:" + freePort() + "/launcher", "offline");
        awaitOutput("loader.out", "Launcher started: offline");
    }

    @Test
    void showsLoadingWhileSlowThenErrorDialogAndExitsWithMinusOne() throws Exception {
        // Holds back the server's response until the test has seen the loading image.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/launcher", exchange -> {
            try {
                answer.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Robot robot = new Robot();
            long started = System.nanoTime();
            Process loader = loader("http://localhost:" + server.getAddress().getPort() + "/launcher");
            await("the loading image", () -> loadingImageShown(robot));
            // The loading image must not appear before at least 4 seconds have passed since the
            // loader started.
            assertTrue(System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(4));
            answer.countDown();
            await("the loading image to hide", () -> !loadingImageShown(robot));
            closeErrorDialog(robot, loader);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void showsTheErrorDialogWhenTheDataFolderCannotBeMade() throws Exception {
        // A plain file named .storefront stops the data folder from being created.
        Files.createFile(home.resolve(".storefront"));
        closeErrorDialog(new Robot(), loader("http://localhost:" + freePort() + "/launcher"));
    }

    private static void closeErrorDialog(Robot robot, Process loader) throws InterruptedException {
        // Presses Enter on every poll until the process ends, since the dialog may not have focus
        // at first.
        await("the error dialog to close", () -> {
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            return !loader.isAlive();
        });
        // The process exits with -1, which the parent sees as 255 on POSIX systems.
        assertEquals(255, loader.exitValue());
    }

    private static boolean loadingImageShown(Robot robot) {
        // Captures the whole default screen and checks every pixel with alpha masked off,
        // returning on the first match.
        BufferedImage screen = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == LOADING_IMAGE_COLOUR) {
                    return true;
                }
            }
        }
        return false;
    }
}
