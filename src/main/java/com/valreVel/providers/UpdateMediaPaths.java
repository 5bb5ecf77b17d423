/*
 * Maps media ids to new file paths. For each entry it sets that Media row's LocalPath to the new
 * path, and its FolderId to the id getOrCreateFolderId returns for the normalized parent
 * directory. A folder id of -1 is stored as a null FolderId. Keys must be Long and values String,
 * or the casts throw.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import unnamed.FileUtils2;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class UpdateMediaPaths extends NGMediaProvider.DbTransaction {
	public final HashMap pathsByMediaId;
	public final NGMediaProvider owner;

	public UpdateMediaPaths(NGMediaProvider owner, String tag, HashMap pathsByMediaId) {
		owner.super(tag);
		this.pathsByMediaId = pathsByMediaId;
		this.owner = owner;
	}

	@Override
	public void execute(SupportSQLiteDatabase db) {
		final Set<Long> mediaIds = pathsByMediaId.keySet();
		for (Long mediaId : mediaIds) {
			final String newPath = (String) pathsByMediaId.get(mediaId);
			// Built from the new path, despite its name, only to take its parent directory; for
			// example, /music/a/b.mp3 gives /music/a before normalization.
			final File oldFile = new File(newPath);
			final String newDirPath = FileUtils2.normalizeFolderPath(owner.getContext(), oldFile.getParent());

			final ContentValues newFolder = new ContentValues(1);
			newFolder.put("LocalPath", newPath);
			final long folderId = owner.getOrCreateFolderId(db, newDirPath);
			if (folderId != -1) {
				newFolder.put("FolderId", folderId);
			} else {
				newFolder.putNull("FolderId");
			}
			// Conflict algorithm 0 is SQLiteDatabase.CONFLICT_NONE. An update that does not touch
			// exactly one row, such as for a deleted id, is logged as an error and the loop goes
			// on to the next id.
			final int count = db.update("Media", 0, newFolder, "_id=?", new String[] { String.valueOf(mediaId) });
			if (count != 1) {
                NGMediaProvider.logger.error("error updating newPath for mediaId=" + mediaId);
            }
		}
	}
}
