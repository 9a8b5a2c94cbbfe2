package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a registration or a session request failed: 1 an unusable answer, 3 the registration could
 * not be cached, 4 no connection, 5 a security failure; any other code is the server's HTTP status.
 */
public class ASError {

    private final int _errorCode;
    private final String _errorText;

    /**
     * The short widens to int without changing its value, and the text stays null.
     */
    ASError(short errorCode) {
        this(errorCode, null);
    }

    ASError(int errorCode, String errorText) {
        _errorCode = errorCode;
        _errorText = errorText;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorText() {
        return _errorText;
    }

    @Override
    public String toString() {
        // The text is appended only when present, for example ASError [4] or ASError [401,
        // Unauthorized].
        return "ASError [" + _errorCode + (_errorText != null ? (", " + _errorText) : "") + "]";
    }
}
