/*
 * Builds an .xlsx workbook from pool data, with one sheet per map key in iteration order. Each
 * sheet has a localised seven-column header and one row per card. A final sheet named after
 * fileName holds a localised notice. Five-star rows get a gold fill and four-star rows a light
 * purple one, from two styles created once and shared by every styled cell. Returns true only when
 * the file is written; write errors are logged and give false, and the workbook is closed either
 * way.
 */
package cn.zennonix.wwt.export;

import cn.zennonix.wutheringwavestool.base.Config;
import cn.zennonix.wutheringwavestool.model.game.pool.CardInfo;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelWriter.class);
    /**
     * Loaded once when the class initialises, so a later language change in settings does not
     * reach this class.
     */
    private static final ResourceBundle language = ResourceBundle.getBundle("cn/zennonix/wwt/export/language/local",  Config.setting.getLanguage());


    public boolean saveToExcel(String fileName, Map<String, List<CardInfo>> map, File dir) {
        // 创建一个工作簿对象
        Workbook workbook = new XSSFWorkbook();

        CellStyle ssr = workbook.createCellStyle();
        ssr.setFillForegroundColor(IndexedColors.GOLD.getIndex());
        ssr.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle sr = workbook.createCellStyle();
        // A custom RGB colour has no indexed equivalent, so this style uses the XSSF colour type
        // instead of IndexedColors.
        XSSFColor color = new XSSFColor(new Color(170, 124, 181), null);
        sr.setFillForegroundColor(color);
        sr.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // 创建卡池Sheet
        for (String key : map.keySet()) {
            Sheet sheet = workbook.createSheet(key);
            // POI widths are in 1/256 of a character, so 10 * 1024 makes columns 0, 3 and 6 (name,
            // time, pool type) about 40 characters wide.
            sheet.setColumnWidth(0, 10 * 1024);
            sheet.setColumnWidth(3, 10 * 1024);
            sheet.setColumnWidth(6, 10 * 1024);
            List<CardInfo> list = map.get(key);
            Row titleRow = sheet.createRow(0);
            titleRow.createCell(0).setCellValue(language.getString("plugin.export.excel.col01"));
            titleRow.createCell(1).setCellValue(language.getString("plugin.export.excel.col02"));
            titleRow.createCell(2).setCellValue(language.getString("plugin.export.excel.col03"));
            titleRow.createCell(3).setCellValue(language.getString("plugin.export.excel.col04"));
            titleRow.createCell(4).setCellValue(language.getString("plugin.export.excel.col05"));
            titleRow.createCell(5).setCellValue(language.getString("plugin.export.excel.col06"));
            titleRow.createCell(6).setCellValue(language.getString("plugin.export.excel.col07"));

            for (int i = 0; i < list.size(); i++) {
                CardInfo cardInfo = list.get(i);
                // Data rows start below the header, so card i of the list lands on row i + 1.
                Row row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(cardInfo.getName());
                row.createCell(1).setCellValue(cardInfo.getResourceType());
                row.createCell(2).setCellValue(cardInfo.getQualityLevel());
                row.createCell(3).setCellValue(cardInfo.getTime());
                row.createCell(4).setCellValue(cardInfo.getCount());
                row.createCell(5).setCellValue(cardInfo.getResourceId());
                row.createCell(6).setCellValue(cardInfo.getCardPoolType());
                // The iterator runs after all seven cells exist, so the whole row is filled;
                // qualities other than 5 and 4 keep the default style.
                if (cardInfo.getQualityLevel() == 5) {
                    row.cellIterator().forEachRemaining(cell -> {
                        cell.setCellStyle(ssr);
                    });
                } else if (cardInfo.getQualityLevel() == 4) {
                    row.cellIterator().forEachRemaining(cell -> {
                        cell.setCellStyle(sr);
                    });
                }
            }
        }

        // 创建声明Sheet
        Sheet sheet = workbook.createSheet(fileName);
        // The notice sheet is named after fileName, and POI rejects duplicate sheet names, so
        // fileName must differ from every pool key.
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue(language.getString("plugin.export.excel.tip"));

        // The output path is dir/<fileName>.xlsx; an existing file of that name is replaced.
        try (FileOutputStream fileOut = new FileOutputStream(dir.getAbsoluteFile() + File.separator + fileName + ".xlsx")) {
            workbook.write(fileOut);
            return true;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            LOG.error(e.getMessage(), e);
            return false;
        } finally {
            // 关闭工作簿对象
            try {
                workbook.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
