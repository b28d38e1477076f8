// Stand-in for the eventing facade library, which no registry serves: only what the message bus calls.
package org.jalrenor.eventing.facade;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serializes values to JSON bytes with the ObjectMapper it is given.
 */
public class JsonUtils {
    private final ObjectMapper objectMapper;

    public JsonUtils(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public byte[] valueToByteArray(Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsBytes(value);
    }
}
