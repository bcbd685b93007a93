/*
 * Starts the store by first bringing a separately downloaded launcher jar up to date and then
 * running it on this application's primary stage. start only builds the splash stage; a background
 * thread records how to relaunch this loader, reads proxy.ini and starts UpdateLauncherService,
 * while a ScheduledService shows the splash if the update is still pending after four seconds. On
 * success the launcher class is loaded from the jar in its own class loader and started; on
 * failure handleError either starts the cached launcher offline or shows an error dialog and
 * exits. updateLauncherProperty mirrors the update service's state for the splash check.
 */
package com.solberen.luniistore.loader;

import com.sun.javafx.scene.control.skin.resources.ControlResources;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.concurrent.Worker.State;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class MainApp extends Application {

    /**
     * Set only by loadProxy and left null when no usable proxy is configured; it is handed to the
     * update service, so it must be loaded before that service is built.
     */
    private Proxy proxy;
    private Stage loadingStage;
    /**
     * Null until the update service first reports a state; also set to SUCCEEDED whenever a
     * launcher is started, so a pending splash check sees the update as finished.
     */
    final SimpleObjectProperty<State> updateLauncherProperty = new SimpleObjectProperty<>();

    @Override
    public void start(final Stage primaryStage) throws Exception {

        // The raw parameters are copied once so the same array can go to the launcher's
        // constructor and to every error path.
        final String[] launchArguments = new String[getParameters().getRaw().size()];
        getParameters().getRaw().toArray(launchArguments);

        // Created here, before the worker thread starts, so the Stage is built on the JavaFX
        // application thread.
        initLoadingDialog();

        // The update work runs off the JavaFX thread so start returns at once; everything visible
        // is pushed back through Platform.runLater or service callbacks.
        Thread startCheckThread = new Thread(() -> {
            try {
                Thread.currentThread().setName("Check launcher update");

                try {
                    // A failure here is reported through handleError, but this thread still goes
                    // on to the proxy and update steps.
                    writeJarLocation();
                } catch (Exception ex) {
                    handleError(ex, primaryStage, launchArguments);
                }

                // Must run before the service is constructed, because the service captures the
                // proxy field's current value.
                loadProxy();

                final UpdateLauncherService updateLauncherService
                        = new UpdateLauncherService(proxy, Constants.LAUNCHER_FILE);

                // Hides the splash, builds the launcher, marks the state SUCCEEDED and gives it
                // the same primary stage, so no second window is created.
                updateLauncherService.setOnSucceeded(wse -> {
                    hideLoadingDialog();
                    try {
                        Application launcherApplication = getLauncherApplication(launchArguments);
                        updateLauncherProperty.set(State.SUCCEEDED);
                        launcherApplication.start(primaryStage);
                    } catch (Exception ex) {
                        handleError(ex, primaryStage, launchArguments);
                    }
                });

                updateLauncherService.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent t
                    ) {
                        hideLoadingDialog();
                        // The source is the update service, so its stored exception (often a
                        // NetworkException) reaches handleError, which may fall back to the cached
                        // launcher.
                        handleError(t.getSource().getException(), primaryStage, launchArguments);
                    }
                });

                // Shows the loading dialog if the update is still pending after the delay
                final ScheduledService<Boolean> scheduledService = new ScheduledService<Boolean>() {
                    @Override
                    protected Task createTask() {
                        return new Task<Boolean>() {
                            @Override
                            protected Boolean call() throws Exception {
                                // No state yet means the update has not begun reporting, which
                                // still counts as pending and earns the splash.
                                if (updateLauncherProperty.get() == null) {
                                    return true;
                                }
                                if (updateLauncherProperty.get() == State.SCHEDULED
                                        || updateLauncherProperty.get() == State.READY
                                        || updateLauncherProperty.get() == State.RUNNING) {
                                    return true;
                                }
                                // SUCCEEDED, FAILED or CANCELLED all mean the update is over, so
                                // no splash is needed.
                                return false;
                            }
                        };
                    }
                };
                scheduledService.setOnSucceeded((WorkerStateEvent wse) -> {
                    Boolean value = (Boolean) ((ScheduledService) wse.getSource()).getValue();
                    if (value) {
                        showLoadingDialog();
                    }
                    // Cancelling after the first result stops the ScheduledService from repeating
                    // the check, so the splash is decided once.
                    scheduledService.cancel();
                });

                scheduledService.setOnFailed((WorkerStateEvent wse) -> {
                    scheduledService.cancel();
                });

                // With a four-second delay, updates that finish quickly never flash the splash.
                scheduledService.setDelay(Duration.seconds(4));
                scheduledService.setRestartOnFailure(false);
                scheduledService.start();

                // The listener is attached before start so every state change, from the first one,
                // is mirrored into updateLauncherProperty.
                updateLauncherService.stateProperty()
                        .addListener((observable, oldValue, newValue) -> {
                            updateLauncherProperty.set((State) newValue);
                        });
                updateLauncherService.start();

            } catch (Exception ex) {
                Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
                handleError(ex, primaryStage, launchArguments);
            }
        });
        startCheckThread.start();
        // With implicit exit off, the JavaFX runtime keeps running while no window is open, e.g.
        // before the launcher shows anything or after the splash is hidden.
        Platform.setImplicitExit(false);
    }

    /**
     * Writes to loader_location.txt a way to start this loader again: the jar path when running
     * from a jar file, otherwise a java command line built from the running JVM's class path.
     */
    private void writeJarLocation() throws Exception {

        URL location = MainApp.class.getProtectionDomain()
                .getCodeSource()
                .getLocation();

        // A "file" location that is a regular file means a packaged jar; a directory of classes
        // takes the class-path branch instead.
        if (location.getProtocol().equals("file") && (new File(location.toURI())).isFile()) {

            // Plus signs are escaped first so URLDecoder keeps them literal instead of turning
            // them into spaces, e.g. a folder named "C++" stays "C++".
            String decodedUrl = URLDecoder.decode(location.toString().replace("+", "%2B"), "UTF-8");
            if (decodedUrl.contains("!/")) {
                // Drops any "!/" jar-entry suffix so only the outer jar URL is left.
                decodedUrl = decodedUrl.substring(0, decodedUrl.indexOf("!/"));
            }
            URL jarFileURL = new URL(decodedUrl);
            File jarFile = new File(jarFileURL.getPath());

            if (jarFile.exists()) {
                String msg = jarFile.getAbsolutePath();
                Files.write(Constants.getAppUserDataDir().resolve("loader_location.txt"), msg.getBytes());
            }

        } else {

            String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
            String bootClassPath = ManagementFactory.getRuntimeMXBean().getBootClassPath();

            File javaFile = null;
            if (bootClassPath.contains("/jre")) {
                // Keeps the boot class path up to and including "/jre" (4 characters) and then
                // only the text after the last space, e.g. "/opt/jdk/jre/lib/rt.jar:..." gives
                // "/opt/jdk/jre".
                String javaHomePath = bootClassPath.substring(0, bootClassPath.indexOf("/jre") + 4);
                int lastSpaceIndex = javaHomePath.lastIndexOf(" ");
                javaHomePath = javaHomePath.substring(lastSpaceIndex + 1);

                File jreDirectory = new File(javaHomePath);
                // Looks in the bin folder next to that jre directory, the JDK home's bin.
                File jdkDirectory = new File(jreDirectory.getParentFile(), "/bin");
                if (jdkDirectory.exists()) {
                    javaFile = new File(jdkDirectory, "java");
                    if (!javaFile.exists()) {
                        // Without a plain "java" file, a single entry starting with "java." is
                        // accepted; zero or several matches leave javaFile pointing at the missing
                        // "java", so nothing is written.
                        File[] listFiles = jdkDirectory.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith("java.");
                            }
                        });
                        if (listFiles != null && listFiles.length == 1) {
                            javaFile = new File(jdkDirectory, listFiles[0].getName());
                        }
                    }
                }
            }

            if (javaFile != null && javaFile.exists()) {
                String msg = javaFile.getAbsolutePath();
                // The resulting line has the form "<java path> -classpath <class path> <main class
                // name>".
                msg += " -classpath " + classPath + " " + MainApp.class.getName();
                Files.write(Constants.getAppUserDataDir().resolve("loader_location.txt"), msg.getBytes());
            }
        }
    }

    /**
     * Reads key=value lines from proxy.ini; only the enabled, host and port keys are used, so
     * lines such as "[proxy]" are skipped, and a proxy is set up only when enabled is true, a host
     * is given and the port is not -1.
     */
    private void loadProxy() {
        File proxyFile = Constants.getAppUserDataDir().resolve("proxy.ini").toFile();
        if (proxyFile.exists()) {
            try {

                List<String> lines = Files.readAllLines(proxyFile.toPath());
                boolean enabled = false;
                String host = null;
                int port = -1;

                for (String line : lines) {
                    if (line.startsWith("enabled=")) {
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text disables the proxy.
                        enabled = Boolean.valueOf(line.substring(line.indexOf("=") + 1, line.length()));
                    } else if (line.startsWith("host=")) {
                        host = line.substring(line.indexOf("=") + 1, line.length());
                    } else if (line.startsWith("port=")) {
                        // A port that is not a number throws here, and the catch below rewrites
                        // the file with the defaults.
                        port = Integer.valueOf(line.substring(line.indexOf("=") + 1, line.length()));
                    }
                }

                if (enabled && (host != null) && (port != -1)) {

                    InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
                    proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);

                    // The system properties make plain URL connections in this JVM that are not
                    // given the Proxy object route through the same proxy.
                    System.setProperty("http.proxyHost", inetSocketAddress.getHostName());
                    System.setProperty("http.proxyPort", String.valueOf(inetSocketAddress.getPort()));
                    System.setProperty("https.proxyHost", inetSocketAddress.getHostName());
                    System.setProperty("https.proxyPort", String.valueOf(inetSocketAddress.getPort()));
                }

            } catch (Exception ex) {
                // Any read or parse error replaces the whole file with the disabled default.
                writeDefaultProxyFile();
            }
        } else {
            writeDefaultProxyFile();
        }
    }

    private void writeDefaultProxyFile() {

        Path proxyPath = Constants.getAppUserDataDir().resolve("proxy.ini");
        // The default has enabled=false, so reading it back leaves the proxy null.
        String msg = "[proxy]\nenabled=false\nhost=0.0.0.0\nport=0";
        try {
            Files.write(proxyPath, msg.getBytes());
        } catch (IOException ex) {
            // write failure is ignored
        }
    }

    private void initLoadingDialog() {
        // A transparent, undecorated window holding only the animated image fitted to 131 by 131
        // pixels.
        loadingStage = new Stage(StageStyle.TRANSPARENT);
        URL resource = MainApp.class.getResource("/icons/loading.gif");
        ImageView loadingImageView = new ImageView(resource.toString());
        loadingImageView.setSmooth(true);
        loadingImageView.setPreserveRatio(true);
        loadingImageView.setFitWidth(131);
        loadingImageView.setFitHeight(131);
        loadingStage.setScene(new Scene(new StackPane(loadingImageView)));
        loadingStage.getScene().setFill(Color.TRANSPARENT);
        // Closing the splash must end the JVM itself, since implicit exit is turned off in start.
        loadingStage.setOnCloseRequest((WindowEvent we) -> System.exit(0));
    }

    /**
     * Callable from any thread: off the JavaFX thread the work is posted with runLater, and the
     * stage is rebuilt if it does not exist.
     */
    private void showLoadingDialog() {
        if (Platform.isFxApplicationThread()) {
            if (loadingStage == null) {
                initLoadingDialog();
            }
            loadingStage.show();
        } else {
            Platform.runLater(() -> {
                if (loadingStage == null) {
                    initLoadingDialog();
                }
                loadingStage.show();
            });
        }
    }

    /**
     * Same thread handling as showLoadingDialog; does nothing if the stage was never built.
     */
    private void hideLoadingDialog() {
        if (Platform.isFxApplicationThread()) {
            if (loadingStage != null) {
                loadingStage.hide();
            }
        } else {
            Platform.runLater(() -> {
                if (loadingStage != null) {
                    loadingStage.hide();
                }
            });
        }
    }

    private void handleError(Throwable ex, final Stage primaryStage, final String[] launchArguments) {
        // The exception's localized message becomes the dialog's content text.
        handleError(ex.getLocalizedMessage(), ex, primaryStage, launchArguments);
    }

    private void handleError(final String contentText, final Throwable ex, final Stage primaryStage,
            final String[] launchArguments) {
        // All UI work is posted to the JavaFX thread because the callers include the background
        // update thread.
        Platform.runLater(() -> {

            // Offline fallback: a NetworkException with both a cached launcher jar and the offline
            // marker file present starts the cached launcher; any failure there re-enters
            // handleError with that new exception.
            if (ex instanceof NetworkException
                    && Constants.LAUNCHER_FILE.exists()
                    && Constants.OFFLINE_FILE.exists()) {
                try {
                    Application launcherApplication = getLauncherApplication(launchArguments);
                    updateLauncherProperty.set(State.SUCCEEDED);
                    launcherApplication.start(primaryStage);

                } catch (Exception ex1) {
                    handleError(ex1, primaryStage, launchArguments);
                }
            } else {
                Alert alert = new Alert(Alert.AlertType.ERROR);

                // Title and details label come from JavaFX's own control resource strings, so they
                // follow JavaFX's localization.
                final String errorString = ControlResources.getString("Dialog.error.title");
                alert.setTitle(errorString);

                alert.setHeaderText(errorString);
                alert.setContentText(contentText);

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // The full stack trace is rendered into a string for the expandable details area.
                ex.printStackTrace(pw);
                String exceptionText = sw.toString();

                final String detailsString = ControlResources.getString("Dialog.detail.button.more");
                Label label = new Label(detailsString);

                TextArea textArea = new TextArea(exceptionText);
                textArea.setEditable(false);
                textArea.setWrapText(true);

                textArea.setMinWidth(0);
                textArea.setMaxWidth(Double.MAX_VALUE);
                textArea.setMinHeight(0);
                textArea.setMaxHeight(Double.MAX_VALUE);
                GridPane.setVgrow(textArea, Priority.ALWAYS);
                GridPane.setHgrow(textArea, Priority.ALWAYS);

                GridPane expContent = new GridPane();
                expContent.setMinWidth(0);
                expContent.setMaxWidth(Double.MAX_VALUE);
                expContent.add(label, 0, 0);
                expContent.add(textArea, 0, 1);

                alert.getDialogPane().setExpandableContent(expContent);

                // Expanding or collapsing the details changes the content size, so layout and
                // window size are redone in a later runLater pass.
                alert.getDialogPane()
                        .expandedProperty()
                        .addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                            Platform.runLater(() -> {
                                alert.getDialogPane().requestLayout();

                                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.sizeToScene();
                            });
                        });

                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.sizeToScene();

                // Blocks until the user closes the alert, then ends the process with status -1.
                alert.showAndWait();
                System.exit(-1);
            }
        });
    }

    /**
     * Any command-line arguments are written space-separated to commands.txt before JavaFX starts;
     * a failed write is ignored.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            try {
                String msg = "";
                for (String arg : args) {
                    msg += arg + " ";
                }
                Files.write(Constants.getAppUserDataDir().resolve("commands.txt"), msg.getBytes());
            } catch (Exception ex) {
            }
        }
        launch(args);
    }

    /**
     * Builds the launcher from the jar in a new class loader whose parent is the system loader's
     * parent, so launcher classes resolve from the jar and the platform rather than this loader's
     * class path. The context loader and FXMLLoader default are set so later FXML loading finds
     * launcher classes. The class needs a public constructor taking String[]; init runs here,
     * while start is left to the caller on the JavaFX thread.
     */
    @SuppressWarnings("unchecked")
    public Application getLauncherApplication(String[] launchArguments) throws Exception {

        URL jarUrl = Constants.LAUNCHER_FILE.toURI().toURL();
        ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader().getParent();
        ClassLoader classLoader = new URLClassLoader(new URL[]{jarUrl}, parentClassLoader);
        Thread.currentThread().setContextClassLoader(classLoader);

        FXMLLoader.setDefaultClassLoader(classLoader);

        final Class<Application> launcherClass
                = (Class<Application>) classLoader.loadClass("com.solberen.luniistore.launcher.Launcher");
        final Constructor<Application> constructor
                = launcherClass.getConstructor(new Class[]{String[].class});
        Application launcherApplication = constructor.newInstance(new Object[]{launchArguments});
        launcherApplication.init();

        return launcherApplication;
    }
}
