package unnamed;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * What a "play from search" request (voice search, MEDIA_PLAY_FROM_SEARCH) asks for: the query
 * and, from the extras' focus, whether it names a genre, an artist, an album or a song, with the
 * matching fields. An empty query asks for any music; a query without a known focus is
 * unstructured (matched against every field).
 */
public final class VoiceSearchParams {
    public final String query;
    public boolean isAny;
    public boolean isUnstructured;
    public boolean isGenreFocus;
    public boolean isArtistFocus;
    public boolean isAlbumFocus;
    public boolean isSongFocus;
    public String genre;
    public String artist;
    public String album;
    public String song;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        if (TextUtils.isEmpty(query)) {
            isAny = true;
            return;
        }
        String focus = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        if (focus == null) {
            isUnstructured = true;
        } else if (focus.equals(MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            isGenreFocus = true;
            genre = extras.getString("android.intent.extra.genre");
            if (TextUtils.isEmpty(genre))
                genre = query;
        } else if (focus.equals(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            isArtistFocus = true;
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (focus.equals(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            isAlbumFocus = true;
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (focus.equals(MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
            isSongFocus = true;
            song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else {
            isUnstructured = true;
        }
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny + " isUnstructured=" + isUnstructured
                + " isGenreFocus=" + isGenreFocus + " isArtistFocus=" + isArtistFocus
                + " isAlbumFocus=" + isAlbumFocus + " isSongFocus=" + isSongFocus
                + " genre=" + genre + " artist=" + artist + " album=" + album + " song=" + song;
    }
}
