/*
 * Builds a dialog view that imports records from three JSON export formats and restores
 * ".json.ct.bak" backups under the data folder. A warning overlay covers the controls until the
 * user acknowledges it. Each import menu item opens a file chooser and creates a converter task
 * for the picked file. The task receives the merge-or-overwrite choice from the radio group.
 * startTask runs the task on a new thread, binds the progress bar to it and reports the result
 * through notifications. The plugin metadata methods return empty, and run hands back this same
 * view.
 */
package cn.zennonix.wwt.converter;

import cn.zennonix.fxplugin.FxPlugin;
import cn.zennonix.fxplugin.model.FxPluginType;
import cn.zennonix.wutheringwavestool.model.message.MessageInfo;
import cn.zennonix.wutheringwavestool.base.Config;
import cn.zennonix.wutheringwavestool.base.NotificationManager;
import cn.zennonix.wwt.converter.wavetools.WaveToolConverter;
import cn.zennonix.wwt.converter.wuwatracker.WwaTrackerConverter;
import cn.zennonix.wwt.converter.wwuid.WwuidConverter;

import com.jfoenix.controls.JFXDialogLayout;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is both the plugin and the view it produces, since run returns this.
 */
public class Main extends JFXDialogLayout implements FxPlugin {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    private final MenuButton otherAppButton;
    /**
     * Only this button's state is read: selected means de-duplicating merge, unselected means
     * overwrite. It is passed straight to each converter as its boolean argument.
     */
    private final RadioButton combineRadioButton;

    private final ProgressBar progressBar;
    private final Label statusLabel;

    private Consumer<Object> finished;
    private Consumer<Object> failed;

    /**
     * The bundle is resolved once per instance from the configured language, before the
     * constructor reads its plugin.export.* keys.
     */
    private ResourceBundle language = ResourceBundle.getBundle(
            "cn/zennonix/wwt/converter/language/local",
            Config.setting.getLanguage());

    public Main() {
        Label title = new Label(language.getString("plugin.export.title"));
        title.getStyleClass().add("title-3");

        setHeading(title);

        // Create the other app button
        otherAppButton = new MenuButton(language.getString("plugin.export.button.other"));

        // Add menu items with their handlers
        MenuItem waveToolsItem = new MenuItem(language.getString("plugin.export.button.other.app01"));
        // Each menu item is wired to a different converter: this one to WaveToolConverter, the
        // next to WwaTrackerConverter and the third to WwuidConverter.
        waveToolsItem.setOnAction(e -> importFromWaveTools());

        MenuItem wuwaTrackerItem = new MenuItem(language.getString("plugin.export.button.other.app02"));
        wuwaTrackerItem.setOnAction(e -> importFromWwaTracker());

        MenuItem uidItem = new MenuItem(language.getString("plugin.export.button.other.app03"));
        uidItem.setOnAction(e -> importFromWwuid());

        otherAppButton.getItems().addAll(waveToolsItem, wuwaTrackerItem, uidItem);

        VBox otherVBox = new VBox(otherAppButton);
        otherVBox.setAlignment(Pos.CENTER);

        Button recoveryBtn = new Button("备份恢复");
        recoveryBtn.getStyleClass().addAll("flat");
        recoveryBtn.setOnAction(e -> BackUpRecovery());

        Label tip = new Label(language.getString("plugin.export.tip"));
        tip.getStyleClass().addAll("text-subtle");

        Label selectLabel = new Label("选择导入方式");
        selectLabel.getStyleClass().addAll("title-2", "danger", "text-bold");

        progressBar = new ProgressBar(0.0);
        progressBar.setVisible(false);
        progressBar.setMaxWidth(Double.MAX_VALUE);

        statusLabel = new Label();
        statusLabel.getStyleClass().addAll("text-bold", "success");
        statusLabel.setAlignment(Pos.CENTER);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        statusLabel.setVisible(false);

        combineRadioButton = new RadioButton("去重合并");
        // Merge is the default mode, so an import never overwrites unless the user switches
        // explicitly.
        combineRadioButton.setSelected(true);
        RadioButton overwriteRadioButton = new RadioButton("覆盖助手原有数据");
        ToggleGroup toggleGroup = new ToggleGroup();
        combineRadioButton.setToggleGroup(toggleGroup);
        overwriteRadioButton.setToggleGroup(toggleGroup);

        HBox selectBox = new HBox(20, combineRadioButton, overwriteRadioButton);
        selectBox.setAlignment(Pos.CENTER);

        VBox vBox = new VBox(15, selectLabel, selectBox, otherVBox, recoveryBtn, tip, progressBar, statusLabel);
        vBox.setAlignment(Pos.CENTER);
        // The controls start hidden and become visible only through the overlay's acknowledge
        // button.
        vBox.setVisible(false);

        VBox overlayVBox = new VBox(10);
        overlayVBox.setAlignment(Pos.CENTER);
        Button overlayBtn = new Button("了解");
        overlayBtn.getStyleClass().add("danger");

        Label overlayText = new Label(
                """
                请注意，这是一个测试功能！！！
                
                由于缺乏大量真实文件进行参考与测试，开发者无法保证能够完美适配第三方格式，建议具有一定动手能力的人优先尝试。
                
                请使用者在使用 “去重合并” 功能后，一定要仔细核对导入后的抽卡数据。
                
                虽然内置备份恢复功能，但仍强烈建议使用前手动备份助手目录data文件夹，以防数据丢失。
                
                
                """);
        overlayText.getStyleClass().addAll("title-4");

        // The overlay is also made unmanaged, so it stops taking layout space in the StackPane
        // once dismissed.
        overlayBtn.setOnAction(e -> {
            vBox.setVisible(true);
            overlayVBox.setVisible(false);
            overlayVBox.setManaged(false);
        });
        overlayVBox.getChildren().addAll(overlayText, overlayBtn);

        // The overlay is added last, so it sits on top of the hidden controls.
        StackPane stackPane = new StackPane(vBox, overlayVBox);

        setBody(stackPane);

        Button cancelBtn = new Button(language.getString("plugin.export.button.cancel"));
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(e -> finished.accept(null));

        setActions(cancelBtn);
    }

