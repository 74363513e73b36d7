// Stand-in for the QuickBlox SDK's error (the SDK is not served).
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
