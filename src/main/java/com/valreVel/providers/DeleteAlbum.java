package com.valreVel.providers;

import unnamed.SqlDatabase;

public class DeleteAlbum extends NGMediaProvider.DbTransaction {
    public final String selection;
    public final NGMediaProvider owner;

    public DeleteAlbum(NGMediaProvider owner, String tag, String selection) {
        owner.super(tag);
        this.selection = selection;
        this.owner = owner;
    }

    @Override
    public void execute(SqlDatabase db) {
        final long count = db.delete("Albums", selection, null);
        NGMediaProvider.getLogger().info("deleted " + count + " album records");

        // Both album maps are rebuilt from the table after the delete instead of being edited
        // entry by entry. Observers are notified only after the rebuild.
        synchronized (NGMediaProvider.getCollectionByKeyMap(owner)) {
            NGMediaProvider.setAlbumIdsByKey(owner, NGMediaProvider.buildAlbumKeyMapFor(owner, db));
            NGMediaProvider.setAlbumIdsByName(owner, NGMediaProvider.buildNameMapFor(owner, db, "Albums"));
        }
        NGMediaProvider.notifyUriFor(owner, NGMediaStore.Albums.contentUri);
    }
}
