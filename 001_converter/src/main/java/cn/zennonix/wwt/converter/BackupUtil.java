/*
 * Keeps at most one backup copy of a file per local calendar day, stored beside the source under
 * the source's name with ".ct.bak" appended. A missing backup or one last modified on an earlier
 * day is replaced by a fresh copy, and a backup already made today is left alone.
 */
package cn.zennonix.wwt.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * 提供通用的备份方法。备份文件名为 原文件名 + .ct.bak
 */
public class BackupUtil {
    private BackupUtil() {}

    /**
     * 备份Json文件。
     * 每天最多备份会一次，如果文件存在并且已经备份过，则不进行备份。
     *
     * @param source 需要备份的文件
     * @return 是否备份成功
     */
    public static boolean backup(File source) {
        // A null, missing or non-regular source is rejected with false before anything touches the
        // disk.
        if (source == null || !source.exists() || !source.isFile()) {
            return false;
        }
        File backupFile = new File(source.getParent(), source.getName() + ".ct.bak");
        if (backupFile.exists()) {
            // 检查备份文件的最后修改时间
            LocalDate backupDate = Instant.ofEpochMilli(backupFile.lastModified())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            // The backup's modification time is reduced to a date in the system default zone, so a
            // backup written yesterday at 23:50 counts as old and is replaced today.
            LocalDate today = LocalDate.now();
            // 如果备份文件是今天创建的，则跳过备份
            if (backupDate.equals(today)) {
                // False here means "already backed up today", not failure.
                return false;
            }
        }
        try {
            // REPLACE_EXISTING is needed because an older backup from a previous day is still in
            // place at this point.
            Files.copy(source.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            // Copy failures escape as an unchecked exception rather than a false result, so
            // callers must expect both.
            throw new RuntimeException("备份文件失败: " + source.getName(), e);
        }
    }
}
