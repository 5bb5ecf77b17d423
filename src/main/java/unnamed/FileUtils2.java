package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Path helpers: existence, extension, local or remote, relocating moved files, free space. */
public final class FileUtils2 {

    private FileUtils2() {
    }

    /** True when a file or folder exists at the path. */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The text after the last '.' of the file name ("" when there is none). */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** True for paths that are not on this device's file system (null, or a URI such as "dropbox://..."). */
    public static boolean isRemotePath(String path) {
        return path == null || !path.startsWith("/");
    }

    /**
     * Where the file of a library path is now: the path itself when it exists, else the same
     * file found under one of the library folders (for a storage root that changed its mount
     * path: the path's trailing folders are looked for under each folder, longest first), else null.
     */
    public static String resolveFilePath(String path, File[] folders) {
        if (path == null) {
            return null;
        }
        if (new File(path).exists()) {
            return path;
        }
        if (folders == null) {
            return null;
        }
        String[] parts = path.split("/");
        for (int start = 1; start < parts.length; start++) {
            StringBuilder tail = new StringBuilder();
            for (int i = start; i < parts.length; i++) {
                if (parts[i].isEmpty()) {
                    continue;
                }
                if (tail.length() > 0) {
                    tail.append('/');
                }
                tail.append(parts[i]);
            }
            if (tail.length() == 0) {
                continue;
            }
            for (File folder : folders) {
                if (folder == null) {
                    continue;
                }
                File candidate = new File(folder, tail.toString());
                if (candidate.isFile()) {
                    return candidate.getPath();
                }
            }
        }
        return null;
    }

    /** The folder path in canonical form (symbolic links resolved, no trailing '/'). */
    public static String normalizeFolderPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        String result;
        try {
            result = new File(path).getCanonicalPath();
        } catch (IOException e) {
            result = new File(path).getAbsolutePath();
        }
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The bytes this app may still write on the volume of the path. */
    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }
}
