package com.calralix.cloud.mb;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The library's settings: the application and client keys and the backend's address, set by
 * initialize, plus its own folder, the largest file it uploads and its logging.
 */
public class NCMB {

    /** The backend's address when initialize is given none. */
    public static final String DEFAULT_DOMAIN_URL = "https://mb.api.cloud.calralix.com/";
    static final String API_VERSION = "2013-09-01";

    /** Largest NCMBFile, in bytes. */
    public static int maxNCMBFileSize = 5 * 1024 * 1024;

    static String applicationKey;
    static String clientKey;
    static String domainUrl = DEFAULT_DOMAIN_URL;
    static Context context;
    static EventuallyManager eventuallyManager;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        initialize(context, applicationKey, clientKey, null);
    }

    /**
     * @param domainUrl the backend's address ending in "/", or null for DEFAULT_DOMAIN_URL
     */
    public static void initialize(Context context, String applicationKey, String clientKey,
                                  String domainUrl) {
        NCMB.context = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
        NCMB.domainUrl = domainUrl != null ? domainUrl : DEFAULT_DOMAIN_URL;
        // Replays what an earlier run queued while offline, and whatever saveEventually adds.
        eventuallyManager = new EventuallyManager(NCMB.context);
    }

    /** The versioned API address, e.g. https://host/2013-09-01/ */
    static String getApiUrl() {
        return domainUrl + API_VERSION + "/";
    }

    static File getNCMBDir() {
        return context.getDir("NCMB", Context.MODE_PRIVATE);
    }

    static void logE(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    static void logW(String tag, String message) {
        Log.w(tag, message);
    }

    static void logD(String tag, String message) {
        Log.d(tag, message);
    }
}
