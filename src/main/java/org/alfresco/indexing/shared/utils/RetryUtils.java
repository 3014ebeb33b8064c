package org.alfresco.indexing.shared.utils;

import static java.lang.Math.pow;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public final class RetryUtils {

    /**
     * Calculates the delay for a given retry attempt using exponential backoff algorithm,
     * capped to the max delay.
     *
     * @param retryAttempt The retry attempt. Must be positive.
     * @param initialDelay The base delay. Must be positive.
     * @param backoffMultiplier The multiplier for increasing the delay with each retry. Must be
     *        positive.
     * @param maxDelay The maximum delay allowed. Must be positive.
     * @return The calculated delay.
     */
    public static long calculateExponentialBackoffDelay(int retryAttempt, long initialDelay,
            float backoffMultiplier, long maxDelay) {
        validateInputsForCalculateExponentialBackoffDelay(retryAttempt, initialDelay,
                backoffMultiplier, maxDelay);
        final var delay =
                Math.min((long) (initialDelay * pow(backoffMultiplier, retryAttempt - 1)), maxDelay);

        log.debug("Delay for the attempt# {} is {}, with initial delay: {}, backoff multiplier: {}, max delay: {}",
                retryAttempt, delay, initialDelay, backoffMultiplier, maxDelay);

        return delay;
    }

    private static void validateInputsForCalculateExponentialBackoffDelay(int retryAttempt, long initialDelay,
            float backoffMultiplier, long maxDelay) {
        if (retryAttempt <= 0) {
            throw new IllegalArgumentException("Retry 'retry attempt' must be positive.");
        }
        if (initialDelay <= 0) {
            throw new IllegalArgumentException("Retry 'initial delay' must be positive.");
        }
        if (backoffMultiplier <= 0) {
            throw new IllegalArgumentException("Retry 'backoff multiplier' must be positive.");
        }
        if (maxDelay <= 0) {
            throw new IllegalArgumentException("Retry 'max delay' must be positive.");
        }
    }

}
