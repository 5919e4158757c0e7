package cn.zennonix.wwt.export;

import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reading side of ExcelWriter: the last sheet is the notice sheet named by the player id, and
 * every other sheet is one pool whose rows after the header hold one CardInfo each.
 */
public class ExcelReader {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelReader.class);

    /**
     * Returns the player id with the pools in sheet order, or null when the file can't be read as
     * a workbook.
     */
    public Pair<String, Map<String, List<CardInfo>>> readExcel(File excelFile) {
        try (Workbook workbook = WorkbookFactory.create(excelFile, null, true)) {
            int last = workbook.getNumberOfSheets() - 1;
            String playerId = workbook.getSheetName(last);
            Map<String, List<CardInfo>> map = new LinkedHashMap<>();
            for (int i = 0; i < last; i++) {
                Sheet sheet = workbook.getSheetAt(i);
                List<CardInfo> list = new ArrayList<>();
                for (Row row : sheet) {
                    // 第0行为表头
                    if (row.getRowNum() == 0) {
                        continue;
                    }
                    CardInfo cardInfo = new CardInfo();
                    cardInfo.setName(row.getCell(0).getStringCellValue());
                    cardInfo.setResourceType(row.getCell(1).getStringCellValue());
                    cardInfo.setQualityLevel((int) row.getCell(2).getNumericCellValue());
                    cardInfo.setTime(row.getCell(3).getStringCellValue());
                    cardInfo.setCount((int) row.getCell(4).getNumericCellValue());
                    cardInfo.setResourceId((int) row.getCell(5).getNumericCellValue());
                    cardInfo.setCardPoolType(row.getCell(6).getStringCellValue());
                    list.add(cardInfo);
                }
                map.put(sheet.getSheetName(), list);
            }
            return new Pair<>(playerId, map);
        } catch (IOException | RuntimeException e) {
            LOG.error("读取Excel错误{}", e.getMessage(), e);
            return null;
        }
    }
}
