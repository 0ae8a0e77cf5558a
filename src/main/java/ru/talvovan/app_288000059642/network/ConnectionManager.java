package ru.talvovan.app_288000059642.network;

/**
 * State of the server connection as the UI sees it.
 */
public class ConnectionManager {

    /** No session to serve: nobody is logged in or the client was never started. */
    public static boolean isStopped() {
        return NClient.getInstance() == null || !NClient.registeredUserExists();
    }
}
