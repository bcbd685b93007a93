// Stand-in for the launcher that the update server serves: the real one is outside this program.
// It only shows that the loader built it with the launch arguments and started it on the loader's window.
package com.solberen.luniistore.launcher;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class Launcher extends Application {

    private final String[] args;

    public Launcher(String[] args) {
        this.args = args;
    }

    @Override
    public void start(Stage stage) {
        String text = "Launcher started: " + String.join(" ", args);
        System.out.println(text);
        stage.setTitle("Launcher");
        stage.setScene(new Scene(new Label(text), 400, 100));
        stage.setOnHidden(event -> Platform.exit());
        stage.show();
    }
}
