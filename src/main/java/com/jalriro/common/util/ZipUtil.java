/*
 * Extracts a zip archive entry by entry into a destination directory, creating folders as needed
 * and overwriting files that already exist.
 */
package com.jalriro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public static void unzip(String zipFilePath, String destDirectory) throws IOException {

        // The trailing separator makes the prefix test below exact, so a sibling such as "dest2"
        // does not count as inside "dest".
        String destPrefix = new File(destDirectory).getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String filePath = entry.getName();

                // skip entries that resolve outside the destination directory
                if(!new File(destDirectory, filePath).getCanonicalPath().startsWith(destPrefix)) {
                    continue;
                }

                if (!entry.isDirectory()) {
                    File newFile = new File(destDirectory + File.separator + filePath);
                    // an archive may list nested files without entries for their folders
                    newFile.getParentFile().mkdirs();
                    newFile.createNewFile();

                    // FileOutputStream truncates any existing file, so an entry replaces its
                    // earlier contents.
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each loop copies exactly one entry.
                        while ((len = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            fos.flush();
                        }
                    }
                } else {
                    // Directory entry names end in '/', which is dropped before mkdirs.
                    String dirPath = filePath.substring(0, filePath.length() - 1);
                    new File(destDirectory + File.separator + dirPath).mkdirs();
                }
            }
        }
    }
}
