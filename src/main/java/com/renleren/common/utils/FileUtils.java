package com.renleren.common.utils;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

    /** Writes what is left of in to target; in stays open. */
    public static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    /**
     * Names of the bundled assets in dir (the assets root when null).
     */
    public static List<String> assetsFileList(Resources res, @Nullable String dir) {
        try {
            String[] names = res.getAssets().list(dir == null ? "" : dir);
            return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
        } catch (IOException e) {
            Log.w("FileUtils", e);
            return new ArrayList<>();
        }
    }

    /**
     * Names of the files in dir of the app's external files directory (its root when null) that
     * match the pattern.
     */
    public static List<String> extFileList(@Nullable String dir, Pattern pattern) {
        List<String> result = new ArrayList<>();
        File root = CFApp.getContext().getExternalFilesDir(null);
        if (root == null) return result;
        String[] names = (dir == null ? root : new File(root, dir)).list();
        if (names == null) return result;
        for (String name : names) {
            if (pattern.matcher(name).matches()) result.add(name);
        }
        return result;
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static boolean deleteDir(@Nullable File dir) {
        if (dir == null || !dir.exists()) return false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) deleteDir(child);
        }
        return dir.delete();
    }
}
