/*
 * Example host, standing in for the host application: creates the plug-in whose class name is the
 * first argument, registers its callbacks (finished also closes the window), calls run with an
 * empty map and shows the returned node in a window.
 */
package cn.zennonix.fxplugin;

import java.util.HashMap;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class ExampleHost extends Application {

    public static void main(String[] args) {
        Application.launch(ExampleHost.class, args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        String className = getParameters().getRaw().get(0);
        FxPlugin plugin = (FxPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.setOnFinished(value -> {
            System.out.println("finished: " + value);
            stage.close();
        });
        plugin.setOnFailed(value -> System.out.println("failed: " + value));
        Parent view = (Parent) plugin.run(new HashMap<>()).orElseThrow();
        stage.setTitle(className);
        stage.setScene(new Scene(view, 720, 560));
        stage.show();
    }
}
