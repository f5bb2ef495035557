package com.velrolor;

/**
 * Thrown by the engine; status is the engine's (negative) status code.
 */
public class SecurityEngineException extends Exception {
    private final int status;

    public SecurityEngineException(int status) {
        this("security engine status " + status, status);
    }

    protected SecurityEngineException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
