/*
 * Drives the converter plug-in's dialog through the JavaFX thread and checks what the user can do
 * with it. The controls stay hidden until the warning is acknowledged, and the menu then offers
 * three entries. The restore button moves pool.json.ct.bak back over pool.json, and the close
 * button calls the finished callback once. onFx queues each step with Platform.runLater and blocks
 * the test thread until it has run.
 */
package cn.zennonix.wwt.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    @BeforeAll
    static void startFx() throws Exception {
        // This reuses ConverterTest's setup, which also wipes data/ before these tests.
        ConverterTest.startFx();
    }

    /**
     * The callable runs on the FX thread, and get returns its result or rethrows its exception.
     * Calling this from the FX thread itself would block forever.
     */
    static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }

    /**
     * Any node styled ".button" that is not a Button throws on the cast. If no button has the
     * exact text, orElseThrow fails the test.
     */
    static Button button(Node root, String text) {
        return root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void dialogShowsControlsAfterTheWarningRestoresBackupsAndCancels() throws Exception {
        Main main = onFx(Main::new);
        List<Object> finished = new ArrayList<>();
        main.setOnFinished(finished::add);
        Node view = (Node) main.run(new HashMap<>()).orElseThrow();
        Button acknowledge = button(view, "了解");
        Node controls = button(view, "备份恢复").getParent();
        assertFalse(controls.isVisible());
        onFx(() -> {
            acknowledge.fire();
            return null;
        });
        assertTrue(controls.isVisible());
        assertFalse(acknowledge.getParent().isVisible());
        MenuButton menu = (MenuButton) view.lookup(".menu-button");
        assertEquals(3, menu.getItems().size());

        // pool.json and its backup are created after the view exists, because the restore is
        // expected to act on the files present when it is fired.
        Path player = Files.createDirectories(Path.of("data/201"));
        Files.writeString(player.resolve("pool.json"), "new");
        Files.writeString(player.resolve("pool.json.ct.bak"), "old");
        onFx(() -> {
            button(view, "备份恢复").fire();
            return null;
        });
        assertEquals("old", Files.readString(player.resolve("pool.json")));
        // The restore is expected to move the backup, so the .ct.bak file must be gone afterwards.
        assertFalse(Files.exists(player.resolve("pool.json.ct.bak")));

        onFx(() -> {
            button(view, "关闭").fire();
            return null;
        });
        assertEquals(1, finished.size());
    }
}
