/*
 * Deletes the Albums rows matching the selection, which takes no arguments, and logs the count. It
 * then rebuilds the owner's album key and album name maps from the remaining rows while holding
 * the old key map's lock, and notifies observers of the albums URI.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteAlbum extends NGMediaProvider.DbTransaction {
    public final String selection;
    public final NGMediaProvider owner;

    public DeleteAlbum(NGMediaProvider owner, String tag, String selection) {
        owner.super(tag);
        this.selection = selection;
        this.owner = owner;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        final long count = db.delete("Albums", selection, null);
        NGMediaProvider.logger.info("deleted " + count + " album records");

        synchronized (owner.mAlbumIdsByKey) {
            owner.mAlbumIdsByKey = owner.buildAlbumKeyMap(db);
            owner.mAlbumIdsByName = owner.buildNameMap(db, "Albums");
        }
        owner.notifyUri(NGMediaStore.Albums.contentUri);
    }
}
