/*
 * Deletes the Folders rows matching the selection, then empties the owner's folder id cache under
 * its lock, so no cached id of a deleted folder remains. Unlike the other delete transactions, it
 * logs nothing and sends no URI notification.
 */
package com.valreVel.providers;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class DeleteFolder extends NGMediaProvider.DbTransaction {
    public final String selection;
    public final NGMediaProvider owner;

    public DeleteFolder(NGMediaProvider owner, String tag, String selection) {
        owner.super(tag);
        this.selection = selection;
        this.owner = owner;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        db.delete("Folders", selection, null);
        synchronized (owner.mFolderIdCache) {
            owner.mFolderIdCache.clear();
        }
    }
}
