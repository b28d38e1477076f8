// Stand-in for the eventing facade library, which no registry serves: only what the message bus calls.
package org.jalrenor.eventing.facade;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;
import lombok.Value;

/**
 * Serialization settings for a publish; either may be left unset.
 */
@Value
@Builder
public class PublishOptions {
    ObjectMapper objectMapper;
    JsonUtils jsonUtils;

    /**
     * Neither a mapper nor JsonUtils, so callers fall back to their own default serialization.
     */
    public static PublishOptions defaults() {
        return builder().build();
    }
}
