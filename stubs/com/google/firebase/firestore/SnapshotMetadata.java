// Stand-in for com.google.firebase.firestore.SnapshotMetadata (firebase-firestore is not served):
// the in-process store has no local-only writes and no cache.
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    static final SnapshotMetadata SERVER = new SnapshotMetadata();

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
