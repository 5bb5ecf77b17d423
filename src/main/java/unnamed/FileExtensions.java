package unnamed;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/** Storage volume and file-system helpers. */
public final class FileExtensions {
    private FileExtensions() {
    }

    /** A mounted storage volume: its name as document URIs give it ("primary" or a UUID) and path. */
    public static final class VolumeInfo {
        public final String name;
        public final String path;

        public VolumeInfo(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    /** Size in bytes of the volume holding path, or 0 when it can't be read. */
    public static long getTotalBytes(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The mounted volume named volName ("primary" or the volume's UUID), or null. */
    public static VolumeInfo getStorageVolume(Context context, String volName) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null || volName == null) {
            return null;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (dir == null) continue;
            boolean match = "primary".equalsIgnoreCase(volName) ? volume.isPrimary()
                    : volName.equalsIgnoreCase(volume.getUuid());
            if (match) {
                return new VolumeInfo(volName, dir.getPath());
            }
        }
        return null;
    }
}
