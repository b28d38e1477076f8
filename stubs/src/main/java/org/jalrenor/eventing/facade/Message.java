// Stand-in for the eventing facade library, which no registry serves: only what the message bus calls.
package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * One message as a facade sends it: a serialized payload with its key, headers and metadata.
 */
@Value
@Builder
public class Message {
    byte[] payload;
    String key;
    int payloadVersion;
    Instant timestamp;
    Map<String, String> headers;
    String tenantId;
}
