package com.ralnozo.mplus.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Reads the whole file, or returns null when it cannot be read.
     */
    public static byte[] filePathtoBytes(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy closes the FileInputStream, and the byte output needs no closing.
            copy(new FileInputStream(path), out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the stream to the end, then closes it; the output stays open.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 4 KB chunks; read returns -1 only at end of stream.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
    }
}
