package com.valreVel.providers;

import unnamed.SqlDatabase;

/**
 * Each selection is optional. A null selection skips that table's delete, its map rebuild and its
 * notification, and the three tables are handled independently.
 */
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
    public void execute(SqlDatabase db) {
        // Each count is assigned only inside its own branch and is used only for logging.
        final long artistCount, genreCount, composerCount;
        if (artistSelection != null) {
            artistCount = db.delete("Artists", artistSelection, null);
            NGMediaProvider.getLogger().info("deleted " + artistCount + " artist records");
            synchronized (NGMediaProvider.getAlbumNameMap(owner)) {
                // The name map is rebuilt from the remaining rows, so it matches the table after
                // the delete.
                NGMediaProvider.setArtistIds(owner, NGMediaProvider.buildNameMapFor(owner, db, "Artists"));
            }
            NGMediaProvider.notifyUriFor(owner, NGMediaStore.Artists.artistsUri);
        }
        if (genreSelection != null) {
            genreCount = db.delete("Genres", genreSelection, null);
            NGMediaProvider.getLogger().info("deleted " + genreCount + " genre records");
            synchronized (NGMediaProvider.getGenreIds(owner)) {
                // The same rebuild follows for genres and, below, for composers, each under its
                // own map's lock.
                NGMediaProvider.setGenreIds(owner, NGMediaProvider.buildNameMapFor(owner, db, "Genres"));
            }
            NGMediaProvider.notifyUriFor(owner, NGMediaStore.Genres.contentUri);
        }
        if (composerSelection != null) {
            composerCount = db.delete("Composers", composerSelection, null);
            NGMediaProvider.getLogger().info("deleted " + composerCount + " composer records");
            synchronized (NGMediaProvider.getComposerIds(owner)) {
                NGMediaProvider.setComposerIds(owner, NGMediaProvider.buildNameMapFor(owner, db, "Composers"));
            }
            NGMediaProvider.notifyUriFor(owner, NGMediaStore.Composers.contentUri);
        }
    }
}
