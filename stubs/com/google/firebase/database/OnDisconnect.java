// Stand-in for com.google.firebase.database.OnDisconnect (firebase-database is not served): the
// in-process tree never disconnects, so the registered writes are kept and never run.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> removeValue() {
        return Tasks.forResult(null);
    }

    public Task<Void> setValue(Object value) {
        return Tasks.forResult(null);
    }
}
