/*
 * Measures and empties folders by walking their trees recursively. getDirSizeStr adds up every
 * file's length and scales the total into a readable unit, and deleteFilesByDirectory removes the
 * contents depth first.
 */
package com.ralnozo.mplus.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存大小与清除
 */
public class DataCleanManager {

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void deleteFilesByDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children are deleted first because File.delete fails on a folder that is not empty.
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            file.delete();
        }
    }

    /**
     * Total size of the folders as text, e.g. "0B", "12.5KB", "3.02MB".
     */
    public static String getDirSizeStr(File... dirs) {
        double size = 0;
        for (File dir : dirs) {
            size += getSize(dir);
        }
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        // The size is divided by 1024 until it is under 1024 or the unit reaches GB. For example,
        // 3170304 bytes becomes 3096 KB, then 3.02MB.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return new DecimalFormat("#.##").format(size) + units[i];
    }

    private static long getSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File f : files) {
            size += getSize(f);
        }
        return size;
    }
}
