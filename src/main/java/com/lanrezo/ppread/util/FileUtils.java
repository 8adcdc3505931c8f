package com.lanrezo.ppread.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and deletes plain files on the storage.
 */
public class FileUtils {

    /**
     * The whole file as UTF-8 text, or null when it does not exist or cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // A missing path and a directory both give null, the same answer as a read failure.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream; data is copied in 4096-byte chunks until then.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False both when there is no plain file at the path and when deletion fails; a directory
        // is never deleted.
        return file.isFile() && file.delete();
    }
}
