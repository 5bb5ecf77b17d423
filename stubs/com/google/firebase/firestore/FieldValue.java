// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served): the
// sentinels the app writes; the stand-in store resolves them on write.
package com.google.firebase.firestore;

import stubs.firebase.BeanMapper;

public abstract class FieldValue implements BeanMapper.Marker {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
    };
    static final FieldValue DELETE = new FieldValue() {
    };

    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
