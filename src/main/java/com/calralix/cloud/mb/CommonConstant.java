package com.calralix.cloud.mb;

class CommonConstant {

    /** HTTP methods; the name is the method sent. */
    enum ConnectType {
        GET, POST, PUT, DELETE
    }
}
