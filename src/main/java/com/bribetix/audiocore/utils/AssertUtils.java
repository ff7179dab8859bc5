package com.bribetix.audiocore.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssertUtils {
    /**
     * Copies the app's asset of that name into a file of the app's own, for the engine to read.
     * Returns the file's path, or "" when the asset cannot be copied.
     */
    public static String transformToFile(Context context, String assetFileName) {
        if (TextUtils.isEmpty(assetFileName))
            return "";
        // Keeps the asset's relative path, so a nested name needs its parent folders made first.
        File file = new File(context.getFilesDir(), assetFileName);
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetFileName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            // Any failure to open or copy gives "", the same answer as an empty name.
            return "";
        }
        return file.getAbsolutePath();
    }
}
