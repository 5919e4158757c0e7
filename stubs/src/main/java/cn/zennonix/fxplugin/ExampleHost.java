/*
 * Example host, standing in for the host application: creates the plug-in whose class name is the
 * first argument, registers its callbacks, calls run with an empty map and shows the returned node
 * in a window.
 */
package cn.zennonix.fxplugin;

import java.util.HashMap;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class ExampleHost extends Application {

    public static void main(String[] args) {
        Application.launch(ExampleHost.class, args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        String className = getParameters().getRaw().get(0);
        FxPlugin plugin = (FxPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.setOnFinished(value -> System.out.println("finished: " + value));
        plugin.setOnFailed(value -> System.out.println("failed: " + value));
        Node view = (Node) plugin.run(new HashMap<>()).orElseThrow();
        stage.setTitle(className);
        stage.setScene(new Scene(view instanceof Parent parent ? parent : new StackPane(view), 720, 560));
        stage.show();
    }
}