    /**
     * Shows progress, attaches success and failure handlers, then starts the task. The handlers
     * run on the FX thread because Task delivers its state events there.
     */
    private void startTask(Task<Void> task) {
        progressBar.setVisible(true);
        // Any binding from an earlier task is cleared before the bar follows the new task's
        // progress.
        progressBar.progressProperty().unbind();
        progressBar.progressProperty().bind(task.progressProperty());
        statusLabel.setText("正在导入...");
        statusLabel.setVisible(true);

        task.setOnSucceeded(e -> {
            // Unbinding must come before setProgress(0), because setting a bound property throws.
            progressBar.progressProperty().unbind();
            progressBar.setProgress(0);
            progressBar.setVisible(false);
            statusLabel.setText("导入完成");
            NotificationManager.message(MessageInfo.success("导入成功"));
        });

        task.setOnFailed(e -> {
            progressBar.progressProperty().unbind();
            progressBar.setProgress(0);
            progressBar.setVisible(false);
            statusLabel.setText("导入失败");
            log.error("导入失败：", task.getException());
            // The notification shows only the exception message, while the full stack trace goes
            // to the log.
            NotificationManager.message(MessageInfo.error("导入失败: " + task.getException().getMessage()));
        });

        new Thread(task).start();
    }

    private void importFromWaveTools() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(language.getString("plugin.export.other.title"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Json文件", "*.json")
        );
        // Every chooser starts in the user's home directory rather than remembering the last
        // folder used.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        // showOpenDialog blocks until the user picks a file or cancels, and it returns null on
        // cancel, so no task starts.
        File file = fileChooser.showOpenDialog(otherAppButton.getScene().getWindow());
        if (file != null) {
            startTask(new WaveToolConverter(file, combineRadioButton.isSelected()));
        }
    }

    private void importFromWwaTracker() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(language.getString("plugin.export.other.title"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Json文件", "*.json")
        );
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        File file = fileChooser.showOpenDialog(otherAppButton.getScene().getWindow());
        if (file != null) {
            startTask(new WwaTrackerConverter(file, combineRadioButton.isSelected()));
        }
    }

    private void importFromWwuid() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(language.getString("plugin.export.other.title"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Json文件", "*.json")
        );
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        File file = fileChooser.showOpenDialog(otherAppButton.getScene().getWindow());
        if (file != null) {
            startTask(new WwuidConverter(file, combineRadioButton.isSelected()));
        }
    }

    /**
     * Resolves "data" against the working directory and scans only its immediate subfolders. Every
     * "*.json.ct.bak" found there is renamed back over its original name.
     */
    private void BackUpRecovery() {
        File dataDir = new File("data");
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            NotificationManager.message(MessageInfo.warning("备份文件夹不存在"));
            return;
        }

        // 获取所有子文件夹
        File[] playerDirs = dataDir.listFiles(File::isDirectory);
        if (playerDirs == null || playerDirs.length == 0) {
            NotificationManager.message(MessageInfo.warning("没有找到玩家数据文件夹"));
            return;
        }

        int recoveredCount = 0;
        // 遍历每个玩家文件夹
        for (File playerDir : playerDirs) {
            // 查找所有 .json.ct.bak 文件
            File[] backupFiles = playerDir.listFiles((dir, name) -> name.endsWith(".json.ct.bak"));
            if (backupFiles != null) {
                for (File backupFile : backupFiles) {
                    String backupName = backupFile.getName();
                    // Strips the seven-character ".ct.bak" suffix, e.g. "gacha.json.ct.bak"
                    // becomes "gacha.json" in the same player folder.
                    String originalName = backupName.substring(0, backupName.length() - ".ct.bak".length());
                    File originalFile = new File(playerDir, originalName);

                    // 如果原文件存在，先删除
                    if (originalFile.exists()) {
                        // The current file is removed first because File.renameTo may fail when
                        // the target already exists on some platforms.
                        originalFile.delete();
                    }

                    // 将 .json.ct.bak 重命名为 .json
                    if (backupFile.renameTo(originalFile)) {
                        recoveredCount++;
                    }
                }
            }
        }

        // Reports the number restored, or an info message when no rename succeeded.
        if (recoveredCount > 0) {
            NotificationManager.message(MessageInfo.success("备份恢复成功，共恢复 " + recoveredCount + " 个文件"));
        } else {
            NotificationManager.message(MessageInfo.info("没有找到需要恢复的备份文件"));
        }
    }


    /**
     * All descriptive metadata is reported as absent.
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

    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    @Override
    public Optional<Map<String, Object>> getData() {
        return Optional.empty();
    }

    @Override
    public FxPluginType getType() {
        // VIEW tells the host that run yields a displayable node.
        return FxPluginType.VIEW;
    }

    @Override
    public Optional<Object> run(Map<String, Object> map) {
        // The argument map is ignored, and every call returns this same view instance.
        return Optional.of(this);
    }

    @Override
    public void setOnFinished(Consumer<Object> consumer) {
        // The cancel button hands null to this callback, so the host closes the dialog.
        this.finished = consumer;
    }

    @Override
    public void setOnFailed(Consumer<Object> consumer) {
        this.failed = consumer;
    }
}
