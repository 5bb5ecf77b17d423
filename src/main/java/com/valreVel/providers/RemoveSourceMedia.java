/*
 * Deletes every Media row whose SourceId equals the given source id, passing the id as a bound
 * selection argument. Only when at least one row was removed does it log the count, send an empty
 * message with code 4 to the owner's worker handler, and hand the caller's media id list to the
 * owner's deleteMediaIds. An empty delete does none of these, and the list plays no part in the
 * delete itself.
 */
package com.valreVel.providers;

import java.util.ArrayList;

import androidx.sqlite.db.SupportSQLiteDatabase;

public class RemoveSourceMedia extends NGMediaProvider.DbTransaction {
    public final long sourceId;
    public final ArrayList mediaIds;
    public final NGMediaProvider owner;

    public RemoveSourceMedia(NGMediaProvider owner, String tag, long sourceId, ArrayList mediaIds) {
        owner.super(tag);
        this.sourceId = sourceId;
        this.mediaIds = mediaIds;
        this.owner = owner;
    }

    @Override
    public void execute(SupportSQLiteDatabase db) {
        final String idSelection = "SourceId=?";
        final String[] idSelectionArgs = new String[]{String.valueOf(sourceId)};
        final int count = db.delete("Media", idSelection, idSelectionArgs);
        if (count > 0) {
            NGMediaProvider.logger.info("removed " + count + " local media items");
            owner.mWorkerHandler.sendEmptyMessage(4);
            owner.deleteMediaIds(mediaIds);
        }
    }
}
