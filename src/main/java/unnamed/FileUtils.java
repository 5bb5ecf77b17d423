/*
 * Resolves the folder where the app keeps its files and wraps common file operations. getFilesRoot
 * picks, in order, the saved StorageDir path, the external files dir and then internal storage,
 * creating folders as needed; getAppDir, appFilesDir and getCacheFolder build on it. The read,
 * write and copy helpers report failure by logging and returning false or null instead of
 * throwing, except readAll.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's storage root (the volume chosen in Settings > Storage volume, else the primary
 * external files dir, else internal files) and small file helpers.
 */
public final class FileUtils {
    private static final String STORAGE_DIR_KEY = "StorageDir";

    private FileUtils() {
    }

    /** The root of the app's own files on the chosen storage volume. */
    public static File getFilesRoot(Context context) {
        String path = SettingsStore.getString(context, STORAGE_DIR_KEY, null);
        if (path != null) {
            File dir = new File(path);
            // A saved path that is neither a folder nor creatable, for example on a removed card,
            // falls through to the defaults.
            if (dir.isDirectory() || dir.mkdirs()) {
                return dir;
            }
        }
        File ext = context.getExternalFilesDir(null);
        if (ext != null && (ext.isDirectory() || ext.mkdirs())) {
            return ext;
        }
        // The final fallback, used when external storage is unavailable.
        return context.getFilesDir();
    }

    public static void setStorageDir(Context context, File dir) {
        // Only the path is stored; getFilesRoot checks on each call whether it is usable.
        SettingsStore.putString(context, STORAGE_DIR_KEY, dir.getPath());
    }

    public static File getAppDir(Context context) {
        return getFilesRoot(context);
    }

    public static File appFilesDir(Context context) {
        return getFilesRoot(context);
    }

    /** Downloaded and offline copies. */
    public static File getCacheFolder(Context context) {
        File dir = new File(getFilesRoot(context), "cache");
        dir.mkdirs();
        return dir;
    }

    /** Disposable cache (streaming cache and such): the external cache, else the internal one. */
    public static File getCacheDir(Context context) {
        File ext = context.getExternalCacheDir();
        return ext != null ? ext : context.getCacheDir();
    }

    /** The roots of the mounted storage volumes, where library files may have moved to. */
    public static File[] getLibraryFolders(Context context) {
        List<File> roots = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) continue;
                String path = dir.getPath();
                // Cuts an app-specific dir back to its volume root, so
                // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0". Null
                // entries, for unavailable volumes, are skipped above.
                int idx = path.indexOf("/Android/");
                roots.add(idx > 0 ? new File(path.substring(0, idx)) : dir);
            }
        }
        if (roots.isEmpty()) {
            // When there is no app dir at all, the shared external storage root is used instead.
            roots.add(Environment.getExternalStorageDirectory());
        }
        return roots.toArray(new File[0]);
    }

    /** A file name without characters that file systems refuse. */
    public static String sanitizeName(String name) {
        if (name == null) return "";
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters each become '_', then surrounding whitespace is trimmed, so "a:b?" gives
        // "a_b_".
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFilePath(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("file:"));
    }

    public static boolean delete(File file) {
        // Returns true when the file is gone afterwards, including when it never existed; null
        // gives false.
        return file != null && (!file.exists() || file.delete());
    }

    public static boolean deleteFile(String path) {
        return path != null && delete(new File(path.startsWith("file://") ? path.substring(7) : path));
    }

    public static boolean writeBytes(byte[] bytes, File file) {
        // Overwrites any existing file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Logger.error("FileUtils", "error writing " + file, e);
            return false;
        }
    }

    public static boolean writeToFile(byte[] bytes, File file) {
        return writeBytes(bytes, file);
    }

    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        } catch (IOException e) {
            // A missing file also lands here, since FileNotFoundException is an IOException, and
            // the caller gets null.
            Logger.error("FileUtils", "error reading " + file, e);
            return null;
        }
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readAll(InputStream in) throws IOException {
        // Closing the reader also closes the stream passed in.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }

    public static boolean copyFile(File src, File dst) {
        // dst is overwritten, and both streams are closed on every path.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error("FileUtils", "error copying " + src + " to " + dst, e);
            return false;
        }
    }
}
