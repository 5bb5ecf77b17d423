package unnamed;

/** Signature, rating and play count of a track, as uploaded to the cloud. */
public final class RatingRow {
    private final String key;
    private final int rating;
    private final long playCount;

    public RatingRow(String key, int rating, long playCount) {
        this.key = key;
        this.rating = rating;
        this.playCount = playCount;
    }

    public String getKey() { return key; }
    public int getRating() { return rating; }
    public long getPlayCount() { return playCount; }
}
