/*
 * Moves a player's pool history between data/<playerId>/pool.json and Excel workbooks. Export
 * parses that JSON into a map of pool name to card list and passes it to ExcelWriter. Import takes
 * an ID and map from ExcelReader and accepts the ID only if it resolves under the data directory.
 * It then writes the JSON, first backing up an older file.
 */
package cn.zennonix.wwt.export;

import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;
import cn.zennonix.wutheringwavestool.util.FileIO;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelMapper {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelMapper.class);

    /**
     * Returns false when the player has no pool.json or it cannot be parsed; the chosen directory
     * receives <playerId>.xlsx.
     */
    public boolean toExcel(String playerId, File dir) {
        Map<String, List<CardInfo>> map = new LinkedHashMap<>();
        File poolJson = new File(String.format("data/%s/pool.json", playerId));
        if (poolJson.exists()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson builds a LinkedHashMap by default, so pools keep their JSON order, which
                // becomes the sheet order.
                map =
                    mapper.readValue(poolJson, new TypeReference<Map<String, List<CardInfo>>>() {
                    });
                ExcelWriter writer = new ExcelWriter();
                writer.saveToExcel(playerId, map, dir);
                return true;
            } catch (IOException e) {
                LOG.error("卡池导出为Excel错误{}", e.getMessage(), e);
                return false;
            }
        } else {
            LOG.debug("不存在Json: {}", poolJson.getAbsolutePath());
            return false;
        }
    }

    /**
     * Returns the imported player ID, or null when the reader gives nothing or the ID fails the
     * directory check; a write failure escapes as an unchecked exception from savePoolData.
     */
    public String readExcel(File excelFile) {
        ExcelReader reader = new ExcelReader();
        Pair<String, Map<String, List<CardInfo>>> pair = reader.readExcel(excelFile);
        if (pair == null) {
            return null;
        }
        if (!isInsideDataDir(pair.getKey())) {
            LOG.error("玩家ID无效: {}", pair.getKey());
            return null;
        }
        savePoolData(pair.getKey(), pair.getValue());
        return pair.getKey();
    }

    /**
     * Accepts an ID only if data/<id> canonicalises to something under data plus a separator:
     * "123" passes, while "../x" fails, and so does "." because it resolves to data itself with no
     * trailing separator.
     */
    private static boolean isInsideDataDir(String playerId) {
        if (playerId == null || playerId.isEmpty()) {
            return false;
        }
        try {
            String base = new File("data").getCanonicalPath() + File.separator;
            return new File("data", playerId).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void savePoolData(String playerId, Map<String, List<CardInfo>> data) {
        ObjectMapper mapper = new ObjectMapper();
        File poolJson = new File(String.format("data/%s/pool.json", playerId));
        // 如果是已经存在，则先备份
        if (poolJson.exists()) {
            // 获取文件的最后修改时间
            long time = poolJson.lastModified();
        
            // 获取今天0时0分0秒的时间戳
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long todayStart = calendar.getTimeInMillis();
        
            // Compared with local midnight: a file last written yesterday at 23:00 is renamed to
            // pool.json.bak first, while one written today at 08:00 is overwritten with no new
            // backup.
            if (time < todayStart) {
                LOG.info("文件的最后修改时间不是今天,进行备份");
                FileIO.rename(poolJson, "pool.json.bak", true);
            } else {
                LOG.info("文件的最后修改时间是今天,跳过备份");
            }
        }
        File parentDir = poolJson.getParentFile();
        File dataDir = parentDir.getParentFile();
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(poolJson, data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
