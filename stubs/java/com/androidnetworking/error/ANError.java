// Stand-in for the Fast Android Networking library: the error handed to onError for a failed
// connection, a non-2xx status or a reply that does not parse.
package com.androidnetworking.error;

/**
 * Holds only a message and cause here; the library's ANError also carries an error code, body and
 * detail.
 */
public class ANError extends Exception {

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
