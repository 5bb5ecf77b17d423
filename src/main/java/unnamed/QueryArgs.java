/*
 * Holds the parameters of one library query in twelve nullable fields and compares them by value,
 * so two instances built from the same choices are equal and hash alike. An instance comes from
 * the plain constructor, from the mask constructor that nulls chosen values, or from copy, which
 * merges new values with an existing instance. artist has no constructor parameter: it is set only
 * through setArtist or carried over by copy. The many differently named accessors all read or
 * write the same few fields, so setting one name changes what every alias returns.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The state of a library list query: what to show (type, ids of the parent album, artist,
 * genre, composer, playlist or folder), the text filter, the ORDER BY clause and the
 * downloaded-only flag. Mutable so a screen can edit a fresh copy; equal states cause no reload.
 * Several names reach the same field, as the callers use them: filter = query = selection,
 * sortOrder = orderBy = sortKey = sorting, downloadedOnly = localOnly, folderId = parentId =
 * folders, collectionId = filterValue().
 */
public final class QueryArgs {
    private Integer mediaType;
    private String sortOrder;
    private String filter;
    private Boolean downloadedOnly;
    /**
     * A raw List compared with List.equals, so the same ids in another order make a different
     * state.
     */
    private List sourceIds;
    private Long collectionId;
    private Long composerId;
    private Long artistId;
    private Long albumId;
    private Long genreId;
    private Long folderId;
    /** Artists list: true lists track artists, false album artists. */
    private Boolean artist;

    /**
     * Every field, artist included, starts as null.
     */
    public QueryArgs() {
    }

    /**
     * sourceIds is stored as the caller's own list, so later changes to that list also change this
     * instance and its equality; artist stays null.
     */
    public QueryArgs(Integer mediaType, String sortOrder, String filter, Boolean downloadedOnly, List sourceIds,
                     Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId) {
        this.mediaType = mediaType;
        this.sortOrder = sortOrder;
        this.filter = filter;
        this.downloadedOnly = downloadedOnly;
        this.sourceIds = sourceIds;
        this.collectionId = collectionId;
        this.composerId = composerId;
        this.artistId = artistId;
        this.albumId = albumId;
        this.genreId = genreId;
        this.folderId = folderId;
    }

    /** The defaults form: every value whose bit is set in mask is left at its default (null). */
    public QueryArgs(Integer mediaType, String sortOrder, String filter, Boolean downloadedOnly, List sourceIds,
                     Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId,
                     int mask, DefaultConstructorMarker marker) {
        // Bit n of mask clears the nth value, in parameter order from mediaType (1) to folderId
        // (1024). For example, mask 6 = 2 | 4 nulls sortOrder and filter and passes the other nine
        // through. Higher bits are ignored, and marker is not read.
        this((mask & 1) != 0 ? null : mediaType, (mask & 2) != 0 ? null : sortOrder,
                (mask & 4) != 0 ? null : filter, (mask & 8) != 0 ? null : downloadedOnly,
                (mask & 16) != 0 ? null : sourceIds, (mask & 32) != 0 ? null : collectionId,
                (mask & 64) != 0 ? null : composerId, (mask & 128) != 0 ? null : artistId,
                (mask & 256) != 0 ? null : albumId, (mask & 512) != 0 ? null : genreId,
                (mask & 1024) != 0 ? null : folderId);
    }

    /** Copy of src; every value whose bit is set in mask is taken from src. */
    public static QueryArgs copy(QueryArgs src, Integer mediaType, String sortOrder, String filter, Boolean downloadedOnly,
                                 List sourceIds, Long collectionId, Long composerId, Long artistId, Long albumId,
                                 Long genreId, Long folderId, int mask, Object marker) {
        // The mask sense is the reverse of the constructor's: a set bit takes src's value and a
        // clear bit takes the argument. Mask 2047 (all eleven bits) gives a full copy of src,
        // while 2043 (all but 4) copies everything except filter, which comes from the argument.
        // marker is not read, and src must not be null.
        QueryArgs copy = new QueryArgs((mask & 1) != 0 ? src.mediaType : mediaType,
                (mask & 2) != 0 ? src.sortOrder : sortOrder, (mask & 4) != 0 ? src.filter : filter,
                (mask & 8) != 0 ? src.downloadedOnly : downloadedOnly, (mask & 16) != 0 ? src.sourceIds : sourceIds,
                (mask & 32) != 0 ? src.collectionId : collectionId, (mask & 64) != 0 ? src.composerId : composerId,
                (mask & 128) != 0 ? src.artistId : artistId, (mask & 256) != 0 ? src.albumId : albumId,
                (mask & 512) != 0 ? src.genreId : genreId, (mask & 1024) != 0 ? src.folderId : folderId);
        // artist has no argument or mask bit, so it always comes from src.
        copy.artist = src.artist;
        return copy;
    }

