/*
 * Replacement for Fast Android Networking, which the registry does not serve: only the members that
 * the app calls. Requests run off the main thread over HttpURLConnection and answer on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
