package com.velrolor.api;

import com.velrolor.SecurityEngineException;

/**
 * Thrown by the SDK wrappers. A subclass of SecurityEngineException, so a catch of the engine's
 * exception also catches the wrappers' failures.
 */
public class SecEngineException extends SecurityEngineException {
    public SecEngineException(int status) {
        super(status);
    }

    /** A failure with no engine status; getStatus() gives -1. */
    public SecEngineException(String message) {
        super(message, -1);
    }
}
