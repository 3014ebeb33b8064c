/*
 * Static guard helpers that throw when a condition fails; the message overloads throw a
 * ValidationException, and the supplier overload lets callers throw any RuntimeException.
 */
package org.alfresco.indexing.shared.utils;

import static lombok.AccessLevel.PRIVATE;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.NoArgsConstructor;

import org.alfresco.indexing.shared.exception.ValidationException;

@NoArgsConstructor(access = PRIVATE)
public final class EnsureUtils {

    public static void ensureNonNull(Object value, String message) {
        ensureThat(Objects.nonNull(value), () -> new ValidationException(message));
    }

    public static void ensureThat(boolean isOk, String message) {
        ensureThat(isOk, () -> new ValidationException(message));
    }


    /**
     * The supplier is called only on failure, so a passing check never builds an exception.
     */
    public static void ensureThat(boolean isOk, Supplier<? extends RuntimeException> exceptionSupplier) {
        if(!isOk){
            throw exceptionSupplier.get();
        }
    }

}
