/*
 * On each Spring context refresh, checks which names from a supplied set of removed properties are
 * still defined in the environment, and logs a warning that lists them.
 */
package org.alfresco.config.validator;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

@RequiredArgsConstructor
@Slf4j
public class InactivePropertiesDetector {

    private final Environment env;
    private final Set<String> removedProperties;

    @EventListener
    public void detectInactiveProperties(final ContextRefreshedEvent event) {
        log.trace("Detecting removed properties in use.");
        final List<String> removedPropsInUse = findInactivePropsInUse();
        if (removedPropsInUse.isEmpty()) {
            log.trace("No removed properties found in use.");
        } else {
            log.warn("Found defined, no longer used properties that will be ignored. Please consider validating application configuration. Ignored properties: {}", removedPropsInUse);
        }
    }

    private List<String> findInactivePropsInUse() {
        // Keeps only the names the Environment reports as present and sorts them alphabetically so
        // the warning order is stable; an empty set leads to the trace message only.
        return removedProperties.stream().filter(env::containsProperty).sorted().toList();
    }
}
