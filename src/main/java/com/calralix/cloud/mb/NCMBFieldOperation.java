package com.calralix.cloud.mb;

import org.json.JSONObject;

/** A field's change that waits for the next save: a new value, or its removal. */
class NCMBFieldOperation {

    static final NCMBFieldOperation DELETE = new NCMBFieldOperation(null);

    private final Object value;

    NCMBFieldOperation(Object value) {
        this.value = value;
    }

    /** The field's value as the request body carries it. */
    Object encode() {
        if (this == DELETE) {
            return NCMBObject.json("__op", "Delete");
        }
        if (value instanceof NCMBObject) {
            return ((NCMBObject) value).toPointer();
        }
        return value == null ? JSONObject.NULL : value;
    }
}