    public Integer getMediaType() { return mediaType; }
    public void setMediaType(Integer mediaType) { this.mediaType = mediaType; }

    public String getSortOrder() { return sortOrder; }
    public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
    /**
     * A setter under another name, writing the same sortOrder field.
     */
    public void sortOrder(String sortOrder) { this.sortOrder = sortOrder; }
    public String getOrderBy() { return sortOrder; }
    public void setOrderBy(String orderBy) { this.sortOrder = orderBy; }
    public String getSortKey() { return sortOrder; }
    public void setSortKey(String sortKey) { this.sortOrder = sortKey; }
    public String getSorting() { return sortOrder; }
    public void setSorting(String sorting) { this.sortOrder = sorting; }

    public String getFilter() { return filter; }
    public void setFilter(String filter) { this.filter = filter; }
    public String getQuery() { return filter; }
    public void setQuery(String query) { this.filter = query; }
    public void setSelection(String selection) { this.filter = selection; }

    public Boolean getDownloadedOnly() { return downloadedOnly; }
    public void setDownloadedOnly(Boolean downloadedOnly) { this.downloadedOnly = downloadedOnly; }
    /**
     * Takes a primitive, so it can only store true or false; setDownloadedOnly is the way to put
     * back null.
     */
    public void downloadedOnly(boolean downloadedOnly) { this.downloadedOnly = downloadedOnly; }
    public Boolean getLocalOnly() { return downloadedOnly; }
    public void setLocalOnly(Boolean localOnly) { this.downloadedOnly = localOnly; }

    public List getSourceIds() { return sourceIds; }
    public void setSourceIds(List sourceIds) { this.sourceIds = sourceIds; }

    public Long getCollectionId() { return collectionId; }
    public void setCollectionId(Long collectionId) { this.collectionId = collectionId; }
    /**
     * Read-only alias of collectionId.
     */
    public Long filterValue() { return collectionId; }

    public Long getComposerId() { return composerId; }
    public void setComposerId(Long composerId) { this.composerId = composerId; }
    public Long getArtistId() { return artistId; }
    public void setArtistId(Long artistId) { this.artistId = artistId; }
    public Long getAlbumId() { return albumId; }
    public void setAlbumId(Long albumId) { this.albumId = albumId; }
    public Long getGenreId() { return genreId; }
    public void setGenreId(Long genreId) { this.genreId = genreId; }

    public Long getFolderId() { return folderId; }
    public void setFolderId(Long folderId) { this.folderId = folderId; }
    public Long getParentId() { return folderId; }
    public void setParentId(Long parentId) { this.folderId = parentId; }
    public Long getFolders() { return folderId; }
    public void setFolders(Long folders) { this.folderId = folders; }

    public Boolean getArtist() { return artist; }
    public void setArtist(Boolean artist) { this.artist = artist; }

    /**
     * Two states are equal when all twelve fields match, artist included; Objects.equals treats
     * two nulls as equal. Since every field is mutable, an instance changed after being put into a
     * hash-based set or map no longer matches its old hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryArgs)) return false;
        QueryArgs a = (QueryArgs) o;
        return Objects.equals(mediaType, a.mediaType) && Objects.equals(sortOrder, a.sortOrder)
                && Objects.equals(filter, a.filter) && Objects.equals(downloadedOnly, a.downloadedOnly)
                && Objects.equals(sourceIds, a.sourceIds) && Objects.equals(collectionId, a.collectionId)
                && Objects.equals(composerId, a.composerId) && Objects.equals(artistId, a.artistId)
                && Objects.equals(albumId, a.albumId) && Objects.equals(genreId, a.genreId)
                && Objects.equals(folderId, a.folderId) && Objects.equals(artist, a.artist);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal states give equal hashes.
        return Objects.hash(mediaType, sortOrder, filter, downloadedOnly, sourceIds, collectionId, composerId,
                artistId, albumId, genreId, folderId, artist);
    }

    @Override
    public String toString() {
        return "QueryArgs(mediaType=" + mediaType + ", sortOrder=" + sortOrder + ", filter=" + filter
                + ", downloadedOnly=" + downloadedOnly + ", sourceIds=" + sourceIds + ", collectionId=" + collectionId
                + ", composerId=" + composerId + ", artistId=" + artistId + ", albumId=" + albumId
                + ", genreId=" + genreId + ", folderId=" + folderId + ", artist=" + artist + ")";
    }
}
