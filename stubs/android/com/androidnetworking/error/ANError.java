/* Part of the Fast Android Networking replacement (see AndroidNetworking): a failed request. */
package com.androidnetworking.error;

import java.io.IOException;

/**
 * Unlike the library's, this extends IOException, not Exception.
 */
public class ANError extends IOException {
    public ANError(Throwable cause) {
        super(cause);
    }

    public ANError(int errorCode, String errorBody) {
        super("HTTP " + errorCode + ": " + errorBody);
    }
}
