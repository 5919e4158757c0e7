/*
 * Tests the export plug-in. Its dialog offers one menu entry per player folder under data/, and
 * its cancel button calls the finished callback. ExcelMapper round-trips a pool.json through
 * out/<id>.xlsx and back, keeping the replaced file as pool.json.bak when it is old enough. An
 * export without pool.json fails, and reading returns null for a sheet name ".." and for a file
 * that is no workbook.
 */
package cn.zennonix.wwt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExportTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Two pools with three cards that mix both resource types, plus one count above 1, so every
     * column written to the sheet is checked on the way back.
     */
    private static final String POOLS = """
            {"角色活动唤取":[{"name":"甲","count":1,"cardPoolType":"角色活动唤取","time":"2024-01-02 00:00:00",
            "resourceId":1101,"qualityLevel":5,"resourceType":"角色"},{"name":"乙","count":2,
            "cardPoolType":"角色活动唤取","time":"2024-01-01 00:00:00","resourceId":21010011,"qualityLevel":4,
            "resourceType":"武器"}],"武器常驻唤取":[{"name":"丙","count":1,"cardPoolType":"武器常驻唤取",
            "time":"2024-01-03 00:00:00","resourceId":21020015,"qualityLevel":3,"resourceType":"武器"}]}""";

    @BeforeAll
    static void startFx() throws Exception {
        // out/ must exist before any test exports into it.
        Files.createDirectories(Path.of("out"));
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    @Test
    void dialogListsOneExportItemPerPlayerFolderAndCancels() throws Exception {
        Files.createDirectories(Path.of("data/301"));
        Files.createDirectories(Path.of("data/302"));
        // This is a plain file, not a folder, so it must not become a menu entry.
        Files.writeString(Path.of("data/not-a-player.txt"), "");
        FutureTask<Main> open = new FutureTask<>(Main::new);
        Platform.runLater(open);
        Main main = open.get();
        List<Object> finished = new ArrayList<>();
        main.setOnFinished(finished::add);
        Node view = (Node) main.run(new HashMap<>()).orElseThrow();
        MenuButton menu = (MenuButton) view.lookup(".menu-button");
        List<String> items = menu.getItems().stream().map(MenuItem::getText).sorted().toList();
        // containsAll is used instead of equality because folders left by other tests, such as
        // 303, may also be listed.
        assertTrue(items.containsAll(List.of("301", "302")));
        assertFalse(items.contains("not-a-player.txt"));

        // The Runnable form of FutureTask with a null result lets the cancel click run on the FX
        // thread while this thread waits.
        FutureTask<Void> cancel = new FutureTask<>(() -> main.getActions().stream().map(Button.class::cast)
                .filter(Button::isCancelButton).findFirst().orElseThrow().fire(), null);
        Platform.runLater(cancel);
        cancel.get();
        assertEquals(1, finished.size());
    }

    @Test
    void exportedWorkbookReadsBackIntoPoolJsonKeepingYesterdaysFile() throws Exception {
        Path pool = Path.of("data/303/pool.json");
        Files.createDirectories(pool.getParent());
        Files.writeString(pool, POOLS);
        ExcelMapper mapper = new ExcelMapper();
        assertTrue(mapper.toExcel("303", new File("out")));

        Files.writeString(pool, "{}");
        // After the write, pool.json is backdated two days. Reading back is then expected to keep
        // this "{}" as pool.json.bak.
        assertTrue(pool.toFile().setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertEquals("303", mapper.readExcel(new File("out/303.xlsx")));
        // JSON trees are compared, so whitespace in the rewritten file does not matter.
        assertEquals(MAPPER.readTree(POOLS), MAPPER.readTree(pool.toFile()));
        assertEquals("{}", Files.readString(Path.of("data/303/pool.json.bak")));
    }

    @Test
    void exportWithoutPoolJsonFails() {
        // data/304 has no pool.json, so there is nothing to export.
        assertFalse(new ExcelMapper().toExcel("304", new File("out")));
    }

    @Test
    void importRefusesIdsLeavingDataAndFilesThatAreNoWorkbook() throws Exception {
        // The id ".." produces the file name "...xlsx". Reading it back must return null and must
        // not create pool.json in the working directory, which is where data/../pool.json would
        // resolve.
        assertTrue(new ExcelWriter().saveToExcel("..", new LinkedHashMap<>(), new File("out")));
        assertNull(new ExcelMapper().readExcel(new File("out/...xlsx")));
        assertFalse(Files.exists(Path.of("pool.json")));

        // A text file with an .xlsx name cannot be opened as a workbook, so readExcel returns
        // null.
        Files.writeString(Path.of("out/plain.xlsx"), "not a workbook");
        assertNull(new ExcelMapper().readExcel(new File("out/plain.xlsx")));
    }
}
