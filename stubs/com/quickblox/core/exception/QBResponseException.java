// Stand-in for the QuickBlox SDK's error answer of a query.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
