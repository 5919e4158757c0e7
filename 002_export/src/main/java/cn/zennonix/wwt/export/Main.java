/*
 * A dialog plugin that lets the user export any player's pool history to Excel or import a
 * workbook back. The constructor lists each subdirectory of data as an export menu item. Choosing
 * one opens a directory chooser and calls ExcelMapper.toExcel, while the import button opens an
 * .xlsx file chooser and calls ExcelMapper.readExcel. Results are reported through
 * NotificationManager. The host's finished callback gets null on cancel or the imported player ID
 * on success, so setOnFinished must be called before either can happen.
 */
package cn.zennonix.wwt.export;

import cn.zennonix.fxplugin.FxPlugin;
import cn.zennonix.fxplugin.model.FxPluginType;
import cn.zennonix.wutheringwavestool.base.Config;
import cn.zennonix.wutheringwavestool.base.NotificationManager;
import cn.zennonix.wutheringwavestool.model.message.MessageInfo;
import cn.zennonix.wutheringwavestool.model.message.MessageType;

import com.jfoenix.controls.JFXDialogLayout;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2OutlinedMZ;

public class Main extends JFXDialogLayout implements FxPlugin {

    private final MenuButton exportButton;
    private final Button importButton;
    /**
     * Set by the host through setOnFinished and called directly by cancel and by a successful
     * import, so a null value there throws.
     */
    private Consumer<Object> finished;
    private Consumer<Object> failed;

    private ResourceBundle language = ResourceBundle.getBundle("cn/zennonix/wwt/export/language/local",  Config.setting.getLanguage());

    public Main() {
        Label title = new Label(language.getString("plugin.export.title"));
        title.getStyleClass().add("title-3");
        setHeading(title);

        exportButton = new MenuButton(language.getString("plugin.export.button.export"), new FontIcon(Material2OutlinedMZ.SAVE));
        File dir = new File("data");
        if (dir.exists()) {
            // The menu is filled only here, so player folders created later appear only in a newly
            // built dialog; plain files in data are skipped by the isDirectory filter.
            File[] players = dir.listFiles(File::isDirectory);
            if (players != null) {
                for (File player : players) {
                    MenuItem item = new MenuItem(player.getName());
                    // Each item captures its own folder name, which becomes the player ID passed
                    // to export.
                    item.setOnAction(event -> {
                        export(player.getName());
                    });
                    exportButton.getItems().add(item);
                }
            }
        }
        importButton = new Button(language.getString("plugin.export.button.import"), new FontIcon(Material2AL.FOLDER_OPEN));
        importButton.setOnAction(event -> {
            importExcel();
        });

        HBox hBox = new HBox(20, exportButton, importButton);
        hBox.setAlignment(Pos.CENTER);
        Label tip = new Label(language.getString("plugin.export.tip"));
        tip.getStyleClass().addAll("text-subtle");
        VBox vBox = new VBox(40, hBox, tip);
        vBox.setAlignment(Pos.CENTER);

        setBody(vBox);

        Button cancelBtn = new Button(language.getString("plugin.export.button.cancel"));
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(e -> finished.accept(null));
        setActions(cancelBtn);
    }

    private void export(String playerId) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(language.getString("plugin.export.dir"));
        directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The owner window comes from the button's scene, so this needs the dialog to be shown; a
        // cancelled chooser returns null and nothing happens.
        File dir = directoryChooser.showDialog(exportButton.getScene().getWindow());
        if (dir != null) {
            ExcelMapper excelMapper = new ExcelMapper();
            boolean status = excelMapper.toExcel(playerId, dir);
            if (status) {
                NotificationManager.message(new MessageInfo(MessageType.SUCCESS, language.getString("plugin.export.message01")));
            } else {
                NotificationManager.message(new MessageInfo(MessageType.ERROR, language.getString("plugin.export.message02")));
            }
        }
    }

    private void importExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(language.getString("plugin.export.file"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        File file = fileChooser.showOpenDialog(importButton.getScene().getWindow());
        if (file != null) {
            ExcelMapper excelMapper = new ExcelMapper();
            String playerId = excelMapper.readExcel(file);
            // A failed import leaves the dialog open with only an error notification; success
            // shows a message and hands the new ID to finished.
            if (playerId != null) {
                NotificationManager.message(new MessageInfo(MessageType.SUCCESS, language.getString("plugin.export.message03")));
                finished.accept(playerId);
            } else {
                NotificationManager.message(new MessageInfo(MessageType.ERROR, language.getString("plugin.export.message04")));
            }
        }
    }

    /**
     * The metadata getters here all return empty Optionals.
     */
    @Override
    public Optional<String> getPId() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getName() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getAuthor() {
        return Optional.empty();
    }

    /**
     * VIEW goes with run handing back this layout itself as its result, ignoring the map argument.
     */
    @Override
    public FxPluginType getType() {
        return FxPluginType.VIEW;
    }

    @Override
    public Optional<Object> run(Map<String, Object> map) {
        return Optional.of(this);
    }

    /**
     * Must be set before the cancel button or import can complete, as both call this consumer
     * without a null check.
     */
    @Override
    public void setOnFinished(Consumer<Object> consumer) {
        this.finished = consumer;
    }

    @Override
    public void setOnFailed(Consumer<Object> consumer) {
        this.failed = consumer;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    @Override
    public Optional<Map<String, Object>> getData() {
        return Optional.empty();
    }
}
