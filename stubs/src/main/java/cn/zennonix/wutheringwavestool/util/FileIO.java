/*
 * Stand-in for the host application's file helper: renames a file within its own folder.
 */
package cn.zennonix.wutheringwavestool.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileIO {

    public static boolean rename(File file, String newName, boolean replace) {
        CopyOption[] options = replace ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
        try {
            Files.move(file.toPath(), file.toPath().resolveSibling(newName), options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
