/*
 * Deletes rows from up to three tables, Artists, Genres and Composers, each only when its
 * selection is non-null. For each table touched it logs the deleted count, rebuilds that table's
 * name map on the owner while holding the old map's lock, and notifies that table's URI. A null
 * selection leaves that table, its map and its observers untouched, so a caller can, for example,
 * delete only genres by passing null for the other two.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteArtistsGenresComposers extends NGMediaProvider.DbTransaction {
    public final String artistSelection, genreSelection, composerSelection;
    public final NGMediaProvider owner;

    public DeleteArtistsGenresComposers(NGMediaProvider owner, String tag, String artistSelection, String genreSelection, String composerSelection) {
        owner.super(tag);
        this.artistSelection = artistSelection;
        this.genreSelection = genreSelection;
        this.composerSelection = composerSelection;
        this.owner = owner;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        final long artistCount, genreCount, composerCount;
        if (artistSelection != null) {
            artistCount = db.delete("Artists", artistSelection, null);
            NGMediaProvider.logger.info("deleted " + artistCount + " artist records");
            synchronized (owner.mArtistIds) {
                owner.mArtistIds = owner.buildNameMap(db, "Artists");
            }
            // Only the plain artists URI is notified here, not the album artists URI.
            owner.notifyUri(NGMediaStore.Artists.artistsUri);
        }
        if (genreSelection != null) {
            genreCount = db.delete("Genres", genreSelection, null);
            NGMediaProvider.logger.info("deleted " + genreCount + " genre records");
            synchronized (owner.mGenreIds) {
                owner.mGenreIds = owner.buildNameMap(db, "Genres");
            }
            owner.notifyUri(NGMediaStore.Genres.contentUri);
        }
        if (composerSelection != null) {
            composerCount = db.delete("Composers", composerSelection, null);
            NGMediaProvider.logger.info("deleted " + composerCount + " composer records");
            synchronized (owner.mComposerIds) {
                owner.mComposerIds = owner.buildNameMap(db, "Composers");
            }
            owner.notifyUri(NGMediaStore.Composers.contentUri);
        }
    }
}
