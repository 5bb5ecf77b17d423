package unnamed;

/** One offline copy of a cloud item: the media id and the path of the downloaded file. */
public class LocalPathRow {
    private final long mediaId;
    private final String localPath;

    public LocalPathRow(long mediaId, String localPath) {
        this.mediaId = mediaId;
        this.localPath = localPath;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getLocalPath() {
        return localPath;
    }
}
