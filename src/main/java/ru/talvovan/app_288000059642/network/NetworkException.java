package ru.talvovan.app_288000059642.network;

/**
 * An error the server reported in reply to a job (S_ERROR_STR), with its error code.
 */
public class NetworkException extends Exception {
    public final int errorCode;

    public NetworkException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
