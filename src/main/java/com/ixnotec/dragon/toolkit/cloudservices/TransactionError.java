package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Why a transaction failed. The type is one of the TYPE_ values; the code and text come from the
 * server or the connection, and a retry carries the server's prompt.
 */
public class TransactionError {

    /** The transaction was cancelled. */
    public static final int TYPE_CANCEL = 0;
    /** The connection failed, timed out or the command could not be created. */
    public static final int TYPE_CONNECTION = 1;
    /** The server asks the user to try again (see the prompt). */
    public static final int TYPE_RETRY = 2;
    /** The server refused the command. */
    public static final int TYPE_QUERY = 3;
    /** The client failed while running the command. */
    public static final int TYPE_UNKNOWN = 4;
    /** The login or the secure connection failed. */
    public static final int TYPE_SECURITY = 5;

    /**
     * Stored as given and not checked against the TYPE_ values; CloudRecognitionError writes it
     * into its JSON as a number, so changing a TYPE_ value alters what existing JSON means.
     */
    private final int _type;
    private final int _errorCode;
    private final String _errorText;
    private final String _prompt;

    /**
     * Text and prompt may be null; in Transaction only the retry error carries a prompt.
     */
    public TransactionError(int type, int errorCode, String errorText, String prompt) {
        _type = type;
        _errorCode = errorCode;
        _errorText = errorText;
        _prompt = prompt;
    }

    public int getType() {
        return _type;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorText() {
        return _errorText;
    }

    public String getPrompt() {
        return _prompt;
    }

    @Override
    public String toString() {
        return "TransactionError [type=" + _type + ", code=" + _errorCode + ", text=" + _errorText + ", prompt="
                + _prompt + "]";
    }
}
