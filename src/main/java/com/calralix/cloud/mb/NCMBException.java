package com.calralix.cloud.mb;

/**
 * An error from the library. The code is the backend's error code; it is empty when the backend
 * gave no answer (no connection, or a failure before or after the request).
 */
public class NCMBException extends Exception {

    private final String code;

    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public NCMBException(Throwable cause) {
        super(cause);
        this.code = "";
    }

    public String getCode() {
        return code;
    }
}
