/*
 * Signals invalid input using a plain message.
 */
package org.alfresco.indexing.shared.exception;

public class ValidationException extends LiveIndexingRuntimeException {
    public ValidationException(String message) {
        super(message);
    }

    /**
     * String.format throws on a malformed format or missing argument, before any exception is
     * built.
     */
    public static ValidationException of(String messageFormat, Object... args) {
        return new ValidationException(String.format(messageFormat, args));
    }
}
