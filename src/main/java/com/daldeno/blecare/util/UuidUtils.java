/*
 * Keeps a single device UUID string in a file named "uuid" under the app's private files
 * directory. saveToFile overwrites it, and getUuid reads it back or returns null when the file is
 * missing or unreadable. Both go through getFile, so they use the same location.
 */
package com.daldeno.blecare.util;

import com.daldeno.blecare.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Keeps the install's device UUID in a file of the app's files dir.
 */
public class UuidUtils {
    private static final String FILE_NAME = "uuid";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returns null when no UUID has been saved.
     */
    public static String getUuid() {
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length; the loop keeps reading because one read
            // may return fewer bytes, and it stops early if the stream ends first.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            // Decodes only the bytes actually read and trims surrounding whitespace such as a
            // trailing newline.
            return new String(bytes, 0, read, UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveToFile(String uuid) {
        // FileOutputStream truncates the file, so the new UUID replaces any earlier one; a write
        // failure is only printed and not reported to the caller.
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            out.write(uuid.getBytes(UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getFile() {
        return new File(App.get().getFilesDir(), FILE_NAME);
    }
}
